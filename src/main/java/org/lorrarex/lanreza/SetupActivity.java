/*
 * Lets the user enter a server address, normalize it and test it before the app uses it. On first
 * creation the field is prefilled from the saved "server" preference. A connect attempt normalizes
 * the text, locks the inputs and hands the server and this activity to a BackgroundTask on a new
 * thread. saveServerAndLaunch stores the chosen server and replaces the task with MainActivity.
 */
package org.lorrarex.lanreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.lanreza.ActivityClickListener;
import app.lanreza.AppException;
import app.lanreza.BackgroundTask;
import app.lanreza.OfflineLibrary;
import app.lanreza.SetupEditorActionListener;

public final class SetupActivity extends Activity {

    public EditText address;
    public Button connect;
    public Button useAnyway;
    public TextView status;
    /**
     * Server offered through the "use anyway" button; cleared whenever a new
     * connection attempt starts.
     */
    public String pendingServer;
    /**
     * Changed only through setConnecting; while true, connect() returns at once, so only one
     * background attempt runs at a time.
     */
    public boolean connecting;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_setup);

        address = findViewById(R.id.address);
        connect = findViewById(R.id.connect);
        useAnyway = findViewById(R.id.use_anyway);
        status = findViewById(R.id.status);

        // A null bundle means first creation; on recreation the EditText restores the user's own
        // text, which the saved value must not overwrite.
        if (b == null) {
            String existing = getSharedPreferences("lanreza", MODE_PRIVATE).getString("server", null);
            if (existing != null) {
                address.setText(existing);
                address.setSelection(existing.length());
            }
        }

        connect.setOnClickListener(new ActivityClickListener(this, 0));
        useAnyway.setOnClickListener(new ActivityClickListener(this, 1));
        // The keyboard's Go action and a hardware Enter take the same path as the button.
        address.setOnEditorActionListener(new SetupEditorActionListener(this));

        address.requestFocus();
    }

    public final void connect() {
        if (connecting) return;

        // A new attempt hides any earlier "use anyway" offer and forgets its server.
        useAnyway.setVisibility(View.GONE);
        pendingServer = null;

        final String server;
        try {
            server = OfflineLibrary.normalizeServerUrl(address.getText().toString());
        } catch (AppException e) {
            String message = e.getMessage();
            showStatus(message == null ? "" : message, true);
            return;
        }

        // The normalized form is written back so the user sees exactly which address is tried.
        address.setText(server);
        address.setSelection(server.length());
        setConnecting(true);
        showStatus(getString(R.string.connecting, server), false);

        // Network work runs off the UI thread, after the inputs are already locked.
        new Thread(new BackgroundTask(server, this, 7)).start();
    }

    public final void setConnecting(boolean connecting) {
        this.connecting = connecting;
        connect.setEnabled(!connecting);
        address.setEnabled(!connecting);
    }

    public final void showStatus(String message, boolean isError) {
        status.setText(message);
        status.setTextColor(getResources().getColor(
                isError ? R.color.error : R.color.text_secondary));
        status.setVisibility(View.VISIBLE);
    }

    public final void saveServerAndLaunch(String server) {
        getSharedPreferences("lanreza", MODE_PRIVATE)
                .edit().putString("server", server).apply();
        // Clearing the task means Back from MainActivity cannot return to this screen.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
