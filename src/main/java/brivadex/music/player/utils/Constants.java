/*
 * Holds int arrays that are read by index, grouped under a name for each setting. Most arrays have
 * two entries. SPLASH_IMAGE has one and the two REMOVE_ADS arrays have four, so an index that is
 * valid for one array can be out of range for another. Every field is public static and not final,
 * so any class can replace an array or change its entries at run time, and all readers see the
 * change.
 */
package brivadex.music.player.utils;

/**
 * Design parameters
 */
public class Constants {
    public static int[] THEMES = new int[]{
            2131296380, 2131296381
    };
    /**
     * This array has only one entry, so reading index 1 throws ArrayIndexOutOfBoundsException,
     * unlike the two-entry arrays around it.
     */
    public static int[] SPLASH_IMAGE = new int[]{
            2130903066
    };
    public static int[] BACKGROUND_COLOR = new int[]{
            2131558420, 2131558419
    };
    /**
     * Both entries are equal, so the value read does not depend on the index; the same holds for
     * every array below whose two entries match.
     */
    public static int[] BACKGROUND_CARD_EQ_COLOR = new int[]{
            2131558443, 2131558443
    };
    public static int[] ACCENT_COLOR = new int[]{
            2131558449, 2131558450
    };
    public static int[] TEXT_COLOR = new int[]{
            2131558530, 2131558531
    };
    public static int[] TEXT_EQ_COLOR = new int[]{
            2131558532, 2131558532
    };
    public static int[] ACTIONBAR_COLOR = new int[]{
            2131558406, 2131558407
    };
    public static int[] POPUP_THEME = new int[]{
            2131296440, 2131296441
    };
    public static int [] DIALOG_THEME = new int[]{
            2131296432, 2131296433
    };
    /**
     * These entries are small values, unlike the large values in the other arrays, so they cannot
     * be swapped with a neighbouring array's entries.
     */
    public static int [] PROGRESS_DIALOG_THEME = new int[]{
            2, 3
    };
    public static int[] NAVIGATION_HEADER_IMAGE = new int[]{
            2130837785, 2130837785
    };
    public static int[] TOOLBAR_NO_ADS_IMAGE = new int[]{
            2130837789, 2130837789
    };
    /**
     * This holds the same value as SMALL_PLAY_IMAGE, but in a separate array, so changing an entry
     * here leaves that array unchanged.
     */
    public static int[] TOOLBAR_PLAY_IMAGE = new int[]{
            2130837658, 2130837658
    };
    /**
     * This holds the same value as FLOATING_BUTTON_IMAGE; the two arrays are separate objects and
     * must be changed together to stay equal.
     */
    public static int[] TOOLBAR_PLAYLIST_IMAGE = new int[]{
            2130837660, 2130837660
    };
    public static int[] TOOLBAR_DELETE_IMAGE = new int[]{
            2130837635, 2130837635
    };
    public static int[] MINI_PLAY_IMAGE = new int[]{
            2130837797, 2130837797
    };
    public static int[] MINI_PAUSE_IMAGE = new int[]{
            2130837794, 2130837794
    };
    public static int[] MINI_NEXT_IMAGE = new int[]{
            2130837787, 2130837787
    };
    public static int[] MINI_PREV_IMAGE = new int[]{
            2130837809, 2130837809
    };
    public static int[] MINI_CLOSE_IMAGE = new int[]{
            2130837601, 2130837601
    };
    public static int[] SMALL_PLAY_IMAGE = new int[]{
            2130837658, 2130837658
    };
    public static int[] SMALL_PAUSE_IMAGE = new int[]{
            2130837653, 2130837653
    };
    public static int[] SMALL_NEXT_IMAGE = new int[]{
            2130837680, 2130837680
    };
    public static int[] SMALL_PREV_IMAGE = new int[]{
            2130837681, 2130837681
    };
    public static int[] NO_COVER_IMAGE = new int[]{
            2130837791, 2130837791
    };
    public static int[] REPEAT_OFF_IMAGE = new int[]{
            2130837667, 2130837667
    };
    public static int[] REPEAT_ON_IMAGE = new int[]{
            2130837668, 2130837668
    };
    public static int[] REPEAT_ONE_IMAGE = new int[]{
            2130837669, 2130837669
    };
    public static int[] SHUFFLE_OFF_IMAGE = new int[]{
            2130837675, 2130837675
    };
    /**
     * Unlike SHUFFLE_OFF_IMAGE, the two entries here differ, so only the on state gives a
     * different value for index 0 and index 1.
     */
    public static int[] SHUFFLE_ON_IMAGE = new int[]{
            2130837676, 2130837677
    };
    public static int[] PLAY_IMAGE = new int[]{
            2130837655, 2130837656
    };
    public static int[] PAUSE_IMAGE = new int[]{
            2130837651, 2130837652
    };
    public static int[] NEXT_IMAGE = new int[]{
            2130837647, 2130837648
    };
    public static int[] PREV_IMAGE = new int[]{
            2130837626, 2130837627
    };
    public static int[] PAUSE_INTERACTIVE_IMAGE = new int[]{
            2130837793, 2130837793
    };
    public static int[] NEXT_INTERACTIVE_IMAGE = new int[]{
            2130837788, 2130837788
    };
    public static int[] PREV_INTERACTIVE_IMAGE = new int[]{
            2130837810, 2130837810
    };
    public static int[] EQUALIZER_IMAGE = new int[]{
            2130837637, 2130837637
    };
    public static int[] PLAYLIST_IMAGE = new int[]{
            2130837639, 2130837639
    };
    public static int[] STAR_IMAGE = new int[]{
            2130837833, 2130837833
    };
    public static int[] BACK_EQ_IMAGE = new int[]{
            2130837657, 2130837657
    };
    public static int[] SHARE_EQ_IMAGE = new int[]{
            2130837674, 2130837674
    };
    public static int[] ALBUM_IMAGE = new int[]{
            2130837619, 2130837620
    };
    public static int[] CHECKED_IMAGE = new int[]{
            2130837629, 2130837630
    };
    public static int[] MORE_POPUP_IMAGE = new int[]{
            2130837645, 2130837642
    };
    public static int[] FLOATING_BUTTON_IMAGE = new int[]{
            2130837660, 2130837660
    };
    public static int[] DOWNLOAD_IMAGE = new int[]{
            2130837604, 2130837606
    };
    public static int[] SONG_BORDER_DRAWABLE = new int[]{
            2130837829, 2130837830
    };
    public static int[] EQUALIZER_ANIMATION_DRAWABLE = new int[]{
            2130837609, 2130837609
    };
    public static int[] SEEK_BAR_THUMB = new int[]{
            2130837819, 2130837819
    };
    /**
     * This array and REMOVE_ADS_CARD_VIEW_COLOR both have four entries and are meant to be read
     * with the same index, so keep their lengths equal when adding or removing entries.
     */
    public static int[] REMOVE_ADS_HEADER_COLOR = new int[]{
            2131558508, 2131558509, 2131558510, 2131558511
    };
    public static int[] REMOVE_ADS_CARD_VIEW_COLOR = new int[]{
            2131558512, 2131558513, 2131558514, 2131558515
    };
    public static int[] NAVIGATION_MUSIC_IMAGE = new int[]{
            2130903056, 2130903057
    };
    public static int[] NAVIGATION_PLAYLIST_IMAGE = new int[]{
            2130903058, 2130903059
    };
    public static int[] NAVIGATION_RECENT_IMAGE = new int[]{
            2130903060, 2130903061
    };
    public static int[] NAVIGATION_GAME_IMAGE = new int[]{
            2130903044, 2130903045
    };
    public static int[] NAVIGATION_SUPPORT_IMAGE = new int[]{
            2130903067, 2130903068
    };
    public static int[] NAVIGATION_SETTINGS_IMAGE = new int[]{
            2130903062, 2130903063
    };
    public static int[] NAVIGATION_SHARE_IMAGE = new int[]{
            2130903064, 2130903065
    };
    public static int[] NAVIGATION_LINE = new int[]{
            2130968648, 2130968648
    };
}
