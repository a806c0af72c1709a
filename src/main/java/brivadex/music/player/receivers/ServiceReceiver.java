/*
 * Pauses playback during phone calls and resumes it afterwards. Two static flags carry the call
 * state across broadcasts. The first RINGING or OFFHOOK records whether the service was playing,
 * stops it, and marks the receiver as waiting. Later call states are ignored until IDLE, which
 * restarts playback only if it had been playing.
 */
package brivadex.music.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import brivadex.music.player.JustMusicApplication;

public class ServiceReceiver extends BroadcastReceiver{

    /**
     * Static, so the state survives between separate onReceive calls on any instance.
     */
    private static boolean isWaiting = false;
    private static boolean isPlaying = false;

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // With a null service the broadcast is ignored entirely, and both flags keep their values.
        if(JustMusicApplication.getSevice() != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if(stateStr != null) {
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // An answered call sends RINGING, then OFFHOOK. This guard stops the second
                    // state from overwriting isPlaying with false after playback has already
                    // stopped.
                    if(!isWaiting) {
                        isPlaying = JustMusicApplication.getSevice().isPlaying();
                        if (isPlaying) {
                            JustMusicApplication.getSevice().stopPlay();
                        }
                        isWaiting = true;
                    }
                }else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if(!isWaiting) {
                        isPlaying = JustMusicApplication.getSevice().isPlaying();
                        if (isPlaying) {
                            JustMusicApplication.getSevice().stopPlay();
                        }
                        isWaiting = true;
                    }
                }else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // IDLE with no earlier RINGING or OFFHOOK changes nothing.
                    if(isWaiting) {
                        if(isPlaying) {
                            JustMusicApplication.getSevice().startPlay();
                            // Cleared so that a later call, which finds playback stopped, cannot
                            // restart it.
                            isPlaying = false;
                        }
                        isWaiting = false;
                    }
                }
            }
        }

    }
}
