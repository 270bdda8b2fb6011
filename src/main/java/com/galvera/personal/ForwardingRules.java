/*
 * Holds the device's SMS forwarding filters and message-format choices in the private
 * "bridge_settings" preferences, and decides whether a given message may be forwarded. Filter
 * setters built on change commit their edit together with an incremented revision counter under a
 * process-wide lock, then wake BridgeService. historyCleared stamps the revision the history was
 * cleared for, so historyDirty turns true again after any later revision bump. allows first checks
 * one kind switch (Telegram login, OTP or ordinary) and then the SIM filter. The format settings
 * feed both the JSON from format and the localized sample from preview.
 */
package com.galvera.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Device-local forwarding filters and message format settings. */
final class ForwardingRules {
  /**
   * Static so every instance shares it: the revision read-and-increment in change and the
   * compare-and-write in historyCleared cannot interleave.
   */
  private static final Object LOCK = new Object();
  private final SharedPreferences prefs;

  ForwardingRules(Context context) {
    // The application context is used so the preferences object does not hold on to an Activity.
    prefs = context.getApplicationContext().getSharedPreferences("bridge_settings", Context.MODE_PRIVATE);
  }

  boolean ordinary() { return prefs.getBoolean("filter_ordinary", true); }
  /**
   * OTP counts as on only when both the flag and the stored risk acceptance are set; the setter
   * always writes the two together.
   */
  boolean otp() { return prefs.getBoolean("filter_otp", false) && prefs.getInt("otp_risk_accepted", 0) == 1; }
  String telegramLoginConsent() { return prefs.getString("filter_telegram_login_consent", ""); }
  /**
   * Enabling stores a random token and disabling stores "", so any non-empty value means on.
   */
  boolean telegramLogin() { return !telegramLoginConsent().isEmpty(); }
  boolean allSims() { return prefs.getBoolean("filter_all_sim", true); }
  boolean unknownSim() { return prefs.getBoolean("filter_unknown_sim", false); }

  /**
   * The set returned by getStringSet must not be modified, so callers get a mutable copy.
   */
  Set<String> sims() { return new HashSet<>(prefs.getStringSet("filter_sims", Collections.emptySet())); }

  /**
   * Defaults to 1 while the cleared marker defaults to 0, so fresh settings report history as
   * dirty (1 != 0).
   */
  long revision() { return prefs.getLong("filter_revision", 1); }

  /** The history is considered cleared only after this exact revision has committed. */
  boolean historyDirty() { return prefs.getLong("filter_history_cleared", 0) != revision(); }

  void historyCleared(long revision) {
    synchronized (LOCK) {
      // Writes only if no filter change happened in between: clearing for revision 3 while the
      // revision is already 4 writes nothing, and the history stays dirty.
      if (revision == revision()) prefs.edit().putLong("filter_history_cleared", revision).commit();
    }
  }

  private void change(SharedPreferences.Editor edit) {
    synchronized (LOCK) {
      // The caller's edit and the new revision go out in a single commit; the wake happens after
      // the lock is released.
      edit.putLong("filter_revision", revision() + 1).commit();
    }
    BridgeService.wake();
  }

  void ordinary(boolean value) { change(prefs.edit().putBoolean("filter_ordinary", value)); }

  boolean otp(boolean value, boolean risksAccepted) {
    // Enabling without accepted risks returns false and writes nothing; disabling always succeeds
    // and also clears the acceptance.
    if (value && !risksAccepted) return false;
    change(prefs.edit().putBoolean("filter_otp", value)
        .putInt("otp_risk_accepted", value ? 1 : 0));
    return true;
  }

  boolean telegramLogin(boolean value, boolean risksAccepted) {
    if (value && !risksAccepted) return false;
    // A fresh token on each enable means items queued under an earlier consent stop matching (see
    // blocksQueuedTelegramLogin).
    String consent = value ? UUID.randomUUID().toString() : "";
    // If the commit fails, the service is not woken and false is returned.
    if (!prefs.edit().putString("filter_telegram_login_consent", consent).commit()) return false;
    BridgeService.wake();
    return true;
  }

  void allSims(boolean value) { change(prefs.edit().putBoolean("filter_all_sim", value)); }
  void unknownSim(boolean value) { change(prefs.edit().putBoolean("filter_unknown_sim", value)); }

  void sim(String value, boolean selected) {
    Set<String> s = sims();
    if (selected) s.add(value);
    else s.remove(value);
    // The revision bumps even when the add or remove left the set unchanged.
    change(prefs.edit().putStringSet("filter_sims", s));
  }

