/*
 * An IOException carrying a status code, where 0 is used when no HTTP status applies.
 */
package app.lanreza;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int code;

    public HttpStatusException(int i, String str) {
        super(str);
        this.code = i;
    }
}
