// Stand-in for the ad SDK's manager: serves no ads; every request fails through the caller's listener, and the app wall is a Toast.
package com.inappertising.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.inappertising.ads.ad.AdParameters;
import com.inappertising.ads.net.tasks.NativeAdOptTask;

public class SDKManager {
    private static final String TAG = "SDKManager";

    private static Handler interstitialHandler;
    private static Interstitial.InterstitialListener interstitialListener;

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public static void loadNativeConfig(Context context, final NativeAdOptTask.NativeConfigListener listener) {
        Log.d(TAG, "loadNativeConfig");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOptionLoadFailed("stand-in: no ads");
            }
        });
    }

    public static void createInterstitialAd(Activity activity) {
        Log.d(TAG, "createInterstitialAd");
        destroyInterstitialAd();
        interstitialHandler = new Handler(Looper.getMainLooper());
    }

    public static void setInterstitialListener(Interstitial.InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void preloadInterstitialAd() {
        Log.d(TAG, "preloadInterstitialAd");
        if (interstitialHandler == null)
            return;
        interstitialHandler.post(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener != null)
                    interstitialListener.onAdReadyFailed(Interstitial.ErrorCode.NO_FILL);
            }
        });
    }

    public static void showInterstitialAd() {
        Log.d(TAG, "showInterstitialAd: no ad");
    }

    public static void destroyInterstitialAd() {
        if (interstitialHandler != null)
            interstitialHandler.removeCallbacksAndMessages(null);
        interstitialHandler = null;
        interstitialListener = null;
    }

    public static void showAppWall(Activity activity, boolean first, AdParameters params, boolean second, boolean third) {
        Log.d(TAG, "showAppWall");
        Toast.makeText(activity, "App wall: stand-in, no ads in this build", Toast.LENGTH_SHORT).show();
    }
}
