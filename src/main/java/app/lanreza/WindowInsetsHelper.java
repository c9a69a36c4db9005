/*
 * Sets how the system bars behave while they are hidden for immersive display.
 */
package app.lanreza;

import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void applyImmersiveBehavior(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
