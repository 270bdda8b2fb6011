/*
 * Base activity that applies the chosen interface language to its own context at attach time,
 * recreates itself on resume if the language changed while it was paused, and passes permission
 * results on to PhoneSetup.
 */
package com.galvera.personal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

abstract class LocalizedActivity extends Activity {
  private String renderedLanguage;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(L.wrap(base));
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    renderedLanguage = L.locale().getLanguage();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!L.locale().getLanguage().equals(renderedLanguage)) recreate();
  }

  @Override
  public void onRequestPermissionsResult(
      int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    PhoneSetup.recordPermissionResponse(this, permissions, results);
  }
}
