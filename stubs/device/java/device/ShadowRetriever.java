// Stands in for the phone's MediaMetadataRetriever native code where Robolectric has no hook: the embedded picture of the file.
package device;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.datatype.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowRetriever extends ShadowMediaMetadataRetriever {

    /**
     * The pictureType argument is ignored; the first artwork in the file's tag comes back whatever
     * type was asked.
     */
    @Implementation
    protected byte[] getEmbeddedPicture(int pictureType) {
        Object source = ReflectionHelpers.getField(this, "dataSource");
        try {
            File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            Artwork artwork = AudioFileIO.read(file).getTag().getFirstArtwork();
            return artwork == null ? null : artwork.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }
}
