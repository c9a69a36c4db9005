/*
 * Holds one shared instance, created at class load, of an empty BridgeOperation subclass.
 */
package app.lanreza;

public final class OpenDownloadsRequest extends BridgeOperation {
    public static final OpenDownloadsRequest INSTANCE = new OpenDownloadsRequest();
}
