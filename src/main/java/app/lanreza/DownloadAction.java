/*
 * Zero-argument actions bound to one DownloadsActivity and one OfflineItem, chosen by id. Id 0
 * plays the item with the flag false and id 1 with the flag true. Id 2 asks for confirmation
 * before deleting, id 4 restarts the download, and id 3 and any other id delete at once. Every
 * branch returns Unit, so callers can treat the actions alike.
 */
package app.lanreza;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.Formatter;
import android.webkit.CookieManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.lorrarex.lanreza.DownloadsActivity;
import org.lorrarex.lanreza.R;

public final class DownloadAction implements Function0 {
    public final DownloadsActivity activity;
    public final OfflineItem download;
    public final int id;

    public DownloadAction(DownloadsActivity downloadsActivity, OfflineItem offlineItem, int i) {
        this.id = i;
        this.activity = downloadsActivity;
        this.download = offlineItem;
    }

    @Override
    public final Object invoke() {
        int i = this.id;
        OfflineItem offlineItem = this.download;
        DownloadsActivity downloadsActivity = this.activity;
        Unit fVar = Unit.INSTANCE;
        switch (i) {
            case 0:
                downloadsActivity.playItem(offlineItem, false);
                return fVar;
            case 1:
                downloadsActivity.playItem(offlineItem, true);
                return fVar;
            case 2:
                // The dialog names the episode and its file size; only the positive button's
                // ConfirmClickListener deletes, and Cancel has no listener, so it only dismisses.
                new AlertDialog.Builder(downloadsActivity).setTitle((int) R.string.delete_title).setMessage(downloadsActivity.getString(R.string.delete_message, OfflineManager.episodeTitle(offlineItem), Formatter.formatShortFileSize(downloadsActivity, offlineItem.size))).setPositiveButton((int) R.string.action_delete, new ConfirmClickListener(downloadsActivity, offlineItem, 0)).setNegativeButton(android.R.string.cancel, null).show();
                return fVar;
            case 3:
                downloadsActivity.deleteItem(offlineItem);
                return fVar;
            case 4:
                // The server address is read from the "lanreza" preferences; if none is saved,
                // nothing is restarted.
                String string = downloadsActivity.getSharedPreferences("lanreza", 0).getString("server", null);
                if (string != null) {
                    // Restart the download with the server's session cookie
                    String key = offlineItem.key();
                    // CookieManager returns null when no cookie is stored for the server, so the
                    // task may start without one.
                    String cookie = CookieManager.getInstance().getCookie(string);
                    ItemUpdate callback = new ItemUpdate(5, downloadsActivity);
                    Context applicationContext = downloadsActivity.getApplicationContext();
                    // The task runs on OfflineManager.downloadExecutor rather than the main
                    // thread, and it receives the application context rather than the activity.
                    OfflineManager.downloadExecutor.execute(new DownloadTask(applicationContext, key, string, cookie, callback));
                }
                return fVar;
            default:
                downloadsActivity.deleteItem(offlineItem);
                return fVar;
        }
    }
}
