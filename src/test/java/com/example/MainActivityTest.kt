/*
 * Tests MainActivity's browsing, saving of the last page, offline handling, back navigation, dark
 * mode, notification bridge, file chooser and runtime permissions. Each test starts the app
 * through launch, which marks the network online first. The helpers then fake network changes,
 * page finishes, load errors, back presses and permission answers, waiting for Compose to go idle
 * after each one. Tests without passSplash step the Compose clock themselves to check timed
 * behaviour.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

// Robolectric hosts the app; the WebView draws and fetches nothing, so each test plays the page
// by calling the WebView's clients.
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario starts the activity; the rule only finds Compose
     * nodes and drives mainClock.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test reads these preferences directly to check what the activity saved under
     * key_last_visited_url.
     */
    private val prefs = app.getSharedPreferences("viaja_sv_app_prefs", 0)
    /**
     * A getter, so every read fetches the current value; it is null when nothing was saved.
     */
    private val saved get() = prefs.getString("key_last_visited_url", null)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    @After fun close() = scenario.close()

    /**
     * The capabilities are both stored for the active network and pushed to every registered
     * callback. Stored values answer direct queries such as the one made when NetworkMonitor is
     * constructed, and callbacks cover monitors that already exist.
     */
    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Omitting the capability leaves an empty capabilities object, which reads as offline.
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        rule.waitForIdle()
    }

    /**
     * Depth-first search through the view tree; returns the first WebView found, or null if there
     * is none.
     */
    private fun find(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    /**
     * Starts the app as the launcher does, online. With passSplash the clock runs by itself and the
     * first page finishes; without it the test moves the clock.
     */
    private fun launch(passSplash: Boolean = true) {
        setOnline(true)
        // Must be set before launching, so a test that steps the clock sees the splash from its
        // first frame.
        rule.mainClock.autoAdvance = passSplash
        scenario = ActivityScenario.launch(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        )
        scenario.onActivity { activity = it }
        rule.waitForIdle()
        // The !! fails the test at once if the activity shows no WebView.
        web = find(activity.window.decorView)!!
        if (passSplash) {
            // Finishes whatever URL the activity loaded first, so the splash has a finished page
            // to wait for.
            finish(shadowOf(web).lastLoadedUrl)
            rule.mainClock.advanceTimeBy(1300)
        }
    }

    private fun finish(url: String) {
        // The URL is pushed to history before onPageFinished so the WebView's history matches what
        // the client is told, as it would after a real load.
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        rule.waitForIdle()
    }

    private fun failLoad() {
        // A dynamic proxy implements WebResourceRequest, and its handler returns true for every
        // call, so isForMainFrame() reports true and the error counts as a main-frame failure.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(web).webViewClient.onReceivedError(web, request as WebResourceRequest, error)
        rule.waitForIdle()
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    private val chrome get() = shadowOf(web).webChromeClient

    /** Answers the app's last permission request as the user would. */
    private fun answerPermissions(granted: Boolean) {
        // The grant goes into the shadow app before the result is delivered, so later permission
        // checks agree with the answer.
        val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (granted) 0 else -1 })
        // receiveResult matches the result to the intent the activity started for it, here the
        // permission request.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        rule.waitForIdle()
    }

    @Test
    fun startShowsSplashUntilPageFinishedThenSavedPage() {
        // With the clock frozen, the splash and its connecting text stay up until a page finishes.
        // After that, the splash is still present 1100 ms later and gone by 2100 ms.
        launch(passSplash = false)
        assertEquals("https://tripsite.example/", shadowOf(web).lastLoadedUrl)
        rule.onNodeWithTag("splash_screen_container").assertExists()
        rule.onNodeWithText(app.getString(R.string.connecting)).assertExists()
        finish("https://tripsite.example/")
        rule.mainClock.advanceTimeBy(1100)
        rule.onNodeWithTag("splash_screen_container").assertExists()
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithTag("splash_screen_container").assertDoesNotExist()

        scenario.close()
        // commit writes synchronously, so the next launch reads the saved URL and loads it instead
        // of the site root.
        prefs.edit().putString("key_last_visited_url", "https://tripsite.example/rutas").commit()
        launch()
        assertEquals("https://tripsite.example/rutas", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun browseShowsProgressBarOnlyDuringLoad() {
        launch()
        assertTrue(web.settings.javaScriptEnabled)
        val halfway = hasProgressBarRangeInfo(ProgressBarRangeInfo(0.5f, 0f..1f))
        // Progress 50 maps to 0.5 on the 0..1 bar; at 100 the bar is removed.
        chrome.onProgressChanged(web, 50)
        rule.waitForIdle()
        rule.onNode(halfway).assertExists()
        chrome.onProgressChanged(web, 100)
        rule.waitForIdle()
        rule.onNode(halfway).assertDoesNotExist()
    }

    @Test
    fun remembersLastSitePageButNotErrorOrForeignPages() {
        launch()
        finish("https://tripsite.example/hoteles")
        // Neither the error path nor a page on another host replaces the saved site page.
        finish("https://tripsite.example/error?code=500")
        finish("https://otro.example/")
        assertEquals("https://tripsite.example/hoteles", saved)
        web.loadUrl("https://tripsite.example/playas")
        // Moving to CREATED stops the activity, which saves the page being loaded even though it
        // never finished.
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        assertEquals("https://tripsite.example/playas", saved)
    }

    @Test
    fun loadErrorShowsOfflineScreenAndRetryLoadsSavedPage() {
        launch()
        finish("https://tripsite.example/hoteles")
        web.loadUrl("https://tripsite.example/playas")
        failLoad()
        // A main-frame error shows the offline screen. Retry loads the last saved page, not the
        // one that failed.
        rule.onNodeWithText(app.getString(R.string.offline_title)).assertExists()
        rule.onNodeWithText(app.getString(R.string.offline_retry)).performClick()
        rule.waitForIdle()
        assertEquals("https://tripsite.example/hoteles", shadowOf(web).lastLoadedUrl)
        rule.onNodeWithText(app.getString(R.string.offline_title)).assertDoesNotExist()

        failLoad()
        // Opening the cached copy reloads once in LOAD_CACHE_ELSE_NETWORK mode, and the next
        // finished page restores LOAD_DEFAULT.
        rule.onNodeWithText(app.getString(R.string.offline_open_cached)).performClick()
        rule.waitForIdle()
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
        finish("https://tripsite.example/playas")
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
    }

    @Test
    fun offlineBeforeFirstPageShowsOfflineScreenAndReconnectReloads() {
        launch(passSplash = false)
        setOnline(false)
        // Offline before any page finished: after 2000 ms the splash gives way to the offline
        // screen, and cache mode already prefers the cache.
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithTag("splash_screen_container").assertDoesNotExist()
        rule.onNodeWithText(app.getString(R.string.offline_title)).assertExists()
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
        rule.mainClock.autoAdvance = true
        failLoad()
        // Loading about:blank changes lastLoadedUrl, so the assert below proves that reconnecting
        // started a new load of the site root.
        web.loadUrl("about:blank")
        setOnline(true)
        assertEquals("https://tripsite.example/", shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
    }

    @Test
    fun backGoesBackThenRetriesOnErrorThenClosesOnFirstPage() {
        launch()
        web.loadUrl("https://tripsite.example/hoteles")
        finish("https://tripsite.example/hoteles")
        // While there is history, back calls goBack rather than closing the activity.
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        failLoad()
        // about:blank again, so the next assert shows that back on the error screen reloads the
        // saved page.
        web.loadUrl("about:blank")
        back()
        assertEquals("https://tripsite.example/hoteles", shadowOf(web).lastLoadedUrl)
        // Finished without a history entry, so the next back press finds nothing to go back to.
        shadowOf(web).webViewClient.onPageFinished(web, "https://tripsite.example/hoteles")
        web.loadUrl("https://tripsite.example/playas")
        back()
        // Back then closes the activity, and the URL being loaded is saved as it closes.
        assertTrue(activity.isFinishing)
        assertEquals("https://tripsite.example/playas", saved)
    }

    @Test
    @Config(qualifiers = "night")
    fun darkSystemDarkensWebContent() {
        launch()
        @Suppress("DEPRECATION")
        assertEquals(WebSettings.FORCE_DARK_ON, web.settings.forceDark)
    }

    @Test
    fun pageBridgePostsNotificationAndPermissionIsAskedAfterTwoSeconds() {
        launch(passSplash = false)
        // The notification permission has not been asked at 1800 ms but has been by 2100 ms.
        // Granting it shows a toast with the sample notification title.
        rule.mainClock.advanceTimeBy(1800)
        assertNull(shadowOf(activity).lastRequestedPermission)
        rule.mainClock.advanceTimeBy(300)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(true)
        assertEquals(app.getString(R.string.sample_notification_title), ShadowToast.getTextOfLatestToast())

        (shadowOf(web).getJavascriptInterface("AndroidApp") as WebInterface).showNotification("Oferta", "Playas al 20 %")
        // WebInterface hands the call to the main executor, so the main looper must run before the
        // notification is posted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Oferta", shadowOf(posted).contentTitle)
        assertEquals("Playas al 20 %", shadowOf(posted).contentText)
    }

    @Test
    fun fileChooserReturnsPickedFileOrPhotoOrNullOnCancel() {
        launch()
        val results = mutableListOf<Array<Uri>?>()
        // FileChooserParams is abstract; this one asks for a single image and leaves capture off.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Opens the chooser, which must return true to take ownership of the callback, answers the
        // started intent with the given result, and returns that intent for inspection.
        fun choose(resultCode: Int, data: Intent?): Intent {
            assertTrue(chrome.onShowFileChooser(web, { results += it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return chooser
        }
        val picked = Uri.parse("content://media/picked.jpg")
        assertEquals(app.getString(R.string.chooser_title), choose(Activity.RESULT_OK, Intent().setData(picked)).getStringExtra(Intent.EXTRA_TITLE))
        choose(Activity.RESULT_CANCELED, null)
        // With camera permission held, the chooser carries exactly one camera intent in
        // EXTRA_INITIAL_INTENTS. An OK result with no data then returns that intent's EXTRA_OUTPUT
        // URI.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = choose(Activity.RESULT_OK, null).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        // Results arrive in order: the picked file, null for the cancel, then the camera output.
        assertArrayEquals(arrayOf(picked), results[0])
        assertNull(results[1])
        assertArrayEquals(arrayOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)), results[2])
    }

    @Test
    fun locationIsGivenOnlyWithPermission() {
        launch()
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        chrome.onGeolocationPermissionsShowPrompt("https://tripsite.example", callback)
        // A denial answers the page with false and shows the location rationale toast.
        answerPermissions(false)
        assertEquals(app.getString(R.string.permission_location_rationale), ShadowToast.getTextOfLatestToast())
        chrome.onGeolocationPermissionsShowPrompt("https://tripsite.example", callback)
        answerPermissions(true)
        // The permission is already held here, so the page gets true without a new request being
        // answered.
        chrome.onGeolocationPermissionsShowPrompt("https://tripsite.example", callback)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun cameraAndMicrophoneGrantedOnlyAsHeld() {
        launch()
        val answers = mutableListOf<List<String>>()
        fun request(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://tripsite.example")
            override fun getResources() = resources
            override fun grant(granted: Array<String>) { answers += granted.toList() }
            override fun deny() { answers += emptyList<String>() }
        }
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(request(*both))
        answerPermissions(false)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With camera held and the microphone denied, only video capture is granted and the audio
        // rationale toast shows; the first attempt, with both denied, gets deny and so an empty
        // list.
        chrome.onPermissionRequest(request(*both))
        answerPermissions(false)
        assertEquals(app.getString(R.string.permission_audio_rationale), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(emptyList(), listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers)
    }
}
