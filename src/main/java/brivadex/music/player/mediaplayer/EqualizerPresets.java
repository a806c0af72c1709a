/*
 * Maps a preset index to a hard-coded row of five band levels. Each call builds a new array.
 * Indexes 0 through 9 each fill it from their own case. Any other index matches no case and
 * returns the array's default zeros. That includes 10, the default that
 * SharedPreferences.getEqualizerPreset returns when no preset is stored.
 */
package brivadex.music.player.mediaplayer;

public class EqualizerPresets {

    /**
     * Callers get their own array, so changing it has no effect on later lookups. Values in the
     * table range from 43 to 80.
     */
    public static int[] getPresetBandLevel(int index) {
        // Five slots, matching the five BAND_LEVEL keys that SharedPreferences stores one by one.
        int[] bandLevels = new int[5];

        switch (index) {
            case 0:
                bandLevels[0] = 60;
                bandLevels[1] = 50;
                bandLevels[2] = 50;
                bandLevels[3] = 50;
                bandLevels[4] = 60;
                break;
            case 1:
                bandLevels[0] = 67;
                bandLevels[1] = 60;
                bandLevels[2] = 43;
                bandLevels[3] = 63;
                bandLevels[4] = 63;
                break;
            case 2:
                bandLevels[0] = 70;
                bandLevels[1] = 50;
                bandLevels[2] = 57;
                bandLevels[3] = 63;
                bandLevels[4] = 53;
                break;
            case 3:
                // Flat row: every band is 50, which is also the value each SharedPreferences band
                // getter returns when nothing is saved.
                bandLevels[0] = 50;
                bandLevels[1] = 50;
                bandLevels[2] = 50;
                bandLevels[3] = 50;
                bandLevels[4] = 50;
                break;
            case 4:
                bandLevels[0] = 60;
                bandLevels[1] = 50;
                bandLevels[2] = 50;
                bandLevels[3] = 57;
                bandLevels[4] = 47;
                break;
            case 5:
                bandLevels[0] = 63;
                bandLevels[1] = 53;
                bandLevels[2] = 80;
                bandLevels[3] = 60;
                bandLevels[4] = 50;
                break;
            case 6:
                bandLevels[0] = 67;
                bandLevels[1] = 60;
                bandLevels[2] = 50;
                bandLevels[3] = 53;
                bandLevels[4] = 60;
                break;
            case 7:
                bandLevels[0] = 63;
                bandLevels[1] = 57;
                bandLevels[2] = 43;
                bandLevels[3] = 57;
                bandLevels[4] = 67;
                break;
            case 8:
                bandLevels[0] = 67;
                bandLevels[1] = 60;
                bandLevels[2] = 47;
                bandLevels[3] = 60;
                bandLevels[4] = 67;
                break;
            case 9:
                // This row holds exactly the same five values as case 2.
                bandLevels[0] = 70;
                bandLevels[1] = 50;
                bandLevels[2] = 57;
                bandLevels[3] = 63;
                bandLevels[4] = 53;
                break;
        }
        // Reached for every index, including unmatched ones, which return the zeros.
        return bandLevels;
    }
}
