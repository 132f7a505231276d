/*
 * Hosts a web app in a WebView. The activity picks the start URL, either the last saved page or a
 * fixed default, and hands it to ViajaSvApp together with three bridge callbacks for file,
 * location and camera/microphone requests. For each kind of request, the activity keeps one
 * pending callback while a system picker or permission dialog is open, then answers it from the
 * launcher's result. The composable ties together connectivity, load progress, errors, the splash,
 * back navigation and retries. It saves the current site URL to preferences when a page finishes,
 * when the app pauses or stops, and on a back-press exit.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.ViajaSky
import java.io.File
import kotlinx.coroutines.delay

/** The launcher's activity: shows ViajaSvApp and answers the page's file, location and media requests. */
class MainActivity : ComponentActivity() {
    /**
     * The WebView's callback for the open chooser. The chooser result and openFileChooser each
     * pass it a value and then drop it, so no callback is answered twice.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The FileProvider URI of the temporary photo given to the camera app. It is the fallback
     * result when the chooser returns OK without a data URI, which is how a capture written to
     * EXTRA_OUTPUT comes back.
     */
    private var cameraUri: Uri? = null
    /**
     * Holds only one prompt. A second prompt that arrives before the dialog closes replaces the
     * first, and the first is never answered.
     */
    private var pendingGeolocation: Pair<String, GeolocationPermissions.Callback>? = null
    private var pendingWebRequest: PermissionRequest? = null

