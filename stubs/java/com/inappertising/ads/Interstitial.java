// Stand-in for the ad SDK's interstitial types: the listener and its error code (SDKManager serves no interstitials).
package com.inappertising.ads;

import com.inappertising.ads.ad.models.Ad;

public class Interstitial {
    public enum ErrorCode {
        NO_FILL
    }

    public interface InterstitialListener {
        void onAdReady(Ad ad);

        void onOptLoadFailed(ErrorCode errorCode);

        void onAdReadyFailed(ErrorCode errorCode);

        void onAdShow(Ad ad);

        void onAdClick(Ad ad);

        void onDismiss(Ad ad);
    }
}
