/*
 * Exercises three settings screens end to end: recipient rules on RecipientRulesActivity, filter
 * and format choices on FiltersActivity, and masking choices on MaskingActivity. Each test changes
 * a setting through the screen, then checks the local object that reads it: BridgePrefs targets,
 * ForwardingRules or PrivacySettings. Where the setting is sent to the relay, the test also checks
 * what the relay stub received, so screen, storage and relay must stay in step.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvera.personal.stubs.RelayStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesScreensTest {
  @Test public void savedRecipientRulesReachTheRelayAndFilterWhatTheyExclude() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.pair(app);
    String id = prefs.getDestinationId();
    // Opens the screen for the one target that pairing created, passing its id in the target_id
    // extra.
    RecipientRulesActivity screen = Robolectric.buildActivity(RecipientRulesActivity.class,
        new Intent(app, RecipientRulesActivity.class).putExtra("target_id", id)).setup().get();
    Phone.after(screen, L.f("one_excludes"), null).setText("test message");
    Phone.run(screen, Phone.find(screen, L.f("one_save")));
    assertEquals(L.f("one_saved"), screen.notice);
    JSONObject rules = RelayStub.targets().getJSONObject(0).getJSONObject("rules");
    assertEquals("test message", rules.getJSONArray("excludes").getString(0));
    // The rules stored locally match the stub's rules string for string.
    assertEquals(rules.toString(), prefs.getTargets().getJSONObject(0).getJSONObject("rules").toString());
    // A test delivery is reported as filtered for that target and nothing reaches it, showing the
    // exclusion just saved is applied by the relay.
    assertEquals("Telegram · Ann: " + L.f("one_filtered"), CloudApi.testDelivery(prefs).summary);
    assertTrue(RelayStub.received(id).isEmpty());
  }

  @Test public void filtersAndFormatChangeWhatIsAllowedAndThePreview() {
    Application app = Phone.start();
    ForwardingRules rules = new ForwardingRules(app);
    FiltersActivity screen = Robolectric.buildActivity(FiltersActivity.class).setup().get();
    // By default an ordinary message passes; turning the regular-messages option off blocks it,
    // and the screen then shows the off label.
    assertTrue(rules.allows("Shop", "Your parcel is on its way", 0));
    Phone.tap(screen, L.t(R.string.filters_regular));
    assertFalse(rules.allows("Shop", "Your parcel is on its way", 0));
    assertNotNull(Phone.find(screen, L.t(R.string.filters_off)));
    // One-time codes need the warning confirmed first.
    assertFalse(rules.allows("Bank", "Your code is 482951", 0));
    Phone.tap(screen, L.t(R.string.filters_otp));
    // Pressing the warning dialog's positive button confirms it, after which the code message is
    // allowed.
    Phone.press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(rules.allows("Bank", "Your code is 482951", 0));
    // The preview starts with "SMS · " and is shown on screen; the body-only style sets style to
    // body, shows the sample and hides the sender line.
    assertTrue(rules.preview().startsWith("SMS · "));
    assertNotNull(Phone.find(screen, rules.preview()));
    Phone.tap(screen, L.t(R.string.filters_body));
    assertEquals("body", rules.style());
    assertNotNull(Phone.find(screen, L.t(R.string.filters_sample)));
    assertNull(Phone.find(screen, L.t(R.string.filters_sender)));
  }

  @Test public void maskingChangesWhatIsMaskedAndReachesTheRelay() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.forwarding(app);
    MaskingActivity screen = Robolectric.buildActivity(MaskingActivity.class).setup().get();
    // Sample with a code, a phone number and an address; enabling phone and email masking replaces
    // only those two and leaves the code.
    String text = "Code 482951 · +972 50 1234567 · person@example.com";
    assertNotNull(Phone.find(screen, text));
    Phone.tap(screen, L.f("one_mask_phone"));
    Phone.tap(screen, L.f("one_mask_email"));
    assertNotNull(Phone.find(screen, "Code 482951 · [phone] · [email]"));
    Phone.run(screen, Phone.find(screen, L.f("one_save")));
    assertEquals(L.f("one_saved"), screen.notice);
    // A fresh PrivacySettings reads the saved choices, and the last heartbeat sent to the stub
    // carries the identical privacy object.
    JSONObject privacy = new PrivacySettings(app).json();
    assertEquals("Code 482951 · [phone] · [email]", PrivacySettings.mask(text, privacy));
    assertEquals(privacy.toString(), RelayStub.lastHeartbeat().getJSONObject("privacy").toString());
    // The relay masks what it forwards with the settings from that heartbeat.
    Phone.receive(app, "+15551234567", "Call +15559876543 or write to o'brien@example.com, ref 12-34-56.", 1);
    Phone.sendScheduled(app);
    // Waits until the stub holds a delivery for the destination before reading it.
    Phone.await(() -> !RelayStub.received(prefs.getDestinationId()).isEmpty());
    String received = RelayStub.received(prefs.getDestinationId()).get(0);
    // The phone number and the address containing an apostrophe are masked while the dashed
    // reference stays; endsWith allows for text forwarded before the body.
    assertTrue(received, received.endsWith("Call [phone] or write to [email], ref 12-34-56."));
  }
}
