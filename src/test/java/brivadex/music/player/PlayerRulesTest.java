/*
 * Robolectric tests for the rules of playback: what follows the end of a song under each repeat
 * mode, how shuffle picks the next song, how previous behaves at the first song, how calls and a
 * Bluetooth disconnect pause and resume, and how MetadataRetriever answers. Tests start playback
 * through PlayerSteps helpers, press the expanded player's buttons and read the service they
 * return. toTheEnd seeks close to the end so the end-of-song path runs within the wait that
 * follows, and several tests check that the queue still equals QUEUE after shuffling or repeating.
 */
package brivadex.music.player;

import static brivadex.music.player.PlayerSteps.*;
import static brivadex.music.player.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.mediaplayer.MediaPlayerService;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;
import brivadex.music.player.utils.MetadataRetriever;

/** The rules the player's jobs rest on: the end of a song under each repeat mode, shuffle, previous, calls, covers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * The songs in scanned order, which is also the queue when a song is tapped on the songs tab.
     */
    private static final List<String> QUEUE = Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Shift");

    @Test
    public void theEndOfASongFollowsTheRepeatMode() {
        MainActivity activity = playFromSongs("Slow Walk");
        tapMiniPlayer(activity);
        View player = player(activity);
        // Off: the next song of the queue plays ...
        assertEquals(MediaPlayerService.NO_REPEATE, service().getRepeateMode());
        toTheEnd();
        waitFor("Morning Drive");
        // ... and after the last one the first is loaded without playing.
        player.findViewById(R.id.next).performClick();
        waitFor("Night Shift");
        toTheEnd();
        Screen.until("Blue Hour loaded", () -> "Blue Hour".equals(playing()));
        Screen.idle(300);
        // After the last song the first is loaded but not started, and the mini player shows it.
        assertFalse(service().isPlaying());
        assertEquals("Blue Hour", text(activity.findViewById(R.id.top), R.id.nameSong));

        // All: after the last song the first plays.
        player.findViewById(R.id.repeat).performClick();
        assertEquals(MediaPlayerService.REPEATE_ALL, service().getRepeateMode());
        player.findViewById(R.id.play).performClick();
        Screen.idle(100);
        // Two presses of back take playback from Blue Hour to Night Shift, the last song.
        player.findViewById(R.id.back).performClick();
        Screen.idle(100);
        player.findViewById(R.id.back).performClick();
        waitFor("Night Shift");
        toTheEnd();
        waitFor("Blue Hour");

        // One: the same song starts again.
        player.findViewById(R.id.repeat).performClick();
        assertEquals(MediaPlayerService.SINGLE_TRACK_REPEATE, service().getRepeateMode());
        toTheEnd();
        Screen.idle(600);
        assertEquals("Blue Hour", playing());
        assertTrue(service().isPlaying());
        // A position under one second shows that Blue Hour started again rather than going on.
        assertTrue(service().getCurrentPosition() < 1000);
        assertEquals(QUEUE, titles(service().getSounds()));
    }

    @Test
    public void shufflePicksAnotherSongOfTheQueueOnNextAndAtTheEnd() {
        MainActivity activity = playFromSongs("Blue Hour");
        tapMiniPlayer(activity);
        View player = player(activity);
        // Replacing the service's Random with a seeded one makes the picks the same on every run.
        ReflectionHelpers.setField(service(), "r", new Random(7)); // the shuffle's dice, fixed so runs repeat
        player.findViewById(R.id.shuffle).performClick();
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String before = playing();
            player.findViewById(R.id.next).performClick();
            // The wait only ends once a different song is playing, so every next under shuffle
            // must change the song.
            Screen.until("another song", () -> service().isPlaying() && !before.equals(playing()));
            Screen.idle(200);
            picked.add(playing());
        }
        String before = playing();
        toTheEnd();
        Screen.until("another song at the end", () -> service().isPlaying() && !before.equals(playing()));
        picked.add(playing());
        assertTrue(picked.toString(), QUEUE.containsAll(picked));
        // Not the queue's order, which next and the end of a song follow without shuffle.
        assertNotEquals(Arrays.asList("Slow Walk", "Morning Drive", "Night Shift", "Blue Hour", "Slow Walk", "Morning Drive", "Night Shift"), picked);
        // Shuffle changes only which song plays next; the queue keeps its order.
        assertEquals(QUEUE, titles(service().getSounds()));
    }

    @Test
    public void previousAtTheFirstSongWrapsToTheLastAndNextRearmsTheRestart() {
        MainActivity activity = playFromSongs("Blue Hour");
        tapMiniPlayer(activity);
        View player = player(activity);
        // After 1.5 s of play, back restarts the song, so the position drops under 500 ms; a
        // second press right after goes back to the previous song, wrapping to Night Shift.
        Screen.idle(1500);
        player.findViewById(R.id.back).performClick();
        Screen.idle(100);
        assertEquals("Blue Hour", playing());
        assertTrue(service().getCurrentPosition() < 500);
        player.findViewById(R.id.back).performClick();
        waitFor("Night Shift");
        // After next, the first previous restarts again.
        player.findViewById(R.id.next).performClick();
        waitFor("Blue Hour");
        Screen.idle(1500);
        player.findViewById(R.id.back).performClick();
        Screen.idle(100);
        assertEquals("Blue Hour", playing());
        assertTrue(service().getCurrentPosition() < 500);
    }

    @Test
    public void aCallResumesOnlyWhatItPausedAndBluetoothLeavesAPausedSongPaused() {
        MainActivity activity = playFromSongs("Blue Hour");
        // Ringing, then answered, then hung up: paused once, resumed once.
        activity.sendBroadcast(PlayerTest.call(TelephonyManager.EXTRA_STATE_RINGING));
        activity.sendBroadcast(PlayerTest.call(TelephonyManager.EXTRA_STATE_OFFHOOK));
        Screen.idle(100);
        assertFalse(service().isPlaying());
        activity.sendBroadcast(PlayerTest.call(TelephonyManager.EXTRA_STATE_IDLE));
        Screen.idle(100);
        assertTrue(service().isPlaying());

        // Paused by the user before the call: the end of the call does not start it.
        activity.findViewById(R.id.playMini).performClick();
        activity.sendBroadcast(PlayerTest.call(TelephonyManager.EXTRA_STATE_RINGING));
        activity.sendBroadcast(PlayerTest.call(TelephonyManager.EXTRA_STATE_IDLE));
        Screen.idle(100);
        assertFalse(service().isPlaying());
        // A Bluetooth disconnect also leaves an already paused song paused, and the mini player's
        // button starts it again.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Screen.idle(100);
        assertFalse(service().isPlaying());
        activity.findViewById(R.id.playMini).performClick();
        assertTrue(service().isPlaying());
    }

    @Test
    public void theCoverReaderAnswersOnTheMainThreadWithThePictureOrTheSameSong() {
        MainActivity activity = Screen.launch();
        Sound withCover = song("Morning Drive");
        Sound withoutCover = song("Night Shift");
        Sound missing = new Sound();
        // A path in the same folder as a real song but with no file behind it, so the reader must
        // fail.
        missing.setUrl(new File(new File(withoutCover.getUrl()).getParentFile(), "gone.mp3").getPath());

        // A song with a cover yields a Bitmap; a song without one, or a missing file, comes back
        // as the same Sound object.
        assertTrue(read(activity, withCover) instanceof Bitmap);
        assertSame(withoutCover, read(activity, withoutCover));
        assertSame(missing, read(activity, missing));
    }

    /** Moves the playing song to 300 ms before its end. */
    private static void toTheEnd() {
        // Seeking to 300 ms before the duration lets the song end soon after the call.
        service().seekTo(service().getDuration() - 300);
    }

    private static Sound song(String title) {
        for (Sound sound : MusicPlayerHelper.getSoundFiles()) {
            if (title.equals(sound.getTitle())) {
                return sound;
            }
        }
        // A title missing from the scan fails the test with that title instead of returning null.
        throw new AssertionError("no song " + title);
    }

    /** What MetadataRetriever answers for the song: the bitmap (onSuccess) or the Sound (onError), on the main thread. */
    private static Object read(MainActivity activity, Sound sound) {
        // A one-element array lets the anonymous listener store its answer for this method to
        // return.
        Object[] answer = new Object[1];
        new MetadataRetriever(activity, sound, new MetadataRetriever.OnMetadataRetrieverListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // A callback off the main thread stores a string, so the type checks in the test
                // fail.
                answer[0] = Looper.myLooper() == Looper.getMainLooper() ? bitmap : "off the main thread";
            }

            @Override
            public void onError(Sound failed) {
                answer[0] = Looper.myLooper() == Looper.getMainLooper() ? failed : "off the main thread";
            }
        }).execute();
        // Waits until either callback has stored something.
        Screen.until("the cover reader's answer", () -> answer[0] != null);
        return answer[0];
    }
}
