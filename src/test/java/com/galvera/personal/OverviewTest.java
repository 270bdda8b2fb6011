package com.galvera.personal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import com.galvera.personal.stubs.RelayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Overview tab: forwarding on and off, test delivery, deliveries to review. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
  @Test public void forwardingTurnsOnAfterTheSmsPermissionAndOffLocally() throws Exception {
    Application app = Phone.start();
    // Paired while the recipient had paused delivery; resumed since, which only a new heartbeat sees.
    RelayStub.pause(true);
    BridgePrefs prefs = Phone.pair(app);
    RelayStub.pause(false);
    MainActivity main = Phone.openMain().get();
    // The tap opens a confirmation dialog, and confirming it asks for RECEIVE_SMS.
    Phone.tap(main, L.t(R.string.m_1e1af2f28fec));
    Phone.press(BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECEIVE_SMS, asked.requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    // Robolectric does not deliver the result itself, so the test grants the permission and calls
    // the callback with the recorded request code.
    main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // A second dialog follows the grant and must also be confirmed before forwarding turns on.
    Phone.press(BUTTON_POSITIVE);
    Phone.await(() -> Phone.find(main, L.t(R.string.m_7710583029b4)) != null);
    assertTrue(prefs.isForwardingAuthorized());
    assertTrue(prefs.isEnabled());
    // Turning off needs no relay.
    RelayStub.revoke();
    Phone.tap(main, L.t(R.string.m_8b8c6b14b054));
    assertFalse(prefs.isEnabled());
    assertNotNull(Phone.find(main, L.t(R.string.m_6c85b7369209)));
  }

  @Test public void testDeliveryReachesTheRecipientAndShowsTheResult() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.pair(app);
    MainActivity main = Phone.openMain().get();
    Phone.tap(main, L.t(R.string.delivery_test_action));
    Phone.press(BUTTON_POSITIVE);
    // Expected result: the result heading, a newline, then the recipient line with its status
    // text.
    String result = L.t(R.string.delivery_test_result) + "\nTelegram · Ann: " + L.t(R.string.m_1c12965abeec);
    Phone.await(() -> Phone.find(main, result) != null);
    assertEquals(1, RelayStub.received(prefs.getDestinationId()).size());
  }

  @Test public void failedDeliveryIsListedForReviewUntilCleared() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.forwarding(app);
    try (Outbox outbox = new Outbox(app)) {
      assertTrue(outbox.enqueue("+491511234567", "Lunch at noon", System.currentTimeMillis(), "SIM 1", -1,
          prefs.getDestinationId()));
    }
    // The next send is answered failed with reason blocked. process runs with a stop supplier that
    // never asks to stop.
    RelayStub.answerNextSends(1, "failed", "blocked");
    SendWorker.process(app, () -> false);
    MainActivity main = Phone.openMain().get();
    Phone.tap(main, L.t(R.string.m_d2a7aa0a5e1e));
    assertTrue(shadowOf(Phone.dialog()).getMessage().toString().contains("Telegram · Ann: " + L.t(R.string.m_01f930dd0bf9)));
    // Two confirmations clear the reviews; afterwards none remain and the review button is hidden.
    Phone.press(BUTTON_POSITIVE);
    Phone.press(BUTTON_POSITIVE);
    try (Outbox outbox = new Outbox(app)) { assertEquals(0, outbox.reviewCount()); }
    assertEquals(View.GONE, Phone.button(main, L.t(R.string.m_d2a7aa0a5e1e)).getVisibility());
  }
}