  boolean allows(String sender, String body, int subscriptionId) {
    // The SmsPrivacy result is passed as the Telegram-login flag, so a message it blocks passes
    // only while Telegram login forwarding is on.
    return allows(OtpClassifier.possible(sender, body),
        SmsPrivacy.blocks(sender, body), subscriptionId);
  }

  boolean allows(boolean otpCode, int subscriptionId) {
    return allows(otpCode, false, subscriptionId);
  }

  boolean allows(boolean otpCode, boolean telegramLogin, int subscriptionId) {
    // Precedence is Telegram login, then OTP, then ordinary: an OTP message is rejected while
    // otp() is false, even when ordinary() is true.
    boolean kindAllowed = telegramLogin ? telegramLogin() : otpCode ? otp() : ordinary();
    if (!kindAllowed) return false;
    if (allSims()) return true;
    // A negative ID means the SIM is unknown. IDs are matched as decimal strings, e.g. ID 1
    // matches "1".
    return subscriptionId < 0 ? unknownSim() : sims().contains(String.valueOf(subscriptionId));
  }

  boolean blocksQueuedTelegramLogin(Outbox.Item item) {
    // Items queued without consent are checked against SmsPrivacy again. Items with consent pass
    // only while the stored token still matches, so disabling or re-enabling blocks them.
    if (item.telegramLoginConsent.isEmpty()) return SmsPrivacy.blocks(item.sender, item.body);
    return !item.telegramLoginConsent.equals(telegramLoginConsent());
  }

  String style() {
    String style = prefs.getString("message_style", "full");
    // Any unrecognized stored value reads as "full".
    return style.equals("compact") || style.equals("body") ? style : "full";
  }

  boolean field(String name) {
    // Each field defaults to on; the key is "message_" plus the name, e.g. "message_sim".
    return prefs.getBoolean("message_" + name, true);
  }

  void style(String value) {
    // Any value is stored as given; style() normalizes it on read. The revision is not changed.
    prefs.edit().putString("message_style", value).commit();
  }

  void field(String name, boolean enabled) {
    prefs.edit().putBoolean("message_" + name, enabled).commit();
  }

  String format() {
    try {
      return new JSONObject()
          .put("style", style())
          .put("device", field("device"))
          .put("sender", field("sender"))
          .put("time", field("time"))
          .put("sim", field("sim"))
          .toString();
    } catch (Exception impossible) {
      // The catch exists only to satisfy JSONObject.put's checked exception.
      throw new IllegalStateException(impossible);
    }
  }

  String preview() {
    String style = style();
    String body = L.t(R.string.filters_sample);
    if (style.equals("body")) return body;
    // Direction follows the selected interface language, not the device locale.
    boolean rtl = TextUtils.getLayoutDirectionFromLocale(L.locale())
        == View.LAYOUT_DIRECTION_RTL;
    List<String> lines = new ArrayList<>();
    if (field("device")) lines.add("SMS · " + previewValue(Build.MODEL, rtl));
    if (field("sender")) lines.add(L.t(R.string.format_from) + ": "
        + previewValue(L.t(R.string.filters_sample_sender), rtl));
    if (field("time")) lines.add(L.t(R.string.format_time) + ": "
        + previewValue("2026-10-22T12:00:00.000Z", rtl));
    if (field("sim")) lines.add("SIM: " + previewValue("SIM 1", rtl));
    // With every field off, the result equals the body-only style.
    if (lines.isEmpty()) return body;
    // A Unicode right-to-left mark leads the header in RTL languages. Compact style joins fields
    // with " · " on one line, full style puts one per line, and a blank line separates them from
    // the body.
    String prefix = rtl ? "\u200f" : "";
    return prefix + String.join(style.equals("compact") ? " · " : "\n", lines)
        + "\n\n" + body;
  }

  private static String previewValue(String value, boolean rtl) {
    // First-strong and pop directional isolates keep left-to-right values such as the model name
    // from reordering the surrounding RTL text.
    return rtl ? "\u2068" + value + "\u2069" : value;
  }

  String summary() {
    // An active Telegram login consent overrides the other summaries. Otherwise: off when both
    // kinds are off, the OTP summary when OTP is on, and the default summary in every other case.
    if (telegramLogin()) return L.t(R.string.filters_telegram_login_active);
    return L.t(!ordinary() && !otp() ? R.string.filters_off
        : otp() ? R.string.filters_summary_otp
        : R.string.filters_summary_safe);
  }
}
