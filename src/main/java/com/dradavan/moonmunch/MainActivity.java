package com.dradavan.moonmunch;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher activity: hosts the web layer and registers the native plugins it calls. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MoonAuthPlugin.class);
        registerPlugin(MoonAudioPlugin.class);
        registerPlugin(MoonStoragePlugin.class);
        registerPlugin(MoonNotificationsPlugin.class);
        registerPlugin(MoonRewardedPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
