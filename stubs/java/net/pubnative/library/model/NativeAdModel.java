// Stand-in for the native-ad network's ad model (the stand-in request never delivers one).
package net.pubnative.library.model;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class NativeAdModel {
    public String title;
    public String iconUrl;
    public String click_url;

    public float getStoreRating() {
        return 0f;
    }

    public void confirmImpressionAutomatically(Context context, View view) {
        Log.d("NativeAdModel", "confirmImpressionAutomatically");
    }
}
