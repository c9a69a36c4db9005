/*
 * Handles a tap on one of the main screen's navigation controls, and the target code fixed at
 * construction picks the action. Code 0 shows and reloads the activity's web view, preferring a
 * URL the activity saved over a freshly built one. Code 1 opens SetupActivity, and every other
 * code opens DownloadsActivity.
 */
package app.lanreza;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import org.lorrarex.lanreza.DownloadsActivity;
import org.lorrarex.lanreza.MainActivity;
import org.lorrarex.lanreza.SetupActivity;

/** Opens the start page, the setup screen or the downloads screen, depending on {@link #target}. */
public final class NavigationClickListener implements View.OnClickListener {
    public final int target;
    public final MainActivity activity;

    public NavigationClickListener(MainActivity mainActivity, int i) {
        this.target = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.target;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                String str = mainActivity.lastUrl;
                if (str == null) {
                    str = mainActivity.buildUrl();
                }
                // lastUrl is cleared once it has been read, so a second tap loads the built URL
                // rather than the saved one again.
                mainActivity.lastUrl = null;
                mainActivity.showWebView();
                WebView webView = mainActivity.webView;
                // A null webView throws an uninitialized-property error naming "web" instead of a
                // NullPointerException.
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                webView.loadUrl(str);
                WebView webView2 = mainActivity.webView;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                webView2.requestFocus();
                break;
            case 1:
                mainActivity.startActivity(new Intent(mainActivity, (Class<?>) SetupActivity.class));
                break;
            // The default branch covers every code other than 0 and 1, including negative ones.
            default:
                mainActivity.startActivity(new Intent(mainActivity, (Class<?>) DownloadsActivity.class));
                break;
        }
    }
}
