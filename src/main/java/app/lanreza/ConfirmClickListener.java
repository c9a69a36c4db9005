/*
 * Confirm button listener with two behaviours chosen by kind. Kind 0 deletes an OfflineItem
 * through DownloadsActivity. Any other kind starts downloading a DownloadPlan on OfflineManager's
 * download executor, reporting back to MainActivity through a DownloadResultHandler. The stored
 * activity and payload must match the kind, or the casts throw ClassCastException.
 */
package app.lanreza;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

import org.lorrarex.lanreza.DownloadsActivity;
import org.lorrarex.lanreza.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int kind;
    public final Object payload;

    public ConfirmClickListener(Activity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                DownloadsActivity activity = (DownloadsActivity) this.activity;
                OfflineItem item = (OfflineItem) payload;
                activity.deleteItem(item);
                return;
            default:
                MainActivity activity2 = (MainActivity) this.activity;
                DownloadPlan plan = (DownloadPlan) payload;
                ExecutorService executorService = OfflineManager.downloadExecutor;
                DownloadResultHandler callback = new DownloadResultHandler(activity2);
                Intrinsics.checkNotNullParameter(plan, "plan");
                // The task gets the application context, which outlives the activity, and only the
                // callback refers to the activity.
                Context applicationContext = activity2.getApplicationContext();
                // The download runs on the executor, so the click handler returns at once;
                // DownloadBatchTask is created with kind 0.
                OfflineManager.downloadExecutor.execute(new DownloadBatchTask(plan, applicationContext, callback, 0));
                return;
        }
    }
}
