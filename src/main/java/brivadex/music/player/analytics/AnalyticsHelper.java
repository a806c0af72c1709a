/*
 * Builds string maps of tracking parameters from app string resources: the affiliate, publisher
 * and app keys under aff, pub and app, optionally extended with an ad placement or an appwall
 * request type. Each call returns a fresh mutable HashMap, so callers may add entries without
 * touching other callers' maps.
 */
package brivadex.music.player.analytics;

import android.content.Context;

import com.inappertising.ads.ad.AdParameters;

import java.util.HashMap;
import java.util.Map;

import brivadex.music.player.R;

public class AnalyticsHelper {

    /**
     * Starts from the base three-key map and adds the placement key of the given ad parameters; a
     * null adParams throws before any map is returned.
     */
    public static Map<String, String> constructParams(Context context, AdParameters adParams) {
        Map<String, String> params = constructParams(context);
        params.put("placement", adParams.getPlacementKey());
        return params;
    }

    public static Map<String, String> constructParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("aff", context.getString(R.string.aff_id));
        params.put("pub", context.getString(R.string.user_id));
        params.put("app", context.getString(R.string.app_key));
        return params;
    }

    /**
     * Same three keys as the base map plus request_type set to appwall, built here rather than by
     * delegating.
     */
    public static Map<String, String> constructParamsAppWall(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("aff", context.getString(R.string.aff_id));
        params.put("pub", context.getString(R.string.user_id));
        params.put("app", context.getString(R.string.app_key));
        params.put("request_type", "appwall");
        return params;
    }

}
