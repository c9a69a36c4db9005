/*
 * What a lanreza-app: link from a server page asks for: OpenDownloadsRequest opens the downloads
 * screen, and a DownloadRequest downloads a title.
 */
package app.lanreza;

public abstract class BridgeOperation {
}
