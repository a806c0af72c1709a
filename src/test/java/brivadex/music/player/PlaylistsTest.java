/*
 * Robolectric tests that drive the playlists screen the way a user would: creating, filling,
 * opening, editing and deleting playlists. Most tests first seed sounds.db with
 * PlaylistSteps.storePlaylist or storeRecently and only then call Screen.launch, so the app reads
 * those rows when it starts. The taps go through Screen's drawer, row, popupItem and longPress and
 * through PlaylistSteps' press, answer and type. Each assertion then checks both what the screen
 * shows (Screen.column) and what the database holds (playlist(name).getSounds()). press, answer,
 * popupItem, drawer and longPress run the main looper after their click, so the next assertion
 * sees the settled result.
 */
package brivadex.music.player;

import static brivadex.music.player.PlaylistSteps.*;
import static brivadex.music.player.Screen.drawer;
import static brivadex.music.player.Screen.longPress;
import static brivadex.music.player.Screen.popupItem;
import static brivadex.music.player.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.PlaylistAdapter;
import brivadex.music.player.adapters.PlaylistSongAdapter;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.db.tables.Playlist;

/**
 * Each test expects no playlists before its own stores; the first test asserts exactly one
 * playlist after creating one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /** Job 9: the empty text, the empty-name toast, then a new empty playlist in the grid. */
    @Test
    public void roundButtonCreatesAnEmptyPlaylistByName() throws Exception {
        // launch returns only once the player service is bound and the music scan has finished, so
        // the song lists are already filled.
        MainActivity activity = Screen.launch();
        // Row 2 of the drawer is Playlists, because position 0 is the drawer's header.
        drawer(activity, 2);

        assertEquals("Playlists", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.findViewById(R.id.textView4).isShown());
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.textView4)).getText().toString().startsWith("No playlists yet"));

        // The round button opens the name dialog, and the looper must run before materialDialog()
        // can find it.
        activity.findViewById(R.id.fab).performClick();
        Screen.idle(200);
        press(DialogAction.POSITIVE);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(materialDialog().isShowing());

        type(R.id.name, "Road Trip");
        press(DialogAction.POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The grid has to show the new card and hide the empty text, and the database has to hold
        // exactly one playlist with zero sounds.
        RecyclerView grid = Screen.list(activity, PlaylistAdapter.class);
        assertEquals(Collections.singletonList("Road Trip"), Screen.column(grid, R.id.name));
        assertFalse(activity.findViewById(R.id.textView4).isShown());
        Playlist stored = playlist("Road Trip");
        assertEquals(1, playlists().getAllPlaylists().size());
        assertEquals(0, stored.getSounds().size());
    }

    /** Job 10: one song by its popup, the same song again ("exists"), several by multi-select, and "create". */
    @Test
    public void songsGoIntoAChosenPlaylistOrANewOne() throws Exception {
        // Mix is the only playlist, so the add dialog offers it by default and POSITIVE adds to it
        // without choosing anything.
        playlists().create(new Playlist("Mix", "", ""));
        MainActivity activity = Screen.launch();
        RecyclerView songs = Screen.list(activity, SongFilesAdapter.class);

        // The first pass adds Morning Drive and the second pass hits the duplicate check.
        // showedToast matches any toast shown so far, while getTextOfLatestToast only sees the
        // last one.
        for (int i = 0; i < 2; i++) {
            Screen.row(songs, R.id.songName, "Morning Drive").findViewById(R.id.popup).performClick();
            popupItem(R.id.playlist);
            press(DialogAction.POSITIVE);
        }
        assertTrue(ShadowToast.showedToast("Song added to the playlist"));
        assertEquals("This song is already in the playlist", ShadowToast.getTextOfLatestToast());
        // The duplicate press must not store a second row, so Mix still lists the title once.
        assertEquals(Collections.singletonList("Morning Drive"), titles(playlist("Mix").getSounds()));

        // The long click starts the selection with Blue Hour and the tap adds Morning Drive. Each
        // selected song then gets its own toast: one added, one already present.
        Screen.row(songs, R.id.songName, "Blue Hour").performLongClick();
        Screen.row(songs, R.id.songName, "Morning Drive").performClick();
        Screen.idle(200);
        activity.findViewById(R.id.toolbar_playlist).performClick();
        press(DialogAction.POSITIVE);
        assertTrue(ShadowToast.showedToast("\"Mira Castell - Blue Hour\" added to the playlist"));
        assertTrue(ShadowToast.showedToast("\"The Lanterns - Morning Drive\" is already in the playlist"));
        // Only the missing song is appended, so the stored order is the earlier Morning Drive
        // followed by Blue Hour.
        assertEquals(Arrays.asList("Morning Drive", "Blue Hour"), titles(playlist("Mix").getSounds()));
        // Adding the selection ends selection mode, which hides the toolbar's playlist button.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_playlist).getVisibility());

        Screen.row(songs, R.id.songName, "Slow Walk").performLongClick();
        Screen.row(songs, R.id.songName, "Night Shift").performClick();
        Screen.idle(200);
        activity.findViewById(R.id.toolbar_playlist).performClick();
        // NEUTRAL opens the create dialog. Naming it Late stores a new playlist holding both
        // selected songs in the order they were selected: the long-pressed one first.
        press(DialogAction.NEUTRAL);
        type(R.id.name, "Late");
        press(DialogAction.POSITIVE);
        assertEquals(Arrays.asList("Slow Walk", "Night Shift"), titles(playlist("Late").getSounds()));
        // Creating Late must leave Mix's rows unchanged.
        assertEquals(Arrays.asList("Morning Drive", "Blue Hour"), titles(playlist("Mix").getSounds()));

        // Cancelling "create" returns to the add dialog; cancelling an edit later opens nothing else.
        Screen.row(songs, R.id.songName, "Blue Hour").findViewById(R.id.popup).performClick();
        popupItem(R.id.playlist);
        // NEUTRAL opens create and its NEGATIVE returns to the add dialog. The add dialog is
        // recognised by its spinner view.
        press(DialogAction.NEUTRAL);
        press(DialogAction.NEGATIVE);
        assertNotNull(materialDialog().getCustomView().findViewById(R.id.spinner2));
        // The second NEGATIVE closes the add dialog itself.
        press(DialogAction.NEGATIVE);
        drawer(activity, 2);
        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Mix").findViewById(R.id.playlistPopup).performClick();
        popupItem(R.id.edit);
        // Cancelling the edit dialog must leave no dialog showing.
        press(DialogAction.NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 11: a playlist's songs, a tap plays them in order, popup delete removes one from it only, Back. */
    @Test
    public void openedPlaylistPlaysAndLosesOneSong() throws Exception {
        // Blue Hour is stored twice, once per playlist: storePlaylist creates a separate Sound row
        // for each title, each with its own playlist id.
        storePlaylist("Evening", "Blue Hour", "Slow Walk");
        storePlaylist("Other", "Blue Hour");
        MainActivity activity = Screen.launch();
        drawer(activity, 2);

        // Tapping a card opens that playlist's songs, and the action bar title becomes its name.
        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Evening").performClick();
        Screen.idle(200);
        assertEquals("Evening", activity.getSupportActionBar().getTitle().toString());
        RecyclerView songs = Screen.list(activity, PlaylistSongAdapter.class);
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk"), Screen.column(songs, R.id.songName));

        Screen.row(songs, R.id.songName, "Blue Hour").performClick();
        // until polls the looper for up to 15 s of real time, because playback starts on the app's
        // own threads.
        Screen.until("playing", () -> JustMusicApplication.getSevice().isPlaying());
        assertEquals("Blue Hour", JustMusicApplication.getSevice().getCurrentSound().getTitle());
        // The service queue is the opened playlist in its stored order, not the whole library.
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk"), titles(JustMusicApplication.getSevice().getSounds()));

        Screen.row(songs, R.id.songName, "Blue Hour").findViewById(R.id.popup).performClick();
        popupItem(R.id.delete);
        // Deleting a playlist song confirms through a support AlertDialog, so answer is used here
        // instead of press.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("Slow Walk"), titles(playlist("Evening").getSounds()));
        // Only Evening's row goes: Other's copy of Blue Hour stays.
        assertEquals(Collections.singletonList("Blue Hour"), titles(playlist("Other").getSounds()));
        assertEquals(Collections.singletonList("Blue Hour"), titles(sounds().getRecentlySounds()));
        assertEquals(Collections.singletonList("Slow Walk"),
                Screen.column(Screen.list(activity, PlaylistSongAdapter.class), R.id.songName));

        // Back leaves the opened playlist and returns to the grid, with both cards in stored
        // order.
        activity.onBackPressed();
        Screen.idle(200);
        assertEquals("Playlists", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Evening", "Other"), Screen.column(Screen.list(activity, PlaylistAdapter.class), R.id.name));
    }

    /** Job 11: a row view reused before the cover of its earlier song arrives keeps its own song's picture. */
    @Test
    public void reusedRowKeepsItsOwnCover() throws Exception {
        // Twelve rows, eleven of them Night Shift, put Morning Drive at index 11, below the
        // visible part of the list.
        String[] titles = new String[12];
        Arrays.fill(titles, "Night Shift");
        titles[11] = "Morning Drive";
        storePlaylist("Long", titles);
        MainActivity activity = Screen.launch();
        drawer(activity, 2);
        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Long").performClick();
        Screen.idle(200);
        RecyclerView songs = Screen.list(activity, PlaylistSongAdapter.class);
        PlaylistSongAdapter adapter = (PlaylistSongAdapter) songs.getAdapter();
        // The holder is created directly and never attached to the list, so only the two binds
        // below touch its cover view.
        PlaylistSongAdapter.ViewHolder holder = adapter.createViewHolder(songs, 0);
        ImageView cover = (ImageView) holder.view.findViewById(R.id.cover);
        adapter.bindViewHolder(holder, 11); // Morning Drive, below the screen: its picture is being read
        adapter.bindViewHolder(holder, 0);  // the view is reused for Night Shift before the picture arrives
        // The drawable set by the second bind is kept, so the check can compare against that exact
        // object after the delayed read for index 11 has had 300 ms to finish.
        Drawable shown = cover.getDrawable();
        Screen.idle(300);
        // assertSame fails if the late picture for Morning Drive replaced Night Shift's.
        assertSame(shown, cover.getDrawable());
    }

    /** Job 12: rename, a picked image, a typed link (a wrong one first) become name and covers. */
    @Test
    public void editRenamesAndSetsCovers() throws Exception {
        // Playlists stored without titles are empty, and their cover starts as the empty string
        // that storePlaylist passes.
        storePlaylist("Road");
        storePlaylist("Beach");
        MainActivity activity = Screen.launch();
        drawer(activity, 2);

        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Road").findViewById(R.id.playlistPopup).performClick();
        popupItem(R.id.edit);
        type(R.id.name, "Road Trip");
        press(DialogAction.POSITIVE);
        // The rename shows "Saved", and the card keeps its place ahead of Beach.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Road Trip", "Beach"), Screen.column(Screen.list(activity, PlaylistAdapter.class), R.id.name));

        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Road Trip").findViewById(R.id.playlistPopup).performClick();
        popupItem(R.id.edit);
        // NEUTRAL in the edit dialog starts a chooser for a result. The actual ACTION_PICK intent
        // is wrapped inside it as EXTRA_INTENT.
        press(DialogAction.NEUTRAL);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker answers with the picture's row of the table it was opened on.
        Uri picture;
        String file;
        // The first row of the table the picker was opened on supplies an id, which becomes a
        // content URI through withAppendedId, and a file path, which is used to decode the
        // expected bitmap.
        try (Cursor row = activity.getContentResolver().query(pick.getData(),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            picture = ContentUris.withAppendedId(pick.getData(), row.getLong(0));
            file = row.getString(1);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        // The returned URI's path is written into the dialog's link field before anything is
        // saved.
        assertEquals(picture.getPath(), ((EditText) materialDialog().getCustomView().findViewById(R.id.filePath)).getText().toString());
        ShadowToast.reset();
        press(DialogAction.POSITIVE);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Playlist road = playlist("Road Trip");
        assertEquals(picture.getPath(), road.getCover());
        // A picked content URI is stored as its path, with cover type "content".
        assertEquals("content", road.getTypeCover());
        Bitmap drawn = BitmapFactory.decodeFile(file);
        // The card loads the picture asynchronously. Matching the width and the pixel at (20, 20)
        // of the decoded file shows that this picture, not a placeholder, is drawn.
        Screen.until("the card draws the picked picture", () -> {
            ImageView cover = (ImageView) Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Road Trip").findViewById(R.id.cover);
            if (!(cover.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap shown = PlayerTest.bitmap(cover);
            return shown.getWidth() == drawn.getWidth() && shown.getPixel(20, 20) == drawn.getPixel(20, 20);
        });

        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Beach").findViewById(R.id.playlistPopup).performClick();
        popupItem(R.id.edit);
        type(R.id.filePath, "http://covers.example/beach.gif");
        // A link ending in .gif is refused with a toast, the dialog stays open and the stored
        // cover stays empty.
        press(DialogAction.POSITIVE);
        assertEquals("The link must end in .jpg or .png", ShadowToast.getTextOfLatestToast());
        assertTrue(materialDialog().isShowing());
        assertEquals("", playlist("Beach").getCover());
        type(R.id.filePath, "http://covers.example/beach.png");
        // A .png link is accepted and stored with type "url", and Road Trip's cover is untouched.
        press(DialogAction.POSITIVE);
        assertEquals("http://covers.example/beach.png", playlist("Beach").getCover());
        assertEquals("url", playlist("Beach").getTypeCover());
        assertEquals(picture.getPath(), playlist("Road Trip").getCover());
    }

    /** Job 12: a picture picked as a file becomes the cover; a pick in a dialog closed by Back is not kept for the next. */
    @Test
    public void pickedFileIsTheCoverAndBackDropsThePick() throws Exception {
        storePlaylist("Road");
        storePlaylist("Beach");
        MainActivity activity = Screen.launch();
        drawer(activity, 2);
        String file;
        // The first image row's DATA column gives a real file path. That path is handed back as a
        // file URI.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            file = row.getString(0);
        }
        for (int i = 0; i < 2; i++) {
            Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Road").findViewById(R.id.playlistPopup).performClick();
            popupItem(R.id.edit);
            press(DialogAction.NEUTRAL);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
            if (i == 0) {
                materialDialog().onBackPressed();
                Screen.idle(200);
                Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Beach").findViewById(R.id.playlistPopup).performClick();
                popupItem(R.id.edit);
                type(R.id.filePath, "http://covers.example/beach.png");
            }
            press(DialogAction.POSITIVE);
        }
        // Beach gets only its typed link, so the file picked in Road's closed dialog did not carry
        // over.
        assertEquals("http://covers.example/beach.png", playlist("Beach").getCover());
        assertEquals(file, playlist("Road").getCover());
        // A file URI is stored as the plain path with type "file".
        assertEquals("file", playlist("Road").getTypeCover());
        Bitmap drawn = BitmapFactory.decodeFile(file);
        Screen.until("the card draws the picked file", () -> {
            ImageView cover = (ImageView) Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Road").findViewById(R.id.cover);
            return cover.getDrawable() instanceof BitmapDrawable && PlayerTest.bitmap(cover).getPixel(20, 20) == drawn.getPixel(20, 20);
        });
    }

    /** Job 13: delete by popup and by long press, each confirmed; other playlists and Recently stay. */
    @Test
    public void deletingAPlaylistRemovesOnlyItsOwnSongs() throws Exception {
        // The returned Playlist keeps its id, which allows a row count after the deletion, when
        // playlist("Evening") would return null.
        Playlist evening = storePlaylist("Evening", "Blue Hour", "Slow Walk");
        storePlaylist("Other", "Blue Hour", "Slow Walk");
        storeRecently("Blue Hour");
        MainActivity activity = Screen.launch();
        drawer(activity, 2);

        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Evening").findViewById(R.id.playlistPopup).performClick();
        // Deleting a playlist also confirms through a support AlertDialog.
        popupItem(R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("Other"), Screen.column(Screen.list(activity, PlaylistAdapter.class), R.id.name));
        // The playlist's own song rows go with it, while Other's rows with the same titles and the
        // Recently entry remain.
        assertEquals(0, sounds().getSoundsFromPlaylist(evening.getId()).size());
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk"), titles(playlist("Other").getSounds()));
        assertEquals(Collections.singletonList("Blue Hour"), titles(sounds().getRecentlySounds()));

        // A long press on a card opens the same confirmation; removing the last playlist brings
        // back the empty text.
        longPress(Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Other"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, playlists().getAllPlaylists().size());
        assertTrue(activity.findViewById(R.id.textView4).isShown());
        assertEquals(Collections.singletonList("Blue Hour"), titles(sounds().getRecentlySounds()));
    }

    /** Job 8 in a playlist: a held finger selects, Back ends it; selected again with a tap, the toolbar's delete removes them here only. */
    @Test
    public void longPressInAPlaylistSelectsAndDeletes() throws Exception {
        storePlaylist("Evening", "Blue Hour", "Slow Walk", "Night Shift");
        storePlaylist("Other", "Blue Hour");
        MainActivity activity = Screen.launch();
        drawer(activity, 2);
        Screen.row(Screen.list(activity, PlaylistAdapter.class), R.id.name, "Evening").performClick();
        Screen.idle(200);

        // A long press starts the selection, which shows the toolbar's delete button.
        longPress(Screen.row(Screen.list(activity, PlaylistSongAdapter.class), R.id.songName, "Slow Walk"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_delete).getVisibility());
        // Back only ends the selection: the toolbar button hides and the opened playlist stays, as
        // its title shows.
        activity.onBackPressed();
        Screen.idle(200);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_delete).getVisibility());
        assertEquals("Evening", activity.getSupportActionBar().getTitle().toString());

        // A new selection: the long-pressed Blue Hour plus the tapped Night Shift. The toolbar
        // delete removes both without a confirmation dialog.
        longPress(Screen.row(Screen.list(activity, PlaylistSongAdapter.class), R.id.songName, "Blue Hour"));
        Screen.row(Screen.list(activity, PlaylistSongAdapter.class), R.id.songName, "Night Shift").performClick();
        activity.findViewById(R.id.toolbar_delete).performClick();
        Screen.idle(200);
        assertEquals(Collections.singletonList("Slow Walk"), titles(playlist("Evening").getSounds()));
        // Other's Blue Hour is a separate row, so it survives.
        assertEquals(Collections.singletonList("Blue Hour"), titles(playlist("Other").getSounds()));
        assertEquals(Collections.singletonList("Slow Walk"),
                Screen.column(Screen.list(activity, PlaylistSongAdapter.class), R.id.songName));
    }
}
