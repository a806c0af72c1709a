/*
 * Runs a Downloader against a one-line HTTP server on a free local port, queueing a whole file, an
 * unreachable URL and a cut-off file. The checks cover which ids reach onSuccess, which names
 * reach onError, in what order, and which files remain in the download folder.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.downloader.Downloader;
import brivadex.music.player.downloader.DownloaderListener;

/** The downloader's results: a whole file is a success by its id, a short or failed one an error by its own name. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderRulesTest {

    @Test
    public void aShortOrFailedDownloadIsAnErrorAndLeavesEarlierFilesAlone() throws Exception {
        // Answers "/full" with all 20 bytes it announces and "/short" with 10 of 1000.
        final ServerSocket server = new ServerSocket(0);
        Thread serving = new Thread(() -> {
            // The loop ends once the test closes the server socket; the accept that fails then is
            // swallowed.
            while (!server.isClosed()) {
                // Closing each socket after the write is what ends the body, so the short reply
                // stops at 10 of the promised 1000 bytes.
                try (Socket socket = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    boolean full = request.contains("/full");
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (full ? 20 : 1000) + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[full ? 20 : 10]);
                } catch (Exception closed) {
                }
            }
        });
        serving.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> done = new ArrayList<>();
        final List<String> failed = new ArrayList<>();
        Downloader downloader = new Downloader();
        downloader.setDownloadListener(new DownloaderListener() {
            @Override
            public void onSuccess(Sound s) {
                done.add(s.getIdSound());
            }

            @Override
            public void onError(String name) {
                failed.add(name);
            }
        });
        String base = "http://127.0.0.1:" + server.getLocalPort();
        downloader.setSong(activity, song(5, "Whole", base + "/full"));
        // Nothing in this test listens at this address, so this song is expected among the errors.
        downloader.setSong(activity, song(7, "Refused", "http://127.0.0.1:9/none"));
        downloader.setSong(activity, song(6, "Cut", base + "/short"));
        // All three songs are queued before start, and the result lists below are compared in
        // queue order.
        downloader.start();
        try {
            // Waits for the queue to stop and for one callback per song; closing the server in
            // finally also stops the serving thread when the wait fails.
            Screen.until("the queue is done", () -> !downloader.isStarted() && done.size() + failed.size() == 3);
        } finally {
            server.close();
        }
        File folder = new File(Environment.getExternalStorageDirectory(), ".JustMusic");
        assertEquals(List.of(5), done);
        // Errors carry the artist and title joined by " - ", not the id.
        assertEquals(List.of("Band - Refused", "Band - Cut"), failed);
        assertTrue("the earlier download stays", new File(folder, "5.mp3").exists());
        // The cut download must leave no partial 6.mp3, while 5.mp3 from the earlier success
        // stays.
        assertFalse("the short download goes", new File(folder, "6.mp3").exists());
    }

    private static Sound song(int id, String title, String url) {
        Sound sound = new Sound();
        sound.setId(id);
        sound.setArtist("Band");
        sound.setTitle(title);
        sound.setUrl(url);
        return sound;
    }
}
