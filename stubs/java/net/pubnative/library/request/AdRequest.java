// Stand-in for the native-ad network's request: serves no ads; every request fails through the listener.
package net.pubnative.library.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public enum Endpoint {
        NATIVE
    }

    public AdRequest(Context context) {
    }

    public void setParameter(String key, String value) {
    }

    public void start(Endpoint endpoint, final AdRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdRequestStarted(AdRequest.this);
                listener.onAdRequestFailed(AdRequest.this, new Exception("stand-in: no ads"));
            }
        });
    }
}
