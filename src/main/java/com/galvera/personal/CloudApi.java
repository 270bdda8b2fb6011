/*
 * Wraps the bridge server's JSON-over-HTTPS API for pairing, heartbeats, SMS forwarding, target
 * lists, test deliveries and history polling. Each call builds a JSONObject and passes it to post.
 * Except on pairing paths, post adds a bearer token; it also caps the reply size and turns non-2xx
 * replies into an ApiError through error. Calls that write server replies into BridgePrefs
 * (heartbeat, targets, testDelivery) first read the device token and destination id. After each
 * request they call unchanged, so a pairing that was replaced meanwhile is not overwritten. Every
 * request is logged with its path, status and elapsed time, whether or not it fails.
 */
package com.galvera.personal;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudApi {
  static final String ORIGIN = "https://sms-bridge.example";
  static final String BOT_URL = "https://t.me/example_bot";

  private CloudApi() {}

  /**
   * Null is treated as empty, which then fails the pattern. Example: " ab-cd efgh " trims and
   * upper-cases to "AB-CD EFGH", then loses the dash and space to give "ABCDEFGH", which is
   * returned; "ABCD-EFG1" becomes "ABCDEFG1" and yields null.
   */
  static String normalizeCode(String raw) {
    if (raw == null) raw = "";
    String normalized = raw.trim().toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
    // The character class leaves out I, O, 0 and 1, and the result must be exactly eight
    // characters.
    return normalized.matches("[A-HJ-NP-Z2-9]{8}") ? normalized : null;
  }

  static JSONObject begin(String rawCode) throws Exception {
    String code = normalizeCode(rawCode);
    // A bad code fails locally with status 400 and no retry, before any network call.
    if (code == null) throw new ApiError(400, L.t(R.string.m_3a21f03240c0), false, false, false, false, false);
    String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    // The null token is accepted because post treats "/v1/pair" as a bootstrap path and skips the
    // token check.
    return post("/v1/pair", new JSONObject().put("code", code).put("device_name", deviceName), null);
  }

  static JSONObject pair(String pairingToken, boolean confirmed) throws Exception {
    // Both endpoints lie under "/v1/pair/", so only the pairing token in the body identifies the
    // caller.
    return post(confirmed ? "/v1/pair/consent" : "/v1/pair/status",
      new JSONObject().put("pairing_token", pairingToken).put("confirm", confirmed), null);
  }

  static JSONObject heartbeat(Context context, BridgePrefs prefs) throws Exception {
    String token = prefs.getDeviceToken();
    String boundDestination = prefs.getDestinationId();
    // The value -1 means unknown, and battery is sent only when it lies in 0..100, so odd readings
    // leave the field out.
    int battery = -1;
    BatteryManager manager = context.getSystemService(BatteryManager.class);
    if (manager != null) battery = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    ForwardingRules rules = new ForwardingRules(context);
    long ruleRevision = rules.revision();
    // While history is dirty the heartbeat reports history as disabled, and historyCleared runs
    // only after the server has accepted the heartbeat, using the revision read before the
    // request.
    boolean historyReset = rules.historyDirty();
    JSONObject body = new JSONObject().put("app_version", BuildConfig.VERSION_NAME)
      .put("history_enabled", !historyReset && RemoteHistory.enabled(context, prefs))
      .put("replies_enabled", false)
      .put("diagnostics", DeviceHealth.capture(context, prefs))
      .put("privacy", new PrivacySettings(context).json());
    if (battery >= 0 && battery <= 100) body.put("battery", battery);
    JSONObject response = post("/v1/heartbeat", body, token);
    // Runs before any write to prefs, so if the pairing changed during the request nothing from
    // this reply is recorded.
    unchanged(prefs, token, boundDestination);
    // A missing "ok" or any protocol_version other than 1 is treated as a retryable 503.
    if (!response.optBoolean("ok", false) || response.optInt("protocol_version", 0) != 1) {
      throw new ApiError(503, L.t(R.string.m_88f5f35a6ca5), true, false, false, false, false);
    }
    // A missing "paused" counts as paused, and a missing "sms_transport_ready" as not ready.
    prefs.recordHeartbeat(response.optBoolean("paused", true), response.optBoolean("sms_transport_ready", false));
    if (response.has("targets")) prefs.recordTargets(response);
    // The Outbox is closed by try-with-resources; a RuntimeException from it is dropped so the
    // heartbeat still returns its response.
    if (prefs.hasLegacyError()) {
      try (Outbox outbox = new Outbox(context)) {
        prefs.recoverLegacyConnectionError(context, outbox.count() == 0);
      } catch (RuntimeException ignored) {}
    }
    if (historyReset) rules.historyCleared(ruleRevision);
    return response;
  }

  static JSONObject send(String token, Outbox.Item item) throws Exception {
    JSONObject body = new JSONObject().put("event_id", item.eventId).put("sender", item.sender)
      .put("body", item.body).put("received_at", item.receivedAt)
      .put("sim_label", item.simLabel).put("part_index", item.partIndex)
      .put("part_count", item.partCount).put("target_ids", new JSONArray(item.targetIds));
    // "format" is sent only when non-empty, and "subscription_id" and "is_otp" only for items with
    // protocol 3 or higher.
    if (!item.format.isEmpty()) body.put("format", new JSONObject(item.format));
    if (item.protocol >= 3) body.put("subscription_id", item.subscriptionId).put("is_otp", item.possibleOtp);
    if (item.telegramLogin()) body.put("telegram_login", true);
    // The token comes from the caller and unchanged is not checked here, since nothing is written
    // to prefs.
    JSONObject response = post("/v1/sms/multi", body, token);
    if (!response.optBoolean("ok", false)) {
      throw new ApiError(503, L.t(R.string.m_d2198d30d040), true, false, false, false, false);
    }
    return response;
  }

  static JSONObject targets(BridgePrefs prefs, String operation, JSONObject extra) throws Exception {
    String token = prefs.getDeviceToken();
    String boundDestination = prefs.getDestinationId();
    JSONObject response = post("/v1/targets/" + operation, extra, token);
    unchanged(prefs, token, boundDestination);
    // The reply is refused when "ok" is missing or false; this plain Exception is thrown outside
    // post, so it is not an ApiError.
    if (!response.optBoolean("ok", false)) throw new Exception("targets_protocol");
    prefs.recordTargets(response);
    return response;
  }

  static DeliveryReport testDelivery(BridgePrefs prefs) throws Exception {
    String token = prefs.getDeviceToken();
    String boundDestination = prefs.getDestinationId();
    // Refreshes the stored targets first, so targetIds below reads the list just returned by the
    // server.
    targets(prefs, "list", new JSONObject());
    unchanged(prefs, token, boundDestination);
    JSONArray targetIds = prefs.targetIds(boundDestination);
    // Returns null when the bound destination has no targets, and nothing is sent.
    if (targetIds.length() == 0) return null;
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    // 32 random bytes encode to 43 URL-safe characters, because padding and line wraps are turned
    // off.
    String eventId = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    JSONObject response = post("/v1/sms/test", new JSONObject()
      .put("event_id", eventId).put("received_at", System.currentTimeMillis()).put("target_ids", targetIds), token);
    unchanged(prefs, token, boundDestination);
    return DeliveryReport.parse(response, targetIds.toString());
  }

  // Fails when the pairing was replaced or removed while a request was running.
  private static void unchanged(BridgePrefs prefs, String token, String destinationId) throws ApiError {
    // A null token or destination also fails, so these calls need an existing pairing.
    if (token == null || destinationId == null || !token.equals(prefs.getDeviceToken()) || !destinationId.equals(prefs.getDestinationId())) {
      throw new ApiError(409, L.t(R.string.m_ddf5de4eb542), false, false, false, false, false);
    }
  }

  static void revoke(BridgePrefs prefs) throws Exception {
    // The reply is discarded; failures still reach the caller as ApiError.
    post("/v1/disconnect", new JSONObject(), prefs.getDeviceToken());
  }

  static JSONObject health(BridgePrefs prefs, JSONObject body) throws Exception {
    return post("/v1/health", body, prefs.getDeviceToken());
  }

  static JSONObject historyPoll(String token) throws Exception {
    return post("/v1/history/poll", new JSONObject(), token);
  }

  static JSONObject historyPoll(String token, int waitSeconds) throws Exception {
    // Same endpoint, with "wait_seconds" in the body; the 30-second read timeout in post limits
    // how long any reply can take.
    return post("/v1/history/poll", new JSONObject().put("wait_seconds", waitSeconds), token);
  }

  static JSONObject historyResult(String token, JSONObject body) throws Exception {
    return post("/v1/history/result", body, token);
  }

  private static JSONObject post(String path, JSONObject body, String token) throws Exception {
    long started = SystemClock.elapsedRealtime();
    int status = 0;
    Exception failure = null;
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
      // With redirects off, a 3xx reply is treated like any other non-2xx status and goes to
      // error.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(30_000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Language", L.locale().toLanguageTag());
      boolean bootstrap = path.equals("/v1/pair") || path.startsWith("/v1/pair/");
      if (!bootstrap) {
        // Any token other than 64 lowercase hex characters fails as a 401 marked revoked, before
        // anything is sent; the catch below still tags it with the path and logs it.
        if (token == null || !token.matches("[a-f0-9]{64}")) throw new ApiError(401, L.t(R.string.m_cfb4a9dc4074), false, true, false, false, false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      // The fixed length lets the body stream without buffering and sets Content-Length to the
      // UTF-8 byte count.
      connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      status = connection.getResponseCode();
      // Non-2xx replies are read from the error stream, which may be null; the body then stays
      // empty.
      try (InputStream input = status >= 200 && status < 300
          ? connection.getInputStream() : connection.getErrorStream()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        if (input != null) {
          for (int read = input.read(chunk); read != -1; read = input.read(chunk)) {
            // The size is checked before each write, so up to 65,536 bytes are accepted and one
            // more throws, which the outer catch turns into a status 0 retryable error.
            if (bytes.size() + read > 64 * 1024) throw new IOException("response_size");
            bytes.write(chunk, 0, read);
          }
        }
        JSONObject response;
        try {
          // An empty or malformed body becomes an empty object, so error falls back to messages
          // chosen by status.
          response = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception ignored) {
          response = new JSONObject();
        }
        if (status < 200 || status >= 300) throw error(status, response);
        return response;
      }
    } catch (ApiError error) {
      failure = error;
      throw error.at(path);
    } catch (Exception problem) {
      failure = problem;
      // Timeouts, I/O errors and the size cap all become status 0 and retryable; the log still
      // gets the HTTP status if one was read.
      throw new ApiError(0, L.t(R.string.m_01e33e5ad27b), true, false, false, false, false).at(path);
    } finally {
      // Runs on every path, so the connection is released and each attempt is logged exactly once.
      if (connection != null) connection.disconnect();
      DiagnosticLog.api(path, status, SystemClock.elapsedRealtime() - started, failure);
    }
  }

  /**
   * Flags in the body take priority over status when the message is chosen. Example: 429 with code
   * "delivery_busy" gives the 429 message, retryable and not terminal; 409 with "event_conflict"
   * and an "error" text of 1 to 300 characters shows that text and is terminal.
   */
  static ApiError error(int status, JSONObject body) {
    boolean incidentLockdown = body.optBoolean("incident_lockdown", false);
    boolean paused = body.optBoolean("paused", false);
    String code = body.optString("code", "");
    boolean deliveryUnknown = code.equals("delivery_unknown");
    boolean sensitiveBlocked = code.equals("sensitive_message");
    String message;
    if (incidentLockdown) message = L.t(R.string.m_62d23f431aa1);
    else if (deliveryUnknown) message = L.t(R.string.m_615d88058d00);
    else if (sensitiveBlocked) message = SmsPrivacy.blocked();
    else if (paused) message = L.t(R.string.m_dc636832451f);
    else if (code.equals("delivery_failed")) message = L.t(R.string.m_211399f0b3e8);
    else if (status == 401 || status == 403) message = L.t(R.string.m_a7d5639d6328);
    else if (status == 400) message = L.t(R.string.m_fff0ef5d00fc);
    else if (status == 429) message = L.t(R.string.m_fdb614e78ab8);
    else message = L.t(code.equals("sms_disabled") ? R.string.m_154fc305cab8 : R.string.m_7c0fe1d27e34);
    // The server's own text is shown only for these statuses or codes, and only when no lockdown,
    // pause, unknown delivery or sensitive block applies.
    if (!incidentLockdown && !paused && !deliveryUnknown && !sensitiveBlocked
        && (status == 400 || status == 404 || status == 409 || status == 422 || code.equals("email_not_configured"))) {
      String description = body.optString("error", "");
      if (!description.isEmpty() && description.length() <= 300) message = description;
    }
    // Lockdown, pause, unknown delivery and sensitive block are never retryable, even with a 5xx
    // status.
    boolean retryable = !incidentLockdown && !paused && !deliveryUnknown && !sensitiveBlocked
      && (status == 0 || status == 429 || status >= 500 || code.equals("delivery_busy"));
    boolean revoked = status == 401 || status == 403;
    boolean terminal = deliveryUnknown || sensitiveBlocked || code.equals("delivery_failed")
      || code.equals("event_conflict") || status == 400 || status == 413
      || status == 415 || status == 422;
    return new ApiError(status, message, retryable, revoked, incidentLockdown, paused, terminal);
  }

  static final class ApiError extends Exception {
    final int status;
    final boolean retryable;
    final boolean revoked;
    /**
     * Filled from the incident_lockdown flag in error.
     */
    final boolean held;
    final boolean paused;
    final boolean terminal;
    /**
     * Filled by at with the request path; it stays empty for errors thrown outside post.
     */
    String operation = "";

    ApiError(int status, String message, boolean retryable, boolean revoked, boolean held, boolean paused, boolean terminal) {
      super(message); this.status = status; this.retryable = retryable; this.revoked = revoked; this.held = held; this.paused = paused; this.terminal = terminal;
    }

    /**
     * Returns the same instance so callers can write "throw e.at(path)".
     */
    ApiError at(String value) { operation = value; return this; }
  }
}
