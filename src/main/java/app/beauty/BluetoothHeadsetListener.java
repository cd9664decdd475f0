/*
 * Tracks the Bluetooth headset profile proxy in the static
 * IncomingCallRingerService.bluetoothHeadset field. The field is set when the headset service
 * connects and cleared when it disconnects.
 */
package app.beauty;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import renvevex.com.android.IncomingCallRingerService;

public final class BluetoothHeadsetListener implements BluetoothProfile.ServiceListener {
    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Callbacks for profiles other than the headset's are ignored.
        if (profile == BluetoothProfile.HEADSET) {
            // A proxy that is not a BluetoothHeadset stores null instead of throwing a
            // ClassCastException.
            IncomingCallRingerService.bluetoothHeadset = proxy instanceof BluetoothHeadset ? (BluetoothHeadset) proxy : null;
        }
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            IncomingCallRingerService.bluetoothHeadset = null;
        }
    }
}
