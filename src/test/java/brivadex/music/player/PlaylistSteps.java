package brivadex.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.db.dao.PlaylistDAO;
import brivadex.music.player.db.dao.SoundDAO;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.db.tables.Sound;

/** Steps shared by the playlist and Recently tests: drawer rows, popup items, dialogs, touches, rows in sounds.db. */
final class PlaylistSteps {
    private PlaylistSteps() {
    }

    /** Taps a row of the drawer's list (position 0 is its header). */
    static void drawer(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.navigation);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Screen.idle(300);
    }

    /** Picks the item with this id in the popup menu shown last, through the menu's own list. */
    static void popupItem(int itemId) {
        List<View> views = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
        for (int i = views.size() - 1; i >= 0; i--) {
            ListView menuList = findList(views.get(i));
            if (menuList != null) {
                ListAdapter adapter = menuList.getAdapter();
                for (int p = 0; p < adapter.getCount(); p++) {
                    if (adapter.getItem(p) instanceof MenuItemImpl && ((MenuItemImpl) adapter.getItem(p)).getItemId() == itemId) {
                        menuList.performItemClick(null, p, adapter.getItemId(p));
                        Screen.idle(200);
                        return;
                    }
                }
                throw new AssertionError("the popup shown last has no item " + itemId);
            }
        }
        throw new AssertionError("no popup menu is shown");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null
                && ((ListView) view).getAdapter().getCount() > 0 && ((ListView) view).getAdapter().getItem(0) instanceof MenuItemImpl) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
            Screen.idle(400);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        Screen.idle(100);
    }

    static MaterialDialog materialDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof MaterialDialog) || !dialog.isShowing()) {
            throw new AssertionError("no material dialog is shown: " + dialog);
        }
        return (MaterialDialog) dialog;
    }

    /** Types the text into a field of the shown dialog. */
    static void type(int field, String text) {
        ((EditText) materialDialog().getCustomView().findViewById(field)).setText(text);
    }

    static void press(DialogAction button) {
        materialDialog().getActionButton(button).performClick();
        Screen.idle(200);
    }

    /** Presses a button of the shown support AlertDialog. */
    static void answer(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        Screen.idle(200);
    }

    static SoundDAO sounds() throws Exception {
        return HelperFactory.getHelper().getSoundDao();
    }

    static PlaylistDAO playlists() throws Exception {
        return HelperFactory.getHelper().getPlaylistDAO();
    }

    static Playlist playlist(String name) throws Exception {
        for (Playlist p : playlists().getAllPlaylists()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    static List<String> titles(List<Sound> rows) {
        List<String> titles = new ArrayList<>();
        for (Sound s : rows) {
            titles.add(s.getTitle());
        }
        return titles;
    }

    /** A device song as the scan makes it (title, artist, album, seconds, path on the sdcard). */
    static Sound song(String title) {
        String[][] songs = {
                {"Morning Drive", "The Lanterns", "Open Road", "12", "Rock/morning_drive.mp3"},
                {"Night Shift", "The Lanterns", "Open Road", "9", "Rock/night_shift.mp3"},
                {"Blue Hour", "Mira Castell", "Late Set", "15", "Jazz/blue_hour.mp3"},
                {"Slow Walk", "Oscar Penn", "Late Set", "7", "Jazz/slow_walk.mp3"}};
        for (String[] s : songs) {
            if (s[0].equals(title)) {
                return new Sound(s[1], s[0], s[2], Integer.parseInt(s[3]), new java.io.File(device.Phone.sdcard(), s[4]).getPath());
            }
        }
        throw new AssertionError("no song " + title);
    }

    /** Stores a playlist holding these songs, as the add-to-playlist dialog stores them. */
    static Playlist storePlaylist(String name, String... titles) throws Exception {
        Playlist playlist = new Playlist(name, "", "");
        playlists().create(playlist);
        for (String title : titles) {
            Sound sound = song(title);
            sound.setIdPlaylist(playlist.getId());
            sounds().create(sound);
        }
        return playlist;
    }

    /** Stores a Recently entry, as the player stores one. */
    static void storeRecently(String title) throws Exception {
        Sound sound = song(title);
        sound.setIdPlaylist(0);
        sound.setType("recently");
        sounds().create(sound);
    }
}
