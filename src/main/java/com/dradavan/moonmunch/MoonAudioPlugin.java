/*
 * Requests and releases Android audio focus for game music and pushes focus changes to JavaScript
 * as audioFocusChanged events carrying granted and reason. load builds the API 26+ focus request
 * and registers a receiver for the audio-becoming-noisy broadcast. requestFocus and abandonFocus
 * do their work on the UI thread, and the lifecycle hooks track whether the activity is in the
 * foreground. Events report granted only while foreground is true, so focus gained while paused is
 * reported as not granted.
 */
package com.dradavan.moonmunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Owns Android audio focus and reports focus changes to JavaScript. */
@CapacitorPlugin(name = "MoonAudio")
public class MoonAudioPlugin extends Plugin {
    private AudioManager manager;
    private AudioFocusRequest request;
    /**
     * Starts true, is set false on pause and true on resume; requestFocus refuses while it is
     * false.
     */
    private boolean foreground = true;
    /**
     * Whether focus is believed held: set from request results and focus callbacks, and reset by
     * abandon.
     */
    private boolean granted = false;
    /**
     * Guards unregisterReceiver so that destroy never unregisters a receiver that was not
     * registered.
     */
    private boolean registered = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Maps a change to a reason: gain, loss, duck for a can-duck transient loss, and transient for
     * anything else, such as AUDIOFOCUS_LOSS_TRANSIENT. Only a gain lets the event report granted.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        granted = change == AudioManager.AUDIOFOCUS_GAIN;
        String reason = granted
            ? "gain"
            : change == AudioManager.AUDIOFOCUS_LOSS ? "loss"
            : change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? "duck"
            : "transient";
        emit(change == AudioManager.AUDIOFOCUS_GAIN, reason);
    };

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When output is about to become noisy, focus is released first and JavaScript is then
            // told it may not play.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                abandon();
                emit(false, "noisy");
            }
        }
    };

    @Override
    public void load() {
        manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The request pauses instead of ducking and refuses delayed gain, so a request is either
        // granted or refused at once. Focus callbacks are posted to the main handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setWillPauseWhenDucked(true)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(focus, main)
                .build();
        }
        // The receiver stays registered for the plugin's lifetime and is removed in
        // handleOnDestroy.
        ContextCompat.registerReceiver(
            getContext(),
            noisy,
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
        registered = true;
    }

    private void emit(boolean mayPlay, String reason) {
        JSObject data = new JSObject();
        // Example: a gain that arrives while paused emits granted false with reason gain.
        data.put("granted", mayPlay && foreground);
        data.put("reason", reason);
        notifyListeners("audioFocusChanged", data);
    }

    /**
     * Releases focus through the same API-level branch used to request it, and clears granted even
     * when manager is null.
     */
    private void abandon() {
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
                manager.abandonAudioFocusRequest(request);
            } else {
                // Deprecated overload for older devices or when no focus request was built.
                manager.abandonAudioFocus(focus);
            }
        }
        granted = false;
    }

    @PluginMethod
    public void requestFocus(PluginCall call) {
        // If the manager is missing or the activity is paused, finishing or destroyed, the call
        // resolves granted false without asking the system.
        getActivity().runOnUiThread(() -> {
            boolean activityUsable = manager != null
                && foreground
                && !getActivity().isFinishing()
                && !getActivity().isDestroyed();
            if (!activityUsable) {
                JSObject denied = new JSObject();
                denied.put("granted", false);
                call.resolve(denied);
                return;
            }
            int status;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                status = manager.requestAudioFocus(request);
            } else {
                // Deprecated overload for devices before API 26.
                status = manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Any status other than AUDIOFOCUS_REQUEST_GRANTED, including a failed request,
            // resolves false.
            granted = status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            JSObject data = new JSObject();
            data.put("granted", granted);
            call.resolve(data);
        });
    }

    @PluginMethod
    public void abandonFocus(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            abandon();
            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        foreground = false;
        abandon();
        emit(false, "background");
        super.handleOnPause();
    }

    /**
     * Resuming does not take focus back: the event reports granted false, and JavaScript must call
     * requestFocus again.
     */
    @Override
    protected void handleOnResume() {
        foreground = true;
        emit(false, "foreground");
        super.handleOnResume();
    }

    @Override
    protected void handleOnDestroy() {
        abandon();
        if (registered) {
            getContext().unregisterReceiver(noisy);
            registered = false;
        }
        // Drops any focus callbacks still queued on the main handler, so none run after destroy.
        main.removeCallbacksAndMessages(null);
        super.handleOnDestroy();
    }
}
