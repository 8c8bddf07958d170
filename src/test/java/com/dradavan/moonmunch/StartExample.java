package com.dradavan.moonmunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.getcapacitor.JSObject;

/**
 * The README's start command: MainActivity comes up under Robolectric and, as the web layer would,
 * asks MoonRewarded for its configuration and MoonNotifications for its status.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        try (Host host = new Host()) {
            System.out.println("MoonRewarded.configuration: "
                + host.resolved("MoonRewarded", "configuration", new JSObject()));
            System.out.println("MoonNotifications.status: "
                + host.resolved("MoonNotifications", "status", new JSObject()));
        }
    }
}
