/*
 * Long-pressing a row in the downloads list opens the menu for the OfflineItem at that position.
 */
package app.lanreza;

import android.view.View;
import android.widget.AdapterView;

import org.lorrarex.lanreza.DownloadsActivity;

public final class DownloadItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final DownloadsActivity activity;

    public DownloadItemLongClickListener(DownloadsActivity downloadsActivity) {
        this.activity = downloadsActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
        DownloadsActivity downloadsActivity = this.activity;
        // The position indexes activity.items directly, which is the same list the adapter draws
        // its rows from; returning true consumes the press.
        downloadsActivity.showItemMenu((OfflineItem) downloadsActivity.items.get(i));
        return true;
    }
}
