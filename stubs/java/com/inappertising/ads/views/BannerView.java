// Stand-in for the ad SDK's banner: an empty View that serves no ads; every load fails through the listener.
package com.inappertising.ads.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.inappertising.ads.ad.AdParameters;

public class BannerView extends View {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public BannerView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd(AdParameters params) {
        Log.d("BannerView", "loadAd");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdLoadFailed();
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
