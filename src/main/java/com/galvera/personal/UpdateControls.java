/*
 * Connects the main screen to the update system. On each resume it schedules the periodic check
 * worker and runs one check on a private single background thread. If that check finds an
 * available release, the result goes back to the UI thread, which runs the refresh callback and
 * then shows a prompt only when AppUpdates allows it. The overview card and settings button read
 * only the cached release, and every path into the updater opens UpdatesActivity.
 */
package com.galvera.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Runs update checks on resume and offers the updater from the main screen. */
final class UpdateControls {
  /**
   * One worker thread, so checks queued by repeated resumes run one after another rather than in
   * parallel.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final MainActivity activity;

  UpdateControls(MainActivity activity) {
    this.activity = activity;
  }

  static void schedule(Context context) {
    UpdateCheckWorker.schedule(context);
  }

  /**
   * The eligible supplier is evaluated on the UI thread when a result arrives, not when the check
   * starts, so it sees the screen's state at that moment.
   */
  void onResume(BooleanSupplier eligible, Runnable refresh) {
    schedule(activity);
    io.execute(
        () -> {
          try {
            AppRelease release = AppUpdates.check(activity, false);
            if (release != null && release.available()) {
              activity.runOnUiThread(() -> showUpdate(release, eligible, refresh));
            }
          } catch (Exception ignored) {
            // Check failures are ignored here.
          }
        });
  }

  private void showUpdate(AppRelease release, BooleanSupplier eligible, Runnable refresh) {
    // A result can land after the activity has finished or become ineligible, so nothing is shown
    // then.
    if (activity.isFinishing() || activity.isDestroyed() || !eligible.getAsBoolean()) return;
    // Refresh runs even when the prompt is suppressed below, so the screen can reflect the release
    // without a dialog.
    refresh.run();
    if (!AppUpdates.shouldPrompt(activity, release)) return;
    // The prompt is recorded before the dialog appears, so the next resume's shouldPrompt already
    // sees it.
    AppUpdates.prompted(activity, release);
    new AlertDialog.Builder(activity)
        .setTitle(L.t(R.string.m_62d9520d7b47) + release.version)
        .setMessage(release.notes + L.t(R.string.m_fec828e9f2f3))
        .setNegativeButton(L.t(R.string.m_7996f711496a), null)
        .setPositiveButton(
            L.t(R.string.m_603e460bf59c), (dialog, which) -> openUpdater())
        .show();
  }

  void addOverviewCard(LinearLayout parent, boolean paired) {
    AppRelease release = AppUpdates.cached(activity);
    if (release == null || !release.available()) return;
    LinearLayout card = Ui.card(activity, parent, Color.WHITE);
    Ui.addText(
        card,
        L.t(R.string.m_2d00a81d3868) + release.version,
        20,
        Ui.NAVY,
        true);
    addButton(card, R.string.m_f2974eecaf16, paired);
  }

  void addSettingsButton(LinearLayout parent, boolean paired) {
    addButton(parent, R.string.m_7d554f8e97d3, paired);
  }

  /**
   * When paired, the alternate label replaces textId and the button is disabled, so the updater
   * cannot be opened from here.
   */
  private void addButton(LinearLayout parent, int textId, boolean paired) {
    Button button =
        Ui.button(activity, L.t(paired ? R.string.m_7e4f3baf839f : textId), true, this::openUpdater);
    button.setEnabled(!paired);
    Ui.addButton(parent, button);
  }

  private void openUpdater() {
    activity.startActivity(new Intent(activity, UpdatesActivity.class));
  }

  /**
   * Interrupts any running check; executing on a shut-down executor throws
   * RejectedExecutionException, so onResume must not run after close.
   */
  void close() {
    io.shutdownNow();
  }
}
