package brivadex.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;

/** Steps of the player popup, settings and ads tests: the player's popup, dialogs, the stand-ins' logs. */
final class ExtrasSteps {
    private ExtrasSteps() {
    }

    /** Taps the Songs row with this title and waits until it plays. */
    static void play(MainActivity activity, String title) {
        Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, title).performClick();
        Screen.until(title + " playing", () -> JustMusicApplication.getSevice().isPlaying()
                && title.equals(JustMusicApplication.getSevice().getCurrentSound().getTitle()));
    }

    /** Opens the player as a user does: a tap on the mini-player's song name, then the panel slides up. */
    static void openPlayer(MainActivity activity) {
        if (PlayerSteps.tapMiniPlayer(activity) != SlidingUpPanelLayout.PanelState.EXPANDED) {
            throw new AssertionError("the player did not open");
        }
    }

    /** The page of My Music's pager shown now: its number and the song titles of its list. */
    static String myMusicPage(MainActivity activity) {
        Fragment myMusic = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = (ViewPager) myMusic.getView().findViewById(R.id.pager);
        Fragment page = myMusic.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        RecyclerView list = Screen.find(page.getView(), RecyclerView.class);
        return pager.getCurrentItem() + " " + (list.getAdapter() instanceof SongFilesAdapter ? Screen.column(list, R.id.songName) : "groups");
    }

    /** Taps the player's popup icon, then the popup row with this title. */
    static void playerPopup(MainActivity activity, String title) {
        activity.findViewById(R.id.popup_media_player).performClick();
        Screen.idle(100);
        Screen.pick(title);
        Screen.idle(200);
    }

    /** The dialog shown last, as the support library's AlertDialog. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            throw new AssertionError("no alert dialog shown: " + dialog);
        }
        return (AlertDialog) dialog;
    }

    /** The messages a stand-in logged under this tag, oldest first. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Lets the main looper run for this much clock time at once (for long timers only). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
