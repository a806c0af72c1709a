/*
 * Each execute call starts a fresh thread that runs readCover, then posts one callback to the main
 * looper: onSuccess with the bitmap when one was decoded, otherwise onError with the sound.
 * readCover folds any exception and a missing or undecodable picture into null.
 */
package brivadex.music.player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import brivadex.music.player.db.tables.Sound;

/**
 * Reads the embedded cover of a sound's file off the UI thread and answers on the UI thread.
 */
public class MetadataRetriever {

    public interface OnMetadataRetrieverListener {
        void onSuccess(Bitmap bitmap);

        void onError(Sound sound);
    }

    private final Sound sound;
    private final OnMetadataRetrieverListener listener;

    public MetadataRetriever(Context context, Sound sound, OnMetadataRetrieverListener listener) {
        this.sound = sound;
        this.listener = listener;
    }

    public void execute() {
        // Bound to the main looper, not the caller's, so the callback lands on the main thread
        // even when execute is called from a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readCover();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null)
                            listener.onSuccess(bitmap);
                        else
                            listener.onError(sound);
                    }
                });
            }
        }).start();
    }

    private Bitmap readCover() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sound.getUrl());
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (Exception e) {
            return null;
        } finally {
            // Release runs on every path; its own exception is swallowed so it cannot replace the
            // value already being returned.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
