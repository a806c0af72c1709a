/*
 * Adds one no-argument callback, hidePanel, to the OnAdapterClickListener contract.
 */
package brivadex.music.player.interfaces;

public interface PlayerFragmentListener extends OnAdapterClickListener {
    void hidePanel();
}
