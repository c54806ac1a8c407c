/*
 * Drives the "LMFAndroidAccount" web-message bridge of MainActivity the way the page would,
 * checking which frames and origins it answers, Google sign-in through CredentialManager, export
 * to a user-picked file, the rejection of malformed requests, and silence after the activity is
 * destroyed. Messages go in through SupportLibReflectionUtil.postMessage, and the app's replies
 * collect in one shared list. Sign-in outcomes come from ShadowCredentialService, whose static
 * account and dismiss fields the tests set. Exports finish through Phone.pick, which answers the
 * file picker and waits for the writing thread.
 */
package africa.lemotdelafin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.webkit.WebView;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AndroidAccountBridgeTest {
    /**
     * The bridge accepts this client id with this 20-character nonce; signInErrors shows that the
     * bare "123.apps.googleusercontent.com" id and the same nonce cut to 19 characters are both
     * refused before sign-in starts.
     */
    private static final String CLIENT_ID = "123-abc_D.apps.googleusercontent.com";
    private static final String NONCE = "abcdefghij0123456789";
    /**
     * The content holds accented letters, so a file written in any charset other than UTF-8 would
     * fail the byte comparison in exportWritesThePickedFileInUtf8.
     */
    private static final String EXPORT = "{\"action\":\"export\",\"content\":\"Le mot : été\"}";
    /**
     * An action the bridge does not handle, which it answers with "Commande indisponible.", so any
     * reply proves the message got through the origin and page checks.
     */
    private static final String UNKNOWN = "{\"action\":\"jouer\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> app;
    private WebView page;
    /**
     * Every reply the app posts back, in arrival order. Only post and pick clear it, so replies to
     * earlier send calls stay in it.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the page is loaded and
        // the listener registered before any test posts.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = Phone.page(app.get());
    }

    /** Posts body as a frame of origin would, without letting the main thread run. */
    private void send(String body, Uri origin, boolean mainFrame) throws Throwable {
        // The listener runs at once, but any work the app queues on the main looper waits. Several
        // sends can therefore stack up, and their replies arrive together at the next idle.
        SupportLibReflectionUtil.postMessage(
            page, "LMFAndroidAccount", body, origin, mainFrame, replies::add);
    }

    /** The replies to body, posted by the app page, once the main thread has run. */
    private List<String> post(String body) throws Throwable {
        replies.clear();
        send(body, Phone.GAME_ORIGIN, true);
        // Idling runs the queued main-thread work, including the credential answer that
        // ShadowCredentialService posts, so the list holds the final outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    private List<String> pick(File file) throws Throwable {
        replies.clear();
        // No idle is needed here because Phone.pick already joins the export thread and idles the
        // main looper.
        Phone.pick(app.get(), file);
        return replies;
    }

    private static String google(String clientId, String nonce) {
        // Built by concatenation, so the client id and nonce must hold no quote or backslash or
        // the JSON breaks.
        return "{\"action\":\"google\",\"client_id\":\"" + clientId + "\",\"nonce\":\"" + nonce + "\"}";
    }

    private static List<String> error(String message) {
        return Collections.singletonList("{\"error\":\"" + message + "\"}");
    }

    @Test
    public void onlyTheAppPageMainFrameOnTheGameOriginReachesTheBridge() throws Throwable {
        // Each is ignored: a subframe, another host, plain http, and a non-default port. Not even
        // the unknown-command error comes back.
        send(UNKNOWN, Phone.GAME_ORIGIN, false);
        send(UNKNOWN, Uri.parse("https://example.org"), true);
        send(UNKNOWN, Uri.parse("http://lemotdelafin.africa"), true);
        send(UNKNOWN, Uri.parse("https://lemotdelafin.africa:8443"), true);
        assertEquals(Collections.emptyList(), replies);

        assertEquals(error("Commande indisponible."), post(UNKNOWN));
        page.loadUrl("https://lemotdelafin.africa/android-app/index.html");
        // The same message from the same origin now gets no reply, so the bridge also depends on
        // the page URL, not only on the message origin.
        assertEquals(Collections.emptyList(), post(UNKNOWN));
    }

    @Test
    public void signInAnswersTheGoogleIdTokenForTheRequest() throws Throwable {
        // The token is a JWT. Its second dot-separated part is base64url JSON claims, which
        // ShadowCredentialService fills from the request's server client id and nonce.
        String token = new JSONObject(post(google(CLIENT_ID, NONCE)).get(0)).getString("token");
        JSONObject claims = new JSONObject(
            new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(CLIENT_ID, claims.getString("aud"));
        assertEquals(NONCE, claims.getString("nonce"));
    }

    @Test
    public void signInErrors() throws Throwable {
        List<String> cannotStart = error("Impossible de démarrer la connexion Google.");
        assertEquals(cannotStart, post(google("123.apps.googleusercontent.com", NONCE)));
        assertEquals(cannotStart, post(google(CLIENT_ID, NONCE.substring(1))));
        // Neither send is idled, so this sign-in is still pending when the next post starts. That
        // post is refused with the start error, and the pending request's token follows as the
        // second reply. The malformed "{" in between leaves the pending sign-in intact.
        send(google(CLIENT_ID, NONCE), Phone.GAME_ORIGIN, true);
        send("{", Phone.GAME_ORIGIN, true);
        assertEquals(cannotStart, post(google(CLIENT_ID, NONCE)).subList(0, 1));
        assertTrue(replies.get(1).startsWith("{\"token\":"));

        // A dismissed chooser makes the shadow fail with TYPE_USER_CANCELED, and a null account
        // fails with TYPE_NO_CREDENTIAL. Each error maps to its own message.
        ShadowCredentialService.dismiss = true;
        assertEquals(error("Connexion annulée."), post(google(CLIENT_ID, NONCE)));
        ShadowCredentialService.dismiss = false;
        ShadowCredentialService.account = null;
        assertEquals(
            error("Connexion Google indisponible sur cet appareil."),
            post(google(CLIENT_ID, NONCE))
        );
    }

    /** A credential service that the test answers by hand. */
    @Implements(CredentialManager.class)
    public static class ShadowHeldCredential {
        /**
         * Kept static so the test can read the signal the app passed and decide when the
         * credential arrives.
         */
        static CancellationSignal cancel;
        static Runnable answer;

        @Implementation
        protected void getCredential(
            Context context,
            GetCredentialRequest request,
            CancellationSignal cancel,
            Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback
        ) {
            ShadowHeldCredential.cancel = cancel;
            // It has the Google ID token type but an empty Bundle, so no token can be read from
            // it.
            Credential unreadable =
                new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new Bundle());
            answer = () ->
                executor.execute(() -> callback.onResult(new GetCredentialResponse(unreadable)));
        }
    }

    @Test
    @Config(shadows = ShadowHeldCredential.class)
    public void signInRefusesAGoogleCredentialItCannotRead() throws Throwable {
        send(google(CLIENT_ID, NONCE), Phone.GAME_ORIGIN, true);
        // The assertion follows with no idle, so the reply arrives while answer runs.
        ShadowHeldCredential.answer.run();
        assertEquals(error("La réponse de Google ne permet pas la connexion."), replies);
    }

    @Test
    public void exportWritesThePickedFileInUtf8() throws Throwable {
        assertEquals(Collections.emptyList(), post(EXPORT));
        // peek leaves the picker intent queued, so pick can still take it and answer it.
        Intent picker = shadowOf(app.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        assertEquals("mes-donnees-lmf.json", picker.getStringExtra(Intent.EXTRA_TITLE));

        File file = folder.newFile();
        assertEquals(Collections.singletonList("{\"ok\":\"Données enregistrées.\"}"), pick(file));
        assertEquals("Le mot : été", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportErrors() throws Throwable {
        post(EXPORT);
        // The first export's picker is still open, so a second export is refused. Cancelling it
        // then ends that export, which lets the next post start a new one.
        assertEquals(error("Un export est déjà en cours."), post(EXPORT));
        assertEquals(error("Export annulé."), pick(null));
        post(EXPORT);
        // The parent folder "absent" does not exist, so writing fails and the bridge reports the
        // save error.
        assertEquals(
            error("Impossible d’enregistrer le fichier."),
            pick(new File(folder.getRoot(), "absent/mes-donnees-lmf.json"))
        );
        // With activity checking on, Robolectric finds no handler for the picker intent, and the
        // bridge reports the picker as unavailable.
        shadowOf(app.get().getApplication()).checkActivities(true);
        assertEquals(error("Sélecteur de fichiers indisponible."), post(EXPORT));
    }

    @Test
    public void badRequests() throws Throwable {
        // One character past two million, a body the bridge rejects as invalid, like null data,
        // broken JSON, a google action without client_id, and a body without an action.
        char[] tooLong = new char[2_000_001];
        Arrays.fill(tooLong, ' ');
        for (String body : Arrays.asList(
            null,
            new String(tooLong),
            "{",
            "{\"action\":\"google\",\"nonce\":\"" + NONCE + "\"}",
            "{\"content\":\"x\"}")) {
            assertEquals(error("Demande Android invalide."), post(body));
        }
    }

    @Test
    @Config(shadows = ShadowHeldCredential.class)
    public void noReplyReachesThePageAfterTheActivityIsDestroyed() throws Throwable {
        post(EXPORT);
        send(google(CLIENT_ID, NONCE), Phone.GAME_ORIGIN, true);
        // An export is waiting on its picker and a sign-in is held unanswered. Destroying the
        // activity must cancel the credential request, drop the late answer, write no picked file,
        // and leave the listener silent.
        app.pause().stop().destroy();
        assertTrue(ShadowHeldCredential.cancel.isCanceled());
        ShadowHeldCredential.answer.run();
        File file = new File(folder.getRoot(), "mes-donnees-lmf.json");
        assertEquals(Collections.emptyList(), pick(file));
        assertFalse(file.exists());
        assertEquals(Collections.emptyList(), post(UNKNOWN));
    }
}
