/*
 * Shows the saved server's web app in a WebView, and sends the user to SetupActivity first when no
 * server is stored. A load failure swaps the page for an error panel whose focus goes to downloads
 * or to retry, depending on the number of finished downloads. Back is resolved in order: custom
 * view, error panel, TV start screens with double-press exit, web history, then the default. The
 * isInitialized checks and the destroyed flag keep lifecycle calls off a WebView that was never
 * created.
 */
package org.lorrarex.lanreza

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.lanreza.MainWebChromeClient
import app.lanreza.MainWebViewClient
import app.lanreza.NavigationClickListener
import app.lanreza.OfflineLibrary
import app.lanreza.OfflineManager
import java.net.URI
import java.net.URISyntaxException

class MainActivity : Activity() {
    /**
     * Left uninitialized when onCreate exits early for setup, so later callbacks check it before
     * use.
     */
    lateinit var serverUrl: String
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var errorPanel: View
    lateinit var errorText: TextView
    /**
     * Held as a field so Back can call its onHideCustomView directly.
     */
    val chromeClient = MainWebChromeClient(this)
    lateinit var retryButton: Button
    lateinit var downloadsButton: Button

    /**
     * Non-null while a page shows a custom view; Back hides it before doing anything else.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Pending file chooser answer. It receives the result in onActivityResult or null in
     * onDestroy, and is then cleared so it is answered only once.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null
    /** URL of the page that failed to load. */
    @JvmField var lastUrl: String? = null
    /** For the press-twice-to-exit toast on the start screens. */
    var lastBackTime = 0L
    /**
     * When true, onResume, onPause, onSaveInstanceState and onDestroy skip their webView calls.
     */
    var destroyed = false
    var suspended = false

    /** The server URL plus the start path matching the device type. */
    fun buildUrl(): String {
        // A device counts as TV when in television UI mode or when it has the leanback feature;
        // serverUrl S then gives S/tv, otherwise S/.
        val ui = getSystemService(UI_MODE_SERVICE) as UiModeManager
        val tv = ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return serverUrl + if (tv) "/tv" else "/"
    }

    fun showError(url: String?, what: String) {
        // The failing URL falls back to the page shown, then to the start URL, so lastUrl is never
        // null after this.
        lastUrl = url ?: webView.url ?: buildUrl()
        errorText.text = what
        progressBar.visibility = View.GONE
        errorPanel.visibility = View.VISIBLE
        // INVISIBLE hides the page but keeps its space in the layout.
        webView.visibility = View.INVISIBLE

        val done = synchronized(OfflineLibrary.lock) { OfflineLibrary.getItems(this) }
            .count { it.state == "done" }
        // With, say, 3 finished downloads, the button is relabeled for them and takes focus; with
        // none, it keeps the plain title and retry gets focus.
        if (done > 0) {
            downloadsButton.text = resources.getQuantityString(R.plurals.watch_downloads, done, done)
            downloadsButton.requestFocus()
        } else {
            downloadsButton.setText(R.string.downloads_title)
            retryButton.requestFocus()
        }
    }