    /**
     * The Activity Result API needs launchers registered before the activity reaches STARTED.
     * Initialising them as fields meets that.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val clip = data?.clipData
        // Cancel gives null. A multi-select fills clipData, so three picked images give an array
        // of three URIs. A single pick fills data. A camera capture leaves data null and falls
        // back to cameraUri. OK with neither a data URI nor a cameraUri also gives null.
        val uris = when {
            result.resultCode != RESULT_OK -> null
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> (data?.data ?: cameraUri)?.let { arrayOf(it) }
        }
        // Null tells the page that nothing was chosen, so the page's file input can be used again.
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    /**
     * Either fine or coarse location is enough. A user who grants only approximate location still
     * counts as granted.
     */
    private val locationLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.containsValue(true)
        // The last argument is false, so the WebView does not remember the answer and asks again
        // on the next prompt.
        pendingGeolocation?.let { (origin, callback) -> callback.invoke(origin, granted, false) }
        pendingGeolocation = null
        if (!granted) toast(R.string.permission_location_rationale)
    }

    /**
     * Each denied permission gets its own long toast. Anything other than CAMERA is taken to be
     * the audio permission, because only CAMERA and RECORD_AUDIO are ever requested here.
     */
    private val mediaLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        result.filterValues { !it }.keys.forEach { permission ->
            toast(if (permission == Manifest.permission.CAMERA) R.string.permission_camera_rationale else R.string.permission_audio_rationale)
        }
        // The request is answered from the permissions held now. If camera is granted but the
        // microphone is denied, only video capture is granted.
        pendingWebRequest?.let(::answerWebRequest)
        pendingWebRequest = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The same preference file and key are written by ViajaSvApp. A missing key falls back to
        // the default start page.
        val startUrl = getSharedPreferences("viaja_sv_app_prefs", Context.MODE_PRIVATE)
            .getString("key_last_visited_url", null) ?: "https://tripsite.example/"
        setContent {
            ViajaSvApp(startUrl, ::openFileChooser, ::onGeolocationPrompt, ::onWebPermissionRequest)
        }
    }

    private fun openFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        // Closes out any earlier chooser that never got a result before taking the new callback.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        // Cleared so that a photo URI from an earlier chooser cannot be returned when the camera
        // is not offered this time.
        cameraUri = null
        val extras = mutableListOf<Intent>()
        // A declared but ungranted CAMERA permission blocks the capture intent, so it is offered only when held.
        if (isGranted(Manifest.permission.CAMERA)) {
            // createTempFile gives each capture a unique name under cache/camera. mkdirs creates
            // the folder on first use.
            val photo = File.createTempFile("photo", ".jpg", File(cacheDir, "camera").apply { mkdirs() })
            // getUriForFile throws IllegalArgumentException if no provider with this authority is
            // configured for the path.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
            cameraUri = uri
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // LabeledIntent shows the capture entry with this label and the app's own package as
            // its source. Icon 0 means no icon resource is given.
            extras += LabeledIntent(capture, packageName, getString(R.string.chooser_camera), 0)
        }
        // params.createIntent builds the page's own file intent, including its accept types. The
        // camera entry is added as an extra initial choice.
        val chooser = Intent.createChooser(params.createIntent(), getString(R.string.chooser_title))
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
        fileChooserLauncher.launch(chooser)
    }

    private fun onGeolocationPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // When the permission is already held, the origin is answered at once and no dialog is
        // shown.
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            callback.invoke(origin, true, false)
        } else {
            pendingGeolocation = origin to callback
            locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    private fun onWebPermissionRequest(request: PermissionRequest) {
        // Maps web resources to Android permissions and drops any resource that has no mapping.
        // For example, video plus audio with CAMERA already held gives missing = [RECORD_AUDIO].
        val missing = request.resources.mapNotNull(::permissionFor).filterNot(::isGranted)
        if (missing.isEmpty()) {
            answerWebRequest(request)
        } else {
            // One request is held at a time. A newer request overwrites the older one before it is
            // answered.
            pendingWebRequest = request
            mediaLauncher.launch(missing.toTypedArray())
        }
    }

    /** Grants the requested resources whose permission the app holds; denies when it holds none. */
    private fun answerWebRequest(request: PermissionRequest) {
        // A resource counts only if it maps to a permission and that permission is held, so
        // resources without a mapping are never granted.
        val allowed = request.resources.filter { resource -> permissionFor(resource)?.let(::isGranted) == true }
        if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
    }

    private fun permissionFor(resource: String) = when (resource) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        else -> null
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * The composable owns all UI state. The WebView manager is created once, its callbacks write into
 * the state below, and effects keyed on connectivity, theme and retry push that state back into
 * the WebView.
 */
@Composable
fun ViajaSvApp(
    initialUrl: String,
    onOpenFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit,
    onGeolocationPrompt: (String, GeolocationPermissions.Callback) -> Unit,
    onWebPermissionRequest: (PermissionRequest) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Remembered, so one monitor lives as long as this composition. Its callback is unregistered
    // by the dispose effect below.
    val networkMonitor = remember { NetworkMonitor(context) }
    val isOnline by networkMonitor.isOnline.collectAsState()

    DisposableEffect(Unit) {
        onDispose { networkMonitor.unregister() }
    }

    val isDarkMode = isSystemInDarkTheme()

    // The splash stays until both its minimum time has passed and the page has finished, failed,
    // or the app is offline.
    var showSplash by remember { mutableStateOf(true) }
    var splashMinFinished by remember { mutableStateOf(false) }
    // Never reset to false, so after the first finished load, going offline keeps the WebView on
    // screen instead of the error view.
    var pageLoadFinished by remember { mutableStateOf(false) }
    var progress by remember { mutableIntStateOf(0) }
    var isWebViewError by remember { mutableStateOf(false) }
    // True while a user retry or cached open is in flight. The offline screen shows this state,
    // and the retry effect waits for it to fall back to false.
    var isRetrying by remember { mutableStateOf(false) }

    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Shown only when the user grants the permission. A denial is silent.
            Toast.makeText(
                context,
                context.getString(R.string.sample_notification_title),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Ask for notification permission shortly after start on Android 13+
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                // Waits 2000 ms so the system dialog does not appear over the splash, which lasts
                // at least 1200 ms.
                delay(2000L)
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Minimum time the splash stays visible
    LaunchedEffect(Unit) {
        delay(1200L)
        splashMinFinished = true
    }

    // Hide the splash once the minimum time passed and the page loaded, failed or we are offline
    LaunchedEffect(splashMinFinished, pageLoadFinished, isWebViewError, isOnline) {
        // If the page finishes at 500 ms, the splash still waits until 1200 ms. If the app starts
        // offline, the splash hides at 1200 ms. Nothing sets showSplash back to true.
        if (splashMinFinished && (pageLoadFinished || isWebViewError || !isOnline)) {
            showSplash = false
        }
    }

    // Remembered without keys, so the dark mode and offline values passed here are read only at
    // first composition. Later changes reach the WebView through the applyDarkMode and
    // updateCacheMode effects below.
    val webViewManager = remember {
        ViajaSvWebViewManager(
            context,
            isDarkMode,
            !isOnline,
            { newProgress -> progress = newProgress },
            { finishedUrl ->
                pageLoadFinished = true
                // A finished load clears any error and ends any retry, which triggers the cache
                // mode reset below.
                isWebViewError = false
                isRetrying = false
                // Only site pages whose URL does not contain "error" are saved. The pause handler
                // and the back handler use the same filter, so an error page never becomes the
                // restore target.
                if (finishedUrl.startsWith("https://tripsite.example") && !finishedUrl.contains("error")) {
                    context.getSharedPreferences("viaja_sv_app_prefs", Context.MODE_PRIVATE).edit()
                        .putString("key_last_visited_url", finishedUrl)
                        .apply()
                }
            },
            { _, _ ->
                isWebViewError = true
                // Ending the retry here also lets the cache mode effect restore the
                // connectivity-based mode after a failed cached open.
                isRetrying = false
            },
            { callback, params ->
                onOpenFileChooser(callback, params)
                // After forwarding to the activity, this always reports true.
                true
            },
            onGeolocationPrompt,
            onWebPermissionRequest
        )
    }

    // Remember the last page and persist cookies when the app goes to the background
    DisposableEffect(lifecycleOwner) {
        // Both ON_PAUSE and ON_STOP save the URL. Flushing the CookieManager writes in-memory
        // cookies to storage, so the session survives if the process is killed in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                val currentUrl = webViewManager.webView.url
                if (currentUrl != null && currentUrl.startsWith("https://tripsite.example") && !currentUrl.contains("error")) {
                    context.getSharedPreferences("viaja_sv_app_prefs", Context.MODE_PRIVATE).edit()
                        .putString("key_last_visited_url", currentUrl)
                        .apply()
                }
                CookieManager.getInstance().flush()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(webViewManager) {
        val webInterface = WebInterface(context) { title, body ->
            NotificationHelper.showNotification(context, title, body)
        }
        // A JavaScript interface takes effect on the next page load, so it is added before
        // loadUrl. The page reaches it as AndroidApp and passes a title and body that become a
        // notification.
        webViewManager.webView.addJavascriptInterface(webInterface, "AndroidApp")
        webViewManager.webView.loadUrl(initialUrl)
        onDispose { webViewManager.webView.removeJavascriptInterface("AndroidApp") }
    }

    // Also runs at first composition, so the manager's dark mode is applied again with the current
    // theme.
    LaunchedEffect(isDarkMode) {
        webViewManager.applyDarkMode(webViewManager.webView.settings)
    }

    // Switch cache mode on connectivity changes and reload after an error once back online
    LaunchedEffect(isOnline) {
        webViewManager.updateCacheMode(!isOnline)
        // Recovery happens only on the change to online while an error is showing. It loads the
        // last saved page, or initialUrl if none was saved.
        if (isOnline && isWebViewError) {
            isWebViewError = false
            val prefs = context.getSharedPreferences("viaja_sv_app_prefs", Context.MODE_PRIVATE)
            val restoreUrl = prefs.getString("key_last_visited_url", initialUrl) ?: initialUrl
            webViewManager.webView.loadUrl(restoreUrl)
        }
    }

    // Once a retry or cached open ends, the cache mode follows connectivity again
    LaunchedEffect(isRetrying) {
        // Also runs at start, since isRetrying begins false. It returns the cache mode to the
        // connectivity flag after the cached open below forced it to true.
        if (!isRetrying) webViewManager.updateCacheMode(!isOnline)
    }

    // Disabled while the splash is visible, so back presses then get the activity's default
    // handling.
    BackHandler(enabled = !showSplash) {
        // On the error view, back retries the last saved page instead of leaving.
        if (isWebViewError) {
            isRetrying = true
            val prefs = context.getSharedPreferences("viaja_sv_app_prefs", Context.MODE_PRIVATE)
            val retryUrl = prefs.getString("key_last_visited_url", initialUrl) ?: initialUrl
            webViewManager.webView.loadUrl(retryUrl)
        } else if (webViewManager.webView.canGoBack()) {
            webViewManager.webView.goBack()
        } else {
            // Saves the page before finish, the same way the pause handler does.
            val url = webViewManager.webView.url
            if (url != null && url.startsWith("https://tripsite.example") && !url.contains("error")) {
                context.getSharedPreferences("viaja_sv_app_prefs", Context.MODE_PRIVATE).edit()
                    .putString("key_last_visited_url", url)
                    .apply()
            }
            (context as? Activity)?.finish()
        }
    }

    MyApplicationTheme(isDarkMode) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .background(MaterialTheme.colorScheme.background)
            ) {
                // The error view shows on a load error, or when offline before any page has
                // finished. After a page has loaded, going offline alone keeps the WebView
                // visible.
                Crossfade(
                    targetState = isWebViewError || (!isOnline && !pageLoadFinished),
                    label = "content_crossfade"
                ) { showError ->
                    if (showError) {
                        OfflineScreen(
                            isRetrying,
                            {
                                isRetrying = true
                                // Asks the monitor to check connectivity again, so isOnline can
                                // update even if no network callback fires.
                                networkMonitor.recheck()
                                isWebViewError = false
                                val currentTarget = context.getSharedPreferences("viaja_sv_app_prefs", Context.MODE_PRIVATE)
                                    .getString("key_last_visited_url", initialUrl) ?: initialUrl
                                webViewManager.webView.loadUrl(currentTarget)
                            },
                            {
                                isRetrying = true
                                // True matches the offline flag passed at the cache mode switch
                                // above, so this reload serves the page from cache; the mode is
                                // set back when the reload ends.
                                webViewManager.updateCacheMode(true)
                                isWebViewError = false
                                // The reload runs with the mode forced by updateCacheMode(true).
                                // When it finishes or fails, isRetrying turns false and the effect
                                // above restores the mode.
                                webViewManager.webView.reload()
                            },
                            Modifier.fillMaxSize()
                        )
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            ViajaSvWebViewContainer(
                                webViewManager,
                                Modifier
                                    .fillMaxSize()
                                    .windowInsetsPadding(WindowInsets.statusBars)
                                    .windowInsetsPadding(WindowInsets.navigationBars)
                            )
                            // The bar hides at 0 and at 100, so it shows only while a load is
                            // partway done.
                            if (progress in 1..99) {
                                LinearProgressIndicator(
                                    progress = { progress / 100f },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(3.dp)
                                        .align(Alignment.TopCenter)
                                        .windowInsetsPadding(WindowInsets.statusBars),
                                    color = ViajaSky,
                                    trackColor = Color.Transparent
                                )
                            }
                        }
                    }
                }

                // Drawn last in the Box, so the splash covers the content while the WebView loads
                // underneath it.
                AnimatedVisibility(
                    visible = showSplash,
                    modifier = Modifier.fillMaxSize(),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    SplashScreen()
                }
            }
        }
    }
}
