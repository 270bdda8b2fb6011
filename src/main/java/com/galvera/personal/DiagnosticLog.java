/*
 * Records technical events from across the app in a small SQLite table and reads them back as JSON
 * lines for display or export. Callers use event, failure or api, which check the enabled flag and
 * hand a row to a single daemon worker thread; append then writes it under LOCK, but only if no
 * reset has happened since the call. The generation counter links these steps: init with a new
 * storage directory, setEnabled and clear each bump it, so rows queued before the bump are
 * dropped. snapshot runs on the same worker, after any rows already queued. Until init sets the
 * context, nothing is logged and snapshot returns an empty string.
 */
package com.galvera.personal;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class DiagnosticLog {
    /**
     * The constant names of Event, Operation and Failure are stored as text in the table. snapshot
     * skips any row whose stored name no longer matches a constant, so renaming or removing one
     * hides older rows from exports.
     */
    enum Event {
        APP_START, APP_CRASH, SERVICE_START, SERVICE_STOP, SERVICE_ERROR, BOOT_WAKE,
        SERVICE_STOP_REQUESTED, SERVICE_STOP_NOT_READY, SERVICE_STOP_API, RECOVERY_SCHEDULE_ERROR,
        SMS_QUEUED, DELIVERY_DONE, DELIVERY_REVIEW, DELIVERY_CONTEXT_REQUIRED, DELIVERY_DEFERRED, DELIVERY_ERROR,
        UI_ERROR,
        API_OK, API_ERROR, UPDATE_CHECK, UPDATE_DOWNLOAD, UPDATE_CANCEL, UPDATE_VERIFIED, UPDATE_REJECTED, UPDATE_INSTALL, UPDATE_ERROR
    }
    enum Failure { NONE, TIMEOUT, NETWORK, PERMISSION, JSON, STATE, INPUT, RUNTIME, ERROR, OTHER }
    enum Operation { NONE, PAIR, PAIR_STATUS, PAIR_CONSENT, HEARTBEAT, DELIVERY, TARGETS, HISTORY_POLL, HISTORY_RESULT, HEALTH, DISCONNECT, OTHER }

    /**
     * Seven days in milliseconds (604,800,000), which snapshot reports as 7 retention days.
     * Together with MAX_ROWS it bounds what trim keeps.
     */
    static final long RETENTION_MS = 7L * 24 * 60 * 60 * 1000;
    static final int MAX_ROWS = 1000;
    private static final String PREFS = "diagnostic_log";
    private static final Object LOCK = new Object();
    /**
     * Elapsed-realtime of the last recorded API_OK for each operation, used to throttle successes.
     * It is guarded by LOCK and emptied on every generation bump.
     */
    private static final java.util.EnumMap<Operation, Long> lastSuccess = new java.util.EnumMap<>(Operation.class);
    /**
     * A single worker with a queue of 128. When the queue is full, AbortPolicy rejects the task:
     * enqueue silently drops the event, while the submit in snapshot throws to its caller. The
     * thread is a daemon so it never keeps the process alive, and CrashHandler checks its name.
     */
    private static final java.util.concurrent.ThreadPoolExecutor IO = new java.util.concurrent.ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.SECONDS, new java.util.concurrent.ArrayBlockingQueue<>(128),
        runnable -> {
            Thread thread = new Thread(runnable, "sms-bridge-diagnostic-log");
            thread.setDaemon(true);
            return thread;
        }, new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
    private static volatile Context app;
    /**
     * Bumped under LOCK whenever stored state is reset. Each queued task carries the value seen
     * when it was queued, and append discards the task if the two differ. It is volatile so
     * enqueue can read it without the lock.
     */
    private static volatile long generation;
    /**
     * Opened lazily by store() and only touched while holding LOCK.
     */
    private static Store store;

    private DiagnosticLog() {}

    private static final class Store extends android.database.sqlite.SQLiteOpenHelper {
        Store(Context context) {
            // The database lives in the no-backup files directory, so it is left out of automatic
            // backup. The schema is version 1.
            super(context, new java.io.File(context.getNoBackupFilesDir(), "technical-events.db").getAbsolutePath(), null, 1);
        }
        @Override public void onConfigure(android.database.sqlite.SQLiteDatabase database) {
            try (android.database.Cursor cursor = database.rawQuery("PRAGMA secure_delete=ON", null)) { cursor.moveToFirst(); }
            try (android.database.Cursor cursor = database.rawQuery("PRAGMA max_page_count=128", null)) { cursor.moveToFirst(); }
        }
        @Override public void onCreate(android.database.sqlite.SQLiteDatabase database) {
            database.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY,at INTEGER NOT NULL,event TEXT NOT NULL,"
                + "operation TEXT NOT NULL,failure TEXT NOT NULL,status INTEGER NOT NULL,duration INTEGER NOT NULL,"
                + "count INTEGER NOT NULL,version TEXT NOT NULL,sdk INTEGER NOT NULL)");
        }
        @Override public void onUpgrade(android.database.sqlite.SQLiteDatabase database, int ignoredOld, int ignoredNew) {}
    }

    static void init(Context context) {
        synchronized (LOCK) {
            Context next = context.getApplicationContext();
            // A context pointing at a different no-backup directory means the open database
            // belongs to the old location. So it is closed, pending tasks are invalidated through
            // generation, and throttling starts over.
            if (app != null && !app.getNoBackupFilesDir().equals(next.getNoBackupFilesDir())) {
                generation++;
                lastSuccess.clear();
                if (store != null) { store.close(); store = null; }
            }
            app = next;
        }
        try {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // The current default handler is wrapped only when one exists and is not already a
            // CrashHandler, so repeated init calls do not stack wrappers.
            if (previous != null && !(previous instanceof CrashHandler)) Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
        } catch (RuntimeException ignored) { }
        event(Event.APP_START);
    }

    /**
     * Defaults to true when the preference was never written. Returns false before init, or if
     * reading preferences throws.
     */
    static boolean enabled() {
        try {
            Context context = app;
            return context != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("enabled", true);
        } catch (RuntimeException error) { return false; }
    }

    static void setEnabled(boolean enabled) {
        synchronized (LOCK) {
            Context context = app;
            if (context == null) return;
            // Bumping generation means events queued before the toggle are discarded rather than
            // written under the new setting. commit writes the preference before returning.
            generation++;
            lastSuccess.clear();
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).commit();
        }
    }

    static void event(Event event) { event(event, 0); }
    static void event(Event event, int count) { enqueue(event, Operation.NONE, Failure.NONE, 0, 0, count); }
    static void failure(Event event, Throwable error) { enqueue(event, Operation.NONE, kind(error), 0, 0, 0); }
    static void api(String path, int statusCode, long durationMs, Throwable error) {
        enqueue(error == null ? Event.API_OK : Event.API_ERROR, operation(path), kind(error),
            statusCode, durationMs, 0);
    }

    /**
     * The checks run from most to least specific. SocketTimeoutException is itself an IOException,
     * so it must be tested first: a read timeout gives TIMEOUT, while a ConnectException, also an
     * IOException, gives NETWORK. IllegalStateException and IllegalArgumentException are likewise
     * tested before RuntimeException.
     */
    static Failure kind(Throwable error) {
        if (error == null) return Failure.NONE;
        if (error instanceof java.net.SocketTimeoutException) return Failure.TIMEOUT;
        if (error instanceof java.io.IOException) return Failure.NETWORK;
        if (error instanceof SecurityException) return Failure.PERMISSION;
        if (error instanceof org.json.JSONException) return Failure.JSON;
        if (error instanceof IllegalStateException) return Failure.STATE;
        if (error instanceof IllegalArgumentException) return Failure.INPUT;
        if (error instanceof RuntimeException) return Failure.RUNTIME;
        if (error instanceof Error) return Failure.ERROR;
        return Failure.OTHER;
    }

    /**
     * Only the exact path string matches. Anything else, including a path with a query string or a
     * trailing slash, maps to OTHER.
     */
    private static Operation operation(String path) {
        if (path == null) return Operation.OTHER;
        switch (path) {
            case "/v1/pair": return Operation.PAIR;
            case "/v1/pair/status": return Operation.PAIR_STATUS;
            case "/v1/pair/consent": return Operation.PAIR_CONSENT;
            case "/v1/heartbeat": return Operation.HEARTBEAT;
            case "/v1/sms/multi": return Operation.DELIVERY;
            case "/v1/targets/list": case "/v1/targets/change": case "/v1/targets/confirm":
            case "/v1/targets/telegram": case "/v1/targets/email":
                return Operation.TARGETS;
            case "/v1/history/poll": return Operation.HISTORY_POLL;
            case "/v1/history/result": return Operation.HISTORY_RESULT;
            case "/v1/health": return Operation.HEALTH;
            case "/v1/disconnect": return Operation.DISCONNECT;
        }
        return Operation.OTHER;
    }

    /**
     * The generation is captured before the enabled check, and the wall-clock time is taken at the
     * call. A row therefore keeps its real event time even if the worker runs later, and it is
     * discarded if a reset happens while it waits.
     */
    private static void enqueue(Event event, Operation operation, Failure failure, int status, long duration, int count) {
        if (app == null || event == null) return;
        long expectedGeneration = generation;
        if (!enabled()) return;
        long at = System.currentTimeMillis();
        try { IO.execute(() -> append(expectedGeneration, event, operation, failure, status, duration, count, at)); }
        catch (java.util.concurrent.RejectedExecutionException ignored) { }
    }

    /**
     * Only called by code that already holds LOCK, so at most one Store is created.
     */
    private static Store store() {
        if (store == null) store = new Store(app);
        return store;
    }

    private static void append(long expectedGeneration, Event event, Operation operation, Failure failure,
        int status, long duration, int count, long at) {
        synchronized (LOCK) {
            // Re-checked on the worker because a toggle or clear may have happened since enqueue.
            if (expectedGeneration != generation || !enabled()) return;
            long now = android.os.SystemClock.elapsedRealtime();
            // Successful calls are recorded at most once per operation every 15 minutes.
            if (event == Event.API_OK) {
                Long last = lastSuccess.get(operation);
                // elapsedRealtime does not jump when the wall clock changes. Example: a HEARTBEAT
                // success stored at 0 min makes those at 5 and 14 min return here, while one at 15
                // min or later is stored and becomes the new reference. The reference is updated
                // before the insert is attempted.
                if (last != null && now - last < 15L * 60L * 1000L) return;
                lastSuccess.put(operation, now);
            }
            try {
                android.database.sqlite.SQLiteDatabase database = store().getWritableDatabase();
                // Trimming before the insert frees pages under the page cap. Trimming after it
                // keeps the table at MAX_ROWS counting the new row.
                trim(database, System.currentTimeMillis());
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("at", at);
                values.put("event", event.name());
                values.put("operation", operation.name());
                values.put("failure", failure.name());
                // Values are clamped before storage: status 700 becomes 599, a negative duration
                // becomes 0 and 900000 ms becomes 600000. snapshot clamps them again on read.
                values.put("status", Math.max(0, Math.min(599, status)));
                values.put("duration", Math.max(0L, Math.min(600_000L, duration)));
                values.put("count", Math.max(0, Math.min(1_000_000, count)));
                values.put("version", BuildConfig.VERSION_NAME);
                values.put("sdk", Build.VERSION.SDK_INT);
                database.insertOrThrow("events", null, values);
                trim(database, System.currentTimeMillis());
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Works in two passes. The first deletes rows older than RETENTION_MS before now; the second
     * keeps only the MAX_ROWS highest ids, so with 1005 recent rows the 5 lowest ids are removed.
     */
    private static void trim(android.database.sqlite.SQLiteDatabase database, long now) {
        database.delete("events", "at<?", new String[]{Long.toString(now - RETENTION_MS)});
        database.execSQL("DELETE FROM events WHERE id NOT IN " +
            "(SELECT id FROM events ORDER BY id DESC LIMIT " + MAX_ROWS + ")");
    }

    /**
     * Submitted to the worker so it sees every row queued before it, and waits at most 5 seconds.
     * A timeout, a full queue or an error thrown inside the task reaches the caller as an
     * exception. The output is one JSON header line followed by one JSON line per row, oldest
     * first.
     */
    static String snapshot(int requestedRows) throws Exception {
        return IO.submit(() -> {
            synchronized (LOCK) {
                if (app == null) return "";
                android.database.sqlite.SQLiteDatabase database = store().getWritableDatabase();
                trim(database, System.currentTimeMillis());
                StringBuilder out = new StringBuilder(new JSONObject()
                    .put("format", "sms-bridge-technical-log-v1")
                    .put("enabled", enabled())
                    .put("retention_days", RETENTION_MS / DateUtils.DAY_IN_MILLIS)
                    .put("max_events", MAX_ROWS).toString()).append('\n');
                // The requested count is clamped to 1..MAX_ROWS, so 0 gives 1 and 5000 gives 1000.
                // The inner query takes the newest rows by id, and the outer query puts them back
                // in ascending order.
                try (android.database.Cursor cursor = database.rawQuery(
                    "SELECT at,event,operation,failure,status,duration,count,version,sdk FROM "
                        + "(SELECT * FROM events ORDER BY id DESC LIMIT ?) ORDER BY id",
                    new String[]{Integer.toString(Math.max(1, Math.min(MAX_ROWS, requestedRows)))})) {
                    while (cursor.moveToNext()) {
                        try {
                            String version = cursor.getString(7);
                            // A version must be two to four dot-separated groups of up to six
                            // digits. For example, 1.4.2 passes, while 1.4.2-debug is shown as
                            // unknown.
                            if (version == null || !version.matches("[0-9]{1,6}(\\.[0-9]{1,6}){1,3}")) version = "unknown";
                            // A stored name that is not a current constant makes valueOf throw
                            // IllegalArgumentException, and only that row is skipped.
                            out.append(new JSONObject()
                                .put("time", cursor.getLong(0))
                                .put("event", Event.valueOf(cursor.getString(1)).name())
                                .put("operation", Operation.valueOf(cursor.getString(2)).name())
                                .put("failure", Failure.valueOf(cursor.getString(3)).name())
                                .put("http_status", Math.max(0, Math.min(599, cursor.getInt(4))))
                                .put("duration_ms", Math.max(0L, Math.min(600_000L, cursor.getLong(5))))
                                .put("count", Math.max(0, Math.min(1_000_000, cursor.getInt(6))))
                                .put("app_version", version)
                                .put("sdk", Math.max(0, Math.min(100, cursor.getInt(8))))
                                .toString()).append('\n');
                        } catch (IllegalArgumentException ignored) { }
                    }
                }
                return out.toString();
            }
        }).get(5, TimeUnit.SECONDS);
    }

    /**
     * Runs on the calling thread under LOCK and does not wait for the worker. The generation bump
     * discards events still queued, so none of them reappear after the delete.
     */
    static void clear() {
        synchronized (LOCK) {
            generation++;
            lastSuccess.clear();
            if (app != null) store().getWritableDatabase().delete("events", null, null);
        }
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;
        CrashHandler(Thread.UncaughtExceptionHandler previous) { this.previous = previous; }
        @Override public void uncaughtException(Thread thread, Throwable error) {
            // previous runs in finally, so the original crash handling goes ahead whatever happens
            // while logging.
            try {
                failure(Event.APP_CRASH, error);
                // The crash row is queued first. On the single worker, the empty task runs only
                // after that row, so a successful 250 ms wait means the row has been written. The
                // wait is skipped on the worker itself, because the empty task could not start
                // until the current one ended.
                if (!Thread.currentThread().getName().equals("sms-bridge-diagnostic-log")) {
                    IO.submit(() -> { }).get(250, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
            } finally { previous.uncaughtException(thread, error); }
        }
    }
}
