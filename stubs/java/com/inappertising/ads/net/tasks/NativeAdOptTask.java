// Stand-in for the ad SDK's native-ad options task: only its listener (SDKManager.loadNativeConfig always fails).
package com.inappertising.ads.net.tasks;

import com.inappertising.ads.ad.models.Ad;

public class NativeAdOptTask {
    public interface NativeConfigListener {
        void onOptionLoaded(Ad ad);

        void onOptionLoadFailed(String message);
    }
}
