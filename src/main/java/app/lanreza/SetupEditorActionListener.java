/*
 * Lets the server field start a connection from the keyboard. A hardware Enter key-down or the
 * keyboard's Go action calls SetupActivity.connect and consumes the event; any other action
 * returns false, so default handling still applies.
 */
package app.lanreza;

import android.view.KeyEvent;
import android.widget.TextView;

import org.lorrarex.lanreza.SetupActivity;

public final class SetupEditorActionListener implements TextView.OnEditorActionListener {
    public final SetupActivity activity;

    public SetupEditorActionListener(SetupActivity setupActivity) {
        this.activity = setupActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Enter key pressed down, or the keyboard's Go action (2)
        boolean enterPressed = keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        // An Enter key-up fails this check, so one press connects only once.
        if (!enterPressed && i != 2) {
            return false;
        }
        this.activity.connect();
        return true;
    }
}
