package brivadex.music.player;

import android.app.Dialog;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import brivadex.music.player.db.dao.PlaylistDAO;
import brivadex.music.player.db.dao.SoundDAO;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.db.tables.Sound;

/** Steps shared by the playlist and Recently tests: dialogs, rows in sounds.db (drawer rows, popup items and touches are in Screen). */
final class PlaylistSteps {
    private PlaylistSteps() {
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
