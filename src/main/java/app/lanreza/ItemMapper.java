/*
 * Function that turns an offline item into a copy carrying the image name held in the image
 * reference and the given subtitles list; it is applied to each item it is handed.
 */
package app.lanreza;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ItemMapper implements Function1 {
    public final Ref.ObjectRef image;
    public final ArrayList subtitles;

    public ItemMapper(Ref.ObjectRef image, ArrayList subtitles) {
        this.image = image;
        this.subtitles = subtitles;
    }

    @Override
    public final Object invoke(Object obj) {
        OfflineItem offlineItem = (OfflineItem) obj;
        Intrinsics.checkNotNullParameter(offlineItem, "it");
        return OfflineItem.copy(offlineItem, 0L, 0L, null, null, null, (String) this.image.element, this.subtitles, 0L, 0L, false, false, 0, 66322431);
    }
}
