/*
 * Shows a mini player bar inside a sliding panel that follows the app's playback service. When the
 * window becomes visible, it registers itself as the service's slide listener and sizes the panel.
 * If a sound is loaded, the panel gets its full height and matching bottom padding; otherwise it
 * collapses to zero. The service's callbacks then refresh the progress spinner, play/pause icon
 * and title/artist text, each posted to the view's UI thread queue. The static isStarted flag
 * gates the button clicks, and a single static SongUpdated listener is told after each metadata
 * update.
 */
package brivadex.music.player.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.fragments.MediaPlayerFragment;
import brivadex.music.player.interfaces.MediaPlayerListener;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;

public class SlidingLayout extends SlidingUpPanelLayout implements View.OnClickListener, MediaPlayerListener {

    /**
     * Converted to whole pixels and used both as the panel height and as mainLayout's bottom
     * padding, so content is not hidden behind the bar.
     */
    private final int DEFAULT_PANEL_HEIGHT = (int) getResources().getDimension(R.dimen.panel_height);
    /**
     * Static, so it is shared by every instance; clicks do nothing until a loaded sound or
     * prepare() sets it true.
     */
    private static boolean isStarted = false;
    private static SongUpdated songUpdated;

    /**
     * Read once per instance and used as an index into the Constants theme arrays, so a later
     * theme change shows only in a new instance.
     */
    int numberTheme = JustMusicApplication.getNumberTheme();

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onWindowVisibilityChanged(int visibility){
        super.onWindowVisibilityChanged(visibility);
        if (visibility==View.VISIBLE) {
            // With no service, nothing is registered or sized and the buttons get no click
            // listener.
            if (JustMusicApplication.getSevice() != null) {
                JustMusicApplication.getSevice().setSlideListener(this);
                if (JustMusicApplication.getSevice().getCurrentSound() != null) {
                    setPanelHeight(DEFAULT_PANEL_HEIGHT);
                    findViewById(R.id.mainLayout).setPadding(0, 0, 0, DEFAULT_PANEL_HEIGHT);
                    setTitleArtist();
                    setPanelHeight(DEFAULT_PANEL_HEIGHT);
                    findViewById(R.id.mainLayout).setPadding(0, 0, 0, DEFAULT_PANEL_HEIGHT);
                    isStarted = true;
                } else {
                    // No current sound: the panel and its padding shrink to zero and the panel
                    // collapses.
                    setPanelHeight(0);
                    findViewById(R.id.mainLayout).setPadding(0, 0, 0, 0);
                    setPanelState(PanelState.COLLAPSED);
                    isStarted = false;
                }

                if (SharedHelper.getSharedPreferences() != null) {

                    findViewById(R.id.top).setBackgroundColor(getResources().getColor(Constants.ACTIONBAR_COLOR[numberTheme]));
                }

                // The icon shows the action a tap will take: play while paused, pause while
                // playing.
                if (!JustMusicApplication.getSevice().isPlaying()) {
                    findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PLAY_IMAGE[numberTheme]);
                } else {
                    findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PAUSE_IMAGE[numberTheme]);
                }
                findViewById(R.id.playMini).setOnClickListener(this);
                findViewById(R.id.nextMini).setOnClickListener(this);
            }
        }
    }

    @Override
    public void onTrackChanged(){
        // Posted so the view changes run on the UI thread queue.
        post(new Runnable() {
            @Override
            public void run() {

                // The spinner stays visible until prepare() hides it.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                if (!JustMusicApplication.getSevice().isPlaying()) {
                    findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PLAY_IMAGE[numberTheme]);
                } else {
                    findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PAUSE_IMAGE[numberTheme]);
                }
                setTitleArtist();
            }
        });
    }

    @Override
    public void onStateChanged(){
        post(new Runnable() {
            @Override
            public void run() {
                if (!JustMusicApplication.getSevice().isPlaying()) {
                    findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PLAY_IMAGE[numberTheme]);
                } else {
                    findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PAUSE_IMAGE[numberTheme]);
                    // Titles are refreshed only on the playing branch; on pause the text is left
                    // as is.
                    setTitleArtist();
                }
            }
        });
    }

    @Override
    public void prepare(){
        post(new Runnable() {
            @Override
            public void run() {
                // Playback is ready, so the spinner goes and the bar is shown at full height.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                setPanelHeight(DEFAULT_PANEL_HEIGHT);
                findViewById(R.id.mainLayout).setPadding(0,0,0,DEFAULT_PANEL_HEIGHT);
                isStarted = true;
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Taps before a sound is loaded or prepared are ignored.
        if (isStarted) {

            switch (v.getId()){
                case R.id.playMini:
                    // The icon is flipped right away instead of waiting for onStateChanged to
                    // report it.
                    if (JustMusicApplication.getSevice().isPlaying()) {
                        JustMusicApplication.getSevice().pause(true);

                        findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PLAY_IMAGE[numberTheme]);
                    } else {
                        JustMusicApplication.getSevice().startPlay();
                        findViewById(R.id.playMini).setBackgroundResource(Constants.MINI_PAUSE_IMAGE[numberTheme]);
                    }
                    break;
                case R.id.nextMini:
                    JustMusicApplication.getSevice().next();
                    break;
            }
        }
    }

    @Override
    public void init() {
        post(new Runnable() {
            @Override
            public void run() {
                // Shows the bar with a spinner and the last known title before prepare() finishes.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                setTitleArtist();

                setPanelHeight(DEFAULT_PANEL_HEIGHT);
                findViewById(R.id.mainLayout).setPadding(0, 0, 0, DEFAULT_PANEL_HEIGHT);
            }
        });
    }

    private void setTitleArtist() {

        // Reads static fields of MediaPlayerFragment; a null leaves the previous text in place.
        if (MediaPlayerFragment.track != null) {
            ((TextView) findViewById(R.id.nameSong)).setText(MediaPlayerFragment.track);
        }
        if (MediaPlayerFragment.artist != null) {
            ((TextView) findViewById(R.id.artistSong)).setText(MediaPlayerFragment.artist);
        }
    }


    @Override
    public void metadataUpdated(final String title, final String artist) {
        post(new Runnable() {
            @Override
            public void run() {
                // Null or empty metadata keeps the text already shown, e.g. a stream that sends
                // only a title keeps the old artist.
                if(!TextUtils.isEmpty(title)) {
                    ((TextView) findViewById(R.id.nameSong)).setText(title);
                }

                if(!TextUtils.isEmpty(artist)) {
                    ((TextView) findViewById(R.id.artistSong)).setText(artist);
                }

                // Notified after every update, even when both strings were empty and nothing
                // changed.
                if (songUpdated != null) {
                    songUpdated.songUpdated();
                }
            }
        });
    }

    /**
     * Only one listener is held; a new call replaces it, and null turns notification off.
     */
    public static void setSongUpdatedListener(SongUpdated listener) {
        songUpdated = listener;
    }

    /**
     * Callback fired after the bar's title and artist have been updated from new metadata.
     */
    public interface SongUpdated {

        public void songUpdated();
    }
}
