/*
 * Function that turns an offline item into a copy carrying the string held in the source's b field
 * and the given filters list; it is applied to each item it is handed.
 */
package app.lanreza;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ItemMapper implements Function1 {
    public final Ref.ObjectRef source;
    public final ArrayList filters;

    public ItemMapper(Ref.ObjectRef source, ArrayList filters) {
        this.source = source;
        this.filters = filters;
    }

    @Override
    public final Object invoke(Object obj) {
        OfflineItem offlineItem = (OfflineItem) obj;
        Intrinsics.checkNotNullParameter(offlineItem, "it");
        return OfflineItem.copy(offlineItem, 0L, 0L, null, null, null, (String) this.source.element, this.filters, 0L, 0L, false, false, 0, 66322431);
    }
}
