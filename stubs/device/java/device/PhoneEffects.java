// Stands in for the phone's audio effects where Robolectric reports nothing: the equalizer's band level range and the visualizer's capture sizes.
package device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Robolectric's equalizer has the band level range 0..0 and its visualizer's native call gives no
 * capture size range; these report what phones commonly do. robolectric.properties installs them.
 */
public final class PhoneEffects {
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
