package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;

import com.galvera.personal.stubs.RelayStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: conversations, a thread with its older page, and a manual forward. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
  @Test public void dialogsShowConversationsAndThreadsAndForwardOne() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.forwarding(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    for (int i = 1; i <= 51; i++) Phone.store(app, "Bank", "Note " + i, i * 1000L, Phone.IN);
    Phone.store(app, "Ann", "See you", 100000, Phone.OUT);
    DialogsActivity screen = Phone.open(DialogsActivity.class);
    assertNotNull(Phone.find(screen, "See you"));
    assertNotNull(Phone.find(screen, "Note 51"));
    assertNull(Phone.find(screen, "Note 50"));
    Phone.run(screen, Phone.after(screen, "Bank", L.f("one_view_thread")));
    assertNotNull(Phone.find(screen, "Note 2"));
    assertNull(Phone.find(screen, "Note 1"));
    Phone.run(screen, Phone.find(screen, L.f("one_older")));
    assertNull(Phone.find(screen, L.f("one_older")));
    Phone.run(screen, Phone.after(screen, "Note 1", L.f("history_forward_all")));
    assertTrue(shadowOf(Phone.dialog()).getMessage().toString().contains("\n\nNote 1\n\n"));
    Phone.press(DialogInterface.BUTTON_POSITIVE);
    Phone.await(() -> !screen.busy);
    assertNotNull(Phone.find(screen, L.f("history_forward_queued")));
    Phone.sendScheduled(app);
    Phone.await(() -> RelayStub.received(prefs.getDestinationId()).size() == 1);
    String text = RelayStub.received(prefs.getDestinationId()).get(0);
    assertTrue(text, text.contains("From: Bank\n") && text.endsWith("\n\nNote 1"));
  }

  private static void refused(String message, ThrowingRunnable action) {
    assertEquals(message, assertThrows(CloudApi.ApiError.class, action).getMessage());
  }

  @Test public void manualForwardRefusesChangedRowsLoginCodesAndAHeldPhone() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.forwarding(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    Phone.store(app, "Bank", "Hello", 1000, Phone.IN);
    Phone.store(app, "Telegram", "Login code 48295", 2000, Phone.IN);
    String changed = L.f("history_forward_changed");
    refused(changed, () -> ManualForwarding.read(app, new JSONObject("{id:1,date:999,address:'Bank'}")));
    refused(changed, () -> ManualForwarding.read(app, new JSONObject("{id:1,date:1000,address:'Ann'}")));
    refused(SmsPrivacy.blocked(), () -> ManualForwarding.read(app, new JSONObject("{id:2,date:2000,address:'Telegram'}")));
    // A recipient added after the confirmation: the confirmed snapshot no longer holds.
    ManualForwarding.Snapshot snapshot = ManualForwarding.read(app, new JSONObject("{id:1,date:1000,address:'Bank'}"));
    prefs.recordTargets(new JSONObject().put("targets", prefs.getTargets().put(new JSONObject("{id:'t2',state:'active',enabled:true}"))));
    refused(changed, () -> ManualForwarding.enqueue(app, snapshot));
    prefs.setHeld(true);
    refused(L.t(R.string.m_e091680676e6), () -> ManualForwarding.read(app, new JSONObject("{id:1,date:1000,address:'Bank'}")));
    try (Outbox outbox = new Outbox(app)) { assertEquals(0, outbox.count()); }
  }
}
