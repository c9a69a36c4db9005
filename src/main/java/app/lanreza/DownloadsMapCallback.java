/*
 * Applies a progress map from a background poll to DownloadsActivity, if the result is still
 * current. It stores the map as progress, refreshes the list, and schedules the next poll one second
 * later with the same PollRunnable while any item is still downloading. Once no item is
 * downloading, no further poll is posted and the loop stops by itself.
 */
package app.lanreza;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.lorrarex.lanreza.DownloadsActivity;

public final class DownloadsMapCallback implements Function1 {
    public final DownloadsActivity activity;
    public final int requestId;
    public final PollRunnable pollRunnable;

    public DownloadsMapCallback(DownloadsActivity downloadsActivity, int i, PollRunnable pollRunnable) {
        this.activity = downloadsActivity;
        this.requestId = i;
        this.pollRunnable = pollRunnable;
    }

    @Override
    public final Object invoke(Object obj) {
        Map map = (Map) obj;
        Intrinsics.checkNotNullParameter(map, "p");
        DownloadsActivity downloadsActivity = this.activity;
        // Results of a poll from an earlier resume are ignored
        if (downloadsActivity.resumed && this.requestId == downloadsActivity.resumeCount) {
            // The map must be replaced before the refresh, because the list rows read their
            // progress from it when they rebind.
            downloadsActivity.progress = map;
            downloadsActivity.refreshList();
            List list = downloadsActivity.items;
            if (!list.isEmpty()) {
                Iterator it = list.iterator();
                // Poll again while any item is still downloading
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (((OfflineItem) it.next()).state.equals("downloading")) {
                        // Only one follow-up poll is posted per result, however many items are
                        // downloading.
                        downloadsActivity.handler.postDelayed(this.pollRunnable, 1000L);
                        break;
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
