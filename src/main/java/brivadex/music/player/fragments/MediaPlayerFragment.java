/*
 * Drives the full-screen player screen for the playback service returned by
 * JustMusicApplication.getSevice(). It inflates a themed layout, wires the transport buttons, seek
 * bar and toolbar actions, and mirrors the service's current sound, repeat mode and shuffle state
 * into the views. The service reports back through the MediaPlayerListener methods and buffering
 * updates; prepare, onTrackChanged and onStateChanged post their work through runOnUiThread.
 * Covers come from a sound's stored URL, from art embedded in local files (sound id 0), or from a
 * COVER search whose first hit is shared in the static imageUrl/imagePosition pair and saved to
 * the database. Several fields are static, the root view among them, so the static helpers act on
 * whichever instance inflated its layout last.
 */
package brivadex.music.player.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.inappertising.ads.views.BannerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.adapters.TrackListDialogAdapter;
import brivadex.music.player.api.RequestTask;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.interfaces.MediaPlayerListener;
import brivadex.music.player.interfaces.TolbarClickListener;
import brivadex.music.player.mediaplayer.MediaPlayerService;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.Constants;
import brivadex.music.player.utils.MetadataRetriever;

public class MediaPlayerFragment extends BaseFragment implements MediaPlayerListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Action codes for doInBackground. The last one is kept in type, and prepare refreshes the
     * labels and restarts the ticker only after PLAY.
     */
    public static final int PLAY = 0;
    public static final int NEXT = 1;
    public static final int PREVIOUS = 2;
    /**
     * Only minutes and seconds, formatted in UTC, so a Date built from a millisecond count reads
     * as elapsed time. An hour or more wraps: 3725 s shows as 02:05.
     */
    private static final String TIME_PATTERN = "mm:ss";
    /**
     * Bundle key under which position is saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String TAG_NAME = "TAG_NAME";
    /**
     * Intent extra holding the queue index to start playing.
     */
    private static final String TAG_POSITION = "position";
    /**
     * Last labels shown by initPlayer, init or currentSound; the first two store "Unknown artist"
     * or "Unknown track" in place of empty values.
     */
    public static String artist = null;
    public static String track = null;
    /**
     * Gates the play, next and back buttons. doInBackground and onTrackChanged clear it; prepare
     * and the wired branch of onCreateView set it.
     */
    private static boolean isStarted;
    /**
     * Root of the most recently inflated layout, shared by the static findViewById and
     * expandToolbar.
     */
    private static View view;
    private static boolean isShow;
    /**
     * Cover URL together with the queue position it belongs to. An empty URL means no cover is
     * known yet, and -1 means no position. onCreateView keeps the URL only when imagePosition
     * still equals the service's current position.
     */
    private static String imageUrl = "";
    private static int imagePosition = -1;
    /**
     * Rebuilt on each onCreateView with the current theme, so an empty URI shows that theme's
     * no-cover image.
     */
    public static DisplayImageOptions imageOptions;
    private static boolean isCollapsed = false;
    private static AppBarLayout appbarLayout;
    private static CoordinatorLayout coordinatorLayout;
    /**
     * Looked up only when ads are on. setShowBanner uses it without a check, so it needs an
     * earlier onCreateView that ran with ads enabled.
     */
    private static LinearLayout bannerLayout;
    private static BannerView bannerView;
    private Button play;
    private Button repeate;
    private Button next;
    private Button prev;
    private Button shuffle;
    /**
     * Created with the fragment and bound to that thread's looper. It runs the once-a-second seek
     * bar ticker and is emptied in startListener and onDestroy.
     */
    private Handler mHandler = new Handler();
    private ImageView imageView;
    private SeekBar seekBar;
    private TextView time;
    private TextView allTime;
    private TextView artistMediaPlayer;
    private TextView titleMediaPlayer;
    private ImageView playlistMediaPlayer;
    private ImageView equalizerMediaPlayer;
    private ImageView starMediaPlayer;
    private ImageView popupMediaPlayer;
    private SimpleDateFormat sdf;
    /**
     * Formatted total length of the current sound, rewritten into allTime on every progress
     * change.
     */
    private String duration;
    /**
     * Queue index taken from the intent extra or from saved state, used by doInBackground(PLAY)
     * and currentSound.
     */
    private int position;
    /**
     * Local copy of the service's queue, or an empty list when there is no service yet;
     * doInBackground(PLAY) hands it to the service.
     */
    private List<Sound> sounds;
    private ImageView playlist;
    /**
     * init sets it to true, and prepare resets it; onStateChanged updates the play icon only while
     * it is false.
     */
    private boolean inited = false;
    /**
     * True while the user drags the seek bar, so the ticker does not move the thumb away from the
     * finger.
     */
    private boolean startedTracking;
    OnDialogCreateListener listener;
    TolbarClickListener menuItemClickListener;
    private Toolbar toolbar;
    private int type;
    /**
     * Index into every Constants theme array, read once in onCreate.
     */
    private int numberTheme;

    /**
     * Listeners arrive through the constructor rather than arguments, so a fragment the system
     * recreates with the no-arg constructor has both listeners null until PlayerScreenFragment's
     * pager sets them; every use of them is null-checked for that reason.
     */
    @SuppressLint("ValidFragment")
    public MediaPlayerFragment(OnDialogCreateListener listener,
                               TolbarClickListener menuItemClickListener
    ) {
        this.listener = listener;
        this.menuItemClickListener = menuItemClickListener;
    }

    public MediaPlayerFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the queue index across recreation; onCreateView restores it before the intent
        // extra may override it.
        outState.putInt(TAG_NAME, position);
    }

    public static MediaPlayerFragment newInstance(OnDialogCreateListener listener,
                                                  TolbarClickListener menuItemClickListener
    ) {

        // Listeners go only into fields, not into arguments, so they are not restored when the
        // system rebuilds the fragment.
        return new MediaPlayerFragment(listener, menuItemClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        numberTheme = JustMusicApplication.getNumberTheme();

    }

    /**
     * Static, so it acts on the banner layout of the last inflated view. Showing it for the first
     * time fetches the banner from MainActivity; hiding it detaches and destroys the banner, so
     * the next show fetches a fresh one. The visibility checks skip redundant changes.
     */
    public static void setShowBanner(boolean isVisible) {
        if (isVisible) {
            if (bannerView == null) {
                bannerView = MainActivity.getBanner();
                bannerLayout.addView(bannerView);
            }


            if (bannerLayout.getVisibility() != View.VISIBLE) {
                bannerLayout.setVisibility(View.VISIBLE);
            }

        } else {

            if (bannerLayout.getVisibility() == View.VISIBLE) {
                bannerLayout.setVisibility(View.GONE);
            }

            if (bannerView != null) {
                bannerLayout.removeAllViews();
                bannerView.destroy();
                bannerView = null;
            }
        }
    }

    /**
     * Searches the static root, so it returns views from the latest inflated layout, not
     * necessarily this instance's.
     */
    private static View findViewById(int id) {
        return view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            position = savedInstanceState.getInt(TAG_NAME);
        }

        // Inflating through a themed clone makes the layout's theme attributes resolve against
        // numberTheme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                Constants.THEMES[numberTheme]);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        view = localInflater.inflate(R.layout.music_fragment, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordLayout);

        // With ads off, bannerLayout is never assigned here.
        if (!SharedHelper.getSharedPreferences().isWithoutAds()) {

            bannerLayout = (LinearLayout) findViewById(R.id.bannerLayout);
            bannerLayout.setVisibility(View.GONE);
        }
        // If setting the icon fails, the error is ignored and the toolbar keeps its default
        // navigation icon.
        try {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        } catch (Exception | NoClassDefFoundError e) {
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (menuItemClickListener != null) {
                    menuItemClickListener.onNavigationItemClick();
                }
            }
        });

        // The equalizer button is shown only when the service exists and all three effects are
        // available.
        if (JustMusicApplication.getSevice() == null ||
                JustMusicApplication.getSevice().getEqualizer() == null ||
                JustMusicApplication.getSevice().getBassBoost() == null ||
                JustMusicApplication.getSevice().getVirtualizer() == null) {
            findViewById(R.id.equalizer_media_player).setVisibility(View.GONE);
        }

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(Constants.NO_COVER_IMAGE[numberTheme])
                .build();

        appbarLayout = (AppBarLayout) findViewById(R.id.appBar);
        sdf = new SimpleDateFormat(TIME_PATTERN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Registers for player callbacks; onDestroy removes the registration.
        if (JustMusicApplication.getSevice() != null) {

            JustMusicApplication.getSevice().setMusicPlayerListener(this);
        }

        imageView = (ImageView) findViewById(R.id.cover);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        time = (TextView) findViewById(R.id.time);
        allTime = (TextView) findViewById(R.id.duration);

        play = (Button) findViewById(R.id.play);
        repeate = (Button) findViewById(R.id.repeat);
        shuffle = (Button) findViewById(R.id.shuffle);
        next = (Button) findViewById(R.id.next);
        prev = (Button) findViewById(R.id.back);

        Intent intent = getActivity().getIntent();
        intent.getDataString();

        if (JustMusicApplication.getSevice() != null) {

            sounds = JustMusicApplication.getSevice().getSounds();
        } else {

            sounds = new ArrayList<Sound>();
        }

        // Extras decide the branch below; a null bundle always takes the wired branch.
        Bundle bundle = intent.getExtras();

        // Intent extras carry a queue index to start. In this branch playback is started right
        // away, and the controls below are not wired. Without the service (it binds after the
        // first view) the other branch runs; the view is built again once it is bound.
        if (bundle != null && JustMusicApplication.getSevice() != null) {

            position = bundle.getInt(TAG_POSITION);
            artistMediaPlayer = (TextView) findViewById(R.id.artist);
            titleMediaPlayer = (TextView) findViewById(R.id.title);

            // Reuses the cached cover when it belongs to the current track. For example, with
            // imagePosition 3 and current position 5, the URL is cleared and imagePosition becomes
            // 5 before setCover runs.
            if (imagePosition == JustMusicApplication.getSevice()
                    .getCurrentSoundPosition()) {
                setCover();
            } else {
                imageUrl = "";
                imagePosition = JustMusicApplication.getSevice()
                        .getCurrentSoundPosition();
                setCover();
            }
            // Starts playback, then fills in the labels and time straight from the local list,
            // because the service has not loaded the sound yet.
            doInBackground(PLAY);
            currentSound(position);

        } else {

            play.setOnClickListener(this);
            repeate.setOnClickListener(this);
            shuffle.setOnClickListener(this);
            next.setOnClickListener(this);
            prev.setOnClickListener(this);

            artistMediaPlayer = (TextView) findViewById(R.id.artist);
            artistMediaPlayer.setOnClickListener(this);
            titleMediaPlayer = (TextView) findViewById(R.id.title);

            playlistMediaPlayer = (ImageView) findViewById(R.id.playlist_media_player);
            playlistMediaPlayer.setOnClickListener(this);

            equalizerMediaPlayer = (ImageView) findViewById(R.id.equalizer_media_player);
            equalizerMediaPlayer.setOnClickListener(this);

            starMediaPlayer = (ImageView) findViewById(R.id.star_media_player);
            starMediaPlayer.setOnClickListener(this);

            popupMediaPlayer = (ImageView) findViewById(R.id.popup_media_player);
            popupMediaPlayer.setOnClickListener(this);


            // Without a service, nothing below can run, since the repeat and shuffle lookups
            // dereference it.
            if (JustMusicApplication.getSevice() == null) {
                return view;
            }
            if (JustMusicApplication.getSevice().isPlaying()) {
                play.setBackgroundResource(Constants.PAUSE_IMAGE[numberTheme]);
            }

            // The service is already loaded here, so the controls are enabled at once instead of
            // waiting for prepare.
            isStarted = true;
            if (imagePosition == JustMusicApplication.getSevice()
                    .getCurrentSoundPosition()) {
                setCover();
            } else {
                imageUrl = "";
                imagePosition = JustMusicApplication.getSevice()
                        .getCurrentSoundPosition();
                setCover();
            }
            // initPlayer must come first because startListener writes the duration string that
            // initPlayer computes.
            initPlayer();
            startListener();
        }

        // Repeat modes: 0 - off, 1 - repeat one, 2 - repeat all
        switch (JustMusicApplication.getSevice().getRepeateMode()) {

            // Reached only with a bound service, because both branches above require one. A mode
            // outside these three cases leaves the icon unchanged.
            case MediaPlayerService.NO_REPEATE:
                repeate.setBackgroundResource(Constants.REPEAT_OFF_IMAGE[numberTheme]);
                break;

            case MediaPlayerService.SINGLE_TRACK_REPEATE:
                repeate.setBackgroundResource(Constants.REPEAT_ONE_IMAGE[numberTheme]);
                break;

            case MediaPlayerService.REPEATE_ALL:
                repeate.setBackgroundResource(Constants.REPEAT_ON_IMAGE[numberTheme]);
                break;

        }

        if (JustMusicApplication.getSevice().isShuffleEnabled()) {
            shuffle.setBackgroundResource(Constants.SHUFFLE_ON_IMAGE[numberTheme]);
        } else {
            shuffle.setBackgroundResource(Constants.SHUFFLE_OFF_IMAGE[numberTheme]);
        }

        setOnBufferingUpdateListener();

        // Runs last because it styles only the views that the chosen branch looked up.
        setStyle();

        return view;

    }

    /**
     * Shows the bitmap, or the theme's no-cover image when it is null. On API 16 and later, with
     * an attached activity, a non-null bitmap is also handed to the service.
     */
    public void setCover(Bitmap bitmap) {

        if (bitmap != null) {

            imageView.setImageBitmap(bitmap);
            if (bitmap.isRecycled()) {

                bitmap.recycle();
            }
        } else {

            try {

                imageView.setImageResource(Constants.NO_COVER_IMAGE[numberTheme]);

            } catch (Exception e) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            if (getActivity() != null) {

                if (bitmap != null) {
                    JustMusicApplication.getSevice().setCover(bitmap);
                }
            }
        }
    }

    /**
     * A local sound (id 0) with no known URL gets its art from the file's metadata. Otherwise
     * ImageLoader shows imageUrl, where an empty URL gives the no-cover image, and forwards the
     * loaded bitmap, or null on failure or cancel, to the service.
     */
    public void setCover() {

        Sound sound = JustMusicApplication.getSevice().getCurrentSound();

        if (sound != null && sound.getIdSound() == 0 && TextUtils.isEmpty(imageUrl)) {

            new MetadataRetriever(getActivity(), sound, new MetadataRetriever.OnMetadataRetrieverListener() {

                @Override
                public void onError(Sound sound) {
                    setCover(null);
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    setCover(bitmap);
                }
            }).execute();

        } else {

            ImageLoader.getInstance().displayImage(imageUrl, imageView,
                    imageOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View loadingView) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View loadingView,
                                                    FailReason failReason) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                if (getActivity() != null) {

                                    JustMusicApplication.getSevice().setCover(null);
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View loadingView,
                                                      Bitmap bitmap) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                if (getActivity() != null) {

                                    JustMusicApplication.getSevice().setCover(bitmap);
                                }
                            }

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View loadingView) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                if (getActivity() != null) {

                                    JustMusicApplication.getSevice().setCover(null);
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Resets the elapsed label to 00:00, shows the total, and starts a self-reposting runnable.
     * Each tick converts the service position from milliseconds to seconds (83500 becomes 83), and
     * onProgressChanged then shows 01:23.
     */
    private void startListener() {

        // One ticker at a time: the one started by an earlier call stops here.
        mHandler.removeCallbacksAndMessages(null);
        time.setText(sdf.format(new Date(0)));
        allTime.setText(duration);
        // The activity runs the first tick at once when called on the UI thread. With no activity
        // the runnable is dropped, and the ticker never starts.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (!startedTracking) {

                    if (JustMusicApplication.getSevice() != null) {

                        int mCurrentPosition = JustMusicApplication.getSevice().getCurrentPosition();
                        seekBar.setProgress(mCurrentPosition / 1000);
                    }
                }
                // Reposts itself on every run, so only removeCallbacksAndMessages ends the loop.
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.play:

                // Clicks are ignored between doInBackground and prepare, while the service is
                // still loading a track.
                if (isStarted) {

                    if (JustMusicApplication.getSevice().isPlaying()) {

                        JustMusicApplication.getSevice().pause(true);
                        // The icon changes immediately rather than waiting for onStateChanged.
                        play.setBackgroundResource(Constants.PLAY_IMAGE[numberTheme]);

                    } else {

                        JustMusicApplication.getSevice().startPlay();
                        play.setBackgroundResource(Constants.PAUSE_IMAGE[numberTheme]);

                    }
                }
                break;

            case R.id.back:

                if (isStarted) {
                    doInBackground(PREVIOUS);
                }

                break;

            case R.id.next:

                if (isStarted) {
                    doInBackground(NEXT);
                }
                break;

            case R.id.repeat:

                // Cycle: off -> all -> one -> off
                switch (JustMusicApplication.getSevice()
                        .getRepeateMode()) {

                    case MediaPlayerService.NO_REPEATE:

                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.REPEATE_ALL);
                        repeate.setBackgroundResource(Constants.REPEAT_ON_IMAGE[numberTheme]);
                        Toast.makeText(getActivity(), R.string.repeate_all,
                                Toast.LENGTH_SHORT).show();
                        break;

                    case MediaPlayerService.SINGLE_TRACK_REPEATE:

                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.NO_REPEATE);
                        repeate.setBackgroundResource(Constants.REPEAT_OFF_IMAGE[numberTheme]);
                        Toast.makeText(getActivity(), R.string.repeate_off,
                                Toast.LENGTH_SHORT).show();
                        break;

                    case MediaPlayerService.REPEATE_ALL:

                        JustMusicApplication.getSevice().setRepeateMode(MediaPlayerService.SINGLE_TRACK_REPEATE);
                        repeate.setBackgroundResource(Constants.REPEAT_ONE_IMAGE[numberTheme]);
                        Toast.makeText(getActivity(), R.string.repeate_one,
                                Toast.LENGTH_SHORT).show();
                        break;

                }
                break;

            case R.id.shuffle:

                // Flips the mode, then reads it back, so the icon and toast reflect what the
                // service actually accepted.
                JustMusicApplication.getSevice().enableShuffleRepeate(!JustMusicApplication.getSevice().isShuffleEnabled());

                if (JustMusicApplication.getSevice().isShuffleEnabled()) {
                    shuffle.setBackgroundResource(Constants.SHUFFLE_ON_IMAGE[numberTheme]);
                    Toast.makeText(getActivity(), R.string.shuffle_on, Toast.LENGTH_SHORT).show();

                } else {
                    shuffle.setBackgroundResource(Constants.SHUFFLE_OFF_IMAGE[numberTheme]);
                    Toast.makeText(getActivity(), R.string.shuffle_off, Toast.LENGTH_SHORT).show();

                }
                break;

            // Copies the artist label into MainActivity's search text and then navigates as the
            // toolbar's back arrow does. This requires a parent fragment hosted by MainActivity.
            case R.id.artist:

                ((MainActivity) getParentFragment().getActivity())
                        .setSearchText(((TextView) findViewById(R.id.artist)).getText()
                                .toString());

                if (menuItemClickListener != null) {
                    menuItemClickListener.onNavigationItemClick();
                }
                break;

            case R.id.star_media_player:

                // Does nothing when the fragment was recreated without listeners.
                if (listener != null) {
                    listener.addSongToPlaylist(JustMusicApplication.getSevice()
                            .getCurrentSound());
                }
                break;

            case R.id.equalizer_media_player:

                if (menuItemClickListener != null) {
                    // Passes the static root view, which belongs to the latest inflated layout.
                    menuItemClickListener.goEqualizer(view);
                }
                break;

            case R.id.playlist_media_player:

                // Lists the queue in a themed dialog. Picking a row sets the service's own list
                // back on it, moves the start index to the chosen row, and reloads; an IOException
                // is only printed.
                AlertDialog.Builder trackList = new AlertDialog.Builder(
                        getActivity(), Constants.DIALOG_THEME[numberTheme]);

                ArrayAdapter<String> tracklistAdapter = new TrackListDialogAdapter(
                        getActivity());

                trackList.setAdapter(tracklistAdapter, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                        JustMusicApplication.getSevice().setSounds(JustMusicApplication.getSevice().getSounds());
                        JustMusicApplication.getSevice().setInitPosition(position);
                        try {
                            JustMusicApplication.getSevice().init();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                trackList.show();
                break;

            case R.id.popup_media_player:
                showPopup(v);
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing until a layout has been inflated. It resets the behaviour's offset to 0 and
     * then feeds a 1-pixel nested pre-scroll so the app bar is laid out expanded again.
     */
    public static void expandToolbar() {

        if (appbarLayout != null) {

            isCollapsed = false;
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();

            final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();

            if (behavior != null) {

                behavior.setTopAndBottomOffset(0);
                behavior.onNestedPreScroll(
                        (CoordinatorLayout) view
                                .findViewById(R.id.coordLayout), appbarLayout, null,
                        0, 1, new int[2]);
            }

        }
    }

    /**
     * Builds the menu with MainActivity's popup context. Item clicks go to menuItemClickListener
     * and report unhandled when there is none.
     */
    private void showPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(((MainActivity) getActivity()).getContextThemePopupMenu(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.media_player_popup, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                return menuItemClickListener != null ? menuItemClickListener.onMenuItemClick(item) : false;
            }
        });

        popupMenu.show();
    }

    /**
     * Progress is in seconds, so it is multiplied by 1000 before formatting: 125 gives 02:05. This
     * also fires for the ticker's own setProgress, which keeps the elapsed label moving.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        time.setText(sdf.format(new Date(progress * 1000)));
        allTime.setText(duration);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        startedTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // The service seeks in milliseconds, hence the factor of 1000. The flag is cleared only
        // afterwards, so the ticker cannot overwrite the chosen spot first.
        JustMusicApplication.getSevice().seekTo(seekBar.getProgress() * 1000);
        startedTracking = false;
    }

    /**
     * Sound durations are in seconds here. A 245 s track gets the label 04:05 and a seek bar
     * maximum of 245. Without a current sound nothing changes.
     */
    public void initPlayer() {
        Sound sound = JustMusicApplication.getSevice().getCurrentSound();
        if (sound != null) {
            duration = sdf.format(new Date(sound.getDuration() * 1000));

            artist = sound.getArtist();
            track = sound.getTitle();

            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown artist";
            }

            if (TextUtils.isEmpty(track)) {
                track = "Unknown track";
            }

            SpannableString content = new SpannableString(artist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            titleMediaPlayer.setText(track);
            artistMediaPlayer.setText(content);

            seekBar.setMax(sound.getDuration());
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    /**
     * Service callback that repeats initPlayer's label work. It also swaps the transport icons for
     * their interactive variants while the service is not playing, clears imageUrl so the next
     * cover lookup starts afresh, resets the buffered bar, and sets inited.
     */
    @Override
    public void init() {

        // Any failure while reading the current sound leaves it null, and the method then changes
        // nothing.
        Sound sound = null;
        try {

            sound = JustMusicApplication.getSevice().getCurrentSound();
        } catch (Exception ex) {
        }

        if (sound != null) {

            duration = sdf.format(new Date(sound.getDuration() * 1000));

            artist = sound.getArtist();
            track = sound.getTitle();

            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown artist";
            }

            if (TextUtils.isEmpty(track)) {
                track = "Unknown track";
            }

            SpannableString content = new SpannableString(artist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            titleMediaPlayer.setText(track);
            artistMediaPlayer.setText(content);

            seekBar.setMax(sound.getDuration());
            seekBar.setOnSeekBarChangeListener(this);

            if (JustMusicApplication.getSevice().isPlaying()) {

                next.setBackgroundResource(Constants.NEXT_IMAGE[numberTheme]);
                prev.setBackgroundResource(Constants.PREV_IMAGE[numberTheme]);
                play.setBackgroundResource(Constants.PAUSE_IMAGE[numberTheme]);
            } else {

                next.setBackgroundResource(Constants.NEXT_INTERACTIVE_IMAGE[numberTheme]);
                prev.setBackgroundResource(Constants.PREV_INTERACTIVE_IMAGE[numberTheme]);
                play.setBackgroundResource(Constants.PAUSE_INTERACTIVE_IMAGE[numberTheme]);
            }
            imageUrl = "";
            inited = true;

            if (seekBar != null) {

                seekBar.setSecondaryProgress(0);
            }

        }
    }

    /**
     * Runs on the caller's thread with nothing posted. It rewrites a label only when the new value
     * is non-empty, and it leaves the static artist and track fields alone.
     */
    @Override
    public void metadataUpdated(String newTitle, String newArtist) {

        if (!TextUtils.isEmpty(newTitle)) {

            ((TextView) findViewById(R.id.title)).setText(newTitle);
        }

        if (!TextUtils.isEmpty(newArtist)) {

            SpannableString content = new SpannableString(newArtist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            ((TextView) findViewById(R.id.artist)).setText(content);
        }
    }

    /**
     * A new track drops the cached cover, re-expands the app bar, locks the controls until
     * prepare, clears the buffered bar, shows the no-cover image and refreshes the labels.
     */
    @Override
    public void onTrackChanged() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                imageUrl = "";
                imagePosition = -1;

                expandToolbar();
                isStarted = false;

                seekBar.setSecondaryProgress(0);

                setCover(null);
                initPlayer();
            }
        });
    }

    @Override
    public void onStateChanged() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Play icon updates are skipped while inited is true, that is, after init and
                // before prepare.
                if (!inited) {

                    if (isStarted) {

                        if (JustMusicApplication.getSevice().isPlaying()) {

                            play.setBackgroundResource(Constants.PAUSE_IMAGE[numberTheme]);
                        } else {

                            play.setBackgroundResource(Constants.PLAY_IMAGE[numberTheme]);

                            // The offline toast appears only for sounds with a non-zero id, since
                            // local files (id 0) play without a network.
                            if (!internetEnabled() && view != null && JustMusicApplication.getSevice().getCurrentSound().getIdSound() != 0) {
                                Toast.makeText(getActivity(), R.string.check_inet,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    inited = false;
                }
            }
        });
    }

    /**
     * Called by the service, and directly by doInBackground when resuming the current sound. It
     * unlocks the controls, updates the icons and starts the cover lookup: a local file tries its
     * embedded art and falls back to getCover, while any other sound goes straight to getCover.
     */
    @Override
    public void prepare() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                isStarted = true;
                final Sound sound = JustMusicApplication.getSevice().getCurrentSound();

                findViewById(R.id.next).setBackgroundResource(Constants.NEXT_IMAGE[numberTheme]);
                findViewById(R.id.back).setBackgroundResource(Constants.PREV_IMAGE[numberTheme]);

                if (JustMusicApplication.getSevice().isPlaying()) {

                    play.setBackgroundResource(Constants.PAUSE_IMAGE[numberTheme]);
                } else {

                    play.setBackgroundResource(Constants.PLAY_IMAGE[numberTheme]);
                }

                if (sound != null) {

                    if (sound.getIdSound() == 0) {

                        // Local file: try the embedded cover first, fall back to a cover search
                        new MetadataRetriever(getActivity(), sound,
                                new MetadataRetriever.OnMetadataRetrieverListener() {

                                    @Override
                                    public void onError(Sound failedSound) {
                                        getCover(failedSound);
                                    }

                                    @Override
                                    public void onSuccess(Bitmap bitmap) {
                                        setCover(bitmap);
                                    }
                                }).execute();

                    } else {

                        getCover(sound);
                    }
                }

                // After NEXT or PREVIOUS the labels were already refreshed by onTrackChanged, so
                // only PLAY reinitialises them and restarts the ticker, unless the user is
                // dragging.
                if (type == PLAY) {

                    initPlayer();

                    if (!startedTracking) {

                        startListener();
                    }
                }

                setOnBufferingUpdateListener();
                // Lets onStateChanged update the play icon again.
                inited = false;
            }
        });

    }

    private void setOnBufferingUpdateListener() {
        JustMusicApplication.getSevice().setOnBufferingUpdateListener(this);
    }

    /**
     * Returns false when detached or when there is no connected, available active network.
     */
    private boolean internetEnabled() {
        boolean isOnline = false;

        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
                isOnline = true;
            }
        }

        return isOnline;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (JustMusicApplication.getSevice().getCurrentSound() != null) {
            // Scales the percentage to seconds to match the seek bar range: 40 percent of a 245 s
            // track gives a secondary progress of 98.
            seekBar.setSecondaryProgress((int) (((float) percent / 100) * JustMusicApplication.getSevice().getCurrentSound().getDuration()));
        }
    }

    /**
     * Runs synchronously on the calling thread, and it locks the controls first. For PLAY on an
     * idle service it loads the local list starting at position. NEXT and PREVIOUS delegate
     * straight to the service.
     */
    protected void doInBackground(int action) {
        type = action;

        isStarted = false;

        switch (action) {

            case PLAY:

                try {

                    if (!JustMusicApplication.getSevice().isPlaying()) {

                        imageUrl = "";
                        imagePosition = -1;
                        JustMusicApplication.getSevice().setSounds(sounds);
                        JustMusicApplication.getSevice().setInitPosition(this.position);
                        JustMusicApplication.getSevice().init();

                    } else {
                        // The requested sound counts as the one already loaded when a database
                        // sound (non-zero id) has the service's current id, or when a local sound
                        // (id 0) has the same URL. In that case playback resumes in place and
                        // prepare is called directly; any other sound stops the service and
                        // reloads at position.
                        if ((sounds.get(this.position).getIdSound() == JustMusicApplication.getSevice().getCurrentSoundId()
                                && sounds.get(this.position).getIdSound() != 0) ||
                                (sounds.get(this.position).getUrl().equals(JustMusicApplication.getSevice().getCurrentSound().getUrl())
                                        && sounds.get(this.position).getIdSound() == 0)) {
                            JustMusicApplication.getSevice().setCurrentSounds(sounds);
                            JustMusicApplication.getSevice().currentSound(this.position);
                            JustMusicApplication.getSevice().startPlay();
                            prepare();
                        } else {
                            imageUrl = "";
                            imagePosition = -1;
                            JustMusicApplication.getSevice().stop();
                            JustMusicApplication.getSevice().setInitPosition(this.position);
                            JustMusicApplication.getSevice().init();

                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
                break;

            case NEXT:

                JustMusicApplication.getSevice().next();
                break;

            case PREVIOUS:

                JustMusicApplication.getSevice().back();
                break;
        }

    }

    /**
     * Shows the labels for the queue index before the service has loaded it. When index exceeds the
     * local list, the service's list is used instead. Any failure, including an out-of-range
     * index, leaves the labels as they were.
     */
    public void currentSound(int index) {

        if (index > sounds.size()) {
            sounds = JustMusicApplication.getSevice().getSounds();
        }
        try {

            artist = sounds.get(index).getArtist();
            track = sounds.get(index).getTitle();

            // The artist is underlined to mark it as a link; clicking it starts a search for that
            // artist.
            SpannableString content = new SpannableString(artist);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            titleMediaPlayer.setText(track);
            artistMediaPlayer.setText(content);

            duration = sdf.format(new Date(sounds.get(index).getDuration() * 1000));

            // Resets the elapsed label to 00:00 because the new sound starts from the beginning.
            time.setText(sdf.format(new Date(0)));
            allTime.setText(duration);

        } catch (Exception e) {
        }
    }

    /**
     * A paused or idle service is stopped with the screen, while a playing one keeps going. The
     * ticker stops, and the buffering and player listeners are detached so later updates do not
     * reach this fragment's views.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        mHandler.removeCallbacksAndMessages(null);
        // Clears the static banner field so that a later setShowBanner fetches a new banner.
        if (bannerView != null) {

            bannerView.destroy();
            bannerView = null;
        }

        if (JustMusicApplication.getSevice() != null) {
            if (!JustMusicApplication.getSevice().isPlaying()) {
                JustMusicApplication.getSevice().stop();
            }
            JustMusicApplication.getSevice().setOnBufferingUpdateListener(null);
            JustMusicApplication.getSevice().setMusicPlayerListener((MediaPlayerListener) null);
        }
    }

    /**
     * Silently drops the runnable once the fragment is detached, so late service callbacks never
     * touch the views.
     */
    private void runOnUiThread(Runnable runnable) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }

    }

    /**
     * Uses the sound's own stored cover URL when it has one. Otherwise it reuses imageUrl when one
     * is already known, and only when neither exists does it run a COVER search. The search result
     * is tagged with the service's current position at the moment it arrives.
     */
    public void getCover(final Sound sound) {

        if (sound.getCover() == null || TextUtils.isEmpty(sound.getCover())) {

            if (TextUtils.isEmpty(imageUrl)) {

                RequestTask requestTask = new RequestTask(
                        JustMusicApplication.getContext(), RequestTask.Types.COVER,
                        new RequestTask.OnTaskListener() {

                            @Override
                            public void onError() {

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // A failed search still calls setCover with an empty URL,
                                        // which shows the no-cover image or the file's embedded
                                        // art.
                                        imageUrl = "";
                                        imagePosition = JustMusicApplication
                                                .getSevice().getCurrentSoundPosition();
                                        setCover();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(final List<Sound> sounds) {

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Only the first result's URL is used; an empty result
                                        // list leaves imageUrl empty.
                                        if (sounds.size() != 0) {

                                            imageUrl = sounds.get(0).getUrl();
                                        } else {

                                            imageUrl = "";
                                        }
                                        imagePosition = JustMusicApplication.getSevice().getCurrentSoundPosition();
                                        setCover();
                                        try {

                                            // Remember the found cover in the database
                                            if (!TextUtils.isEmpty(imageUrl)) {

                                                // Database sounds are updated by id, and local files
                                                // by their URL. Any database error is ignored, so
                                                // the cover stays shown but is not stored.
                                                if (sound.getIdSound() != 0) {
                                                    HelperFactory.getHelper()
                                                            .getSoundDao()
                                                            .updateSound(Integer.valueOf(sound.getIdSound()), imageUrl);
                                                } else {

                                                    HelperFactory.getHelper()
                                                            .getSoundDao()
                                                            .updateSound(sound.getUrl(), imageUrl);
                                                }
                                            }

                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }
                );

                // The search query is "artist - title", built from the sound's raw fields, so a
                // null artist or title shows up as "null" in the text.
                requestTask.setQuery(sound.getArtist() + " - " + sound.getTitle());
                requestTask.execute();

            } else {

                imagePosition = JustMusicApplication.getSevice()
                        .getCurrentSoundPosition();
                setCover();
            }

        } else {

            imagePosition = JustMusicApplication.getSevice()
                    .getCurrentSoundPosition();
            imageUrl = sound.getCover();
            setCover();
        }
    }

    /**
     * Every view is null-checked because the intent-extras branch of onCreateView never looks up
     * the icon views.
     */
    private void setStyle() {

        // Colours and icons come from the arrays indexed by numberTheme, so every array must have
        // an entry for each theme index.
        if (allTime != null)
            allTime.setTextColor(getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

        if (imageView != null)
            imageView.setImageResource(Constants.NO_COVER_IMAGE[numberTheme]);

        if (artistMediaPlayer != null)
            artistMediaPlayer.setTextColor(getActivity().getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

        if (titleMediaPlayer != null)
            titleMediaPlayer.setTextColor(getActivity().getResources().getColor(Constants.TEXT_COLOR[numberTheme]));

        if (playlistMediaPlayer != null)
            playlistMediaPlayer.setImageResource(Constants.PLAYLIST_IMAGE[numberTheme]);

        if (equalizerMediaPlayer != null)
            equalizerMediaPlayer.setImageResource(Constants.EQUALIZER_IMAGE[numberTheme]);

        if (starMediaPlayer != null)
            starMediaPlayer.setImageResource(Constants.STAR_IMAGE[numberTheme]);

        if (popupMediaPlayer != null)
            popupMediaPlayer.setImageResource(Constants.MORE_POPUP_IMAGE[numberTheme]);

        if (seekBar != null) {

            seekBar.setThumb(getActivity().getResources().getDrawable(Constants.SEEK_BAR_THUMB[numberTheme]));
        }
    }

    /**
     * Implemented by the host to add the given sound, the service's current one, to a playlist.
     */
    public interface OnDialogCreateListener {
        public void addSongToPlaylist(Sound sound);
    }
}
