/*
 * Exposes the sign-in helper to JavaScript: signInGoogle starts a request that settles its call
 * later. cancel, signOut and activity destruction first close any open request and resolve it as
 * cancelled. signOut also clears stored credential state without waiting for it to finish.
 */
package com.dradavan.moonmunch;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Google sign-in through Android Credential Manager. */
@CapacitorPlugin(name = "MoonAuth")
public class MoonAuthPlugin extends Plugin {
    private final GoogleSignIn google = new GoogleSignIn();

    @PluginMethod
    public void signInGoogle(PluginCall call) {
        google.start(getActivity(), call);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        google.cancel();
        call.resolve();
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        google.cancel();
        GoogleSignIn.clear(getActivity());
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        google.cancel();
        super.handleOnDestroy();
    }
}
