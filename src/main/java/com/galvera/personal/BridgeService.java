/*
 * Runs a foreground service that keeps an ongoing status notification and repeatedly drives
 * outbound delivery through SendWorker.process and remote history processing, each on its own
 * single-thread executor. All scheduling happens on a main-looper handler: requestTick refreshes
 * the notification and posts both tick runnables, poll hands one delivery pass to the io executor,
 * and completeTick reads the result back on the main thread to choose the next delay. The static
 * instance lets other code call isRunning and wake. A default-network callback and the
 * notification's pause, resume and stop actions feed back into requestTick or onStartCommand.
 * finishService and onDestroy set stopped, so queued ticks exit and finished passes do not
 * reschedule.
 */
package com.galvera.personal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.work.ListenableWorker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BridgeService extends Service {
    /**
     * The same id is used by startForeground and by every later notify call, so each update
     * replaces the foreground notification instead of adding a new one.
     */
    static final int NOTIFICATION = 430;
    static final String CHANNEL = "sms_bridge_connection";
    static final String PAUSE = "bridge.pause";
    static final String RESUME = "bridge.resume";
    static final String STOP = "bridge.stop";
    /**
     * Set only after startForeground succeeds and cleared only while it still points at this
     * object; volatile so the static helpers see the latest value from any thread.
     */
    private static volatile BridgeService instance;

    /**
     * The non-volatile state fields below are read and written only on this main-thread handler or
     * in service callbacks, which also run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delivery and history use separate executors, so a long history pass never delays a delivery
     * pass and the reverse.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService historyIo = Executors.newSingleThreadExecutor();
    private final Runnable tick = this::poll;
    private final Runnable historyTick = this::pollHistory;
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // The last network seen with VALIDATED, so repeated capability updates for the same
        // network do not trigger another network-change tick.
        private Network validatedNetwork;

        @Override
        public void onAvailable(Network network) {
            requestTick(true);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (!network.equals(validatedNetwork)) {
                    validatedNetwork = network;
                    // A network newly reaching VALIDATED counts as a network change, which resets
                    // the failure backoff and forces a one-second follow-up.
                    requestTick(true);
                }
            } else if (network.equals(validatedNetwork)) {
                // Dropping validation forgets the network, so regaining it later is treated as a
                // new change.
                validatedNetwork = null;
            }
        }

        @Override
        public void onLost(Network network) {
            if (network.equals(validatedNetwork)) validatedNetwork = null;
            // A plain tick, not a network change: losing a network refreshes the status but leaves
            // the failure backoff as it is.
            requestTick();
        }
    };
    private ConnectivityManager connectivity;
    private BridgePrefs prefs;
    /**
     * True while a delivery pass runs on io; completeTick clears it on the main thread.
     */
    private boolean working;
    /**
     * Records wake requests that arrived during a pass, so completeTick schedules a one-second
     * follow-up instead of waiting.
     */
    private boolean wakePending;
    /**
     * Set when a network change arrives mid-pass; it forces a one-second retry and stops that
     * pass's failure from counting.
     */
    private boolean networkRetryPending;
    private boolean registered;
    private boolean historyWorking;
    /**
     * Starts null, so the first updateChannel call always creates the channel.
     */
    private String channelLanguage;
    /**
     * Volatile because the cancellation suppliers read it on the executor threads.
     */
    private volatile boolean stopped;
    /**
     * Consecutive failed passes, capped at 4; completeTick uses it as the backoff exponent.
     */
    private int failures;
    /**
     * The last outbox counts read by a pass; the notification shows them until the next pass
     * completes.
     */
    private int queued;
    private int review;

    static boolean isRunning() {
        BridgeService service = instance;
        return service != null && !service.stopped;
    }

    static void wake() {
        // Does nothing when no service exists; if the instance is already stopped, the posted
        // lambda returns at once.
        BridgeService service = instance;
        if (service != null) service.requestTick();
    }

    static boolean appNotificationsAllowed(Context context) {
        // From Android 13 the runtime POST_NOTIFICATIONS grant is also required, besides
        // notifications being enabled for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        return notifications != null && notifications.areNotificationsEnabled();
    }

    static boolean notificationsAllowed(Context context) {
        if (!appNotificationsAllowed(context)) return false;
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        // A missing channel counts as allowed, because it has not been created yet; only a channel
        // the user blocked with IMPORTANCE_NONE fails.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static boolean shouldRun(Context context) {
        BridgePrefs prefs = new BridgePrefs(context);
        // All four conditions must hold; poll and completeTick check this each pass, and the
        // service stops itself once any of them turns false.
        return prefs.isForegroundWanted()
            && prefs.isPaired()
            && !prefs.isHeld()
            && notificationsAllowed(context);
    }

    static void ensureStarted(Context context) {
        // Returns early if the conditions fail or a live instance exists, so repeated calls do not
        // restart the service.
        if (!shouldRun(context) || isRunning()) return;
        try {
            context.startForegroundService(new Intent(context, BridgeService.class));
        } catch (IllegalStateException | SecurityException error) {
            DiagnosticLog.failure(DiagnosticLog.Event.SERVICE_ERROR, error);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, BridgeService.class));
    }

    /**
     * Resuming needs a pairing, no hold, forwarding authorization, the RECEIVE_SMS grant and a
     * non-empty targetIds result for the current destination; the notification offers Resume only
     * when this holds.
     */
    static boolean canResume(Context context, BridgePrefs prefs) {
        return prefs.isPaired()
            && !prefs.isHeld()
            && prefs.isForwardingAuthorized()
            && context.checkSelfPermission(Manifest.permission.RECEIVE_SMS)
                == PackageManager.PERMISSION_GRANTED
            && prefs.targetIds(prefs.getDestinationId()).length() > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new BridgePrefs(this);
        // Kept nullable: online and the callback registration both check for null.
        connectivity = getSystemService(ConnectivityManager.class);
        updateChannel();
    }

    private void updateChannel() {
        String language = L.locale().getLanguage();
        // The channel is rebuilt only when L.locale() reports a different language; posting a
        // channel with an existing id updates its name and description.
        if (language.equals(channelLanguage)) return;
        channelLanguage = language;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
            L.t(R.string.m_2328bbd8169d),
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(L.t(R.string.m_442aaba2f16a));
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent; it becomes an empty action, so it matches
        // no command and just resumes ticking.
        String action = intent == null ? "" : intent.getAction();
        if (STOP.equals(action)) {
            // STOP is handled before shouldRun and clears the foreground wish, so shouldRun is
            // false afterwards and later ensureStarted calls do nothing.
            prefs.setForegroundWanted(false);
            DiagnosticLog.event(DiagnosticLog.Event.SERVICE_STOP_REQUESTED);
            finishService();
            return START_NOT_STICKY;
        }
        if (!shouldRun(this)) {
            stopWhenNotReady();
            return START_NOT_STICKY;
        }
        // Pause and resume are applied before the notification is built, so its action button
        // already shows the new state.
        if (PAUSE.equals(action)) prefs.setEnabled(false);
        if (RESUME.equals(action) && canResume(this, prefs)) prefs.setEnabled(true);
        try {
            Notification notification = notification(this, prefs, queued, review, online());
            // API 34 and later need the remote-messaging service type; API 29–33 use the overload
            // with type 0; older releases have only the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION, notification, 0);
            } else {
                startForeground(NOTIFICATION, notification);
            }
        } catch (RuntimeException error) {
            DiagnosticLog.failure(DiagnosticLog.Event.SERVICE_ERROR, error);
            finishService();
            return START_NOT_STICKY;
        }
        // Logs a start only for a new instance, so a PAUSE or RESUME command to a running service
        // does not log a second start.
        if (instance != this) DiagnosticLog.event(DiagnosticLog.Event.SERVICE_START);
        stopped = false;
        instance = this;
        // The registered flag prevents double registration across start commands; a failed
        // registration leaves it false, so the next command tries again.
        if (!registered && connectivity != null) {
            try {
                connectivity.registerDefaultNetworkCallback(networkCallback);
                registered = true;
            } catch (RuntimeException ignored) { }
        }
        requestTick();
        return START_STICKY;
    }

    /**
     * Requires only INTERNET on the active network, not VALIDATED; any exception from the system
     * service is treated as offline.
     */
    private boolean online() {
        try {
            Network active = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = active == null ? null : connectivity.getNetworkCapabilities(active);
            return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException error) {
            return false;
        }
    }

    private void requestTick() {
        requestTick(false);
    }

    private void requestTick(boolean networkChanged) {
        // Posted to the handler, so calls from the network callback or from other threads change
        // state only on the main thread.
        handler.post(() -> {
            if (stopped) return;
            updateChannel();
            getSystemService(NotificationManager.class)
                .notify(NOTIFICATION, notification(this, prefs, queued, review, online()));
            // Removing before posting leaves at most one queued history tick and runs it now.
            handler.removeCallbacks(historyTick);
            handler.post(historyTick);
            // Dropping a delayed tick cuts any backoff wait short; during a pass the request is
            // only remembered in wakePending.
            handler.removeCallbacks(tick);
            if (networkChanged) failures = 0;
            if (working) {
                wakePending = true;
                networkRetryPending |= networkChanged;
            } else {
                handler.post(tick);
            }
        });
    }

    private void pollHistory() {
        handler.removeCallbacks(historyTick);
        // When any guard fails, nothing reschedules the history tick; the next requestTick or
        // completeTick posts it again.
        if (stopped || historyWorking
            || !shouldRun(this)
            || !online()
            || !RemoteHistory.enabled(this, prefs)
            || prefs.isServerPaused()) return;
        historyWorking = true;
        historyIo.execute(() -> {
            boolean failed = false;
            try {
                // Passes 20 and a supplier that turns true once the service stops, shouldRun fails
                // or the device goes offline.
                RemoteHistory.process(this, prefs, 20,
                    () -> stopped || !shouldRun(this) || !online());
            } catch (Exception error) {
                failed = true;
                DiagnosticLog.failure(DiagnosticLog.Event.SERVICE_ERROR, error);
            }
            boolean hasError = failed;
            handler.post(() -> {
                historyWorking = false;
                if (!stopped) {
                    // Runs again after 250 ms when the pass succeeded and after 10 seconds when it
                    // threw.
                    handler.postDelayed(historyTick, hasError ? 10_000L : 250L);
                }
            });
        });
    }

    private void poll() {
        // Clears duplicate queued ticks so a single pass handles them all.
        handler.removeCallbacks(tick);
        if (stopped) return;
        if (!shouldRun(this)) {
            stopWhenNotReady();
            return;
        }
        if (working) {
            wakePending = true;
            return;
        }
        working = true;
        io.execute(() -> {
            boolean retry = false;
            boolean stopRequested = false;
            int pending = 0;
            int reviewing = 0;
            // Evaluated before sending, so rules that changed during the pass still get a 1-second
            // follow-up. Offline no heartbeat can clear it, so it shortens no wait.
            boolean historyDirty = online() && RemoteHistory.enabled(this, prefs)
                && new ForwardingRules(this).historyDirty();
            // Elapsed realtime is monotonic, so changing the wall clock cannot stretch or shorten
            // the 90-second cutoff.
            long sendStarted = SystemClock.elapsedRealtime();
            PowerManager.WakeLock wakeLock = null;
            try {
                // Offline skips sending but still reads the outbox counts; retry stays false, so
                // the next pass comes after 30 seconds.
                if (online()) {
                    PowerManager power = getSystemService(PowerManager.class);
                    if (power != null) {
                        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            getPackageName() + ":delivery");
                        // Non-reference-counted, so the one release in finally frees it; the
                        // 120-second timeout outlasts the 90-second cutoff and frees the lock even
                        // if release is never reached.
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire(120_000L);
                    }
                    // A delivery pass ends early once it has run for 90 seconds.
                    ListenableWorker.Result result = SendWorker.process(this,
                        () -> stopped
                            || !prefs.isForegroundWanted()
                            || SystemClock.elapsedRealtime() - sendStarted > 90_000L);
                    // A failure result ends the service in completeTick, a retry result starts the
                    // backoff, and success leaves both flags false.
                    stopRequested = result.equals(ListenableWorker.Result.failure());
                    retry = result.equals(ListenableWorker.Result.retry());
                }
                // The try-with-resources block closes the outbox even if a count query throws.
                try (Outbox outbox = new Outbox(this)) {
                    pending = outbox.pendingCount();
                    reviewing = outbox.reviewCount();
                }
            } catch (Exception error) {
                DiagnosticLog.failure(DiagnosticLog.Event.SERVICE_ERROR, error);
                // Any exception, including one from the outbox counts, is treated as a retry.
                retry = true;
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            }
            // Effectively final copies, because the lambda cannot capture the reassigned locals.
            boolean finalRetry = retry;
            boolean finalStopRequested = stopRequested;
            int nextQueued = pending;
            int nextReview = reviewing;
            handler.post(() -> completeTick(finalRetry, finalStopRequested,
                nextQueued, nextReview, historyDirty));
        });
    }

    private void completeTick(boolean failed, boolean stopRequested, int nextQueued,
        int nextReview, boolean historyDirty) {
        // Cleared before the stopped check, so working never stays true after this point.
        working = false;
        if (stopped) return;
        queued = nextQueued;
        review = nextReview;
        if (stopRequested) {
            DiagnosticLog.event(DiagnosticLog.Event.SERVICE_STOP_API);
            finishService();
            return;
        }
        if (!shouldRun(this)) {
            stopWhenNotReady();
            return;
        }
        // Example: two failed passes in a row give 1 then 2; a success, or a failure during which
        // the network changed, resets it to 0.
        failures = failed && !networkRetryPending ? Math.min(4, failures + 1) : 0;
        getSystemService(NotificationManager.class)
            .notify(NOTIFICATION, notification(this, prefs, queued, review, online()));
        if (!historyWorking) handler.post(historyTick);
        // The shift uses the already updated count: failures 1 gives 60 s, 2 gives 120 s, 3 gives
        // 240 s, 4 gives 480 s capped to 300 s; success waits 30 s.
        long delay = failed ? Math.min(300_000L, 30_000L << failures) : 30_000L;
        // A failed pass keeps its backoff even when woken; only a network change during the pass
        // overrides it.
        if (networkRetryPending || (!failed && (wakePending || historyDirty))) delay = 1_000L;
        wakePending = false;
        networkRetryPending = false;
        handler.postDelayed(tick, delay);
    }

    static Notification notification(Context context, BridgePrefs prefs,
        int queued, int review, boolean online) {
        // Request code 431 differs from the 432–434 action codes, so FLAG_UPDATE_CURRENT never
        // makes these PendingIntents overwrite one another.
        PendingIntent open = PendingIntent.getActivity(context, 431,
            new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String mode = L.t(prefs.isServerPaused() ? R.string.m_0d0939f94b0c
            : prefs.isEnabled() ? R.string.m_83a2d781fc76 : R.string.m_ce7e14203276);
        // Uses the heartbeat only if it is nonzero and less than 120 seconds old, for example one
        // 90 seconds old; a zero or older heartbeat picks the other string.
        String connection = L.t(!online ? R.string.m_a12fc7fabcc9
            : prefs.getHeartbeat() > 0
                && System.currentTimeMillis() - prefs.getHeartbeat() < 120_000
                    ? R.string.m_acad43bed5d3 : R.string.m_516ed8fa02a4);
        // The review count is appended only when it is above zero.
        String text = mode + " · " + connection + L.t(R.string.m_33e2bea048d8)
            + queued + (review > 0 ? L.t(R.string.m_c77ad80a3b43) + review : "")
            + (prefs.isHistoryEnabled() ? L.t(R.string.m_30cf3fa5f1e3) : "");
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_bridge_status)
            .setContentTitle(L.t(R.string.m_d327d703a1cc))
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle()
                .bigText(text + L.t(R.string.m_0a79b36c64ca)
                    + Ui.time(prefs.getHeartbeat())))
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .setShowWhen(false).setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_bridge_status)
                .setContentTitle("SMS Bridge")
                .setContentText(L.t(R.string.m_677eaf367c77))
                .build());
        // Offers Pause while enabled, otherwise Resume only if canResume allows it; Stop is always
        // added.
        if (prefs.isEnabled()) {
            builder.addAction(new Notification.Action.Builder(null,
                L.t(R.string.m_6deab2573b0d),
                command(context, PAUSE, 432)).build());
        } else if (canResume(context, prefs)) {
            builder.addAction(new Notification.Action.Builder(null,
                L.t(R.string.m_9b3aff287d7b),
                command(context, RESUME, 433)).build());
        }
        builder.addAction(new Notification.Action.Builder(null,
            L.t(R.string.m_dfa0d76c9e7e), command(context, STOP, 434)).build());
        return builder.build();
    }

    private static PendingIntent command(Context context, String action, int request) {
        // Each action starts this service as a foreground service, so the action string arrives in
        // onStartCommand.
        return PendingIntent.getForegroundService(context, request,
            new Intent(context, BridgeService.class).setAction(action),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void stopWhenNotReady() {
        DiagnosticLog.event(DiagnosticLog.Event.SERVICE_STOP_NOT_READY);
        finishService();
    }

    /**
     * Sets stopped first, so lambdas already queued or running on the executors see it and do not
     * reschedule.
     */
    private void finishService() {
        stopped = true;
        if (instance == this) instance = null;
        // A null token removes every pending tick, history tick and posted lambda on this handler.
        handler.removeCallbacksAndMessages(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        DiagnosticLog.event(DiagnosticLog.Event.SERVICE_STOP);
        stopped = true;
        if (instance == this) instance = null;
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        historyIo.shutdownNow();
        if (registered && connectivity != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) { }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
