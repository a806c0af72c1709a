// Stands in for the phone's MediaStore: the "media" provider's audio and images tables over the songs and pictures on a fresh sdcard.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private static final List<String> TABLES = Arrays.asList(TABLE, "images");

    private SQLiteDatabase db;
    private File sdcard;
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Every row counts as music here, since scan never sets these flags; a phone's scanner
        // marks files in ringtone, notification and alarm folders by their folder instead.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER, title TEXT,"
                + " artist TEXT, album TEXT, duration INTEGER, year INTEGER, track INTEGER,"
                + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, mime_type TEXT)");
        sdcard = Environment.getExternalStorageDirectory();
        List<File> sources = new ArrayList<>();
        collect(new File(System.getProperty("music", "stubs/device/music")), sources);
        Collections.sort(sources);
        for (File source : sources) {
            File copy = copy(source, source.getParentFile().getName());
            files.add(copy);
            scan(copy);
        }
        File[] pictures = new File(System.getProperty("pictures", "stubs/device/pictures")).listFiles();
        for (File source : pictures == null ? new File[0] : pictures) {
            File copy = copy(source, Environment.DIRECTORY_PICTURES);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getPath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, copy.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, source.getName().endsWith(".png") ? "image/png" : "image/jpeg");
            db.insert("images", null, values);
        }
        return true;
    }

    private File copy(File source, String folder) {
        File copy = new File(new File(sdcard, folder), source.getName());
        try {
            copy.getParentFile().mkdirs();
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot copy " + source, e);
        }
        return copy;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else if (Song.read(child) != null) {
                out.add(child);
            }
        }
    }

    File sdcard() {
        return sdcard;
    }

    List<File> files() {
        return Collections.unmodifiableList(files);
    }

    /** Does what the media scanner does for one path: adds, refreshes or drops its row. */
    void scan(File file) {
        String[] where = {file.getPath()};
        Song song = Song.read(file);
        if (song == null) {
            db.delete(TABLE, "_data=?", where);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, song.mime);
        // Both dates take the file's modification time, and a rescan rewrites date_added too,
        // where a phone keeps the time the file was first added.
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.TITLE, song.title);
        values.put(MediaStore.Audio.Media.ARTIST, song.artist);
        values.put(MediaStore.Audio.Media.ALBUM, song.album);
        values.put(MediaStore.Audio.Media.DURATION, song.duration);
        values.put(MediaStore.Audio.Media.YEAR, Song.number(song.year));
        values.put(MediaStore.Audio.Media.TRACK, Song.number(song.track));
        if (db.update(TABLE, values, "_data=?", where) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (id(uri) < 0) {
            return "vnd.android.cursor.dir/" + table(uri);
        }
        Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (id(uri) >= 0) {
            throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        long id = db.insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the row is removed; a phone's MediaStore also deletes the file on disk.
        int count = db.delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** The file of a row, as the picker's result and the image loader open it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No file for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }

    /** content://media/VOLUME/TABLE/media[/ID]: the table, audio or images. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only the audio and images media tables are known, under any volume name alike; albums,
        // artists, playlists and other MediaStore paths throw.
        if ((path.size() != 3 && path.size() != 4) || !TABLES.contains(path.get(1)) || !path.get(2).equals("media")) {
            throw new IllegalArgumentException("Unknown URL: " + uri);
        }
        return path.get(1);
    }

    /** -1 for the table, else the row id. */
    private static long id(Uri uri) {
        table(uri);
        List<String> path = uri.getPathSegments();
        return path.size() == 4 ? Long.parseLong(path.get(3)) : -1;
    }

    private static String where(Uri uri, String selection) {
        long id = id(uri);
        if (id < 0) {
            return selection;
        }
        return "_id=" + id + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }
}
