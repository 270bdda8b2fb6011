package com.galvera.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test support: the app on Robolectric's phone, with WorkManager and the stand-ins set up. */
final class Phone {
  private Phone() {}

  static Application start() {
    Application app = RuntimeEnvironment.getApplication();
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    return app;
  }

  /** Runs the main looper until the condition holds, letting background jobs finish. */
  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static List<TextView> texts(View view) {
    List<TextView> found = new ArrayList<>();
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return found;
  }

  /** The view showing exactly this text, or null. */
  static TextView find(Activity activity, String text) {
    shadowOf(Looper.getMainLooper()).idle();
    for (TextView view : texts(activity.getWindow().getDecorView())) if (view.getText().toString().equals(text)) return view;
    return null;
  }

  static void tap(Activity activity, String text) {
    TextView view = find(activity, text);
    if (view == null) throw new AssertionError("no view shows " + text);
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

  static void press(int button) {
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
