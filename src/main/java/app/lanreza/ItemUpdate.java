/*
 * One Function1 whose kind, fixed at construction, picks what it does with its payload. Kinds 2,
 * 3, 4 and 6 change one stored OfflineItem and return the copy: 2 marks it failed with the payload
 * text as its error, 3 marks it done with the payload File as its video, 4 clears the dirty flag
 * when the progress still equals that of the payload item that was sent, and 6 stores the payload
 * PlayerActivity's subtitle track as the choice. Kind 5 shows a message as a toast on the payload
 * DownloadsActivity and refreshes its list.
 */
package app.lanreza;

import android.widget.Toast;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.lorrarex.lanreza.DownloadsActivity;
import org.lorrarex.lanreza.PlayerActivity;

public final class ItemUpdate implements Function1 {
    public final int kind;
    public final Object payload;

    public ItemUpdate(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 2: {
                OfflineItem item = (OfflineItem) obj;
                // Keeps every field but state and error.
                return OfflineItem.copy(item, 0L, 0L, "failed", (String) this.payload, null, null, null, 0L, 0L, false, false, 0, 67010559);
            }
            case 3: {
                OfflineItem item = (OfflineItem) obj;
                // Keeps every field but state, error and videoPath.
                return OfflineItem.copy(item, 0L, 0L, "done", null, ((File) this.payload).getPath(), null, null, 0L, 0L, false, false, 0, 66879487);
            }
            case 4: {
                OfflineItem item = (OfflineItem) obj;
                OfflineItem sent = (OfflineItem) this.payload;
                // Progress made while the item was being sent stays dirty for the next sync.
                if (item.positionMs != sent.positionMs || item.durationMs != sent.durationMs || item.completed != sent.completed) {
                    return item;
                }
                // Keeps every field but progressDirty.
                return OfflineItem.copy(item, 0L, 0L, null, null, null, null, null, 0L, 0L, false, false, 0, 58720255);
            }
            case 5: {
                DownloadsActivity activity = (DownloadsActivity) this.payload;
                Toast.makeText(activity, (String) obj, Toast.LENGTH_LONG).show();
                activity.refreshList();
                return Unit.INSTANCE;
            }
            default: {
                OfflineItem item = (OfflineItem) obj;
                PlayerActivity activity = (PlayerActivity) this.payload;
                // Keeps every field but subtitleChoice.
                return OfflineItem.copy(item, 0L, 0L, null, null, null, null, null, 0L, 0L, false, false, activity.subtitleTrack, 50331647);
            }
        }
    }
}
