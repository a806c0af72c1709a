/*
 * Runs the app's server jobs end to end against StandInServer on a free local port: the covers
 * found for a playlist and for a playing song, the support mail, the update dialog and
 * notification, and the fetched config. The StandIn rule copies the server data before each test
 * and offers write and mailbox to change and read it. Its static helpers open the support form,
 * recognise a served cover by its 64x64 size, and wait for conditions. Most checks poll with
 * StandIn.until rather than asserting at once, because the results arrive after the screen is
 * already up.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.PlaylistAdapter;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.fragments.MediaPlayerFragment;
import brivadex.music.player.sharedpreferences.SharedHelper;
import server.StandInServer;

/** The jobs that call the servers, each against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    @Rule
    public final StandIn server = new StandIn();

    /** Job 14. */
    @Test
    public void playlistWithoutCoverShowsAndKeepsTheCoverFoundForItsFirstSong() throws Exception {
        MainActivity activity = Screen.launch();
        // The playlist is stored with null for both fields after its name, and the test then
        // expects its cover to be filled in from the server.
        Playlist playlist = new Playlist("Evening", null, null);
        HelperFactory.getHelper().getPlaylistDAO().create(playlist);
        // The sound is linked through setIdPlaylist before it is stored, and it is the only sound
        // this test links to the playlist.
        Sound blueHour = new Sound("Mira Castell", "Blue Hour", "Late Set", 15, new File(device.Phone.sdcard(), "Jazz/blue_hour.mp3").getPath());
        blueHour.setIdPlaylist(playlist.getId());
        HelperFactory.getHelper().getSoundDao().create(blueHour);

        Screen.drawer(activity, 2);
        // The expected address is the covers path plus "Artist - Title.png", percent-encoded. For
        // example, "Mira Castell - Blue Hour.png" becomes Mira%20Castell%20-%20Blue%20Hour.png,
        // which is one of the two covers that before() copies in.
        String url = server.address() + "/covers/Mira%20Castell%20-%20Blue%20Hour.png";
        // The playlist is read from the database again on every poll, so this step passes only
        // once the cover URL is saved there, not merely shown on screen.
        StandIn.until("the playlist keeps the found cover", () -> url.equals(
                HelperFactory.getHelper().getPlaylistDAO().queryForId(playlist.getId()).getCover()));
        // The card check only passes for a 64x64 bitmap, which isCover treats as a served cover.
        StandIn.until("the card shows it", () -> StandIn.isCover(cardCover(activity)));
    }

    private static ImageView cardCover(MainActivity activity) {
        // Screen.column is called on the grid before child 0 is read, and its returned list is not
        // needed here.
        RecyclerView grid = Screen.list(activity, PlaylistAdapter.class);
        Screen.column(grid, R.id.name);
        return (ImageView) grid.getChildAt(0).findViewById(R.id.cover);
    }

    /** Job 21, the server's part. */
    @Test
    public void songWithoutPictureShowsTheFoundCoverInPlayerAndNotificationAndItsRowKeepsIt() throws Exception {
        MainActivity activity = Screen.launch();
        Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, "Blue Hour").performClick();

        // This is the same covers address as in the playlist test, because the clicked song has
        // the same artist and title.
        String url = server.address() + "/covers/Mira%20Castell%20-%20Blue%20Hour.png";
        StandIn.until("the player shows the found cover", () -> StandIn.isCover(
                (ImageView) player(activity.getSupportFragmentManager()).getView().findViewById(R.id.cover)));
        StandIn.until("the notification shows it", () -> {
            // Applying the notification's RemoteViews content view to the application inflates
            // real views, so its cover ImageView can be checked. Until a foreground notification
            // exists, the poll returns false.
            Notification n = shadowOf(JustMusicApplication.getSevice()).getLastForegroundNotification();
            return n != null && StandIn.isCover((ImageView) n.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.cover));
        });
        StandIn.until("the song's row keeps it", () -> {
            // The recent sounds are read again on every poll. The first Blue Hour row decides the
            // result, and polling continues while that row lacks the URL or no such row exists.
            for (Sound sound : HelperFactory.getHelper().getSoundDao().getRecentlySounds()) {
                if (sound.getTitle().equals("Blue Hour")) return url.equals(sound.getCover());
            }
            return false;
        });
    }

    private static MediaPlayerFragment player(FragmentManager fragments) {
        // Searches depth first. A MediaPlayerFragment is returned as soon as it is met; otherwise
        // the search descends into child fragments, but only of fragments that are added. Null
        // means none was found at any depth.
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof MediaPlayerFragment) return (MediaPlayerFragment) fragment;
            MediaPlayerFragment inner = fragment.isAdded() ? player(fragment.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Job 25. */
    @Test
    public void supportMessageReachesTheMailbox() throws Exception {
        MainActivity activity = Screen.launch();
        MaterialDialog dialog = StandIn.support(activity, "Ann", "ann@example.org", "The queue skips a song.");
        StandIn.until("sent", () -> ShadowToast.showedToast(activity.getString(R.string.message_sended)));
        // Unlike a rejected or failed send, a successful send closes the form.
        assertFalse(dialog.isShowing());
        String mail = server.mailbox();
        // The mailbox must hold the four fields as consecutive lines in the order email, name, os,
        // message, with os given as Android. Because contains is used, other text around this
        // block is allowed.
        assertTrue(mail, mail.contains("email: ann@example.org\nname: Ann\nos: Android\nmessage: The queue skips a song.\n"));
    }

    /** Job 29. */
    @Test
    public void higherVersionShowsTheDialogAndTheNotificationUntilDontShow() throws Exception {
        MainActivity activity = Screen.launch();
        // No data file is rewritten here, so the dialog comes from the android_update.json copied
        // from stubs/server/data.
        AlertDialog update = StandIn.until("the update dialog", StandIn::alert);
        assertEquals("New version 1.1 is available", Screen.text(update, R.id.alertTitle));
        assertEquals("What's new: Version 1.1 scans the library faster and fixes the queue.", Screen.text(update, android.R.id.message));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The connectivity broadcast is sent before the test waits for notification 11.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.until("the update notification", () -> shadowOf(notifications).getNotification(11) != null);
        assertEquals("New version 1.1 is available", shadowOf(shadowOf(notifications).getNotification(11)).getContentText().toString());

        // After the neutral button is pressed, the rest of the test checks that neither the dialog
        // nor notification 11 comes back.
        update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle(100);
        // The earlier notification is cancelled by hand and ShadowDialog is reset. This way, the
        // null checks below can only see a dialog or notification produced after the neutral
        // click.
        notifications.cancel(11);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowDialog.reset();
        // A fresh launch followed by 1500 ms of idling gives the app time to show the dialog or
        // notification again if it still would.
        Screen.launch();
        Screen.idle(1500);
        assertNull(StandIn.alert());
        assertNull(shadowOf(notifications).getNotification(11));
    }

    /** Job 30. */
    @Test
    public void configIsStoredAndTheNextTickUsesItsInterval() throws Exception {
        // config.json values are in seconds: interval 2 and how_long_wait 4 are read back from the
        // preferences as 2000 and 4000 ms. token_url is stored under TOKENS_URL.
        server.write("config.json", "{\"interval\": 2, \"token_url\": \"http://tokens.example/a\", \"how_long_wait\": 4}");
        Screen.launch();
        StandIn.until("the config stored", () -> "http://tokens.example/a".equals(Screen.prefs().getString("TOKENS_URL", null))
                && SharedHelper.getSharedPreferences().getWaitTime() == 4000);
        assertEquals(2000, SharedHelper.getSharedPreferences().getIntervale());

        // The pending tick was posted with the old 300 s; the one after it comes 2 s later.
        server.write("config.json", "{\"interval\": 2, \"token_url\": \"http://tokens.example/b\", \"how_long_wait\": 4}");
        // Advancing the main looper clock by 300 s runs the pending tick, which fetches the file
        // that now names URL b. settle then waits without moving the clock any further.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        StandIn.settle(() -> "http://tokens.example/b".equals(Screen.prefs().getString("TOKENS_URL", null)));
        server.write("config.json", "{\"interval\": 2, \"token_url\": \"http://tokens.example/c\", \"how_long_wait\": 4}");
        // 2100 ms is just over the new 2 s interval, so only a tick scheduled with 2000 ms, not
        // 300000 ms, can bring in URL c.
        Screen.idle(2100);
        StandIn.settle(() -> "http://tokens.example/c".equals(Screen.prefs().getString("TOKENS_URL", null)));
    }
}

