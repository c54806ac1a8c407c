/*
 * Stand-in for the WebView engine's support-library glue, the class that androidx.webkit loads from
 * the WebView class loader (see ShadowWebViewEngine). It reports WEB_MESSAGE_LISTENER, keeps the
 * listeners that addWebMessageListener registers, and lets the host post a message as a frame of
 * the page would, handing back what the app posts through the JavaScriptReplyProxy. It runs no page.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, InvocationHandler>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit through reflection; answers as the engine's provider factory. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView":
                    WebView view = (WebView) args[0];
                    return (InvocationHandler) (provider, call, params) -> {
                        if (!call.getName().equals("addWebMessageListener")) {
                            throw new UnsupportedOperationException(call.getName());
                        }
                        LISTENERS.computeIfAbsent(view, key -> new HashMap<>())
                            .put((String) params[0], (InvocationHandler) params[2]);
                        return null;
                    };
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /**
     * Posts data to the page's object jsObjectName as a frame of sourceOrigin would; every reply
     * that the app posts back goes to replies. Does nothing when no listener has that name.
     */
    public static void postMessage(
        WebView view,
        String jsObjectName,
        String data,
        Uri sourceOrigin,
        boolean mainFrame,
        Consumer<String> replies
    ) throws Throwable {
        InvocationHandler listener = LISTENERS.getOrDefault(view, new HashMap<>()).get(jsObjectName);
        if (listener == null) return;
        InvocationHandler message = (proxy, method, args) ->
            method.getName().equals("getData") ? data : new InvocationHandler[0];
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("getOrCreatePeer")) {
                if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                return peer[0];
            }
            replies.accept((String) args[0]);
            return null;
        };
        listener.invoke(
            null,
            WebMessageListenerBoundaryInterface.class.getMethod(
                "onPostMessage",
                WebView.class,
                InvocationHandler.class,
                Uri.class,
                boolean.class,
                InvocationHandler.class
            ),
            new Object[] {view, message, sourceOrigin, mainFrame, reply}
        );
    }
}
