/*
 * Robolectric tests that play a song, open the equalizer page and compare the controls with what
 * the service's equalizer, bass boost and virtualizer apply. Band bars hold percentages of the
 * device range, so a bar at p gives -1500 + 3000 * p / 100 millibels. Native graphics mode lets
 * the waveform check read real pixels, and recreating the activity checks that every setting
 * returns.
 */
package brivadex.music.player;

import static brivadex.music.player.PlayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.mediaplayer.EqualizerPresets;
import brivadex.music.player.widgets.VisualizerView;

/** Job 22: the equalizer page, on a phone whose bands run from -1500 to 1500 millibels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EqualizerTest {
    /**
     * The five band bars in the order bars() reads them, compared against bands 0 to 4 from
     * levels().
     */
    private static final int[] BANDS = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5};

    @Test
    public void job22_presetsBandsSwitchEffectsAndWaveform() {
        MainActivity activity = playFromSongs("Blue Hour");
        View page = openEqualizer(activity);
        Spinner presets = (Spinner) page.findViewById(R.id.equalizer_spinner);
        page.findViewById(R.id.switch1).performClick();
        choose(presets, "Rock");
        // Rock's bars 70, 50, 57, 63, 53 give these millibels; for example 57 gives -1500 + 1710 =
        // 210.
        assertEquals(Arrays.asList(600, 0, 210, 390, 90), levels());
        assertEquals(Arrays.asList(70, 50, 57, 63, 53), bars(page));

        // Moving a band by hand switches the spinner to User settings; 80 % gives -1500 + 2400 =
        // 900 millibels on band 1.
        touchBar((SeekBar) page.findViewById(R.id.seekBar2), 0.8f);
        Screen.idle(100);
        assertEquals("User settings", presets.getSelectedItem());
        assertEquals(Arrays.asList(70, 80, 57, 63, 53), bars(page));
        assertEquals(Arrays.asList(600, 900, 210, 390, 90), levels());

        // Switching off flattens every band to 0 and disables the bars; switching back on restores
        // the hand-set levels.
        page.findViewById(R.id.switch1).performClick();
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), levels());
        assertFalse(page.findViewById(R.id.seekBar2).isEnabled());
        page.findViewById(R.id.switch1).performClick();
        assertEquals(Arrays.asList(600, 900, 210, 390, 90), levels());

        // Bars 6 and 7 drive bass boost and virtualizer; the strength is the bar's position times
        // ten, 40 giving 400 and 70 giving 700.
        touchBar((SeekBar) page.findViewById(R.id.seekBar6), 0.4f);
        touchBar((SeekBar) page.findViewById(R.id.seekBar7), 0.7f);
        assertTrue(service().getBassBoost().getEnabled());
        assertEquals(400, service().getBassBoost().getRoundedStrength());
        assertTrue(service().getVirtualizer().getEnabled());
        assertEquals(700, service().getVirtualizer().getRoundedStrength());

        // The waveform view draws the capture: silence (128) along the middle, a louder half off it.
        Visualizer visualizer = ReflectionHelpers.getField(equalizer(activity), "visualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    // Samples of 128 sit on the middle row and samples of 192 a quarter of the
                    // height below it, as VisualizerView maps them.
                    waveform[i] = (byte) (i < waveform.length / 2 ? 128 : 192);
                }
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        View wave = ((ViewGroup) page.findViewById(R.id.layout)).getChildAt(0);
        assertTrue(wave instanceof VisualizerView);
        Bitmap drawn = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(drawn));
        int h = wave.getHeight();
        // A quarter of the width falls in the first half of the capture, three quarters in the
        // second; each painted pixel in those columns must be within 2 rows of the expected line.
        assertNear(h / 2, painted(drawn, wave.getWidth() / 4));
        assertNear(h / 2 + h / 4, painted(drawn, wave.getWidth() * 3 / 4));

        // Turning the phone builds the page again from what was kept.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.playerScreenFragment);
        // After recreate, the spinner, switch, all seven bars and the service's levels and
        // strengths must match what was set before.
        activity.recreate();
        Screen.idle(500);
        page = equalizer((MainActivity) screen.getActivity()).getView();
        assertEquals("User settings", ((Spinner) page.findViewById(R.id.equalizer_spinner)).getSelectedItem());
        assertTrue(((CompoundButton) page.findViewById(R.id.switch1)).isChecked());
        assertEquals(Arrays.asList(70, 80, 57, 63, 53), bars(page));
        assertEquals(40, ((SeekBar) page.findViewById(R.id.seekBar6)).getProgress());
        assertEquals(70, ((SeekBar) page.findViewById(R.id.seekBar7)).getProgress());
        assertEquals(Arrays.asList(600, 900, 210, 390, 90), levels());
        assertEquals(400, service().getBassBoost().getRoundedStrength());
        assertEquals(700, service().getVirtualizer().getRoundedStrength());
    }

    /**
     * Starts from the first-run off state and picks each preset by name; a name's position in this
     * list must equal the preset's index in EqualizerPresets, since expected levels are read by
     * that index.
     */
    @Test
    public void eachPresetSetsItsBandsOnTheDeviceRangeAndOffIsFlat() {
        MainActivity activity = playFromSongs("Blue Hour");
        // Off (the first start's state): every band in the middle of the range.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), levels());
        View page = openEqualizer(activity);
        Spinner presets = (Spinner) page.findViewById(R.id.equalizer_spinner);
        page.findViewById(R.id.switch1).performClick();
        List<String> names = Arrays.asList("Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock");
        for (int preset = 0; preset < names.size(); preset++) {
            choose(presets, names.get(preset));
            List<Integer> percent = new ArrayList<>();
            List<Integer> millibels = new ArrayList<>();
            for (int level : EqualizerPresets.getPresetBandLevel(preset)) {
                percent.add(level);
                // Multiplying before dividing keeps whole percentages exact in integer maths: 60
                // gives -1500 + 1800 = 300.
                millibels.add(-1500 + 3000 * level / 100);
            }
            assertEquals(names.get(preset), percent, bars(page));
            assertEquals(names.get(preset), millibels, levels());
        }
        choose(presets, "Normal");
        // By the same formula these are bars of 60, 50, 50, 50 and 60.
        assertEquals(Arrays.asList(300, 0, 0, 0, 300), levels());
    }

    /**
     * Opens the player through the mini-player, taps its equalizer button and requires page 1 of
     * the player's pager before returning that page's view.
     */
    private static View openEqualizer(MainActivity activity) {
        tapMiniPlayer(activity);
        player(activity).findViewById(R.id.equalizer_media_player).performClick();
        Screen.idle(200);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.musicPager)).getCurrentItem());
        return equalizer(activity).getView();
    }

    /**
     * Selects the first spinner entry equal to the name, then waits 100 ms through Screen.idle; an
     * unknown name fails the test.
     */
    private static void choose(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                Screen.idle(100);
                return;
            }
        }
        throw new AssertionError("no preset " + name);
    }

    /** The band levels the service's equalizer applies, in millibels. */
    private static List<Integer> levels() {
        List<Integer> levels = new ArrayList<>();
        // Bands 0 to 4 only, one for each bar on the page.
        for (short band = 0; band < 5; band++) {
            levels.add((int) service().getEqualizer().getBandLevel(band));
        }
        return levels;
    }

    private static List<Integer> bars(View page) {
        List<Integer> bars = new ArrayList<>();
        for (int id : BANDS) {
            bars.add(((SeekBar) page.findViewById(id)).getProgress());
        }
        return bars;
    }

    /** The rows painted in column x. */
    private static List<Integer> painted(Bitmap bitmap, int x) {
        List<Integer> rows = new ArrayList<>();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Any non-transparent pixel counts, since the bitmap starts fully transparent.
            if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                rows.add(y);
            }
        }
        return rows;
    }

    /**
     * An empty column fails as well, so a line that was never drawn cannot pass.
     */
    private static void assertNear(int y, List<Integer> rows) {
        assertFalse(rows.isEmpty());
        for (int row : rows) {
            assertTrue(rows + " not at " + y, Math.abs(row - y) <= 2);
        }
    }
}
