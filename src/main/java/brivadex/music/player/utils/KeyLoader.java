/*
 * Asks the ad SDK for a native ad configuration and, when it names "pubnative", passes its first
 * key on to NativePubHelper. If a loaded configuration does not lead to a pubnative request,
 * loadConfig is called again. This repeats until NativePubHelper.keyPut is true or an early return
 * stops the chain. A load failure ends the chain silently.
 */
package brivadex.music.player.utils;

import android.content.Context;
import android.text.TextUtils;

import com.inappertising.ads.SDKManager;
import com.inappertising.ads.ad.models.Ad;
import com.inappertising.ads.net.tasks.NativeAdOptTask;

public class KeyLoader {
    public static void loadConfig(final Context context) {
        SDKManager.loadNativeConfig(context, new NativeAdOptTask.NativeConfigListener() {
            @Override
            public void onOptionLoaded(Ad ad) {
                onLoaded(ad, context);
            }

            @Override
            public void onOptionLoadFailed(String message) {
            }
        });
    }

    private static void onLoaded(Ad ad, Context context) {
        // A null ad or an empty first key returns here, before the retry check, so the chain stops
        // without asking again.
        if (ad == null || TextUtils.isEmpty(ad.getKey(0)))
            return;
        if (context == null)
            return;
        if ("pubnative".equals(ad.getName()))
            NativePubHelper.sendRequest(ad.getKey(0), context);
        // sendRequest sets keyPut to true before its request runs, so a "pubnative" option stops
        // the loop here. Any other ad name leaves keyPut false and starts another load.
        if (!NativePubHelper.keyPut) {
            loadConfig(context);
        }
    }
}
