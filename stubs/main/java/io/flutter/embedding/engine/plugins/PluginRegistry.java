// Stand-in for Flutter's embedding (not served by any registry here): the engine's plugin registry.
package io.flutter.embedding.engine.plugins;

/**
 * Only add here; Flutter's registry also has get, has and remove.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
