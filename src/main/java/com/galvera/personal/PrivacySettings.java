/*
 * Stores privacy options as one JSON string in shared preferences and applies them to message
 * text. mask replaces phone numbers, email addresses, short digit codes and custom terms with
 * placeholders, controlled by boolean keys in the given object. Saving writes synchronously and
 * then wakes the bridge service.
 */
package com.galvera.personal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivacySettings {
    /**
     * Case-insensitive; the domain needs at least one dot, so user@localhost is not matched.
     */
    static final String EMAIL = "(?i)[A-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Z0-9-]+(?:\\.[A-Z0-9-]+)+";
    private final SharedPreferences settings;

    PrivacySettings(Context context) {
        settings = context.getApplicationContext().getSharedPreferences("bridge_settings", Context.MODE_PRIVATE);
    }

    JSONObject json() {
        try {
            // Malformed stored JSON yields an empty object instead of an error.
            return new JSONObject(settings.getString("privacy_settings", "{}"));
        } catch (Exception expected) {
            return new JSONObject();
        }
    }

    void save(JSONObject value) {
        // commit finishes the write before wake runs, so the service reads the new settings.
        settings.edit().putString("privacy_settings", value.toString()).commit();
        BridgeService.wake();
    }

    static String mask(String text, JSONObject privacy) {
        String result = text;
        if (privacy.optBoolean("phone")) {
            Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}])\\+?\\d(?:[\\d ()-]{5,}\\d)(?![\\p{L}\\p{N}])").matcher(result);
            StringBuffer masked = new StringBuffer();
            while (matcher.find()) {
                String digits = matcher.group().replaceAll("\\D", "");
                // The pattern also catches shorter groupings, so fewer than 7 digits keeps the
                // text: 12-34-56 (6 digits) stays, while +1 555-123-4567 (11 digits) becomes
                // [phone].
                String replacement = digits.length() >= 7 ? "[phone]" : matcher.group();
                matcher.appendReplacement(masked, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(masked);
            result = masked.toString();
        }
        if (privacy.optBoolean("email")) {
            result = result.replaceAll(EMAIL, "[email]");
        }
        if (privacy.optBoolean("otp")) {
            result = result.replaceAll("(?<![\\p{L}\\p{N}])\\p{Nd}{3,8}(?![\\p{L}\\p{N}])", "[•••]");
        }
        JSONArray terms = privacy.optJSONArray("terms");
        if (terms != null) {
            for (int index = 0; index < terms.length(); index++) {
                String term = terms.optString(index);
                // Empty terms are skipped. Other terms are matched literally and
                // case-insensitively, including non-ASCII letters.
                if (!term.isEmpty()) {
                    result = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                            .matcher(result).replaceAll(Matcher.quoteReplacement("[•••]"));
                }
            }
        }
        return result;
    }
}
