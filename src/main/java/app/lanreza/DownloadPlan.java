/*
 * Holds a download plan: a server, the session cookie, a list of PlanEntry items, and the counts of
 * items already downloaded and of items whose file is missing on the server. The server
 * must be non-null, and totalSize adds up the sizes of the planned items.
 */
package app.lanreza;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadPlan {
    public final String server;
    public final String cookie;
    public final ArrayList<PlanEntry> items;
    public final int downloadedCount;
    public final int missingCount;

    public DownloadPlan(String server, String cookie, ArrayList<PlanEntry> items, int downloadedCount, int missingCount) {
        Intrinsics.checkNotNullParameter(server, "server");
        this.server = server;
        this.cookie = cookie;
        this.items = items;
        this.downloadedCount = downloadedCount;
        this.missingCount = missingCount;
    }

    /**
     * Sums each entry's item.size, so an empty plan gives 0. The list must hold only PlanEntry
     * objects, or the loop throws ClassCastException.
     */
    public final long totalSize() {
        ArrayList items = this.items;
        long total = 0;
        for (PlanEntry next : (Iterable<PlanEntry>) items) {
            total += next.item.size;
        }
        return total;
    }
}
