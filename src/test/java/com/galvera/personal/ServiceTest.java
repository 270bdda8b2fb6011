/*
 * Robolectric tests of BridgeService: stopping and restarting it from MainActivity, the actions on
 * its foreground notification, the wait it schedules while offline, and what the boot and
 * package-replaced broadcasts restore. Each test fills the app and prefs fields first, through
 * paired() or Phone.start() alone. started() consumes one entry of the shadow application's
 * started-service queue, so each call needs its own start queued before it. Services are driven
 * through ServiceController, so create, startCommand and destroy happen only where a test calls
 * them.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  /**
   * Both fields belong to one test, since JUnit makes a new instance for each test method.
   */
  private Application app;
  private BridgePrefs prefs;

  /** A paired phone with notifications allowed and forwarding on. */
  private void paired() throws Exception {
    app = Phone.start();
    // Granted on the shadow application, so the app's permission checks see both as granted for
    // the rest of the test.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECEIVE_SMS);
    prefs = Phone.forwarding(app);
  }

  private Intent started() {
    // Pops the oldest start not yet read. With none queued the intent is null, and the next line
    // fails with a NullPointerException rather than an assertion error.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(BridgeService.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test public void settingsCardStopsAndStartsTheService() throws Exception {
    paired();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A start of BridgeService is queued by this point, and started() checks it. The controller
    // creates the service from that intent and runs one start with flags 0 and start id 1.
    ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class, started()).create().startCommand(0, 1);
    Phone.tap(main, L.t(R.string.m_985b5e0f2ccf));
    assertNotNull(Phone.find(main, L.t(R.string.m_14270f13ada0)));
    Phone.tap(main, L.t(R.string.m_7e9b25870e77));
    // The stop is only recorded in the shadow's stopped-service queue, and the service object
    // lives on until service.destroy() below.
    assertEquals(BridgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertFalse(prefs.isForegroundWanted());
    service.destroy();
    Phone.tap(main, L.t(R.string.m_ca013e75230e));
    assertTrue(prefs.isForegroundWanted());
    // The second tap queued a new start, which this call reads and checks.
    started();
  }

  private List<Notification.Action> actions(ServiceController<BridgeService> service) {
    List<Notification.Action> actions = new ArrayList<>();
    // Reads the notification last passed to startForeground, so each call sees the actions the
    // service posted most recently.
    for (Notification.Action action : shadowOf(service.get()).getLastForegroundNotification().actions) actions.add(action);
    return actions;
  }

  /** Taps the notification action with that title: its intent reaches the service. */
  private void press(ServiceController<BridgeService> service, String title) {
    for (Notification.Action action : actions(service)) {
      if (action.title.toString().equals(title)) {
        // Delivers the saved intent straight to onStartCommand with start id 2, bypassing the
        // controller. The call runs synchronously, so the prefs change can be asserted right
        // after.
        service.get().onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
        return;
      }
    }
    throw new AssertionError("no action " + title);
  }

  @Test public void notificationPausesResumesAndStops() throws Exception {
    paired();
    ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class, new Intent(app, BridgeService.class)).create().startCommand(0, 1);
    assertTrue(BridgeService.isRunning());
    assertEquals(2, actions(service).size());
    press(service, L.t(R.string.m_6deab2573b0d));
    assertFalse(prefs.isEnabled());
    press(service, L.t(R.string.m_9b3aff287d7b));
    assertTrue(prefs.isEnabled());
    press(service, L.t(R.string.m_dfa0d76c9e7e));
    assertFalse(prefs.isForegroundWanted());
    // isRunning is already false here, before destroy, so the stop action clears it without
    // waiting for onDestroy.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(BridgeService.isRunning());
    service.destroy();
  }

  @Test public void offlineServiceWaitsBetweenPasses() throws Exception {
    paired();
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    prefs.setHistoryEnabled(true);
    // A filter change leaves the history answers to refresh with the next heartbeat.
    new ForwardingRules(app).ordinary(false);
    // A null active network info makes getActiveNetworkInfo return null, so the service sees no
    // connection.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class, new Intent(app, BridgeService.class)).create().startCommand(0, 1);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Polls until the main looper holds a task due later than now, which is the service's next
    // pass being scheduled.
    Phone.await(() -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
    // The delay is measured from the current uptime: a task due at 31,000 ms with uptime at 1,000
    // ms gives the required 30,000 ms.
    assertEquals(30_000L, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    service.destroy();
  }

  /** Sends the broadcast and waits for the receiver's restore thread to end. */
  private void boot(String action) {
    app.sendBroadcast(new Intent(action));
    // The condition holds as soon as no live thread has that name, so it also holds if no such
    // thread was ever started.
    Phone.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("sms-bridge-restore")));
  }

  private int works(String name) throws Exception {
    // Blocks on the future and counts the WorkInfos kept under that unique name, whatever their
    // state.
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().size();
  }

  @Test public void bootRestoresUpdateChecksDeliveryAndTheService() throws Exception {
    paired();
    boot(Intent.ACTION_BOOT_COMPLETED);
    assertEquals(1, works("app-update-check"));
    assertEquals(1, works("sms-outbox-recovery"));
    assertEquals(1, works("sms-outbox-send"));
    // A boot on a paired phone also queues a start of BridgeService.
    started();
  }

  @Test public void restoreWithoutDeliveryWhenUnpairedOrHeld() throws Exception {
    app = Phone.start();
    boot(Intent.ACTION_BOOT_COMPLETED);
    assertEquals(1, works("app-update-check"));
    // A sum of zero means neither delivery work was enqueued.
    assertEquals(0, works("sms-outbox-recovery") + works("sms-outbox-send"));
    paired();
    prefs.setHeld(true);
    // Paired but held: the package-replaced broadcast still leaves exactly one update check, and
    // again no delivery work.
    boot(Intent.ACTION_MY_PACKAGE_REPLACED);
    assertEquals(1, works("app-update-check"));
    assertEquals(0, works("sms-outbox-recovery") + works("sms-outbox-send"));
  }
}
