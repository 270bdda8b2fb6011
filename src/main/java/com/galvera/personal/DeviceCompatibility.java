/*
 * Gathers device facts for the compatibility screen and launches settings screens. The vendor
 * family, derived from manufacturer and brand, selects both a guide string and an optional vendor
 * intent. Each state check returns false (or UNKNOWN) when its system service is missing or
 * throws, so false can also mean the state could not be read. open tries the given intent, then
 * the app details page, then general settings, and reports whether any of them started.
 */
package com.galvera.personal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

final class DeviceCompatibility {
    enum Family {
        XIAOMI, SAMSUNG, HUAWEI, HONOR, OPPO, ONEPLUS, REALME, VIVO, STANDARD
    }

    enum SmsSupport { SUPPORTED, UNSUPPORTED, UNKNOWN }

    static Family family(String manufacturer, String brand) {
        // Nulls become empty strings and the joined text is lowercased with Locale.ROOT, so
        // matching ignores case and does not depend on the device locale.
        String signature = ((manufacturer == null ? "" : manufacturer) + " "
                + (brand == null ? "" : brand)).toLowerCase(Locale.ROOT);
        // The first substring found wins. HONOR is tested before HUAWEI, so a signature containing
        // both maps to HONOR; ONEPLUS and REALME are likewise tested before OPPO.
        if (signature.contains("xiaomi") || signature.contains("redmi")
                || signature.contains("poco")) return Family.XIAOMI;
        if (signature.contains("samsung")) return Family.SAMSUNG;
        if (signature.contains("honor")) return Family.HONOR;
        if (signature.contains("huawei")) return Family.HUAWEI;
        if (signature.contains("oneplus")) return Family.ONEPLUS;
        if (signature.contains("realme")) return Family.REALME;
        if (signature.contains("oppo")) return Family.OPPO;
        if (signature.contains("vivo") || signature.contains("iqoo")) return Family.VIVO;
        return Family.STANDARD;
    }

    static Family family() {
        return family(Build.MANUFACTURER, Build.BRAND);
    }

    static SmsSupport smsSupport(Context context) {
        PackageManager packages = context.getPackageManager();
        // Only a device lacking both telephony features is reported UNSUPPORTED outright;
        // otherwise the telephony manager decides.
        if (!packages.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && !packages.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)) {
            return SmsSupport.UNSUPPORTED;
        }
        try {
            TelephonyManager telephony =
                    context.getSystemService(TelephonyManager.class);
            if (telephony == null) return SmsSupport.UNKNOWN;
            // isDeviceSmsCapable is used from API 35; earlier levels use isSmsCapable.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? telephony.isDeviceSmsCapable()
                    : telephony.isSmsCapable()) ? SmsSupport.SUPPORTED : SmsSupport.UNSUPPORTED;
        } catch (RuntimeException error) {
            return SmsSupport.UNKNOWN;
        }
    }

    static boolean batteryExempt(Context context) {
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            return power != null
                    && power.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (RuntimeException error) {
            return false;
        }
    }

    static boolean powerSaving(Context context) {
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            return power != null && power.isPowerSaveMode();
        } catch (RuntimeException error) {
            return false;
        }
    }

    static boolean backgroundRestricted(Context context) {
        // The query does not exist below API 28, so the method reports not restricted there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        try {
            ActivityManager activities =
                    context.getSystemService(ActivityManager.class);
            return activities != null && activities.isBackgroundRestricted();
        } catch (RuntimeException error) {
            return false;
        }
    }

    static boolean dataRestricted(Context context) {
        try {
            ConnectivityManager connectivity =
                    context.getSystemService(ConnectivityManager.class);
            // Only the ENABLED status counts; the whitelisted and disabled statuses both give
            // false.
            return connectivity != null && connectivity.getRestrictBackgroundStatus()
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Several families share one guide string, and STANDARD or any unlisted value gets the
     * standard text.
     */
    static int guide(Family family) {
        switch (family) {
            case XIAOMI: return R.string.compat_xiaomi;
            case SAMSUNG: return R.string.compat_samsung;
            case HUAWEI:
            case HONOR: return R.string.compat_huawei;
            case OPPO:
            case ONEPLUS:
            case REALME: return R.string.compat_oppo;
            case VIVO: return R.string.compat_vivo;
            default: return R.string.compat_standard;
        }
    }

    static Intent appSettings(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Only XIAOMI and SAMSUNG get an intent: one is an explicit component, the other an action
     * bound to a package. null for every other family tells callers to skip the vendor button. If
     * the target is absent on a device, open() falls back.
     */
    static Intent vendorSettings(Family family) {
        if (family == Family.XIAOMI) {
            return new Intent().setComponent(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        }
        if (family == Family.SAMSUNG) {
            return new Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
                    .setPackage("com.samsung.android.lool")
                    .putExtra("activity_type", 2);
        }
        return null;
    }

    /**
     * A null intent skips straight to the app details page. false is returned only when every
     * attempted launch throws.
     */
    static boolean open(Context context, Intent intent) {
        if (intent != null && start(context, intent)) return true;
        if (start(context, appSettings(context))) return true;
        return start(context, new Intent(Settings.ACTION_SETTINGS));
    }

    private static boolean start(Context context, Intent intent) {
        try {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The
            // flag is added to the caller's own intent object.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
