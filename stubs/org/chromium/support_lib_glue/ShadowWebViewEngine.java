/*
 * Part of the WebView engine's stand-in: Robolectric's WebView has no engine, so its class loader is
 * null and androidx.webkit cannot find the glue. This shadow hands out the loader that holds
 * SupportLibReflectionUtil. Registered for every run in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
