/*
 * Builds the phone setup screen and rebuilds the whole activity content on every render. The
 * screen shows one card per shown Access permission, then battery and vendor autostart cards,
 * under a header that counts how many Access items are already satisfied. Permission state comes
 * from the platform. A private preference file records whether setup was completed and which
 * permissions were denied. needsSystemSettings only sees a denial after recordPermissionResponse
 * has stored it, and from then on it sends taps to app settings instead of the system prompt.
 * scrollPosition and render's scroll argument let a caller redraw without losing the scroll
 * offset.
 */
package com.galvera.personal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

final class PhoneSetup {
    /**
     * Preference file name. Besides COMPLETED, it holds one boolean per denied permission, keyed
     * by the permission string itself; recordPermissionResponse writes these and
     * needsSystemSettings reads them.
     */
    private static final String PREFERENCES = "phone_setup";
    private static final String COMPLETED = "completed";
    /**
     * Base request code: choose asks with REQUEST_START plus the Access ordinal, so INCOMING uses
     * 300, HISTORY 301, SIM 302 and NOTIFICATIONS 303.
     */
    private static final int REQUEST_START = 300;
    /**
     * Pale teal backs icons and ready pills, soft amber backs not-ready pills, and dark amber
     * colors their text and warnings.
     */
    private static final int PALE_TEAL = Color.rgb(225, 243, 237);
    private static final int SOFT_AMBER = Color.rgb(249, 240, 217);
    private static final int DARK_AMBER = Color.rgb(119, 77, 20);

    private final MainActivity activity;
    private final BridgePrefs bridge;
    private ScrollView scroll;
    private int initialScroll;

    /**
     * Each runtime permission the screen tracks, with string resources for its card title and
     * explanation and its card icon. Declaration order fixes both the card order and the request
     * code offset.
     */
    enum Access {
        INCOMING(Manifest.permission.RECEIVE_SMS, R.string.compat_incoming,
                R.string.setup_incoming_info, R.drawable.setup_message),
        HISTORY(Manifest.permission.READ_SMS, R.string.compat_history,
                R.string.setup_history_info, R.drawable.setup_history),
        SIM(Manifest.permission.READ_PHONE_STATE, R.string.compat_sim_names,
                R.string.setup_sim_info, R.drawable.setup_sim),
        NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS,
                R.string.setup_notification_title, R.string.setup_notification_info,
                R.drawable.setup_bell);

        final String permission;
        final int title;
        final int explanation;
        final int icon;

