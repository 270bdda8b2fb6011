package com.galvera.personal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SubscriptionManager;
import android.text.format.DateUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

final class Outbox extends SQLiteOpenHelper {
    private static final int BODY_PART_LIMIT = 3_000;
    private final Context context;

    static final class Item {
        final long id; final String sender, body, simLabel, destinationId, eventId,
                targetIds, format; final long receivedAt;
        final int partIndex, partCount, subscriptionId; final boolean possibleOtp;
        int protocol = 2;
        String telegramLoginConsent = "";
        Item(long id, String sender, String body, long receivedAt, String simLabel,
             String destinationId, int partIndex, int partCount, String eventId,
             String targetIds, int subscriptionId, boolean possibleOtp, String format) {
            this.id = id; this.sender = sender; this.body = body; this.receivedAt = receivedAt;
            this.simLabel = simLabel; this.destinationId = destinationId; this.partIndex = partIndex;
            this.partCount = partCount; this.eventId = eventId; this.targetIds = targetIds;
            this.subscriptionId = subscriptionId; this.possibleOtp = possibleOtp;
            this.format = format;
        }

        boolean telegramLogin() { return !telegramLoginConsent.isEmpty(); }

        Item(long id, String sender, String body, long receivedAt, String simLabel,
             String destinationId, int partIndex, int partCount, String eventId, String targetIds) {
            this(id, sender, body, receivedAt, simLabel, destinationId, partIndex, partCount,
                    eventId, targetIds, SubscriptionManager.INVALID_SUBSCRIPTION_ID,
                    OtpClassifier.possible(sender, body), "");
        }
    }

    Outbox(Context context) {
        super(context.getApplicationContext(), "sms_outbox.db", null, 5);
        this.context = context.getApplicationContext();
    }

