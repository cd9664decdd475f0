/*
 * Also records the ring's start time in the service's static ringingSince and logs the Bluetooth
 * flag the listener was built with.
 */
package calls;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import renvevex.com.android.IncomingCallRingerService;

/** Starts the prepared ring, if it is still the service's current player. */
public final class RingPreparedListener implements MediaPlayer.OnPreparedListener {
    public final boolean btPinned;
    public final IncomingCallRingerService service;

    public RingPreparedListener(boolean btPinned, IncomingCallRingerService service) {
        this.btPinned = btPinned;
        this.service = service;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A player that the service has since replaced may still finish preparing; it is left
        // unstarted.
        if (service.player != player) return;
        player.start();
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the stamp.
        IncomingCallRingerService.ringingSince = SystemClock.elapsedRealtime();
        Log.i(IncomingCallRingerService.TAG, "ringing (bluetooth=" + btPinned + ")");
    }
}
