package com.example

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * ViajaSvWebViewContainer -> A Jetpack Compose wrapper around the native Android WebView.
 * It hosts and displays the WebView owned by the given ViajaSvWebViewManager.
 */
@Composable
fun ViajaSvWebViewContainer(
    manager: ViajaSvWebViewManager,
    modifier: Modifier = Modifier
) {
    // Returns the manager's own WebView, so page state lives with the manager; a View takes one
    // parent, so use one container per manager.
    AndroidView(
        factory = {
            manager.webView
        },
        modifier = modifier.fillMaxSize(),
        update = {
            // The WebView is set up by the manager; nothing to update here.
        }
    )
}

/**
 * Owns the app's one WebView and hands its page events to the callbacks. Dark mode and cache
 * mode are set from the values given at creation; later changes come through applyDarkMode and
 * updateCacheMode.
 */
class ViajaSvWebViewManager(
    private val context: Context,
    isDarkMode: Boolean,
    isOffline: Boolean,
    onProgress: (Int) -> Unit,
    onPageLoaded: (String) -> Unit,
    onLoadError: (Int, String) -> Unit,
    onFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onGeolocation: (String, GeolocationPermissions.Callback) -> Unit,
    onPermission: (PermissionRequest) -> Unit
) {
    val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) = onPageLoaded(url)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) onLoadError(error.errorCode, error.description.toString())
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) = onProgress(newProgress)

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ) = onFileChooser(callback, params)

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) =
                onGeolocation(origin, callback)

            override fun onPermissionRequest(request: PermissionRequest) = onPermission(request)
        }
    }

    init {
        setDarkMode(webView.settings, isDarkMode)
        updateCacheMode(isOffline)
    }

    /** Makes the web content follow the system's current dark setting. */
    fun applyDarkMode(settings: WebSettings) = setDarkMode(
        settings,
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    )

    // Algorithmic darkening from API 33; force dark before that (a no-op from 33 on, but set too).
    private fun setDarkMode(settings: WebSettings, dark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) settings.isAlgorithmicDarkeningAllowed = dark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            settings.forceDark = if (dark) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
        }
    }

    /** Offline, pages come from the cache first; online, the normal cache rules apply. */
    fun updateCacheMode(offline: Boolean) {
        webView.settings.cacheMode = if (offline) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
    }
}
