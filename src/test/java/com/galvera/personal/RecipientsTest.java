/*
 * Drives RecipientsActivity on a paired phone against the relay stub, covering how an email
 * recipient is added, confirmed and disabled, and how bad input is turned away. Phone helpers find
 * an input or button next to a localized label and run its click. Each step is checked on both the
 * local target list in BridgePrefs and the stub's copy, so the two must agree.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.galvera.personal.stubs.RelayStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {
  /**
   * Returns the first target whose kind is email, or null if there is none; it re-reads getTargets
   * on each use, so it reflects the list stored at that moment.
   */
  private static JSONObject email(BridgePrefs prefs) {
    for (int i = 0; i < prefs.getTargets().length(); i++) if ("email".equals(prefs.getTargets().optJSONObject(i).optString("kind"))) return prefs.getTargets().optJSONObject(i);
    return null;
  }

  @Test public void addsConfirmsAndDisablesAnEmailRecipient() throws Exception {
    BridgePrefs prefs = Phone.pair(Phone.start());
    RecipientsActivity screen = Phone.open(RecipientsActivity.class);
    Phone.after(screen, L.f("one_email"), null).setText("ann@example.com");
    Phone.run(screen, Phone.after(screen, L.f("one_email"), L.f("one_add")));
    // A new address stays pending until the code the stub issued for it is entered.
    assertEquals("pending", email(prefs).getString("state"));
    Phone.after(screen, L.f("one_email_code"), null).setText(RelayStub.emailCode("ann@example.com"));
    Phone.run(screen, Phone.after(screen, L.f("one_email_code"), L.t(R.string.m_27bca309f5f8)));
    assertEquals("active", email(prefs).getString("state"));
    assertTrue(email(prefs).getBoolean("enabled"));
    Phone.run(screen, Phone.after(screen, "ann@example.com", L.f("one_disable")));
    assertFalse(email(prefs).getBoolean("enabled"));
    // Index 1 on the stub is the email target, after the single target that pairing created.
    assertFalse(RelayStub.targets().getJSONObject(1).getBoolean("enabled"));
    // The row text joins kind, state and the enabled label with middle dots.
    assertEquals("Email · " + L.f("one_active") + " · " + L.f("one_disabled"), Phone.after(screen, "ann@example.com", null).getText().toString());
  }

  @Test public void malformedChatIdOrAddressGetsTheInputDialogAndNothingIsSent() throws Exception {
    BridgePrefs prefs = Phone.pair(Phone.start());
    RecipientsActivity screen = Phone.open(RecipientsActivity.class);
    // A chat id with a leading zero, a 17-digit chat id and an address without a dotted domain
    // each fail validation.
    String[][] inputs = {{"one_chat_id", "0123"}, {"one_chat_id", "12345678901234567"}, {"one_email", "ann@example"}};
    for (String[] input : inputs) {
      Phone.after(screen, L.f(input[0]), null).setText(input[1]);
      Phone.after(screen, L.f(input[0]), L.f("one_add")).performClick();
      assertEquals(L.f("one_input_help"), shadowOf(Phone.dialog()).getMessage().toString());
      Phone.press(DialogInterface.BUTTON_POSITIVE);
      // After the help dialog is dismissed the screen is not busy, so no request was started.
      assertFalse(screen.busy);
    }
    // Only the target from pairing remains, both locally and on the stub.
    assertEquals(1, prefs.getTargets().length());
    assertEquals(1, RelayStub.targets().length());
  }
}
