package brivadex.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.utils.MusicSearch;
import brivadex.music.player.widgets.SlidingLayout;

/** Drives the app as a user does: launches it, lets the main looper and the app's threads run, reads the screen. */
public final class Screen {
    private Screen() {
    }

    /** Starts the app from the launcher intent and waits until the service is bound and the scan is done. */
    public static MainActivity launch() {
        return start().get();
    }

    /** Launches as launch does, keeping the controller so the test can stop the activity. */
    public static ActivityController<MainActivity> start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("brivadex.music.player", MainActivity.class.getName()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        until("service bound and scan done", () -> JustMusicApplication.getSevice() != null && MusicSearch.isFinished());
        idle(300);
        return controller;
    }

    /** Runs the main looper for about ms milliseconds of clock time while the app's threads work. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 15 s of real time. */
    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for: " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                sleep();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The visible list whose adapter is of the given class, once it shows. */
    public static RecyclerView list(Activity activity, Class<?> adapter) {
        until("a visible list of " + adapter.getSimpleName(), () -> shownList(activity, adapter) != null);
        return shownList(activity, adapter);
    }

    private static RecyclerView shownList(Activity activity, Class<?> adapter) {
        return find(activity.getWindow().getDecorView(), RecyclerView.class,
                list -> list.isShown() && adapter.isInstance(list.getAdapter()));
    }

    /** The first view of this class in the tree under view (view itself included), depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, found -> true);
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<? super T> which) {
        if (type.isInstance(view) && which.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the view with this id in each row of the list, laid out first. */
    public static List<String> column(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The row of the list whose view with this id shows the text. */
    public static View row(RecyclerView list, int id, String text) {
        column(list, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The app's preferences, as the app stores them. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
    }

    static List<String> titles(List<Sound> sounds) {
        List<String> titles = new ArrayList<>();
        for (Sound sound : sounds) {
            titles.add(sound.getTitle());
        }
        return titles;
    }

    /** The text of the view with this id in the dialog, or null when it has no such view. */
    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The list of the window shown last (a popup menu's, or a dialog's), or null when none is shown. */
    static AbsListView shownList() {
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Screen.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance"), "mViews");
        for (int r = roots.size() - 1; r >= 0; r--) {
            AbsListView list = find(roots.get(r), AbsListView.class);
            if (list != null && roots.get(r).isShown()) {
                return list;
            }
        }
        return null;
    }

    /** Taps the row showing this text in the list of the window shown last (a popup menu's, or a dialog's). */
    static void pick(String text) {
        pick(text, item -> text.equals(String.valueOf(item)));
    }

    /** Taps the item with this id in the popup menu shown last. */
    static void popupItem(int itemId) {
        pick("item " + itemId, item -> item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId);
    }

    private static void pick(String what, Predicate<Object> which) {
        AbsListView list = shownList();
        if (list == null) {
            throw new AssertionError("no list shown");
        }
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < list.getCount(); position++) {
            if (which.test(list.getItemAtPosition(position))) {
                list.setSelection(position);
                idle(50);
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle(300);
                return;
            }
            rows.add(String.valueOf(list.getItemAtPosition(position)));
        }
        throw new AssertionError("no row " + what + " in the window shown last: " + rows);
    }

    /** Opens the drawer with the toolbar's hamburger and taps row n (position n of its list; position 0 is the header). */
    static void drawer(MainActivity activity, int n) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        find(toolbar, ImageButton.class).performClick();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(activity.findViewById(R.id.navigationView)); i++) {
            drawer.computeScroll();
            idle(20);
        }
        if (!drawer.isDrawerOpen(activity.findViewById(R.id.navigationView))) {
            throw new AssertionError("the hamburger did not open the drawer");
        }
        ListView list = (ListView) activity.findViewById(R.id.navigation);
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
        idle(400);
    }

    /** Lets the sliding panel's slide run to its end, frame by frame, as a phone draws it. */
    static SlidingUpPanelLayout.PanelState settle(MainActivity activity) {
        SlidingLayout panel = (SlidingLayout) activity.findViewById(R.id.sliding_layout);
        for (int i = 0; i < 60; i++) {
            panel.computeScroll();
            idle(20);
        }
        return panel.getPanelState();
    }

    /**
     * A finger held on the view past the long-press timeout, then lifted 100 ms later. Frames run at
     * their own time meanwhile (the host otherwise runs an animation to its end at once), so the
     * row's change animation is still on when the finger lifts, as on a phone.
     */
    static void longPress(View view) {
        ShadowChoreographer.setPaused(true);
        try {
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
            idle(400);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        idle(100);
    }
}
