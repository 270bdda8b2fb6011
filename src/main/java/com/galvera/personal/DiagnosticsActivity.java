/*
 * Diagnostics screen that renders local readiness checks from DeviceHealth.capture and, for a
 * paired device, alert preferences held by the server. refresh sends a heartbeat, then calls
 * CloudApi.health with an empty body and keeps the returned alerts object in preferences; render
 * reads that object to set the checkboxes. Toggling a checkbox only edits preferences in memory,
 * and Save sends it back and replaces it with the server's reply.
 */
package com.galvera.personal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class DiagnosticsActivity extends FeatureActivity {
    private BridgePrefs prefs;
    /**
     * Starts empty, so the checkboxes show their defaults until the first refresh or save.
     */
    private JSONObject preferences = new JSONObject();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new BridgePrefs(this);
        render();
        // An unpaired device gets only the local checks and makes no server calls.
        if (prefs.isPaired()) refresh();
    }

    private void refresh() {
        job(() -> {
            CloudApi.heartbeat(this, prefs);
            preferences = CloudApi.health(prefs, new JSONObject()).getJSONObject("alerts");
        }, L.f("one_ready"));
    }

    @Override protected void render() {
        begin(L.f("one_diagnostics"));
        Ui.addText(content, L.f("one_diag_help"), 14, Ui.MUTED, false);
        try {
            JSONObject device = DeviceHealth.capture(this, prefs);
            LinearLayout status = card(L.f("one_current"));
            String[][] checks = {{"receive_sms", "one_receive_permission"}, {"read_sms", "one_read_permission"},
                {"phone_state", "one_phone_permission"}, {"online", "one_network"},
                {"notifications", "one_notifications"},
                {"battery_unrestricted", "one_background"}};
            for (String[] item : checks) {
                // A missing key reads as false and is shown as needing attention.
                boolean ok = device.optBoolean(item[0]);
                Ui.addText(status, (ok ? "✓ " : "! ") + L.f(item[1]) + " · "
                    + L.f(ok ? "one_ready" : "one_attention"), 14, ok ? Ui.TEAL : Ui.MUTED, false);
            }
            // getJSONArray throws if sims is absent. The catch below then skips the rest of this
            // card and adds a no-data line, while the rows already added stay on screen.
            Ui.addText(status, L.f("one_sim") + ": " + device.getJSONArray("sims").length(), 14, Ui.INK, false);
            Ui.addText(status, L.f("one_queue_counts", device.optInt("queue"), device.optInt("review")), 14, Ui.INK, false);
            Ui.addText(status, L.f("one_last_seen") + ": " + Ui.time(prefs.getHeartbeat()), 13, Ui.MUTED, false);
        } catch (Exception e) {
            Ui.addText(content, L.f("one_no_data"), 14, Ui.MUTED, false);
        }
        if (prefs.isPaired()) {
            button(content, L.f("one_check"), true, this::refresh);
            LinearLayout alerts = card(L.f("one_monitoring"));
            Ui.addText(alerts, L.f("one_alerts_help"), 14, Ui.MUTED, false);
            String[][] keys = {{"enabled", "one_enable_alerts"}, {"offline", "one_offline"},
                {"low_battery", "one_low_battery"}, {"queue", "one_queue"}};
            // The defaults differ: enabled is unchecked when absent, and every other alert is
            // checked.
            for (String[] key : keys) check(alerts, L.f(key[1]),
                preferences.optBoolean(key[0], !key[0].equals("enabled")), enabled -> put(preferences, key[0], enabled));
            // Sends the edited object wrapped as preferences and takes the returned alerts as the
            // new state, which render shows next time it runs.
            button(alerts, L.f("one_save"), false, () -> job(() ->
                preferences = CloudApi.health(prefs, new JSONObject().put("preferences", preferences))
                    .getJSONObject("alerts")));
        }
        button(content, L.t(R.string.compat_open_checks), false, () ->
            startActivity(new Intent(this, CompatibilityActivity.class)));
        end();
    }
}
