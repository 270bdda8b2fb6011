/*
 * Shows the known release, starts a download through AppUpdates, verifies the finished file and
 * hands it to the system package installer. The screen's state sits in fields changed on the main
 * thread. Each background job runs on one worker thread and posts its result back through
 * runOnUiThread, and render rebuilds the whole view from those fields. While visible, poll reads
 * the download state every two seconds, and downloadGeneration drops poll results started before a
 * later download or cancel. installWanted asks for install once a verified file appears, and
 * resumeInstall carries that request across a visit to the unknown-sources settings and through
 * activity recreation.
 */
package com.galvera.personal;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Updater status screen: checks for, downloads, verifies and installs app updates. */
public final class UpdatesActivity extends LocalizedActivity {
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::poll;
  /**
   * True while a check or a download start is in flight; it disables every button built by add and
   * makes poll wait.
   */
  private boolean busy;
  private boolean visible;
  /**
   * Stops poll jobs from overlapping; completePoll clears it.
   */
  private boolean polling;
  private boolean installWanted;
  /**
   * Set when verification fails; the next download forgets the old download first, and the
   * download button takes its alternate label.
   */
  private boolean invalidDownload;
  private String notice = "";
  private AppRelease latest;
  private AppRelease download;
  private AppUpdates.DownloadState state;
  /**
   * Set only from verifyDownloaded's result; install refuses to run without it.
   */
  private File verified;
  private boolean resumeInstall;
  /**
   * Raised by download and cancelDownload so poll results captured earlier are dropped.
   */
  private long downloadGeneration;
  /**
   * Id of the last download whose file was inspected, or -1 for none, so each finished download is
   * verified once and not on every tick.
   */
  private long inspectedId = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    latest = AppUpdates.cached(this);
    download = AppUpdates.downloadRelease(this);
    // Only the two install flags are saved; the download state and the verified file are rebuilt
    // by poll after recreation because inspectedId starts at -1.
    if (savedInstanceState != null) {
      installWanted = savedInstanceState.getBoolean("install_wanted", false);
      resumeInstall = savedInstanceState.getBoolean("resume_install", false);
    }
    render();
    check(false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("install_wanted", installWanted);
    outState.putBoolean("resume_install", resumeInstall);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    visible = true;
    // On return from settings the install is retried if permission is now granted; if the file is
    // not verified yet, installWanted makes completePoll install once poll verifies it.
    if (resumeInstall) {
      resumeInstall = false;
      if (getPackageManager().canRequestPackageInstalls()) {
        installWanted = true;
        if (verified != null) install();
      }
    }
    poll();
  }

  @Override
  protected void onPause() {
    visible = false;
    // Stops the two-second loop while hidden; onResume restarts it through poll.
    handler.removeCallbacks(tick);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    io.shutdownNow();
    super.onDestroy();
  }

