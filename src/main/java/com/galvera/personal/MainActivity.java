/*
 * Drives the app's main screen, building every view in code. The screen switches between a
 * first-launch phone setup flow and three tabs: overview, connection and settings. Every state
 * change rebuilds the whole view tree through render, which reads the current preferences. Network
 * and storage work goes through job: it runs a Task on one background thread, marks the screen
 * busy so buttons are disabled, then on the UI thread shows the result as a notice and renders
 * again. While resumed, a one-second main-thread tick refreshes delivery counters and processes
 * remote history requests on a separate thread.
 */
package com.galvera.personal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * All fields below are read and written on the main thread, except active, which the history
 * worker also reads.
 */
public final class MainActivity extends LocalizedActivity {
    private BridgePrefs prefs;
    private PhoneSetup phoneSetup;
    private LinearLayout content;
    /**
     * A single thread, so jobs run strictly one at a time in submission order. It is shut down in
     * onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final UpdateControls updateControls = new UpdateControls(this);
    /**
     * A separate single thread for the periodic history batches, so they never wait behind a
     * user-started job on io, and the reverse.
     */
    private final ExecutorService historyIo = Executors.newSingleThreadExecutor();
    private EditText codeInput;
    /**
     * Set only by job and cleared when its result reaches the UI thread. While it is true, add()
     * labels every button with the busy text and disables it, the tabs are disabled, and the
     * history tick does not start a batch.
     */
    private boolean busy;
    /**
     * Volatile because the stop condition passed to RemoteHistory.process reads it from the
     * historyIo thread, while the main thread flips it in resumeOverview, onPause and
     * openPhoneSetup.
     */
    private volatile boolean active;
    /**
     * Ensures at most one history batch is queued or running. It is set before submitting and
     * cleared only on the UI thread when the batch ends, whether or not the batch failed.
     */
    private boolean historyRunning;
    private boolean showingPhoneSetup;
    /**
     * 0 selects the overview, 1 the connection section, and any other value the settings section.
     * The value survives recreation through the saved state.
     */
    private int tab;
    /**
     * Shown as a tinted card at the top of the next render. navigate and job clear it; job then
     * replaces it with the task's result text.
     */
    private String notice = "";
    /**
     * Holds the pairing code the user is typing. codeInput is recreated on every render, so this
     * value is copied out before each rebuild and saved in the instance state.
     */
    private String draftCode = "";
    /**
     * Counts taps on the settings tab. A run of ten taps, each within 1.5 s of the one before,
     * opens the diagnostic log instead of switching tabs.
     */
    private int settingsTapCount;
    private long lastSettingsTap;
    /**
     * Measured in elapsedRealtime milliseconds. It starts at zero, so the first tick usually
     * refreshes the counters at once.
     */
    private long lastDeliveryRefresh;
    private final Handler historyHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second while active. It does two independent things: a throttled
     * refresh of the delivery counters, and starting a remote history batch when none is running.
     */
    private final Runnable historyTick = new Runnable() {
        @Override public void run() {
            // Once the screen is no longer active, the tick returns without reposting, so the loop
            // ends even if a callback was already queued.
            if (!active) return;
            long elapsed = SystemClock.elapsedRealtime();
            // For example, if the last refresh ran at 100000 ms, ticks at 101000 through 114000
            // skip it and the tick at 115000 refreshes.
            if (elapsed - lastDeliveryRefresh >= 15000L) {
                refreshDeliveryStatus();
                lastDeliveryRefresh = elapsed;
            }
            // A batch is started only when none is in flight, no user job is running,
            // BridgeService reports not running, and RemoteHistory says history is enabled for
            // these prefs.
            if (!historyRunning && !busy && !BridgeService.isRunning()
                    && RemoteHistory.enabled(MainActivity.this, prefs)) {
                historyRunning = true;
                historyIo.execute(() -> {
                    try {
                        // The heartbeat is sent before processing, so the stored server state is
                        // current for the batch.
                        CloudApi.heartbeat(MainActivity.this, prefs);
                        // The stop condition turns true once the screen pauses or the service
                        // starts running, which lets the batch end early rather than run alongside
                        // either.
                        RemoteHistory.process(MainActivity.this, prefs, 20,
                                () -> !active || BridgeService.isRunning());
                    } catch (Exception ignored) {
                    } finally {
                        runOnUiThread(() -> historyRunning = false);
                    }
                });
            }
            // The tick reposts itself even when it did no work, keeping the one-second cadence
            // until onPause or openPhoneSetup removes it.
            historyHandler.postDelayed(this, 1000);
        }
    };

