/*
 * Keeps a static list of Sound objects and patches their metadata. soundUpdate first edits the
 * in-memory entries whose url matches. It then loads the database rows for that url through
 * HelperFactory's DAO and writes each one back. In both phases only the fields whose new value is
 * non-empty change. Each phase swallows its own exceptions, so a failure in the first still lets
 * the second run.
 */
package brivadex.music.player.mediaplayer;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;

public class MusicPlayerHelper{

    /**
     * Null until setSoundFiles is called; the stored reference is the caller's list itself.
     */
    private static List<Sound> files;

    public static List<Sound> getSoundFiles() {
        // When unset, a new empty list is returned, so items added to it are not kept.
        return files == null ? new ArrayList<Sound>() : files;
    }

    public static void setSoundFiles(List<Sound> soundsList) {
        files = soundsList;
    }

    public static void soundUpdate(String url, String album, String title, String artist) {
        // With no list set, the whole update is skipped, including the database write.
        if (files != null) {
            try {
                for (int i = 0; i < files.size(); i++) {
                    // Every entry with a matching url is patched, not just the first.
                    if (files.get(i).getUrl().equals(url)) {
                        // TextUtils.isEmpty treats null and "" alike, so either leaves the
                        // existing field untouched.
                        if (!TextUtils.isEmpty(artist)) {
                            files.get(i).setArtist(artist);
                        }
                        if (!TextUtils.isEmpty(title)) {
                            files.get(i).setTitle(title);
                        }
                        if (!TextUtils.isEmpty(album)) {
                            files.get(i).setAlbum(album);
                        }
                    }
                }
            } catch (Exception e) {

            }

            try {
                List<Sound> sounds = HelperFactory.getHelper().getSoundDao().getSoundsFile(url);
                for (Sound sound : sounds) {
                    if (!TextUtils.isEmpty(artist)) {
                        sound.setArtist(artist);
                    }
                    if (!TextUtils.isEmpty(title)) {
                        sound.setTitle(title);
                    }
                    if (!TextUtils.isEmpty(album)) {
                        sound.setAlbum(album);
                    }
                    // Each matching row is written back on its own, one update call per row.
                    HelperFactory.getHelper().getSoundDao().update(sound);
                }
            } catch (Exception e) {

            }
        }
    }
}
