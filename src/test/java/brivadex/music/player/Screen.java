package brivadex.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.utils.MusicSearch;

/** Drives the app as a user does: launches it, lets the main looper and the app's threads run, reads the screen. */
public final class Screen {
    private Screen() {
    }

    /** Starts the app from the launcher intent and waits until the service is bound and the scan is done. */
    public static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("brivadex.music.player", MainActivity.class.getName()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        until("service bound and scan done", () -> JustMusicApplication.getSevice() != null && MusicSearch.isFinished());
        idle(300);
        return activity;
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
        until("a visible list of " + adapter.getSimpleName(), () -> find(activity.getWindow().getDecorView(), adapter) != null);
        return find(activity.getWindow().getDecorView(), adapter);
    }

    private static RecyclerView find(View view, Class<?> adapter) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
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
}
