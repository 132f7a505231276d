package com.example

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat

/** The page's `AndroidApp` object. */
class WebInterface(private val context: Context, private val onNotify: (String, String) -> Unit) {
    // The page calls in on a WebView thread; the notification is posted from the main thread.
    @JavascriptInterface
    fun showNotification(title: String, body: String) {
        ContextCompat.getMainExecutor(context).execute { onNotify(title, body) }
    }
}
