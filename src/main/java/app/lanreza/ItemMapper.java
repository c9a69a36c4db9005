/*
 * Function that turns an offline item into a copy carrying the string held in the source's b field
 * and the given filters list; it is applied to each item it is handed.
 */
package app.lanreza;

import java.util.ArrayList;

public final class ItemMapper implements g.b_2 {
    public final h.b_2 source;
    public final ArrayList filters;

    public ItemMapper(h.b_2 source, ArrayList filters) {
        this.source = source;
        this.filters = filters;
    }

    @Override
    public final Object a(Object obj) {
        OfflineItem offlineItem = (OfflineItem) obj;
        h.a_2.e(offlineItem, "it");
        return OfflineItem.copy(offlineItem, 0L, 0L, null, null, null, (String) this.source.b, this.filters, 0L, 0L, false, false, 0, 66322431);
    }
}
