/*
 * Runs one COVER or VERSION request on a background thread and reports the outcome to a listener
 * on the main thread, racing it against a countdown set to the saved wait time. The posted reply
 * and the timer each call the listener only while it is non-null and then clear it. The reply
 * reaches onSuccess as the url of a single Sound. Each instance can be executed once, since its
 * executor is shut down after the first submit.
 */
package brivadex.music.player.api;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import brivadex.music.player.R;
import brivadex.music.player.db.tables.Sound;
import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;

public class RequestTask
{

    private OnTaskListener listener;
    private final Context context;
    /**
     * Compared by identity with Types.COVER and Types.VERSION; any other value leaves response
     * unchanged in getting.
     */
    private final Enum type;
    private CountDownTimer timer;

    public static enum Types {
        COVER, VERSION
    }

    private final API api;
    private boolean success = false;
    private String response = "";
    private Future longRunningTaskFuture;
    private final ExecutorService threadPoolExecutor;
    private final Runnable longRunningTask;
    private boolean isStarted = false;
    private String query;
    private SharedPreferences sharedPrefs;
    private List<Sound> songs = new ArrayList<Sound>();
    private static Random r;
    /**
     * Attempts load makes; a retry happens only when getting throws, while a failed request shows
     * up as success false without throwing.
     */
    private static final int countRepitLoad = 5;

    public RequestTask(Context context, Enum type, OnTaskListener listener)
    {
        this.listener = listener;
        this.type = type;
        api = new API(context);
        this.context = context;
        this.threadPoolExecutor = Executors.newSingleThreadExecutor();
        this.longRunningTask = new Runnable() {
            @Override
            public void run() {
                RequestTask.this.load();

            }
        };
        // Reuses an existing shared preferences instance or creates one, since execute reads the
        // wait time from it.
        sharedPrefs = SharedHelper.getSharedPreferences();

        if (sharedPrefs == null) {
            sharedPrefs = SharedHelper.initSharedPreferences(context);
        }

    }

    public void cancel() {
        if (longRunningTaskFuture != null) {
            longRunningTaskFuture.cancel(true);
        }
        isStarted = false;
        if (timer != null) {
            timer.cancel();
        }
    }


    public void execute() {
        if (isStarted) {
            cancel();
        }
        this.longRunningTaskFuture = threadPoolExecutor.submit(longRunningTask);
        threadPoolExecutor.shutdown(); // one load a task: its thread ends with it
        // Total time and tick interval are both the saved wait time, so onFinish fires once after
        // that many milliseconds. Example: a wait time of 10000 gives up after ten seconds if load
        // has not finished.
        timer = new CountDownTimer(sharedPrefs.getWaitTime(), sharedPrefs.getWaitTime()) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // isStarted is true from the start of load until cancel, and load's own cancel
                // also stops this timer, so an error is reported only for a request still running.
                if(isStarted) {
                    if (listener != null) {
                        listener.onError();
                        listener = null;
                    }
                    cancelTask();
                }
            }
        };

        timer.start();
    }

    private void cancelTask() {
        cancel();
    }


    public void setQuery(String query) { this.query = query; }
    /**
     * Stops after the first attempt that does not throw, posts the result to the main thread, then
     * cancels, which clears isStarted and stops the timer.
     */
    protected void load() {
        isStarted = true;
        boolean isDone = false;
        for (int i = 0; i < countRepitLoad && !isDone; i++) {
            try {
                getting("", "");

                isDone = true;
            } catch (Exception e) {
                success = false;
            }
        }
        // Hands the reply on to the listener on the main thread, unless the timer already gave up.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (success) listener.onSuccess(songs); else listener.onError();
                    listener = null;
                }
            }
        });
        cancel();
    }


    private void getting(String id, String key) throws Exception
    {
        // A fresh list per attempt keeps a retried attempt from adding a second Sound, so
        // onSuccess receives exactly one entry.
        songs = new ArrayList<Sound>();

        if (type == Types.COVER){
            response = api.getCover(query);
            success = !TextUtils.isEmpty(response) ? true:false;
        }

        else if (type == Types.VERSION){
            response = api.getVersion();
            success = !TextUtils.isEmpty(response) ? true:false;
        }

        // The reply travels as the url of the one Sound in the result.
        songs.add(new Sound());
        songs.get(0).setUrl(response);
    }


    /**
     * Appends a fixed suffix to s, digests it as MD5 and formats the 16-byte digest as a
     * zero-padded 32-digit lowercase hex string; the width comes from twice the digest length. On
     * a missing algorithm it prints the error and returns an empty string.
     */
    private String md5(String s)
    {
        String result = "";
        try {
            s += "d6fva";
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(Charset.forName("US-ASCII")), 0, s.length());
            byte[] magnitude = digest.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            result = String.format("%0" + (magnitude.length << 1) + "x", bi);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * onSuccess receives the one-Sound list carrying the reply as its url; onError follows a
     * timeout or an empty reply.
     */
    public static interface OnTaskListener
    {
        public void onSuccess (List<Sound> result);
        public void onError ();
    }

    /**
     * Same three resource keys as AnalyticsHelper's base map, read through this task's context.
     */
    public Map<String, String> getAnalyticsParams() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("aff", context.getString(R.string.aff_id));
        params.put("pub", context.getString(R.string.user_id));
        params.put("app", context.getString(R.string.app_key));
        return params;
    }

}
