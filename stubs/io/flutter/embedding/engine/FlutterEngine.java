// Stand-in for the Flutter engine: keeps the handler of each channel, attaches a plugin to
// itself and to an Activity, dispatches method calls and forwards activity results.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterEngine implements BinaryMessenger, ActivityPluginBinding {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Activity activity;

    /**
     * Unlike Flutter's engine, starts no Dart runtime or native code; it only keeps the
     * application context for the plugin binding.
     */
    public FlutterEngine(Context applicationContext) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, this);
    }

    public void attach(FlutterPlugin plugin, Activity activity) {
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) {
            this.activity = activity;
            ((ActivityAware) plugin).onAttachedToActivity(this);
        }
    }

    public void detach(FlutterPlugin plugin) {
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onDetachedFromActivity();
            activity = null;
        }
        plugin.onDetachedFromEngine(pluginBinding);
    }

    /** A channel without a handler answers notImplemented, as a missing plugin does. */
    public void invoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** Returns whether a listener took the result. */
    public boolean sendActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first listener that returns true, whereas Flutter's engine passes the
        // result to every listener and reports whether any took it.
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.remove(listener);
    }
}