/** Runs the stand-in server on a free port over a copy of stubs/server/data, and drives the screens these tests share. */
final class StandIn extends ExternalResource {
    /**
     * Null until before() runs, and null again after stop().
     */
    private StandInServer server;
    /**
     * The per-test copy of the data files; write() replaces files in it and mailbox() reads from
     * it.
     */
    private File data;
    /**
     * Read when the rule is constructed, before before() changes the property, so that stop() can
     * put the earlier value back.
     */
    private final String unset = System.getProperty("servers");

    @Override
    protected void before() throws IOException {
        // Each test gets its own new directory, so a file rewritten by one test is not seen by the
        // next.
        data = Files.createTempDirectory("server-data").toFile();
        // The covers folder is created first because Files.copy does not create parent directories
        // for the two cover files.
        new File(data, "covers").mkdir();
        for (String name : new String[]{"android_update.json", "config.json", "covers/Mira Castell - Blue Hour.png",
                "covers/The Lanterns - Night Shift.png"}) {
            Files.copy(new File("stubs/server/data", name).toPath(), new File(data, name).toPath());
        }
        // Port 0 asks for a free port, and address() then reports the address actually in use.
        server = StandInServer.start(0, data);
        // The server's address is placed in the "servers" system property until stop() restores
        // the saved value.
        System.setProperty("servers", server.address());
    }