  /**
   * Builds a new view tree on every call and swaps it in with setContentView, so anything shown
   * must come from fields.
   */
  private void render() {
    if (isFinishing() || isDestroyed()) return;
    LinearLayout root = Ui.column(this);
    root.setBackgroundColor(Ui.BG);
    Ui.insets(this, root, Ui.dp(this, 16));
    Ui.addText(root, L.t(R.string.m_455471db0cfb), 26, Ui.NAVY, true);
    ScrollView scroll = new ScrollView(this);
    LinearLayout content = Ui.column(this);
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout status = Ui.card(this, content, Color.WHITE);
    Ui.addText(status, "SMS Bridge " + L.version(), 22, Ui.INK, true);
    Ui.addText(
        status,
        L.t(R.string.m_65bf17aee6ce)
            + Ui.time(AppUpdates.prefs(this).getLong("last_check", 0)),
        13,
        Ui.MUTED,
        false);
    if (!notice.isEmpty()) Ui.addText(status, notice, 14, Ui.INK, false);
    if (busy) Ui.addText(status, L.t(R.string.m_3d55d56d3165), 15, Ui.MUTED, false);
    if (latest != null) {
      Ui.addText(
          status,
          latest.available()
              ? L.t(R.string.m_8e47697c8ed0)
                  + latest.version.replaceFirst("\\.0$", "")
              : L.t(latest.code > 28 ? R.string.m_65acf0a21443 : R.string.m_1324064e67da),
          19,
          Ui.NAVY,
          true);
      // This notice appears only when the newer build needs a higher SDK than the device runs.
      if (latest.code > BuildConfig.VERSION_CODE && latest.minSdk > Build.VERSION.SDK_INT) {
        Ui.addText(
            status,
            L.t(R.string.m_0f2db350f615) + latest.minSdk + L.t(R.string.m_ee005cf3a05d),
            14,
            Ui.MUTED,
            false);
      }
      Ui.addText(status, latest.notes, 14, Ui.INK, false);
      if (latest.available()) {
        Ui.addText(
            status,
            String.format(
                Locale.ROOT,
                L.t(R.string.m_3ece9dadb004),
                latest.bytes / 1_048_576d),
            14,
            Ui.MUTED,
            false);
      }
    }
    // Precedence: an active download shows progress and cancel, then a verified file shows
    // install, then an available release shows download.
    if (state != null
        && (state.status == DownloadManager.STATUS_PENDING
            || state.status == DownloadManager.STATUS_RUNNING
            || state.status == DownloadManager.STATUS_PAUSED)) {
      Ui.addText(status, L.t(R.string.m_7c12fbf38821), 17, Ui.INK, true);
      ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      bar.setIndeterminate(state.total <= 0);
      if (state.total > 0)
        bar.setProgress((int) Math.min(100, state.downloaded * 100 / state.total));
      status.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 20)));
      add(status, L.t(R.string.m_34252816781d), false, this::cancelDownload);
    } else if (verified != null && download != null && download.available()) {
      Ui.addText(status, L.t(R.string.m_0dec290aaeab), 16, Ui.NAVY, true);
      add(status, L.t(R.string.m_fc743bda8b6d) + download.version.replaceFirst("\\.0$", ""), true, this::install);
    } else if (latest != null && latest.available()) {
      add(
          status,
          L.t(invalidDownload || (state != null && state.status == DownloadManager.STATUS_FAILED) ? R.string.m_73257e97d49e : R.string.m_4ff650956a6e),
          true,
          this::download);
    }
    add(status, L.t(R.string.m_93b08f7b1465), false, () -> check(true));

    LinearLayout access = Ui.card(this, content, Color.WHITE);
    Ui.addText(access, L.t(R.string.m_fcdb5c659479), 19, Ui.INK, true);
    Ui.addText(
        access,
        L.t(R.string.m_f05f3c4616c1),
        14,
        Ui.MUTED,
        false);
    // On API 33 and later without POST_NOTIFICATIONS this asks for the permission; otherwise it
    // opens the app's notification settings.
    if (!BridgeService.appNotificationsAllowed(this))
      add(
          access,
          L.t(R.string.m_b478a295bd7d),
          false,
          () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
              PhoneSetup.explainAndRequest(this, PhoneSetup.Access.NOTIFICATIONS, 42);
            } else
              startActivity(
                  new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                      .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
          });
    // Added to root rather than to the scrolling content, so it stays in view.
    add(root, L.t(R.string.m_1a9fb1f3cf8e), false, this::finish);
    setContentView(root);
  }

  private void check(boolean manual) {
    // The busy guard keeps one check or download start running at a time.
    if (busy) return;
    busy = true;
    notice = "";
    render();
    io.execute(
        () -> {
          AppRelease checked;
          String error;
          try {
            checked = AppUpdates.check(this, manual);
            error = "";
          } catch (Exception failure) {
            checked = null;
            error = L.t(R.string.m_316d2128c67e);
          }
          AppRelease result = checked;
          String message = error;
          runOnUiThread(
              () -> {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                // A failed check keeps the previous release and shows only the error.
                if (result != null) latest = result;
                notice = message;
                render();
                poll();
              });
        });
  }

  private void download() {
    if (busy || latest == null) return;
    AppRelease target = latest;
    // Raising the generation makes any poll already queued report into the void, so its older
    // state or file cannot come back.
    ++downloadGeneration;
    // Read before invalidDownload is cleared, so the old download is forgotten on the worker
    // thread.
    boolean replace = invalidDownload;
    busy = true;
    notice = L.t(R.string.m_de3bd41d7711);
    // The download is started to be installed: completePoll calls install as soon as a verified
    // file appears.
    installWanted = true;
    invalidDownload = false;
    verified = null;
    inspectedId = -1;
    render();
    io.execute(
        () -> {
          String message = "";
          try {
            if (replace) AppUpdates.forgetDownload(this);
            AppUpdates.startDownload(this, target);
          } catch (Exception failure) {
            message = L.t(R.string.m_bbf4e837ce23);
          }
          String result = message;
          runOnUiThread(
              () -> {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                download = AppUpdates.downloadRelease(this);
                notice = result;
                render();
                poll();
              });
        });
  }

  private void poll() {
    // Removing the pending tick first keeps at most one tick queued.
    handler.removeCallbacks(tick);
    if (!visible || isFinishing() || isDestroyed()) return;
    // A busy screen or a running poll defers this one by two seconds instead of starting another
    // job.
    if (busy || polling) {
      handler.postDelayed(tick, 2000);
      return;
    }
    polling = true;
    long generation = downloadGeneration;
    io.execute(
        () -> {
          AppUpdates.DownloadState status = null;
          AppRelease pending = null;
          File file = null;
          String error = "";
          // Stays at the current id unless a new file is inspected below.
          long lastInspected = inspectedId;
          try {
            status = AppUpdates.downloadState(this);
            pending = AppUpdates.downloadRelease(this);
            // Only a successful download of an available release whose id was not inspected yet is
            // verified; a verification failure still records that id, so the same bad file is not
            // checked on every tick.
            if (status.status == DownloadManager.STATUS_SUCCESSFUL
                && pending != null
                && pending.available()
                && status.id != inspectedId) {
              lastInspected = status.id;
              file = AppUpdates.verifyDownloaded(this, pending);
            }
          } catch (Exception failure) {
            // Any failure here, including reading the state, becomes a user message and leaves
            // snapshot null when it came from downloadState.
            error = AppUpdates.verificationMessage(failure);
          }
          AppUpdates.DownloadState snapshot = status;
          AppRelease release = pending;
          File apk = file;
          String message = error;
          long inspected = lastInspected;
          runOnUiThread(() -> completePoll(generation, snapshot, release, apk, message, inspected));
        });
  }

  void completePoll(
      long generation, AppUpdates.DownloadState snapshot, AppRelease pending, File file, String error,
      long inspected) {
    if (isFinishing() || isDestroyed()) return;
    polling = false;
    // A result from before the latest download or cancel is discarded and a fresh poll starts.
    if (generation != downloadGeneration) {
      poll();
      return;
    }
    state = snapshot;
    download = pending;
    inspectedId = inspected;
    // A tick that skipped verification passes null, which keeps the file verified earlier.
    if (file != null) verified = file;
    if (!error.isEmpty()) {
      notice = error;
      invalidDownload = true;
      installWanted = false;
    }
    // While hidden, the fields update but nothing renders or reschedules; onResume's poll resumes
    // the loop.
    if (!visible) return;
    render();
    if (verified != null && installWanted) {
      // Cleared before install so one request starts the installer once.
      installWanted = false;
      install();
    }
    handler.postDelayed(tick, 2000);
  }

  void cancelDownload() {
    // Drops any poll still in flight; forgetDownload runs on the main thread here.
    ++downloadGeneration;
    AppUpdates.forgetDownload(this);
    state = null;
    download = null;
    verified = null;
    inspectedId = -1;
    installWanted = false;
    invalidDownload = false;
    notice = L.t(R.string.m_550e2328356a);
    render();
  }

  private void install() {
    // Needs a verified file that still exists and a pending release that is still available.
    if (verified == null || download == null || !download.available() || !verified.isFile()) return;
    if (!getPackageManager().canRequestPackageInstalls()) {
      notice = L.t(R.string.m_153460c6327c);
      render();
      // Set before leaving for settings so onResume retries; reset if the settings screen cannot
      // be opened.
      resumeInstall = true;
      try {
        startActivity(
            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
      } catch (Exception ignored) {
        resumeInstall = false;
        notice = L.t(R.string.m_d896eb1cd1df);
        render();
      }
      return;
    }
    try {
      // The authority must match a FileProvider the app declares, or getUriForFile throws and the
      // error branch reports it.
      Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", verified);
      installWanted = false;
      startActivity(
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
      DiagnosticLog.event(DiagnosticLog.Event.UPDATE_INSTALL);
    } catch (Exception failure) {
      DiagnosticLog.failure(DiagnosticLog.Event.UPDATE_ERROR, failure);
      notice = L.t(R.string.m_c542dd0bd065);
      render();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Re-renders so the notification button disappears once access is allowed.
    render();
  }

  private void add(LinearLayout parent, String text, boolean primary, Runnable action) {
    Button button = Ui.button(this, text, primary, action);
    // Every button is disabled while a check or download start is in flight.
    button.setEnabled(!busy);
    Ui.addButton(parent, button);
  }
}
