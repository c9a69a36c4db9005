/*
 * Immutable holder for one cue, with times in milliseconds; the constructor rejects a null text
 * but does not check the times.
 */
package app.lanreza;

import kotlin.jvm.internal.Intrinsics;

/** One subtitle cue: the text shown from [startMs] until [endMs]. */
public final class SubtitleCue {
    public final long endMs;
    public final long startMs;
    public final String text;

    public SubtitleCue(long j, long j2, String str) {
        Intrinsics.checkNotNullParameter(str, "text");
        this.startMs = j;
        this.endMs = j2;
        this.text = str;
    }
}