    /**
     * prefs and phoneSetup must exist before anything else, because both the setup decision and
     * render read them.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = new BridgePrefs(this);
        phoneSetup = new PhoneSetup(this, prefs);
        // The default comes from PhoneSetup.requiredOnFirstLaunch, given whether the phone is
        // already paired. A saved state below overrides it, so rotating the screen mid-setup stays
        // in setup.
        showingPhoneSetup = PhoneSetup.requiredOnFirstLaunch(this, prefs.isPaired());
        if (saved != null) {
            tab = saved.getInt("tab", 0);
            draftCode = saved.getString("draft_code", "");
            showingPhoneSetup = saved.getBoolean("showing_phone_setup", showingPhoneSetup);
        }
        if (showingPhoneSetup) {
            // Restores the setup screen's scroll offset, or starts at the top on a fresh launch.
            // finishPhoneSetup is the callback run when the user completes setup.
            phoneSetup.render(saved == null ? 0 : saved.getInt("phone_setup_scroll"),
                    this::finishPhoneSetup);
            // Returning here skips render. The tabbed screen is built only once setup finishes.
            return;
        }
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // While setup is shown, the history tick and service-start logic of resumeOverview stay
        // off. Only the setup screen is refreshed, for example after permissions changed in system
        // settings.
        if (showingPhoneSetup) {
            refreshPhoneSetup();
            return;
        }
        resumeOverview();
    }

    /**
     * Shared by onResume and finishPhoneSetup. It is the single point that marks the screen active
     * and starts the history tick.
     */
    private void resumeOverview() {
        active = true;
        BridgeService.ensureStarted(this);
        // Recovery work is scheduled only for a paired, not-held phone. A scheduling
        // RuntimeException is logged rather than thrown, so the screen still renders.
        if (prefs != null && prefs.isPaired() && !prefs.isHeld()) {
            try { DeliveryScheduler.ensureRecovery(this); }
            catch (RuntimeException error) {
                DiagnosticLog.failure(DiagnosticLog.Event.RECOVERY_SCHEDULE_ERROR, error);
            }
        }
        // While busy, render is skipped because the finishing job renders anyway.
        if (prefs != null && !busy) render();
        // updateControls gets a condition that allows it to act only when the screen is active and
        // idle, plus render as the callback for refreshing the screen.
        updateControls.onResume(() -> active && !busy, this::render);
        // Removing before posting keeps repeated resumes from stacking two copies of the tick.
        historyHandler.removeCallbacks(historyTick);
        historyHandler.post(historyTick);
    }

    @Override protected void onPause() {
        active = false;
        // Resets the hidden settings-tap gesture, so a tap run cannot continue across a pause.
        settingsTapCount = 0;
        historyHandler.removeCallbacks(historyTick);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putInt("tab", tab);
        // Reads the live field when the connection section is showing, otherwise the draft kept
        // from the last rebuild.
        out.putString("draft_code", codeInput == null ? draftCode : codeInput.getText().toString());
        out.putBoolean("showing_phone_setup", showingPhoneSetup);
        // The scroll offset is saved only while setup is shown, which matches the onCreate branch
        // that reads it.
        if (showingPhoneSetup) out.putInt("phone_setup_scroll", phoneSetup.scrollPosition());
        super.onSaveInstanceState(out);
    }

    /**
     * Replaces the tabbed screen with the setup flow while resumed. It therefore stops the tick
     * and clears active the same way onPause does.
     */
    private void openPhoneSetup() {
        active = false;
        settingsTapCount = 0;
        historyHandler.removeCallbacks(historyTick);
        showingPhoneSetup = true;
        phoneSetup.render(0, this::finishPhoneSetup);
    }

    /**
     * Package-visible so the setup flow can ask for a redraw. It keeps the current scroll position
     * and does nothing once the activity is finishing or destroyed.
     */
    void refreshPhoneSetup() {
        if (showingPhoneSetup && !isFinishing() && !isDestroyed()) {
            phoneSetup.render(phoneSetup.scrollPosition(), this::finishPhoneSetup);
        }
    }

    private void finishPhoneSetup() {
        // Setup is marked complete before switching back, so the next launch's
        // requiredOnFirstLaunch check can see it.
        PhoneSetup.complete(this);
        showingPhoneSetup = false;
        resumeOverview();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts running work. A job that still posts back finds the activity
        // destroyed and skips its UI update.
        io.shutdownNow();
        updateControls.close();
        historyIo.shutdownNow();
        super.onDestroy();
    }

