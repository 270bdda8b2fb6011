/*
 * Shows a diagnostics screen with device details, the app's permission and notification access,
 * background and data restrictions, and a per-vendor guide, plus buttons that request permissions
 * or open the matching system settings. render() rebuilds the whole view tree on every resume and
 * after every permission result, so coming back from a settings page or a permission dialog shows
 * fresh values. Settings screens are opened through DeviceCompatibility.open, and a dialog asking
 * the user to navigate manually appears only when every fallback launch fails.
 */
package com.galvera.personal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class CompatibilityActivity extends LocalizedActivity {
    /**
     * No views are built here; render() runs from onResume, which also follows the first onCreate.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up anything the user changed in system settings before
        // returning.
        render();
    }

    private boolean has(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void render() {
        // A resume or a permission callback can arrive while the activity is closing; render then
        // returns without touching the views.
        if (isFinishing() || isDestroyed()) return;
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        Ui.insets(this, root, Ui.dp(this, 16));
        Ui.addText(root, L.t(R.string.compat_title), 25, Ui.INK, true);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.column(this);
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll area whatever space is left between the title
        // and the back button, so the back button stays on screen however long the cards grow.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout device = Ui.card(this, content, Color.WHITE);
        Ui.addText(device, Build.MANUFACTURER + " " + Build.MODEL, 20, Ui.INK, true);
        Ui.addText(device, "Android " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT,
                14, Ui.MUTED, false);
        // SUPPORTED and UNSUPPORTED each get their own text, and UNKNOWN (no telephony manager, or
        // a thrown error) falls through to the third string.
        DeviceCompatibility.SmsSupport support = DeviceCompatibility.smsSupport(this);
        Ui.addText(device, L.t(support == DeviceCompatibility.SmsSupport.SUPPORTED
                ? R.string.compat_sms_supported : support == DeviceCompatibility.SmsSupport.UNSUPPORTED
                ? R.string.compat_sms_unsupported : R.string.compat_sms_unknown), 14, Ui.MUTED, false);
        Ui.addText(device, L.t(R.string.compat_service_independent), 13, Ui.MUTED, false);

        LinearLayout permission = Ui.card(this, content, Color.WHITE);
        Ui.addText(permission, L.t(R.string.compat_permissions), 20, Ui.INK, true);
        state(permission, R.string.compat_incoming, has(Manifest.permission.RECEIVE_SMS));
        state(permission, R.string.compat_history, has(Manifest.permission.READ_SMS));
        state(permission, R.string.compat_sim_names, has(Manifest.permission.READ_PHONE_STATE));
        state(permission, R.string.compat_notifications, BridgeService.notificationsAllowed(this));
        Ui.addText(permission, L.t(R.string.compat_consent), 13, Ui.MUTED, false);
        // Each grant button appears only while its permission is missing; READ_SMS has a status
        // row above but no button.
        if (!has(Manifest.permission.RECEIVE_SMS)) {
            // Request codes 60, 61 and 62 differ, but onRequestPermissionsResult re-renders the
            // same way for any code.
            button(permission, R.string.compat_allow_incoming, () -> PhoneSetup.explainAndRequest(
                    this, PhoneSetup.Access.INCOMING, 60));
        }
        if (!has(Manifest.permission.READ_PHONE_STATE)) {
            button(permission, R.string.compat_allow_sim,
                    () -> PhoneSetup.explainAndRequest(this, PhoneSetup.Access.SIM, 61));
        }
        if (!BridgeService.notificationsAllowed(this)) {
            button(permission, R.string.compat_allow_notifications, () -> {
                // On API 33+ notifications need the runtime POST_NOTIFICATIONS grant, so that is
                // requested first; only when it is held or not required does the button go on to a
                // settings page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS)) {
                    PhoneSetup.explainAndRequest(this, PhoneSetup.Access.NOTIFICATIONS, 62);
                    return;
                }
                // If app-level notifications are allowed, the settings page for the
                // BridgeService.CHANNEL channel opens; otherwise the app's notification page
                // opens. Both extras are set in either case.
                open(new Intent(BridgeService.appNotificationsAllowed(this)
                        ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                        : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, BridgeService.CHANNEL));
            });
        }
        button(permission, R.string.compat_open_app,
                () -> open(DeviceCompatibility.appSettings(this)));

        LinearLayout background = Ui.card(this, content, Color.WHITE);
        Ui.addText(background, L.t(R.string.compat_background), 20, Ui.INK, true);
        state(background, R.string.compat_battery_exempt,
                DeviceCompatibility.batteryExempt(this));
        state(background, R.string.compat_saver, DeviceCompatibility.powerSaving(this));
        // The restriction row is added only on API 28+, where
        // ActivityManager.isBackgroundRestricted exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            state(background, R.string.compat_restricted,
                    DeviceCompatibility.backgroundRestricted(this));
        }
        state(background, R.string.compat_data_restricted,
                DeviceCompatibility.dataRestricted(this));
        Ui.addText(background, L.t(R.string.compat_background_help), 14, Ui.MUTED,
                false);
        button(background, R.string.compat_open_battery,
                () -> open(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        // The package: URI lets the data-saver exemption screen target this app.
        button(background, R.string.compat_open_data, () -> open(new Intent(
                Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));

        LinearLayout vendor = Ui.card(this, content, Color.WHITE);
        Ui.addText(vendor, L.t(R.string.compat_vendor), 20, Ui.INK, true);
        Ui.addText(vendor, L.t(DeviceCompatibility.guide(
                DeviceCompatibility.family())), 14, Ui.MUTED, false);
        Ui.addText(vendor, L.t(R.string.compat_vendor_unknown), 13, Ui.MUTED,
                false);
        // vendorSettings returns an intent for only two families; every other family gets no
        // vendor button, only the generic app-settings button below. SAMSUNG gets the never-sleep
        // label and the other family the autostart label.
        Intent intent = DeviceCompatibility.vendorSettings(DeviceCompatibility.family());
        if (intent != null) {
            button(vendor, DeviceCompatibility.family() == DeviceCompatibility.Family.SAMSUNG
                    ? R.string.compat_never_sleep : R.string.compat_autostart, () -> open(intent));
        }
        button(vendor, R.string.compat_open_app,
                () -> open(DeviceCompatibility.appSettings(this)));

        Ui.addText(content, L.t(R.string.compat_force_stop), 13, Ui.MUTED, false);

        // The back button goes into root, outside the scroll view, so it stays at the bottom.
        button(root, R.string.compat_back, this::finish);
        // This replaces the previous tree entirely; nothing from an earlier render is reused.
        setContentView(root);
    }

    /**
     * Adds one "label: yes/no" line. A false value also covers checks that failed and defaulted to
     * false in DeviceCompatibility.
     */
    private void state(LinearLayout parent, int label, boolean value) {
        Ui.addText(parent, L.t(label) + ": "
                + L.t(value ? R.string.compat_yes : R.string.compat_no), 14,
                Ui.MUTED, false);
    }

    private void button(LinearLayout parent, int label, Runnable action) {
        Ui.addButton(parent, Ui.button(this, L.t(label), false, action));
    }

    /**
     * DeviceCompatibility.open already falls back to app details and then to general settings, so
     * this dialog appears only when all of those launches fail.
     */
    private void open(Intent intent) {
        if (!DeviceCompatibility.open(this, intent)) {
            new AlertDialog.Builder(this)
                    .setMessage(L.t(R.string.compat_manual_settings))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // The request code and grant results are not inspected; the service start is requested and
        // the screen is rebuilt to show whatever state the system now reports.
        BridgeService.ensureStarted(this);
        render();
    }
}
