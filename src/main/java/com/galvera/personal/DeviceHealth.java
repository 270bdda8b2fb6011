/*
 * Builds a JSON snapshot of the app's runtime state: permission grants, notification and service
 * status, forwarding settings, network and battery state, active SIM subscriptions and outbox
 * counts. Probes that throw RuntimeException leave their field at false or an empty array instead
 * of failing the snapshot. Only an Outbox failure or a JSON error escapes through the throws
 * clause.
 */
package com.galvera.personal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceHealth {
    static boolean permission(Context context, String name) {
        return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    static JSONObject capture(Context context, BridgePrefs prefs) throws Exception {
        // send_sms and reply_enabled are always false and reply_state is always "paused", whatever
        // the device state; features is the constant 1.
        JSONObject health = new JSONObject()
                .put("features", 1)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("receive_sms", permission(context, Manifest.permission.RECEIVE_SMS))
                .put("read_sms", permission(context, Manifest.permission.READ_SMS))
                .put("send_sms", false)
                .put("phone_state", permission(context, Manifest.permission.READ_PHONE_STATE))
                .put("notifications", BridgeService.notificationsAllowed(context))
                .put("foreground", BridgeService.isRunning())
                .put("forwarding", prefs.isEnabled())
                .put("history_enabled", prefs.isHistoryEnabled())
                .put("reply_enabled", false)
                .put("reply_state", "paused")
                .put("last_delivery", prefs.getLastSuccess());
        boolean online = false;
        // A missing ConnectivityManager causes a NullPointerException here, which the catch
        // absorbs, so online stays false.
        try {
            ConnectivityManager connectivity =
                    context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities network = connectivity.getNetworkCapabilities(
                    connectivity.getActiveNetwork());
            online = network != null
                    && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException ignored) {
        }
        boolean batteryUnrestricted = false;
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            batteryUnrestricted = power != null
                    && power.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (RuntimeException ignored) {
        }
        JSONArray sims = new JSONArray();
        // SIM details need READ_PHONE_STATE; without it sims stays an empty array.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // A null SubscriptionManager throws here and is caught, which also leaves sims
                // empty.
                List<SubscriptionInfo> active = context.getSystemService(
                        SubscriptionManager.class).getActiveSubscriptionInfoList();
                if (active != null) for (SubscriptionInfo subscription : active) {
                    // Entries with a negative subscription id or slot index are dropped.
                    if (subscription.getSubscriptionId() >= 0
                            && subscription.getSimSlotIndex() >= 0) {
                        sims.put(new JSONObject()
                                .put("id", subscription.getSubscriptionId())
                                .put("slot", subscription.getSimSlotIndex()));
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        // try-with-resources closes the Outbox even if a count query throws, but that exception
        // still propagates out of capture.
        try (Outbox outbox = new Outbox(context)) {
            health.put("queue", outbox.pendingCount())
                    .put("review", outbox.reviewCount());
        }
        return health.put("online", online)
                .put("battery_unrestricted", batteryUnrestricted)
                .put("sims", sims);
    }
}
