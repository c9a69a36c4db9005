/*
 * Decides how the main web view treats navigation, load errors, certificate errors and a dead
 * renderer. Links on the server origin stay in the web view. lanreza-app: links from a server
 * page are parsed into an open-downloads or a download operation, and other http(s) links go to an
 * external app. A download request sets activity.suspended, queues a DownloadTask on
 * OfflineManager.downloadExecutor with the server's session cookie, and relies on
 * DownloadResultHandler to clear the flag when the result comes back.
 */
package app.lanreza

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.lorrarex.lanreza.DownloadsActivity
import org.lorrarex.lanreza.MainActivity
import org.lorrarex.lanreza.R
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale

class MainWebViewClient(@JvmField val activity: MainActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // lastUrl is compared by identity with null, and only then does a page start reveal the
        // web view.
        if (activity.lastUrl === null) {
            activity.showWebView()
        }
    }

    override fun onPageFinished(view: WebView, url: String) { activity.progressBar.visibility = View.GONE }
    /**
     * Plain load failures and certificate failures both go through showError, with the failing URL
     * and a message naming the configured server.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        val base = activity.serverUrl
        val msg = activity.getString(R.string.error_unreachable, base, description ?: "")
        activity.showError(failingUrl, msg)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error is cancelled, and no path proceeds with the load.
        handler.cancel()
        val base = activity.serverUrl
        activity.showError(error.url, activity.getString(R.string.error_certificate, base))
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Retire the old instance and let Android create a fresh page lifecycle.
        activity.destroyed = true
        val parent = activity.webView.parent as ViewGroup
        parent.removeView(activity.webView)
        activity.webView.destroy()
        activity.recreate()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val origin = activity.serverUrl
        if (OfflineLibrary.isSameOrigin(origin, url)) return false

        val currentOrigin = activity.serverUrl
        // The bridge scheme is honoured only while the current page itself is on the server
        // origin. Otherwise the link falls through and, not being http(s), is ignored.
        if (url.startsWith("lanreza-app:", ignoreCase = true) && OfflineLibrary.isSameOrigin(currentOrigin, view.url.orEmpty())) {
            when (val operation = parseOfflineBridgeUrl(url)) {
                OpenDownloadsRequest.INSTANCE -> activity.startActivity(Intent(activity, DownloadsActivity::class.java))
                is DownloadRequest -> {
                    // suspended works as a one-at-a-time lock: a second tap while a batch is being
                    // prepared is swallowed until DownloadResultHandler resets it.
                    if (activity.suspended) return true
                    activity.suspended = true
                    Toast.makeText(activity, R.string.download_preparing, Toast.LENGTH_SHORT).show()
                    OfflineManager.downloadExecutor.execute(
                        DownloadTask(
                            operation,
                            activity.serverUrl,
                            CookieManager.getInstance().getCookie(activity.serverUrl),
                            activity.applicationContext,
                            DownloadResultHandler(activity),
                        ),
                    )
                }
                null -> Toast.makeText(activity, R.string.download_bad_link, Toast.LENGTH_SHORT).show()
            }
            return true
        }

        // Only external HTTP(S) URLs may be handed to another app; other
        // schemes are ignored.
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
        if (scheme == "http" || scheme == "https") {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (ignored: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.no_browser, Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    // Parses lanreza-app://downloads and lanreza-app://download?type=..&id=..[&season=..];
    // anything malformed yields null.
    private fun parseOfflineBridgeUrl(url: String): BridgeOperation? {
        val uri =
            try {
                URI(url)
            } catch (ignored: URISyntaxException) {
                return null
            }
        if (!"lanreza-app".equals(uri.scheme, ignoreCase = true)) return null
        val query = uri.rawQuery ?: ""
        // Every parameter must be a decodable key=value pair with a unique key.
        val params = LinkedHashMap<String, String>()
        if (query.isNotEmpty()) {
            // A trailing '&' yields an empty pair, and a pair without '=' or with an empty key
            // gives separator -1 or 0, so both are rejected. URLDecoder also turns '+' into a
            // space.
            for (pair in query.split('&')) {
                val separator = pair.indexOf('=')
                if (separator <= 0) return null
                val key =
                    try {
                        URLDecoder.decode(pair.substring(0, separator), "UTF-8")
                    } catch (ignored: IllegalArgumentException) {
                        null
                    }
                if (key == null) return null
                val value =
                    try {
                        URLDecoder.decode(pair.substring(separator + 1), "UTF-8")
                    } catch (ignored: IllegalArgumentException) {
                        null
                    }
                if (value == null) return null
                if (params.put(key, value) != null) return null
            }
        }
        // downloads accepts no parameters at all. Any other host, or downloads with a query, ends
        // at the final null.
        when (uri.host?.lowercase(Locale.ROOT)) {
            "downloads" -> if (params.isEmpty()) return OpenDownloadsRequest.INSTANCE
            "download" -> {
                // Unknown keys reject the URL. type must be one of MediaTypes.KNOWN_TYPES, and id
                // must be 1 to 255 characters with no control characters.
                if (!params.keys.all { it in setOf("type", "id", "season") }) return null
                val type = params["type"]?.takeIf { it in MediaTypes.KNOWN_TYPES } ?: return null
                val id =
                    params["id"]?.takeIf { it.length in 1..255 && it.none { c -> Character.isISOControl(c) } }
                        ?: return null
                val seasonText = params["season"]
                // season is allowed only for series and must be 1 to 5 ASCII digits not above
                // 10000. For example, type=series&id=abc&season=02 gives DownloadRequest(series,
                // abc, 2), while season=99999 or season=-1 gives null.
                val season: Int? =
                    if (seasonText != null) {
                        if (type != "series" || seasonText.isEmpty() || seasonText.length > 5) return null
                        if (!seasonText.all { it in '0'..'9' }) return null
                        seasonText.toInt().takeIf { it <= 10000 } ?: return null
                    } else {
                        null
                    }
                return DownloadRequest(type, id, season)
            }
        }
        return null
    }
}
