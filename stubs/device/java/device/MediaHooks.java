// Stands in for the phone's media framework: what MediaPlayer, MediaMetadataRetriever and MediaExtractor find in the song files.
package device;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MediaHooks {
    private static final Set<String> tracks = new HashSet<>();

    private MediaHooks() {
    }

    static void install(List<File> files) {
        tracks.clear();
        // A player opened on a file descriptor (new FileInputStream(file).getFD()) finds the file's path.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String path = offset == 0 ? path(fd) : null;
            return path != null ? path : fd + "@" + offset;
        });
        // Any readable audio file plays for its own length; anything else fails in setDataSource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Song song = Song.read(new File((String) ReflectionHelpers.getField(source, "dataSource")));
            return song == null ? null : new ShadowMediaPlayer.MediaInfo((int) song.duration, 0);
        });
        for (File file : files) {
            add(file);
        }
    }

    /** Publishes (again) what the retriever and the extractor read from this file, e.g. after its tags were rewritten. */
    static void add(File file) {
        Song song = Song.read(file);
        if (song == null) {
            return;
        }
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, song.title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, song.artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, song.album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, song.year);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, song.track);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(song.duration));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(song.bitRate));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, String.valueOf(song.sampleRate));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, song.mime);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        if (tracks.add(path)) {
            MediaFormat format = MediaFormat.createAudioFormat(song.mime, song.sampleRate, song.channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, song.bitRate);
            format.setLong(MediaFormat.KEY_DURATION, song.duration * 1000);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
        }
    }

    /** The path an open descriptor refers to, read from /proc (the JDK keeps the number private). */
    private static String path(FileDescriptor fd) {
        try {
            Class<?> type = Class.forName("sun.misc.Unsafe");
            Field field = type.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            Object offset = type.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, FileDescriptor.class.getDeclaredField("fd"));
            Object number = type.getMethod("getInt", Object.class, long.class).invoke(unsafe, fd, offset);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
