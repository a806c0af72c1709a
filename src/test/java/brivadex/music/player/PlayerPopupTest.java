/*
 * Robolectric tests for the expanded player's popup menu: sharing, copying the name, setting the
 * song as a ringtone for the phone, notifications, alarms or a picked contact, showing details,
 * editing tags and jumping to the song's album or artist. Each test launches MainActivity, plays a
 * song and opens the player through ExtrasSteps, then picks items and checks intents, toasts, the
 * edited file and the screen it lands on. The helpers row, media and contactRingtone query the
 * content resolver directly, so the checks read what was written to MediaStore and contacts rather
 * than what the views show. answerPicker plays the contact picker's side: it takes the pick intent
 * the activity started and returns a result to it through the shadow activity.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;

/** The expanded player's popup (R.menu.media_player_popup), with Morning Drive or Night Shift playing. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPopupTest {

    @Test
    public void popupSharesTheTrackSetsTheRingtoneShowsDetailsAndGoesToTheAlbum() {
        MainActivity activity = Screen.launch();
        ExtrasSteps.play(activity, "Morning Drive");
        ExtrasSteps.openPlayer(activity);
        // The song's file path, compared later with what the ringtone rows and the details dialog
        // report.
        String path = JustMusicApplication.getSevice().getCurrentSound().getUrl();

        ExtrasSteps.playerPopup(activity, "Share");
        Screen.pick("Share track");
        // Share track starts an ACTION_CHOOSER intent; the text sits in the share intent wrapped
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Listen to The Lanterns - Morning Drive in Music Player\n" + activity.getString(R.string.market_link),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        ExtrasSteps.playerPopup(activity, "Set as ringtone");
        Screen.pick("Phone ringtone");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // After Phone ringtone the default ringtone URI points at this file's MediaStore row,
        // whose IS_RINGTONE flag is 1, so row returns the path followed by " 1".
        assertEquals(path + " 1", row(activity, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));

        ExtrasSteps.playerPopup(activity, "Details");
        AlertDialog details = ExtrasSteps.dialog();
        // The ids line up by index with the expected values below, from path to channel count.
        int[] ids = {R.id.path, R.id.title, R.id.artist, R.id.album, R.id.duration, R.id.trackN, R.id.year,
                R.id.bitrate, R.id.frequency, R.id.channelCount};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            shown[i] = Screen.text(details, ids[i]);
        }
        // The 12 s song shows as 00:12; bitrate and sample rate carry their units.
        assertEquals(Arrays.asList(path, "Morning Drive", "The Lanterns", "Open Road", "00:12", "1", "2019",
                "16 kbps", "16000 Hz", "1"), Arrays.asList(shown));
        // The details dialog is closed before the next popup pick.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ExtrasSteps.playerPopup(activity, "Go to album");
        // Going to the album collapses the player panel and opens the album in My Music, with its
        // name as the action bar title.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, Screen.settle(activity));
        assertEquals("Open Road", activity.getSupportActionBar().getTitle());
        // ExtrasSteps.myMusicPage summarises the My Music page now shown; here it lists the
        // album's two songs.
        assertEquals("3 [Morning Drive, Night Shift]", ExtrasSteps.myMusicPage(activity));
    }

    @Test
    public void tagEditorWritesTheFileAndMyMusicThePlayerAndTheMiniPlayerShowTheNewTags() throws Exception {
        MainActivity activity = Screen.launch();
        ExtrasSteps.play(activity, "Night Shift");
        ExtrasSteps.openPlayer(activity);
        // The File is kept so the tags can be read back from disk and so the file can be deleted
        // later in the test.
        File file = new File(JustMusicApplication.getSevice().getCurrentSound().getUrl());

        ExtrasSteps.playerPopup(activity, "Edit tags");
        AlertDialog editor = ExtrasSteps.dialog();
        // The editor opens filled with the current tags in the order title, artist, album, year,
        // track.
        assertEquals("Night Shift|The Lanterns|Open Road|2019|2", fields(editor));
        ((EditText) editor.findViewById(R.id.title)).setText("Night Bus");
        ((EditText) editor.findViewById(R.id.artist)).setText("Kay Rivers");
        ((EditText) editor.findViewById(R.id.album)).setText("City Lights");
        ((EditText) editor.findViewById(R.id.year)).setText("2021");
        ((EditText) editor.findViewById(R.id.trackN)).setText("7");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle(500);

        // Reading the tags with jaudiotagger shows the save reached the file itself, not only the
        // app's lists.
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Night Bus|Kay Rivers|City Lights|2021|7", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ARTIST)
                + "|" + tag.getFirst(FieldKey.ALBUM) + "|" + tag.getFirst(FieldKey.YEAR) + "|" + tag.getFirst(FieldKey.TRACK));
        // The expanded player, the mini player and the songs list must all show the new title and
        // artist.
        View player = activity.findViewById(R.id.musicPager);
        assertEquals("Night Bus|Kay Rivers", ((TextView) player.findViewById(R.id.title)).getText() + "|"
                + ((TextView) player.findViewById(R.id.artist)).getText());
        assertEquals("Night Bus|Kay Rivers", ((TextView) activity.findViewById(R.id.nameSong)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.artistSong)).getText());
        android.support.v7.widget.RecyclerView songs = Screen.list(activity, SongFilesAdapter.class);
        // The edited song keeps its fourth place; only its title and artist change.
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Bus"), Screen.column(songs, R.id.songName));
        assertEquals(Arrays.asList("Mira Castell", "Oscar Penn", "The Lanterns", "Kay Rivers"), Screen.column(songs, R.id.artist));

        // A file gone while the editor is open: the error toast, and the lists keep their tags.
        ExtrasSteps.playerPopup(activity, "Edit tags");
        editor = ExtrasSteps.dialog();
        ((EditText) editor.findViewById(R.id.title)).setText("Lost Song");
        // Deleting the file after the editor opened makes the save fail, and nothing shown may
        // change.
        assertTrue(file.delete());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle(500);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals("Night Bus", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Bus"),
                Screen.column(Screen.list(activity, SongFilesAdapter.class), R.id.songName));
    }

    @Test
    public void ringtoneForEachKindAndForEachPickedContact() {
        MainActivity activity = Screen.launch();
        ExtrasSteps.play(activity, "Morning Drive");
        ExtrasSteps.openPlayer(activity);
        String path = JustMusicApplication.getSevice().getCurrentSound().getUrl();
        // Taken before any flag is set, to show later that the same row was marked rather than a
        // new one added.
        String song = media(activity, path);

        ExtrasSteps.playerPopup(activity, "Set as ringtone");
        Screen.pick("Notification sound");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(path + " 1", row(activity, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION));
        ExtrasSteps.playerPopup(activity, "Set as ringtone");
        Screen.pick("Alarm sound");
        // Alarm sound marks the same row with IS_ALARM and makes it the default alarm.
        assertEquals(path + " 1", row(activity, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM));
        // The file keeps one MediaStore row, marked as ringtone, notification and alarm, not as music.
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_ringtone", "is_notification", "is_alarm", "is_music"}, "_data=?", new String[]{path}, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("1110", "" + rows.getInt(0) + rows.getInt(1) + rows.getInt(2) + rows.getInt(3));
        }
        // It is the song's own row: same id, artist and length.
        assertEquals(song, media(activity, path));

        // The first pick's result reaches the activity as 66273; later picks carry a higher request number.
        assertEquals(66273, answerPicker(activity, Activity.RESULT_OK, 2));
        assertEquals("Ringtone assigned to: Ben Carter", ShadowToast.getTextOfLatestToast());
        // The picked contact's CUSTOM_RINGTONE now holds the song's path.
        assertEquals(path, contactRingtone(activity, 2));
        // A cancelled pick sends no data, and contact 1 keeps no ringtone.
        answerPicker(activity, Activity.RESULT_CANCELED, 0);
        assertNull(contactRingtone(activity, 1));
        answerPicker(activity, Activity.RESULT_OK, 1);
        assertEquals("Ringtone assigned to: Ada Brook", ShadowToast.getTextOfLatestToast());
        assertEquals(path, contactRingtone(activity, 1));
        // Contact 9 gets the error toast instead of an assignment.
        answerPicker(activity, Activity.RESULT_OK, 9);
        assertEquals("Sorry... Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupSharesTheAppCopiesTheNameAndGoesToTheArtist() {
        MainActivity activity = Screen.launch();
        ExtrasSteps.play(activity, "Slow Walk");
        ExtrasSteps.openPlayer(activity);

        ExtrasSteps.playerPopup(activity, "Share");
        Screen.pick("Share the app");
        // Share the app also goes through a chooser, with a fixed text that does not name the
        // song.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listen to your music with Music Player\n" + activity.getString(R.string.market_link),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        ExtrasSteps.playerPopup(activity, "Share");
        Screen.pick("Copy name");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the artist - title prefix is checked; the rest of the copied text follows the form
        // checked in MyMusicTest.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Oscar Penn - Slow Walk | "));
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        ExtrasSteps.playerPopup(activity, "Go to artist");
        // Going to the artist collapses the panel and opens the artist's songs in My Music.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, Screen.settle(activity));
        assertEquals("Oscar Penn", activity.getSupportActionBar().getTitle());
        assertEquals("2 [Slow Walk]", ExtrasSteps.myMusicPage(activity));
    }

    /** The file and the flag of the MediaStore row the default sound of this kind points at. */
    private static String row(MainActivity activity, int type, String flag) {
        // The URI set as the default sound for this type; the query reads the file path and the
        // given flag column from its row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (Cursor row = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            row.moveToFirst();
            return row.getString(0) + " " + row.getInt(1);
        }
    }

    /** The id, artist and length of the file's MediaStore row. */
    private static String media(MainActivity activity, String path) {
        // The path selects the song's row, and the returned id, artist and duration identify it.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "artist", "duration"}, "_data=?", new String[]{path}, null)) {
            row.moveToFirst();
            return row.getLong(0) + " " + row.getString(1) + " " + row.getString(2);
        }
    }

    /** Picks "Contact ringtone" and answers the contact picker it starts, as the phone does, with this contact (0: none). */
    private static int answerPicker(MainActivity activity, int result, long contact) {
        ExtrasSteps.playerPopup(activity, "Set as ringtone");
        Screen.pick("Contact ringtone");
        // The popup pick must have started an ACTION_PICK for contacts for a result; the shadow
        // hands back that intent with its request code.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_TYPE,
                picker.intent.getAction() + " " + picker.intent.getType());
        // receiveResult delivers the answer to the activity for this intent's request code; the
        // data is a contact lookup URI built from the id and "key" plus the id, and id 0 sends no
        // data, as a cancelled pick does.
        shadowOf(activity).receiveResult(picker.intent, result,
                contact == 0 ? null : new Intent().setData(ContactsContract.Contacts.getLookupUri(contact, "key" + contact)));
        Screen.idle(200);
        return picker.requestCode;
    }

    private static String contactRingtone(MainActivity activity, long contact) {
        // Reads the contact's CUSTOM_RINGTONE column, which holds null while no ringtone is set.
        try (Cursor c = activity.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact)),
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Joins the editor's five fields with "|" in the order the assertions use, so one assertEquals
     * compares them all.
     */
    private static String fields(AlertDialog editor) {
        return Screen.text(editor, R.id.title) + "|" + Screen.text(editor, R.id.artist) + "|"
                + Screen.text(editor, R.id.album) + "|" + Screen.text(editor, R.id.year) + "|"
                + Screen.text(editor, R.id.trackN);
    }
}
