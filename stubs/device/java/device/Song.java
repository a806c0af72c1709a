// Stands in for the phone's media scanner: what it reads from one audio file's header and tags.
package device;

import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Song {
    private static final Logger LOG = Logger.getLogger("org.jaudiotagger");

    static {
        LOG.setLevel(Level.WARNING);
    }

    final File file;
    final String title;
    final String artist;
    final String album;
    final String year;
    final String track;
    final String mime;
    final long duration;
    final int bitRate;
    final int sampleRate;
    final int channels;

    private Song(File file, AudioHeader header, Tag tag) {
        this.file = file;
        String name = file.getName();
        title = or(field(tag, FieldKey.TITLE), name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        artist = or(field(tag, FieldKey.ARTIST), MediaStore.UNKNOWN_STRING);
        album = or(field(tag, FieldKey.ALBUM), MediaStore.UNKNOWN_STRING);
        year = field(tag, FieldKey.YEAR);
        track = field(tag, FieldKey.TRACK);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        mime = ext.equals("mp3") ? "audio/mpeg" : ext.equals("m4a") ? "audio/mp4" : "audio/" + ext;
        // Only MP3 headers give a fractional length here; other formats count whole seconds, so a
        // 3.7 s file reports 3000 ms instead of 3700.
        duration = header instanceof MP3AudioHeader
                ? Math.round(((MP3AudioHeader) header).getPreciseTrackLength() * 1000)
                : header.getTrackLength() * 1000L;
        bitRate = (int) header.getBitRateAsNumber() * 1000;
        sampleRate = header.getSampleRateAsNumber();
        channels = header.getChannels().matches("\\d+") ? Integer.parseInt(header.getChannels())
                : header.getChannels().equalsIgnoreCase("Mono") ? 1 : 2;
    }

    /** The file as the scanner sees it, or null when it is missing or not audio. */
    static Song read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            AudioFile audio = AudioFileIO.read(file);
            return new Song(file, audio.getAudioHeader(), audio.getTag());
        } catch (Exception e) {
            return null;
        }
    }

    /** The leading number of a tag such as "3" or "3/12", or null. */
    static Integer number(String text) {
        String digits = text == null ? "" : text.replaceFirst("^\\s*(\\d*).*$", "$1");
        return digits.isEmpty() ? null : Integer.valueOf(digits);
    }

    private static String field(Tag tag, FieldKey key) {
        try {
            String value = tag == null ? null : tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    private static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
