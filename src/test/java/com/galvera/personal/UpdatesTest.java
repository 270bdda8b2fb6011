/*
 * Robolectric tests of the app update flow against the release the test setup offers, version
 * 1.4.7. They cover the prompt and the overview card shown once MainActivity is set up, and a
 * DownloadManager download that PhoneHost.fetch completes and that then fails the package check.
 * They also cover the periodic WorkManager check, which is enqueued once and posts notification
 * 420, and the order in which AppUpdates.validateArchive rejects archives built here with version
 * code 29.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import com.galvera.personal.stubs.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  @Test public void resumeFindsTheUpdateForTheOverviewCardAndPrompt() {
    Application app = Phone.start();
    PhoneSetup.complete(app);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The prompt appears some time after setup, so the test polls for any dialog before reading
    // its title.
    Phone.await(() -> Phone.dialog() != null);
    assertEquals(L.t(R.string.m_62d9520d7b47) + "1.4.7", shadowOf(Phone.dialog()).getTitle().toString());
    assertNotNull(Phone.find(main, L.t(R.string.m_2d00a81d3868) + "1.4.7"));
    Phone.tap(main, L.t(R.string.m_f2974eecaf16));
    assertEquals(UpdatesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void downloadedUpdateWithoutTheAppsSignatureIsNotInstalled() throws Exception {
    Application app = Phone.start();
    UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
    Phone.await(() -> Phone.find(updates, L.t(R.string.m_4ff650956a6e)) != null);
    assertNotNull(Phone.find(updates, L.t(R.string.m_8e47697c8ed0) + "1.4.7"));
    Phone.tap(updates, L.t(R.string.m_4ff650956a6e));
    // AppUpdates stores the DownloadManager id under download_id. The default of -1 means the
    // download is not yet enqueued.
    Phone.await(() -> AppUpdates.prefs(app).getLong("download_id", -1) >= 0);
    DownloadManager downloads = app.getSystemService(DownloadManager.class);
    // Completes the download synchronously: the request's URI is copied into its destination and
    // the request is marked successful.
    PhoneHost.fetch(shadowOf(downloads).getRequest(AppUpdates.prefs(app).getLong("download_id", -1)));
    // The screen polls every two seconds.
    Phone.await(() -> {
      // Each poll moves the main looper two seconds ahead, enough for one poll of the screen per
      // round.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      return Phone.find(updates, L.t(R.string.m_73257e97d49e)) != null;
    });
    // Size and hash match; the stand-in's archive (plain-text manifest, unsigned) fails the package check.
    assertNotNull(Phone.find(updates, L.t(R.string.m_3f04a9441d5d) + L.t(R.string.m_3fdc4581534b) + "V_APK_PARSE"));
    // No activity is started, so nothing is handed on for installation.
    assertNull(shadowOf(updates).getNextStartedActivity());
    // The rejected archive is not kept in the files directory's updates folder.
    assertFalse(new File(app.getFilesDir(), "updates/sms-bridge-29.apk").exists());
  }

  @Test public void periodicCheckIsScheduledOnceAndNotifies() throws Exception {
    Application app = Phone.start();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    UpdateControls.schedule(app);
    UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-update-check").get().get(0).getId();
    // A second schedule keeps the existing unique work, with the same count and the same id.
    UpdateControls.schedule(app);
    List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-update-check").get();
    assertEquals(1, works.size());
    assertEquals(id, works.get(0).getId());
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
    // Once the driver marks the period delay and the constraints as met, the check has run before
    // the next line reads notification 420.
    driver.setPeriodDelayMet(id);
    driver.setAllConstraintsMet(id);
    Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(420);
    assertEquals(L.t(R.string.m_62d9520d7b47) + "1.4.7", notification.extras.getString(Notification.EXTRA_TITLE));
  }

  private static PackageInfo archive(String version, String signer) {
    // Builds a PackageInfo as a parsed archive would give it: fixed package name, version code 29
    // and minimum SDK 26. Signatures are empty when signer is null, else one Signature built from
    // the hex string.
    PackageInfo info = new PackageInfo();
    info.packageName = "com.galvera.personal";
    info.versionName = version;
    info.setLongVersionCode(29);
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.minSdkVersion = 26;
    info.signatures = signer == null ? new Signature[0] : new Signature[] {new Signature(signer)};
    return info;
  }

  private static String rejection(AppRelease release, PackageInfo archive) {
    try {
      // The third argument, version 1.4.6 signed with 0a0b, plays the installed app. The method
      // returns "accepted", or the exception message, which serves as the rejection code.
      AppUpdates.validateArchive(release, archive, archive("1.4.6", "0a0b"));
      return "accepted";
    } catch (Exception error) {
      return error.getMessage();
    }
  }

  @Test public void archiveMustMatchTheReleaseAndTheAppsSigner() throws Exception {
    Phone.start();
    AppRelease release = AppUpdates.check(RuntimeEnvironment.getApplication(), true);
    // Traced in order: no parsed archive gives apk_parse, and 1.4.8 instead of the release's 1.4.7
    // gives apk_package. No signer gives apk_certificate_missing, and a different signer gives
    // apk_signature.
    assertEquals("apk_parse", rejection(release, null));
    assertEquals("apk_package", rejection(release, archive("1.4.8", "0a0b")));
    assertEquals("apk_certificate_missing", rejection(release, archive("1.4.7", null)));
    assertEquals("apk_signature", rejection(release, archive("1.4.7", "0c0d")));
    // The app's own signer is still refused unless it is the release's pinned certificate.
    assertEquals("apk_signature", rejection(release, archive("1.4.7", "0a0b")));
  }
}
