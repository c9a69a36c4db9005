/*
 * Routes taps in the downloads list. A finished ("done") item goes to playItem with false, and any
 * other item opens its menu.
 */
package app.lanreza;

import android.view.View;
import android.widget.AdapterView;

import org.lorrarex.lanreza.DownloadsActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadItemClickListener implements AdapterView.OnItemClickListener {
    public final DownloadsActivity activity;

    public DownloadItemClickListener(DownloadsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadsActivity downloadsActivity = this.activity;
        // The tapped position indexes the activity's items list directly, so that list must stay
        // in the same order as the rows shown.
        OfflineItem item = (OfflineItem) downloadsActivity.items.get(position);
        if (Intrinsics.areEqual(item.state, "done")) {
            downloadsActivity.playItem(item, false);
        } else {
            downloadsActivity.showItemMenu(item);
        }
    }
}
