// Stand-in for Google's sign-in credential provider (a sign-in service, see README). Credential Manager
// loads it by class name with a (Context) constructor. It answers a Sign in with Google request with an
// unsigned ID token for the device's first "com.google" account, carrying the request's client id and
// nonce; with no such account it answers NoCredentialException. Clearing forgets the signed-in account.
package com.dradavan.moonmunch.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign in with Google provider that answers at once without showing an account picker, always
 * choosing the first com.google account, and returns a token that Google has not signed.
 */
public final class GoogleSignInProvider implements CredentialProvider {
    private static volatile String signedInAccount;
    private final Context context;

    public GoogleSignInProvider(Context context) {
        this.context = context;
    }

    /** The account of the last sign-in that was not cleared, or null. */
    public static String signedInAccount() {
        return signedInAccount;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context caller, GetCredentialRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (cancellation != null && cancellation.isCanceled()) {
                callback.onError(new GetCredentialCancellationException("Sign-in was cancelled."));
                return;
            }
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!(option instanceof GetSignInWithGoogleOption) || accounts.length == 0) continue;
                GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
                try {
                    // A real Google ID token is signed by Google and its sub claim is a stable
                    // account id; here the token is unsigned and sub is the email.
                    String idToken = idToken(accounts[0].name, google.getServerClientId(), google.getNonce());
                    signedInAccount = accounts[0].name;
                    callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                        .setId(accounts[0].name).setIdToken(idToken).build()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
            callback.onError(new NoCredentialException("No Google account is on this device."));
        });
    }

    /** An unsigned JWT: header and claims, base64url without padding, and an empty signature. */
    private static String idToken(String email, String clientId, String nonce) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", clientId)
            .put("sub", email)
            .put("email", email)
            .put("nonce", nonce)
            .put("iat", now)
            .put("exp", now + 3600);
        // The alg none header and empty third part mean that a verifier which checks Google's
        // signature will reject this token.
        return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        signedInAccount = null;
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context caller, CreateCredentialRequest request, CancellationSignal cancellation,
            Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(
            new CreateCredentialUnsupportedException("Google sign-in creates no credentials.")));
    }
}
