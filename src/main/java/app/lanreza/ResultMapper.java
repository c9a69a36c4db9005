/*
 * One Function1 that picks its mapping by the id given at construction. Ids 0 to 3 give sort keys
 * for OfflineItem lists: the lowercased series or title, the season, the episode and the
 * lowercased title. Id 4 formats one byte as hex, and ids 5 and 6 return the raw nullable season
 * and episode. Ids 7 and 8 parse an HTTP connection's body as a JSON object, and any other id
 * reads the total content size from the response headers. Any throwable, checked or not, is
 * rethrown unchanged, so callers receive IOException and HttpStatusException as they were thrown.
 */
package app.lanreza;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Locale;

import api.ServerClient;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultMapper implements Function1 {
    /**
     * Selects the branch of invoke and is fixed for the object's lifetime.
     */
    public final int id;

    public ResultMapper(int i) {
        this.id = i;
    }

    /**
     * The client argument is not kept, so this builds the same mapper as the one-argument
     * constructor.
     */
    public ResultMapper(ServerClient client, int i) {
        this.id = i;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.id) {
                case 0:
                    OfflineItem offlineItem = (OfflineItem) obj;
                    Intrinsics.checkNotNullParameter(offlineItem, "it");
                    String str = offlineItem.seriesTitle;
                    // Items that have a series title sort by it, so the episodes of one series
                    // group together, and all other items sort by their own title.
                    if (str == null) {
                        str = offlineItem.title;
                    }
                    // Locale.ROOT lowercases the same way whatever the device locale is, so the
                    // sort order does not change between devices.
                    String lowerCase = str.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    return lowerCase;
                case 1:
                    OfflineItem offlineItem2 = (OfflineItem) obj;
                    Intrinsics.checkNotNullParameter(offlineItem2, "it");
                    Integer num = offlineItem2.season;
                    // A missing season maps to 0 rather than null, so every item has a comparable
                    // key; a missing episode is handled the same way in the next branch.
                    return Integer.valueOf(num != null ? num.intValue() : 0);
                case 2:
                    OfflineItem offlineItem3 = (OfflineItem) obj;
                    Intrinsics.checkNotNullParameter(offlineItem3, "it");
                    Integer num2 = offlineItem3.episode;
                    return Integer.valueOf(num2 != null ? num2.intValue() : 0);
                case 3:
                    OfflineItem offlineItem4 = (OfflineItem) obj;
                    Intrinsics.checkNotNullParameter(offlineItem4, "it");
                    String lowerCase2 = offlineItem4.title.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                    return lowerCase2;
                case 4:
                    // One byte as two hex digits
                    Byte b = (Byte) obj;
                    b.byteValue();
                    return String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
                case 5:
                    OfflineItem offlineItem5 = (OfflineItem) obj;
                    Intrinsics.checkNotNullParameter(offlineItem5, "it");
                    // Unlike id 1, this passes null through, so a caller can tell a missing season
                    // apart from season 0.
                    return offlineItem5.season;
                case 6:
                    OfflineItem offlineItem6 = (OfflineItem) obj;
                    Intrinsics.checkNotNullParameter(offlineItem6, "it");
                    return offlineItem6.episode;
                case 7:
                    HttpURLConnection httpURLConnection = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(httpURLConnection, "connection");
                    InputStream inputStream = httpURLConnection.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                    String readBody = ServerClient.readBody(inputStream);
                    try {
                        return new JSONObject(readBody);
                    } catch (JSONException unused) {
                        // A body that is not a JSON object is reported as an IOException subtype
                        // with code 0, because no HTTP status applies.
                        throw new HttpStatusException(0, "The server's answer can't be read.");
                    }
                case 8:
                    HttpURLConnection httpURLConnection2 = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(httpURLConnection2, "connection");
                    InputStream inputStream2 = httpURLConnection2.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream2, "getInputStream(...)");
                    String readBody2 = ServerClient.readBody(inputStream2);
                    try {
                        return new JSONObject(readBody2);
                    } catch (JSONException unused2) {
                        throw new HttpStatusException(0, "The server's answer can't be read.");
                    }
                default:
                    HttpURLConnection httpURLConnection3 = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(httpURLConnection3, "connection");
                    String headerField = httpURLConnection3.getHeaderField("Content-Range");
                    // A partial response carries the full size after the last '/' of Content-Range
                    if (httpURLConnection3.getResponseCode() == 206 && headerField != null) {
                        int lastIndexOf = headerField.lastIndexOf('/', StringsKt.getLastIndex(headerField));
                        String total;
                        // Without a '/' there is no total to read.
                        if (lastIndexOf == -1) {
                            total = "";
                        } else {
                            total = headerField.substring(lastIndexOf + 1, headerField.length());
                            Intrinsics.checkNotNullExpressionValue(total, "substring(...)");
                        }
                        // The method returns here even when the total is not a number, so a 206
                        // response never falls back to Content-Length.
                        return StringsKt.toLongOrNull(total);
                    }
                    // Full responses use Content-Length instead; a missing, non-numeric, zero or
                    // negative value gives null.
                    String headerField2 = httpURLConnection3.getHeaderField("Content-Length");
                    Long l = null;
                    if (headerField2 != null) {
                        Long l2 = StringsKt.toLongOrNull(headerField2);
                        if (l2 != null && l2.longValue() > 0) {
                            l = l2;
                        }
                    }
                    return l;
            }
        } catch (Throwable thrown) {
            // Java does not allow a checked throw from invoke directly, so the exception is passed
            // through this generic cast.
            throw sneakyThrow(thrown);
        }
    }

    // Passes checked exceptions on unchanged, as the interface declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable itself propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
