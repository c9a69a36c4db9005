/*
 * One click listener class serves three buttons, chosen by id. Id 0 starts a connection attempt in
 * SetupActivity. Id 1 saves SetupActivity's pending server and launches. Any other id leaves
 * DownloadsActivity for MainActivity. The id must match the activity passed in, because each
 * branch casts it to a specific class.
 */
package app.lanreza;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.lorrarex.lanreza.DownloadsActivity;
import org.lorrarex.lanreza.MainActivity;
import org.lorrarex.lanreza.SetupActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int id;

    public ActivityClickListener(Activity activity, int i) {
        this.id = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.id;
        Activity activity = this.activity;
        switch (i) {
            case 0:
                SetupActivity setupActivity = (SetupActivity) activity;
                setupActivity.connect();
                return;
            case 1:
                SetupActivity setupActivity2 = (SetupActivity) activity;
                // If there is no pending server yet, the click does nothing.
                String str = setupActivity2.pendingServer;
                if (str != null) {
                    setupActivity2.saveServerAndLaunch(str);
                    return;
                }
                return;
            default:
                DownloadsActivity downloadsActivity = (DownloadsActivity) activity;
                downloadsActivity.startActivity(new Intent(downloadsActivity, (Class<?>) MainActivity.class));
                // Finishing destroys DownloadsActivity, so pressing Back in MainActivity does not
                // return to it.
                downloadsActivity.finish();
                return;
        }
    }
}
