/*
 * Sets up shared services once per process and keeps the app's media player service bound. At
 * startup it initialises the database helper, shared preferences, the image loader, Flurry
 * analytics, a music search task and the key config, then binds to MediaPlayerService. It also
 * schedules ConfigLoader to run repeatedly. Other classes read the application context, the theme
 * index and the bound service through the static getters. The service reference exists only
 * between onServiceConnected and disconnect or termination, so getSevice can return null.
 */
package brivadex.music.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import brivadex.music.player.api.ConfigLoader;
import brivadex.music.player.db.factory.HelperFactory;
import brivadex.music.player.mediaplayer.MediaPlayerService;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.utils.KeyLoader;
import brivadex.music.player.utils.MusicSearch;

public class JustMusicApplication extends MultiDexApplication {
    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    private Handler handler;
    private Runnable runnable;

    private static Context context;
    private static int numberTheme;

    /**
     * Static so any class can reach the player through getSevice. It is null until binding
     * completes and again after disconnect or onTerminate.
     */
    private static MediaPlayerService mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service instanceof MediaPlayerService.LocalBinder) {
                MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
                mService = binder.getService();
                mService.checkPlayer();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public static MediaPlayerService getSevice() {
        return mService;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before the steps below, which pass it on, and exposed through getContext.
        context = getApplicationContext();

        HelperFactory.setHelper(context);
        SharedHelper.initSharedPreferences(context);

        // Threads run at NORM_PRIORITY - 2 = 3. The disk cache holds 50 * 1024 * 1024 = 52,428,800
        // bytes. LIFO loads the most recently requested image first. This init must happen before
        // any displayImage call, such as the one in PlaylistAdapter.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);

        FlurryAgent.setReportLocation(false);
        FlurryAgent.init(this, FLURRY_KEY);

        new MusicSearch(context).execute();

        KeyLoader.loadConfig(this);

        // Always 0 here. The adapters use it as an index into the Constants resource arrays.
        numberTheme = 0;

        Intent intent = new Intent(this, MediaPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running, and mConnection then
        // receives the binder.
        bindService(intent, mConnection, BIND_AUTO_CREATE);

        handler = new Handler();
        // Each run reschedules itself with the interval currently stored in preferences, so a
        // changed interval applies from the next cycle on.
        runnable = new Runnable() {
            @Override
            public void run() {
                new ConfigLoader(context).execute();
                handler.postDelayed(this, SharedHelper.initSharedPreferences(context).getIntervale());
            }
        };
        // The first config load runs 3000 ms after startup.
        handler.postDelayed(runnable, 3000);
    }

    @Override
    public void onTerminate() {
        HelperFactory.releaseHelper();

        // Unbinds only when a connection was made; otherwise the unbind step is skipped.
        if (mService != null) {
            unbindService(mConnection);
            mService = null;
        }

        handler.removeCallbacksAndMessages(runnable);
        // The null token removes every pending callback and message on this handler, including the
        // scheduled runnable.
        handler.removeCallbacksAndMessages(null);

        super.onTerminate();
    }

    public static int getNumberTheme() {
        return numberTheme;
    }

    public static Context getContext() {
        return context;
    }
}
