/*
 * Checks MoonAudio through the bridge. A focus request is granted and leaves an AudioManager focus
 * request, and abandoning leaves an abandoned one. Each focus change, a noisy-output broadcast,
 * and each pause or resume of the activity reaches listeners as an audioFocusChanged event. The
 * listener added before each test turns every event into one "granted reason" string in a shared
 * list, so a test compares the whole order of events at once.
 */
package com.dradavan.moonmunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

public class MoonAudioTest extends HostedTest {
    private ShadowAudioManager audio;
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
        // Added before any test step, so the list holds every event in the order the plugin sent
        // it; opt turns both fields into their string forms, so true becomes "true".
        host.activity.getBridge().addListener("MoonAudio", "audioFocusChanged",
            data -> events.add(data.opt("granted") + " " + data.opt("reason")));
    }


    private Object requestFocus() {
        return host.resolved("MoonAudio", "requestFocus", new JSObject()).opt("granted");
    }

    @Test
    public void requestAndAbandonFocus() {
        assertEquals(true, requestFocus());
        assertNotNull(audio.getLastAudioFocusRequest());
        host.resolved("MoonAudio", "abandonFocus", new JSObject());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void focusChangesAndNoisyOutputReachListeners() {
        requestFocus();
        // The listener the plugin gave AudioManager comes from the shadow's last request and is
        // driven directly, as the system would drive it.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // setPackage aims the broadcast at the app's own receivers; Host.idle then lets the main
        // looper deliver it before the events are read.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(host.app.getPackageName()));
        Host.idle();
        assertEquals(List.of("false loss", "false duck", "false transient", "true gain", "false noisy"), events);
        // By the end of these events the plugin is expected to have abandoned focus as well.
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void backgroundRefusesFocusUntilResumed() {
        // While paused, a request answers false. The pause and the resume each send one event,
        // both with granted false, and only after the resume is focus granted again.
        host.controller.pause();
        assertEquals(false, requestFocus());
        host.controller.resume();
        assertEquals(List.of("false background", "false foreground"), events);
        assertEquals(true, requestFocus());
    }
}
