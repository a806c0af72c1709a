package brivadex.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;
import brivadex.music.player.utils.MusicSearch;

/** Steps of the My Music tests: pages and tabs, popups, dialogs, the scan. */
final class MyMusicSteps {
    static final int SEARCH = 0, SONGS = 1, ARTISTS = 2, ALBUMS = 3, FOLDERS = 4;

    private MyMusicSteps() {
    }

    /** The app's preferences, as the app stores them. */
    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
    }

    /** Waits for the start's scan, then scans again as the next start does (with the preferences set since). */
    static List<Sound> rescan() {
        Screen.until("first scan done", MusicSearch::isFinished);
        new MusicSearch(RuntimeEnvironment.getApplication()).loadFiles();
        return MusicPlayerHelper.getSoundFiles();
    }

    static List<String> titles(List<Sound> sounds) {
        List<String> titles = new ArrayList<>();
        for (Sound sound : sounds) {
            titles.add(sound.getTitle());
        }
        return titles;
    }

    /** Taps the My Music tab at this position. */
    static void tab(int position) {
        MainActivity.tabLayout.getTabAt(position).select();
        Screen.idle(300);
    }

    /** The page fragment at this position of My Music's pager. */
    static Fragment page(MainActivity activity, int position) {
        Fragment myMusic = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return myMusic.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static RecyclerView list(MainActivity activity, int position) {
        return (RecyclerView) page(activity, position).getView().findViewById(R.id.downloadedRecyclerView);
    }

    static List<String> column(MainActivity activity, int position, int id) {
        return Screen.column(list(activity, position), id);
    }

    static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Picks the item with this title in the popup menu shown last. */
    static void popupItem(String title) {
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                menu.performItemClick(items.getView(i, null, menu), i, items.getItemId(i));
                Screen.idle(300);
                return;
            }
        }
        throw new AssertionError("no popup item " + title + " in " + popupTitles());
    }

    static List<String> popupTitles() {
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The showing support AlertDialog whose title or message is this text, or null. */
    static AlertDialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && (text.equals(text(dialog, R.id.alertTitle)) || text.equals(text(dialog, android.R.id.message)))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Screen.idle(300);
    }

    /** The text a share chooser started last carries. */
    static String chooserText(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            throw new AssertionError("no chooser started: " + chooser);
        }
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Screen.idle(ViewConfiguration.getLongPressTimeout() + 200);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        Screen.idle(300);
    }
}
