/*
 * Downloads queued sounds one at a time on a single background thread, saving each to a hidden
 * folder on external storage and showing its progress in an ongoing notification. setSong queues a
 * song and stores the context, notification manager and preferences. start submits the download
 * loop, which takes the head of the synchronized list, fetches it over HTTP, records the sound in
 * the database and removes it, until the list is empty. Outcomes are encoded as integers and
 * passed to onProgressUpdate, which updates the notification and posts listener callbacks to the
 * UI thread.
 */
package brivadex.music.player.downloader;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.sharedpreferences.SharedPreferences;

public class Downloader {

    /**
     * Synchronized because setSong may add from the caller's thread while the loop reads and
     * removes the head; a song added mid-loop is picked up before the loop ends.
     */
    private List<Sound> songs = Collections.synchronizedList(new ArrayList<Sound>());
    private Sound song;
    private Context context;
    private Integer progress = 0;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private Future longRunningTaskFuture;
    private DownloaderListener listener;
    /**
     * A single thread runs submitted tasks in order, so repeated start calls never run two
     * download loops at once.
     */
    private ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private File file;
    private String name;
    private SharedPreferences sharedPrefs;
    private boolean isStarted;

    final private Runnable longRunningTask = new Runnable() {
        @Override
        public void run() {
            download();
        }
    };

    public void setSong(Context context, Sound song) {
        this.context = context;
        this.songs.add(song);
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        sharedPrefs = new SharedPreferences(context);
    }

    public List<Sound> getSongs() {
        return songs;
    }

    public void setDownloadListener(DownloaderListener listener) {
        this.listener = listener;
    }

    /**
     * setSong must have run first, since the loop uses the context and notification manager it
     * stores.
     */
    public void start() {
        longRunningTaskFuture = threadPoolExecutor.submit(longRunningTask);
    }

    final private void download() {

        // The head is removed only after its attempt finishes, whether it succeeded or failed, so
        // each queued song is tried once.
        while (songs.size() > 0) {
            progress = 0;
            isStarted = true;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            song = songs.get(0);
            name = song.getArtist() + " - " + song.getTitle();

            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, progress, false)
                    .setContentTitle(name)
                    .setContentText("Downloaded " + progress + "%")
                    .setOngoing(true);
            // Notification id 0 is shared by every song, so each new song replaces the previous
            // one.
            mNotifyManager.notify(0, mBuilder.build());

            try {
                URL url = new URL(song.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    onProgressUpdate(-1);
                } else if (fileLength > Environment.getExternalStorageDirectory().getUsableSpace()) {
                    onProgressUpdate(-2);
                } else {

                    // download the file
                    input = connection.getInputStream();
                    File folder = new File(Environment.getExternalStorageDirectory()
                            .toString(), ".JustMusic");

                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Named by sound id, so a second request for the same id finds the file and
                    // skips the transfer.
                    file = new File(folder, song.getIdSound() + ".mp3");

                    if (file.exists()) {
                        // Reporting 100 sets progress and clears the notification; the existing
                        // file is still recorded and reported as finished below.
                        onProgressUpdate(100);
                    } else {
                        output = new FileOutputStream(file);

                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            if (fileLength > 0) // only if total length is known
                                onProgressUpdate((int) (total * 100 / fileLength));
                            output.write(data, 0, count);
                        }
                        if (fileLength > 0) {
                            if ((int) (total * 100 / fileLength) < 100) {
                                // The stream ended short of the reported length: a failed download.
                                throw new IOException("Download ended at " + total + " of " + fileLength + " bytes");
                            }
                        }
                    }
                    HelperFactory.getHelper().getSoundDao().create(song);
                    // Ids travel above 100, apart from percentages.
                    onProgressUpdate(101 + song.getIdSound());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only a file that this song's download wrote goes; an earlier or finished one stays.
                if (output != null)
                    file.delete();
                onProgressUpdate(-1);
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            songs.remove(0);
        }
        // Once the queue is empty, the flag drops and every notification is cleared.
        isStarted = false;
        mNotifyManager.cancelAll();
        longRunningTaskFuture.cancel(true);
    }

    /**
     * Codes: -2 means not enough space, -1 means a download error, above 100 is a finished sound's
     * id plus 101, anything else is a percentage. The notification is cleared on errors and at 100.
     */
    protected void onProgressUpdate(final Integer i) {
        // Each listener callback casts the context to Activity to reach the UI thread, so setSong
        // must receive an Activity when a listener is set.
        if (i == -2) {
            if (listener != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("");
                    }
                });
            }
            mNotifyManager.cancelAll();
        } else if (i == -1) {
            if (listener != null) {
                // Copied to a final local so the posted runnable can capture it, taking the name
                // as it is at this point.
                final String failed = name;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The song being downloaded when the error was raised.
                        listener.onError(failed);
                    }
                });
            }
            mNotifyManager.cancelAll();
        } else if (i > 100) {
            if (listener != null) {
                final Sound downloaded = new Sound();
                downloaded.setId(i - 101);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(downloaded);

                        showPub();
                    }
                });
            }
        } else if (i > progress) {
            progress = i;
            mBuilder.setProgress(100, progress, false)
                    .setContentText("Downloaded " + progress + "%");
            mNotifyManager.notify(0, mBuilder.build());
            if (progress >= 100) {
                mNotifyManager.cancelAll();
            }
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void showPub() {
        // Reads the stored count, then calls setDownloadsCount on the preferences after each
        // successful download callback.
        int downloadsCount = sharedPrefs.getDownloadsCount();
        if (downloadsCount % 3 == 0) {
        }
        sharedPrefs.setDownloadsCount();
    }
}
