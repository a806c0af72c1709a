/*
 * Checks the first screen after launch: the songs list built from the device's files, and the
 * starting state of the player panel.
 */
package brivadex.music.player;

import static org.junit.Assert.assertEquals;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.widgets.SlidingLayout;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheDeviceSongsInMyMusic() {
        MainActivity activity = Screen.launch();

        android.support.v7.widget.RecyclerView songs = Screen.list(activity, SongFilesAdapter.class);
        // The four device songs must appear in exactly this order, with their artists matching row
        // by row. For example, the last two rows both belong to The Lanterns.
        assertEquals(Arrays.asList("Blue Hour", "Slow Walk", "Morning Drive", "Night Shift"),
                Screen.column(songs, R.id.songName));
        assertEquals(Arrays.asList("Mira Castell", "Oscar Penn", "The Lanterns", "The Lanterns"),
                Screen.column(songs, R.id.artist));
        // The panel state is read from the SlidingLayout at sliding_layout, and the player panel
        // must start collapsed.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED,
                ((SlidingLayout) activity.findViewById(R.id.sliding_layout)).getPanelState());
    }
}
