/*
 * Pauses the bound PlayerActivity on every broadcast it receives, whatever the intent contains.
 */
package app.lanreza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lorrarex.lanreza.PlayerActivity;
import kotlin.jvm.internal.Intrinsics;

public final class PauseReceiver extends BroadcastReceiver {
    public final PlayerActivity activity;

    public PauseReceiver(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.activity.pause();
    }
}
