package brivadex.music.player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Stands in for what a phone's audio effects report where Robolectric's report nothing: the
 * equalizer's band level range (Robolectric's is 0..0) and the visualizer's capture size range
 * (Robolectric's native call gives none). The values are the ones phones commonly report.
 */
final class PhoneEffects {
    private PhoneEffects() {
    }

    /** Five bands from -1500 to 1500 millibels. */
    @Implements(android.media.audiofx.Equalizer.class)
    public static class Equalizer extends ShadowEqualizer {
        static final short MIN = -1500;
        static final short MAX = 1500;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer range = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                    .putInt(0, android.media.audiofx.Equalizer.PARAM_LEVEL_RANGE);
            if (parameter.equals(range)) {
                return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(0, MIN).putShort(2, MAX));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    /** Captures of 128 to 1024 bytes. */
    @Implements(android.media.audiofx.Visualizer.class)
    public static class Visualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }
}
