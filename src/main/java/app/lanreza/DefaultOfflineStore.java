/*
 * Holds one shared instance, created at class load, of an empty BridgeOperation subclass.
 */
package app.lanreza;

public final class DefaultOfflineStore extends BridgeOperation {
    public static final DefaultOfflineStore INSTANCE = new DefaultOfflineStore();
}
