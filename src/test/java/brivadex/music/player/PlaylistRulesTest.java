/*
 * Robolectric tests of playlist rules, driven through the UI: adding a song from a Songs row's
 * popup, editing a playlist's cover, and trimming Recently to the count set in the settings. State
 * is seeded straight into the database with the PlaylistSteps helpers, and results are checked
 * both there and on screen. addToPlaylist is the shared path: open the row's popup, choose
 * Playlist, then, when a choice is given, pick that spinner index and confirm.
 */
package brivadex.music.player;

import static brivadex.music.player.PlaylistSteps.*;
import static brivadex.music.player.Screen.drawer;
import static brivadex.music.player.Screen.popupItem;
import static brivadex.music.player.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.PlaylistAdapter;
import brivadex.music.player.adapters.RecyclerViewAdapter;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.sharedpreferences.SharedHelper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * choice is an index into the dialog's playlist spinner; a negative choice leaves the dialog
     * open for the caller, as when no playlist exists yet.
     */
    private static void addToPlaylist(RecyclerView songs, String title, int choice) {
        Screen.row(songs, R.id.songName, title).findViewById(R.id.popup).performClick();
        popupItem(R.id.playlist);
        if (choice >= 0) {
            ((Spinner) materialDialog().getCustomView().findViewById(R.id.spinner2)).setSelection(choice);
            press(DialogAction.POSITIVE);
        }
    }

    /** No playlist: only "create", which wants a name; a song counts as already there only in the chosen playlist. */
    @Test
    public void duplicateCheckLooksInTheChosenPlaylistOnly() throws Exception {
        MainActivity activity = Screen.launch();
        RecyclerView songs = Screen.list(activity, SongFilesAdapter.class);

        // With no playlists the dialog only shows a message, and its positive button has no label.
        addToPlaylist(songs, "Blue Hour", -1);
        assertEquals("No playlists yet. Create one.", ((TextView) materialDialog().getCustomView().findViewById(R.id.text)).getText().toString());
        assertEquals("", materialDialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        // NEUTRAL opens the create dialog; confirming with an empty name only shows a toast and
        // stores nothing.
        press(DialogAction.NEUTRAL);
        press(DialogAction.POSITIVE);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, playlists().getAllPlaylists().size());
        type(R.id.name, "Mix");
        press(DialogAction.POSITIVE);
        assertEquals(Collections.singletonList("Blue Hour"), titles(playlist("Mix").getSounds()));

        storePlaylist("Other");
        // With two playlists, index 1 is Other and index 0 is Mix, as the checks below show: the
        // first add succeeds and the second is refused because Blue Hour is already in Mix.
        addToPlaylist(songs, "Blue Hour", 1);
        assertEquals("Song added to the playlist", ShadowToast.getTextOfLatestToast());
        addToPlaylist(songs, "Blue Hour", 0);
        assertEquals("This song is already in the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Blue Hour"), titles(playlist("Mix").getSounds()));
        assertEquals(Collections.singletonList("Blue Hour"), titles(playlist("Other").getSounds()));
    }

    /** A typed link must be longer than ".png" and end in ".jpg" or ".png" exactly; a picked file under /storage/ is a "file" cover. */
    @Test
    public void coverLinkMustEndInJpgOrPng() throws Exception {
        storePlaylist("Beach");
        MainActivity activity = Screen.launch();
        drawer(activity, 2);
        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Beach").findViewById(R.id.playlistPopup).performClick();
        popupItem(R.id.edit);

        // Each of these is refused and the dialog stays open: ".png" is no longer than its suffix,
        // ".JPG" differs in case and ".jpeg" is neither ending. Resetting the toasts first makes
        // each check see only this attempt's message.
        for (String wrong : new String[] {".png", "http://covers.example/beach.JPG", "http://covers.example/beach.jpeg"}) {
            ShadowToast.reset();
            type(R.id.filePath, wrong);
            press(DialogAction.POSITIVE);
            assertEquals(wrong, "The link must end in .jpg or .png", ShadowToast.getTextOfLatestToast());
            assertTrue(materialDialog().isShowing());
        }
        // A bare "b.jpg" is accepted and stored exactly as typed.
        type(R.id.filePath, "b.jpg");
        press(DialogAction.POSITIVE);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("b.jpg", playlist("Beach").getCover());

        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Beach").findViewById(R.id.playlistPopup).performClick();
        popupItem(R.id.edit);
        // NEUTRAL starts a picker for a result; the test answers with a file URI, which is stored
        // as its path without the scheme and with cover type "file".
        press(DialogAction.NEUTRAL);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///storage/emulated/0/Pictures/sea.png")));
        press(DialogAction.POSITIVE);
        assertEquals("/storage/emulated/0/Pictures/sea.png", playlist("Beach").getCover());
        assertEquals("file", playlist("Beach").getTypeCover());
    }

    /** At the "recently" count, a new song drops the oldest entry (from Recently only); a song already there adds nothing. */
    @Test
    public void recentlyKeepsTheSettingsCount() throws Exception {
        // Seeded Recently in order: Night Shift, Gone 1, Gone 2, Blue Hour, Slow Walk, five
        // entries at a count of 5. Playing Slow Walk adds nothing, since it is already there.
        // Playing Morning Drive drops the oldest, Night Shift, and appends itself, which gives the
        // list asserted below. Night Shift stays in Keep.
        SharedHelper.getSharedPreferences().setRecentlyCount(5);
        storePlaylist("Keep", "Night Shift");
        storeRecently("Night Shift");
        for (String gone : new String[] {"Gone 1", "Gone 2"}) {
            // These sounds go straight into the database as type "recently", with paths outside
            // the scanned songs.
            Sound sound = new Sound("Old Band", gone, "Old", 60, "/sdcard/Old/" + gone + ".mp3");
            sound.setType("recently");
            sounds().create(sound);
        }
        storeRecently("Blue Hour");
        storeRecently("Slow Walk");
        MainActivity activity = Screen.launch();
        RecyclerView songs = Screen.list(activity, SongFilesAdapter.class);

        for (String title : new String[] {"Slow Walk", "Morning Drive"}) {
            Screen.row(songs, R.id.songName, title).performClick();
            // Waits until the service plays this exact title, as PlayerSteps.waitFor does, before
            // the next song is tapped.
            Screen.until(title, () -> JustMusicApplication.getSevice().isPlaying()
                    && title.equals(JustMusicApplication.getSevice().getCurrentSound().getTitle()));
        }
        assertEquals(Arrays.asList("Gone 1", "Gone 2", "Blue Hour", "Slow Walk", "Morning Drive"), titles(sounds().getRecentlySounds()));
        // The Recently screen in the drawer shows the same five titles in the same order as the
        // database.
        drawer(activity, 3);
        assertEquals(Arrays.asList("Gone 1", "Gone 2", "Blue Hour", "Slow Walk", "Morning Drive"),
                Screen.column(Screen.list(activity, RecyclerViewAdapter.class), R.id.songName));
        assertEquals(Collections.singletonList("Night Shift"), titles(playlist("Keep").getSounds()));
    }
}
