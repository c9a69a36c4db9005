/*
 * Runnable with two behaviours chosen by kind. Kind 0 calls a() on the stored callback, and any
 * other kind hides the controls of the stored PlayerActivity. The target must match the kind, or
 * the cast throws ClassCastException.
 */
package app.lanreza;

import org.lorrarex.lanreza.PlayerActivity;
import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                ((Function0) obj).invoke();
                return;
            default:
                PlayerActivity activity = (PlayerActivity) obj;
                activity.setControlsVisible(false);
                return;
        }
    }
}
