/*
 * Plays a list of local audio files through one MediaPlayer, with equalizer, bass boost and
 * virtualizer effects attached to its audio session. It also shows a foreground notification with
 * play/pause, next, back and close buttons. Clients bind through LocalBinder, pass a list with
 * setSounds and setInitPosition, call checkPlayer to build the player and effects, then call init.
 * init moves the pending list into the active list and starts async preparation, and onPrepared
 * starts playback when the static started flag is set. onCompletion, next and back pick the next
 * index by repeat mode or shuffle, reload it through loadTrack, notify up to three listeners and
 * record the track in a recently-played table.
 */
package brivadex.music.player.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import brivadex.music.player.JustMusicApplication;
import brivadex.music.player.R;
import brivadex.music.player.activities.MainActivity;
import brivadex.music.player.api.RequestTask.OnTaskListener;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.interfaces.MediaPlayerListener;
import brivadex.music.player.interfaces.MusicPlayerListener;
import brivadex.music.player.interfaces.OnButtonsClickListener;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;
import brivadex.music.player.utils.BluetoothSenderUtils;
import brivadex.music.player.utils.Constants;

/**
 * Bound service that also receives playback callbacks from its own MediaPlayer, notification
 * button callbacks from SwitchButtonListener, and URL lookup results through OnTaskListener.
 */
