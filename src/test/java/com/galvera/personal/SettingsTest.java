/*
 * Robolectric tests that drive MainActivity and DiagnosticLogActivity through the Phone helpers.
 * Ten taps open the log screen, where the logging switch, export through the document picker and
 * the clear action are exercised, including a screen re-created while the picker answers. Picking
 * a language stores it and recreates MainActivity, and the clear-queue button empties an Outbox
 * filled beforehand. Each test begins with Phone.start() and works on the application it returns.
 */
package com.galvera.personal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Settings tab: technical log, interface language, clearing queued messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Test public void tenTapsOnSettingsOpenTheTechnicalLog() throws Exception {
    Phone.start();
    MainActivity main = Phone.openMain().get();
    for (int i = 0; i < 10; i++) Phone.tap(main, L.t(R.string.m_985b5e0f2ccf));
    // After the ten taps the next started activity must be the log screen.
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(DiagnosticLogActivity.class.getName(), opened.getComponent().getClassName());
    // Built from the very intent MainActivity asked for, so it gets whatever extras that intent
    // carries.
    DiagnosticLogActivity log = Robolectric.buildActivity(DiagnosticLogActivity.class, opened).setup().get();
    // The logs_enabled control is disabled at times, so each tap and the export below wait until
    // it is enabled again.
    Phone.await(() -> Phone.find(log, L.f("logs_enabled")).isEnabled());
    Phone.tap(log, L.f("logs_enabled"));
    // Starting from enabled, one tap turns DiagnosticLog off and the next turns it back on.
    assertFalse(DiagnosticLog.enabled());
    Phone.await(() -> Phone.find(log, L.f("logs_enabled")).isEnabled());
    Phone.tap(log, L.f("logs_enabled"));
    assertTrue(DiagnosticLog.enabled());
    Phone.await(() -> Phone.find(log, L.f("logs_enabled")).isEnabled());
    // Export: the app asks for a document, the picker answers with one.
    Phone.tap(log, L.f("logs_export"));
    ShadowActivity.IntentForResult asked = shadowOf(log).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
    Uri document = Uri.parse("content://com.example.documents/document/log.txt");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Robolectric's content resolver sends writes to this URI into the byte stream, so the export
    // can be read back.
    shadowOf(log.getContentResolver()).registerOutputStream(document, saved);
    // Answers the request the log screen made, with RESULT_OK and the document URI as data.
    shadowOf(log).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(document));
    Phone.await(() -> Phone.find(log, L.f("logs_saved")) != null);
    // The export must begin with a JSON object whose format field is sms-bridge-technical-log-v1.
    assertTrue(saved.toString().startsWith("{\"format\":\"sms-bridge-technical-log-v1\""));
    // A screen re-created under the picker gets the answer while its first refresh still runs.
    DiagnosticLogActivity again = Robolectric.buildActivity(DiagnosticLogActivity.class, opened).create(new Bundle()).get();
    Uri other = Uri.parse("content://com.example.documents/document/log-2.txt");
    ByteArrayOutputStream resaved = new ByteArrayOutputStream();
    shadowOf(again.getContentResolver()).registerOutputStream(other, resaved);
    // callOnActivityResult is given the first screen's request code because this instance made no
    // request of its own for receiveResult to match.
    shadowOf(again).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(other));
    Phone.await(() -> Phone.find(again, L.f("logs_saved")) != null);
    // For this copy the test checks only that something was written.
    assertTrue(resaved.size() > 0);
    Phone.tap(log, L.f("logs_clear"));
    Phone.press(BUTTON_POSITIVE);
    Phone.await(() -> Phone.find(log, L.f("logs_cleared")) != null);
    assertNotNull(Phone.find(log, L.f("logs_empty")));
  }

  @Test public void choosingALanguageStoresItAndRecreatesTheScreen() {
    Application app = Phone.start();
    ActivityController<MainActivity> controller = Phone.openMain();
    MainActivity main = controller.get();
    Phone.tap(main, L.t(R.string.m_985b5e0f2ccf));
    Phone.button(main, L.t(R.string.language_title)).performClick();
    // Item 0 is automatic, then L.NAMES: item 6 is Deutsch.
    shadowOf(Phone.dialog()).clickOnItem(6);
    // Runs the work the item click posted to the main looper, including the recreation.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("de", L.selected(app));
    // After recreation the controller holds the new activity, so get() returns a different
    // instance.
    MainActivity recreated = controller.get();
    assertNotSame(main, recreated);
    assertEquals("de", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
    assertNotNull(Phone.find(recreated, "Deutsch"));
  }

  @Test public void clearQueuedMessagesEmptiesTheOutbox() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.pair(app);
    try (Outbox outbox = new Outbox(app)) {
      // enqueue must report true for the one message, and try-with-resources closes the outbox
      // before MainActivity opens.
      assertTrue(outbox.enqueue("+491511234567", "Lunch at noon", System.currentTimeMillis(), "SIM 1", -1,
          prefs.getDestinationId()));
    }
    MainActivity main = Phone.openMain().get();
    Phone.tap(main, L.t(R.string.m_985b5e0f2ccf));
    Phone.button(main, L.t(R.string.m_39a6e95dfec7)).performClick();
    Phone.press(BUTTON_POSITIVE);
    // A fresh Outbox on the same app reads the count after the confirmation.
    try (Outbox outbox = new Outbox(app)) { assertEquals(0, outbox.count()); }
    assertNotNull(Phone.find(main, L.t(R.string.m_79c6ac624694)));
  }
}
