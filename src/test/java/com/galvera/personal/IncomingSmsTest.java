package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SubscriptionManager;

import java.util.List;

import com.galvera.personal.stubs.RelayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Job 4: an incoming SMS from the radio to the recipient; the Telegram login code rule. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
  @Test public void incomingSmsIsQueuedAndSentOnlyWhileForwardingIsOn() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.forwarding(app);
    prefs.setEnabled(false);
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    // One active subscription, id 2 and named Work, so an SMS received on subscription 2 is
    // labelled "Work".
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Work").setSimSlotIndex(1).buildSubscriptionInfo());
    // Received while forwarding is disabled; the outbox count of 1 below shows it was never
    // queued.
    Phone.receive(app, "+15551234567", "Sent while off", 2);
    prefs.setEnabled(true);
    Phone.receive(app, "+15551234567", "Lunch at noon?", 2);
    try (Outbox outbox = new Outbox(app)) {
      assertEquals(1, outbox.count());
      Outbox.Item item = outbox.first();
      assertEquals("+15551234567", item.sender);
      assertEquals("Lunch at noon?", item.body);
      assertEquals("Work", item.simLabel);
      // targetIds is a JSON array holding the paired destination id.
      assertEquals("[\"" + prefs.getDestinationId() + "\"]", item.targetIds);
      Phone.sendScheduled(app);
      // Waits until the send has emptied the outbox. The delivered text then has a From line and a
      // SIM line, then a blank line and the body.
      Phone.await(() -> outbox.count() == 0);
    }
    List<String> texts = RelayStub.received(prefs.getDestinationId());
    assertEquals(1, texts.size());
    assertTrue(texts.get(0), texts.get(0).contains("From: +15551234567\n"));
    assertTrue(texts.get(0), texts.get(0).contains("SIM: Work\n\nLunch at noon?"));
  }

  @Test public void smsPrivacyBlocksTelegramLoginCodesOnly() {
    assertTrue(SmsPrivacy.blocks("Telegram", "Login code: 48295. Do not give this code to anyone"));
    // The body naming Telegram is enough; a zero-width mark cannot hide the name.
    assertTrue(SmsPrivacy.blocks("+4930123", "Your Tele\u200bgram code 12345"));
    // A bank code is not blocked, and a Telegram sender without a login code is not enough.
    assertFalse(SmsPrivacy.blocks("MyBank", "Your bank code is 482951"));
    assertFalse(SmsPrivacy.blocks("Telegram", "Ann joined Telegram"));
  }
}
