/*
 * Holds one shared instance, created at class load, of an empty Database subclass.
 */
package app.lanreza;

public final class DefaultOfflineStore extends Database {
    public static final DefaultOfflineStore INSTANCE = new DefaultOfflineStore();
}
