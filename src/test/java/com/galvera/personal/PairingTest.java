package com.galvera.personal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.galvera.personal.stubs.RelayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connection tab: pairing with a code from the bot, connection check and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
  /**
   * Opens MainActivity through Phone.openMain and switches to the Connection tab by its label.
   */
  private static MainActivity connectionTab() {
    MainActivity main = Phone.openMain().get();
    Phone.tap(main, L.t(R.string.m_ab71afb97f2e));
    return main;
  }

  /**
   * Types into the screen's first EditText and taps Pair.
   */
  private static void enterCode(MainActivity main, String code) {
    Phone.field(main).setText(code);
    Phone.tap(main, L.t(R.string.m_a42aee58d60a));
  }

  @Test public void codeFromTheBotPairsThePhoneOnceConfirmed() throws Exception {
    Application app = Phone.start();
    String code = RelayStub.pairingCode("123456789", "Ann");
    MainActivity main = connectionTab();
    // The code is split after 4 chars, lowercased and joined with a hyphen, yet it still pairs, so
    // the entry is normalized before use.
    enterCode(main, code.substring(0, 4).toLowerCase() + "-" + code.substring(4));
    Phone.await(() -> Phone.find(main, L.t(R.string.m_1cba44305915)) != null);
    // Pairing completes only after this step and its dialog are confirmed.
    Phone.tap(main, L.t(R.string.m_b8a938248167));
    Phone.press(BUTTON_POSITIVE);
    Phone.await(() -> Phone.find(main, L.t(R.string.m_4573a0fa7f7d)) != null);
    BridgePrefs prefs = new BridgePrefs(app);
    assertTrue(prefs.isPaired());
    assertEquals("Ann", prefs.getRecipientName());
    // The relay knows the phone: its recipient is the phone's target.
    assertEquals(prefs.getDestinationId(), RelayStub.targets().getJSONObject(0).getString("id"));
  }

  @Test public void malformedCodeIsRefusedLocallyAndPendingPairingCanBeCancelled() throws Exception {
    Application app = Phone.start();
    MainActivity main = connectionTab();
    // Refused with a dialog, and the Pair button stays enabled.
    enterCode(main, "ABCD-EFG1");
    assertEquals(L.t(R.string.m_3f4a77659d78), shadowOf(Phone.dialog()).getMessage().toString());
    // No job started: the Pair button is not showing the busy state.
    assertTrue(Phone.button(main, L.t(R.string.m_a42aee58d60a)).isEnabled());
    Phone.dialog().dismiss();
    enterCode(main, RelayStub.pairingCode("123456789", "Ann"));
    Phone.await(() -> Phone.find(main, L.t(R.string.m_f1c3e07ce05e)) != null);
    Phone.tap(main, L.t(R.string.m_f1c3e07ce05e));
    // Cancelling the pending pairing removes the stored pair token and brings the Pair button
    // back.
    assertNull(new BridgePrefs(app).getPairToken());
    assertNotNull(Phone.find(main, L.t(R.string.m_a42aee58d60a)));
  }

  @Test public void checkReportsTheRelayStateAndDisconnectEndsThePairing() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.pair(app);
    String token = prefs.getDeviceToken();
    MainActivity main = connectionTab();
    // The check shows one state while the relay is paused and another once it resumes.
    RelayStub.pause(true);
    Phone.tap(main, L.t(R.string.m_87cb1172f2cd));
    Phone.await(() -> Phone.find(main, L.t(R.string.m_c238227d3369)) != null);
    RelayStub.pause(false);
    Phone.tap(main, L.t(R.string.m_87cb1172f2cd));
    Phone.await(() -> Phone.find(main, L.t(R.string.m_6fe957a5a6fb)) != null);
    Phone.tap(main, L.t(R.string.m_640042a336f9));
    Phone.press(BUTTON_POSITIVE);
    Phone.await(() -> Phone.find(main, L.t(R.string.m_9a055bc2270c)) != null);
    assertFalse(prefs.isPaired());
    // After disconnect the old device token is refused by the relay with status 401.
    assertEquals(401, assertThrows(CloudApi.ApiError.class, () -> CloudApi.historyPoll(token)).status);
  }
}
