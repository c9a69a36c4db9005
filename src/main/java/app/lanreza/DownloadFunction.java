/*
 * Function with two modes. Mode 0 copies an offline item marked "downloading", using the size from
 * the target or the item's own size, plus maxBytes. Any other mode streams an HTTP connection's
 * body into a ".part" file beside the target File, stops at maxBytes and renames the file into
 * place. Checked exceptions escape the function interface unchanged through sneakyThrow.
 */
package app.lanreza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.io.CloseableKt;

public final class DownloadFunction implements Function1 {
    public final int mode;
    public final Object target;
    public final long maxBytes;

    public DownloadFunction(Object target, long maxBytes, int mode) {
        this.mode = mode;
        this.target = target;
        this.maxBytes = maxBytes;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.mode) {
                case 0:
                    Long l = (Long) this.target;
                    OfflineItem offlineItem = (OfflineItem) obj;
                    Intrinsics.checkNotNullParameter(offlineItem, "it");
                    // A null target keeps the item's existing size, and maxBytes is passed as the
                    // copy's third argument.
                    return OfflineItem.copy(offlineItem, l != null ? l.longValue() : offlineItem.size, this.maxBytes, "downloading", null, null, null, null, 0L, 0L, false, false, 0, 66854911);
                default:
                    File file = (File) this.target;
                    HttpURLConnection connection = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(connection, "connection");
                    // Download into a ".part" file and move it into place only when complete
                    File file2 = new File(file.getParentFile(), file.getName() + ".part");
                    InputStream input = connection.getInputStream();
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file2);
                        try {
                            // Data is copied in 16 KB chunks.
                            byte[] buffer = new byte[16384];
                            long total = 0L;
                            while (true) {
                                int read = input.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                total += read;
                                long j = this.maxBytes;
                                // The limit is checked before each chunk is written, so the part
                                // file never holds more than maxBytes. With a limit of 20000, the
                                // second 16384-byte read brings the total to 32768, so only the
                                // first chunk was written before the file is deleted.
                                if (total > j) {
                                    file2.delete();
                                    throw new HttpStatusException(0, "The file is too large.");
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(fileOutputStream, th);
                            throw th;
                        }
                        fileOutputStream.close();
                    } catch (Throwable th3) {
                        CloseableKt.closeFinally(input, th3);
                        throw th3;
                    }
                    CloseableKt.closeFinally(input, null);
                    // renameTo reports failure by returning false rather than throwing, so the
                    // part file is removed and an IOException is raised. This leaves neither a
                    // partial nor a stale file behind.
                    if (!file2.renameTo(file)) {
                        file2.delete();
                        throw new IOException("Couldn't save " + file.getName() + ".");
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Every throwable, including DownloadException and IOException, is rethrown as the
            // same object, so callers can catch the original type.
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions pass through the function interface unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable is thrown as it is and the method never
        // returns. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
