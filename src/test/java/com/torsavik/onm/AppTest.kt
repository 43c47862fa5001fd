/*
 * Robolectric tests drive the app's Application and WebViewActivity and check only what can be
 * observed: the WebView's loaded URL, stored preferences, dialogs, started intents and view state.
 * All tests share the Robolectric application's default SharedPreferences. start writes the
 * first-launch flag before building the activity, so the activity sees that flag during setup.
 * idle runs whatever is queued on the main looper before assertions read preferences or state.
 * Several tests loop over two cases and call start again in each, so they reuse shared state
 * across iterations.
 */
package com.torsavik.onm

import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.onesignal.NotificationOpenedReceiver
import com.onesignal.OneSignal
import com.torsavik.onm.usecases.launch.ApplicationClass
import com.torsavik.onm.usecases.webview.WebViewActivity
import com.torsavik.util.Constants.EnableNotifications
import com.torsavik.util.Constants.FirstLaunch
import com.torsavik.util.Constants.NotificationPendingUrl
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Test base URL; the main screen is expected to load it with ?is_app=true appended.
     */
    private val site = "https://www.news-site.example/"

    private lateinit var activity: WebViewActivity
    /**
     * Getters, not stored values, so web and shadow always resolve against the activity from the
     * most recent start call.
     */
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val shadow get() = shadowOf(web)

    private fun start(firstLaunch: Boolean = false) {
        // commit writes synchronously, so the flag is already stored when the activity reads it.
        prefs.edit().putBoolean(FirstLaunch, firstLaunch).commit()
        // WebViewActivity.get(app) supplies the launch intent, and setup drives the activity
        // through creation to a resumed, visible state.
        activity = Robolectric.buildActivity(WebViewActivity::class.java, WebViewActivity.get(app)).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startsOneSignalWhenNotificationsAreEnabled() {
        assertTrue(app is ApplicationClass)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WebViewActivity::class.java.name, launcher.component!!.className)
        // Reads OneSignal's static init builder reflectively; a different object identity after
        // onCreate shows that initialization ran.
        val builder = OneSignal::class.java.getDeclaredField("mInitBuilder").apply { isAccessible = true }
        for (enabled in listOf(true, false)) {
            // The first pass leaves EnableNotifications unset and still expects initialization, so
            // an unset preference counts as enabled.
            if (!enabled) prefs.edit().putBoolean(EnableNotifications, false).commit()
            val before = builder.get(null)
            app.onCreate()
            assertEquals(enabled, builder.get(null) !== before)
        }
    }

    @Test
    fun mainScreenLoadsTheSite() {
        start()
        assertEquals("$site?is_app=true", shadow.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun firstLaunchDialogStoresTheChoice() {
        for ((button, enabled) in listOf(BUTTON_POSITIVE to true, BUTTON_NEGATIVE to false)) {
            start(firstLaunch = true)
            // Each pass builds a fresh activity with FirstLaunch true, and getLatestDialog returns
            // the dialog that activity showed.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(app.getString(R.string.push_body), dialog.findViewById<TextView>(android.R.id.message)!!.text)
            dialog.getButton(button).performClick()
            idle()
            assertFalse(prefs.getBoolean(FirstLaunch, true))
            // The default is the opposite of the expected value, so this passes only if the click
            // actually stored the choice.
            assertEquals(enabled, prefs.getBoolean(EnableNotifications, !enabled))
        }
    }

    @Test
    fun notificationTapOpensItsPageOnTheNextStart() {
        // Notification 1 carries a url in its data; notification 2 has empty data, so optString
        // falls back to the main site URL.
        for ((id, data) in listOf(1 to JSONObject().put("url", site + "a"), 2 to JSONObject())) {
            val payload = JSONObject().put("alert", "News").put("title", "News")
                .put("custom", JSONObject().put("i", "$id").put("a", data).toString())
            NotificationOpenedReceiver().onReceive(app, Intent()
                .putExtra("onesignalData", payload.toString()).putExtra("androidNotificationId", id))
            idle()
            start()
            assertEquals(data.optString("url", "$site?is_app=true"), shadow.lastLoadedUrl)
            // The pending URL must be cleared after use, or later starts would reopen it.
            assertNull(prefs.getString(NotificationPendingUrl, null))
        }
    }

    @Test
    fun siteLinksLoadInsideAndOthersLeaveTheApp() {
        start()
        val progress = activity.findViewById<View>(R.id.progressBarWebView)
        // false means the WebView keeps the load itself, and the progress bar stays visible until
        // the page commits.
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, site + "a"))
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(site + "a", shadow.lastLoadedUrl)
        shadow.webViewClient.onPageCommitVisible(web, site + "a")
        assertEquals(View.GONE, progress.visibility)

        val browser = ComponentName("org.browser", "org.browser.Browser")
        // Registers a browsable https handler so the external URL resolves to an activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, "https://elsewhere.example/b"))
        assertEquals("https://elsewhere.example/b", shadowOf(activity).nextStartedActivity.dataString)
        // lastLoadedUrl is unchanged, showing the external link was not loaded inside the WebView.
        assertEquals(site + "a", shadow.lastLoadedUrl)
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, "intent:#Intent;X.k=v;end"))
    }

    @Test
    fun pullToRefreshReloadsOnlyAtTheTop() {
        start()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipe.isRefreshing = true
        // The refresh listener has no public getter, so it is read reflectively to simulate a pull
        // gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals(1, shadow.reloadInvocations)
        shadow.webViewClient.onPageFinished(web, site)
        assertFalse(swipe.isRefreshing)

        // Scrolling to 100 should disable pull-to-refresh, and scrolling back to 0 should enable
        // it again; dispatchOnScrollChanged is called reflectively to deliver each change.
        for (y in listOf(100, 0)) {
            web.scrollTo(0, y)
            ReflectionHelpers.callInstanceMethod<Unit>(web.viewTreeObserver, "dispatchOnScrollChanged")
            assertEquals(y == 0, swipe.isEnabled)
        }
    }

    @Test
    fun backGoesBackInTheWebViewFirst() {
        start()
        // setCanGoBack sets what canGoBack reports, selecting between going back in history and
        // finishing the activity.
        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newWindowLoadsInTheSameWebView() {
        start()
        // A separate WebView stands in as the window opener; its URL is expected to load in the
        // activity's own WebView.
        val opener = WebView(activity).apply { loadUrl(site + "b") }
        assertTrue(shadow.webChromeClient.onCreateWindow(opener, false, true, null))
        assertEquals(site + "b", shadow.lastLoadedUrl)
    }
}
