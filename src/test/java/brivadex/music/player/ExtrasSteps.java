package brivadex.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.utils.MusicSearch;
import brivadex.music.player.widgets.SlidingLayout;

/** Steps of the player popup, settings and ads tests: drawer rows, the player's popup, dialogs, the stand-ins' logs. */
final class ExtrasSteps {
    private ExtrasSteps() {
    }

    /** Launches as Screen.launch does, keeping the controller so the test can stop the activity. */
    static ActivityController<MainActivity> start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("brivadex.music.player", MainActivity.class.getName()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Screen.until("service bound and scan done", () -> JustMusicApplication.getSevice() != null && MusicSearch.isFinished());
        Screen.idle(300);
        return controller;
    }

    /** Taps the Songs row with this title and waits until it plays. */
    static void play(MainActivity activity, String title) {
        Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, title).performClick();
        Screen.until(title + " playing", () -> JustMusicApplication.getSevice().isPlaying()
                && title.equals(JustMusicApplication.getSevice().getCurrentSound().getTitle()));
    }

    /** Opens the player as a user does: a tap on the mini-player's song name, then the panel slides up. */
    static void openPlayer(MainActivity activity) {
        SlidingLayout panel = (SlidingLayout) activity.findViewById(R.id.sliding_layout);
        View name = activity.findViewById(R.id.nameSong);
        int[] at = new int[2];
        int[] origin = new int[2];
        name.getLocationInWindow(at);
        panel.getLocationInWindow(origin);
        float x = at[0] - origin[0] + name.getWidth() / 2f;
        float y = at[1] - origin[1] + name.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            panel.dispatchTouchEvent(event);
            event.recycle();
        }
        if (settle(activity) != SlidingUpPanelLayout.PanelState.EXPANDED) {
            throw new AssertionError("the player did not open");
        }
    }

    /** Lets the panel settle after the app moved it, frame by frame, as a phone draws it. */
    static SlidingUpPanelLayout.PanelState settle(MainActivity activity) {
        SlidingLayout panel = (SlidingLayout) activity.findViewById(R.id.sliding_layout);
        for (int i = 0; i < 50; i++) {
            panel.computeScroll();
            Screen.idle(20);
        }
        return panel.getPanelState();
    }

    /** The page of My Music's pager shown now: its number and the song titles of its list. */
    static String myMusicPage(MainActivity activity) {
        Fragment myMusic = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = (ViewPager) myMusic.getView().findViewById(R.id.pager);
        Fragment page = myMusic.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        RecyclerView list = find(page.getView(), RecyclerView.class);
        return pager.getCurrentItem() + " " + (list.getAdapter() instanceof SongFilesAdapter ? Screen.column(list, R.id.songName) : "groups");
    }

    /** Taps the player's popup icon, then the popup row with this title. */
    static void playerPopup(MainActivity activity, String title) {
        activity.findViewById(R.id.popup_media_player).performClick();
        Screen.idle(100);
        pick(title);
        Screen.idle(200);
    }

    /** Taps the row showing this text in the list of the window shown last (a popup menu's, or a dialog's). */
    static void pick(String text) {
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(ExtrasSteps.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance"), "mViews");
        for (int r = roots.size() - 1; r >= 0; r--) {
            AbsListView list = find(roots.get(r), AbsListView.class);
            if (list == null || !roots.get(r).isShown()) {
                continue;
            }
            for (int position = 0; position < list.getCount(); position++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(position)))) {
                    list.setSelection(position);
                    Screen.idle(50);
                    View row = list.getChildAt(position - list.getFirstVisiblePosition());
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    Screen.idle(200);
                    return;
                }
            }
            throw new AssertionError("no row " + text + " in the window shown last");
        }
        throw new AssertionError("no list shown");
    }

    /** Opens the drawer with the toolbar's hamburger and taps row n (position n of its list; position 0 is the header). */
    static void drawerRow(MainActivity activity, int n) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        find(toolbar, ImageButton.class).performClick();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(activity.findViewById(R.id.navigationView)); i++) {
            drawer.computeScroll();
            Screen.idle(20);
        }
        if (!drawer.isDrawerOpen(activity.findViewById(R.id.navigationView))) {
            throw new AssertionError("the hamburger did not open the drawer");
        }
        ListView list = (ListView) activity.findViewById(R.id.navigation);
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
        Screen.idle(400);
    }

    /** The dialog shown last, as the support library's AlertDialog. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            throw new AssertionError("no alert dialog shown: " + dialog);
        }
        return (AlertDialog) dialog;
    }

    /** The text of the view with this id in the dialog. */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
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

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
