/*
 * Starts MainActivity through Host and checks that the bridge finds each of the five registered
 * plugins by name. It also checks that two of them answer real calls and that an unknown method
 * name is refused.
 */
package com.dradavan.moonmunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;

public class StartTest extends HostedTest {
    @Test
    public void mainActivityLoadsTheFivePluginsAndTheBridgeReachesThem() throws Exception {
        // getPlugin looks each plugin up by its name and must return an instance of the class
        // MainActivity registered.
        assertTrue(host.activity.getBridge().getPlugin("MoonAuth") instanceof MoonAuthPlugin);
        assertTrue(host.activity.getBridge().getPlugin("MoonAudio") instanceof MoonAudioPlugin);
        assertTrue(host.activity.getBridge().getPlugin("MoonStorage") instanceof MoonStoragePlugin);
        assertTrue(host.activity.getBridge().getPlugin("MoonNotifications") instanceof MoonNotificationsPlugin);
        assertTrue(host.activity.getBridge().getPlugin("MoonRewarded") instanceof MoonRewardedPlugin);
        // MoonAudio's load() got the AudioManager, or focus would be refused.
        assertEquals(true, host.resolved("MoonAudio", "requestFocus", new JSObject()).get("granted"));
        assertEquals("verified", host.resolved("MoonRewarded", "configuration", new JSObject()).get("mode"));
        // MoonStorage has no method named "format", so the bridge rejects the call with
        // UNIMPLEMENTED instead of throwing.
        PluginCall unknown = host.call("MoonStorage", "format", new JSObject());
        assertEquals("UNIMPLEMENTED", unknown.getErrorCode());
    }
}
