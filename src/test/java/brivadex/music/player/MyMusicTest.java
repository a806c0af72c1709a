/*
 * Robolectric tests that drive MainActivity's My Music screen through launch, the four list tabs,
 * search, sorting, the song popup and multi-select, and check what the screen and the playback
 * service show. Each test starts from Screen.launch, then uses the MyMusicSteps helpers (list,
 * column, tab, dialog, press, page, title) and the Screen helpers (row, pick, idle, longPress) to
 * find views by resource id or text, tap them and read the results back. Playback checks read the
 * MediaPlayerService returned by JustMusicApplication, so a test that taps a song also checks the
 * service's queue and current song. Settings go through prefs() and SharedHelper, so a value
 * written before a launch, such as the launch count or the sort choice, shapes what that launch
 * shows.
 */
package brivadex.music.player;

import static brivadex.music.player.MyMusicSteps.*;
import static brivadex.music.player.Screen.longPress;
import static brivadex.music.player.Screen.prefs;
import static brivadex.music.player.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.fragments.MediaPlayerFragment;
import brivadex.music.player.mediaplayer.MediaPlayerService;
import brivadex.music.player.sharedpreferences.SharedHelper;

/** Jobs 0-8: My Music, from the launcher, on the device's songs. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {
    /**
     * The store address that the rate dialog opens and that the share and copy texts end with; one
     * constant keeps all those checks in step.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=brivadex.music.player";

    @Test
    public void job0_tenthLaunchAsksForARatingAndBackAsksBeforeExit() {
        // Storing 9 makes the launch on the next line the tenth, the one that should show the
        // rate-us prompt.
        prefs().edit().putInt("LAUNCH_COUNT", 9).commit();
        MainActivity activity = Screen.launch();
        AlertDialog rate = dialog("Rate us");
        assertNotNull("rate-us dialog on the 10th launch", rate);
        // The positive button must start an ACTION_VIEW intent for the store page, read from the
        // shadow's record of started activities.
        press(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(LINK, store.getDataString());

        activity.finish();
        // With 19 stored, the next launch is the twentieth, and after the positive answer above no
        // prompt may appear, so dialog("Rate us") must return null.
        prefs().edit().putInt("LAUNCH_COUNT", 19).commit();
        activity = Screen.launch();
        assertNull("no prompt once rated", dialog("Rate us"));

        // Back on the main screen asks before closing; only the positive answer leaves the
        // activity finishing.
        activity.onBackPressed();
        press(dialog("Exit the app?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job1_songsTabListsTheScannedSongs() {
        MainActivity activity = Screen.launch();
        // The songs page is the pager item open right after launch.
        assertEquals(SONGS, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // station_jingle (3 s) is under the 5 s minimum.
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Shift"),
                column(activity, SONGS, R.id.songName));
        // Lengths are shown as mm:ss in the same row order as the titles above: 15, 7, 12 and 9
        // seconds.
        assertEquals(Arrays.asList("00:15", "00:07", "00:12", "00:09"), column(activity, SONGS, R.id.length));

        // The cover cache counts bytes, and a row view reused for another song drops the cover it showed.
        SongFilesAdapter adapter = (SongFilesAdapter) list(activity, SONGS).getAdapter();
        // The cache is a private field read by name, so renaming bitmapCache in the adapter breaks
        // this test.
        LruCache<?, ?> cache = ReflectionHelpers.getField(adapter, "bitmapCache");
        assertEquals(1, cache.snapshot().size());
        // The cache's size equals the one cached bitmap's byte count, which holds only when sizeOf
        // counts bytes; counting entries would give 1 here.
        assertEquals(((Bitmap) cache.snapshot().values().iterator().next()).getByteCount(), cache.size());
        // A holder made outside the RecyclerView lets the test bind two positions in turn to the
        // same row view.
        SongFilesAdapter.ViewHolder holder = adapter.createViewHolder(list(activity, SONGS), 0);
        adapter.bindViewHolder(holder, 2); // Morning Drive, with its picture
        // The idle after each bind lets the cover load finish before the ImageView is read.
        Screen.idle(300);
        assertNotNull(((ImageView) holder.itemView.findViewById(R.id.cover)).getDrawable());
        adapter.bindViewHolder(holder, 3); // Night Shift, without one
        Screen.idle(300);
        // Binding a song without a picture must clear the drawable; otherwise the cover bound at
        // position 2 would remain on the reused row.
        assertNull(((ImageView) holder.itemView.findViewById(R.id.cover)).getDrawable());
    }

    @Test
    public void job2_tappingASongPlaysItsList() {
        MainActivity activity = Screen.launch();
        RecyclerView songs = list(activity, SONGS);
        // Tapping a row plays that song with the whole visible list as its queue.
        Screen.row(songs, R.id.songName, "Morning Drive").performClick();
        Screen.idle(500);

        MediaPlayerService service = JustMusicApplication.getSevice();
        assertTrue(service.isPlaying());
        assertEquals("Morning Drive", service.getCurrentSound().getTitle());
        // The queue is the full list in screen order, not only the tapped song.
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Shift"), titles(service.getSounds()));
        // The mini player's nameSong and artistSong fields show the new song at once.
        assertEquals("Morning Drive", ((TextView) activity.findViewById(R.id.nameSong)).getText().toString());
        assertEquals("The Lanterns", ((TextView) activity.findViewById(R.id.artistSong)).getText().toString());
        // The marker is VISIBLE on the playing row and INVISIBLE, not GONE, on the others.
        assertEquals(View.VISIBLE, Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.playingSong).getVisibility());
        assertEquals(View.INVISIBLE, Screen.row(songs, R.id.songName, "Blue Hour").findViewById(R.id.playingSong).getVisibility());
    }

    @Test
    public void job2_thePlayingRowIsMarkedInASortedListAndInAnOpenedGroup() {
        MainActivity activity = Screen.launch();
        // Choice 0 is title A to Z (see job6), so the list becomes Blue Hour, Morning Drive, Night
        // Shift, Slow Walk; Morning Drive moves from third to second, and the marker must follow
        // the song rather than its scanned position.
        sortBy(activity, 0);
        Screen.row(list(activity, SONGS), R.id.songName, "Morning Drive").performClick();
        Screen.idle(500);
        assertEquals(View.VISIBLE, Screen.row(list(activity, SONGS), R.id.songName, "Morning Drive")
                .findViewById(R.id.playingSong).getVisibility());

        // Opening an artist replaces the artist list with that artist's songs in the same
        // RecyclerView, and the marker must show there as well.
        tab(ARTISTS);
        Screen.row(list(activity, ARTISTS), R.id.text1, "Oscar Penn").performClick();
        Screen.idle(300);
        Screen.row(list(activity, ARTISTS), R.id.songName, "Slow Walk").performClick();
        Screen.idle(500);
        assertEquals(View.VISIBLE, Screen.row(list(activity, ARTISTS), R.id.songName, "Slow Walk")
                .findViewById(R.id.playingSong).getVisibility());
    }

    @Test
    public void job3_artistsAlbumsAndFoldersOpenTheirSongs() {
        MainActivity activity = Screen.launch();
        tab(ARTISTS);
        // Artists are listed A to Z, each once, although one of them has two songs.
        assertEquals(Arrays.asList("Mira Castell", "Oscar Penn", "The Lanterns"), column(activity, ARTISTS, R.id.text1));
        Screen.row(list(activity, ARTISTS), R.id.text1, "The Lanterns").performClick();
        Screen.idle(300);
        // Opening a group puts its name in the title and its songs in the same list; back restores
        // "My Music" and the group list.
        assertEquals("The Lanterns", title(activity));
        assertEquals(Arrays.asList("Morning Drive", "Night Shift"), column(activity, ARTISTS, R.id.songName));
        activity.onBackPressed();
        Screen.idle(300);
        assertEquals("My Music", title(activity));
        assertEquals(Arrays.asList("Mira Castell", "Oscar Penn", "The Lanterns"), column(activity, ARTISTS, R.id.text1));

        tab(ALBUMS);
        // Albums are listed A to Z; Late Set holds the two songs checked below.
        assertEquals(Arrays.asList("Late Set", "Open Road"), column(activity, ALBUMS, R.id.text1));
        Screen.row(list(activity, ALBUMS), R.id.text1, "Late Set").performClick();
        Screen.idle(300);
        assertEquals("Late Set", title(activity));
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk"), column(activity, ALBUMS, R.id.songName));

        tab(FOLDERS);
        // Folders are listed by name, and back from a folder's songs returns to the folder list.
        assertEquals(Arrays.asList("Jazz", "Rock"), column(activity, FOLDERS, R.id.text1));
        Screen.row(list(activity, FOLDERS), R.id.text1, "Rock").performClick();
        Screen.idle(300);
        assertEquals("Rock", title(activity));
        assertEquals(Arrays.asList("Morning Drive", "Night Shift"), column(activity, FOLDERS, R.id.songName));
        activity.onBackPressed();
        Screen.idle(300);
        assertEquals(Arrays.asList("Jazz", "Rock"), column(activity, FOLDERS, R.id.text1));
    }

    @Test
    public void job4_hidingAFolderTakesItsSongsOutOfMyMusic() {
        MainActivity activity = Screen.launch();
        tab(FOLDERS);
        // Each group row has its own popup button; Screen.pick then chooses the menu item by its
        // title.
        Screen.row(list(activity, FOLDERS), R.id.text1, "Jazz").findViewById(R.id.popup).performClick();
        Screen.pick("Hide");
        // The folder is hidden only after the confirmation's positive button.
        press(dialog("Hide the songs of this folder?"), DialogInterface.BUTTON_POSITIVE);
        Screen.idle(500);

        // Hiding Jazz takes Blue Hour and Slow Walk out of the songs tab, and folders or artists
        // left with no songs drop out of their tabs too.
        assertEquals(Arrays.asList("Morning Drive", "Night Shift"), column(activity, SONGS, R.id.songName));
        assertEquals(Arrays.asList("Rock"), column(activity, FOLDERS, R.id.text1));
        assertEquals(Arrays.asList("The Lanterns"), column(activity, ARTISTS, R.id.text1));
        // A fresh scan also leaves the hidden songs out, so hiding lasts beyond the lists already
        // on screen.
        assertEquals(Arrays.asList("Morning Drive", "Night Shift"), titles(rescan()));
    }

    @Test
    public void job5_searchShowsMatchingSongsOrNotFound() {
        MainActivity activity = Screen.launch();
        SearchView search = (SearchView) activity.findViewById(R.id.search_menu_button);
        // Submitting the query (second argument true) switches the pager to the search page.
        search.setQuery("lantern", true);
        Screen.idle(300);
        assertEquals(SEARCH, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Neither title contains "lantern", so these rows are matched on another field of the
        // song.
        assertEquals(Arrays.asList("Morning Drive", "Night Shift"), column(activity, SEARCH, R.id.songName));

        search.setQuery("zzz", true);
        Screen.idle(300);
        View notFound = page(activity, SEARCH).getView().findViewById(R.id.noSongs);
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals("Nothing found", ((TextView) notFound.findViewById(R.id.text2)).getText().toString());
        // The message covers the list area, so the earlier result's rows are hidden.
        assertEquals(page(activity, SEARCH).getView().findViewById(R.id.downloadedRecyclerView).getHeight(), notFound.getHeight());
        // An alpha of 255 makes the message's background fully opaque, so nothing of the old rows
        // shows through.
        assertEquals(255, notFound.getBackground().getAlpha());

        // The artist in the player searches for that artist.
        Screen.row(list(activity, SONGS), R.id.songName, "Slow Walk").performClick();
        Screen.idle(500);
        TextView artist = null;
        // The player screen keeps its pages in a child fragment manager; the loop takes the artist
        // view of its MediaPlayerFragment, and artist stays null if there is none.
        for (Fragment page : activity.getSupportFragmentManager().findFragmentById(R.id.playerScreenFragment)
                .getChildFragmentManager().getFragments()) {
            if (page instanceof MediaPlayerFragment) {
                artist = (TextView) page.getView().findViewById(R.id.artist);
            }
        }
        assertEquals("Oscar Penn", artist.getText().toString());
        // Tapping the artist in the player runs a search for that artist, which here finds one
        // song.
        artist.performClick();
        Screen.idle(500);
        assertEquals(Arrays.asList("Slow Walk"), column(activity, SEARCH, R.id.songName));
    }

    @Test
    public void job6_eachSortOrderReordersTheSongsAndIsKept() {
        MainActivity activity = Screen.launch();
        // One expected column per sort choice 0 to 5: title A to Z and Z to A, artist A to Z and Z
        // to A, length shortest and longest first; column[] names the field each choice is checked
        // on.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Blue Hour", "Morning Drive", "Night Shift", "Slow Walk"),
                Arrays.asList("Slow Walk", "Night Shift", "Morning Drive", "Blue Hour"),
                Arrays.asList("Mira Castell", "Oscar Penn", "The Lanterns", "The Lanterns"),
                Arrays.asList("The Lanterns", "The Lanterns", "Oscar Penn", "Mira Castell"),
                Arrays.asList("00:07", "00:09", "00:12", "00:15"),
                Arrays.asList("00:15", "00:12", "00:09", "00:07"));
        int[] column = {R.id.songName, R.id.songName, R.id.artist, R.id.artist, R.id.length, R.id.length};
        for (int choice = 0; choice < 6; choice++) {
            sortBy(activity, choice);
            assertEquals("sort " + choice, expected.get(choice), column(activity, SONGS, column[choice]));
        }
        // Choice 4, shortest first, is applied before a relaunch to show that the order is stored
        // and used at the next launch.
        sortBy(activity, 4);
        activity.finish();
        activity = Screen.launch();
        assertEquals(Arrays.asList("00:07", "00:09", "00:12", "00:15"), column(activity, SONGS, R.id.length));
        activity.findViewById(R.id.sort).performClick();
        Screen.pick("Sort");
        // The sort dialog opens with the stored choice checked.
        assertEquals(4, dialog("Sort").getListView().getCheckedItemPosition());
        // OK without a tap keeps the checked order.
        press(dialog("Sort"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("00:07", "00:09", "00:12", "00:15"), column(activity, SONGS, R.id.length));
        // SharedHelper holds the same choice that the dialog showed checked.
        assertEquals(4, SharedHelper.getSharedPreferences().getSort());
    }

    /**
     * Opens the sort dialog from the sort view's menu, taps the item at the given position and
     * confirms it with the positive button.
     */
    private static void sortBy(MainActivity activity, int choice) {
        activity.findViewById(R.id.sort).performClick();
        Screen.pick("Sort");
        AlertDialog sort = dialog("Sort");
        // A null view is enough here; position and id are both the choice index.
        sort.getListView().performItemClick(null, choice, choice);
        press(sort, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void job7_songPopupItems() {
        MainActivity activity = Screen.launch();
        MediaPlayerService service = JustMusicApplication.getSevice();
        RecyclerView songs = list(activity, SONGS);
        Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.popup).performClick();
        // For a song that is not playing the popup offers these five items in this order.
        assertEquals(Arrays.asList("Play", "Add to playlist", "Share track", "Copy name", "Share the app"), popupTitles());
        Screen.pick("Play");
        Screen.idle(500);
        assertTrue(service.isPlaying());
        assertEquals("Morning Drive", service.getCurrentSound().getTitle());

        Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.popup).performClick();
        // Once the song plays, its popup offers Stop, which pauses the service.
        Screen.pick("Stop");
        assertFalse(service.isPlaying());

        Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.popup).performClick();
        Screen.pick("Add to playlist");
        // Add to playlist opens a MaterialDialog; it is dismissed so the next popup starts with no
        // dialog open.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.popup).performClick();
        Screen.pick("Share track");
        // The share text names artist and title and ends with the store address on its own line.
        assertEquals("Listen to The Lanterns - Morning Drive in Music Player\n" + LINK, chooserText(activity));

        Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.popup).performClick();
        Screen.pick("Copy name");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text has the form artist - title | Just Music - store address, and a toast
        // confirms the copy.
        assertEquals("The Lanterns - Morning Drive | Just Music - " + LINK,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.popup).performClick();
        Screen.pick("Share the app");
        // Sharing the app uses a fixed text that does not name the song.
        assertEquals("Listen to your music with Music Player\n" + LINK, chooserText(activity));
    }

    @Test
    public void job8_multiSelectPlaysAndAddsTheChosenSongs() {
        MainActivity activity = Screen.launch();
        RecyclerView songs = list(activity, SONGS);
        // A long press starts selection with that row chosen and shows the selection toolbar's
        // play action.
        longPress(Screen.row(songs, R.id.songName, "Blue Hour"));
        View play = activity.findViewById(R.id.toolbar_play);
        assertEquals("selection started", View.VISIBLE, play.getVisibility());
        // While selecting, a tap adds the row to the selection instead of playing it.
        Screen.row(songs, R.id.songName, "Night Shift").performClick();
        Screen.idle(300);
        play.performClick();
        Screen.idle(500);
        MediaPlayerService service = JustMusicApplication.getSevice();
        assertTrue(service.isPlaying());
        // Playing the selection queues only the chosen songs, in list order.
        assertEquals(Arrays.asList("Blue Hour", "Night Shift"), titles(service.getSounds()));

        // Back ends selection: the play action goes and the search button returns.
        activity.onBackPressed();
        Screen.idle(300);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_menu_button).getVisibility());

        longPress(Screen.row(songs, R.id.songName, "Slow Walk"));
        Screen.row(songs, R.id.songName, "Morning Drive").performClick();
        Screen.idle(300);
        // The playlist action opens the add dialog; its neutral button opens the one that creates
        // a playlist, named Picks here.
        activity.findViewById(R.id.toolbar_playlist).performClick();
        Screen.idle(300);
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        add.getActionButton(DialogAction.NEUTRAL).performClick();
        Screen.idle(300);
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) create.getCustomView().findViewById(R.id.name)).setText("Picks");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        Screen.idle(300);
        // Each chosen song gets its own toast naming artist and title.
        assertTrue(ShadowToast.showedToast("\"Oscar Penn - Slow Walk\" added to the playlist"));
        assertTrue(ShadowToast.showedToast("\"The Lanterns - Morning Drive\" added to the playlist"));
    }
}
