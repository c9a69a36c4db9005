/*
 * Pairs one offline item with its picture path and its subtitle list from the server. DownloadPlan.totalSize reads the
 * item's size.
 */
package app.lanreza;

import java.util.List;

public final class PlanEntry {
    public final OfflineItem item;
    public final String imageUrl;
    public final List subtitles;

    public PlanEntry(OfflineItem offlineItem, String str, List list) {
        this.item = offlineItem;
        this.imageUrl = str;
        this.subtitles = list;
    }
}
