// Stand-in for the Flutter engine: not Flutter's code. It holds the plugins and the messenger, and
// hands an attached activity and its results to ActivityAware plugins. It runs no Dart.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Plugins plugins = new Plugins();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private Activity activity;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
    }

    public Plugins getPlugins() {
        return plugins;
    }

    /**
     * Flutter returns the engine's DartExecutor here; this returns the bare messenger, on which a
     * test plays Dart's side through invokeMethod.
     */
    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins.all) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(plugins.activityBinding);
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins.all) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
        }
        activity = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public void destroy() {
        for (FlutterPlugin plugin : new ArrayList<>(plugins.all)) plugins.remove(plugin);
    }

    /** The engine's plugin registry. */
    public final class Plugins {
        private final List<FlutterPlugin> all = new ArrayList<>();
        private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                resultListeners.add(listener);
            }

            @Override
            public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                resultListeners.remove(listener);
            }
        };

        public void add(FlutterPlugin plugin) {
            // A second plugin of an already registered class is added and attached again;
            // Flutter's registry logs a warning and skips it.
            all.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void remove(FlutterPlugin plugin) {
            if (!all.remove(plugin)) return;
            if (activity != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(pluginBinding);
        }
    }
}
