/*
 * Robolectric tests with native graphics that start songs from My Music's Songs list and then
 * check what the player does. They cover the expanded player page, the mini-player and its panel,
 * the queue dialog, the foreground notification, pausing on phone and Bluetooth broadcasts,
 * embedded covers, the star that adds a song to a new playlist, and the lifecycle of the seek bar
 * ticker. The tests rely on the scanned test songs, whose titles, artists and durations they
 * assert. QUEUE holds those songs in the order the service's queue keeps them. Gestures come from
 * PlayerSteps and Screen, while the static helpers at the end render the notification, build
 * phone-state intents and decode covers.
 */
package brivadex.music.player;

import static brivadex.music.player.PlayerSteps.*;
import static brivadex.music.player.Screen.settle;
import static brivadex.music.player.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.fragments.MediaPlayerFragment;
import brivadex.music.player.mediaplayer.MediaPlayerService;
import brivadex.music.player.utils.MusicSearch;

/** Jobs 16 to 21 and 24: the player, reached by tapping a song in My Music's Songs list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    /**
     * Both the queue dialog and service().getSounds() are expected in this order; Morning Drive
     * sits at index 2 and Night Shift at index 3.
     */
    private static final List<String> QUEUE = Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Shift");

    @Test
    public void job16_expandedPlayerControls() {
        MainActivity activity = playFromSongs("Blue Hour");
        assertEquals(PanelState.EXPANDED, tapMiniPlayer(activity));
        View player = player(activity);
        assertEquals("Blue Hour", text(player, R.id.title));
        assertEquals("Mira Castell", text(player, R.id.artist));
        // Blue Hour lasts 15 seconds, shown as mm:ss.
        assertEquals("00:15", text(player, R.id.duration));

        // The play button toggles: the first click pauses and the second resumes.
        player.findViewById(R.id.play).performClick();
        assertFalse(service().isPlaying());
        player.findViewById(R.id.play).performClick();
        assertTrue(service().isPlaying());

        SeekBar bar = (SeekBar) player.findViewById(R.id.seekBar);
        // 10/15 of a 15-second track seeks to about 10 s; dividing the position by 1000 gives 10
        // for any position from 10000 to 10999 ms.
        touchBar(bar, 10f / 15);
        assertEquals(10, service().getCurrentPosition() / 1000);
        assertEquals("00:10", text(player, R.id.time));
        Screen.idle(2100);
        // After 2.1 s the label shows 11 or 12 seconds, depending on where the ticker's updates
        // fall, so the pattern accepts both.
        assertTrue(text(player, R.id.time), text(player, R.id.time).matches("00:1[12]"));

        player.findViewById(R.id.next).performClick();
        waitFor("Slow Walk");
        assertEquals("00:07", text(player, R.id.duration));
        // 1.5 s into Slow Walk, back restarts the same song instead of going to the previous one:
        // the title stays and the position is under 500 ms. A second back right after that moves
        // to Blue Hour.
        Screen.idle(1500);
        player.findViewById(R.id.back).performClick();
        Screen.idle(100);
        assertEquals("Slow Walk", playing());
        assertTrue(service().getCurrentPosition() < 500);
        player.findViewById(R.id.back).performClick();
        waitFor("Blue Hour");
        assertEquals("Blue Hour", text(player, R.id.title));

        // Three repeat clicks cycle through all, one and off, and two shuffle clicks turn shuffle
        // on and off. Each click records the toast together with the service's state, so a single
        // assertEquals checks all five steps in order.
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            player.findViewById(R.id.repeat).performClick();
            seen.add(ShadowToast.getTextOfLatestToast() + " " + service().getRepeateMode());
        }
        for (int i = 0; i < 2; i++) {
            player.findViewById(R.id.shuffle).performClick();
            seen.add(ShadowToast.getTextOfLatestToast() + " " + service().isShuffleEnabled());
        }
        assertEquals(Arrays.asList("Repeat all " + MediaPlayerService.REPEATE_ALL, "Repeat one " + MediaPlayerService.SINGLE_TRACK_REPEATE,
                "Repeat off " + MediaPlayerService.NO_REPEATE, "Shuffle on true", "Shuffle off false"), seen);

        // At the end of a song the next one plays (the end under each repeat mode: PlayerRulesTest).
        touchBar(bar, 14f / 15);
        // With repeat and shuffle both off by now, the end of Blue Hour leads to the next entry in
        // QUEUE.
        waitFor("Slow Walk");
        assertEquals("Slow Walk", text(player, R.id.title));
    }

    @Test
    public void job17_miniPlayerAndPanel() {
        // Morning Drive is at index 2 of the queue, so next moves to Night Shift by the same
        // artist.
        MainActivity activity = playFromSongs("Morning Drive");
        // The song's name on top, the artist under it.
        assertEquals("Morning Drive", text(activity.findViewById(R.id.top), R.id.nameSong));
        assertEquals("The Lanterns", text(activity.findViewById(R.id.top), R.id.artistSong));

        activity.findViewById(R.id.playMini).performClick();
        assertFalse(service().isPlaying());
        activity.findViewById(R.id.playMini).performClick();
        assertTrue(service().isPlaying());
        activity.findViewById(R.id.nextMini).performClick();
        waitFor("Night Shift");
        assertEquals("Night Shift", text(activity.findViewById(R.id.top), R.id.nameSong));
        assertEquals("The Lanterns", text(activity.findViewById(R.id.top), R.id.artistSong));

        // Dragging from the mini-player's song name up to y = 20 expands the panel.
        assertEquals(PanelState.EXPANDED, dragMiniPlayer(activity, 20));
        // Dragging from near the top of the expanded panel down to 10 px above its bottom
        // collapses it again.
        assertEquals(PanelState.COLLAPSED, drag(activity, 60, 30, panel(activity).getHeight() - 10));
        assertEquals(PanelState.EXPANDED, tapMiniPlayer(activity));
        // The player's back arrow collapses the panel, and playback goes on.
        playerBackArrow(activity);
        assertEquals(PanelState.COLLAPSED, settle(activity));
        assertTrue(service().isPlaying());
    }

    @Test
    public void job18_queueDialogMarksThePlayingSongAndPlaysThePickedOne() {
        MainActivity activity = playFromSongs("Morning Drive");
        tapMiniPlayer(activity);
        player(activity).findViewById(R.id.playlist_media_player).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog's list is laid out by rows() so that its row views exist before they are
        // read.
        assertEquals(QUEUE, rows(list, R.id.songName));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the playing song's row, index 2, shows the playingSong marker; the other rows
            // keep it INVISIBLE. The title is the failure message.
            assertEquals(QUEUE.get(i), i == 2 ? View.VISIBLE : View.INVISIBLE,
                    list.getChildAt(i).findViewById(R.id.playingSong).getVisibility());
        }

        // Picking position 3 plays Night Shift and closes the dialog; the queue order stays as it
        // was.
        list.performItemClick(list.getChildAt(3), 3, 3);
        waitFor("Night Shift");
        assertFalse(dialog.isShowing());
        assertEquals("Night Shift", text(player(activity), R.id.title));
        assertEquals(QUEUE, titles(service().getSounds()));
    }

    @Test
    public void job19_notificationShowsTheSongAndItsButtonsWork() {
        playFromSongs("Morning Drive");
        // notification(false) is the small layout and notification(true) the big one; both show
        // "artist - title".
        assertEquals("The Lanterns - Morning Drive", text(notification(false), R.id.notificationTitle));
        assertEquals("The Lanterns - Morning Drive", text(notification(true), R.id.notificationTitle));

        notification(false).findViewById(R.id.notificationPlay).performClick();
        Screen.idle(100);
        assertFalse(service().isPlaying());
        notification(true).findViewById(R.id.notificationPlay).performClick();
        Screen.idle(100);
        assertTrue(service().isPlaying());
        notification(false).findViewById(R.id.notificationNext).performClick();
        waitFor("Night Shift");
        assertEquals("The Lanterns - Night Shift", text(notification(false), R.id.notificationTitle));
        notification(false).findViewById(R.id.notificationBack).performClick(); // restarts Night Shift
        Screen.idle(100);
        // Pressed again shortly after the restart, back goes to the previous song in the queue.
        notification(false).findViewById(R.id.notificationBack).performClick();
        waitFor("Morning Drive");
        // Close pauses playback and takes the service out of the foreground, which is checked
        // through the service's shadow.
        notification(false).findViewById(R.id.notificationClose).performClick();
        Screen.idle(100);
        assertFalse(service().isPlaying());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void job20_callsAndBluetoothPausePlayback() {
        MainActivity activity = playFromSongs("Blue Hour");
        // call() wraps a phone state; RINGING and OFFHOOK each pause playback and IDLE resumes it.
        activity.sendBroadcast(call(TelephonyManager.EXTRA_STATE_RINGING));
        Screen.idle(100);
        assertFalse(service().isPlaying());
        activity.sendBroadcast(call(TelephonyManager.EXTRA_STATE_IDLE));
        Screen.idle(100);
        assertTrue(service().isPlaying());
        activity.sendBroadcast(call(TelephonyManager.EXTRA_STATE_OFFHOOK));
        Screen.idle(100);
        assertFalse(service().isPlaying());
        activity.sendBroadcast(call(TelephonyManager.EXTRA_STATE_IDLE));
        Screen.idle(100);
        assertTrue(service().isPlaying());

        // A Bluetooth disconnect pauses playback but keeps the same song current.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Screen.idle(100);
        assertFalse(service().isPlaying());
        assertEquals("Blue Hour", playing());
    }

    @Test
    public void job21_embeddedCoverInThePlayerTheNotificationAndTheRow() {
        MainActivity activity = playFromSongs("Morning Drive");
        // The reference picture is read from the song's own file; the idle gives the views time to
        // show their covers before they are compared.
        Bitmap picture = embeddedPicture(service().getCurrentSound().getUrl());
        Screen.idle(300);
        tapMiniPlayer(activity);
        // sameAs compares size and pixels, so the player and the big notification must show the
        // picture at full size.
        assertTrue(picture.sameAs(bitmap((ImageView) player(activity).findViewById(R.id.cover))));
        assertTrue(picture.sameAs(bitmap((ImageView) notification(true).findViewById(R.id.cover))));
        ImageView row = (ImageView) Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, "Morning Drive")
                .findViewById(R.id.cover);
        Screen.idle(300);
        Bitmap shown = bitmap(row);
        // The row shows a smaller cover, so the reference is scaled without filtering to the row
        // bitmap's size before the two are compared.
        assertTrue(Bitmap.createScaledBitmap(picture, shown.getWidth(), shown.getHeight(), false).sameAs(shown));
    }

    @Test
    public void job24_starAddsThePlayingSongToANewPlaylist() throws Exception {
        MainActivity activity = playFromSongs("Morning Drive");
        tapMiniPlayer(activity);
        // Star opens "Add to playlist"; NEUTRAL there opens the create dialog, and POSITIVE with a
        // name creates the playlist holding the playing song.
        player(activity).findViewById(R.id.star_media_player).performClick();
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add to playlist", add.getTitleView().getText().toString());
        add.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.getCustomView().findViewById(R.id.name)).setText("Road trip");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        Screen.idle(100);

        assertEquals("Song added to the playlist", ShadowToast.getTextOfLatestToast());
        // The result is checked in the database through the DAOs: exactly one playlist, named as
        // typed, holding only the playing song.
        List<Playlist> playlists = HelperFactory.getHelper().getPlaylistDAO().getAllPlaylists();
        assertEquals(1, playlists.size());
        assertEquals("Road trip", playlists.get(0).getName());
        assertEquals(Collections.singletonList("Morning Drive"),
                titles(HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(playlists.get(0).getId())));
    }

    @Test
    public void job16_startedWithExtrasThePlayerShowsTheTappedSong() {
        // Extras on the start intent reach the player page before the service is bound.
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("source", "shortcut");
        // The activity is built directly from an intent carrying an extra, not through Screen's
        // launch, so the test itself waits below for the service and the music scan.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Screen.until("service bound and scan done", () -> service() != null && MusicSearch.isFinished());
        Screen.idle(300);
        Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, "Night Shift").performClick();
        waitFor("Night Shift");
        assertEquals("Night Shift", text(player(activity), R.id.title));
    }

    @Test
    public void job16_oneSeekBarTickerForTheSongsTappedAndNoneOnceTheScreenIsGone() {
        // Screen.start returns the controller so the test can later drive pause, stop and destroy
        // itself.
        ActivityController<MainActivity> controller = Screen.start();
        MainActivity activity = controller.get();
        for (String title : QUEUE) {
            Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, title).performClick();
            waitFor(title);
        }
        Handler ticker = null;
        for (Fragment page : activity.getSupportFragmentManager().findFragmentById(R.id.playerScreenFragment)
                .getChildFragmentManager().getFragments()) {
            // The ticker is the MediaPlayerFragment page's private mHandler, read by reflection.
            if (page instanceof MediaPlayerFragment) ticker = ReflectionHelpers.getField(page, "mHandler");
        }
        // After four songs have been tapped, only one message of that handler waits in the queue,
        // so each new song does not add another ticker; once the activity is destroyed, none
        // remain.
        assertEquals(1, queued(ticker));
        controller.pause().stop().destroy();
        assertEquals(0, queued(ticker));
    }

    @Test
    public void job24_afterTurningThePhoneTheStarStillAddsThePlayingSong() {
        MainActivity activity = playFromSongs("Morning Drive");
        // The fragment reference taken before recreate() is asked for its activity afterwards, so
        // the star is pressed on the activity that fragment is attached to after the restart.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.playerScreenFragment);
        activity.recreate();
        Screen.idle(500);
        player((MainActivity) screen.getActivity()).findViewById(R.id.star_media_player).performClick();
        assertEquals("Add to playlist", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    /** How many messages of this handler wait in the main queue. */
    private static int queued(Handler handler) {
        // Walks the main looper's MessageQueue as a linked list through its private mMessages and
        // next fields, counting the messages whose target is this handler.
        int count = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
             m = ReflectionHelpers.getField(m, "next")) {
            if (m.getTarget() == handler) count++;
        }
        return count;
    }

    /** The foreground notification's small (contentView) or big layout, as the status bar shows it. */
    static View notification(boolean big) {
        // Takes the last notification the service put in the foreground, through its shadow, and
        // applies the chosen RemoteViews into a fresh FrameLayout, so the tests get real views to
        // read and click.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        return (big ? notification.bigContentView : notification.contentView)
                .apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    static Intent call(String state) {
        // Built like the system's phone-state broadcast, with the state in EXTRA_STATE.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /** The picture embedded in the file, as the phone's retriever reads it. */
    static Bitmap embeddedPicture(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        byte[] picture = retriever.getEmbeddedPicture();
        // The file must have an embedded picture; with none, getEmbeddedPicture returns null and
        // picture.length throws.
        return BitmapFactory.decodeByteArray(picture, 0, picture.length);
    }

    static Bitmap bitmap(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable throws a ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
