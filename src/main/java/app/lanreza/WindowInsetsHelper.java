/*
 * Sets how the system bars behave while they are hidden for immersive display.
 */
package app.lanreza;

import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    // 2: system bars reappear briefly on swipe
    public static void applyImmersiveBehavior(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(2);
    }
}
