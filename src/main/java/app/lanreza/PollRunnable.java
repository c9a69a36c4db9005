/*
 * Repeating work for two activities, chosen by id. Id 0 starts one downloads progress poll on
 * OfflineManager.progressExecutor, with a callback that holds this runnable and reposts it, so
 * polling continues only while results stay current. Any other id updates the player's position
 * and reposts itself every 250 ms on the player's handler until it is removed from that handler.
 */
package app.lanreza;

import android.app.Activity;
import android.content.Context;

import org.lorrarex.lanreza.DownloadsActivity;
import org.lorrarex.lanreza.PlayerActivity;

public final class PollRunnable implements Runnable {
    public final Activity activity;
    public final int id;

    public PollRunnable(Activity activity, int i) {
        this.id = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.id;
        Activity activity = this.activity;
        switch (i) {
            case 0:
                DownloadsActivity downloadsActivity = (DownloadsActivity) activity;
                // The count is captured now, so a result that arrives after a later resume fails
                // the callback's check.
                int resumeCount = downloadsActivity.resumeCount;
                DownloadsMapCallback callback = new DownloadsMapCallback(downloadsActivity, resumeCount, this);
                Context applicationContext = downloadsActivity.getApplicationContext();
                OfflineManager.progressExecutor.execute(new BackgroundTask(applicationContext, callback, 4));
                return;
            default:
                PlayerActivity playerActivity = (PlayerActivity) activity;
                playerActivity.updatePosition();
                playerActivity.handler.postDelayed(this, 250L);
                return;
        }
    }
}
