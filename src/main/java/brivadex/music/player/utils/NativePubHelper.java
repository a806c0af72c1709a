/*
 * Requests a batch of native ads and keeps the last batch received in shared static state.
 * KeyLoader reads keyPut to decide whether to ask for its configuration again. Other code reads
 * the ads through getAds.
 */
package brivadex.music.player.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.pubnative.library.model.NativeAdModel;
import net.pubnative.library.request.AdRequest;
import net.pubnative.library.request.AdRequestListener;

public class NativePubHelper {
	private static List<? extends NativeAdModel> nativeAds = new ArrayList<>();
	/**
	 * This flag turns true as soon as a request is sent, whatever the result, and nothing shown
	 * resets it.
	 */
	public static boolean keyPut = false;

	public static void sendRequest(String APP_TOKEN, Context context) {
		if (APP_TOKEN == null || context == null)
			return;
		// The flag is set before the request starts, so a request that later fails still counts as
		// sent.
		keyPut = true;
		AdRequest request = new AdRequest(context);
		request.setParameter("app_token", APP_TOKEN);
		// Each request asks for 10 ads with 200x200 icons.
		request.setParameter("ad_count", "10");
		request.setParameter("icon_size", "200x200");
		request.start(AdRequest.Endpoint.NATIVE, new AdRequestListener() {
			@Override
			public void onAdRequestStarted(AdRequest request) {

			}

			@Override
			public void onAdRequestFinished(AdRequest request, ArrayList<? extends NativeAdModel> ads) {
				// A finished request replaces the whole list, so earlier ads are dropped. A failed
				// request leaves the previous list in place.
				nativeAds = ads;
			}

			@Override
			public void onAdRequestFailed(AdRequest request, Exception ex) {
			}
		});
	}

	public static List<? extends NativeAdModel> getAds() {
		// A null list is replaced with a new empty list. Otherwise the shared list itself is
		// returned, not a copy.
		return nativeAds == null ? new ArrayList<>() : nativeAds;
	}
}
