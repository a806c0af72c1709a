/*
 * Stops playback when a Bluetooth link disconnects. The application's service must exist and
 * report that it is playing.
 */
package brivadex.music.player.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import brivadex.music.player.JustMusicApplication;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // The service is checked for null first, so without a service the broadcast is ignored.
        if(JustMusicApplication.getSevice() != null && intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
          if(JustMusicApplication.getSevice().isPlaying()){
                JustMusicApplication.getSevice().stopPlay();
            }
        }
    }
}
