/*
 * A checked exception that carries only a message.
 */
package app.lanreza;

public final class AppException extends Exception {
    public AppException(String str) {
        super(str);
    }
}
