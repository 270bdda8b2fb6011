/*
 * Checks first launch: the package's launch intent resolves to MainActivity, which shows the phone
 * setup screen with its background item. Tapping the continue-later button removes setup_title and
 * shows the Overview tab.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
  @Test public void firstLaunchShowsPhoneSetupThenTheTabs() {
    Application app = Phone.start();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals("Phone setup", ((TextView) main.findViewById(R.id.setup_title)).getText().toString());
    assertNotNull(Phone.find(main, "Running in the background"));
    Phone.tap(main, "Continue and finish later");
    // setup_title is gone from the view hierarchy once setup is left for later.
    assertNull(main.findViewById(R.id.setup_title));
    assertNotNull(Phone.find(main, "Overview"));
  }
}
