/*
 * Stands in for the relay service https://sms-bridge.example and the release host
 * https://release-host.example: one HTTPS server (com.sun.net.httpserver) on 127.0.0.1:443 that
 * answers both names with the certificate in the PKCS12 keystore that the JVM trusts
 * (-Djavax.net.ssl.trustStore, made by the build as target/stub/keystore.p12, password
 * "changeit"). Every answer comes from its state: the pairing codes it issued, the paired phones
 * with their tokens and targets, what each target received, history requests and the pages posted
 * back.
 *
 * Requests it reads, as the app sends them: /v1/pair {code, device_name}; /v1/pair/consent and
 * /v1/pair/status {pairing_token, confirm}; then with "Authorization: Bearer <device token>":
 * /v1/heartbeat {..., privacy} (the privacy masks each SMS forwarded after it); /v1/targets/list {},
 * telegram {chat_id}, email {address}, confirm {id, code}, change {id, action:
 * enable|disable|remove|rules, rules}; /v1/sms/multi {event_id, sender, body,
 * received_at, sim_label, part_index, part_count, target_ids, format?, subscription_id?, is_otp?};
 * /v1/sms/test {event_id, received_at, target_ids}; /v1/health {} or {preferences};
 * /v1/history/poll {wait_seconds?} (waits at most 2 s); /v1/history/result {request_id, rows,
 * has_more, next?}; /v1/disconnect {}. GET /releases/latest.json and
 * GET /downloads/sms-bridge-1.4.7.apk on the release host. The paired recipient's target id is the
 * device id, so a phone without a stored target list sends to the right target.
 *
 * Operator side (what the recipient and the bot do in Telegram); "the phone" is the one paired last:
 *   start()                               starts the server once per JVM; later calls do nothing
 *   reset()                               forgets every code, phone, target, request and forced answer
 *   pairingCode(recipientId, name)        the bot issues a pairing code for that Telegram user
 *   pause(paused)                         the recipient pauses or resumes delivery
 *   revoke()                              the recipient removes the phone; its token then gets 401
 *   targets()                             the phone's targets as the app gets them
 *   received(targetId)                    the texts that target received, oldest first
 *   emailCode(address)                    the confirmation code mailed to that address
 *   queueHistory(address)                 asks for one address's messages (null: the conversations);
 *                                         returns the request_id
 *   historyResults(requestId)             the pages the phone posted for that request
 *   lastHeartbeat()                       what the phone reported in its last heartbeat
 *   failNextSends(count, status, code)    the next sends answer that HTTP status with {code, error}
 *   answerNextSends(count, status, error) the next sends report every target with that status
 *
 * Robolectric loads this class once per sandbox, so the state is one JSON string among the system
 * properties, guarded by an interned string that every copy shares.
 */
