package brivadex.music.player.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RedirectURL {
	private Future longRunningTaskFuture;
	/**
	 * This starts as null, is set to the link when the task starts, and is then set to each
	 * redirect target in turn, so after an error it holds the last hop reached.
	 */
	private String resultUrl = null;

	/**
	 * Start a thread that follows the redirects of a link and keeps the final link
	 *
	 * @param context  the current context
	 * @param link     link to resolve
	 */
	public void exec(final Context context, final String link) {
		// A new executor is created on every call, so calling exec twice runs two walks that write
		// the same field, and the future field points only to the second.
		ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
		final Runnable longRunningTask = new Runnable() {
			@Override
			public void run() {
				resultUrl = link;
				try {
					URL url = new URL(link);
					HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setInstanceFollowRedirects(false);
					httpURLConnection.connect();
                    while (httpURLConnection != null && httpURLConnection.getHeaderField("Location") != null) {
						String rightUrl = httpURLConnection.getHeaderField("Location");
						resultUrl = rightUrl;
						httpURLConnection.disconnect();
						if (!rightUrl.contains("market://")) {
							url = new URL(rightUrl);
							httpURLConnection = (HttpURLConnection) url.openConnection();
							httpURLConnection.setInstanceFollowRedirects(false);
							httpURLConnection.connect();
						} else {
							httpURLConnection = null;
						}
					}
					if (httpURLConnection != null)
						httpURLConnection.disconnect();
				} catch (Exception localException) {
					// Errors are only logged, and the code still goes on to the UI-thread step
					// below.
					Log.w("RedirectURL", Log.getStackTraceString(localException));
				}
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The worker casts the context to Activity just above, so exec requires an
						// Activity context; any other context throws a ClassCastException on the
						// worker thread.
						longRunningTaskFuture.cancel(true);
					}
				});
			}
		};
		longRunningTaskFuture = threadPoolExecutor.submit(longRunningTask);
		// shutdown lets the submitted task finish but accepts no new tasks, so the worker thread
		// ends after this single walk.
		threadPoolExecutor.shutdown();
	}

	/**
	 * Setting the link field
	 *
	 * @param url the link which will be replaced
	 */
	public void setResultUrl(String url) {
		this.resultUrl = url;
	}

	/**
	 * Returns a link
	 */
	public String getResultUrl() {
		return resultUrl;
	}

	public void destroyThread() {
		// This requires exec to have been called first; otherwise the future is null and this
		// throws a NullPointerException.
		longRunningTaskFuture.cancel(true);
	}
}
