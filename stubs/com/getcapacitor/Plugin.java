// Stand-in for Capacitor's Plugin base class (host framework, see README): context, events to the web layer,
// permission state and request by alias, and the lifecycle hooks the bridge forwards.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base plugin whose events go synchronously to in-memory Java listeners rather than to a web view,
 * and whose permission state and requests are tracked per alias in SharedPreferences.
 */
public class Plugin {
    /** A web-layer listener for one plugin event. */
    public interface Listener {
        void onEvent(JSObject data);
    }

    Bridge bridge;
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    private PluginCall permissionCall;
    private String permissionCallback;

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With no listener yet, a retained event waits for the first listener added. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Listener> current = listeners.get(eventName);
        if (current == null || current.isEmpty()) {
            if (retainUntilConsumed) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
            return;
        }
        for (Listener listener : new ArrayList<>(current)) listener.onEvent(data);
    }

    void addListener(String eventName, Listener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        List<JSObject> waiting = retained.remove(eventName);
        if (waiting != null) for (JSObject data : waiting) listener.onEvent(data);
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("Unknown permission alias " + alias);
    }

    private SharedPreferences asked() {
        return getContext().getSharedPreferences("capacitor_permissions_asked", Context.MODE_PRIVATE);
    }

    /** Not granted and never asked is PROMPT; once asked, the system's rationale flag tells the rest. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
            if (!asked().getBoolean(permission, false)) return PermissionState.PROMPT;
            return getActivity().shouldShowRequestPermissionRationale(permission)
                ? PermissionState.PROMPT_WITH_RATIONALE : PermissionState.DENIED;
        }
        return PermissionState.GRANTED;
    }

    /** Asks the system; its answer calls the plugin's method named callbackName with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        String[] permissions = permissionStrings(alias);
        SharedPreferences.Editor editor = asked().edit();
        for (String permission : permissions) editor.putBoolean(permission, true);
        editor.apply();
        permissionCall = call;
        permissionCallback = callbackName;
        getActivity().requestPermissions(permissions, Bridge.PERMISSION_REQUEST);
    }

    void onPermissionResult() throws ReflectiveOperationException {
        if (permissionCall == null) return;
        PluginCall call = permissionCall;
        Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
        permissionCall = null;
        callback.setAccessible(true);
        callback.invoke(this, call);
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }
}
