package brivadex.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.AbsListView;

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

    /** Waits for the start's scan, then scans again as the next start does (with the preferences set since). */
    static List<Sound> rescan() {
        Screen.until("first scan done", MusicSearch::isFinished);
        new MusicSearch(RuntimeEnvironment.getApplication()).loadFiles();
        return MusicPlayerHelper.getSoundFiles();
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

    static List<String> popupTitles() {
        AbsListView menu = Screen.shownList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    /** The showing support AlertDialog whose title or message is this text, or null. */
    static AlertDialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && (text.equals(Screen.text(dialog, R.id.alertTitle)) || text.equals(Screen.text(dialog, android.R.id.message)))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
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
}
