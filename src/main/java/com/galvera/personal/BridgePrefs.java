/*
 * Stores the SMS bridge's settings, pairing data, heartbeat and delivery status, and error state
 * in one private SharedPreferences file, and keeps the pair and device tokens there only as
 * AES-GCM ciphertext under a key held in the Android keystore. The constructor resets the file
 * whenever the stored transport version or service origin differs from the current ones, so other
 * methods read data written under the current scheme. Pairing runs savePair, then finishPair or
 * cancelPair. Writes that read and then change the error fields hold ERROR_LOCK, so a success or
 * heartbeat cannot clear an error recorded between its read and its commit.
 */
package com.galvera.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class BridgePrefs {
  /**
   * Alias of the single keystore AES key used for both the pair and device tokens; clear deletes
   * it, and encrypt creates it again when needed.
   */
  private static final String KEY_ALIAS = "sms_bridge_device_credentials_v2";
  /**
   * Static, so the migration is serialized across every instance in the process, not per object.
   */
  private static final Object MIGRATION_LOCK = new Object();
  /**
   * Held by each method here that writes the error fields, and by the delivered-counter increment,
   * so their read-then-write steps do not interleave.
   */
  private static final Object ERROR_LOCK = new Object();
  private final SharedPreferences prefs;

  BridgePrefs(Context context) {
    // snapshotTargets opens this same file by name.
    prefs = context.getApplicationContext().getSharedPreferences("bridge_settings", Context.MODE_PRIVATE);
    synchronized (MIGRATION_LOCK) {
      // A missing version reads as 0, so a fresh install also takes this branch; after the reset
      // both checks pass, so the wipe runs once per change of version or origin.
      if (prefs.getInt("transport_version", 0) != 2
          || !"https://relay.example".equals(prefs.getString("service_origin", null))) {
        prefs.edit().clear()
            .putInt("transport_version", 2)
            .putString("service_origin", "https://relay.example")
            .commit();
        context.getApplicationContext().deleteDatabase("sms_outbox.db");
        try {
          KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
          keyStore.load(null);
          // Removes the key stored under the older alias; a keystore failure here is swallowed so
          // construction does not throw.
          keyStore.deleteEntry("sms_bridge_bot_token_v1");
        } catch (Exception ignored) {
        }
      }
      // Runs on every construction, with or without the reset above, whenever any of the three
      // reply keys is present.
      if (prefs.contains("replies_enabled") || prefs.contains("reply_state") || prefs.contains("reply_state_at")) {
        prefs.edit().remove("replies_enabled").remove("reply_state").remove("reply_state_at").commit();
      }
    }
  }

  boolean isEnabled() { return prefs.getBoolean("enabled", false); }
  /**
   * Defaults to true, unlike the other flags, so foreground mode is wanted until it is set to
   * false.
   */
  boolean isForegroundWanted() { return prefs.getBoolean("foreground_wanted", true); }
  void setForegroundWanted(boolean enabled) {
    prefs.edit().putBoolean("foreground_wanted", enabled).commit();
  }
  boolean isHistoryEnabled() { return prefs.getBoolean("history_enabled", false); }
  void setHistoryEnabled(boolean enabled) { prefs.edit().putBoolean("history_enabled", enabled).commit(); }
  void setEnabled(boolean enabled) { prefs.edit().putBoolean("enabled", enabled).commit(); }
  boolean isForwardingAuthorized() { return prefs.getBoolean("authorized", false); }
  void authorizeForwarding() { prefs.edit().putBoolean("authorized", true).commit(); }
  /**
   * Requires both a device ciphertext and a device id; it does not check that the ciphertext still
   * decrypts.
   */
  boolean isPaired() { return prefs.contains("device_cipher") && getDestinationId() != null; }
  String getDestinationId() { return prefs.getString("device_id", null); }
  String getRecipientId() { return prefs.getString("recipient_id", ""); }
  String getRecipientName() { return prefs.getString("recipient_name", ""); }

  /**
   * Returns null when nothing is stored or decryption fails, for example after clear has deleted
   * the key.
   */
  String getDeviceToken() { return decrypt("device"); }
  String getPairToken() { return decrypt("pair"); }
  long getPairExpires() { return prefs.getLong("pair_expires", 0); }

  /**
   * The token is encrypted and committed first, in its own commit; if that throws, recipient and
   * expiry stay unchanged.
   */
  void savePair(String token, String recipientId, String recipientName, long expires) throws Exception {
    encrypt("pair", token);
    prefs.edit().putString("recipient_id", recipientId).putString("recipient_name", recipientName).putLong("pair_expires", expires).commit();
  }

  /**
   * After the device token is stored, one commit saves the ids, drops the pair ciphertext and
   * expiry, and sets enabled, authorized, history and held to false, so a new pairing starts
   * disabled and needs authorization again.
   */
  void finishPair(String deviceToken, String deviceId, String recipientId, String recipientName) throws Exception {
    encrypt("device", deviceToken);
    prefs.edit().putString("device_id", deviceId).putString("recipient_id", recipientId)
        .putString("recipient_name", recipientName).remove("pair_cipher").remove("pair_iv").remove("pair_expires")
        .remove("replies_enabled").putBoolean("enabled", false).putBoolean("authorized", false).putBoolean("history_enabled", false).putBoolean("held", false).commit();
  }

  /**
   * Recipient id and name stay in place; only the pair token and its expiry are removed.
   */
  void cancelPair() { prefs.edit().remove("pair_cipher").remove("pair_iv").remove("pair_expires").commit(); }
  boolean isHeld() { return prefs.getBoolean("held", false); }
  void setHeld(boolean held) { prefs.edit().putBoolean("held", held).commit(); }
  boolean isServerPaused() { return prefs.getBoolean("server_paused", false); }
  /**
   * Clears held and, only when the current error's scope is connection, the error fields, all in
   * one commit; delivery and action errors survive a heartbeat.
   */
  void recordHeartbeat(boolean serverPaused, boolean smsReady) {
    synchronized (ERROR_LOCK) {
      SharedPreferences.Editor editor = prefs.edit()
          .putBoolean("server_paused", serverPaused)
          .putBoolean("sms_ready", smsReady)
          .putBoolean("held", false)
          .putLong("heartbeat", System.currentTimeMillis());
      if ("connection".equals(prefs.getString("error_scope", ""))) clearError(editor);
      editor.commit();
    }
  }
  boolean isSmsReady() { return prefs.getBoolean("sms_ready", false); }
  long getHeartbeat() { return prefs.getLong("heartbeat", 0); }
  long getDeliveredCount() { return prefs.getLong("delivered", 0); }
  long getLastSuccess() { return prefs.getLong("last_success", 0); }
  /**
   * The counter is read and count+1 written under ERROR_LOCK, so two increments through this
   * method cannot both read the same value.
   */
  void incrementDeliveredCount() {
    synchronized (ERROR_LOCK) {
      SharedPreferences.Editor editor = prefs.edit()
          .putLong("delivered", getDeliveredCount() + 1)
          .putLong("last_success", System.currentTimeMillis());
      String scope = prefs.getString("error_scope", "");
      // Clears a delivery error or one with no scope; connection and action errors remain, so a
      // connection error waits for the next heartbeat.
      if (scope.isEmpty() || scope.equals("delivery")) clearError(editor);
      editor.commit();
    }
  }
  /**
   * Send failures are stored with status 0.
   */
  void markSendError(String msg) { recordError(msg, "delivery", 0); }
  /**
   * Exactly /v1/heartbeat maps to connection, any operation starting with /v1/sms to delivery,
   * anything else to action; for example /v1/sms/send gives delivery.
   */
  void markApiError(CloudApi.ApiError error) {
    recordError(error.getMessage(),
        "/v1/heartbeat".equals(error.operation) ? "connection"
        : error.operation.startsWith("/v1/sms") ? "delivery" : "action",
        error.status);
  }
  /**
   * Overwrites any earlier error, so only the latest is kept.
   */
  private void recordError(String msg, String scope, int status) {
    synchronized (ERROR_LOCK) {
      prefs.edit().putString("error_message", msg).putString("error_scope", scope).putLong("error_time", System.currentTimeMillis()).putInt("error_status", status).commit();
    }
  }
  private static void clearError(SharedPreferences.Editor editor) {
    editor.remove("error_message").remove("error_scope").remove("error_time").remove("error_status");
  }
  String getErrorMessage() {
    return prefs.getString("error_message", "");
  }
  long getErrorTime() { return prefs.getLong("error_time", 0); }
  int getErrorStatus() { return prefs.getInt("error_status", 0); }
  /**
   * True for a non-empty message stored without any error_scope key.
   */
  boolean hasLegacyError() {
    return !prefs.contains("error_scope") && !getErrorMessage().isEmpty();
  }
  /**
   * Because only the text of such an error is stored, it is cleared only when it equals one of two
   * string resources in one of the languages tried, each loaded from a copy of the current
   * configuration set to that locale. hasLegacyError is checked again under the lock so an error
   * that recordError writes meanwhile, which carries a scope, is not removed.
   */
  void recoverLegacyConnectionError(Context context, boolean allowed) {
    if (!allowed) return;
    synchronized (ERROR_LOCK) {
      if (!hasLegacyError()) return;
      String stored = getErrorMessage();
      for (String language : L.CODES) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        Resources resources = context.createConfigurationContext(configuration).getResources();
        if (stored.equals(resources.getString(R.string.m_7c0fe1d27e34)) || stored.equals(resources.getString(R.string.m_01e33e5ad27b))) {
          SharedPreferences.Editor editor = prefs.edit();
          clearError(editor);
          editor.commit();
          return;
        }
      }
    }
  }
  /**
   * More than 8 targets throws before anything is written, so the stored list never exceeds 8; a
   * missing targets array throws from getJSONArray, and email_ready defaults to false.
   */
  void recordTargets(JSONObject payload) throws Exception {
    JSONArray targets = payload.getJSONArray("targets");
    if (targets.length() > 8) throw new Exception("too_many_targets");
    prefs.edit().putString("targets", targets.toString()).putBoolean("email_ready", payload.optBoolean("email_ready", false)).commit();
  }
  /**
   * Unparseable stored text yields an empty array instead of throwing.
   */
  JSONArray getTargets() { try { return new JSONArray(prefs.getString("targets", "[]")); } catch (Exception error) { return new JSONArray(); } }
  JSONArray targetIds(String destinationId) { return snapshot(prefs, destinationId); }
  /**
   * Reads the same preferences file from a Context alone, without building an instance and so
   * without running the constructor's migration.
   */
  static JSONArray snapshotTargets(Context context, String destinationId) {
    return snapshot(context.getApplicationContext().getSharedPreferences("bridge_settings", Context.MODE_PRIVATE), destinationId);
  }
  /**
   * Returns only the destination itself when no targets are stored or the stored device id or
   * origin differs, where a missing device id or origin counts as matching. Otherwise it lists the
   * ids of targets whose state is active and enabled is true, possibly none: targets a (active,
   * enabled) and b (paused, enabled) give [a]. Stored text that fails to parse gives an empty
   * array.
   */
  private static JSONArray snapshot(SharedPreferences prefs, String destinationId) {
    JSONArray ids = new JSONArray();
    if (destinationId == null) return ids;
    if (!prefs.contains("targets") ||
        !destinationId.equals(prefs.getString("device_id", destinationId)) ||
        !"https://relay.example".equals(prefs.getString("service_origin", "https://relay.example"))) {
      ids.put(destinationId);
      return ids;
    }
    JSONArray targets;
    try { targets = new JSONArray(prefs.getString("targets", "[]")); } catch (Exception error) { return ids; }
    for (int i = 0; i < targets.length(); i++) {
      JSONObject target = targets.optJSONObject(i);
      if (target != null && "active".equals(target.optString("state")) && target.optBoolean("enabled", false)) ids.put(target.optString("id"));
    }
    return ids;
  }
  boolean isEmailReady() { return prefs.getBoolean("email_ready", false); }
  void setDeliverySummary(String summary) { prefs.edit().putString("delivery_summary", summary).commit(); }
  String getDeliverySummary() { return prefs.getString("delivery_summary", ""); }

  /**
   * Rewrites the version and origin after the wipe so the next constructor does not see an
   * outdated file and delete the outbox database.
   */
  void clear() {
    prefs.edit().clear()
        .putInt("transport_version", 2)
        .putString("service_origin", "https://relay.example")
        .commit();
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // Deleting the key leaves no key for any ciphertext; the clear above has already removed
      // both ciphertexts.
      keyStore.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) {}
  }

  private void encrypt(String label, String clearText) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // The key is created on first encryption; randomized encryption means the cipher picks a fresh
    // IV each time, so the IV is stored beside the ciphertext.
    if (!keyStore.containsAlias(KEY_ALIAS)) {
      KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true).build();
      keyGen.init(spec); keyGen.generateKey();
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(KEY_ALIAS, null));
    // The output includes the GCM tag; both values are Base64 without line breaks, under
    // label_cipher and label_iv.
    prefs.edit().putString(label + "_cipher", Base64.encodeToString(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
        .putString(label + "_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).commit();
  }

  private String decrypt(String label) {
    try {
      String cipherText = prefs.getString(label + "_cipher", null), iv = prefs.getString(label + "_iv", null);
      if (cipherText == null || iv == null) return null;
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Uses a 128-bit tag with the stored IV; a missing key or altered data makes init or doFinal
      // throw, and the method then returns null.
      cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(KEY_ALIAS, null), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception ignored) { return null; }
  }
}
