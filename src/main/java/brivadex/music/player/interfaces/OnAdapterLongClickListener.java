/*
 * Two no-argument callbacks; an instance is handed to OnAdapterClickListener.onLongClickStart.
 */
package brivadex.music.player.interfaces;

public interface OnAdapterLongClickListener {
    public void clearAll();

    public void deleted();
}
