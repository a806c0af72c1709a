/*
 * Creates one SharedPreferences wrapper on the first initSharedPreferences call and returns that
 * wrapper afterwards. getSharedPreferences returns null until that first call.
 */
package brivadex.music.player.sharedpreferences;

import android.content.Context;

public class SharedHelper {
    private static SharedPreferences sPref = null;
    public static SharedPreferences initSharedPreferences(Context context){
        if(sPref == null){
            sPref = new SharedPreferences(context);
        }
        return sPref;
    }

    public static SharedPreferences getSharedPreferences() {
        return sPref;
    }
}
