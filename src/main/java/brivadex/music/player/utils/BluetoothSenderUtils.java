/*
 * Publishes the given sound's metadata as a sticky "com.android.music.metachanged" broadcast. It
 * sends the id, artist, album, title, duration, queue position and list size, and always sets the
 * playing flag to true. Because the broadcast is sticky, Android keeps the last one and also hands
 * it to receivers that register later.
 */
package brivadex.music.player.utils;

import android.content.Context;
import android.content.Intent;

import brivadex.music.player.db.tables.Sound;

public class BluetoothSenderUtils {
    public static void bluetoothNotifyChange(Context context, Sound sound, int mdPos, int size) {
        Intent bluetoothService = new Intent("com.android.music.metachanged");
        // The id is boxed as a Long, so receivers must read it with getLongExtra.
        bluetoothService.putExtra("id", Long.valueOf(sound.getIdSound()));
        bluetoothService.putExtra("artist", sound.getArtist());
        bluetoothService.putExtra("album", sound.getAlbum());
        bluetoothService.putExtra("track", sound.getTitle());
        bluetoothService.putExtra("playing", true);
        bluetoothService.putExtra("ListSize", size);
        bluetoothService.putExtra("duration", sound.getDuration());
        bluetoothService.putExtra("position", mdPos);
        // Sticky broadcasts need the BROADCAST_STICKY permission in the manifest, or this call
        // throws a SecurityException.
        context.sendStickyBroadcast(bluetoothService);
    }
}
