// Stand-in for the flutter_foreground_task plugin's com.pravera.flutter_foreground_task.service.ForegroundService
// (a Flutter plugin's Android code, not served). A plain service that the app can stop; it runs no task.
package com.pravera.flutter_foreground_task.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
