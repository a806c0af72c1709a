/*
 * A contract of three no-argument void callbacks, extended by MediaPlayerListener.
 */
package brivadex.music.player.interfaces;

public interface MusicPlayerListener {
    void onStateChanged();
    void onTrackChanged();
    void prepare();
}
