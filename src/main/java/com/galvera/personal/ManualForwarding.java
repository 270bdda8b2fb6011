/*
 * Checks one stored SMS chosen by the user and queues it for manual forwarding. `read(Context,
 * JSONObject)` loads the row by id, confirms it still matches the request's date and address, and
 * captures a `Snapshot` that includes the current destination and target list. `enqueue` reloads
 * the same row, re-runs every permission, pairing and filter check, and queues it in the `Outbox`
 * only if nothing compared has changed. Each rejection is thrown as a 409 `CloudApi.ApiError`
 * built by `problem`.
 */
package com.galvera.personal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManualForwarding {
    /**
     * Holds one SMS row together with the destination id and the target list as JSON text, all as
     * they were at read time; `enqueue` compares the fields other than id and sim against a fresh
     * read.
     */
    static final class Snapshot {
        final long id;
        final long date;
        final String address;
        final String body;
        final String sim;
        final int subscription;
        final int type;
        final String device, targets;

        Snapshot(long id, long date, String address, String body, String sim,
                 int subscription, int type, String device, String targets) {
            this.id = id; this.date = date; this.address = address; this.body = body;
            this.sim = sim; this.subscription = subscription; this.type = type;
            this.device = device; this.targets = targets;
        }

        /**
         * Parses `targets` again on every call and throws if it is not a JSON array.
         */
        int recipients() throws Exception { return new JSONArray(targets).length(); }
    }

    /**
     * Every rejection in this class is built here, so all of them share status 409 and the same
     * boolean flags.
     */
    private static CloudApi.ApiError problem(String message) {
        return new CloudApi.ApiError(409, message, false, false, false, false, true);
    }

    /**
     * The checks run in a fixed order: SMS read permission first, then the pairing, authorization
     * and hold state, then a non-empty target list. The prefs are returned so the caller can reuse
     * them for the destination id.
     */
    private static BridgePrefs consent(Context context) throws Exception {
        BridgePrefs prefs = new BridgePrefs(context);
        if (context.checkSelfPermission(Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            throw problem(L.f("one_read_permission"));
        }
        if (!prefs.isPaired() || !prefs.isForwardingAuthorized() || prefs.isHeld()) {
            throw problem(L.t(R.string.m_e091680676e6));
        }
        if (prefs.targetIds(prefs.getDestinationId()).length() == 0) {
            throw problem(L.t(R.string.m_a60797542178));
        }
        return prefs;
    }

    static Snapshot read(Context context, JSONObject request) throws Exception {
        long id = request.optLong("id");
        long date = request.optLong("date");
        // `optLong` yields 0 for a missing or non-numeric value, so an absent id or date is
        // rejected here.
        if (id <= 0 || date <= 0) throw problem(L.f("history_forward_changed"));
        Snapshot row = read(context, id);
        // `optString` gives "" when the key is absent, which matches a row whose null address was
        // turned into "".
        if (row.date != date || !row.address.equals(request.optString("address"))) {
            throw problem(L.f("history_forward_changed"));
        }
        return row;
    }

    private static Snapshot read(Context context, long id) throws Exception {
        // Consent is checked again on every read, so a second `read` inside `enqueue` fails if
        // permission or pairing was lost in between.
        BridgePrefs prefs = consent(context);
        try (Cursor cursor = SmsStore.query(context, "_id=?",
                new String[]{Long.toString(id)}, null)) {
            if (cursor == null || !cursor.moveToFirst()
                    || cursor.getLong(cursor.getColumnIndexOrThrow("_id")) != id) {
                throw problem(L.f("history_forward_changed"));
            }
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            String addressValue = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            String bodyValue = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            // Null columns become "", so the later `equals` comparisons cannot throw.
            String address = addressValue == null ? "" : addressValue;
            String body = bodyValue == null ? "" : bodyValue;
            // Only received or sent messages with a non-empty body and a positive date can be
            // forwarded.
            if (body.isEmpty() || date <= 0
                    || (type != Telephony.Sms.MESSAGE_TYPE_INBOX
                    && type != Telephony.Sms.MESSAGE_TYPE_SENT)) {
                throw problem(L.f("history_forward_changed"));
            }
            // `getColumnIndex` returns -1 when the column is absent, and the invalid subscription
            // id is used in that case.
            int subscriptionColumn = cursor.getColumnIndex(Telephony.Sms.SUBSCRIPTION_ID);
            int subscription = subscriptionColumn >= 0 && !cursor.isNull(subscriptionColumn)
                    ? cursor.getInt(subscriptionColumn) : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
            ForwardingRules rules = new ForwardingRules(context);
            // A sensitive sent message is always refused; a sensitive received one passes only
            // when `rules.telegramLogin()` is true.
            if (SmsPrivacy.blocks(address, body)
                    && (type == Telephony.Sms.MESSAGE_TYPE_SENT
                    || !rules.telegramLogin())) {
                throw problem(SmsPrivacy.blocked());
            }
            if (!rules.allows(address, body, subscription)) {
                throw problem(L.t(R.string.filters_blocked));
            }
            String simLabel = SmsReceiver.findSimLabel(context, subscription);
            String deviceId = prefs.getDestinationId();
            // Targets are kept as a string so `enqueue` can compare them by plain string equality.
            String targets = prefs.targetIds(deviceId).toString();
            return new Snapshot(id, date, address, body, simLabel,
                    subscription, type, deviceId, targets);
        }
    }

    /**
     * The result is the current enabled flag, not whether queuing worked; a queuing failure throws
     * instead.
     */
    static boolean enqueue(Context context, Snapshot snapshot) throws Exception {
        Snapshot current = read(context, snapshot.id);
        if (current.date != snapshot.date || current.type != snapshot.type
                || current.subscription != snapshot.subscription
                || !current.address.equals(snapshot.address)
                || !current.body.equals(snapshot.body)
                || !current.device.equals(snapshot.device)
                || !current.targets.equals(snapshot.targets)) {
            throw problem(L.f("history_forward_changed"));
        }
        // An empty address is shown as a localized placeholder, and sent messages get a localized
        // prefix in front of the address.
        String address = current.address.isEmpty()
                ? L.t(R.string.m_6d8e839d9f67) : current.address;
        String sender = current.type == Telephony.Sms.MESSAGE_TYPE_SENT
                ? L.t(R.string.m_a83618f1fb44) + address : address;
        try (Outbox outbox = new Outbox(context)) {
            if (!outbox.enqueueManualSnapshot(sender, current.body, current.date,
                    current.sim, current.subscription, current.device, snapshot.targets)) {
                throw problem(L.t(R.string.filters_blocked));
            }
        }
        return new BridgePrefs(context).isEnabled();
    }
}
