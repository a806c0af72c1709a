/*
 * Robolectric tests for the Recently played screen, which is drawer row 3. Entries are made either
 * by playing songs from the song list or by storing them directly with
 * PlaylistSteps.storeRecently. The tests then check the list, playing an entry, the popup delete
 * and the multi-select delete. Each check compares the screen with sounds().getRecentlySounds().
 */
package brivadex.music.player;

import static brivadex.music.player.PlaylistSteps.*;
import static brivadex.music.player.Screen.drawer;
import static brivadex.music.player.Screen.longPress;
import static brivadex.music.player.Screen.popupItem;
import static brivadex.music.player.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.RecyclerViewAdapter;
import brivadex.music.player.adapters.SongFilesAdapter;

/**
 * Each test assumes Recently starts empty, as the first assertion of the first test shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentlyTest {

    /** Job 15: played songs are listed, a tap plays one, popup delete removes that entry only. */
    @Test
    public void playedSongsAreListedAndOneCanBeDeleted() throws Exception {
        MainActivity activity = Screen.launch();
        drawer(activity, 3);
        assertEquals("Recently played", activity.getSupportActionBar().getTitle().toString());
        // With nothing played, the empty text is set and shown.
        assertTrue(((TextView) activity.findViewById(R.id.noSongs)).getText().toString().startsWith("Nothing played yet"));
        assertTrue(activity.findViewById(R.id.noSongs).isShown());

        // Row 1 of the drawer is the song list.
        drawer(activity, 1);
        for (String title : new String[] {"Morning Drive", "Blue Hour"}) {
            Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, title).performClick();
            // Waiting until that very title plays makes the two entries get stored in play order.
            Screen.until(title, () -> JustMusicApplication.getSevice().isPlaying()
                    && title.equals(JustMusicApplication.getSevice().getCurrentSound().getTitle()));
        }
        drawer(activity, 3);
        RecyclerView recently = Screen.list(activity, RecyclerViewAdapter.class);
        // Entries are listed in the order the songs were played.
        assertEquals(Arrays.asList("Morning Drive", "Blue Hour"), Screen.column(recently, R.id.songName));

        Screen.row(recently, R.id.songName, "Morning Drive").performClick();
        Screen.until("Morning Drive", () -> "Morning Drive".equals(JustMusicApplication.getSevice().getCurrentSound().getTitle()));
        // Playing an entry queues the Recently list in its shown order.
        assertEquals(Arrays.asList("Morning Drive", "Blue Hour"), titles(JustMusicApplication.getSevice().getSounds()));

        Screen.row(recently, R.id.songName, "Blue Hour").findViewById(R.id.popup).performClick();
        popupItem(R.id.delete);
        // Unlike a playlist song, a Recently entry's delete confirms through a material dialog, so
        // press is used here.
        press(DialogAction.POSITIVE);
        assertEquals(Collections.singletonList("Morning Drive"), titles(sounds().getRecentlySounds()));
        assertEquals(Collections.singletonList("Morning Drive"),
                Screen.column(Screen.list(activity, RecyclerViewAdapter.class), R.id.songName));
    }

    /** Job 8 in Recently: a held finger starts the selection, a tap adds a row, the toolbar's delete removes them. */
    @Test
    public void longPressSelectsEntriesAndToolbarDeletesThem() throws Exception {
        storeRecently("Morning Drive");
        storeRecently("Night Shift");
        storeRecently("Blue Hour");
        // Keep holds Night Shift as its own row with a playlist id, which is separate from the
        // Recently entry for the same title.
        storePlaylist("Keep", "Night Shift");
        MainActivity activity = Screen.launch();
        drawer(activity, 3);

        longPress(Screen.row(Screen.list(activity, RecyclerViewAdapter.class), R.id.songName, "Night Shift"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_delete).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_play).getVisibility());
        // During selection the toolbar shows delete and play, and each row's popup button is
        // hidden.
        assertEquals(View.GONE, Screen.row(Screen.list(activity, RecyclerViewAdapter.class), R.id.songName, "Night Shift")
                .findViewById(R.id.popup).getVisibility());

        Screen.row(Screen.list(activity, RecyclerViewAdapter.class), R.id.songName, "Blue Hour").performClick();
        // The toolbar delete removes both selected entries without asking, and it ends the
        // selection.
        activity.findViewById(R.id.toolbar_delete).performClick();
        Screen.idle(200);
        assertEquals(Collections.singletonList("Morning Drive"), titles(sounds().getRecentlySounds()));
        assertEquals(Collections.singletonList("Morning Drive"),
                Screen.column(Screen.list(activity, RecyclerViewAdapter.class), R.id.songName));
        // The Night Shift row in Keep must survive the deletion of the Recently entry with the
        // same title.
        assertEquals(Collections.singletonList("Night Shift"), titles(playlist("Keep").getSounds()));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_delete).getVisibility());
    }
}
