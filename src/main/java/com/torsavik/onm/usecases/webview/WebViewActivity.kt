/*
 * Shows the site at BaseUrl in a full-screen WebView with pull-to-refresh, a loading bar and back
 * navigation through web history. onCreate inflates the layout and calls setup. setup asks once
 * about push notifications, wires the scroll, refresh, chrome and navigation clients, and loads
 * the start URL from buildBaseUrl. WebView options are applied after that load call. Links that do
 * not start with BaseUrl are handed to other apps, and links that do are loaded in the WebView.
 */
package com.torsavik.onm.usecases.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.onesignal.OneSignal
import com.torsavik.onm.R
import com.torsavik.util.Constants.BaseUrl
import com.torsavik.util.Constants.BaseUrlFlag
import com.torsavik.util.Constants.EnableNotifications
import com.torsavik.util.Constants.FirstLaunch
import com.torsavik.util.Constants.NotificationPendingUrl

import java.net.URISyntaxException

import kotlinx.android.synthetic.main.activity_webview.*

class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds the intent callers use to open this screen, with the launch transition animation
         * turned off.
         */
        fun get(context: Context): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setup()
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when no
        // earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun setup() {
        // The dialog is shown over the loading page. Dismissing it without choosing writes
        // nothing, so FirstLaunch stays true and it appears again on the next onCreate.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FirstLaunch, true)) {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.push_title))
                .setMessage(getString(R.string.push_body))
                .setPositiveButton(R.string.push_allow) { dialog, id ->
                    editor.putBoolean(FirstLaunch, false)
                    editor.putBoolean(EnableNotifications, true)
                    editor.apply()
                }
                .setNegativeButton(R.string.push_not_allow) { dialog, id ->
                    OneSignal.setSubscription(false)
                    editor.putBoolean(FirstLaunch, false)
                    editor.putBoolean(EnableNotifications, false)
                    editor.apply()
                }
            val dialog = builder.create()
            dialog.show()
        }

        supportActionBar?.hide()

        // Context.getColor(int) exists only from API 23, so older devices keep the default spinner
        // colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            swipeContainer.setColorSchemeColors(getColor(R.color.colorPrimary))

        swipeContainer.setOnRefreshListener {
            webView.reload()
        }

        //Add a scroll listener on webview to disable/enable pull to refresh
        webView.viewTreeObserver.addOnScrollChangedListener {
            // Pull-to-refresh is enabled only at the very top of the page, so swiping down
            // mid-page scrolls instead of reloading.
            swipeContainer.isEnabled = webView.scrollY == 0
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val href = view?.url
                webView.loadUrl(href)
                return true
            }
        }

        //Set a WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Plain prefix test: any URL outside BaseUrl, including schemes such as tel: or
                // intent:, goes to the external-app branch.
                if (!url.startsWith(BaseUrl)) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing the component and selector leaves only implicit resolution, so
                        // a parsed intent: URI cannot target a specific component.
                        intent.component = null
                        intent.selector = null
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // If no activity can handle it, nothing opens, but true is still returned,
                        // so the WebView stays on the current page.
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        }
                        return true
                    } catch (e: ActivityNotFoundException) {
                        // Not an android application link or not installed -- try to open the url as a web page
                    } catch (e: URISyntaxException) {
                        // A malformed intent URI is consumed with no navigation at all.
                        return true
                    }
                    // Reached only after the ActivityNotFoundException branch falls through; the
                    // raw URL is offered to any app handling ACTION_VIEW.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    return true
                } else {
                    // The bar is shown for navigations within the site and hidden again in
                    // onPageCommitVisible.
                    progressBarWebView.visibility = View.VISIBLE
                    webView.loadUrl(url)
                    return false
                }
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                progressBarWebView.visibility = View.GONE
                super.onPageCommitVisible(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Stops the spinner started by a pull-to-refresh reload once the page finishes.
                swipeContainer.isRefreshing = false
                super.onPageFinished(view, url)
            }
        }


        //Load the URL
        webView.loadUrl(buildBaseUrl())

        //Setup WebView Options
        val webSettings: WebSettings = webView.getSettings()

        webSettings.javaScriptEnabled = true
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowContentAccess(true)
        webSettings.setUseWideViewPort(true)
        webSettings.setLoadWithOverviewMode(true)

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.setAllowUniversalAccessFromFileURLs(false)
        webSettings.setAllowFileAccessFromFileURLs(false)
        webSettings.setDatabaseEnabled(true)
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT)
        webSettings.setDomStorageEnabled(true)
        webSettings.setAppCacheEnabled(true)
        webSettings.setBlockNetworkImage(false)
        webSettings.setBlockNetworkLoads(false)
        webSettings.setSupportMultipleWindows(false)
        webSettings.setAppCacheEnabled(true)
        webSettings.setLoadsImagesAutomatically(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists from API 21; compatibility mode lets some http
            // subresources load inside https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        }
    }

    // Returns a stored notification link exactly once, removing it before returning. Otherwise it
    // returns BaseUrl followed by BaseUrlFlag, which gives the site root with ?is_app=true.
    private fun buildBaseUrl(): String {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val pendingUrl = sharedPreferences.getString(NotificationPendingUrl, null)

        if (pendingUrl != null) {
            val editor = sharedPreferences.edit()
            editor.remove(NotificationPendingUrl)
            editor.apply()

            return pendingUrl
        }

        return "$BaseUrl$BaseUrlFlag"
    }
}
