/*
 * Helpers that drive the app's screens in Robolectric tests and read back what the player service
 * and the player views show. A test usually starts with playFromSongs, which launches the app,
 * clicks a song row and waits through waitFor until the service reports that title playing. The
 * gesture helpers build MotionEvents that share one down time and dispatch them straight to the
 * sliding panel or a seek bar, then let Screen settle. Panel gestures use coordinates relative to
 * the panel, which is why nameOnPanel subtracts the panel's window origin. Page lookups go through
 * the child fragments of the player screen fragment.
 */
package brivadex.music.player;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.List;

import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.SongFilesAdapter;
import brivadex.music.player.fragments.EqualizerFragment;
import brivadex.music.player.fragments.MediaPlayerFragment;
import brivadex.music.player.mediaplayer.MediaPlayerService;
import brivadex.music.player.widgets.SlidingLayout;

/** Steps the player tests share: start a song from My Music, open the panel, touch and read the player. */
final class PlayerSteps {
    /**
     * Only static helpers; never instantiated.
     */
    private PlayerSteps() {
    }

    static MediaPlayerService service() {
        return JustMusicApplication.getSevice();
    }

    /**
     * Reads the title of whatever sound the service holds as current, whether it is playing or
     * paused.
     */
    static String playing() {
        return service().getCurrentSound().getTitle();
    }

    /** Launches the app and taps the song's row in My Music's Songs list; returns once it plays. */
    static MainActivity playFromSongs(String title) {
        MainActivity activity = Screen.launch();
        Screen.row(Screen.list(activity, SongFilesAdapter.class), R.id.songName, title).performClick();
        waitFor(title);
        return activity;
    }

    static void waitFor(String title) {
        // Both conditions must hold, so neither a paused service nor the previous song still
        // reported as current ends the wait; the UI then gets another 200 ms.
        Screen.until(title + " playing", () -> service().isPlaying() && title.equals(playing()));
        Screen.idle(200);
    }

    static SlidingLayout panel(MainActivity activity) {
        return (SlidingLayout) activity.findViewById(R.id.sliding_layout);
    }

    /** A finger down and up on the mini-player's song name. */
    static PanelState tapMiniPlayer(MainActivity activity) {
        // The point is in panel coordinates because the events go to the panel's
        // dispatchTouchEvent, not to the name view.
        float[] at = nameOnPanel(activity);
        // DOWN and UP carry the same down time so they read as one gesture, here a tap with no
        // movement.
        long down = SystemClock.uptimeMillis();
        touch(panel(activity), down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(panel(activity), down, MotionEvent.ACTION_UP, at[0], at[1]);
        return Screen.settle(activity);
    }

    /** A finger drawn on the panel from the mini-player's song name to toY. */
    static PanelState dragMiniPlayer(MainActivity activity, float toY) {
        float[] at = nameOnPanel(activity);
        return drag(activity, at[0], at[1], toY);
    }

    /**
     * Ten MOVE events 10 ms apart cover the distance in equal steps; for example fromY 30 and toY
     * 790 gives 106, 182, 258 and so on up to 790, so the last MOVE already lands on toY before
     * the UP.
     */
    static PanelState drag(MainActivity activity, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(panel(activity), down, MotionEvent.ACTION_DOWN, x, fromY);
        for (int i = 1; i <= 10; i++) {
            Screen.idle(10);
            touch(panel(activity), down, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10);
        }
        touch(panel(activity), down, MotionEvent.ACTION_UP, x, toY);
        return Screen.settle(activity);
    }

    /**
     * Centre of the song name, relative to the panel: name at window (100, 900), panel at (0, 800)
     * and a 200 by 40 name give (200, 120).
     */
    private static float[] nameOnPanel(MainActivity activity) {
        View name = activity.findViewById(R.id.nameSong);
        int[] at = new int[2];
        int[] origin = new int[2];
        name.getLocationInWindow(at);
        panel(activity).getLocationInWindow(origin);
        return new float[]{at[0] - origin[0] + name.getWidth() / 2f, at[1] - origin[1] + name.getHeight() / 2f};
    }

    /**
     * The navigation button is found as the first ImageButton child of the player's toolbar; if
     * there is none the step fails with an AssertionError.
     */
    static void playerBackArrow(MainActivity activity) {
        Toolbar toolbar = (Toolbar) player(activity).findViewById(R.id.my_awesome_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("the player's toolbar has no back arrow");
    }

    /** A finger put down on the seek bar at this fraction of its track and lifted. */
    static void touchBar(SeekBar bar, float fraction) {
        // The fraction is taken along the track between the paddings: width 500, padding 20 on
        // each side and fraction 10/15 give x = 20 + 460 × 2/3 ≈ 326.7, touched at half the bar's
        // height.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long down = SystemClock.uptimeMillis();
        touch(bar, down, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, down, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        Screen.idle(100);
    }

    /**
     * Each event is stamped with the current time, has meta state 0 and is recycled once
     * dispatched.
     */
    private static void touch(View target, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    static View player(MainActivity activity) {
        return page(activity, MediaPlayerFragment.class).getView();
    }

    static EqualizerFragment equalizer(MainActivity activity) {
        return (EqualizerFragment) page(activity, EqualizerFragment.class);
    }

    /**
     * Returns the first child page of the player screen fragment that is an instance of type;
     * fails with an AssertionError when none matches.
     */
    private static Fragment page(MainActivity activity, Class<?> type) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.playerScreenFragment);
        for (Fragment page : screen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id in each row of the list, laid out first. */
    static List<String> rows(ViewGroup list, int id) {
        // Measured exactly 600 wide and at most 2000 high, then laid out, so the list creates its
        // row views; an adapter-backed list such as a ListView reads only the rows that fit into
        // that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }
}
