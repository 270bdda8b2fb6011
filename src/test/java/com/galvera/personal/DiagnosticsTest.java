package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
  @Test public void showsDeviceHealthAndKeepsAlertSettingsOnTheRelay() throws Exception {
    Application app = Phone.start();
    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
    Phone.pair(app);
    DiagnosticsActivity screen = Phone.open(DiagnosticsActivity.class);
    assertEquals(L.f("one_ready"), screen.notice);
    assertNotNull(Phone.find(screen, "✓ " + L.f("one_receive_permission") + " · " + L.f("one_ready")));
    assertNotNull(Phone.find(screen, "! " + L.f("one_read_permission") + " · " + L.f("one_attention")));
    assertFalse(((CheckBox) Phone.find(screen, L.f("one_enable_alerts"))).isChecked());
    Phone.tap(screen, L.f("one_enable_alerts"));
    Phone.tap(screen, L.f("one_low_battery"));
    Phone.run(screen, Phone.find(screen, L.f("one_save")));
    assertEquals(L.f("one_saved"), screen.notice);
    // A new screen reads the alert settings back from the relay.
    DiagnosticsActivity again = Phone.open(DiagnosticsActivity.class);
    assertTrue(((CheckBox) Phone.find(again, L.f("one_enable_alerts"))).isChecked());
    assertFalse(((CheckBox) Phone.find(again, L.f("one_low_battery"))).isChecked());
    assertTrue(((CheckBox) Phone.find(again, L.f("one_offline"))).isChecked());
  }

  @Test public void compatibilityChecksShowPermissionsAsGrantedOrDenied() {
    Application app = Phone.start();
    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    shadowOf(app).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
    ActivityController<CompatibilityActivity> controller = Robolectric.buildActivity(CompatibilityActivity.class).setup();
    CompatibilityActivity screen = controller.get();
    String yes = ": " + L.t(R.string.compat_yes), no = ": " + L.t(R.string.compat_no);
    assertNotNull(Phone.find(screen, L.t(R.string.compat_incoming) + yes));
    assertNotNull(Phone.find(screen, L.t(R.string.compat_history) + no));
    assertNotNull(Phone.find(screen, L.t(R.string.compat_sim_names) + no));
    assertNull(Phone.find(screen, L.t(R.string.compat_allow_incoming)));
    assertNotNull(Phone.find(screen, L.t(R.string.compat_allow_sim)));
    // A grant made in Settings shows when the screen comes back.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    controller.pause().resume();
    assertNotNull(Phone.find(screen, L.t(R.string.compat_sim_names) + yes));
    assertNull(Phone.find(screen, L.t(R.string.compat_allow_sim)));
  }
}
