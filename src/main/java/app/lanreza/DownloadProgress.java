/*
 * Immutable holder for the bytes a download has so far, its total and whether it is paused.
 */
package app.lanreza;

public final class DownloadProgress {
    public final long soFar;
    public final long total;
    public final boolean paused;

    public DownloadProgress(long soFar, long total, boolean paused) {
        this.soFar = soFar;
        this.total = total;
        this.paused = paused;
    }
}