        Access(String permission, int title, int explanation, int icon) {
            this.permission = permission;
            this.title = title;
            this.explanation = explanation;
            this.icon = icon;
        }
    }

    PhoneSetup(MainActivity activity, BridgePrefs bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when setup was never completed, the bridge is not paired, and the app has
     * not been updated since install. In any other case setup is optional.
     */
    static boolean requiredOnFirstLaunch(Context context, boolean paired) {
        if (preferences(context).getBoolean(COMPLETED, false) || paired) return false;
        try {
            PackageInfo package_info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Equal install and update times mean no update has happened since first install;
            // after any upgrade lastUpdateTime moves ahead and this returns false.
            return package_info.firstInstallTime == package_info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            // If the package lookup fails, setup is treated as required.
            return true;
        }
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory value at once, so a following
     * requiredOnFirstLaunch call already sees completion.
     */
    static void complete(Context context) {
        preferences(context).edit().putBoolean(COMPLETED, true).apply();
    }

    static boolean hasPermission(Context context, Access access) {
        // POST_NOTIFICATIONS became a runtime permission in API 33, so on older releases it is
        // reported as granted without asking the platform.
        if (access == Access.NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return context.checkSelfPermission(access.permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the item's title and explanation first. Only the Allow button goes on to request;
     * Cancel closes the dialog without recording anything.
     */
    static void explainAndRequest(Activity activity, Access access, int request_code) {
        new AlertDialog.Builder(activity)
                .setTitle(L.t(access.title))
                .setMessage(L.t(access.explanation))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(L.t(R.string.setup_allow), (dialog, which) ->
                        request(activity, access, request_code))
                .show();
    }

    /**
     * True when the permission is still missing, a denial was stored, and the platform no longer
     * asks for a rationale. After a denial, that combination is the case in which the system will
     * not show its prompt again, so only app settings can grant the permission.
     */
    private static boolean needsSystemSettings(Activity activity, Access access) {
        return !hasPermission(activity, access) && preferences(activity).getBoolean(access.permission, false)
                && !activity.shouldShowRequestPermissionRationale(access.permission);
    }

    /**
     * Does nothing if the permission is already granted. Otherwise it either opens app settings,
     * for a permission the system will no longer prompt for, or shows the system prompt.
     */
    private static void request(Activity activity, Access access, int request_code) {
        if (hasPermission(activity, access)) return;
        if (needsSystemSettings(activity, access)) {
            openSettings(activity, DeviceCompatibility.appSettings(activity));
        } else {
            activity.requestPermissions(new String[] {access.permission}, request_code);
        }
    }

    /**
     * Mirrors a permission result into the preferences: a grant clears the stored denial flag and
     * a denial sets it. Permissions not in Access are ignored, and empty arrays change nothing.
     */
    static void recordPermissionResponse(Context context, String[] permissions, int[] results) {
        SharedPreferences.Editor editor = preferences(context).edit();
        for (Access access : Access.values()) {
            // Bounded by the shorter array so mismatched lengths never index past either one. The
            // break means only the first entry counts if a permission appears twice.
            for (int index = 0; index < permissions.length && index < results.length; index++) {
                if (!access.permission.equals(permissions[index])) continue;
                if (results[index] == PackageManager.PERMISSION_GRANTED) {
                    editor.remove(access.permission);
                } else {
                    editor.putBoolean(access.permission, true);
                }
                break;
            }
        }
        editor.apply();
    }

    /**
     * Tries to start the given settings screen. When DeviceCompatibility.open reports failure, a
     * dialog tells the user to find the setting by hand instead.
     */
    private static void openSettings(Activity activity, Intent intent) {
        if (DeviceCompatibility.open(activity, intent)) return;
        new AlertDialog.Builder(activity)
                .setMessage(L.t(R.string.compat_manual_settings))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Returns the live offset once the scroll view has been laid out. Before that, the new view
     * still sits at 0, so the offset passed to the last render is returned, which keeps the
     * position across back-to-back renders.
     */
    int scrollPosition() {
        return scroll != null && scroll.isLaidOut() ? scroll.getScrollY() : initialScroll;
    }

    /**
     * Replaces the activity's content view with a freshly built screen, so it can be called again
     * whenever a permission or setting changes. scroll_y is restored after layout, and
     * continue_action runs from the bottom button.
     */
    void render(int scroll_y, Runnable continue_action) {
        initialScroll = scroll_y;
        LinearLayout layout = Ui.column(activity);
        layout.setBackgroundColor(Ui.BG);
        layout.setLayoutDirection(activity.getResources().getConfiguration().getLayoutDirection());
        Ui.insets(activity, layout, dp(16));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout content = Ui.column(activity);
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all the space left after the continue
        // button. The button is added to the outer column, so it stays visible while the cards
        // scroll.
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Access[] access_values = Access.values();
        boolean sms_supported = DeviceCompatibility.smsSupport(activity)
                != DeviceCompatibility.SmsSupport.UNSUPPORTED;
        // Progress counts only shown Access items, notifications included; battery and vendor
        // cards never count. With SMS supported, total is 4; without it, INCOMING and SIM are
        // hidden and total is 2.
        int done = 0;
        int total = 0;
        for (Access access : access_values) {
            if (!shown(access, sms_supported)) continue;
            total++;
            if (ready(access)) done++;
        }
        addHero(content, done, total);
        if (!sms_supported) {
            Ui.addText(content, L.t(R.string.compat_sms_unsupported), 14, Ui.MUTED, false);
        }
        for (Access access : access_values) {
            // Notifications are left out here and added under the background heading below, but
            // they are still counted in the progress.
            if (access == Access.NOTIFICATIONS || !shown(access, sms_supported)) continue;
            addAccessCard(content, access);
        }

        TextView background_title = Ui.addText(content, L.t(R.string.compat_background),
                21, Ui.NAVY, true);
        ViewCompat.setAccessibilityHeading(background_title, true);
        addAccessCard(content, Access.NOTIFICATIONS);
        addBatteryCard(content);
        addManufacturerCard(content);

        // The label reads done only when every counted item is ready, and later otherwise. When
        // setup is not mandatory for this launch, both give way to a back label.
        boolean ready = done == total;
        int continue_label = ready ? R.string.setup_done : R.string.setup_later;
        if (!requiredOnFirstLaunch(activity, bridge.isPaired())) {
            continue_label = R.string.compat_back;
        }
        Button continue_button = Ui.button(activity, L.t(continue_label), ready, continue_action);
        continue_button.setId(R.id.setup_continue);
        Ui.addButton(layout, continue_button);
        activity.setContentView(layout);
        // Captured in a local so the posted scroll targets this render's view even if a later
        // render has replaced the field.
        ScrollView target_scroll = scroll;
        // Posted so the scroll runs after the new hierarchy is laid out; before that the content
        // has no height, and scrollTo would be clamped to 0. A value of 0 needs no call, since a
        // new view already starts at the top.
        if (scroll_y > 0) {
            target_scroll.post(() -> target_scroll.scrollTo(0, scroll_y));
        }
    }

    /**
     * INCOMING and SIM are hidden when the device reports no SMS support; HISTORY and
     * NOTIFICATIONS always show.
     */
    private boolean shown(Access access, boolean sms_supported) {
        return sms_supported || (access != Access.INCOMING && access != Access.SIM);
    }

    /**
     * Notifications count as ready only when the foreground service is wanted and notifications
     * are allowed; the runtime permission alone is not enough. Every other item is ready once its
     * permission is granted.
     */
    private boolean ready(Access access) {
        if (access == Access.NOTIFICATIONS) {
            return bridge.isForegroundWanted() && BridgeService.notificationsAllowed(activity);
        }
        return hasPermission(activity, access);
    }

    /**
     * Builds the dark header card: brand row, title, intro, the done-of-total text and a segmented
     * bar.
     */
    private void addHero(LinearLayout content, int done, int total) {
        LinearLayout hero = Ui.card(activity, content, Ui.NAVY);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {Ui.NAVY, Color.rgb(12, 78, 73)});
        background.setCornerRadius(dp(24));
        hero.setBackground(background);
        LinearLayout title_row = new LinearLayout(activity);
        title_row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView brand = new ImageView(activity);
        brand.setImageResource(R.drawable.brand_icon);
        title_row.addView(brand, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView brand_name = Ui.text(activity, "SMS Bridge", 16, Color.WHITE, true);
        LinearLayout.LayoutParams name_params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        name_params.setMarginStart(dp(10));
        title_row.addView(brand_name, name_params);
        hero.addView(title_row);
        TextView title = Ui.addText(hero, L.t(R.string.setup_title), 27, Color.WHITE, true);
        title.setId(R.id.setup_title);
        ViewCompat.setAccessibilityHeading(title, true);
        title.setPadding(0, dp(14), 0, 0);
        Ui.addText(hero, L.t(R.string.setup_intro), 15, Color.rgb(225, 242, 240), false);
        Ui.addText(hero, String.format(L.locale(), L.t(R.string.setup_progress), done, total),
                13, Color.WHITE, true);
        LinearLayout bars = new LinearLayout(activity);
        // The segments repeat the progress text just above them, so they are hidden from
        // accessibility services.
        bars.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Draws one equal-width segment per counted item: the first done segments are mint and the
        // rest faint white. With done 1 and total 4, that is one mint and three faint segments.
        for (int index = 0; index < total; index++) {
            View bar = new View(activity);
            bar.setBackground(Ui.shape(activity, index < done ? Ui.MINT : 0x55FFFFFF, 4));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(5), 1);
            if (index > 0) params.setMarginStart(dp(5));
            bars.addView(bar, params);
        }
        hero.addView(bars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(5)));
    }

    /**
     * A ready item gets only its status pill; a missing one also gets a button that runs choose.
     */
    private void addAccessCard(LinearLayout content, Access access) {
        boolean granted = ready(access);
        LinearLayout card = addCard(content, access.title, access.explanation, access.icon,
                granted ? R.string.setup_ready : R.string.setup_not_set, granted);
        if (granted) return;
        // Label choice: open settings when the permission can only be granted in app settings, or
        // when the notification permission is held but notifications are blocked. Enable applies
        // when the permission is held and notifications are allowed, which leaves only the
        // foreground wish unset. Allow covers every other case.
        int action = needsSystemSettings(activity, access)
                || (access == Access.NOTIFICATIONS && hasPermission(activity, access)
                && !BridgeService.notificationsAllowed(activity))
                ? R.string.setup_open_settings
                : access == Access.NOTIFICATIONS && hasPermission(activity, access)
                ? R.string.setup_enable : R.string.setup_allow;
        addAction(card, L.t(action), () -> choose(access));
    }

    private void choose(Access access) {
        if (access == Access.NOTIFICATIONS) {
            // Set before any check, so that once notifications are allowed, ready reports this
            // item done.
            bridge.setForegroundWanted(true);
            if (hasPermission(activity, access)) {
                // Everything is in place, so the service is started and the screen is redrawn to
                // show the new state.
                if (BridgeService.notificationsAllowed(activity)) {
                    BridgeService.ensureStarted(activity);
                    activity.refreshPhoneSetup();
                    return;
                }
                // If appNotificationsAllowed is true, the settings page of the
                // BridgeService.CHANNEL channel opens; otherwise the app-wide notification page
                // opens.
                boolean app_allowed = BridgeService.appNotificationsAllowed(activity);
                Intent settings = new Intent(app_allowed
                        ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                        : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                if (app_allowed) {
                    settings.putExtra(Settings.EXTRA_CHANNEL_ID, BridgeService.CHANNEL);
                }
                openSettings(activity, settings);
                return;
            }
        }
        // Any other item, and notifications without the runtime permission, goes through request
        // with REQUEST_START plus the ordinal.
        request(activity, access, REQUEST_START + access.ordinal());
    }

    /**
     * Ready only when battery optimization is exempted and the app is not background-restricted.
     * The battery button is offered even when ready.
     */
    private void addBatteryCard(LinearLayout content) {
        boolean ready = DeviceCompatibility.batteryExempt(activity)
                && !DeviceCompatibility.backgroundRestricted(activity);
        LinearLayout card = addCard(content, R.string.setup_battery_title,
                R.string.setup_battery_info, R.drawable.setup_battery,
                ready ? R.string.setup_ready : R.string.setup_check, ready);
        if (DeviceCompatibility.powerSaving(activity)) {
            Ui.addText(card, L.t(R.string.setup_battery_saver), 13, DARK_AMBER, false);
        }
        addAction(card, L.t(R.string.setup_battery_button), () ->
                openSettings(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        // The data button appears only while background data is restricted, and it targets this
        // package's entry.
        if (DeviceCompatibility.dataRestricted(activity)) {
            addAction(card, L.t(R.string.compat_open_data), () -> openSettings(activity,
                    new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null))));
        }
    }

    /**
     * The status is always check and never ready, and the card does not count toward progress.
     */
    private void addManufacturerCard(LinearLayout content) {
        DeviceCompatibility.Family family = DeviceCompatibility.family();
        LinearLayout card = addCard(content, R.string.setup_autostart_title, DeviceCompatibility.guide(family),
                R.drawable.setup_autostart, R.string.setup_check, false);
        Ui.addText(card, L.t(R.string.setup_autostart_info), 13, Ui.MUTED, false);
        Intent intent = DeviceCompatibility.vendorSettings(family);
        // When vendorSettings returns null, only the details button is shown. Samsung devices get
        // a different label for the vendor button.
        if (intent != null) {
            int action = family == DeviceCompatibility.Family.SAMSUNG
                    ? R.string.compat_never_sleep : R.string.compat_autostart;
            addAction(card, L.t(action), () -> openSettings(activity, intent));
        }
        addAction(card, L.t(R.string.setup_phone_details), () ->
                activity.startActivity(new Intent(activity, CompatibilityActivity.class)));
    }

    /**
     * Appends a white card with icon, title, explanation and status pill, and returns it so
     * callers can add notes and buttons below the pill.
     */
    private LinearLayout addCard(LinearLayout content, int title, int explanation, int icon,
                                 int status, boolean ready) {
        LinearLayout card = Ui.card(activity, content, Color.WHITE);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon_view = new ImageView(activity);
        icon_view.setImageResource(icon);
        icon_view.setImageTintList(ColorStateList.valueOf(Ui.TEAL));
        icon_view.setBackground(Ui.shape(activity, PALE_TEAL, 12));
        int padding = dp(9);
        icon_view.setPadding(padding, padding, padding, padding);
        // The icon is decorative; the title beside it carries the meaning.
        icon_view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(icon_view, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView title_view = Ui.text(activity, L.t(title), 17, Ui.INK, true);
        LinearLayout.LayoutParams title_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        title_params.setMarginStart(dp(12));
        header.addView(title_view, title_params);
        LinearLayout.LayoutParams header_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        header_params.bottomMargin = dp(10);
        card.addView(header, header_params);
        Ui.addText(card, L.t(explanation), 14, Ui.MUTED, false);
        TextView status_view = Ui.text(activity, L.t(status), 12,
                ready ? Ui.TEAL : DARK_AMBER, true);
        status_view.setPaddingRelative(dp(10), dp(3), dp(10), dp(3));
        status_view.setBackground(Ui.shape(activity, ready ? PALE_TEAL : SOFT_AMBER, 20));
        LinearLayout.LayoutParams status_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        status_params.gravity = Gravity.START;
        card.addView(status_view, status_params);
        return card;
    }

    /**
     * Card buttons pass false to Ui.button, whereas the continue button passes its ready state in
     * that position.
     */
    private void addAction(LinearLayout card, String label, Runnable action) {
        Ui.addButton(card, Ui.button(activity, label, false, action));
    }

    private int dp(int value) {
        return Ui.dp(activity, value);
    }
}
