/*
 * Connects the web page to two native actions, Google sign-in and saving a data export to a
 * user-chosen file. Requests arrive as JSON text through receive and are sent on by their "action"
 * field. Every outcome goes back through the same reply channel as a one-key JSON object whose key
 * is "token", "error" or "ok". The signIn and pendingExport fields each allow only one operation
 * of their kind at a time. An export runs in two steps: export launches the system file picker,
 * then the activity passes the picked Uri to finishExport. After close, all input and all replies
 * are dropped.
 */
package africa.lemotdelafin.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.webkit.JavaScriptReplyProxy;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidAccountBridge {
    /**
     * Because matches() is used, the whole string must fit: digits, a hyphen, a token, then the
     * fixed suffix. For example "123-abc_D.apps.googleusercontent.com" passes.
     */
    private static final Pattern CLIENT_ID =
        Pattern.compile("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com");

    /**
     * Allows 20 to 128 characters from the URL-safe base64 alphabet, so a 19-character nonce is
     * rejected.
     */
    private static final Pattern NONCE =
        Pattern.compile("[A-Za-z0-9_-]{20,128}");

    /**
     * MainActivity compares the result's request code with this value to send the file picker's
     * result to finishExport.
     */
    static final int EXPORT_REQUEST = 71;

    private final Activity activity;
    private final Executor mainExecutor;
    /**
     * Non-null only while a sign-in is in flight. It blocks a second sign-in and lets close cancel
     * the running one.
     */
    private CancellationSignal signIn;
    private Export pendingExport;
    /**
     * Once set, receive ignores new input and respond drops every reply, including late ones from
     * callbacks or export threads.
     */
    private boolean closed;

    AndroidAccountBridge(Activity activity) {
        this.activity = activity;
        // Credential callbacks and export replies run through this executor, so they touch the
        // fields and the reply proxy on the UI thread.
        mainExecutor = activity::runOnUiThread;
    }

    void receive(String body, JavaScriptReplyProxy reply) {
        if (closed) return;
        // A null body or one longer than 2,000,000 characters is rejected before any JSON parsing.
        if (body == null || body.length() > 2_000_000) {
            respond(reply, "error", "Demande Android invalide.");
            return;
        }

        // A failed command leaves signIn as it found it: a sign-in in flight keeps its handle.
        CancellationSignal running = signIn;
        try {
            JSONObject command = new JSONObject(body);
            // getString throws JSONException when a key is missing, so bad commands end in the
            // catch below.
            switch (command.getString("action")) {
                case "google":
                    google(
                        command.getString("client_id"),
                        command.getString("nonce"),
                        reply
                    );
                    break;
                case "export":
                    export(command.getString("content"), reply);
                    break;
                default:
                    respond(reply, "error", "Commande indisponible.");
            }
        } catch (JSONException | IllegalArgumentException ex) {
            signIn = running;
            respond(reply, "error", "Demande Android invalide.");
        }
    }

    private void google(
        String clientId,
        String nonce,
        JavaScriptReplyProxy reply
    ) {
        // Any failed check gives the same error, whether a sign-in is already pending or the
        // client id or nonce fails its full-pattern match.
        if (signIn != null ||
            !CLIENT_ID.matcher(clientId).matches() ||
            !NONCE.matcher(nonce).matches()) {
            respond(reply, "error", "Impossible de démarrer la connexion Google.");
            return;
        }

        // Assigned before the asynchronous call, so a second "google" command sent meanwhile is
        // rejected at the check above.
        signIn = new CancellationSignal();
        GetSignInWithGoogleOption option =
            new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
        GetCredentialRequest request =
            new GetCredentialRequest.Builder().addCredentialOption(option).build();

        CredentialManager.create(activity).getCredentialAsync(
            new MutableContextWrapper(activity),
            request,
            signIn,
            mainExecutor,
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    // Cleared before the credential is examined, so a new sign-in can start
                    // whatever the outcome.
                    signIn = null;
                    Credential credential = result.getCredential();
                    // Only a Google ID token custom credential is accepted. Any other credential
                    // type, or a parse that throws, falls through to the generic error below.
                    if (credential instanceof CustomCredential &&
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                            .equals(credential.getType())) {
                        try {
                            GoogleIdTokenCredential identity =
                                GoogleIdTokenCredential.createFrom(credential.getData());
                            respond(reply, "token", identity.getIdToken());
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                    respond(reply, "error", "La réponse de Google ne permet pas la connexion.");
                }

                @Override
                public void onError(GetCredentialException error) {
                    signIn = null;
                    // A user cancellation gets its own message; every other failure is reported as
                    // unavailable on this device.
                    String message = error instanceof GetCredentialCancellationException
                        ? "Connexion annulée."
                        : "Connexion Google indisponible sur cet appareil.";
                    respond(reply, "error", message);
                }
            }
        );
    }

    private void export(String content, JavaScriptReplyProxy reply) {
        // Only one export may run, because there is a single pendingExport slot and a single
        // request code.
        if (pendingExport != null) {
            respond(reply, "error", "Un export est déjà en cours.");
            return;
        }
        // Stored before the picker is launched so finishExport can find the content and the reply
        // to answer.
        pendingExport = new Export(content, reply);
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, "mes-donnees-lmf.json");
        try {
            activity.startActivityForResult(create, EXPORT_REQUEST);
        } catch (ActivityNotFoundException ex) {
            // Cleared when no picker exists, so a later export is not blocked for good.
            pendingExport = null;
            respond(reply, "error", "Sélecteur de fichiers indisponible.");
        }
    }

    void finishExport(Uri uri) {
        // Read and cleared first, so a result with no pending export, or a second delivery, does
        // nothing.
        Export request = pendingExport;
        pendingExport = null;
        if (request == null) return;
        // MainActivity passes null when the picker was not confirmed or returned no data.
        if (uri == null) {
            respond(request.reply, "error", "Export annulé.");
            return;
        }
        // The write runs on its own thread, off the UI thread. Only the resulting reply is posted
        // back through mainExecutor.
        new Thread(() -> {
            String error = "Impossible d’enregistrer le fichier.";
            try {
                try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                    // openOutputStream may return null; that case is treated as an I/O failure.
                    if (output == null) throw new IOException();
                    output.write(request.content.getBytes(StandardCharsets.UTF_8));
                }
                // Success only once the stream has also been closed.
                error = null;
            } catch (IOException | SecurityException ignored) {
            }
            // A copy that never changes, so the lambda can capture it; null means the write and
            // the close both succeeded.
            String message = error;
            mainExecutor.execute(() -> {
                if (message == null) {
                    respond(request.reply, "ok", "Données enregistrées.");
                } else {
                    respond(request.reply, "error", message);
                }
            });
        }, "lmf-profile-export").start();
    }

    void close() {
        closed = true;
        CancellationSignal active = signIn;
        if (active != null) active.cancel();
        // A file picker result that arrives later finds nothing pending. An export thread already
        // writing still finishes, but its reply is dropped by respond.
        pendingExport = null;
    }

    private void respond(
        JavaScriptReplyProxy reply,
        String type,
        String message
    ) {
        if (closed) return;
        // Builds the JSON by hand; only message needs escaping, since every caller passes "token",
        // "error" or "ok" as the type. For example, ("ok", "Données enregistrées.") posts
        // {"ok":"Données enregistrées."}.
        reply.postMessage("{\"" + type + "\":" + JSONObject.quote(message) + "}");
    }

    /**
     * Pairs the export content with the reply channel that must receive its outcome.
     */
    private static final class Export {
        final String content;
        final JavaScriptReplyProxy reply;

        Export(String content, JavaScriptReplyProxy reply) {
            this.content = content;
            this.reply = reply;
        }
    }
}
