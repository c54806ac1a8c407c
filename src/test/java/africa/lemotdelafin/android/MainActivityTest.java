/*
 * Checks the setup MainActivity gives its WebView, along with the routing rules in its
 * WebViewClient. The setup covers the launched URL, the settings, the edge-to-edge colours and the
 * inset padding on the root view. The routing rules decide which URLs are served from the bundled
 * asset, which subresources may reach the network, and what a navigation or tapped link does. The
 * tests call the client's callbacks directly through the Robolectric shadow and read the outcomes
 * through the Phone helpers.
 */
package africa.lemotdelafin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity loads at launch. A main-frame request for it is answered with the asset
     * index.html.
     */
    private static final String APP_PAGE = "https://lemotdelafin.africa/android-app/";

    private MainActivity activity;
    private WebView page;
    private WebViewClient client;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Phone.page(activity);
        // Taken from the shadow so the tests can invoke the callbacks exactly as the engine would,
        // with hand-built requests.
        client = shadowOf(page).getWebViewClient();
    }

    @Test
    public void launchShowsTheAppPageEdgeToEdge() {
        assertEquals(APP_PAGE, page.getUrl());
        WebSettings settings = page.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The page can reach neither local files nor content providers; the bundled page arrives
        // through shouldInterceptRequest instead.
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
        assertNotNull(activity.getDrawable(activity.getApplicationInfo().icon));

        // Phone.page returns the first child of the root, so its parent is the root view that
        // receives insets and padding.
        View root = (View) page.getParent();
        assertEquals(Color.rgb(17, 37, 30), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(Color.rgb(17, 37, 30), shadowOf(page).getBackgroundColor());
        // System bars give top 40 and bottom 20, the cutout gives left 30, and the keyboard gives
        // bottom 300. The expected padding is 30, 40 and 300, the largest value per side across
        // the three types.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build());
        assertEquals(30, root.getPaddingLeft());
        assertEquals(40, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
    }

    @Test
    public void appPathIsServedFromTheBundledPage() throws IOException {
        WebResourceResponse response =
            client.shouldInterceptRequest(page, Phone.webRequest(APP_PAGE, true, false));
        assertEquals("text/html", response.getMimeType());
        assertEquals(
            new String(activity.getAssets().open("index.html").readAllBytes()),
            new String(response.getData().readAllBytes())
        );
    }

    @Test
    public void onlyListedApiSubresourcesOfTheGameOriginReachTheNetwork() throws IOException {
        String network = "goes to the network";
        // The network is allowed for /capabilities, a query string, an explicit :443 (the https
        // default), and a 12-character room id followed by /join.
        assertEquals(network, Phone.request(page, "https://lemotdelafin.africa/capabilities"));
        assertEquals(network, Phone.request(page, "https://lemotdelafin.africa/account/me?x=1"));
        assertEquals(network, Phone.request(page, "https://lemotdelafin.africa:443/competition/cancel"));
        assertEquals(network, Phone.request(page, "https://lemotdelafin.africa/online/rooms/abcdefghijkl/join"));

        // Refused with 404 are an 11-character room id without /join, a trailing slash, http, port
        // 8443 and another host.
        assertEquals("404", Phone.request(page, "https://lemotdelafin.africa/online/rooms/abcdefghijk"));
        assertEquals("404", Phone.request(page, "https://lemotdelafin.africa/account/me/"));
        assertEquals("404", Phone.request(page, "http://lemotdelafin.africa/account/me"));
        assertEquals("404", Phone.request(page, "https://lemotdelafin.africa:8443/account/me"));
        assertEquals("404", Phone.request(page, "https://example.org/account/me"));
        // A main-frame navigation to an API path also gets a 404 with an empty body, rather than
        // going to the network.
        WebResourceResponse mainFrame = client.shouldInterceptRequest(
            page, Phone.webRequest("https://lemotdelafin.africa/account/me", true, false));
        assertEquals(404, mainFrame.getStatusCode());
        assertEquals(-1, mainFrame.getData().read());
    }

    @Test
    public void onlyTheAppPageStaysAndTappedHttpsLinksOpenTheBrowserOrAToast() {
        // Only the app page stays, and a query string on it does not change that.
        assertEquals("stays in the WebView", Phone.tap(activity, page, APP_PAGE + "?partie=2"));
        assertEquals(
            "opens the browser at https://example.org/regles",
            Phone.tap(activity, page, "https://example.org/regles")
        );
        assertEquals("dropped", Phone.tap(activity, page, "http://example.org/"));
        // A main-frame load without a gesture and a gesture in a subframe are both overridden, yet
        // neither starts anything. The browser opens only for a tapped main-frame https link, and
        // tap already consumed the browser intent for the earlier link.
        assertTrue(client.shouldOverrideUrlLoading(
            page, Phone.webRequest("https://example.org/", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(
            page, Phone.webRequest("https://example.org/", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no activity able to handle the view intent, the tap opens nothing and the user sees
        // a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("dropped", Phone.tap(activity, page, "https://example.org/regles"));
        assertEquals("Aucun navigateur disponible.", ShadowToast.getTextOfLatestToast());
    }
}
