/*
 * Dialog row listener with two behaviours chosen by kind. Kind 0 treats the payload as a list of
 * pairs and calls a() on the tapped row's b value. Any other kind treats the payload as a
 * PlayerActivity and applies a subtitle choice. The payload type must match the kind, or the cast
 * throws ClassCastException.
 */
package app.lanreza;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.lorrarex.lanreza.PlayerActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;

    public ChoiceClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i = this.kind;
        Object obj = this.payload;
        switch (i) {
            case 0:
                ArrayList arrayList = (ArrayList) obj;
                ((Function0) ((Pair) arrayList.get(which)).getSecond()).invoke();
                return;
            default:
                PlayerActivity playerActivity = (PlayerActivity) obj;
                // Undoes the shift added by the leading "off" row: row 0 gives -1 (off) and row 2
                // gives subtitle 1.
                playerActivity.subtitleTrack = which - 1;
                playerActivity.loadSubtitles();
                OfflineItem offlineItem = playerActivity.item;
                if (offlineItem == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("item");
                    throw null;
                }
                // The choice is loaded first and then written into the stored library entry under
                // the item's key, before the dialog closes.
                OfflineLibrary.updateItem(playerActivity, offlineItem.key(), new ItemUpdate(6, playerActivity));
                dialog.dismiss();
                return;
        }
    }
}
