package com.galvera.personal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the phone's SMS store one page at a time, newest first, for the dialogs screen and for the
 * relay's history requests.
 */
final class RemoteHistory {
  private static final int PAGE = 50;

  private RemoteHistory() {}

  static boolean enabled(Context context, BridgePrefs prefs) {
    return prefs.isPaired() && prefs.isHistoryEnabled() && !prefs.isHeld()
        && context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
  }

  /** Rows exactly as stored: no filters and no masking. */
  static JSONObject readLocal(Context context, JSONObject request) throws Exception {
    return read(context, request, null, null);
  }

  /** The manual run: an immediate poll. */
  static void process(Context context, BridgePrefs prefs) throws Exception {
    String token = prefs.getDeviceToken();
    answer(context, token, CloudApi.historyPoll(token));
  }

  static void process(Context context, BridgePrefs prefs, int waitSeconds, BooleanSupplier stop) throws Exception {
    String token = prefs.getDeviceToken();
    // The poll takes the requests off the relay, so the stop is checked before it: requests once
    // taken are all answered.
    if (stop.getAsBoolean()) return;
    answer(context, token, CloudApi.historyPoll(token, waitSeconds));
  }

  /** The relay gets only rows the forwarding filters allow, with bodies masked. */
  private static void answer(Context context, String token, JSONObject poll) throws Exception {
    JSONArray requests = poll.optJSONArray("requests");
    if (requests == null || requests.length() == 0) return;
    ForwardingRules rules = new ForwardingRules(context);
    JSONObject privacy = new PrivacySettings(context).json();
    for (int index = 0; index < requests.length(); index++) {
      JSONObject request = requests.getJSONObject(index);
      CloudApi.historyResult(token, read(context, request, rules, privacy)
          .put("request_id", request.get("request_id")));
    }
  }

  /**
   * Conversations mode keeps the newest row of each address not in "seen"; messages mode keeps
   * every row of one address. The before_date/before_id cursor keeps only rows older than that
   * row. With rules, refused rows are skipped before the page is counted.
   */
  private static JSONObject read(Context context, JSONObject request, ForwardingRules rules,
                                 JSONObject privacy) throws Exception {
    if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("read_sms");
    }
    String inbox = Integer.toString(Telephony.Sms.MESSAGE_TYPE_INBOX);
    String sent = Integer.toString(Telephony.Sms.MESSAGE_TYPE_SENT);
    StringBuilder selection = new StringBuilder();
    List<String> args = new ArrayList<>();
    switch (request.optString("direction", "all")) {
      case "in": selection.append("type=?"); args.add(inbox); break;
      case "out": selection.append("type=?"); args.add(sent); break;
      case "all": selection.append("(type=? OR type=?)"); args.add(inbox); args.add(sent); break;
      default: throw new IllegalArgumentException("history_direction");
    }
    boolean thread = "messages".equals(request.optString("mode"));
    if (thread) {
      selection.append(" AND address=?");
      args.add(request.getString("address"));
    }
    long beforeDate = request.optLong("before_date");
    if (beforeDate > 0) {
      selection.append(" AND (date<? OR (date=? AND _id<?))");
      args.add(Long.toString(beforeDate));
      args.add(Long.toString(beforeDate));
      args.add(Long.toString(request.optLong("before_id")));
    }
    Set<String> seen = new HashSet<>();
    JSONArray listed = request.optJSONArray("seen");
    if (listed != null) for (int index = 0; index < listed.length(); index++) seen.add(listed.optString(index));
    JSONArray rows = new JSONArray();
    boolean more = false;
    try (Cursor cursor = SmsStore.query(context, selection.toString(), args.toArray(new String[0]),
        "date DESC,_id DESC")) {
      if (cursor == null) throw new IllegalStateException("SMS provider unavailable");
      int subscriptionColumn = cursor.getColumnIndex(Telephony.Sms.SUBSCRIPTION_ID);
      while (cursor.moveToNext()) {
        String addressValue = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
        String address = addressValue == null ? "" : addressValue;
        if (!thread && seen.contains(address)) continue;
        String bodyValue = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
        String body = bodyValue == null ? "" : bodyValue;
        int subscription = subscriptionColumn >= 0 && !cursor.isNull(subscriptionColumn)
            ? cursor.getInt(subscriptionColumn) : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        if (rules != null && (SmsPrivacy.blocks(address, body) || !rules.allows(address, body, subscription))) continue;
        // One row past the page only tells that more exist.
        if (rows.length() == PAGE) { more = true; break; }
        if (!thread) seen.add(address);
        boolean outgoing = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE))
            == Telephony.Sms.MESSAGE_TYPE_SENT;
        rows.put(new JSONObject()
            .put("id", cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)))
            .put("date", cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)))
            .put("address", address)
            .put("body", privacy == null ? body : PrivacySettings.mask(body, privacy))
            .put("direction", outgoing ? "out" : "in")
            .put("sim", SmsReceiver.findSimLabel(context, subscription)));
      }
    }
    JSONObject result = new JSONObject().put("rows", rows).put("has_more", more);
    if (more) {
      JSONObject last = rows.getJSONObject(rows.length() - 1);
      result.put("next", new JSONObject().put("date", last.getLong("date")).put("id", last.getLong("id")));
    }
    return result;
  }
}
