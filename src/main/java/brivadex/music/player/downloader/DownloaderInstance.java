/*
 * Holds one shared Downloader, created lazily by getDownloader; reload replaces it with a new,
 * empty one.
 */
package brivadex.music.player.downloader;

public class DownloaderInstance {

    private static Downloader downloader;

    public static Downloader getDownloader() {
        if (downloader == null) {
            downloader = new Downloader();
        }

        return downloader;
    }

    public static Downloader reload() {
        downloader = new Downloader();
        return downloader;
    }
}
