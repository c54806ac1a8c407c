package africa.lemotdelafin.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    private static final String HOST = "lemotdelafin.africa";
    private static final String APP_PATH = "/android-app/";
    /**
     * Matches /online/rooms, /online/rooms/<12-char id> and /online/rooms/<12-char id>/join.
     * "/online/rooms/abcdefghijkl/join" matches, but an 11-character id does not.
     */
    private static final Pattern ROOM_ENDPOINT = Pattern.compile(
        "/online/rooms(?:/[A-Za-z0-9_-]{12}(?:/join)?)?"
    );

    /**
     * Compared by exact equality with the encoded path, so "/account/me/" with a trailing slash is
     * not allowed. The query string is not part of the path.
     */
    private static final List<String> ACCOUNT_ENDPOINTS = Arrays.asList(
        "/account/login/start",
        "/account/login/google",
        "/account/me",
        "/account/profile",
        "/account/logout",
        "/account/export",
        "/leaderboard",
        "/competition/start",
        "/competition/status",
        "/competition/cancel"
    );

    private WebView game;
    private AndroidAccountBridge accountBridge;

    private static boolean isGameOrigin(Uri uri) {
        int port = uri.getPort();
        return "https".equals(uri.getScheme()) &&
            HOST.equals(uri.getHost()) &&
            (port == -1 || port == 443);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Content is drawn behind the system bars; the insets listener below pads the root to make
        // up for it.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightNavigationBars(false);

        // The root and the WebView share one colour, so the padded edges and a page that is still
        // loading look the same.
        int lmfBackground = Color.rgb(17, 37, 30);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(lmfBackground);
        game = new WebView(this);
        game.setBackgroundColor(lmfBackground);
        root.addView(game, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Pads the root for the system bars, the display cutout and the keyboard. Returning
        // CONSUMED stops the WebView from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets area = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout() |
                    WindowInsetsCompat.Type.ime()
            );
            view.setPadding(area.left, area.top, area.right, area.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        game.getSettings().setJavaScriptEnabled(true);
        game.getSettings().setDomStorageEnabled(true);
        // File and content URLs are turned off; all content comes from the asset loader or the
        // allowed network paths.
        game.getSettings().setAllowFileAccess(false);
        game.getSettings().setAllowContentAccess(false);

        // Without this feature accountBridge stays null, which is why onActivityResult and
        // onDestroy check it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            accountBridge = new AndroidAccountBridge(this);
            WebViewCompat.addWebMessageListener(
                game,
                "LMFAndroidAccount",
                Collections.singleton("https://" + HOST),
                (view, message, sourceOrigin, mainFrame, reply) -> {
                    String rawCurrentUrl = view.getUrl();
                    // Only messages from the main frame on the game origin are accepted, and only
                    // while the current path is exactly "/android-app/". "/android-app/index.html"
                    // would not qualify.
                    if (mainFrame &&
                        isGameOrigin(sourceOrigin) &&
                        rawCurrentUrl != null &&
                        APP_PATH.equals(Uri.parse(rawCurrentUrl).getPath())) {
                        accountBridge.receive(message.getData(), reply);
                    }
                }
            );
        }

        // Les fichiers embarqués servent l’application principale.
        WebViewAssetLoader.AssetsPathHandler assets =
            new WebViewAssetLoader.AssetsPathHandler(this);
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .addPathHandler(APP_PATH, path -> assets.handle(path.isEmpty() ? "index.html" : path))
            .build();

        game.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse bundled = loader.shouldInterceptRequest(request.getUrl());
                if (bundled != null) return bundled;
                Uri uri = request.getUrl();
                String path = uri.getEncodedPath();
                // Main-frame requests never qualify, so only subresource calls to listed paths on
                // the game origin reach the network.
                boolean gameApi = !request.isForMainFrame() &&
                    isGameOrigin(uri) &&
                    path != null &&
                    ("/capabilities".equals(path) ||
                        "/android-release".equals(path) ||
                        ACCOUNT_ENDPOINTS.contains(path) ||
                        ROOM_ENDPOINT.matcher(path).matches());
                // Returning null lets the WebView fetch the request from the network as usual.
                if (gameApi) return null;

                // Everything else, including every other host, gets an empty 404, so the page
                // cannot load outside resources.
                return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    404,
                    "Not Found",
                    Collections.emptyMap(),
                    new ByteArrayInputStream(new byte[0])
                );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only the app page itself may load inside the WebView.
                if (isGameOrigin(uri) && APP_PATH.equals(uri.getPath())) return false;

                // Other https links open externally only on a user gesture in the main frame.
                // Everything else is dropped, since this method always returns true here.
                if (request.isForMainFrame() &&
                    request.hasGesture() &&
                    "https".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(MainActivity.this, "Aucun navigateur disponible.", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        setContentView(root);
        // Requested after setContentView so the insets listener runs once the root is attached.
        ViewCompat.requestApplyInsets(root);
        game.loadUrl("https://" + HOST + APP_PATH);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (accountBridge != null && request == AndroidAccountBridge.EXPORT_REQUEST) {
            // A result that is not OK, or one with no data, becomes null, which the bridge reports
            // as a cancelled export.
            accountBridge.finishExport(result == RESULT_OK && data != null ? data.getData() : null);
        }
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy so late callbacks never post replies to a destroyed page.
        if (accountBridge != null) accountBridge.close();
        super.onDestroy();
    }
}
