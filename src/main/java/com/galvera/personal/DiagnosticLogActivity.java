/*
 * Screen that shows up to 200 recent log lines, toggles logging, clears the log and exports it to
 * a document the user picks. refresh keeps a snapshot string in the snapshot field, and render
 * rebuilds the view from it; toggling and clearing both fetch that text again. Export takes two
 * steps: the button opens the system create-document picker, and onActivityResult writes up to
 * MAX_ROWS lines to the returned URI.
 */
package com.galvera.personal;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Shows, exports and clears the technical event log. */
public final class DiagnosticLogActivity extends FeatureActivity {
    /**
     * Request code that onActivityResult checks to recognise the picker result.
     */
    private static final int EXPORT = 81;
    /**
     * Starts empty, so the first render shows the empty-log message.
     */
    private String snapshot = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        render();
        refresh();
    }

    private void refresh() {
        job(() -> snapshot = DiagnosticLog.snapshot(200), "");
    }

    @Override protected void render() {
        begin(L.f("logs_title"));
        Ui.addText(content, L.f("logs_description"), 14, Ui.MUTED, false);
        check(content, L.f("logs_enabled"), DiagnosticLog.enabled(), checked -> {
            DiagnosticLog.setEnabled(checked);
            refresh();
        });
        Ui.addText(content, L.f("logs_retention"), 13, Ui.MUTED, false);
        LinearLayout actions = card(L.f("logs_actions"));
        button(actions, L.f("logs_refresh"), false, this::refresh);
        button(actions, L.f("logs_export"), true, () -> {
            Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "sms-bridge-technical-log.txt");
            // If no app can handle the request, startActivityForResult throws
            // ActivityNotFoundException, a RuntimeException, and the failure notice is shown
            // instead.
            try {
                startActivityForResult(request, EXPORT);
            } catch (RuntimeException ignored) {
                notice = L.f("logs_failed");
                render();
            }
        });
        button(actions, L.f("logs_clear"), false, () ->
            new AlertDialog.Builder(this)
                .setTitle(L.f("logs_clear"))
                .setMessage(L.f("logs_clear_confirm"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> job(() -> {
                    // The snapshot is taken in the same job right after clearing, so the view
                    // returns to its empty state.
                    DiagnosticLog.clear();
                    snapshot = DiagnosticLog.snapshot(200);
                }, L.f("logs_cleared")))
                .setNegativeButton(android.R.string.cancel, null).show());
        LinearLayout recent = card(L.f("logs_recent"));
        // A non-empty snapshot always begins with a header line, so one line or fewer means there
        // are no events. An empty string splits into one element, and header plus newline also
        // gives one, because split drops trailing empty strings.
        TextView text = Ui.addText(recent, snapshot.split("\n").length <= 1
            ? L.f("logs_empty") : snapshot, 11, Ui.INK, false);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextIsSelectable(true);
        // Forced to left-to-right so the JSON lines stay readable in right-to-left locales.
        text.setTextDirection(View.TEXT_DIRECTION_LTR);
        end();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != EXPORT || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri destination = data.getData();
        String authority = destination.getAuthority();
        String trustedUpdateAuthority = getPackageName() + ".updates";
        // Only content URIs are accepted, and the .updates authority of this package is refused as
        // a destination.
        if (!"content".equals(destination.getScheme()) || trustedUpdateAuthority.equals(authority)) {
            notice = L.f("logs_failed");
            render();
            return;
        }
        // A screen re-created under the picker is still busy with its first refresh here; the
        // export then runs after it on the same thread instead of being dropped.
        busy = false;
        job(() -> {
            // Fetched again with the maximum row count, so the export does not depend on the
            // 200-row on-screen text.
            byte[] bytes = DiagnosticLog.snapshot(DiagnosticLog.MAX_ROWS).getBytes(StandardCharsets.UTF_8);
            // Mode wt truncates the document, so overwriting a longer earlier export leaves none
            // of its old tail behind.
            try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                // A null stream becomes an IOException, so the job fails instead of reporting
                // success.
                if (output == null) throw new IOException("export_unavailable");
                output.write(bytes);
            }
        }, L.f("logs_saved"));
    }
}
