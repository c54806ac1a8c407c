/*
 * Stand-in for the device's credential service behind the framework CredentialManager, answering a
 * moment after the request as Google's account chooser would: for the device's Google account, an
 * ID token credential whose token, an unsigned JWT, carries the request's client id and nonce; the
 * framework's own errors for a dismissed chooser or no account; nothing once cancelled.
 * Registered for every run in robolectric.properties.
 */
package africa.lemotdelafin.android;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialService {
    static final String DEVICE_ACCOUNT = "joueur@gmail.com";
    /** The device's Google account, or null when it has none. */
    static String account = DEVICE_ACCOUNT;
    /** Whether the user dismisses the account chooser. */
    static boolean dismiss;

    @Resetter
    public static void reset() {
        account = DEVICE_ACCOUNT;
        dismiss = false;
    }

    @Implementation
    protected void getCredential(
        Context context,
        GetCredentialRequest request,
        CancellationSignal cancel,
        Executor executor,
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback
    ) {
        GetSignInWithGoogleOption option = GetSignInWithGoogleOption.createFrom(
            request.getCredentialOptions().get(0).getCredentialRetrievalData());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancel.isCanceled()) return;
            if (dismiss || account == null) {
                GetCredentialException error = new GetCredentialException(dismiss
                    ? GetCredentialException.TYPE_USER_CANCELED
                    : GetCredentialException.TYPE_NO_CREDENTIAL);
                executor.execute(() -> callback.onError(error));
                return;
            }
            GoogleIdTokenCredential identity = new GoogleIdTokenCredential.Builder()
                .setId(account)
                .setIdToken(idToken(account, option))
                .build();
            Credential credential = new Credential(identity.getType(), identity.getData());
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        });
    }

    private static String idToken(String email, GetSignInWithGoogleOption option) {
        String claims = "{\"iss\":\"https://accounts.google.com\",\"aud\":"
            + JSONObject.quote(option.getServerClientId()) + ",\"email\":" + JSONObject.quote(email)
            + ",\"nonce\":" + JSONObject.quote(option.getNonce()) + "}";
        Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
        return base64Url.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
            + "." + base64Url.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
