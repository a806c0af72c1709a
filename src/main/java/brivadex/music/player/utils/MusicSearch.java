/*
 * Scans the device audio library on a single background thread and publishes the filtered list to
 * MusicPlayerHelper. Tracks are kept when they meet the minimum song length and their parent
 * folder is enabled in a JSON map of folder flags in shared preferences. Newly seen folders are
 * added to that map as enabled, and the map is saved back. The flow is execute, then load, which
 * calls loadFiles and then cancel; the static listener is told when the list is ready.
 */
package brivadex.music.player.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;
import brivadex.music.player.sharedpreferences.SharedHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicSearch {
    /**
     * The flag is static, so every instance shares it, and no shown code sets it back to false.
     * Once any search has ended, isFinished() stays true.
     */
    private static boolean isFinished = false;
    private final ExecutorService threadPoolExecutor;
    private final Runnable longRunningTask;
    /**
     * The listener is static, so only the most recently set one is called, whatever instance runs
     * the search.
     */
    private static OnSearchListener listener;
    private Future longRunningTaskFuture;
    private final Context context;

    /**
     * cancel(true) interrupts a running scan. The flag is set even when execute was never called.
     */
    public void cancel() {
        if (longRunningTaskFuture != null)
            longRunningTaskFuture.cancel(true);
        isFinished = true;
    }

    public MusicSearch(Context context) {
        this.context = context;
        threadPoolExecutor = Executors.newSingleThreadExecutor();
        longRunningTask = new Runnable() {
            @Override
            public void run() {
                load();
            }
        };
    }

    public void execute() {
        longRunningTaskFuture = threadPoolExecutor.submit(longRunningTask);
    }

    /**
     * Calling cancel after loadFiles is what marks the search as finished; the future cancelled
     * here is the task that is already ending.
     */
    protected void load() {
        loadFiles();
        cancel();
    }

    public static boolean isFinished() {
        return isFinished;
    }

    public static void setListener(OnSearchListener onSearchListener) {
        listener = onSearchListener;
    }

    public interface OnSearchListener {
        void onSuccess();
    }

    /**
     * The listener runs on the calling thread, which is the executor thread when the search is
     * started through execute.
     */
    public void loadFiles() {
        // Preferences are initialised here because the scan reads both the minimum duration and
        // the folder map from them.
        if (SharedHelper.getSharedPreferences() == null)
            SharedHelper.initSharedPreferences(context);
        List<Sound> sounds = new ArrayList<>();
        String[] TRACK_PROJ = new String[]{
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor c = context.getContentResolver().query(uri, TRACK_PROJ, null, null, null);
        JSONObject data = null;
        try {
            // If the stored folder text is not valid JSON, data stays null. New folders are then
            // not recorded and nothing is written back.
            data = new JSONObject(SharedHelper.getSharedPreferences().getShowFolders());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (c != null) {
            int size = c.getCount();
            if (size > 0) {
                c.moveToFirst();
                do {
                    try {
                        String artist = c.getString(c.getColumnIndex(TRACK_PROJ[0]));
                        String title = c.getString(c.getColumnIndex(TRACK_PROJ[1]));
                        String album = c.getString(c.getColumnIndex(TRACK_PROJ[2]));
                        File path = new File(c.getString(c.getColumnIndex(TRACK_PROJ[3])));
                       // The store gives milliseconds, and integer division keeps whole seconds;
                       // for example, 215900 becomes 215, which is then compared with the minimum
                       // song length.
                       int duration = Integer.parseInt(c.getString(c.getColumnIndex(TRACK_PROJ[4]))) / 1000;

                        // A value made only of spaces counts as empty and is replaced. A null
                        // value throws here, and the catch skips that row.
                        if (TextUtils.isEmpty(artist.replaceAll(" ", "")))
                            artist = "Unknown artist";
                        // The title falls back to the file name with ".mp3" removed; for example,
                        // "/music/Rock/song.mp3" gives "song".
                        if (TextUtils.isEmpty(title.replaceAll(" ", "")))
                            title = path.getName().replaceAll(".mp3", "");
                        if (TextUtils.isEmpty(album.replaceAll(" ", "")))
                            album = "Unknown album";

						// Folders are keyed by their last path part only, so "/a/Rock" and
						// "/b/Rock" share one flag. A folder not yet in the map is added as
						// enabled.
						if (data != null && data.isNull(path.getParentFile().getName())) {
                            data.put(path.getParentFile().getName(), true);
						}

						// A row is kept only if it is at least the minimum length and its folder
						// flag is true. Any exception here skips just this row.
						if (duration >= SharedHelper.getSharedPreferences().getSongDuration() && data.getBoolean(path.getParentFile().getName())) {
							Sound sound = new Sound(artist, title, album, duration, path.getPath());
							sounds.add(sound);
						}
					} catch (Exception e) {
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		// The map is written back so that newly seen folders keep their default flag for later
		// scans and settings.
		if (data != null)
			SharedHelper.getSharedPreferences().setShowFolders(data.toString());
		// This replaces the player's whole list, including with an empty list when nothing
		// matched.
		MusicPlayerHelper.setSoundFiles(sounds);
		if (listener != null)
			listener.onSuccess();
    }
}