public class MediaPlayerService extends Service implements
        OnPreparedListener,
        OnCompletionListener,
        OnButtonsClickListener,
        OnTaskListener,
        OnErrorListener {

    /**
     * Broadcast actions for the four notification buttons. addNotification wraps each in a
     * PendingIntent, and SwitchButtonListener.onReceive matches them by action.
     */
    public final static String WIDGET_BUTTON = "com.adeco.catalog2.WIDGET_BUTTON";
    public final static String WIDGET_BUTTON_NEXT = "com.adeco.catalog2.WIDGET_BUTTON_NEXT";
    public final static String WIDGET_BUTTON_BACK = "com.adeco.catalog2.WIDGET_BUTTON_BACK";
    public final static String WIDGET_BUTTON_CLOSE = "com.adeco.catalog2.WIDGET_BUTTON_CLOSE";
    /**
     * Static so the static receiver can read it without a service instance. True means playback
     * should run: onPrepared starts a prepared track only when it is set, the play button chooses
     * pause or play from it, and setCover refreshes the notification only while it is set.
     */
    private static boolean started = false;
    private final IBinder mBinder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    /**
     * Index into sounds, the active list; getCurrentSound treats a value equal to the list size as
     * no current track.
     */
    private int currentSound;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private boolean isPlaylist = false;
    /**
     * Defaults that checkPlayer replaces with the equalizer's real band level range; getLevel maps
     * percentages onto this range.
     */
    private int min_level = -1500, max_level = 1500;
    /**
     * Up to three listeners; each is null-checked and notified separately, and musicListener has
     * no init or metadataUpdated call.
     */
    private MusicPlayerListener musicListener;
    private MediaPlayerListener musicPlayerListener;
    private MediaPlayerListener sPlayerListener;
    /**
     * Two-step state for back(): the first press seeks to 0 and sets it, a second press before any
     * track load goes to the previous track. Loading a track or calling next clears it.
     */
    private boolean reloaded = false;
    /**
     * Repeat modes read by onCompletion; any other value makes its switch do nothing when shuffle
     * is off.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    private int repeateMode = NO_REPEATE;
    private Random r = new Random();
    /**
     * sounds is the list being played; soundsTmp holds a pending list from setSounds until init or
     * currentSound(int) moves it into sounds.
     */
    private List<Sound> sounds = new ArrayList<Sound>();
    private List<Sound> soundsTmp = new ArrayList<Sound>();
    private boolean shuffleEnabled;
    /**
     * Starting index used only by init; -1 means start from the first track.
     */
    private int position = 0;
    private SharedPreferences sharedPrefs;
    /**
     * Bitmap shown in the notification; loadTrack and init clear it, so each new track starts with
     * the placeholder until setCover is called.
     */
    private Bitmap cover;
    /**
     * True while a track is being loaded; onCompletion does nothing while it is set.
     */
    private boolean initializing = false;
    /**
     * Index into the theme image arrays in Constants, read once in onCreate.
     */
    private int numberTheme;
    /**
     * The receiver registered by the last addNotification call, kept so the next call can
     * unregister it before registering a new one.
     */
    private SwitchButtonListener buttonReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The theme index is read only here, so notification icons follow the theme active when
        // the service was created.
        numberTheme = JustMusicApplication.getNumberTheme();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder on every bind; in-process clients call LocalBinder.getService to
        // reach this instance directly.
        return mBinder;
    }

    public List<Sound> getSounds() {
        // The pending list wins while it has entries, so a newly set list is visible before init
        // promotes it.
        return soundsTmp.size() == 0 ? sounds : soundsTmp;
    }

    public int getAudioSessionId() {
        // 0 before checkPlayer has created a player.
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    public void setInitPosition(int position) {
        this.position = position;
    }

    /**
     * Called by MediaPlayer at the end of a track and by onError() after a failed URL lookup. It
     * advances when the network is up, when there is no current sound, or when the current sound's
     * id is 0. Otherwise it pauses, removes the notification and clears started.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!initializing){
            if (internetEnabled() || getCurrentSound() == null || getCurrentSound().getIdSound() == 0) {
                // Single-track repeat seeks back and restarts through start(), which also rebuilds
                // the notification.
                if (repeateMode == SINGLE_TRACK_REPEATE) {
                    mediaPlayer.seekTo(0);
                    start();
                } else if (shuffleEnabled) {
                    if (sounds == null || sounds.size() == 0) {
                        return;
                    } else {
                        // Picks a random index, redrawing at most three times to avoid the current
                        // one. With 5 tracks and current 2, draws 2, 2, 4 end at 4; with one track
                        // the same index is always chosen. Shuffle keeps going whichever of
                        // NO_REPEATE or REPEATE_ALL is set.
                        int position = r.nextInt(sounds.size());
                        int i = 0;
                        while (position == currentSound && i < 3) {
                            position = r.nextInt(sounds.size());
                            i++;
                        }
                        currentSound = position;
                        try {
                            loadTrack();
                            if (musicPlayerListener != null) {
                                musicPlayerListener.onTrackChanged();
                            }
                            if (musicListener != null) {
                                musicListener.onTrackChanged();
                            }
                            if (sPlayerListener != null) {
                                sPlayerListener.onStateChanged();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // Both modes step forward by one. At the last track both wrap to index 0, but
                    // NO_REPEATE clears started so onPrepared leaves the first track prepared and
                    // paused. REPEATE_ALL keeps started, so playback continues. With 3 tracks and
                    // index 2, both load index 0.
                    switch (repeateMode) {
                        case NO_REPEATE:
                            if (currentSound < sounds.size() - 1) {
                                currentSound += 1;
                                try {
                                    loadTrack();
                                    if (musicPlayerListener != null) {
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if (musicListener != null) {
                                        musicListener.onTrackChanged();
                                    }
                                    if (sPlayerListener != null) {
                                        sPlayerListener.onStateChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                currentSound = 0;
                                started = false;
                                try {
                                    loadTrack();
                                    if (musicPlayerListener != null) {
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if (musicListener != null) {
                                        musicListener.onTrackChanged();
                                    }
                                    if (sPlayerListener != null) {
                                        sPlayerListener.onTrackChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                            break;
                        case REPEATE_ALL:
                            if (currentSound < sounds.size() - 1) {
                                currentSound += 1;
                                try {
                                    loadTrack();
                                    if (musicPlayerListener != null) {
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if (musicListener != null) {
                                        musicListener.onTrackChanged();
                                    }
                                    if (sPlayerListener != null) {
                                        sPlayerListener.onStateChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                currentSound = 0;
                                try {
                                    loadTrack();
                                    if (musicPlayerListener != null) {
                                        musicPlayerListener.onTrackChanged();
                                    }
                                    if (musicListener != null) {
                                        musicListener.onTrackChanged();
                                    }
                                    if (sPlayerListener != null) {
                                        sPlayerListener.onStateChanged();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                            break;
                    }
                }
            } else {
                // Network-dependent track with no network: playback stops and the notification is
                // removed.
                pause(true);
                started = false;
                if (musicPlayerListener != null) {
                    musicPlayerListener.onStateChanged();
                }
                if (musicListener != null) {
                    musicListener.onStateChanged();
                }
                if (sPlayerListener != null) {
                    sPlayerListener.onStateChanged();
                }
            }
        }
    }

    /**
     * Stores the new cover and rebuilds the notification so it appears right away while playing.
     */
    public void setCover(Bitmap cover) {
        if (this.cover != null) {
            if (this.cover.isRecycled()) {
                this.cover.recycle();
            }
        }
        this.cover = cover;
        setCover();
    }

    /**
     * Only refreshes while started, so a cover set while paused shows on the next startForeground
     * call.
     */
    private void setCover() {
        try {
            if (started) {
                startForeground();
            }
        } catch (Exception e) {
            // nothing do
        }
    }

    /**
     * Posts the notification from addNotification with id 10 and keeps the service in the
     * foreground; repeated calls replace the same notification. Any exception is dropped, for
     * example the NullPointerException getName throws when there is no current sound, and then
     * nothing is posted.
     */
    @TargetApi(18)
    public void startForeground() {
        try {
            startForeground(10, addNotification());
        } catch (Exception e) {
            // nothing do
        }
    }

    /**
     * Two overloads chosen by listener type; each replaces the previous listener of that type, and
     * null detaches it.
     */
    public void setMusicPlayerListener(MusicPlayerListener listener) {
        musicListener = listener;
    }

    public void setMusicPlayerListener(MediaPlayerListener listener) {
        musicPlayerListener = listener;
    }

    public void setSlideListener(MediaPlayerListener listener) {
        sPlayerListener = listener;
    }


    /**
     * Sets started after startForeground, but the notification already shows the pause icon
     * because isPlaying is true once mediaPlayer.start returns.
     */
    private void start() {
        mediaPlayer.start();
        startForeground();
        started = true;
        if (musicPlayerListener != null) {
            musicPlayerListener.onStateChanged();
        }
        if (musicListener != null) {
            musicListener.onStateChanged();
        }
        if (sPlayerListener != null) {
            sPlayerListener.onStateChanged();
        }
    }

    /**
     * Builds a big and a small RemoteViews layout for the same notification. Each call also
     * creates a new SwitchButtonListener, points its static callback at this service and
     * unregisters the previous receiver, so only one registered receiver is kept.
     */
    @TargetApi(21)
    private Notification addNotification() {
        SwitchButtonListener mMessageReceiver = new SwitchButtonListener();
        SwitchButtonListener.setListener(MediaPlayerService.this);
        IntentFilter intentFilter = new IntentFilter();
        if (buttonReceiver != null) {
            getApplicationContext().unregisterReceiver(buttonReceiver);
        }
        buttonReceiver = mMessageReceiver;
        // Registered on the application context, which is also the context used to unregister it
        // above.
        getApplicationContext().registerReceiver(mMessageReceiver, intentFilter);
        RemoteViews notificationView = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.player_widget);
        RemoteViews notificationSmallView = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.player_widget_small);
        // Without a cover both layouts show the no-art placeholder.
        if (cover != null) {
            notificationView.setImageViewBitmap(R.id.cover, cover);
            notificationSmallView.setImageViewBitmap(R.id.cover, cover);
        } else {
            notificationView.setImageViewResource(R.id.cover, R.drawable.noartplaceholder);
            notificationSmallView.setImageViewResource(R.id.cover, R.drawable.noartplaceholder);
        }
        // All four PendingIntents use request code 0, but their actions differ, so the system
        // keeps them as separate PendingIntents.
        Intent button_intent = new Intent(WIDGET_BUTTON);
        PendingIntent button_pending_event = PendingIntent.getBroadcast(getApplicationContext(),
                0, button_intent, 0);
        notificationView.setOnClickPendingIntent(R.id.notificationPlay,
                button_pending_event);
        notificationSmallView.setOnClickPendingIntent(R.id.notificationPlay,
                button_pending_event);
        Intent next_button_intent = new Intent(WIDGET_BUTTON_NEXT);
        PendingIntent next_button_pending_event = PendingIntent.getBroadcast(getApplicationContext(),
                0, next_button_intent, 0);
        notificationView.setOnClickPendingIntent(R.id.notificationNext,
                next_button_pending_event);
        notificationSmallView.setOnClickPendingIntent(R.id.notificationNext,
                next_button_pending_event);
        Intent back_button_intent = new Intent(WIDGET_BUTTON_BACK);
        PendingIntent back_button_pending_event = PendingIntent
                .getBroadcast(getApplicationContext(), 0, back_button_intent, 0);
        notificationView.setOnClickPendingIntent(R.id.notificationBack,
                back_button_pending_event);
        notificationSmallView.setOnClickPendingIntent(R.id.notificationBack,
                back_button_pending_event);
        Intent close_button_intent = new Intent(WIDGET_BUTTON_CLOSE);
        PendingIntent close_button_pending_event = PendingIntent.getBroadcast(getApplicationContext(),
                0, close_button_intent, 0);
        notificationView.setOnClickPendingIntent(R.id.notificationClose,
                close_button_pending_event);
        notificationSmallView.setOnClickPendingIntent(R.id.notificationClose,
                close_button_pending_event);

        // Tapping the notification body opens MainActivity. The notification is ongoing only while
        // playing, so the user can dismiss it when paused.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(getName())
                .setContentText(getName())
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        if (isPlaying())
            builder.setOngoing(true);
        Notification mNotification = builder.build();
        // Icons come from theme-indexed arrays: the big layout uses the MINI set, the small layout
        // uses the SMALL set for back, play and next, and both use the MINI close icon. The play
        // button starts as a pause icon and is swapped for a play icon below when not playing.
        notificationView.setImageViewResource(R.id.notificationClose, Constants.MINI_CLOSE_IMAGE[numberTheme]);
        notificationSmallView.setImageViewResource(R.id.notificationClose, Constants.MINI_CLOSE_IMAGE[numberTheme]);
        notificationView.setImageViewResource(R.id.notificationBack, Constants.MINI_PREV_IMAGE[numberTheme]);
        notificationSmallView.setImageViewResource(R.id.notificationBack, Constants.SMALL_PREV_IMAGE[numberTheme]);
        notificationView.setImageViewResource(R.id.notificationPlay, Constants.MINI_PAUSE_IMAGE[numberTheme]);
        notificationSmallView.setImageViewResource(R.id.notificationPlay, Constants.SMALL_PAUSE_IMAGE[numberTheme]);
        notificationView.setTextViewText(R.id.notificationTitle,
                getName());
        notificationSmallView.setTextViewText(R.id.notificationTitle,
                getName());
        notificationView.setImageViewResource(
                R.id.notificationNext, Constants.MINI_NEXT_IMAGE[numberTheme]);
        notificationSmallView.setImageViewResource(
                R.id.notificationNext, Constants.SMALL_NEXT_IMAGE[numberTheme]);

        // The custom layouts are set on the built Notification rather than through the builder.
        mNotification.bigContentView = notificationView;
        mNotification.contentView = notificationSmallView;
        if (!isPlaying()) {
            mNotification.bigContentView
                    .setImageViewResource(R.id.notificationPlay,
                            Constants.MINI_PLAY_IMAGE[numberTheme]);
            mNotification.contentView
                    .setImageViewResource(R.id.notificationPlay,
                            Constants.SMALL_PLAY_IMAGE[numberTheme]);
        }
        return mNotification;
    }

    @Override
    public void onDestroy() {
        // With no player yet, nothing is released and the foreground state is left as is.
        if (mediaPlayer != null) {
            release();
        }
    }

    /**
     * Releases the player and removes the notification.
     */
    private void release() {
        mediaPlayer.release();
        stopForeground(true);
    }

    /**
     * Static receiver, so the system can instantiate it without a service. Its callback is a
     * static field set by addNotification, and broadcasts are routed by action to the matching
     * OnButtonsClickListener method.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener clickListener) {
            SwitchButtonListener.clickListener = clickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                // The play button toggles on the static started flag: while started it pauses,
                // otherwise it resumes.
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    clickListener.close();
                }
            }
        }
    }

    /**
     * Lets in-process clients get this service instance directly from onBind.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Null until checkPlayer has created the effects.
     */
    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    /**
     * Loads preferences first, because the init methods below read them. If the player or any
     * effect is missing, it releases the old player and rebuilds all four objects. Each effect is
     * attached to the new player's audio session at priority 0, and the equalizer range is read
     * before initEqualizer maps levels onto it. A rebuilt player has no track loaded, so init must
     * follow.
     */
    public void checkPlayer() {
        if (sharedPrefs == null) {
            sharedPrefs = SharedHelper.getSharedPreferences();
        }
        try {
            if (mediaPlayer == null || equalizer == null || bassBoost == null || virtualizer == null) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setWakeMode(getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                short[] range = equalizer.getBandLevelRange();
                min_level = range[0];
                max_level = range[1];
                equalizer.setEnabled(true);
                initEqualizer();
                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                initBassBoost();
                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                // Any exception is swallowed. If, say, the BassBoost constructor throws, bassBoost
                // stays null and the next call rebuilds everything again.
                initVirtualizer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * If stop throws, the player is released and nulled so checkPlayer will create a new one.
     * Listeners are not notified here.
     */
    public void stop() {
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopForeground(true);
        started = false;
    }

    public void pause(boolean removeNotification) {
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
        }
        // removeNotification chooses whether the notification is removed (true) or kept (false).
        stopForeground(removeNotification);
        // Listeners are told before started is cleared on the last line.
        if (musicPlayerListener != null) {
            musicPlayerListener.onStateChanged();
        }
        if (musicListener != null) {
            musicListener.onStateChanged();
        }
        if (sPlayerListener != null) {
            sPlayerListener.onStateChanged();
        }
        started = false;
    }

    /**
     * Logs the what and extra codes, then decides whether the error counts as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String TAG = "JUST_MUSIC_LOG";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(
                        TAG,
                        "unknown media playback error"
                );
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(
                        TAG,
                        "server connection died"
                );
            default:
                Log.e(
                        TAG,
                        "generic audio playback error"
                );
                break;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e(
                        TAG,
                        "unsupported media content"
                );
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e(
                        TAG,
                        "media error, malformed"
                );
                break;

            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e(
                        TAG,
                        "IO media error"
                );
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e(
                        TAG,
                        "media timeout error"
                );
                break;

            default:
                Log.e(
                        TAG,
                        "unknown playback error"
                );
                break;
        }
        // Returns true, and sets started, only when a current sound exists and exists() reports
        // its URL unreachable. When false is returned, MediaPlayer goes on to call onCompletion.
        boolean canStart = false;
        if (getCurrentSound() != null
                && !exists(getCurrentSound().getUrl())) {
            canStart = true;
            started = true;
        }
        return canStart;
    }

    /**
     * Sends a HEAD request and returns true only for HTTP 200; a redirect also counts as false.
     * setFollowRedirects is static and applies to every HttpURLConnection in the process. Any
     * exception gives false; a plain file path such as /sdcard/a.mp3 has no protocol, so new URL
     * throws and the result is false.
     */
    public boolean exists(String URLName) {
        boolean result = false;
        try {
            HttpURLConnection.setFollowRedirects(false);

            HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * init sets started before preparing, so the first track plays. The NO_REPEATE wrap clears it,
     * so that track is only prepared. Either way initializing is cleared, and setVolume resets
     * full volume, tells listeners to prepare and sends Bluetooth metadata.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (MediaPlayerService.started) {
            mp.start();
            startForeground();
            started = true;
            if (musicPlayerListener != null) {
                musicPlayerListener.onStateChanged();
            }
            if (musicListener != null) {
                musicListener.onStateChanged();
            }
            if (sPlayerListener != null) {
                sPlayerListener.onStateChanged();
            }
        }
        initializing = false;
        setVolume(1, 1);
    }

    /**
     * Only stores the list as pending; playback is unaffected until init or currentSound(int)
     * promotes it.
     */
    public void setSounds(List<Sound> sounds) {
        soundsTmp = sounds;
        isPlaylist = false;
    }

    /**
     * Presets 0 to 9 take their five band percentages from EqualizerPresets; 10 or above uses the
     * five custom percentages saved in preferences. When the equalizer preference is off, every
     * band gets 50, the midpoint: with -1500..1500 that is 3000*50/100-1500 = 0. Exceptions are
     * dropped, so a failure can leave bands partly set.
     */
    public void initEqualizer() {
        try {
            if (sharedPrefs.isEqualizerEnabled()) {
                int preset = sharedPrefs.getEqualizerPreset();
                if (preset < 10) {
                    int[] levels = EqualizerPresets.getPresetBandLevel(preset);
                    for (int i = 0; i < 5; i++) {
                        equalizer.setBandLevel((short) i, (short) getLevel(levels[i]));
                    }
                } else {
                    equalizer.setBandLevel((short) 0,
                            (short) getLevel(sharedPrefs.getBandLevel1()));
                    equalizer.setBandLevel((short) 1,
                            (short) getLevel(sharedPrefs.getBandLevel2()));
                    equalizer.setBandLevel((short) 2,
                            (short) getLevel(sharedPrefs.getBandLevel3()));
                    equalizer.setBandLevel((short) 3,
                            (short) getLevel(sharedPrefs.getBandLevel4()));
                    equalizer.setBandLevel((short) 4,
                            (short) getLevel(sharedPrefs.getBandLevel5()));
                }
            } else {
                equalizer.setBandLevel((short) 0, (short) getLevel(50));
                equalizer.setBandLevel((short) 1, (short) getLevel(50));
                equalizer.setBandLevel((short) 2, (short) getLevel(50));
                equalizer.setBandLevel((short) 3, (short) getLevel(50));
                equalizer.setBandLevel((short) 4, (short) getLevel(50));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Strength is the stored value times 10, and 0 disables the effect; 50 gives 500 of
     * BassBoost's 0..1000 range. Exceptions are not caught here, so from checkPlayer they fall
     * into its catch.
     */
    public void initBassBoost() {
        int bass = sharedPrefs.getBassBoots();
        bassBoost.setEnabled(bass > 0);
        bassBoost.setStrength((short) (bass * 10));
    }

    /**
     * Same mapping as bass boost: the stored value times 10 as strength, disabled at 0.
     */
    public void initVirtualizer() {
        int vir = sharedPrefs.getVirtualizer();
        virtualizer.setEnabled(vir > 0);
        virtualizer.setStrength((short) (vir * 10));

    }

    /**
     * True only when there is an active network that reports both connected and available.
     */
    private boolean internetEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnected()
                && activeNetwork.isAvailable();
    }

    // Maps a 0..100 percentage onto the equalizer's band level range
    private int getLevel(int in) {
        // Integer math with the multiply first: with range -1500..1500, 25 gives 3000*25/100-1500
        // = -750, and 100 gives 1500.
        return (max_level - min_level) * in / 100 + min_level;
    }

    /**
     * Position 11 is stored as 10, so both select the custom band levels. Every other value is
     * stored unchanged, and the bands are reapplied at once.
     */
    public void setPreset(short position) {
        if (position != 11) {
            sharedPrefs.setEqualizerPreset(position);
        } else {
            sharedPrefs.setEqualizerPreset(10);
        }
        initEqualizer();
    }

    /**
     * Not validated; see the repeat constants for what other values do.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
    }

    /**
     * Shuffle is read by onCompletion, next and back. In onCompletion it takes precedence over
     * every repeat mode except single-track repeat.
     */
    public void enableShuffleRepeate(boolean shuffle) {
        this.shuffleEnabled = shuffle;
    }

    public boolean isShuffleEnabled() {
        return this.shuffleEnabled;
    }

    public int getRepeateMode() {
        return this.repeateMode;
    }

    /**
     * Resets the player and clears the cover before loading. An empty list only removes the
     * notification. One track forces index 0, and an index past the end wraps by modulo, so 7 in a
     * 5-track list becomes 2. The file is opened by path and handed over as a descriptor.
     * Preparation is async, and onPrepared decides whether to start.
     */
    private void loadTrack() throws IOException {
        cover = null;
        initializing = true;
        mediaPlayer.reset();
        if (sounds.size() == 0) {
            cancel();
        } else {
            if (sounds.size() == 1) {
                currentSound = 0;
            }
            if (currentSound >= sounds.size()) {
                currentSound = currentSound % sounds.size();
            }
            Sound s = sounds.get(currentSound);
            File song = new File(s.getUrl());
            FileInputStream stream = new FileInputStream(song);
            FileDescriptor fd = stream.getFD();
            try {
                mediaPlayer.setDataSource(fd);
                // The stream is closed right after setDataSource; initializing is cleared and the
                // track is recorded as recent only once prepareAsync has been issued.
                stream.close();
                mediaPlayer.prepareAsync();
                reloaded = false;
                initializing = false;
                saveToRecently();
            } catch (Exception e) {
            }
            // Refreshes the notification, while started, so it shows the new track name.
            setCover();
        }
    }

    /**
     * Swaps the active list directly, without touching currentSound or the loaded track.
     */
    public void setCurrentSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    /**
     * Needs a player from checkPlayer. The pending list becomes the active list and pending is
     * emptied; if nothing was pending, the active list ends up empty and nothing loads. For
     * example, setSounds with 4 tracks, setInitPosition(2), then init prepares index 2 and marks
     * it started. A position past the list size is not checked and fails in sounds.get.
     */
    public void init() throws IOException {
        cover = null;
        sounds = soundsTmp;
        soundsTmp = new ArrayList<Sound>();
        if (position == -1 || sounds.size() == 1) {
            currentSound = 0;
        } else {
            currentSound = position;
        }
        initializing = true;
        if (musicPlayerListener != null) {
            musicPlayerListener.init();
        }
        if (sPlayerListener != null) {
            sPlayerListener.init();
        }
        if (sounds.size() != 0) {
            Sound s = sounds.get(currentSound);
            File song = new File(s.getUrl());
            FileInputStream stream = new FileInputStream(song);
            FileDescriptor fd = stream.getFD();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fd);
            stream.close();
            mediaPlayer.prepareAsync();
            reloaded = false;
            started = true;
            saveToRecently();
        }
    }

    /**
     * A failed URL lookup is treated as the end of the track, so playback advances by the current
     * repeat or shuffle rules.
     */
    @Override
    public void onError() {
        initializing = false;
        onCompletion(mediaPlayer);
    }

    /**
     * Matches the current sound against the lookup results by duration only, and takes the first
     * match's URL. That URL replaces the stored one and is streamed directly. No match or an empty
     * URL goes through onError() and skips ahead. Exceptions, including an empty active list, are
     * logged and clear initializing.
     */
    @Override
    public void onSuccess(final List<Sound> result) {
        try {
            String url = "";
            for (Sound s : result) {
                if (s.getDuration() == sounds.get(currentSound).getDuration()) {
                    url = s.getUrl();
                    break;
                }
            }
            if (!TextUtils.isEmpty(url)) {
                sounds.get(currentSound).setUrl(url);
            } else {
                onError();
                return;
            }
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            reloaded = false;
            saveToRecently();
        } catch (Exception e) {
            e.printStackTrace();
            initializing = false;
        }
    }

    /**
     * Besides setting volume, acts as the "track ready" signal: listeners get prepare, and
     * Bluetooth gets the current sound, its index and the list size. Bluetooth failures are
     * ignored.
     */
    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
        if (musicPlayerListener != null) {
            musicPlayerListener.prepare();
        }
        if (musicListener != null) {
            musicListener.prepare();
        }
        if (sPlayerListener != null) {
            sPlayerListener.prepare();
        }
        try {
            BluetoothSenderUtils.bluetoothNotifyChange(getApplicationContext(),
                    getCurrentSound(), currentSound, sounds.size());
        } catch (Exception e) {
        }
    }

    /**
     * An empty list returns without notifying anyone. Otherwise shuffle picks as in onCompletion,
     * and plain order wraps from last to first regardless of repeat mode, so with 3 tracks index 2
     * goes to 0. started is not changed, so the new track plays only if playback was already on.
     */
    public void next() {
        if (sounds == null || sounds.size() == 0) {
            return;
        } else {
            if (shuffleEnabled) {
                if (sounds == null || sounds.size() == 0) {
                    return;
                } else {
                    int position = r.nextInt(sounds.size());
                    int i = 0;
                    while (position == currentSound && i < 3) {
                        position = r.nextInt(sounds.size());
                        i++;
                    }
                    currentSound = position;
                }
            } else {
                if (currentSound < sounds.size() - 1) {
                    currentSound += 1;
                } else {
                    currentSound = 0;
                }
            }
            reloaded = false;
            try {
                loadTrack();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Listeners are notified even when loadTrack threw an IOException.
        if (musicPlayerListener != null) {
            musicPlayerListener.onTrackChanged();
        }
        if (musicListener != null) {
            musicListener.onTrackChanged();
        }
        if (sPlayerListener != null) {
            sPlayerListener.onTrackChanged();
        }
    }

    /**
     * The first press restarts the current track; a second press before any track load goes back
     * one, wrapping from 0 to the last index. With 4 tracks at index 0, two presses load index 3.
     * With shuffle on, the second press picks a random track instead.
     */
    public void back() {
        if (reloaded) {
            if (shuffleEnabled) {
                if (sounds == null || sounds.size() == 0) {
                    return;
                } else {
                    int position = r.nextInt(sounds.size());
                    int i = 0;
                    while (position == currentSound && i < 3) {
                        position = r.nextInt(sounds.size());
                        i++;
                    }
                    currentSound = position;
                }
            } else {
                if (currentSound > 0) {
                    currentSound -= 1;
                } else {
                    currentSound = sounds.size() - 1;
                }
            }
            try {
                loadTrack();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reloaded = false;
            if (musicPlayerListener != null) {
                musicPlayerListener.onTrackChanged();
            }
            if (musicListener != null) {
                musicListener.onTrackChanged();
            }
            if (sPlayerListener != null) {
                sPlayerListener.onTrackChanged();
            }
        } else {
            reloaded = true;
            mediaPlayer.seekTo(0);
            if (musicPlayerListener != null) {
                musicPlayerListener.prepare();
            }
            if (musicListener != null) {
                musicListener.prepare();
            }
            if (sPlayerListener != null) {
                sPlayerListener.prepare();
            }
        }
    }

    /**
     * If start throws, for example because no track is prepared, the exception is dropped and
     * started stays unchanged, since it is set last.
     */
    public void startPlay() {
        try {
            mediaPlayer.start();
            startForeground();
            if (musicPlayerListener != null) {
                musicPlayerListener.onStateChanged();
            }
            if (musicListener != null) {
                musicListener.onStateChanged();
            }
            if (sPlayerListener != null) {
                sPlayerListener.onStateChanged();
            }
            started = true;
        } catch (Exception e) {
        }
    }

    /**
     * pause(false) keeps the notification, and startForeground then rebuilds it with the play icon
     * and without the ongoing flag, since the player is no longer playing. Listeners end up
     * notified twice.
     */
    public void stopPlay() {
        pause(false);
        startForeground();
        if (musicListener != null) {
            musicListener.onStateChanged();
        }
        if (musicPlayerListener != null) {
            musicPlayerListener.onStateChanged();
        }
        if (sPlayerListener != null) {
            sPlayerListener.onStateChanged();
        }
        started = false;
    }

    /**
     * Pauses and removes the notification but leaves started unchanged, unlike pause and stopPlay.
     */
    public void close() {
        mediaPlayer.pause();
        stopForeground(true);
        if (musicPlayerListener != null) {
            musicPlayerListener.onStateChanged();
        }
        if (musicListener != null) {
            musicListener.onStateChanged();
        }
        if (sPlayerListener != null) {
            sPlayerListener.onStateChanged();
        }
    }

    /**
     * Only removes the notification; the player is left as is.
     */
    public void cancel() {
        stopForeground(true);
    }

    /**
     * Null for an empty list or when the index equals the list size; a larger index is not caught
     * here and reaches sounds.get.
     */
    public Sound getCurrentSound() {
        return sounds.size() == 0 || sounds.size() == getCurrentSoundPosition() ? null
                : sounds.get(currentSound);
    }

    /**
     * -1 unless the player is playing and the list is non-empty; any exception, such as a null
     * player or a bad index, also gives -1.
     */
    public int getCurrentSoundId() {
        int id = -1;
        try {
            id = mediaPlayer.isPlaying() ? (sounds == null || sounds
                    .size() <= 0 ? -1 : sounds.get(currentSound)
                    .getIdSound())
                    : -1;
        } catch (Exception e) {
        }
        return id;
    }

    public int getCurrentSoundPosition() {
        return currentSound;
    }

    /**
     * Formats as "Artist - Title"; with no current sound it throws, and callers inside
     * startForeground absorb that.
     */
    private String getName() {
        Sound s = getCurrentSound();
        return s.getArtist() + " - " + s.getTitle();
    }

    private void saveToRecently() {
        // A copy of the playing Sound is stored with playlist 0 and type "recently", so the Sound
        // in the playing list keeps its own row.
        final Sound playing = sounds.get(currentSound);
        final Sound sound = new Sound(playing.getArtist(), playing.getTitle(), playing.getAlbum(), playing.getDuration(), playing.getUrl());
        sound.setId(playing.getIdSound());
        sound.setCover(playing.getCover());
        sound.setIdPlaylist(0);
        sound.setType("recently");
        try {
            // A stored entry counts as the same track when ids match (only for a nonzero id) or
            // when URLs match.
            boolean hasItem = false;
            final List<Sound> recently = HelperFactory
                    .getHelper().getSoundDao().getRecentlySounds();
            for (Sound s : recently) {
                if ((sound.getIdSound() != 0 && s.getIdSound() == sound
                        .getIdSound()) || sound.getUrl().equals(s.getUrl())) {
                    hasItem = true;
                    break;
                }
            }
            if (!hasItem) {
                // Below the configured limit the copy is just inserted. At the limit, the first
                // entry from getRecentlySounds is deleted first, by id when nonzero, otherwise by
                // URL in playlist 0, so the count stays at the limit.
                if (recently.size() < SharedHelper
                        .getSharedPreferences().getRecentlyCount()) {
                    HelperFactory
                            .getHelper().getSoundDao().create(sound);
                } else {
                    final Sound s = recently.get(0);
                    if (s.getIdSound() != 0) {
                        HelperFactory
                                .getHelper().getSoundDao()
                                .deleteSound(Integer.valueOf(s.getIdSound()));
                    } else {
                        HelperFactory
                                .getHelper().getSoundDao()
                                .deleteSound(s.getUrl(), 0);
                    }
                    HelperFactory
                            .getHelper().getSoundDao().create(sound);
                }
            }
            // For sounds with a nonzero id, every stored row with that id gets the current URL, so
            // a URL swapped in by onSuccess reaches each playlist copy.
            if (!sound.getType().equals("file") && sound.getIdSound() != 0) {
                List<Sound> sounds = null;
                try {
                    sounds = HelperFactory
                            .getHelper().getSoundDao().getSoundsById(sound.getIdSound());
                } catch (Exception e) {
                }
                if (sounds != null) {
                    for (Sound s : sounds) {
                        HelperFactory
                                .getHelper().getSoundDao()
                                .updateSoundUrl(s.getIdSound(),
                                        s.getIdPlaylist(), sound.getUrl());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isPlaying() {
        try {
            // False for a missing player and for the IllegalStateException isPlaying throws in
            // some player states.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Promotes a non-empty pending list and sets the index, but loads and plays nothing.
     */
    public void currentSound(int position) {
        if (soundsTmp.size() > 0) {
            sounds = soundsTmp;
            soundsTmp = new ArrayList<Sound>();
        }
        currentSound = position;
    }

    /**
     * Null until checkPlayer has run.
     */
    public Equalizer getEqualizer() {
        return this.equalizer;
    }

    public int getCurrentPosition() {
        try {
            // 0 when the player is missing or in a state that rejects the call.
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    public void seekTo(int position) {
        try {
            // An IllegalStateException, for example before preparation, is ignored.
            mediaPlayer.seekTo(position);
        } catch (IllegalStateException e) {
            // Do nothing
        }
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Applies only to the current player; a player rebuilt by checkPlayer does not get this
     * listener again.
     */
    public void setOnBufferingUpdateListener(
            OnBufferingUpdateListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
        }
    }

    public void setIsPlaylist(boolean isPlaylist) {
        this.isPlaylist = isPlaylist;
    }

    /**
     * Overwrites artist and title on the in-memory current sound and forwards them to two of the
     * listeners. The notification is not rebuilt, and with no current sound the first line throws.
     */
    public void metadataUpdated(String trackName, String artistName) {
        getCurrentSound().setArtist(artistName);
        getCurrentSound().setTitle(trackName);
        if (musicPlayerListener != null) {
            musicPlayerListener.metadataUpdated(trackName, artistName);
        }
        if (sPlayerListener != null) {
            sPlayerListener.metadataUpdated(trackName, artistName);
        }
    }

}
