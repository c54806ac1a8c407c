/*
 * The start, standing in for the phone around the app: it launches MainActivity under Robolectric
 * with the stand-ins for the WebView engine and the credential service, then plays the page, the
 * user, the file picker and the account chooser from lines on standard input, printing an outcome
 * for each line (the README lists them). At the end of input the activity is destroyed.
 */
package africa.lemotdelafin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public final class Phone {
    static final Uri GAME_ORIGIN = Uri.parse("https://lemotdelafin.africa");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Throwable {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        WebView page = page(activity);
        System.out.println("MainActivity loaded " + page.getUrl());
        List<String> replies = new ArrayList<>();
        BufferedReader input =
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; replies.clear()) {
            String[] words = (line.trim() + " ").split(" ", 2);
            String rest = words[1].trim();
            switch (words[0]) {
                case "":
                    continue;
                case "request":
                    System.out.println(request(page, rest));
                    continue;
                case "tap":
                    System.out.println(tap(activity, page, rest));
                    continue;
                case "account":
                    ShadowCredentialService.dismiss = rest.equals("dismiss");
                    if (!ShadowCredentialService.dismiss) {
                        ShadowCredentialService.account = rest.equals("none") ? null : rest;
                    }
                    System.out.println("account chooser: " + rest);
                    continue;
                case "pick":
                    if (shadowOf(activity).peekNextStartedActivityForResult() == null) {
                        System.out.println("no file picker is open");
                        continue;
                    }
                    pick(activity, rest.equals("cancel") ? null : new File(rest).getAbsoluteFile());
                    break;
                default:
                    SupportLibReflectionUtil.postMessage(
                        page, "LMFAndroidAccount", line, GAME_ORIGIN, true, replies::add);
                    shadowOf(Looper.getMainLooper()).idle();
            }
            replies.forEach(reply -> System.out.println("reply " + reply));
            if (replies.isEmpty()) {
                System.out.println(shadowOf(activity).peekNextStartedActivityForResult() == null
                    ? "no reply" : "no reply; the file picker is open: pick PATH or pick cancel");
            }
        }
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        replies.forEach(reply -> System.out.println("reply " + reply));
        System.out.println("MainActivity destroyed");
    }

    /** The WebView inside the root that MainActivity sets as its content. */
    static WebView page(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static WebResourceRequest webRequest(String url, boolean mainFrame, boolean gesture) {
        // The method, redirect flag and headers are fixed here (GET, not a redirect, no headers),
        // whereas requests from a real WebView carry the page's actual values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** What the app does with a subresource request of the page. */
    static String request(WebView page, String url) {
        WebResourceResponse response = shadowOf(page).getWebViewClient()
            .shouldInterceptRequest(page, webRequest(url, false, false));
        if (response == null) return "goes to the network";
        if (response.getStatusCode() == 404) return "404";
        return "served from the assets as " + response.getMimeType();
    }

    /** What the app does when the user taps a link to url in the page. */
    static String tap(Activity activity, WebView page, String url) {
        if (!shadowOf(page).getWebViewClient()
            .shouldOverrideUrlLoading(page, webRequest(url, true, true))) {
            return "stays in the WebView";
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null && Intent.ACTION_VIEW.equals(started.getAction())
            ? "opens the browser at " + started.getData()
            : "dropped";
    }

    /**
     * Answers the open file picker with file, or cancels it when file is null, then waits for the
     * export's writing thread and delivers its reply.
     */
    static void pick(Activity activity, File file) throws InterruptedException {
        ShadowActivity.IntentForResult picker =
            shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(
            picker.intent,
            file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null ? null : new Intent().setData(Uri.fromFile(file))
        );
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("lmf-profile-export")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
