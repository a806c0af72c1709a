/*
 * Handles connectivity broadcasts. When a network is connected and the update-prompt setting is
 * on, it starts a RequestTask of type VERSION with itself as the listener. onSuccess reads the
 * first returned Sound's url as JSON text, takes its numeric version, and compares it with the
 * installed versionName parsed as a double. If the remote version is higher and the setting is
 * still on, it posts a notification that opens this package's store page. onError does nothing.
 */
package brivadex.music.player.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.List;

import brivadex.music.player.R;
import brivadex.music.player.api.RequestTask;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;

import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver implements RequestTask.OnTaskListener {

    /**
     * Set in onReceive and read later in onSuccess; it is assigned only when the device is online.
     */
    private Context context;
    public void onReceive(Context context, Intent intent) {
        if(isOnline(context)){
            // Stored before the task starts because onSuccess needs it for the package manager and
            // notifications.
            this.context = context;
           // initSharedPreferences also creates the shared instance that onSuccess later fetches
           // through getSharedPreferences.
           if(SharedHelper.initSharedPreferences(context).showUpdate()){
               RequestTask requestTask = new RequestTask(context, RequestTask.Types.VERSION, this);
               requestTask.execute();
           }
        }
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onError() {

    }

    @Override
    public void onSuccess(List<Sound> tracks) {
        try {
            // The version payload travels in the url field of the first Sound; an empty list
            // throws and is caught below.
            JSONObject object = new JSONObject(tracks.get(0).getUrl());
            Double version = object.getDouble("version");
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Example: a payload version of 1.3 against versionName "1.2" posts the notice. A
            // versionName such as "1.2.1" fails parseDouble and ends in the catch.
            if(version > Double.parseDouble(pInfo.versionName)){
                SharedPreferences sharedPreferences = SharedHelper.getSharedPreferences();
                // Checked again because the setting can change between starting the request and
                // receiving its result.
                if(sharedPreferences.showUpdate()){
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent notificationIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(notificationIntent);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier matching pending
                    // intent and refreshes its extras.
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.player)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.getString(R.string.newVersion) + " " + version + " " + context.getString(R.string.available));
                    mBuilder.setContentIntent(resultPendingIntent);
                    // A fixed id of 11 makes a repeated notice replace the previous one instead of
                    // adding another.
                    mNotificationManager.notify(11, mBuilder.build());
                }
            }
        } catch (Exception e) {
            // Any failure, JSON or parsing alike, only prints a stack trace and shows no
            // notification.
            e.printStackTrace();
        }
    }
}
