/*
 * Logs the outcome of a keyguard dismiss request made for a call. Errors and cancellation are
 * logged as warnings and success as info. It takes no other action.
 */
package app.beauty;

import android.app.KeyguardManager;
import android.util.Log;

public final class KeyguardDismissLogger extends KeyguardManager.KeyguardDismissCallback {
    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissError() {
        Log.w("MainActivity", "Keyguard dismiss ERROR for call");
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissSucceeded() {
        Log.i("MainActivity", "Keyguard dismissed for call");
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissCancelled() {
        Log.w("MainActivity", "Keyguard dismiss CANCELLED for call");
    }
}
