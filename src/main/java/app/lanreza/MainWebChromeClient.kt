/*
 * Hosts the page's fullscreen video and file-picker requests inside the main activity, and mirrors
 * load progress into its progress bar. onShowCustomView and onHideCustomView work as a pair
 * sharing activity.customView and customViewCallback: the first lays the view over the whole decor
 * view, hides the system bars and keeps the screen on, and the second undoes each step.
 * onShowFileChooser parks the page's callback in activity.fileCallback, which the activity must
 * complete when the chooser returns.
 */
package app.lanreza

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import org.lorrarex.lanreza.MainActivity
import org.lorrarex.lanreza.R

class MainWebChromeClient(@JvmField val activity: MainActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, progress: Int) {
        activity.progressBar.progress = progress
        // The bar is visible only while loading is incomplete, and at 100 it is removed from
        // layout.
        activity.progressBar.visibility = if (progress < 100) View.VISIBLE else View.GONE
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one fullscreen view is allowed at a time, so a second request is declined at once
        // through its own callback.
        if (activity.customView != null) {
            callback.onCustomViewHidden()
            return
        }
        activity.customView = view
        activity.customViewCallback = callback
        view.setBackgroundColor(Color.BLACK)
        val decorView = activity.window.decorView as FrameLayout
        // -1 by -1 is MATCH_PARENT in both directions, so the view covers the whole window.
        decorView.addView(view, FrameLayout.LayoutParams(-1, -1))
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                WindowInsetsHelper.applyImmersiveBehavior(it)
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onHideCustomView() {
        // Without a shown view there is nothing to restore, so a repeated hide call does nothing.
        val view = activity.customView ?: return
        val decorView = activity.window.decorView as FrameLayout
        decorView.removeView(view)
        // Both fields are cleared before the callback runs, so a show request made from inside it
        // is not rejected as a duplicate.
        activity.customView = null
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION") window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // A transparent one-pixel poster instead of the system default.
    override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // A chooser that is still pending is completed with null first, since WebView expects each
        // file callback to be answered.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = filePathCallback
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), 1)
        } catch (ignored: ActivityNotFoundException) {
            // With no picker app, the callback is dropped and false is returned, telling WebView
            // the chooser was not opened.
            activity.fileCallback = null
            Toast.makeText(activity, R.string.no_file_picker, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
