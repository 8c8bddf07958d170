// Stand-in for Capacitor's Bridge (host framework, see README): creates and loads the registered plugins,
// runs a web-layer call on a @PluginMethod by plugin and method name, adds event listeners, and forwards
// the activity's lifecycle, new intents and permission results to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge with no WebView: calls and events pass directly between Java code and plugins, whereas
 * Capacitor routes them through messages from its web layer.
 */
public class Bridge {
    static final int PERMISSION_REQUEST = 0x4d4d;
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + type.getName() + " could not be created", e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** Runs the call on this thread; its outcome is read from the returned call once it settles. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            for (Method candidate : plugin.getClass().getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                    method = candidate;
                }
            }
        }
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented on android", "UNIMPLEMENTED");
            return call;
        }
        try {
            // Capacitor runs plugin methods on a plugin thread; here the method runs synchronously
            // on the caller's thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return call;
    }

    public void addListener(String pluginName, String eventName, Plugin.Listener listener) {
        plugins.get(pluginName).addListener(eventName, listener);
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onPause() {
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    void onRequestPermissionsResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST) return;
        for (Plugin plugin : plugins.values()) {
            try {
                plugin.onPermissionResult();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
