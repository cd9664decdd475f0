// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry (Flutter's embedding is not served).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
