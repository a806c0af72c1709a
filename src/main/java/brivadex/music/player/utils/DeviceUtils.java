/*
 * Reads a device id from a content provider and builds ad request parameters from string
 * resources. getAndroidId turns any failure into null instead of throwing. The two parameter
 * builders differ only in their placement key.
 */
package brivadex.music.player.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.inappertising.ads.ad.AdParameters;
import com.inappertising.ads.ad.AdParametersBuilder;
import com.inappertising.ads.ad.AdSize;

import brivadex.music.player.R;

public class DeviceUtils {
    private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");

    /**
     * Get android id
     */
    public static String getAndroidId(Context context) {
        Cursor cursor = null;
        String id = null;
        try {
            String[] params = {"android_id"};
            // The projection is null and "android_id" is passed as a selection argument. If the
            // query returns a null cursor, the next line throws a NullPointerException, which the
            // catch below turns into a null result.
            cursor = context.getContentResolver().query(URI, null, null, params, null);
            // The id is read from column index 1, so a row with fewer than two columns, or no row
            // at all, gives null. The finally block still closes the cursor on this early return.
            if (!cursor.moveToFirst() || cursor.getColumnCount() < 2)
                return null;
            // The column holds a decimal number that is re-encoded as upper-case hex; for example,
            // "255" becomes "ff" and then "FF". Text that is not a number throws and yields null.
            id = Long.toHexString(Long.parseLong(cursor.getString(1)));
            id = id.toUpperCase();
        } catch (Exception e) {
            id = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return id;
    }

    public static AdParameters getAdParams(Context context) {
        // Each call reads the four string resources again. The size is SMART_BANNER and the ad is
        // scaled to fit.
        AdParametersBuilder builder = new AdParametersBuilder()
                .setAppKey(context.getString(R.string.app_key))
                .setAffId(context.getString(R.string.aff_id))
                .setPlacementKey("r_game")
                .setPublisherId(context.getString(R.string.user_id))
                .setMarket(context.getString(R.string.market))
                .setScaleToFit(true)
                .setSize(AdSize.SMART_BANNER);
        return builder.build();
    }

    public static AdParameters getAdFullscreenParams(Context context) {
        // This is identical to getAdParams except for the placement key "ir_game", and it also
        // uses SMART_BANNER size.
        AdParametersBuilder builder = new AdParametersBuilder()
                .setAppKey(context.getString(R.string.app_key))
                .setAffId(context.getString(R.string.aff_id))
                .setPlacementKey("ir_game")
                .setPublisherId(context.getString(R.string.user_id))
                .setMarket(context.getString(R.string.market))
                .setScaleToFit(true)
                .setSize(AdSize.SMART_BANNER);
        return builder.build();
    }
}
