/*
 * Orders SubtitleCue objects by startMs, earliest first, for the sort in SubtitleParser.parseCues.
 */
package app.lanreza;

import java.util.Comparator;

/** Orders subtitle cues by their start time. */
public final class CueStartComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Long start = ((SubtitleCue) obj).startMs;
        Long start2 = ((SubtitleCue) obj2).startMs;
        if (start == start2) {
            return 0;
        }
        return ((Comparable) start).compareTo((Object) start2);
    }
}
