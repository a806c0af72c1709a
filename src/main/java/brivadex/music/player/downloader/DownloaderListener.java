/*
 * Callbacks a Downloader posts on the UI thread for each finished or failed download.
 */
package brivadex.music.player.downloader;

import brivadex.music.player.db.tables.Sound;

public interface DownloaderListener {
    void onSuccess(Sound s);

    void onError(String name);
}
