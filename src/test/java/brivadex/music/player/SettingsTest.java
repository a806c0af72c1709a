/*
 * Drives the settings dialog opened from drawer item 7. One test reads the four stored values,
 * changes them, and checks the preferences, each Songs row's cover visibility and the duration
 * filter of the next scan. The other adds two songs, plays six and checks that lowering the
 * Recently count drops the earliest played entries. shown reads the dialog's state, recently reads
 * the Recently list, and setRecently picks a count and saves it.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.RecyclerViewAdapter;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;
import brivadex.music.player.utils.MusicSearch;
import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowTheStoredValuesAndSaveAndApplyTheNewOnes() {
        MainActivity activity = Screen.launch();
        Screen.drawer(activity, 7);
        AlertDialog dialog = ExtrasSteps.dialog();
        // The order is the count spinner, the two checkboxes, then the minimum song duration. The
        // changes below must turn this into "5 false false 10", so count position 0 is 5 and
        // duration position 1 is 10.
        assertEquals("10 true true 5", shown(dialog));
        ((Spinner) dialog.findViewById(R.id.count)).setSelection(0);
        ((CheckBox) dialog.findViewById(R.id.notifyUpdates)).performClick();
        ((CheckBox) dialog.findViewById(R.id.showCovers)).performClick();
        ((Spinner) dialog.findViewById(R.id.songDuration)).setSelection(1);
        // The positive button saves the settings, and the 500 ms idle gives the new values time to
        // reach the preferences and the list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle(500);
        SharedPreferences prefs = SharedHelper.getSharedPreferences();
        assertEquals("5 false false 10", prefs.getRecentlyCount() + " " + prefs.showUpdate() + " "
                + prefs.isCoversEnabled() + " " + prefs.getSongDuration());
        // With showCovers off, each of the four rows hides its cover.
        assertEquals(Arrays.asList(false, false, false, false), covers(activity));

        Screen.drawer(activity, 7);
        dialog = ExtrasSteps.dialog();
        // Reopening the dialog shows the saved values, not the first ones.
        assertEquals("5 false false 10", shown(dialog));
        ((CheckBox) dialog.findViewById(R.id.showCovers)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle(500);
        // Switching only showCovers back on makes every row show its cover again.
        assertEquals(Arrays.asList(true, true, true, true), covers(activity));

        // The next start scans with the new minimum of 10 s: Slow Walk (7 s) and Night Shift (9 s) stay out.
        new MusicSearch(RuntimeEnvironment.getApplication()).loadFiles();
        MainActivity next = Screen.launch();
        assertEquals(Arrays.asList("Blue Hour", "Morning Drive"),
                Screen.column(Screen.list(next, SongFilesAdapter.class), R.id.songName));
    }

    @Test
    public void aLowerRecentlyCountDropsTheOldestEntriesBeyondIt() throws Exception {
        // Waits until MusicSearch reports its first scan finished before any file is added.
        Screen.until("first scan done", MusicSearch::isFinished);
        // Two retitled copies of Morning Drive bring the list from four songs to six.
        song("Jazz", "rain_song.mp3", "Rain Song");
        song("Rock", "last_call.mp3", "Last Call");
        new MusicSearch(RuntimeEnvironment.getApplication()).loadFiles();
        MainActivity activity = Screen.launch();
        List<String> titles = Screen.column(Screen.list(activity, SongFilesAdapter.class), R.id.songName);
        assertEquals(6, titles.size());
        // The first three titles are played in list order, and Recently is expected to list them
        // in that order, titles 0 to 2.
        for (int i = 0; i < 3; i++) {
            ExtrasSteps.play(activity, titles.get(i));
        }
        Screen.drawer(activity, 3);
        // Fewer entries than the new count: all stay.
        setRecently(activity, "5");
        assertEquals(titles.subList(0, 3), recently(activity));
        // The count goes back to 10 so that all six plays can be kept.
        setRecently(activity, "10");

        Screen.drawer(activity, 1);
        for (int i = 3; i < 6; i++) {
            ExtrasSteps.play(activity, titles.get(i));
        }
        Screen.drawer(activity, 3);
        // All six entries are kept under count 10, still in the order they were played.
        assertEquals(titles, recently(activity));
        // Six entries, count 5: the one played first goes, and the Recently screen shows the rest.
        setRecently(activity, "5");
        assertEquals(titles.subList(1, 6), recently(activity));
        // The lowered count is also saved to the preferences.
        assertEquals(5, SharedHelper.getSharedPreferences().getRecentlyCount());
    }

    private static void setRecently(MainActivity activity, String count) {
        Screen.drawer(activity, 7);
        AlertDialog dialog = ExtrasSteps.dialog();
        Spinner spinner = (Spinner) dialog.findViewById(R.id.count);
        // Each spinner item is compared with the wanted text. A count that is not in the spinner
        // leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (count.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle(500);
    }

    private static List<String> recently(MainActivity activity) {
        return Screen.column(Screen.list(activity, RecyclerViewAdapter.class), R.id.songName);
    }

    /** Puts a copy of a device song on the sdcard under another title, as a phone's new download. */
    private static void song(String folder, String name, String title) throws Exception {
        // Files.copy without REPLACE fails if the target already exists, so each name can be added
        // only once per sdcard.
        File copy = new File(new File(Phone.sdcard(), folder), name);
        Files.copy(new File(new File(Phone.sdcard(), "Rock"), "morning_drive.mp3").toPath(), copy.toPath());
        AudioFile audio = AudioFileIO.read(copy);
        // Only the title tag changes, so the copy keeps the source's other tags and its audio.
        audio.getTag().setField(FieldKey.TITLE, title);
        // commit writes the changed tag back into the file before the rescan reads it.
        audio.commit();
        Phone.rescan(copy);
    }

    private static String shown(AlertDialog dialog) {
        return ((Spinner) dialog.findViewById(R.id.count)).getSelectedItem() + " "
                + ((CheckBox) dialog.findViewById(R.id.notifyUpdates)).isChecked() + " "
                + ((CheckBox) dialog.findViewById(R.id.showCovers)).isChecked() + " "
                + ((Spinner) dialog.findViewById(R.id.songDuration)).getSelectedItem();
    }

    /** Whether each row of the Songs list shows its cover. */
    private static List<Boolean> covers(MainActivity activity) {
        android.support.v7.widget.RecyclerView list = Screen.list(activity, SongFilesAdapter.class);
        Screen.column(list, R.id.songName);
        List<Boolean> shown = new ArrayList<>();
        // Only rows the RecyclerView currently holds as children are checked, so there is one
        // entry per laid-out row.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(list.getChildAt(i).findViewById(R.id.cover).getVisibility() == View.VISIBLE);
        }
        return shown;
    }
}
