package com.galvera.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test support: the main screen opened as a person finds it once setup is done. */
final class MainScreen {
  private MainScreen() {}

  /** MainActivity after setup; the update check on resume already ran a moment ago, so no update prompt. */
  static ActivityController<MainActivity> open() {
    AppUpdates.prefs(RuntimeEnvironment.getApplication()).edit()
        .putLong("last_check", System.currentTimeMillis()).commit();
    PhoneSetup.complete(RuntimeEnvironment.getApplication());
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The button showing exactly this text (a card title may show the same text). */
  static Button button(Activity activity, String text) {
    shadowOf(Looper.getMainLooper()).idle();
    for (TextView view : Phone.texts(activity.getWindow().getDecorView())) {
      if (view instanceof Button && view.getText().toString().equals(text)) return (Button) view;
    }
    throw new AssertionError("no button shows " + text);
  }

  static EditText field(Activity activity) {
    for (TextView view : Phone.texts(activity.getWindow().getDecorView())) {
      if (view instanceof EditText) return (EditText) view;
    }
    throw new AssertionError("no text field");
  }
}
