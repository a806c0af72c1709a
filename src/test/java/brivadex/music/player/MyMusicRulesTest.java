/*
 * Robolectric tests of the rules behind My Music: rescan repeats the media scan with the current
 * preferences, SoundComparator is checked directly and through the sort dialog, and the search box
 * is tried on title, artist and album. Preferences written between rescans change what the next
 * scan keeps.
 */
package brivadex.music.player;

import static brivadex.music.player.MyMusicSteps.*;
import static brivadex.music.player.Screen.prefs;
import static brivadex.music.player.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.utils.SoundComparator;

/** The rules My Music rests on: what the scan keeps, how the sort orders compare, what a search matches. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicRulesTest {

    @Test
    public void scanKeepsSongsAtLeastTheMinimumLongFromShownFolders() throws Exception {
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Shift"), titles(rescan()));
        // Each folder met is recorded as shown.
        JSONObject folders = new JSONObject(prefs().getString("FOLDERS", "{}"));
        // FOLDERS holds a JSON object from folder name to a shown flag, read as empty when unset.
        assertTrue(folders.getBoolean("Jazz") && folders.getBoolean("Rock"));

        // The minimum itself is long enough: Morning Drive lasts 12 s.
        prefs().edit().putInt("SONG_DURATION", 12).commit();
        // SONG_DURATION counts seconds, and a song exactly at the minimum is kept.
        assertEquals(Arrays.asList("Blue Hour", "Morning Drive"), titles(rescan()));
        prefs().edit().putInt("SONG_DURATION", 3).commit();
        // Lowering the minimum to 3 brings in Station Jingle, which the first scan left out.
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk", "Station Jingle", "Morning Drive", "Night Shift"), titles(rescan()));

        // Replacing FOLDERS with Jazz set to false drops that folder's songs, leaving only the two
        // from elsewhere.
        prefs().edit().putInt("SONG_DURATION", 5).putString("FOLDERS", "{\"Jazz\":false}").commit();
        assertEquals(Arrays.asList("Morning Drive", "Night Shift"), titles(rescan()));

        // Nothing left: the Songs tab shows the empty text.
        prefs().edit().putInt("SONG_DURATION", 60).commit();
        // At 60 s no song is kept, and the Songs tab shows its empty message instead of a list.
        assertEquals(0, rescan().size());
        MainActivity activity = Screen.launch();
        View empty = page(activity, SONGS).getView().findViewById(R.id.noSongs);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No music found\nCopy songs to your device to see them here", ((TextView) empty).getText().toString());
    }

    @Test
    public void sortComparesWithoutCaseAndAppliesToOpenedGroups() {
        List<Sound> sounds = new ArrayList<>(Arrays.asList(
                new Sound("beta", "banana", "", 20, "/b.mp3"), new Sound("Alpha", "Apple", "", 10, "/a.mp3")));
        // The second argument picks the direction: true orders titles upward, false orders artists
        // downward, so beta's song leads.
        Collections.sort(sounds, new SoundComparator(SoundComparator.TITLE, true));
        assertEquals(Arrays.asList("Apple", "banana"), titles(sounds));
        Collections.sort(sounds, new SoundComparator(SoundComparator.ARTIST, false));
        assertEquals(Arrays.asList("banana", "Apple"), titles(sounds));

        // The kept order also sorts the songs of an album opened afterwards.
        MainActivity activity = Screen.launch();
        activity.findViewById(R.id.sort).performClick();
        Screen.pick("Sort");
        AlertDialog sort = dialog("Sort");
        // Picks the fifth entry of the sort dialog's list before confirming; the chosen order must
        // then apply to an album opened afterwards.
        sort.getListView().performItemClick(null, 4, 4);
        press(sort, DialogInterface.BUTTON_POSITIVE);
        tab(ALBUMS);
        Screen.row(list(activity, ALBUMS), R.id.text1, "Late Set").performClick();
        Screen.idle(300);
        assertEquals(Arrays.asList("Slow Walk", "Blue Hour"), column(activity, ALBUMS, R.id.songName));
    }

    @Test
    public void searchMatchesTitleOrArtistIgnoringCase() {
        MainActivity activity = Screen.launch();
        SearchView search = (SearchView) activity.findViewById(R.id.search_menu_button);
        // Passing true submits the query; the title matches regardless of case.
        search.setQuery("BLUE", true);
        Screen.idle(300);
        assertEquals(Arrays.asList("Blue Hour"), column(activity, SEARCH, R.id.songName));
        // No title here contains penn, so this hit comes through the artist.
        search.setQuery("penn", true);
        Screen.idle(300);
        assertEquals(Arrays.asList("Slow Walk"), column(activity, SEARCH, R.id.songName));
        // The album is not searched.
        search.setQuery("Open Road", true);
        Screen.idle(300);
        TextView text = (TextView) page(activity, SEARCH).getView().findViewById(R.id.text2);
        // An album-only query leaves the search page showing its Nothing found text.
        assertEquals("Nothing found", text.getText().toString());
    }
}