package com.galvera.personal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayStub {
  // A string literal is the same object in every class loader.
  private static final String LOCK = "com.galvera.personal.stubs.RelayStub.lock";
  private static final String STATE = "stub.relay.state", STARTED = "stub.relay.started";
  private static final String VERSION = "1.4.7";
  // Equal to AppRelease.CERTIFICATE.
  private static final String CERTIFICATE = "0f13d1d6203eb5dc52024d9592f92dad2cf5a7dfde23df583816ae27ac34ad09";
  private static final SecureRandom RANDOM = new SecureRandom();

  private RelayStub() {}

  /** A refusal, answered with its status and {code, error} as CloudApi.error reads them. */
  private static final class No extends Exception {
    final int status; final String code;
    No(int status, String code, String error) { super(error); this.status = status; this.code = code; }
  }

  private interface Change<T> { T apply(JSONObject state) throws Exception; }

  public static void start() {
    synchronized (LOCK) {
      if (System.getProperty(STARTED) != null) return;
      try {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub/keystore.p12"))) {
          keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        byte[] apk = apk();
        byte[] latest = new JSONObject().put("schema", 1).put("app_id", "com.galvera.personal")
          .put("version_name", VERSION).put("version_code", 29).put("min_sdk", 26)
          .put("apk_url", "https://release-host.example/downloads/sms-bridge-" + VERSION + ".apk")
          .put("apk_bytes", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
          .put("certificate_sha256", CERTIFICATE)
          .put("notes", new JSONArray().put("Maintenance release.").put("Stability fixes."))
          .toString().getBytes(StandardCharsets.UTF_8);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> serve(exchange, latest, apk));
        // Own threads, so a waiting history poll doesn't hold up other calls.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
          Thread thread = new Thread(task, "relay-stub");
          thread.setDaemon(true);
          return thread;
        }));
        server.start();
      } catch (Exception e) {
        throw new IllegalStateException("relay stand-in did not start", e);
      }
      if (System.getProperty(STATE) == null) reset();
      System.setProperty(STARTED, "true");
    }
  }

  public static void reset() {
    locked(state -> {
      for (String key : new String[] {"codes", "pairings", "devices"}) state.put(key, new JSONObject());
      return state.put("paused", false).put("forced", new JSONArray()).put("current", "");
    });
  }

  public static String pairingCode(String recipientId, String recipientName) {
    return locked(state -> {
      String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
      StringBuilder code = new StringBuilder();
      while (code.length() < 8) code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
      state.getJSONObject("codes").put(code.toString(),
        new JSONObject().put("recipient_id", recipientId).put("recipient_name", recipientName));
      return code.toString();
    });
  }

  public static void pause(boolean paused) { locked(state -> state.put("paused", paused)); }

  public static void revoke() { locked(state -> phone(state).put("revoked", true)); }

  public static JSONArray targets() {
    return locked(state -> listed(phone(state), new JSONObject()).getJSONArray("targets"));
  }

  public static List<String> received(String targetId) {
    return locked(state -> {
      JSONArray texts = phone(state).getJSONObject("inbox").optJSONArray(targetId);
      List<String> list = new ArrayList<>();
      for (int i = 0; texts != null && i < texts.length(); i++) list.add(texts.getString(i));
      return list;
    });
  }

  public static String emailCode(String address) {
    return locked(state -> {
      JSONArray targets = phone(state).getJSONArray("targets");
      for (int i = 0; i < targets.length(); i++) {
        if (address.equalsIgnoreCase(targets.getJSONObject(i).optString("address"))) return targets.getJSONObject(i).getString("code");
      }
      return null;
    });
  }

  public static String queueHistory(String address) {
    return locked(state -> {
      JSONObject phone = phone(state);
      String id = token(16);
      JSONObject request = new JSONObject().put("request_id", id).put("mode", address == null ? "conversations" : "messages")
        .put("direction", "all").put("seen", new JSONArray());
      if (address != null) request.put("address", address);
      phone.getJSONArray("queue").put(request);
      phone.getJSONObject("results").put(id, new JSONArray());
      return id;
    });
  }

  public static JSONArray historyResults(String requestId) {
    return locked(state -> phone(state).getJSONObject("results").optJSONArray(requestId));
  }

  public static JSONObject lastHeartbeat() { return locked(state -> phone(state).optJSONObject("heartbeat")); }

  public static void failNextSends(int count, int status, String code) {
    locked(state -> { for (int i = 0; i < count; i++) state.getJSONArray("forced").put(new JSONObject().put("status", status).put("code", code)); return null; });
  }

  public static void answerNextSends(int count, String status, String error) {
    locked(state -> { for (int i = 0; i < count; i++) state.getJSONArray("forced").put(new JSONObject().put("delivery", status).put("error", error)); return null; });
  }

  private static <T> T locked(Change<T> change) {
    synchronized (LOCK) {
      try {
        JSONObject state = new JSONObject(System.getProperty(STATE, "{}"));
        T result = change.apply(state);
        System.setProperty(STATE, state.toString());
        // Wakes a history poll that waits for a request.
        LOCK.notifyAll();
        return result;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static JSONObject phone(JSONObject state) throws Exception {
    JSONObject phone = state.getJSONObject("devices").optJSONObject(state.getString("current"));
    if (phone == null) throw new IllegalStateException("no phone is paired");
    return phone;
  }

  private static void serve(HttpExchange exchange, byte[] latest, byte[] apk) throws IOException {
    int status = 200;
    String type = "application/json";
    byte[] answer;
    try {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
      String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (host.equals("release-host.example") && method.equals("GET") && path.equals("/releases/latest.json")) {
        answer = latest;
      } else if (host.equals("release-host.example") && method.equals("GET") && path.equals("/downloads/sms-bridge-" + VERSION + ".apk")) {
        answer = apk;
        type = "application/vnd.android.package-archive";
      } else {
        JSONObject result;
        try {
          if (!host.equals("sms-bridge.example") || !method.equals("POST")) throw new No(404, "not_found", "Not found.");
          JSONObject request;
          try { request = new JSONObject(new String(body, StandardCharsets.UTF_8)); }
          catch (JSONException e) { throw new No(400, "bad_request", "The request is not JSON."); }
          result = relay(path, exchange.getRequestHeaders().getFirst("Authorization"), request);
        } catch (No no) {
          status = no.status;
          result = new JSONObject().put("code", no.code).put("error", no.getMessage());
          if (no.code.equals("paused")) result.put("paused", true);
        }
        answer = result.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      status = 500;
      answer = ("{\"code\":\"internal\",\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  private static JSONObject relay(String path, String authorization, JSONObject body) throws Exception {
    synchronized (LOCK) {
      JSONObject state = new JSONObject(System.getProperty(STATE));
      String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
      JSONObject phone = state.getJSONObject("devices").optJSONObject(token);
      if (path.equals("/v1/history/poll") && phone != null && phone.getJSONArray("queue").length() == 0
          && body.optInt("wait_seconds") > 0) {
        LOCK.wait(Math.min(2, body.optInt("wait_seconds")) * 1000L);
        state = new JSONObject(System.getProperty(STATE));
      }
      try {
        return route(state, path, token, body);
      } catch (JSONException e) {
        throw new No(400, "bad_request", "A field is missing or has the wrong type.");
      } finally {
        // Saved after a refusal too: a forced answer is used up.
        System.setProperty(STATE, state.toString());
      }
    }
  }

  private static JSONObject route(JSONObject state, String path, String token, JSONObject body) throws Exception {
    if (path.equals("/v1/pair")) return pair(state, body);
    if (path.equals("/v1/pair/status") || path.equals("/v1/pair/consent")) {
      return consent(state, body, path.endsWith("consent") && body.optBoolean("confirm"));
    }
    JSONObject phone = state.getJSONObject("devices").optJSONObject(token), ok = new JSONObject().put("ok", true);
    if (phone == null || phone.getBoolean("revoked")) {
      throw new No(401, phone == null ? "unauthorized" : "revoked", "This phone is not connected any more.");
    }
    JSONArray targets = phone.getJSONArray("targets");
    switch (path) {
      case "/v1/heartbeat":
        phone.put("heartbeat", body);
        return listed(phone, ok.put("protocol_version", 1).put("paused", state.getBoolean("paused")).put("sms_transport_ready", ready(phone)));
      case "/v1/targets/list":
        return listed(phone, ok);
      case "/v1/targets/telegram":
        long chat = body.getLong("chat_id");
        if (chat == 0) throw new No(400, "invalid_chat", "Enter the chat ID.");
        add(targets, target(token(16), "telegram", "Chat " + chat, "active").put("chat", Long.toString(chat)), "chat");
        return listed(phone, ok);
      case "/v1/targets/email":
        String address = body.getString("address").trim();
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new No(400, "invalid_email", "Enter a valid email address.");
        add(targets, target(token(16), "email", address, "pending").put("address", address)
          .put("code", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000))), "address");
        return listed(phone, ok);
      case "/v1/targets/confirm": {
        JSONObject target = find(targets, body.getString("id"));
        if (!target.getString("state").equals("pending")) throw new No(409, "not_pending", "This recipient is already confirmed.");
        if (!target.getString("code").equals(body.getString("code").trim())) throw new No(422, "invalid_code", "The confirmation code is not right.");
        target.put("state", "active");
        return listed(phone, ok);
      }
      case "/v1/targets/change": {
        JSONObject target = find(targets, body.getString("id"));
        switch (body.getString("action")) {
          case "enable": target.put("enabled", true); break;
          case "disable": target.put("enabled", false); break;
          case "rules": target.put("rules", body.getJSONObject("rules")); break;
          case "remove":
            if (target.getString("id").equals(phone.getString("id"))) {
              throw new No(409, "primary_target", "The paired recipient stays; disconnect the phone instead.");
            }
            for (int i = 0; i < targets.length(); i++) if (targets.getJSONObject(i) == target) targets.remove(i);
            break;
          default: throw new No(400, "invalid_action", "Unknown action.");
        }
        return listed(phone, ok);
      }
      case "/v1/sms/multi":
      case "/v1/sms/test":
        return deliver(state, phone, body, path.endsWith("test"), ok);
      case "/v1/health":
        JSONObject alerts = phone.getJSONObject("alerts"), wanted = body.optJSONObject("preferences");
        for (String key : new String[] {"enabled", "offline", "low_battery", "queue"}) {
          if (wanted != null && wanted.has(key)) alerts.put(key, wanted.getBoolean(key));
        }
        return ok.put("alerts", alerts);
      case "/v1/history/poll":
        ok.put("requests", phone.getJSONArray("queue"));
        phone.put("queue", new JSONArray());
        return ok;
      case "/v1/history/result":
        JSONArray pages = phone.getJSONObject("results").optJSONArray(body.optString("request_id"));
        if (pages == null) throw new No(404, "unknown_request", "Unknown history request.");
        pages.put(body);
        return ok;
      case "/v1/disconnect":
        phone.put("revoked", true);
        return ok;
      default:
        throw new No(404, "not_found", "Not found.");
    }
  }

  private static JSONObject pair(JSONObject state, JSONObject body) throws Exception {
    String code = body.optString("code");
    JSONObject issued = state.getJSONObject("codes").optJSONObject(code);
    if (issued == null) throw new No(404, "invalid_code", "This pairing code is unknown or already used.");
    state.getJSONObject("codes").remove(code);
    String pairing = token(32);
    state.getJSONObject("pairings").put(pairing, issued.put("device_name", body.optString("device_name"))
      .put("expires", System.currentTimeMillis() + 600_000L));
    return new JSONObject().put("pairing_token", pairing).put("recipient_id", issued.getString("recipient_id"))
      .put("recipient_name", issued.getString("recipient_name")).put("expires_in", 600);
  }

  private static JSONObject consent(JSONObject state, JSONObject body, boolean confirm) throws Exception {
    String pairing = body.optString("pairing_token");
    JSONObject issued = state.getJSONObject("pairings").optJSONObject(pairing);
    if (issued == null || issued.getLong("expires") < System.currentTimeMillis()) {
      throw new No(404, "invalid_pairing", "This pairing has expired. Ask the bot for a new code.");
    }
    JSONObject answer = new JSONObject().put("recipient_id", issued.getString("recipient_id"))
      .put("recipient_name", issued.getString("recipient_name"));
    if (!confirm) return answer.put("status", "pending");
    state.getJSONObject("pairings").remove(pairing);
    byte[] secret = new byte[32];
    RANDOM.nextBytes(secret);
    String token = hex(secret), id = token(16);
    JSONObject phone = new JSONObject().put("id", id).put("recipient_id", issued.getString("recipient_id"))
      .put("device_name", issued.getString("device_name")).put("revoked", false)
      .put("targets", new JSONArray().put(target(id, "telegram", issued.getString("recipient_name"), "active")
        .put("chat", issued.getString("recipient_id"))))
      .put("alerts", new JSONObject().put("enabled", false).put("offline", true).put("low_battery", true).put("queue", true))
      .put("inbox", new JSONObject()).put("delivered", new JSONObject()).put("queue", new JSONArray()).put("results", new JSONObject());
    state.getJSONObject("devices").put(token, phone);
    state.put("current", token);
    return answer.put("status", "ready").put("device_token", token).put("device_id", id);
  }

  private static JSONObject target(String id, String kind, String label, String stateName) throws Exception {
    return new JSONObject().put("id", id).put("kind", kind).put("label", label).put("state", stateName)
      .put("enabled", true).put("rules", new JSONObject());
  }

  private static JSONObject view(JSONObject target) throws Exception {
    JSONObject view = new JSONObject();
    for (String key : new String[] {"id", "kind", "label", "state", "enabled", "rules"}) view.put(key, target.get(key));
    return view;
  }

  private static JSONObject listed(JSONObject phone, JSONObject answer) throws Exception {
    JSONArray targets = phone.getJSONArray("targets"), views = new JSONArray();
    for (int i = 0; i < targets.length(); i++) views.put(view(targets.getJSONObject(i)));
    // The stand-in can always send mail.
    return answer.put("targets", views).put("email_ready", true);
  }

  /** Ready to carry SMS while some target is usable. */
  private static boolean ready(JSONObject phone) throws Exception {
    JSONArray targets = phone.getJSONArray("targets");
    for (int i = 0; i < targets.length(); i++) if (usable(targets.getJSONObject(i))) return true;
    return false;
  }

  /** Active (confirmed) and enabled. */
  private static boolean usable(JSONObject target) throws Exception {
    return target.getString("state").equals("active") && target.getBoolean("enabled");
  }

  private static void add(JSONArray targets, JSONObject target, String key) throws Exception {
    for (int i = 0; i < targets.length(); i++) {
      if (target.getString(key).equalsIgnoreCase(targets.getJSONObject(i).optString(key))) throw new No(409, "target_exists", "This recipient is already on the list.");
    }
    if (targets.length() >= 8) throw new No(409, "target_limit", "A phone can have at most 8 recipients.");
    targets.put(target);
  }

  /** The target with that id, or null. */
  private static JSONObject lookup(JSONArray targets, String id) throws Exception {
    for (int i = 0; i < targets.length(); i++) if (targets.getJSONObject(i).getString("id").equals(id)) return targets.getJSONObject(i);
    return null;
  }

  private static JSONObject find(JSONArray targets, String id) throws Exception {
    JSONObject target = lookup(targets, id);
    if (target == null) throw new No(404, "unknown_target", "This recipient is not on the list.");
    return target;
  }

  private static JSONObject deliver(JSONObject state, JSONObject phone, JSONObject body, boolean test, JSONObject ok) throws Exception {
    if (state.getBoolean("paused")) throw new No(409, "paused", "Delivery is paused by the recipient.");
    JSONObject forced = (JSONObject) state.getJSONArray("forced").remove(0);
    if (forced != null && forced.has("status")) throw new No(forced.getInt("status"), forced.getString("code"), "Forced answer " + forced.getInt("status") + ".");
    JSONArray ids = body.getJSONArray("target_ids"), deliveries = new JSONArray();
    String sender = test ? "" : body.getString("sender");
    String text = test ? "Test message from SMS Bridge on " + phone.getString("device_name") + "." : body.getString("body");
    // No SIM for a test message, so its SIM rule is not applied.
    Integer sim = test ? null : body.optInt("subscription_id", -1);
    // The phone's privacy masks the text once; each recipient's redact comes after it.
    String masked = test ? text : masked(phone.optJSONObject("heartbeat"), text);
    boolean complete = true;
    for (int i = 0; i < ids.length(); i++) {
      String id = ids.getString(i), status, error = null;
      JSONObject target = lookup(phone.getJSONArray("targets"), id), delivery = new JSONObject().put("target_id", id);
      if (target != null) delivery.put("kind", target.get("kind")).put("label", target.get("label"));
      if (forced != null) {
        status = forced.getString("delivery");
        error = forced.optString("error", null);
      } else if (target == null || !usable(target)) {
        status = "cancelled";
        error = "target_unavailable";
      } else if (excluded(target.getJSONObject("rules"), sender, text, body.optBoolean("is_otp"), sim)) {
        status = "cancelled";
        error = "filtered_by_rules";
      } else {
        status = "sent";
        // A retried event reaches each target once.
        String key = body.getString("event_id") + "/" + id;
        if (!phone.getJSONObject("delivered").has(key)) {
          phone.getJSONObject("delivered").put(key, true);
          JSONObject inbox = phone.getJSONObject("inbox");
          if (!inbox.has(id)) inbox.put(id, new JSONArray());
          inbox.getJSONArray(id).put(test ? text : format(body, phone.getString("device_name"),
            redact(target.getJSONObject("rules").optJSONObject("redact"), masked)));
        }
      }
      if (status.equals("sending") || status.equals("pending") || status.equals("retryable")) complete = false;
      deliveries.put(delivery.put("status", status).put("error", error));
    }
    return ok.put("complete", complete).put("retry_after", 30).put("deliveries", deliveries);
  }

  private static boolean excluded(JSONObject rules, String sender, String text, boolean otp, Integer sim) {
    String type = rules.optString("type", "all");
    if (type.equals("ordinary") && otp || type.equals("otp") && !otp) return true;
    JSONArray sims = rules.optJSONArray("sims");
    if (sim != null && sims != null && sims.length() > 0) {
      boolean listed = false;
      for (int i = 0; i < sims.length(); i++) listed |= sims.optInt(i) == sim;
      if (sim < 0 ? !rules.optBoolean("unknown_sim") : !listed) return true;
    }
    JSONArray senders = rules.optJSONArray("senders"), contains = rules.optJSONArray("contains");
    return senders != null && senders.length() > 0 && !matches(senders, sender)
      || matches(rules.optJSONArray("exclude_senders"), sender)
      || contains != null && contains.length() > 0 && !matches(contains, text)
      || matches(rules.optJSONArray("excludes"), text);
  }

  /** Whether the value holds any of the entries, ignoring case. */
  private static boolean matches(JSONArray entries, String value) {
    for (int i = 0; entries != null && i < entries.length(); i++) {
      String entry = entries.optString(i).toLowerCase(Locale.ROOT);
      if (!entry.isEmpty() && value.toLowerCase(Locale.ROOT).contains(entry)) return true;
    }
    return false;
  }

  /** The phone's privacy settings from its last heartbeat, with the marks its Masking preview shows. */
  private static String masked(JSONObject heartbeat, String text) {
    JSONObject privacy = heartbeat == null ? null : heartbeat.optJSONObject("privacy");
    if (privacy == null) return text;
    if (privacy.optBoolean("phone")) {
      // Runs of 7 digits or more, as the preview masks them.
      Matcher phone = Pattern.compile("(?<![\\p{L}\\p{N}])\\+?\\d(?:[\\d ()-]{5,}\\d)(?![\\p{L}\\p{N}])").matcher(text);
      StringBuffer out = new StringBuffer();
      while (phone.find()) phone.appendReplacement(out, Matcher.quoteReplacement(phone.group().replaceAll("\\D", "").length() >= 7 ? "[phone]" : phone.group()));
      text = phone.appendTail(out).toString();
    }
    if (privacy.optBoolean("email")) text = text.replaceAll("(?i)[A-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Z0-9-]+(?:\\.[A-Z0-9-]+)+", "[email]");
    if (privacy.optBoolean("otp")) text = text.replaceAll("(?<![\\p{L}\\p{N}])\\p{Nd}{3,8}(?![\\p{L}\\p{N}])", "[•••]");
    JSONArray terms = privacy.optJSONArray("terms");
    for (int i = 0; terms != null && i < terms.length(); i++) {
      if (!terms.optString(i).isEmpty()) text = Pattern.compile(Pattern.quote(terms.optString(i)), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
          .matcher(text).replaceAll(Matcher.quoteReplacement("[•••]"));
    }
    return text;
  }

  private static String redact(JSONObject redact, String text) {
    if (redact == null) return text;
    if (redact.optBoolean("email")) text = text.replaceAll("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", "***");
    if (redact.optBoolean("phone")) text = text.replaceAll("\\+?[0-9][0-9 ()-]{6,}[0-9]", "***");
    if (redact.optBoolean("otp")) text = text.replaceAll("\\b[0-9]{4,8}\\b", "***");
    JSONArray terms = redact.optJSONArray("terms");
    for (int i = 0; terms != null && i < terms.length(); i++) {
      if (!terms.optString(i).isEmpty()) text = text.replaceAll("(?i)" + Pattern.quote(terms.optString(i)), "***");
    }
    return text;
  }

  /** The message as the recipient sees it, laid out by the app's format settings. */
  private static String format(JSONObject message, String device, String text) throws Exception {
    JSONObject format = message.optJSONObject("format");
    if (format == null) format = new JSONObject();
    String style = format.optString("style", "full");
    if (message.optInt("part_count", 1) > 1) text = "(" + message.getInt("part_index") + "/" + message.getInt("part_count") + ") " + text;
    if (style.equals("body")) return text;
    List<String> lines = new ArrayList<>();
    if (format.optBoolean("device", true)) lines.add("SMS · " + device);
    if (format.optBoolean("sender", true)) lines.add("From: " + message.getString("sender"));
    if (format.optBoolean("time", true)) lines.add("Time: " + Instant.ofEpochMilli(message.getLong("received_at")));
    if (format.optBoolean("sim", true)) lines.add("SIM: " + message.optString("sim_label"));
    return lines.isEmpty() ? text : String.join(style.equals("compact") ? " · " : "\n", lines) + "\n\n" + text;
  }

  /** A small unsigned archive with the release's manifest, made at start-up. */
  private static byte[] apk() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.setLevel(0);
      String[][] entries = {
        {"AndroidManifest.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
          + "    package=\"com.galvera.personal\" android:versionCode=\"29\" android:versionName=\"" + VERSION + "\">\n"
          + "  <uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"35\"/>\n"
          + "  <application android:label=\"SMS Bridge\"/>\n</manifest>\n"},
        {"assets/release.txt", "SMS Bridge " + VERSION + " (version code 29, minimum SDK 26)\n\n"
          + "What's new\n- Maintenance release.\n- Stability fixes.\n\n"
          + "This archive stands in for the release build on the stand-in release host. Its size and\n"
          + "SHA-256 are the ones latest.json gives, so the app's download and hash checks run on it.\n"
          + "It is not signed and its manifest is plain text, so the package and certificate checks\n"
          + "refuse it.\n"}};
      for (String[] entry : entries) {
        ZipEntry item = new ZipEntry(entry[0]);
        item.setTime(0);
        zip.putNextEntry(item);
        zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private static String token(int size) {
    byte[] bytes = new byte[size];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b & 255));
    return text.toString();
  }
}
