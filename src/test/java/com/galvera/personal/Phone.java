package com.galvera.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.galvera.personal.stubs.AndroidKeyStoreStub;
import com.galvera.personal.stubs.RelayStub;
import com.galvera.personal.stubs.SmsProvider;
import com.galvera.personal.stubs.SmsRadio;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test support: the app on Robolectric's phone, with WorkManager and the stand-ins set up. */
final class Phone {
  private Phone() {}

  /** A fresh app with WorkManager, the phone's key store and SMS store, and a clean relay stand-in. */
  static Application start() {
    AndroidKeyStoreStub.install();
    RelayStub.start();
    RelayStub.reset();
    Application app = RuntimeEnvironment.getApplication();
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    Robolectric.setupContentProvider(SmsProvider.class, "sms");
    return app;
  }

  /** Pairs the app with a recipient of the relay stand-in, as the Connection tab does, and reads its targets. */
  static BridgePrefs pair(Context context) throws Exception {
    BridgePrefs prefs = new BridgePrefs(context);
    JSONObject begun = CloudApi.begin(RelayStub.pairingCode("123456789", "Ann"));
    prefs.savePair(begun.getString("pairing_token"), begun.getString("recipient_id"),
        begun.getString("recipient_name"), System.currentTimeMillis() + 600000);
    JSONObject paired = CloudApi.pair(prefs.getPairToken(), true);
    prefs.finishPair(paired.getString("device_token"), paired.getString("device_id"),
        paired.getString("recipient_id"), paired.getString("recipient_name"));
    CloudApi.heartbeat(context, prefs);
    return prefs;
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

  /** MainActivity after setup; the update check on resume already ran a moment ago, so no update prompt. */
  static ActivityController<MainActivity> openMain() {
    AppUpdates.prefs(RuntimeEnvironment.getApplication()).edit()
        .putLong("last_check", System.currentTimeMillis()).commit();
    PhoneSetup.complete(RuntimeEnvironment.getApplication());
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The button showing exactly this text (a card title may show the same text). */
  static Button button(Activity activity, String text) {
    shadowOf(Looper.getMainLooper()).idle();
    for (TextView view : texts(activity.getWindow().getDecorView())) {
      if (view instanceof Button && view.getText().toString().equals(text)) return (Button) view;
    }
    throw new AssertionError("no button shows " + text);
  }

  static EditText field(Activity activity) {
    for (TextView view : texts(activity.getWindow().getDecorView())) {
      if (view instanceof EditText) return (EditText) view;
    }
    throw new AssertionError("no text field");
  }

  /** The first view showing text after the view showing label (the field under a label, the button of a card). */
  static TextView after(Activity activity, String label, String text) {
    shadowOf(Looper.getMainLooper()).idle();
    List<TextView> views = texts(activity.getWindow().getDecorView());
    int from = -1;
    for (int i = 0; i < views.size(); i++) if (views.get(i).getText().toString().equals(label)) { from = i; break; }
    for (int i = from + 1; from >= 0 && i < views.size(); i++) if (text == null || views.get(i).getText().toString().equals(text)) return views.get(i);
    throw new AssertionError("nothing after " + label);
  }

  /** Taps a FeatureActivity button and waits until the job it started is done. */
  static void run(FeatureActivity screen, TextView button) {
    button.performClick();
    await(() -> !screen.busy);
  }

  /** A paired phone with forwarding authorized and on, as the Overview leaves it. */
  static BridgePrefs forwarding(Application app) throws Exception {
    BridgePrefs prefs = pair(app);
    prefs.authorizeForwarding();
    prefs.setEnabled(true);
    return prefs;
  }

  /** An SMS from the radio; waits until the receiver's thread has queued it. */
  static void receive(Application app, String sender, String text, int subscription) {
    SmsRadio.receive(app, sender, text, subscription);
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("sms-bridge-receive")));
  }

  /** A feature screen once the job it starts on opening is done. */
  static <T extends FeatureActivity> T open(Class<T> type) {
    T screen = Robolectric.buildActivity(type).setup().get();
    await(() -> !screen.busy);
    return screen;
  }

  /** Runs the scheduled SendWorker as WorkManager does once a network is connected. */
  static void sendScheduled(Application app) throws Exception {
    for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("sms-outbox-send").get()) {
      if (work.getState() == WorkInfo.State.ENQUEUED) WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
    }
  }

  static final int IN = Telephony.Sms.MESSAGE_TYPE_INBOX, OUT = Telephony.Sms.MESSAGE_TYPE_SENT;

  /** A message in the phone's SMS store. */
  static void store(Application app, String address, String body, long date, int type) {
    SmsRadio.store(app, address, body, date, type, 1);
  }
}
