// Stand-in for Capacitor's PluginCall (host framework, see README): one call from the web layer, with its
// options and its outcome (resolve data, or reject message and code), which the caller reads back.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private boolean settled;
    private JSObject resolved;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /** Like a promise, a call settles once; later outcomes are dropped. */
    public synchronized void resolve(JSObject result) {
        if (settled) return;
        settled = true;
        resolved = result;
    }

    public void reject(String message) {
        reject(message, null);
    }

    public synchronized void reject(String message, String code) {
        if (settled) return;
        settled = true;
        errorMessage = message;
        errorCode = code;
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    /** The resolve data, or null while open or when rejected. */
    public synchronized JSObject getResolved() {
        return resolved;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }

    public synchronized String getErrorCode() {
        return errorCode;
    }
}
