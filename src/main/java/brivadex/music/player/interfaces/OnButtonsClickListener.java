/*
 * Five no-argument void callbacks with no parameters or return values.
 */
package brivadex.music.player.interfaces;

public interface OnButtonsClickListener {
    void startPlay();
    void stopPlay();
    void back();
    void next();
    void close();
}