    private void render() {
        if (isFinishing() || isDestroyed()) return;
        // Requests to render while setup is shown are redirected to the setup screen, so callers
        // never need to check which mode is active.
        if (showingPhoneSetup) {
            refreshPhoneSetup();
            return;
        }
        // These views exist only while the overview tab is built. Clearing them makes
        // refreshDeliveryStatus a no-op on other tabs, and overview() assigns them again.
        deliveryNumbers = null;
        deliverySummary = null;
        deliveryConnection = null;
        deliveryError = null;
        deliveryReview = null;
        // The typed code is captured before the field is dropped. connection() creates a new field
        // filled from draftCode.
        if (codeInput != null) {
            draftCode = codeInput.getText().toString();
            codeInput = null;
        }
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        Ui.insets(this, root, Ui.dp(this, 16));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView heroIcon = new ImageView(this);
        heroIcon.setImageResource(R.drawable.brand_icon);
        heroIcon.setContentDescription("SMS Bridge");
        header.addView(heroIcon, new LinearLayout.LayoutParams(Ui.dp(this, 48),
                Ui.dp(this, 48)));
        LinearLayout titleBox = Ui.column(this);
        titleBox.setPaddingRelative(Ui.dp(this, 12), 0, 0, 0);
        Ui.addText(titleBox, "SMS Bridge", 24, Ui.NAVY, true);
        Ui.addText(titleBox, L.t(R.string.m_bc45b0eef853), 12, Ui.MUTED, false);
        header.addView(titleBox,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content = Ui.column(this);
        content.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 12));
        scroll.addView(content);
        // A height of 0 with weight 1 makes the scroll area take all space between the header and
        // the tab bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (!notice.isEmpty()) {
            LinearLayout status = Ui.card(this, content, Color.rgb(224, 242, 242));
            Ui.addText(status, notice, 14, Ui.INK, false);
        }
        if (prefs.isHeld()) {
            LinearLayout hold = Ui.card(this, content, Color.rgb(255, 237, 216));
            Ui.addText(hold, L.t(R.string.m_736da2302fce), 19, Ui.INK, true);
            Ui.addText(hold, L.t(R.string.m_e57b87acce28), 14, Ui.INK, false);
        }
        // The notice and hold cards are added to content first, so they always sit above the
        // selected tab's cards.
        if (tab == 0) overview();
        else if (tab == 1) connection();
        else settings();
        LinearLayout tabs = new LinearLayout(this);
        String[] names = {
                L.t(R.string.m_bd3a5be11e2a),
                L.t(R.string.m_ab71afb97f2e),
                L.t(R.string.m_985b5e0f2ccf)
        };
        for (int index = 0; index < names.length; index++) {
            // The loop index is copied into a final local so each button's lambda captures its own
            // tab number.
            int target = index;
            Button tabButton = Ui.button(this, names[index], index == tab, () -> navigate(target));
            tabButton.setTextSize(12);
            tabButton.setEnabled(!busy);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(2, 0, 2, 0);
            tabs.addView(tabButton, params);
        }
        root.addView(tabs);
        // The whole tree is replaced on every call. Views from earlier renders, and their
        // listeners, are discarded.
        setContentView(root);
    }

    /**
     * Besides switching tabs, this method implements the hidden diagnostic gesture on the settings
     * tab.
     */
    private void navigate(int target) {
        if (target == 2) {
            long now = SystemClock.elapsedRealtime();
            // The count resets when more than 1500 ms passed since the last tap, or when the clock
            // reads earlier than the last tap. For example, taps at 0, 1400, 2800 ... 12600 ms
            // reach ten and open the log, while a 1600 ms pause starts counting again from one.
            if (now - lastSettingsTap > 1500L || now < lastSettingsTap) settingsTapCount = 0;
            lastSettingsTap = now;
            // The tenth tap opens the diagnostic log and returns, so the tab does not change on
            // that tap.
            if (++settingsTapCount >= 10) {
                settingsTapCount = 0;
                startActivity(new Intent(this, DiagnosticLogActivity.class));
                return;
            }
        } else {
            settingsTapCount = 0;
        }
        // Switching tabs clears any notice before rebuilding.
        tab = target;
        notice = "";
        render();
    }

    private TextView deliveryNumbers;
    private TextView deliverySummary;
    private TextView deliveryConnection;
    private TextView deliveryError;
    private Button deliveryReview;

    /**
     * Cards are added to content, which render has just emptied and recreated.
     */
    private void overview() {
        updateControls.addOverviewCard(content, busy);
        LinearLayout status = Ui.card(this, content, Ui.NAVY);
        // The headline picks the first matching state in this order: not paired, held, forwarding
        // enabled, otherwise disabled.
        Ui.addText(status, L.t(!prefs.isPaired() ? R.string.m_3582cbf15fc8
                : prefs.isHeld() ? R.string.m_57d6c461184a
                : prefs.isEnabled() ? R.string.m_83a2d781fc76 : R.string.m_ce7e14203276),
                25, Color.WHITE, true);
        // The paired line shows the recipient name and the number of target IDs for the current
        // destination.
        Ui.addText(status, prefs.isPaired()
                ? L.t(R.string.m_3225516f2cf5) + prefs.getRecipientName()
                + L.t(R.string.m_f461efe85bc6)
                + prefs.targetIds(prefs.getDestinationId()).length()
                : L.t(R.string.m_bee00fb96a37),
                14, Color.rgb(202, 224, 232), false);
        if (!prefs.isPaired()) {
            // Jumps straight to the connection tab without clearing the notice or touching the tap
            // counter, unlike navigate.
            add(status, L.t(R.string.m_caf30448f27a), true,
                    () -> {
                tab = 1;
                render();
            });
        } else {
            add(status, L.t(prefs.isEnabled() ? R.string.m_8b8c6b14b054 : R.string.m_1e1af2f28fec),
                    true, this::toggle);
        }
        LinearLayout actions = Ui.card(this, content, Color.WHITE);
        Ui.addText(actions, L.t(R.string.design_actions), 20, Ui.INK, true);
        Ui.addText(actions, new ForwardingRules(this).summary(), 14, Ui.MUTED, false);
        add(actions, L.f("one_dialogs"), true,
                () -> startActivity(new Intent(this, DialogsActivity.class)));
        add(actions, L.f("one_diagnostics"), false,
                () -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        LinearLayout health = Ui.card(this, content, Color.WHITE);
        Ui.addText(health, L.t(R.string.m_77439d23b79a), 20, Ui.INK, true);
        deliveryNumbers = Ui.addText(health, "", 15, Ui.MUTED, false);
        deliveryConnection = Ui.addText(health, "", 13, Ui.TEAL, false);
        deliveryConnection.setId(R.id.delivery_connection);
        deliverySummary = Ui.addText(health, "", 13, Ui.MUTED, false);
        // The test delivery action is offered only for a paired phone that is not held.
        if (prefs.isPaired() && !prefs.isHeld()) {
            add(health, L.t(R.string.delivery_test_action), false,
                    this::testDelivery);
        }
        // Kept in a field, not added through add(), so refreshDeliveryStatus can show it only when
        // there are deliveries to review.
        deliveryReview = Ui.button(this, L.t(R.string.m_d2a7aa0a5e1e), false,
                this::reviewDeliveries);
        deliveryReview.setEnabled(!busy);
        Ui.addButton(health, deliveryReview);
        deliveryError = Ui.addText(health, "", 14, Color.rgb(150, 73, 20), false);
        deliveryError.setId(R.id.delivery_error);
        // Fills the new views at once, instead of waiting up to 15 s for the tick.
        refreshDeliveryStatus();
    }

    private void refreshDeliveryStatus() {
        // Does nothing when the overview views are not built, so the tick is harmless on other
        // tabs.
        if (deliveryNumbers == null || isFinishing() || isDestroyed()) return;
        int pending;
        int review;
        // The outbox is opened and closed on the main thread each call. Only its two counts are
        // read.
        try (Outbox outbox = new Outbox(this)) {
            pending = outbox.pendingCount();
            review = outbox.reviewCount();
        }
        deliveryNumbers.setText(L.t(R.string.m_110f6b852c24) + pending
                + L.t(R.string.m_295a5496ef39) + review
                + L.t(R.string.m_951a846daf4b) + prefs.getDeliveredCount()
                + L.t(R.string.m_d74a90b1aa6a) + Ui.time(prefs.getLastSuccess()));
        long heartbeat = prefs.getHeartbeat();
        // A heartbeat younger than 120000 ms counts as connected. For example, 90 s ago shows
        // connected, 150 s ago shows last contact, and a heartbeat in the future (negative age) or
        // none at all (zero) also shows last contact.
        long age = System.currentTimeMillis() - heartbeat;
        deliveryConnection.setText(L.t(heartbeat > 0 && age >= 0 && age < 120000L
                ? R.string.delivery_connected : R.string.delivery_last_contact)
                + ": " + Ui.time(heartbeat));
        deliverySummary.setText(prefs.getDeliverySummary());
        deliverySummary.setVisibility(prefs.getDeliverySummary().isEmpty() ? View.GONE
                : View.VISIBLE);
        // The review button appears only when at least one delivery awaits review.
        deliveryReview.setVisibility(review > 0 ? View.VISIBLE : View.GONE);
        String message = prefs.getErrorMessage();
        // The error block is hidden when no message is stored. Otherwise the time and HTTP status
        // are appended only when positive, for example with a status of 429 the text ends in (HTTP
        // 429).
        deliveryError.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        if (!message.isEmpty()) {
            deliveryError.setText(L.t(R.string.delivery_last_error)
                    + (prefs.getErrorTime() > 0L ? " · " + Ui.time(prefs.getErrorTime()) : "")
                    + "\n" + message
                    + (prefs.getErrorStatus() > 0 ? " (HTTP " + prefs.getErrorStatus() + ")" : ""));
        }
    }

    /**
     * When full is true, extra explanatory texts are added before and after the actions.
     */
    private void historyCard(boolean full) {
        LinearLayout history = Ui.card(this, content, Color.WHITE);
        Ui.addText(history, L.t(R.string.m_aaa0449af2cb), 20, Ui.INK, true);
        if (full) Ui.addText(history, L.t(R.string.m_81f142ca817d), 14, Ui.MUTED, false);
        add(history, L.t(R.string.m_5d0c17a92b4a), false, () -> {
            // Without READ_SMS, the permission is requested with code 20.
            // onRequestPermissionsResult opens HistoryActivity once the permission is granted.
            if (!has(Manifest.permission.READ_SMS)) {
                PhoneSetup.explainAndRequest(this, PhoneSetup.Access.HISTORY, 20);
                return;
            }
            startActivity(new Intent(this, HistoryActivity.class));
        });
        Ui.addText(history, L.t(R.string.m_bfbf0c7302d7)
                + L.t(prefs.isHistoryEnabled() ? R.string.m_a8dae0ec0e90
                : R.string.m_36735a542b8b)
                + L.t(R.string.m_206277423d3e), 14, Ui.MUTED, false);
        // The enable and disable actions exist only for a paired phone. The manual run is offered
        // only while history is enabled.
        if (prefs.isPaired()) {
            add(history, L.t(prefs.isHistoryEnabled()
                            ? R.string.m_76b3e0599588
                            : R.string.m_fdc6ab445a05),
                    false, this::toggleHistory);
            if (prefs.isHistoryEnabled()) {
                // A manual run sends a heartbeat, then processes history through job with no limit
                // argument, so it shows the busy state and reports the result as a notice.
                add(history, L.t(R.string.m_1cc6a93d0734), false, () -> job(() -> {
                    CloudApi.heartbeat(this, prefs);
                    RemoteHistory.process(this, prefs);
                    return L.t(R.string.m_41b01d37df16);
                }));
            }
        }
        if (full) Ui.addText(history, L.t(R.string.design_history_filters), 13, Ui.MUTED, false);
    }

    /**
     * Shows one of three states: paired, a pairing started and not yet expired, or entry of a
     * fresh code.
     */
    private void connection() {
        LinearLayout section = Ui.card(this, content, Color.WHITE);
        Ui.addText(section, L.t(prefs.isPaired() ? R.string.m_7d08cd0fdf27
                : R.string.m_3078177f1e4d), 23, Ui.INK, true);
        if (prefs.isPaired()) {
            Ui.addText(section, L.t(R.string.m_e998c03fae79) + prefs.getRecipientName() + "\nID: "
                    + prefs.getRecipientId() + L.t(R.string.m_9ebe19447dab)
                    + prefs.getDestinationId(), 14, Ui.MUTED, false);
            Ui.addText(section, L.t(R.string.m_cd1bbf0c7e6f) + Ui.time(prefs.getHeartbeat())
                    + L.t(R.string.m_f531335efebf)
                    + L.t(prefs.isServerPaused() ? R.string.m_a861092dcf47
                    : R.string.m_dc9337ff5b42), 14, Ui.MUTED, false);
            add(section, L.t(R.string.m_dc95a751bfce), true,
                    () -> open("https://t.me/example_relay_bot"));
            add(section, L.t(R.string.m_d78c544ed13b), false,
                    () -> startActivity(new Intent(this, RecipientsActivity.class)));
            add(section, L.t(R.string.m_87cb1172f2cd), false, this::check);
            add(section, L.t(R.string.m_640042a336f9), false, this::disconnect);
            return;
        }
        // A pairing is pending while a token is stored and its expiry lies ahead. After expiry,
        // the code entry shows again without clearing the token.
        if (prefs.getPairToken() != null
                && prefs.getPairExpires() > System.currentTimeMillis()) {
            Ui.addText(section, L.t(R.string.m_4e994e587bcc), 19, Ui.INK, true);
            Ui.addText(section, prefs.getRecipientName() + "\nTelegram ID: "
                    + prefs.getRecipientId()
                    + L.t(R.string.m_6c6108a18d0f), 15, Ui.MUTED, false);
            add(section, L.t(R.string.m_a54de11d48ff), true,
                    () -> open("https://t.me/example_relay_bot"));
            // Confirming in the dialog calls complete(), which exchanges the pairing token for
            // device credentials.
            add(section, L.t(R.string.m_b8a938248167), true,
                    () -> new AlertDialog.Builder(this)
                            .setTitle(L.t(R.string.m_0b9b8a9b0d3e))
                            .setMessage(prefs.getRecipientName() + "\nID: " + prefs.getRecipientId()
                                    + L.t(R.string.m_c9efa5b9294d))
                            .setNegativeButton(L.t(R.string.m_8fbe9b75cbdf), null)
                            .setPositiveButton(L.t(R.string.m_27bca309f5f8),
                                    (dialog, which) -> complete())
                            .show());
            add(section, L.t(R.string.m_f1c3e07ce05e), false, () -> {
                // Cancelling drops the pending pairing locally and rerenders, which shows the code
                // entry again.
                prefs.cancelPair();
                render();
            });
            return;
        }
        Ui.addText(section, L.t(R.string.m_167218abcf39), 15, Ui.MUTED, false);
        add(section, L.t(R.string.m_7d5bdcae31c6), false,
                () -> open("https://t.me/example_relay_bot"));
        // A new field is built on each render and refilled from draftCode, so typed text survives
        // rebuilds while busy.
        codeInput = new EditText(this);
        codeInput.setSingleLine(true);
        codeInput.setHint("XXXX-XXXX");
        codeInput.setText(draftCode);
        codeInput.setTextSize(24);
        codeInput.setTextColor(Ui.INK);
        codeInput.setHintTextColor(Ui.MUTED);
        codeInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The field is kept out of autofill. It takes at most 12 characters, is uppercased, and
        // gets no suggestions.
        codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        section.addView(codeInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));
        codeInput.setEnabled(!busy);
        add(section, L.t(R.string.m_a42aee58d60a), true, () -> {
            // normalizeCode returns null for input it rejects. That case shows a dialog right away
            // without any network call.
            String code = CloudApi.normalizeCode(codeInput.getText().toString());
            if (code == null) {
                message(L.t(R.string.m_3f4a77659d78));
                return;
            }
            job(() -> {
                JSONObject response = CloudApi.begin(code);
                String token = response.getString("pairing_token");
                String recipient = response.getString("recipient_id");
                // The token must be exactly 43 characters from letters, digits, underscore and
                // hyphen. The recipient must be 1 to 16 digits with no leading zero. Any other
                // value throws a plain Exception, which job turns into the generic failure text.
                if (!token.matches("[A-Za-z0-9_-]{43}") || !recipient.matches("[1-9][0-9]{0,15}")) {
                    throw new Exception("protocol");
                }
                prefs.savePair(token, recipient, response.optString("recipient_name",
                                L.t(R.string.m_1ce9cb8f10e0)),
                        System.currentTimeMillis()
                                + Math.min(600L, response.optLong("expires_in", 600L)) * 1000L);
                return L.t(R.string.m_1cba44305915);
            });
        });
        Ui.addText(section, L.t(R.string.m_37c3b691365b), 13, Ui.MUTED, false);
    }

    /**
     * The second pairing step. It needs the token and recipient stored by savePair.
     */
    private void complete() {
        job(() -> {
            JSONObject response = CloudApi.pair(prefs.getPairToken(), true);
            // The server's recipient must equal the stored one, otherwise the pairing is rejected
            // as a mismatch and nothing is saved.
            if (!prefs.getRecipientId().equals(response.optString("recipient_id"))) {
                throw new Exception("recipient_mismatch");
            }
            // Any status other than ready returns a message and keeps the pending state, so the
            // user can confirm again later.
            if (!"ready".equals(response.optString("status"))) {
                return L.t(R.string.m_ce779e63a024);
            }
            String token = response.getString("device_token");
            String device = response.getString("device_id");
            // The device token must be 64 lowercase hex characters and the device ID exactly 22
            // URL-safe characters before anything is stored.
            if (!token.matches("[a-f0-9]{64}") || !device.matches("[A-Za-z0-9_-]{22}")) {
                throw new Exception("protocol");
            }
            prefs.finishPair(token, device, response.getString("recipient_id"),
                    response.optString("recipient_name", L.t(R.string.m_1ce9cb8f10e0)));
            // Delivery work is scheduled only after finishPair has stored the credentials it
            // needs.
            DeliveryScheduler.ensureRecovery(this);
            DeliveryScheduler.schedule(this);
            return L.t(R.string.m_4573a0fa7f7d);
        });
    }

    private void toggle() {
        // Disabling is immediate and local: the flag is cleared and the service is woken, with no
        // confirmation and no network call.
        if (prefs.isEnabled()) {
            prefs.setEnabled(false);
            BridgeService.wake();
            notice = L.t(R.string.m_6c85b7369209);
            render();
            return;
        }
        if (prefs.isHeld()) {
            message(L.t(R.string.m_77e0c55c41d5));
            return;
        }
        // The checks run in order: held, RECEIVE_SMS (requested with code 10, after which
        // onRequestPermissionsResult calls toggle again), then at least one target ID.
        if (!has(Manifest.permission.RECEIVE_SMS)) {
            PhoneSetup.explainAndRequest(this, PhoneSetup.Access.INCOMING, 10);
            return;
        }
        if (prefs.targetIds(prefs.getDestinationId()).length() == 0) {
            message(L.t(R.string.m_f51f67c02040));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(L.t(R.string.m_dda1befbf818))
                .setMessage(L.t(R.string.m_5af4fec5fc66)
                        + prefs.targetIds(prefs.getDestinationId()).length()
                        + L.t(R.string.m_20d68067f769))
                .setNegativeButton(L.t(R.string.m_8fbe9b75cbdf), null)
                .setPositiveButton(L.t(R.string.m_de7eed42c7da), (dialog, which) -> job(() -> {
                    // The heartbeat runs first so isSmsReady and isServerPaused reflect the
                    // server's answer. If the server is not ready, forwarding stays off.
                    CloudApi.heartbeat(this, prefs);
                    if (!prefs.isSmsReady()) return L.t(R.string.m_6b29f515dbbb);
                    // Forwarding is authorized before being enabled, then delivery recovery and
                    // scheduling start. The result text differs when the server has paused
                    // delivery.
                    prefs.authorizeForwarding();
                    prefs.setEnabled(true);
                    DeliveryScheduler.ensureRecovery(this);
                    DeliveryScheduler.schedule(this);
                    return prefs.isServerPaused() ? L.t(R.string.m_cddccb9296d3)
                            : L.t(R.string.m_7710583029b4);
                })).show();
    }

    /**
     * Sends a heartbeat, reschedules delivery work, then reports paused, ready or not ready,
     * checked in that order.
     */
    private void check() {
        job(() -> {
            CloudApi.heartbeat(this, prefs);
            DeliveryScheduler.ensureRecovery(this);
            DeliveryScheduler.schedule(this);
            return L.t(prefs.isServerPaused() ? R.string.m_c238227d3369
                    : prefs.isSmsReady() ? R.string.m_6fe957a5a6fb : R.string.m_793f31445c64);
        });
    }

    private void testDelivery() {
        new AlertDialog.Builder(this)
                .setTitle(L.t(R.string.delivery_test_action))
                .setMessage(L.t(R.string.delivery_test_confirm))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(L.t(R.string.m_27bca309f5f8), (dialog, which) -> job(() -> {
                    // A null report is shown with the same text used when there are no target IDs.
                    DeliveryReport report = CloudApi.testDelivery(prefs);
                    return report == null ? L.t(R.string.m_f51f67c02040)
                            : L.t(R.string.delivery_test_result)
                                    + "\n" + report.summary;
                }))
                .show();
    }

    private void toggleHistory() {
        // Turning history off updates the local flag and screen first, then reports the change to
        // the server through a heartbeat job.
        if (prefs.isHistoryEnabled()) {
            prefs.setHistoryEnabled(false);
            notice = L.t(R.string.m_d9424dea34ea);
            render();
            job(() -> {
                CloudApi.heartbeat(this, prefs);
                return L.t(R.string.m_7749f9c906ea);
            });
            return;
        }
        if (!has(Manifest.permission.READ_SMS)) {
            // READ_SMS is requested with code 21. After a grant, onRequestPermissionsResult calls
            // this method again if still paired and history is still off.
            PhoneSetup.explainAndRequest(this, PhoneSetup.Access.HISTORY, 21);
            return;
        }
        if (prefs.isHeld()) {
            message(L.t(R.string.m_4f9fa60a2c13));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(L.t(R.string.m_1e048e24ac64))
                .setMessage(L.t(R.string.m_918517ff1304) + prefs.getRecipientName()
                        + " (ID " + prefs.getRecipientId()
                        + L.t(R.string.m_d44e29e0ab89))
                .setNegativeButton(L.t(R.string.m_8fbe9b75cbdf), null)
                .setPositiveButton(L.t(R.string.m_241ed4211aa1), (dialog, which) -> {
                    // The flag is set and scheduling started before the job, so the first batch
                    // runs with history already enabled.
                    prefs.setHistoryEnabled(true);
                    DeliveryScheduler.ensureRecovery(this);
                    DeliveryScheduler.schedule(this);
                    job(() -> {
                        CloudApi.heartbeat(this, prefs);
                        RemoteHistory.process(this, prefs);
                        return L.t(R.string.m_55e3fc116984);
                    });
                }).show();
    }

    private void settings() {
        LinearLayout filters = Ui.card(this, content, Color.WHITE);
        Ui.addText(filters, L.t(R.string.filters_title), 20, Ui.INK, true);
        Ui.addText(filters, new ForwardingRules(this).summary(), 14, Ui.MUTED, false);
        // The filter summary is shown the same way on the overview card.
        add(filters, L.t(R.string.filters_title), true,
                () -> startActivity(new Intent(this, FiltersActivity.class)));
        if (prefs.isPaired()) {
            add(filters, L.t(R.string.m_d78c544ed13b), false,
                    () -> startActivity(new Intent(this, RecipientsActivity.class)));
        }
        add(filters, L.f("one_masking"), false,
                () -> startActivity(new Intent(this, MaskingActivity.class)));
        LinearLayout language = Ui.card(this, content, Color.WHITE);
        Ui.addText(language, L.t(R.string.language_title), 20, Ui.INK, true);
        // The stored choice auto shows the automatic label. Any other choice shows the current
        // locale's language name in that language.
        Ui.addText(language, L.selected(this).equals("auto")
                ? L.t(R.string.language_auto)
                : L.locale().getDisplayLanguage(L.locale()), 14, Ui.MUTED, false);
        add(language, L.t(R.string.language_title), false, () -> L.choose(this));
        // The foreground service card appears only for a paired phone.
        if (prefs.isPaired()) foregroundCard();
        historyCard(true);
        LinearLayout updates = Ui.card(this, content, Color.WHITE);
        Ui.addText(updates, L.t(R.string.m_1eb91e3a5236), 21, Ui.INK, true);
        Ui.addText(updates, L.t(R.string.m_e1f5813c28f3) + L.version()
                + L.t(R.string.m_545e98b162d9), 14, Ui.MUTED, false);
        updateControls.addSettingsButton(updates, busy);
        LinearLayout compatibility = Ui.card(this, content, Color.WHITE);
        Ui.addText(compatibility, L.t(R.string.compat_title), 23, Ui.INK, true);
        Ui.addText(compatibility, Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE, 14, Ui.MUTED, false);
        // The device family picks which compatibility guide text to show.
        DeviceCompatibility.Family family = DeviceCompatibility.family();
        Ui.addText(compatibility, L.t(DeviceCompatibility.guide(family)),
                14, Ui.MUTED, false);
        // Opens the setup flow in place, which stops the history tick until setup finishes.
        add(compatibility, L.t(R.string.setup_title), true, this::openPhoneSetup);
        add(compatibility, L.t(R.string.compat_open_checks), false,
                () -> startActivity(new Intent(this, CompatibilityActivity.class)));
        LinearLayout privacy = Ui.card(this, content, Color.WHITE);
        Ui.addText(privacy, L.t(R.string.m_26b83d918d11), 20, Ui.INK, true);
        Ui.addText(privacy, L.t(R.string.m_6b319f26d402), 14, Ui.MUTED, false);
        add(privacy, L.t(R.string.privacy_policy_link), false,
                () -> open("https://app.example/privacy.html"));
        add(privacy, L.t(R.string.m_39a6e95dfec7), false,
                () -> new AlertDialog.Builder(this)
                        .setTitle(L.t(R.string.m_c42c6056db98))
                        .setMessage(L.t(R.string.m_24df75c5fe53))
                        .setNegativeButton(L.t(R.string.m_8fbe9b75cbdf), null)
                        .setPositiveButton(L.t(R.string.m_be99b1361201), (dialog, which) -> {
                            // The outbox is cleared on the main thread right after confirmation,
                            // then a notice is shown.
                            try (Outbox outbox = new Outbox(this)) { outbox.clear(); }
                            notice = L.t(R.string.m_79c6ac624694);
                            render();
                        }).show());
        Ui.addText(privacy, "SMS Bridge " + L.version()
                + L.t(R.string.m_ec98ca8b8370), 13, Ui.MUTED, false);
    }

    /**
     * Disconnecting runs entirely as a job after confirmation.
     */
    private void disconnect() {
        new AlertDialog.Builder(this)
                .setTitle(L.t(R.string.m_11e7cbd59eab))
                .setMessage(L.t(R.string.m_d9ab5f837b7c))
                .setNegativeButton(L.t(R.string.m_8fbe9b75cbdf), null)
                .setPositiveButton(L.t(R.string.m_bb5bdd176cdf), (dialog, which) -> job(() -> {
                    // Forwarding, the service and scheduled work are stopped before the network
                    // call, so local sending ends even if revoking fails.
                    prefs.setEnabled(false);
                    BridgeService.stop(this);
                    DeliveryScheduler.cancel(this);
                    boolean remote = true;
                    // A failed revoke does not stop the local cleanup. It only changes which
                    // result text is shown.
                    try { CloudApi.revoke(prefs); }
                    catch (Exception ignored) { remote = false; }
                    // Preferences are cleared and then the outbox emptied, so no queued messages
                    // remain after disconnecting.
                    prefs.clear();
                    try (Outbox outbox = new Outbox(this)) { outbox.clear(); }
                    return L.t(remote ? R.string.m_9a055bc2270c
                            : R.string.m_686d82137856);
                })).show();
    }

    private void reviewDeliveries() {
        java.util.List<String> items;
        // The review list is read synchronously when the button is tapped and joined with blank
        // lines between items.
        try (Outbox outbox = new Outbox(this)) { items = outbox.reviews(); }
        new AlertDialog.Builder(this)
                .setTitle(L.t(R.string.m_b3814252aeb9))
                .setMessage(L.t(R.string.m_214e1adb73e4)
                        + android.text.TextUtils.join("\n\n", items))
                .setNegativeButton(L.t(R.string.m_a7a4033657e8), null)
                .setPositiveButton(L.t(R.string.m_91a431720c4b), (dialog, which) ->
                        new AlertDialog.Builder(this)
                                .setTitle(L.t(R.string.m_e745e9c769e8))
                                .setMessage(L.t(R.string.m_553773a3c812))
                                .setNegativeButton(L.t(R.string.m_8fbe9b75cbdf), null)
                                .setPositiveButton(L.t(R.string.m_be99b1361201), (inner, action) -> {
                                    try (Outbox outbox = new Outbox(this)) { outbox.clearReviewed(); }
                                    render();
                                }).show()).show();
    }

    private boolean has(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The returned text becomes the notice. A thrown exception is mapped to text by job.
     */
    private interface Task { String run() throws Exception; }

    /**
     * Foreground service card: notification access and the user's wish to keep
     * the service running are checked and changed separately.
     */
    private void foregroundCard() {
        // The status line picks the first matching state in this order: not wanted, notifications
        // blocked, running, otherwise wanted but stopped.
        LinearLayout status = Ui.card(this, content, Color.WHITE);
        Ui.addText(status, L.t(R.string.m_cdaa876111e5), 20, Ui.INK, true);
        boolean allowed = BridgeService.notificationsAllowed(this);
        boolean wanted = prefs.isForegroundWanted();
        Ui.addText(status, L.t(!wanted ? R.string.m_149c1174a834
                : !allowed ? R.string.m_faaa3e893b87
                : BridgeService.isRunning() ? R.string.m_14270f13ada0
                : R.string.m_677eaf367c77), 15, Ui.NAVY, true);
        Ui.addText(status, L.t(R.string.m_0181213d2e27), 14, Ui.MUTED, false);
        if (!allowed) {
            add(status, L.t(R.string.m_7ad54b94fcd4), true, () -> {
                // The wish is recorded first. The user is then sent to the first blocker: the
                // runtime permission on Android 13 and later, then the app-wide notification
                // switch, then the connection channel's settings.
                prefs.setForegroundWanted(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !has(Manifest.permission.POST_NOTIFICATIONS)) {
                    PhoneSetup.explainAndRequest(this, PhoneSetup.Access.NOTIFICATIONS, 43);
                    return;
                }
                if (!BridgeService.appNotificationsAllowed(this)) {
                    safeStart(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    return;
                }
                safeStart(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, BridgeService.CHANNEL));
            });
        }
        if (wanted) {
            add(status, L.t(R.string.m_7e9b25870e77), false, () -> {
                // Stopping clears the wish and logs the request before stopping the service, then
                // shows a notice.
                prefs.setForegroundWanted(false);
                DiagnosticLog.event(DiagnosticLog.Event.SERVICE_STOP_REQUESTED);
                BridgeService.stop(this);
                notice = L.t(R.string.m_19c00f404d1f);
                render();
            });
        } else {
            add(status, L.t(R.string.m_ca013e75230e), true, () -> {
                prefs.setForegroundWanted(true);
                // The notice depends on whether notifications are allowed once the service is
                // asked to start.
                BridgeService.ensureStarted(this);
                notice = L.t(BridgeService.notificationsAllowed(this)
                        ? R.string.m_3b9348c0d10c : R.string.m_7b3717e04f99);
                render();
            });
        }
        Ui.addText(status, L.t(R.string.m_4757df94f90d), 12, Ui.MUTED, false);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service is asked to start after every permission result, since a new grant may let
        // it run.
        BridgeService.ensureStarted(this);
        if (showingPhoneSetup) {
            refreshPhoneSetup();
            return;
        }
        notice = L.t(R.string.m_aae18dfcfa66);
        render();
        // Follow-up actions are skipped when the activity is finishing, since render has already
        // returned early in that case.
        if (isFinishing() || isDestroyed()) return;
        // Each request code resumes its own action only if the permission is now granted: 10
        // retries enabling forwarding, 20 opens history, 21 retries turning history on.
        if (requestCode == 10 && prefs.isPaired() && has(Manifest.permission.RECEIVE_SMS)) toggle();
        if (requestCode == 20 && has(Manifest.permission.READ_SMS)) {
            startActivity(new Intent(this, HistoryActivity.class));
        }
        if (requestCode == 21 && prefs.isPaired() && !prefs.isHistoryEnabled()
                && has(Manifest.permission.READ_SMS)) {
            toggleHistory();
        }
    }

    private void add(LinearLayout card, String text, boolean primary, Runnable action) {
        // While busy, every button shows the busy label and is disabled. Each render therefore
        // reflects the job state without extra bookkeeping.
        Button button = Ui.button(this, busy ? L.t(R.string.m_7e4f3baf839f) : text, primary, action);
        button.setEnabled(!busy);
        Ui.addButton(card, button);
    }

    private void appSettings() {
        safeStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    void open(String url) {
        safeStart(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Catches any failure to start the activity, such as no app handling the intent, and shows a
     * dialog instead. The return value reports success.
     */
    private boolean safeStart(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
            message(L.t(R.string.m_98b7a5a782dd));
            return false;
        }
    }

    private void message(String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(L.t(R.string.m_e2ce86b38fd5), null)
                .show();
    }

    /**
     * Runs a Task off the main thread with a busy state. A call made while another job runs is
     * ignored, not queued.
     */
    private void job(Task task) {
        if (busy) return;
        busy = true;
        notice = "";
        // Rendering before submitting disables the buttons at once and clears the old notice.
        render();
        io.execute(() -> {
            String result;
            try {
                result = task.run();
            } catch (CloudApi.ApiError error) {
                result = error.getMessage();
                prefs.markApiError(error);
                if (error.held) prefs.setHeld(true);
                if (error.revoked) prefs.setEnabled(false);
            } catch (Exception ignored) {
                result = L.t(R.string.m_651426decd64);
            }
            String finalResult = result;
            runOnUiThread(() -> {
                // No UI update happens after the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                // After every job, whatever its outcome, the service is started and woken so it
                // sees any changed preferences, and busy is cleared before the result is rendered.
                BridgeService.ensureStarted(this);
                BridgeService.wake();
                notice = finalResult;
                render();
            });
        });
    }
}
