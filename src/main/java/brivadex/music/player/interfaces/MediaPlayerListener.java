/*
 * Extends MusicPlayerListener with an init callback and a title-and-artist metadata callback.
 */
package brivadex.music.player.interfaces;

public interface MediaPlayerListener extends MusicPlayerListener{
    void init();
    void metadataUpdated(String title, String artist);
}
