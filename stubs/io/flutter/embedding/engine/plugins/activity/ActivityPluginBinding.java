// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding (Flutter's embedding is not served).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
