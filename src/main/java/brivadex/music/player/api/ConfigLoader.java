/*
 * Fetches the remote config once on a background thread and saves its interval, token url and wait
 * time into the shared preferences. execute submits load to a single-thread executor and shuts it
 * down at once, so a second execute on the same loader is rejected by the executor; a new
 * ConfigLoader is needed for each load.
 */
package brivadex.music.player.api;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;

import org.json.JSONObject;

public class ConfigLoader {

    private final API api;
    private Future longRunningTaskFuture;
    private final ExecutorService threadPoolExecutor;
    private final Runnable longRunningTask;
    private boolean success = false;
    private boolean isStarted = false;
    private SharedPreferences sharedPrefs;

    public ConfigLoader(final Context context) {
        api = new API(context);
        this.threadPoolExecutor = Executors.newSingleThreadExecutor();
        this.longRunningTask = new Runnable() {
            @Override
            public void run() {
                ConfigLoader.this.load(context);

            }
        };

        sharedPrefs = SharedHelper.initSharedPreferences(context);
    }

    public void cancel() {
        if (longRunningTaskFuture != null) {
            longRunningTaskFuture.cancel(true);
        }
        isStarted = false;
    }


    public void execute() {
        if(isStarted) {
            cancel();
        }
        this.longRunningTaskFuture = threadPoolExecutor.submit(longRunningTask);
        threadPoolExecutor.shutdown(); // one load a task: its thread ends with it
    }

    /**
     * Parsing stops at the first missing or mistyped key, so values saved before it stay and later
     * ones keep their old values; errors are only printed. initSharedPreferences runs first so the
     * two getSharedPreferences calls that follow find an instance.
     */
    protected void load(Context context) {
        isStarted = true;
        try {
            JSONObject obj = new JSONObject(api.getConfig());
            SharedHelper.initSharedPreferences(context).setIntervale(obj.getInt("interval"));
            SharedHelper.getSharedPreferences().setTokensUrl(obj.getString("token_url"));
            SharedHelper.getSharedPreferences().setWaitTime(obj.getInt("how_long_wait"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancel();
    }
}
