package brivadex.music.player.utils;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Records an uncaught exception in the log and in crash.txt, then hands it to the previous
 * handler.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final File file;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashReportHandler(File file, Thread.UncaughtExceptionHandler previous) {
        this.file = file;
        this.previous = previous;
    }

    /**
     * Installs the handler once per process; later calls do nothing.
     */
    public static void attach(Activity activity) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashReportHandler)
            return;
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReportHandler(new File(activity.getFilesDir(), "crash.txt"), current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("CrashReportHandler", "Uncaught exception in " + thread.getName(), e);
        try {
            FileWriter writer = new FileWriter(file);
            writer.write(Log.getStackTraceString(e));
            writer.close();
        } catch (Exception ignored) {
        }
        if (previous != null)
            previous.uncaughtException(thread, e);
    }
}