    fun showWebView() {
        errorPanel.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    fun showMessage(title: String, body: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("lanreza", MODE_PRIVATE)
        val saved = prefs.getString("server", null)
        if (saved == null) {
            startActivity(Intent(this, SetupActivity::class.java))
            // Returning before setContentView leaves every view field uninitialized.
            finish()
            return
        }
        serverUrl = saved

        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web)
        progressBar = findViewById(R.id.progress)
        errorPanel = findViewById(R.id.error_panel)
        errorText = findViewById(R.id.error_text)
        retryButton = findViewById(R.id.retry)
        retryButton.setOnClickListener(
            NavigationClickListener(this, 0))
        findViewById<Button>(R.id.change_server).setOnClickListener(
            NavigationClickListener(this, 1))
        downloadsButton = findViewById(R.id.open_downloads)
        downloadsButton.setOnClickListener(
            NavigationClickListener(this, 2))

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Media may start without a tap, while file and content access, geolocation, mixed content
        // and extra windows are all refused.
        s.mediaPlaybackRequiresUserGesture = false
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.setGeolocationEnabled(false)
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.setSupportMultipleWindows(false)
        // Tokens naming the app and its offline support are appended to the platform's own user
        // agent.
        s.userAgentString = s.userAgentString + " LanrezaAndroid/1.1.0 LanrezaOffline/1"
        webView.setBackgroundColor(resources.getColor(R.color.background))

        CookieManager.getInstance().setAcceptCookie(true)

        webView.webViewClient = MainWebViewClient(this)
        webView.webChromeClient = chromeClient

        // restoreState returns null when it cannot restore, so both a fresh start and a failed
        // restore load the start URL.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(buildUrl())
        }
        webView.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized && !destroyed) webView.onResume()

        // Refresh the offline data while there are downloads.
        if (::serverUrl.isInitialized) {
            // Only a non-empty library triggers the stale refresh, and unlike the downloads
            // screen, no onChanged callback is given.
            val offline = synchronized(OfflineLibrary.lock) { OfflineLibrary.getItems(this) }
            if (offline.isNotEmpty()) {
                OfflineManager.refreshIfStale(this, serverUrl,
                    CookieManager.getInstance().getCookie(serverUrl))
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (destroyed) return
        // This saved history is what restoreState reads back in onCreate.
        webView.saveState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER) {
            // parseResult turns the chooser's result into a URI array, or null when the chooser
            // was cancelled.
            fileCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        if (::webView.isInitialized && !destroyed) {
            // Write cookies to storage before pausing.
            CookieManager.getInstance().flush()
            webView.onPause()
        }
    }

    override fun onDestroy() {
        // Settle a pending file chooser callback.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        if (::webView.isInitialized && !destroyed) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        /** Request code of the file chooser. */
        internal const val FILE_CHOOSER = 1
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The Menu key opens the server setup.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Setup opens on top, and this activity stays in place, unlike the early exit in
            // onCreate.
            startActivity(Intent(this, SetupActivity::class.java))
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onBackPressed() {
        // Back first leaves a custom view.
        if (customView != null) {
            chromeClient.onHideCustomView()
            return
        }
        if (errorPanel.visibility == View.VISIBLE) {
            if (webView.canGoBack()) {
                // Clearing lastUrl drops the failed page before going back to the previous one.
                lastUrl = null
                showWebView()
                webView.goBack()
            } else {
                finish()
            }
            return
        }
        val currentUrl = webView.url
        // The TV branch needs the server's origin and a raw path of exactly /tv; an unparsable URL
        // yields null and falls through to history.
        if (OfflineLibrary.isSameOrigin(serverUrl, currentUrl ?: "") &&
            (currentUrl?.let { try { URI(it).rawPath } catch (e: URISyntaxException) { null } }) == "/tv") {
            val fragment = currentUrl?.let {
                try { URI(it).rawFragment } catch (e: URISyntaxException) { null }
            } ?: ""
            // On the start screens, Back twice within two seconds exits.
            if (fragment == "" || fragment == "home" || fragment == "profiles") {
                // elapsedRealtime ignores wall-clock changes. A second press at 1500 ms finishes,
                // while one at 2500 ms restarts the window and shows the toast again.
                val now = SystemClock.elapsedRealtime()
                if (now - lastBackTime < 2000) {
                    finish()
                    return
                }
                lastBackTime = now
                Toast.makeText(this, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show()
            }
            // Let the TV page handle Back as an Escape key press.
            webView.requestFocus()
            // Down and up are both sent so the page sees a complete press; on start screens this
            // also happens after the toast.
            webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
            webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE))
            return
        }
        // Outside the TV screens, Back walks the web history, then falls back to the default
        // behavior.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
