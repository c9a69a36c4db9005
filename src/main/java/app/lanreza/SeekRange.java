/*
 * Immutable holder for a start and end value plus an inclusive flag.
 */
package app.lanreza;

public final class SeekRange {
    public final long start;
    public final long end;
    public final boolean inclusive;

    public SeekRange(long start, long end, boolean inclusive) {
        this.start = start;
        this.end = end;
        this.inclusive = inclusive;
    }
}
