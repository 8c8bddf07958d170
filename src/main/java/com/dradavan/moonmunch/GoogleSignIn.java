/*
 * Obtains a Google ID token through Android Credential Manager for one Capacitor call at a time.
 * start checks the client ID and nonce, then records the call and a fresh CancellationSignal under
 * the object lock. It then builds and sends the request on the UI thread, and the callbacks run on
 * the main executor and settle the call through finish. finish settles only the call still
 * recorded as active, so whichever of a callback or cancel runs first wins and the other does
 * nothing. clear stands apart: it asks the provider to drop stored credential state and ignores
 * the outcome.
 */
package com.dradavan.moonmunch;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Locale;

/** One-shot Credential Manager request for a Google ID token. */
final class GoogleSignIn {
    /**
     * The call now in flight, or null when no sign-in is open. finish compares it by identity, so
     * late callbacks for an older call are ignored.
     */
    private PluginCall active;
    /**
     * Signal handed to the request for the active call; it is always cleared together with active.
     */
    private CancellationSignal cancellation;

    /**
     * While another call is active this one is rejected with SIGN_IN_BUSY and the open call is
     * left untouched. Missing options default to empty strings, which fail the pattern checks
     * below.
     */
    synchronized void start(Activity activity, PluginCall call) {
        if (active != null) {
            call.reject("Sign-in is already open.", "SIGN_IN_BUSY");
            return;
        }
        String clientId = call.getString("clientId", "");
        String nonce = call.getString("nonce", "");
        // clientId must be one label of letters, digits or hyphens followed by
        // .apps.googleusercontent.com, and nonce must be exactly 43 characters from the URL-safe
        // base64 alphabet with no padding. For example, a 44-character nonce or one containing '='
        // is rejected with SIGN_IN_CONFIGURATION.
        if (!clientId.matches("[A-Za-z0-9-]+\\.apps\\.googleusercontent\\.com")
            || !nonce.matches("[A-Za-z0-9_-]{43}")) {
            call.reject("Google sign-in is unavailable. Please try again.", "SIGN_IN_CONFIGURATION");
            return;
        }
        // Both fields are set inside the lock, before the UI-thread hop, so a concurrent start
        // already sees the call as busy. The request carries this call's own signal, so a cancel
        // before the hop still reaches it.
        active = call;
        CancellationSignal signal = new CancellationSignal();
        cancellation = signal;
        // The lambda captures call and signal as locals rather than reading the fields, so it
        // still refers to this call even if cancel has already cleared them.
        activity.runOnUiThread(() -> {
            try {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
                    .setNonce(nonce)
                    .build();
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
                // Every outcome below ends in finish, which drops it if this call is no longer the
                // active one.
                CredentialManager.create(activity).getCredentialAsync(
                    activity,
                    request,
                    signal,
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            try {
                                // A credential that is not a custom credential of the Google ID
                                // token type, or whose data cannot be parsed, falls to the catch
                                // and is rejected with the generic GOOGLE_SIGN_IN_FAILED code.
                                if (!(response.getCredential() instanceof CustomCredential)) {
                                    throw new IllegalArgumentException();
                                }
                                CustomCredential credential = (CustomCredential) response.getCredential();
                                if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                                    credential.getType()
                                )) {
                                    throw new IllegalArgumentException();
                                }
                                GoogleIdTokenCredential result =
                                    GoogleIdTokenCredential.createFrom(credential.getData());
                                // Only the ID token string is passed back to JavaScript.
                                JSObject data = new JSObject();
                                data.put("idToken", result.getIdToken());
                                finish(call, data, null);
                            } catch (Exception e) {
                                finish(call, null, "Google could not complete sign-in. Please try again.");
                            }
                        }

                        @Override
                        public void onError(GetCredentialException exception) {
                            // A user cancellation resolves with cancelled: true rather than
                            // rejecting, which matches what cancel() reports.
                            if (exception instanceof GetCredentialCancellationException) {
                                JSObject data = new JSObject();
                                data.put("cancelled", true);
                                finish(call, data, null);
                                return;
                            }
                            // Classify the failure by the exception's class name and message,
                            // since providers do not always use a specific subclass.
                            String family = exception.getClass().getSimpleName();
                            String detail = String.valueOf(exception.getMessage()).toLowerCase(Locale.ROOT);
                            // The message checks run first, so even a NoCredentialException whose
                            // message mentions the developer console is reported as
                            // GOOGLE_CONFIGURATION. A null message becomes "null", which matches
                            // none of the phrases.
                            if (detail.contains("developer console")
                                || detail.contains("not correctly configured")
                                || detail.contains("[10]")) {
                                finish(call, null, "Google could not verify this Android build's setup. (G_CONFIG)", "GOOGLE_CONFIGURATION");
                            } else if (family.equals("NoCredentialException")) {
                                finish(call, null, "No Google account was available. Check the Google accounts in Android settings. (G_ACCOUNT)", "GOOGLE_NO_ACCOUNT");
                            } else if (family.equals("GetCredentialProviderConfigurationException")
                                || family.equals("GetCredentialUnsupportedException")) {
                                finish(call, null, "Google account services are unavailable. Update Google Play services and try again. (G_PROVIDER)", "GOOGLE_PROVIDER_UNAVAILABLE");
                            } else {
                                finish(call, null, "Google could not open sign-in. Please try again. (G_PROVIDER_ERROR)", "GOOGLE_PROVIDER_ERROR");
                            }
                        }
                    });
            } catch (Exception e) {
                // Exceptions thrown while building or sending the request, before any callback,
                // reject with GOOGLE_SIGN_IN_FAILED.
                finish(call, null, "Google sign-in is unavailable. Please try again.");
            }
        });
    }

    private synchronized void finish(PluginCall call, JSObject data, String error) {
        finish(call, data, error, "GOOGLE_SIGN_IN_FAILED");
    }

    /**
     * The identity check means a callback that arrives after cancel, or after a newer call has
     * started, returns without touching either call. The fields are cleared before settling so
     * that the next start is accepted.
     */
    private synchronized void finish(PluginCall call, JSObject data, String error, String code) {
        if (active != call) {
            return;
        }
        active = null;
        cancellation = null;
        if (error == null) {
            call.resolve(data);
        } else {
            call.reject(error, code);
        }
    }

    /**
     * Signals the in-flight request to stop, then resolves the active call with cancelled: true
     * itself instead of waiting for the provider's callback. That callback later finds active
     * changed and is dropped. Nothing happens when no call is open.
     */
    synchronized void cancel() {
        if (cancellation != null) {
            cancellation.cancel();
        }
        if (active != null) {
            JSObject data = new JSObject();
            data.put("cancelled", true);
            PluginCall call = active;
            active = null;
            cancellation = null;
            call.resolve(data);
        }
    }

    /**
     * Static and holds no state: it clears stored credential state with no cancellation signal,
     * ignores both result and error, and swallows synchronous exceptions, so the caller never sees
     * a failure.
     */
    static void clear(Activity activity) {
        try {
            CredentialManager.create(activity).clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                    }

                    @Override
                    public void onError(ClearCredentialException exception) {
                    }
                }
            );
        } catch (Exception e) {
            // Provider cleanup failures are ignored.
        }
    }
}
