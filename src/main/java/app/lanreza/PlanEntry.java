/*
 * Pairs one offline item with a name and a list kept as tracks. SyncPlan.totalSize reads the
 * item's size.
 */
package app.lanreza;

import java.util.List;

public final class PlanEntry {
    public final OfflineItem item;
    public final String name;
    public final Object tracks;

    public PlanEntry(OfflineItem offlineItem, String str, List list) {
        this.item = offlineItem;
        this.name = str;
        this.tracks = list;
    }
}
