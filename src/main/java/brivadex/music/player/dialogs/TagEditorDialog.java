/*
 * Edits the tags of the sound the player service is currently playing: getView reads its title,
 * artist, album, year and track number with MediaMetadataRetriever into edit fields, and save
 * writes the edited values back into the file with jaudiotagger. save depends on the file and
 * fields set by getView, so getView must run first. After a successful write, the database row and
 * the service's lock-screen metadata are updated with the new title, artist and album.
 */
package brivadex.music.player.dialogs;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.mediaplayer.MusicPlayerHelper;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class TagEditorDialog {

    private EditText title, artist, album, year, trackN;
    private File src;

    /**
     * Failures from the service lookup or setDataSource propagate to the caller through throws
     * Exception, and no view is returned then.
     */
    public View getView(Context context) throws Exception {
        View v = View.inflate(context, R.layout.tag_editor_dialog, null);
        Sound sound = JustMusicApplication.getSevice().getCurrentSound();
        src = new File(sound.getUrl());

        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        metaRetriver.setDataSource(sound.getUrl());
        metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        String artistName = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String albumName = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String songTitle = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String trackNumber = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        String yearString = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);


        title = (EditText) v.findViewById(R.id.title);
        artist = (EditText) v.findViewById(R.id.artist);
        album = (EditText) v.findViewById(R.id.album);
        year = (EditText) v.findViewById(R.id.year);
        trackN = (EditText) v.findViewById(R.id.trackN);


        // An empty or missing value leaves the field as the layout defines it rather than writing
        // null text.
        if (!TextUtils.isEmpty(songTitle)) {
            title.setText(songTitle);
        }
        if (!TextUtils.isEmpty(artistName)) {
            artist.setText(artistName);
        }
        if (!TextUtils.isEmpty(albumName)) {
            album.setText(albumName);
        }
        if (!TextUtils.isEmpty(yearString)) {
            year.setText(yearString);
        }
        if (!TextUtils.isEmpty(trackNumber)) {
            trackN.setText(trackNumber);
        }

        metaRetriver.release();

        return v;
    }

    public void save(Context context) {
        String newTitle = title.getText().toString();
        String newAlbum = album.getText().toString();
        String newArtist = artist.getText().toString();

        try {
            AudioFile audioFile = AudioFileIO.read(src);
            Tag tag = audioFile.getTag();
            tag.setField(FieldKey.ARTIST, newArtist);
            tag.setField(FieldKey.TITLE, newTitle);
            tag.setField(FieldKey.ALBUM, newAlbum);
            // Year is always written, even when empty, while track is set only when non-empty, so
            // clearing the track field keeps the old track tag.
            tag.setField(FieldKey.YEAR, year.getText().toString());

            if (!TextUtils.isEmpty(trackN.getText().toString())) {
                tag.setField(FieldKey.TRACK, trackN.getText().toString());
            }

            // The database and service updates sit after the write in the same try, so they run
            // only once the file was written; any failure shows the error toast instead.
            AudioFileIO.write(audioFile);

            //update SQL info
            MusicPlayerHelper.soundUpdate(src.getAbsolutePath(), newAlbum, newTitle, newArtist);
            //update metadata on lock screen
            JustMusicApplication.getSevice().metadataUpdated(newTitle, newArtist);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
