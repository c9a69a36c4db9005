/*
 * Serves as the change function for one stored OfflineItem and returns a copy whose progress
 * fields are replaced through the keep-mask of OfflineItem.copy.
 */
package app.lanreza;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Updates an item's watch position. Mode 0 stores a local position and marks it dirty; any other
 * mode applies the position only when the item has no dirty local one.
 */
public final class ProgressUpdate implements Function1 {
    public final int mode;
    public final long positionMs;
    public final long durationMs;
    public final boolean completed;

    public ProgressUpdate(long positionMs, long durationMs, boolean completed, int mode) {
        this.mode = mode;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.completed = completed;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                OfflineItem offlineItem = (OfflineItem) obj;
                Intrinsics.checkNotNullParameter(offlineItem, "it");
                // This mask keeps every field except position, duration, completed and the dirty
                // flag, which take the values given here, with the flag set to true.
                return OfflineItem.copy(offlineItem, 0L, 0L, null, null, null, null, null, this.positionMs, this.durationMs, this.completed, true, 0, 51380223);
            default:
                OfflineItem offlineItem2 = (OfflineItem) obj;
                Intrinsics.checkNotNullParameter(offlineItem2, "it");
                OfflineItem offlineItem3 = offlineItem2;
                if (!offlineItem2.progressDirty) {
                    // A duration of zero or less keeps the stored one: passing 0 when 5400000 is
                    // stored leaves 5400000.
                    long duration = this.durationMs <= 0L ? offlineItem2.durationMs : this.durationMs;
                    // This mask also keeps the dirty flag, which is false on this path, so only
                    // position, duration and completed change.
                    offlineItem3 = OfflineItem.copy(offlineItem2, 0L, 0L, null, null, null, null, null, this.positionMs, duration, this.completed, false, 0, 59768831);
                }
                return offlineItem3;
        }
    }
}
