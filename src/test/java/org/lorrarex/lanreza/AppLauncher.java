/*
 * Runs the app's launch inside Robolectric and prints the screen it reaches. It saves the server
 * only when one is given, builds MainActivity, and builds at most one further activity from the
 * intent MainActivity started. Then it walks the visible view tree.
 */
package org.lorrarex.lanreza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.lanreza.OfflineLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: saves -Dlanreza.server as the setup screen does,
 * starts the launcher activity, follows it to the screen it reaches and prints what that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Without -Dlanreza.server the empty default skips saving, so the launcher starts with no
        // stored server.
        String server = System.getProperty("lanreza.server", "");
        if (!server.isEmpty()) {
            TestSupport.saveServer(OfflineLibrary.normalizeServerUrl(server));
        }
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // The second activity is built only when MainActivity finished and started one; only that
        // one step is followed. The intent is passed on so the new screen gets its extras.
        if (shown.isFinishing() && next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning before the recursion skips an invisible view together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
