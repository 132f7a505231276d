package com.example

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
