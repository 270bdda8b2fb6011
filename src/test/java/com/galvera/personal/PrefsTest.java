/*
 * Checks three kinds of stored state on an app started by Phone.start(). The first is how
 * constructing BridgePrefs migrates the "bridge_settings" preferences and the outbox database. The
 * second is how target lists recorded from the relay become id snapshots. The third is how
 * DiagnosticLog clamps, skips, trims and exports its rows. Tests read the same preferences file
 * directly through settings(), so assertions see exactly what BridgePrefs wrote. The log test also
 * writes rows straight into the log's SQLite file to build expired rows, future rows and rows with
 * unknown event names.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored settings: the transport migration, target snapshots and the technical log. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
  /**
   * Opens the same private preferences file BridgePrefs works on, so a test can seed keys before
   * construction and inspect them afterwards.
   */
  private static SharedPreferences settings(Context context) {
    return context.getSharedPreferences("bridge_settings", Context.MODE_PRIVATE);
  }

  @Test public void migrationWipesOnlyOnVersionOrOriginChange() {
    Application app = Phone.start();
    SharedPreferences p = settings(app);
    // Seeds transport version 1 with an origin and the enabled flag; the assertions that follow
    // show this version counts as a change and takes the wiping path.
    p.edit().putInt("transport_version", 1).putString("service_origin", "https://relay.example").putBoolean("enabled", true).commit();
    // Queues one outbox row so the database file exists; its absence afterwards shows the
    // migration deletes the queue as well as preferences.
    try (Outbox outbox = new Outbox(app)) {
      assertTrue(outbox.enqueue("Bank", "Hello", 1L, "SIM 1", 1, "dev"));
    }
    new BridgePrefs(app);
    // After a wipe only the two migration markers remain; enabled and every other key are gone.
    assertEquals(new HashSet<>(Arrays.asList("transport_version", "service_origin")), p.getAll().keySet());
    assertFalse(app.getDatabasePath("sms_outbox.db").exists());
    // Same version and origin keep the settings, but the reply keys always go.
    p.edit().putBoolean("enabled", true).putBoolean("replies_enabled", true).putString("reply_state", "x").commit();
    new BridgePrefs(app);
    assertTrue(p.getBoolean("enabled", false));
    assertFalse(p.contains("replies_enabled") || p.contains("reply_state"));
    // Changing only the origin is enough to wipe again, and the stored origin comes back as the
    // relay.example value, not the other.example one just written.
    p.edit().putString("service_origin", "https://other.example").commit();
    new BridgePrefs(app);
    assertFalse(p.contains("enabled"));
    assertEquals("https://relay.example", p.getString("service_origin", null));
  }

  @Test public void targetSnapshots() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = new BridgePrefs(app);
    SharedPreferences p = settings(app);
    // With nothing recorded, a null device id yields an empty array and a given id yields a
    // one-element array holding that id.
    assertEquals("[]", BridgePrefs.snapshotTargets(app, null).toString());
    assertEquals("[\"dev\"]", BridgePrefs.snapshotTargets(app, "dev").toString());
    // Five targets cover each filter: t2 fails on state, t3 on enabled false and t4 on a missing
    // enabled flag, so only t1 and t5 remain.
    prefs.recordTargets(new JSONObject("{targets:[{id:'t1',state:'active',enabled:true},{id:'t2',state:'pending',enabled:true},"
        + "{id:'t3',state:'active',enabled:false},{id:'t4',state:'active'},{id:'t5',state:'active',enabled:true}]}"));
    // A missing device id counts as a match; only active, enabled targets are kept.
    assertEquals("[\"t1\",\"t5\"]", BridgePrefs.snapshotTargets(app, "dev").toString());
    p.edit().putString("device_id", "dev").commit();
    // For the paired device id the recorded snapshot comes back; any other id falls back to a
    // one-element array of that id.
    assertEquals("[\"t1\",\"t5\"]", prefs.targetIds("dev").toString());
    assertEquals("[\"other\"]", prefs.targetIds("other").toString());
    // Once the stored origin no longer matches, the recorded targets are ignored and the device id
    // fallback returns; the next line restores the origin so they count again.
    p.edit().putString("service_origin", "https://old.example").commit();
    assertEquals("[\"dev\"]", prefs.targetIds("dev").toString());
    p.edit().putString("service_origin", "https://relay.example").commit();
    // More than 8 targets, or none, throw and keep what was stored.
    JSONArray nine = new JSONArray();
    for (int i = 0; i < 9; i++) nine.put(new JSONObject().put("id", "n" + i).put("state", "active").put("enabled", true));
    // Nine active targets exceed the limit and fail with too_many_targets; an object without a
    // targets key fails with JSONException.
    assertEquals("too_many_targets", assertThrows(Exception.class, () -> prefs.recordTargets(new JSONObject().put("targets", nine))).getMessage());
    assertThrows(JSONException.class, () -> prefs.recordTargets(new JSONObject()));
    // Neither failed call replaced the stored snapshot.
    assertEquals("[\"t1\",\"t5\"]", prefs.targetIds("dev").toString());
    // Stored targets that are not valid JSON read as empty: targetIds gives an empty array rather
    // than the device id fallback, and getTargets has length zero.
    p.edit().putString("targets", "{broken").commit();
    assertEquals("[]", prefs.targetIds("dev").toString());
    assertEquals(0, prefs.getTargets().length());
  }

  /**
   * Parses one line of a snapshot, which holds one JSON object per line with the header at index
   * 0.
   */
  private static JSONObject line(String[] lines, int index) throws Exception {
    return new JSONObject(lines[index]);
  }

  /**
   * Builds a raw events row with operation and failure fixed to NONE, so tests can insert
   * timestamps, names and values outside what the logging calls accept.
   */
  private static ContentValues row(long at, String event, int status, long duration, int count, String version, int sdk) {
    ContentValues values = new ContentValues();
    values.put("at", at);
    values.put("event", event);
    values.put("operation", "NONE");
    values.put("failure", "NONE");
    values.put("status", status);
    values.put("duration", duration);
    values.put("count", count);
    values.put("version", version);
    values.put("sdk", sdk);
    return values;
  }

  @Test public void diagnosticLogClampsAndTrims() throws Exception {
    Application app = Phone.start();
    // SocketTimeoutException is itself an IOException, so these three checks show the more
    // specific TIMEOUT mapping wins over NETWORK.
    assertEquals(DiagnosticLog.Failure.TIMEOUT, DiagnosticLog.kind(new SocketTimeoutException()));
    assertEquals(DiagnosticLog.Failure.NETWORK, DiagnosticLog.kind(new IOException()));
    assertEquals(DiagnosticLog.Failure.OTHER, DiagnosticLog.kind(new Exception()));
    // Starts from an empty log so the line counts below are exact.
    DiagnosticLog.clear();
    // Status -1 and 900000 ms come back as status 0 and 600000 ms in the export, so status is
    // floored at 0 and duration capped at ten minutes.
    DiagnosticLog.api("/v1/heartbeat", -1, 900_000, null);
    // A second success of the same operation within 15 minutes is not recorded.
    DiagnosticLog.api("/v1/heartbeat", 200, 5, null);
    // Status 700 and duration -5 export as 599 and 0, and a path with a query string maps to
    // operation OTHER.
    DiagnosticLog.api("/v1/pair?x", 700, -5, new SocketTimeoutException());
    // A count of 2000000 exports as 1000000.
    DiagnosticLog.event(DiagnosticLog.Event.SMS_QUEUED, 2_000_000);
    // Header plus three events makes four lines; the second heartbeat success was not stored.
    String[] lines = DiagnosticLog.snapshot(10).split("\n");
    assertEquals(4, lines.length);
    JSONObject header = line(lines, 0);
    assertEquals("sms-bridge-technical-log-v1", header.getString("format"));
    assertTrue(header.getBoolean("enabled"));
    assertEquals(7, header.getInt("retention_days"));
    assertEquals(1000, header.getInt("max_events"));
    JSONObject ok = line(lines, 1);
    assertEquals("API_OK HEARTBEAT 0 600000", ok.getString("event") + " " + ok.getString("operation") + " " + ok.getInt("http_status") + " " + ok.getLong("duration_ms"));
    JSONObject failed = line(lines, 2);
    assertEquals("API_ERROR OTHER TIMEOUT 599 0", failed.getString("event") + " " + failed.getString("operation") + " " + failed.getString("failure")
        + " " + failed.getInt("http_status") + " " + failed.getLong("duration_ms"));
    assertEquals(1_000_000, line(lines, 3).getInt("count"));
    // A limit of 0 still gives the header and one event, the newest.
    lines = DiagnosticLog.snapshot(0).split("\n");
    assertEquals(2, lines.length);
    assertEquals("SMS_QUEUED", line(lines, 1).getString("event"));
    // Rows older than seven days go; a future row stays, with its exported values clamped.
    long now = System.currentTimeMillis();
    File file = new File(app.getNoBackupFilesDir(), "technical-events.db");
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
      // The expired row and the row with an unknown event name are both absent next time: five
      // lines are the header, the three earlier events and the future row.
      db.insert("events", null, row(now - DiagnosticLog.RETENTION_MS - 60_000, "BOOT_WAKE", 200, 1, 1, "1.4.6", 35));
      db.insert("events", null, row(now + 86_400_000L, "UI_ERROR", 9999, -3, -1, "beta", 500));
      db.insert("events", null, row(now, "NO_SUCH_EVENT", 200, 1, 1, "1.4.6", 35));
    }
    lines = DiagnosticLog.snapshot(10).split("\n");
    assertEquals(5, lines.length);
    // Each field of the future row is clamped: status 9999 to 599, duration -3 to 0, count -1 to
    // 0, version beta to unknown, sdk 500 to 100.
    JSONObject future = line(lines, 4);
    assertEquals("UI_ERROR 599 0 0 unknown 100", future.getString("event") + " " + future.getInt("http_status") + " " + future.getLong("duration_ms")
        + " " + future.getInt("count") + " " + future.getString("app_version") + " " + future.getInt("sdk"));
    // The newest 1000 rows by id are kept, the future one included in the count.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
      db.beginTransaction();
      // 1000 bulk rows with counts 1 to 1000, all with ids after every earlier row.
      for (int i = 1; i <= 1000; i++) db.insert("events", null, row(now, "SMS_QUEUED", 0, 0, i, "1.4.6", 35));
      db.setTransactionSuccessful();
      db.endTransaction();
    }
    DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_DONE, 7);
    lines = DiagnosticLog.snapshot(5000).split("\n");
    assertEquals(1001, lines.length);
    // With 1000 bulk rows plus DELIVERY_DONE over the limit, every earlier row, the future one
    // included, and bulk row 1 are dropped, so the oldest kept event has count 2.
    assertEquals(2, line(lines, 1).getInt("count"));
    assertEquals("DELIVERY_DONE", line(lines, 1000).getString("event"));
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
      // The table itself holds 1000 rows, so trimming deletes rows rather than only hiding them
      // from the export.
      assertEquals(1000, DatabaseUtils.queryNumEntries(db, "events"));
    }
    // Disabled, nothing more is written.
    DiagnosticLog.setEnabled(false);
    DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_DONE, 8);
    lines = DiagnosticLog.snapshot(1).split("\n");
    // The header reports logging off, and the newest event is still the one with count 7, so the
    // call with 8 wrote nothing.
    assertFalse(line(lines, 0).getBoolean("enabled"));
    assertEquals(7, line(lines, 1).getInt("count"));
  }
}