    @Override public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try (Cursor cursor = db.rawQuery("PRAGMA secure_delete=ON", null)) { cursor.moveToFirst(); }
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "dedup_key TEXT NOT NULL UNIQUE,sender TEXT NOT NULL,body TEXT NOT NULL,"
                + "received_at INTEGER NOT NULL,sim_label TEXT NOT NULL,destination_id TEXT NOT NULL,"
                + "part_index INTEGER NOT NULL,part_count INTEGER NOT NULL,"
                + "targets_json TEXT NOT NULL DEFAULT '[]',next_attempt INTEGER NOT NULL DEFAULT 0,"
                + "review INTEGER NOT NULL DEFAULT 0,summary TEXT NOT NULL DEFAULT '',"
                + "subscription_id INTEGER NOT NULL DEFAULT -1,is_otp INTEGER NOT NULL DEFAULT 0,"
                + "format_json TEXT NOT NULL DEFAULT '',protocol INTEGER NOT NULL DEFAULT 3,"
                + "telegram_login_consent TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE seen (dedup_key TEXT PRIMARY KEY, created_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX seen_created_at ON seen(created_at)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5)
            db.execSQL("ALTER TABLE outbox ADD COLUMN telegram_login_consent TEXT NOT NULL DEFAULT ''");
        if (oldVersion < 4)
            db.execSQL("ALTER TABLE outbox ADD COLUMN protocol INTEGER NOT NULL DEFAULT 2");
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN targets_json TEXT NOT NULL DEFAULT '[]'");
            db.execSQL("ALTER TABLE outbox ADD COLUMN next_attempt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE outbox ADD COLUMN review INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE outbox ADD COLUMN summary TEXT NOT NULL DEFAULT ''");
            db.execSQL("UPDATE outbox SET targets_json='[\"' || destination_id || '\"]'");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN subscription_id INTEGER NOT NULL DEFAULT "
                    + SubscriptionManager.INVALID_SUBSCRIPTION_ID);
            db.execSQL("ALTER TABLE outbox ADD COLUMN is_otp INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE outbox ADD COLUMN format_json TEXT NOT NULL DEFAULT ''");
            Set<String> otpGroups = new HashSet<>();
            try (Cursor rows = db.rawQuery("SELECT dedup_key,sender,body FROM outbox", null)) {
                while (rows.moveToNext()) {
                    if (OtpClassifier.possible(rows.getString(1), rows.getString(2)))
                        otpGroups.add(group(rows.getString(0)));
                }
            }
            try (Cursor rows = db.rawQuery("SELECT id,dedup_key FROM outbox", null)) {
                while (rows.moveToNext()) {
                    if (otpGroups.contains(group(rows.getString(1)))) {
                        ContentValues update = new ContentValues();
                        update.put("is_otp", 1);
                        db.update("outbox", update, "id=?", new String[]{rows.getString(0)});
                    }
                }
            }
        }
    }

    private static String group(String eventKey) {
        int separator = eventKey.lastIndexOf(':');
        return separator < 0 ? eventKey : eventKey.substring(0, separator);
    }

    boolean enqueue(String sender, String body, long receivedAt, String simLabel,
                    int subscriptionId, String destinationId) {
        return enqueueInternal(sender, body, receivedAt, simLabel, subscriptionId, destinationId, false);
    }

    boolean enqueueManual(String sender, String body, long receivedAt,
                          String simLabel, String destinationId) {
        return enqueueManual(sender, body, receivedAt, simLabel,
                SubscriptionManager.INVALID_SUBSCRIPTION_ID, destinationId);
    }

    boolean enqueueManual(String sender, String body, long receivedAt, String simLabel,
                          int subscriptionId, String destinationId) {
        return enqueueInternal(sender, body, receivedAt, simLabel, subscriptionId,
                destinationId, true);
    }

    boolean enqueueManualSnapshot(String sender, String body, long receivedAt, String simLabel,
                                  int subscriptionId, String destinationId, String confirmedTargets) {
        return enqueueInternal(sender, body, receivedAt, simLabel, subscriptionId, destinationId,
                true, confirmedTargets);
    }

    private boolean enqueueInternal(String sender, String body, long receivedAt, String simLabel,
                                    int subscriptionId, String destinationId, boolean manual) {
        return enqueueInternal(sender, body, receivedAt, simLabel, subscriptionId, destinationId,
                manual, null);
    }

    private boolean enqueueInternal(String sender, String body, long receivedAt, String simLabel,
                                    int subscriptionId, String destinationId, boolean manual,
                                    String confirmedTargets) {
        if (body == null || body.isEmpty() || destinationId == null) return false;
        ForwardingRules rules = new ForwardingRules(context);
        boolean sensitive = SmsPrivacy.blocks(sender, body);
        String telegramLoginConsent = sensitive ? rules.telegramLoginConsent() : "";
        boolean possibleOtp = sensitive || OtpClassifier.possible(sender, body);
        if ((sensitive && telegramLoginConsent.isEmpty())
                || !rules.allows(possibleOtp, sensitive, subscriptionId)) return false;
        String format = rules.format();
        JSONArray targets = BridgePrefs.snapshotTargets(context, destinationId);
        if (confirmedTargets != null) {
            if (!targets.toString().equals(confirmedTargets)) return false;
            try { targets = new JSONArray(confirmedTargets); }
            catch (JSONException e) { return false; }
        }
        if (targets.length() == 0) return false;
        List<String> parts = splitBody(body);
        String deduplicationKey = manual
                ? UUID.randomUUID().toString()
                : digest(sender + "\u0000" + receivedAt + "\u0000" + subscriptionId + "\u0000" + body);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (!manual) {
                db.delete("seen", "created_at < ?",
                        new String[]{Long.toString(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS)});
                ContentValues marker = new ContentValues();
                marker.put("dedup_key", deduplicationKey);
                marker.put("created_at", System.currentTimeMillis());
                if (db.insertWithOnConflict("seen", null, marker,
                        SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    db.setTransactionSuccessful();
                    return false;
                }
            }
            for (int index = 0; index < parts.size(); index++) {
                ContentValues item = new ContentValues();
                item.put("dedup_key", deduplicationKey + ":" + index);
                item.put("sender", sender);
                item.put("body", parts.get(index));
                item.put("received_at", receivedAt);
                item.put("sim_label", simLabel);
                item.put("destination_id", destinationId);
                item.put("part_index", index + 1);
                item.put("part_count", parts.size());
                item.put("targets_json", targets.toString());
                item.put("subscription_id", subscriptionId);
                item.put("is_otp", possibleOtp ? 1 : 0);
                item.put("format_json", format);
                item.put("protocol", 3);
                item.put("telegram_login_consent", telegramLoginConsent);
                db.insertWithOnConflict("outbox", null, item, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        DiagnosticLog.event(DiagnosticLog.Event.SMS_QUEUED, parts.size());
        return true;
    }

    Item first() {
        try (Cursor row = getReadableDatabase().rawQuery(
                "SELECT id,sender,body,received_at,sim_label,destination_id,part_index,"
                        + "part_count,dedup_key,targets_json,subscription_id,is_otp,format_json,"
                        + "protocol,telegram_login_consent FROM outbox "
                        + "WHERE review=0 AND next_attempt<=? ORDER BY id ASC LIMIT 1",
                new String[]{Long.toString(System.currentTimeMillis())})) {
            if (!row.moveToFirst()) return null;
            Item item = new Item(row.getLong(0), row.getString(1), row.getString(2),
                    row.getLong(3), row.getString(4), row.getString(5), row.getInt(6),
                    row.getInt(7), digest(row.getString(8)), row.getString(9),
                    row.getInt(10), row.getInt(11) == 1, row.getString(12));
            item.protocol = row.getInt(13);
            item.telegramLoginConsent = row.getString(14);
            return item;
        }
    }

    int count() {
        try (Cursor row = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outbox", null)) {
            row.moveToFirst();
            return row.getInt(0);
        }
    }

    int pendingCount() { return number("SELECT COUNT(*) FROM outbox WHERE review=0"); }
    int reviewCount() { return number("SELECT COUNT(*) FROM outbox WHERE review=1"); }
    private int number(String sql) {
        try (Cursor row = getReadableDatabase().rawQuery(sql, null)) {
            row.moveToFirst(); return row.getInt(0);
        }
    }

    void defer(long id, int seconds, String summary) {
        ContentValues values = new ContentValues();
        values.put("next_attempt", System.currentTimeMillis()
                + Math.max(30, Math.min(900, seconds)) * 1000L);
        values.put("summary", summary);
        getWritableDatabase().update("outbox", values, "id=?", new String[]{Long.toString(id)});
    }

    void review(long id, String summary) {
        ContentValues values = new ContentValues();
        values.put("review", 1); values.put("summary", summary);
        getWritableDatabase().update("outbox", values, "id=?", new String[]{Long.toString(id)});
    }

    List<String> reviews() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT received_at,summary FROM outbox WHERE review=1 ORDER BY id DESC LIMIT 20", null)) {
            while (cursor.moveToNext())
                rows.add(Ui.time(cursor.getLong(0)) + "\n" + cursor.getString(1));
        }
        return rows;
    }

    void clearReviewed() { getWritableDatabase().delete("outbox", "review=1", null); }
    void delete(long id) { getWritableDatabase().delete("outbox", "id=?", new String[]{Long.toString(id)}); }
    void clear() { getWritableDatabase().delete("outbox", null, null); }

    private static List<String> splitBody(String body) {
        List<String> parts = new ArrayList<>();
        for (int index = 0; index < body.length();) {
            int end = Math.min(index + BODY_PART_LIMIT, body.length());
            // Never split a surrogate pair across parts.
            if (end < body.length() && Character.isHighSurrogate(body.charAt(end - 1))) end--;
            parts.add(body.substring(index, end));
            index = end;
        }
        return parts;
    }

    private static String digest(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest(
                    value.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) { throw new IllegalStateException("SHA-256 unavailable", e); }
    }
}
