/*
 * Holds one shared database helper for the app. setHelper must run before getHelper returns
 * anything but null. releaseHelper hands the helper back to ORMLite and clears the field.
 */
package brivadex.music.player.db.factory;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import brivadex.music.player.db.DatabaseOpenHelper;

public class HelperFactory {
	
	private static DatabaseOpenHelper databaseHelper;
	
	public static DatabaseOpenHelper getHelper(){
		return databaseHelper;
	}
	
	public static void setHelper(Context context){
		databaseHelper = OpenHelperManager.getHelper(context, DatabaseOpenHelper.class);
	}
	
	public static void releaseHelper(){
		OpenHelperManager.releaseHelper();
		databaseHelper = null;
	}

}