    @Override
    protected void after() {
        stop();
    }

    void stop() {
        // The server field is set to null at the end, so a second call to stop() skips
        // server.stop().
        System.setProperty("servers", unset);
        if (server != null) server.stop();
        server = null;
    }

    String address() {
        return server.address();
    }

    void write(String name, String text) throws IOException {
        // Files.write with no options creates the file, or truncates it first, so the new text
        // fully replaces the old content.
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String mailbox() throws IOException {
        File file = new File(data, "mailbox.txt");
        // An absent mailbox.txt reads as "", the same as an empty one.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Opens Support, fills it in and presses Send. */
    static MaterialDialog support(MainActivity activity, String name, String email, String message) {
        // Drawer item 6 opens the support form, and the latest dialog after that is taken to be
        // the form.
        Screen.drawer(activity, 6);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.message)).setText(message);
        // The dialog is returned whether or not Send closed it, so callers can check isShowing.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** True when the view shows the 64x64 picture of a cover from the server's covers folder. */
    static boolean isCover(ImageView view) {
        Drawable drawable = view == null ? null : view.getDrawable();
        // A null view, a missing drawable or a non-bitmap drawable all give false. Only the size
        // is compared, so any 64x64 bitmap counts.
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() == 64 && bitmap.getHeight() == 64;
    }

    /** The alert dialog on screen, if any. */
    static AlertDialog alert() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, or a latest dialog that is not an AlertDialog, gives null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static <T> T until(String what, Callable<T> value) {
        // A one-slot array lets the lambda keep the last value, since a captured local variable
        // must be effectively final.
        Object[] last = new Object[1];
        Screen.until(what, () -> {
            last[0] = value.call();
            // A value counts as reached when it is non-null and not Boolean.FALSE. So a Boolean
            // check passes on true, while alert() passes once it returns a dialog, which until
            // then returns.
            return last[0] != null && !Boolean.FALSE.equals(last[0]);
        });
        // The unchecked cast holds because last[0] was last set from value, which produces a T.
        @SuppressWarnings("unchecked") T result = (T) last[0];
        return result;
    }

    /** Lets the app's threads finish (up to 5 s of real time) without moving the main looper's clock, then checks. */
    static void settle(Callable<Boolean> condition) throws Exception {
        // The 5000 ms limit is measured in wall-clock time, because the looper's clock is never
        // advanced here.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // idle() runs only tasks that are already due, and the 20 ms sleep gives other threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with this message.
        assertTrue("not reached without moving the clock", condition.call());
    }
}
