// Stands in for the phone: the start (stubs/start) runs this in Robolectric with the relay
// stand-in. Robolectric creates BridgeApplication from the manifest; the host then creates the
// manifest's providers and the phone's SMS store and opens MainActivity through its launcher entry.
// A person drives it with one command a line on standard input (HELP lists them) and the host does
// Android's part and no more: it creates the activities and services the app starts, shows its
// dialogs, answers permission requests, delivers SMS and boot broadcasts, runs scheduled work and
// completes downloads. Operator lines do what the recipient and the bot do in Telegram.
package com.galvera.personal.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.PendingDownloads.class)
public final class PhoneHost {
  private static final String HELP = "commands: show | tap <text or #n> | type <field number or label> <text> | back"
      + " | grant <permission> | deny <permission> | sms <sender> <text> | boot | replaced | notifications"
      + " | notify <action> | wait [seconds] | launch | code [telegram id] [name] | history <address>"
      + " | history conversations | received | pause | resume | answer <count> <status> [error]"
      + " | fail <count> <http status> <code> | quit ({code} in a typed text: the last code the operator side showed)";
  // The SIM the phone's messages arrive on.
  private static final int SUBSCRIPTION = 1;
  private static final String DOCUMENTS = "com.android.externalstorage.documents";

  private Application app;
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<JobInfo, Long> scheduled = new IdentityHashMap<>();
  private final Set<Object> announced = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Map<String, Integer> denials = new HashMap<>();
  private final List<String> requests = new ArrayList<>();
  private int startId;
  // The last code the operator side showed; "{code}" in a typed text stands for it.
  private String code = "";

  /** Runs the session below in Robolectric, with the JVM flags surefire uses (stubs/start). */
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(PhoneHost.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void session() throws Exception {
    AndroidKeyStoreStub.install();
    RelayStub.start();
    app = RuntimeEnvironment.getApplication();
    // The phone: its key store (above), Wi-Fi with internet, telephony with SMS, one SIM, a battery at 80%.
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
    shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
    shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceSmsCapable(true);
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
        .setId(SUBSCRIPTION).setSimSlotIndex(0).setDisplayName("SIM 1").buildSubscriptionInfo());
    shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    say("(" + app.getClass().getSimpleName() + " created; relay stand-in on https://sms-bridge.example)");
    // Android creates the manifest's providers; the SMS store is the system's own.
    for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }
    SmsProvider store = Robolectric.setupContentProvider(SmsProvider.class, "sms");
    // The phone's document storage, where the document picker saves.
    ContentProviderController.of(new ContentProvider() {
      @Override public boolean onCreate() { return true; }
      @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        document(uri).getParentFile().mkdirs();
        return ParcelFileDescriptor.open(document(uri), ParcelFileDescriptor.parseMode(mode));
      }
      // Only openFile works in this documents provider. Query, insert, update, delete and getType
      // return null or 0, whereas the system's documents provider answers them.
      @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
      @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
      @Override public String getType(Uri uri) { return null; }
    }).create(DOCUMENTS);
    launch();
    settle();
    say(HELP);
    boolean echo = System.console() == null;
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (echo) say("> " + line);
      try {
        command(line);
        settle();
      } catch (Exception e) {
        say("(failed: " + e + ")");
      }
    }
    store.shutdown();
  }

  private void command(String line) throws Exception {
    String[] words = line.split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "show": show(); break;
      case "tap": tap(rest); break;
      case "type": type(rest); break;
      case "back": back(); break;
      case "grant": answer(rest, true); break;
      case "deny": answer(rest, false); break;
      case "sms": String[] sms = rest.split("\\s+", 2); SmsRadio.receive(app, sms[0], sms.length > 1 ? sms[1] : "", SUBSCRIPTION); break;
      case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
      case "replaced": app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)); break;
      case "notifications": notifications(); break;
      case "notify": notify(rest); break;
      case "wait": wait(rest.isEmpty() ? 1 : Integer.parseInt(rest)); break;
      case "launch": launch(); break;
      case "code":
        String[] who = rest.isEmpty() ? new String[] {"5550001", "Alex"} : rest.split("\\s+", 2);
        code = RelayStub.pairingCode(who[0], who.length > 1 ? who[1] : "Recipient " + who[0]);
        say("(the bot gives " + (who.length > 1 ? who[1] : "the recipient") + " the pairing code " + code + ")");
        break;
      case "history":
        requests.add(RelayStub.queueHistory(rest.equals("conversations") ? null : rest));
        say("(the recipient asks for the history of " + rest + ")");
        break;
      case "received": received(); break;
      case "pause": RelayStub.pause(true); say("(the recipient paused delivery)"); break;
      case "resume": RelayStub.pause(false); say("(the recipient resumed delivery)"); break;
      case "answer":
        String[] answer = rest.split("\\s+", 3);
        RelayStub.answerNextSends(Integer.parseInt(answer[0]), answer[1], answer.length > 2 ? answer[2] : null);
        say("(the relay reports the next " + answer[0] + " sends to every recipient as " + answer[1]
            + (answer.length > 2 ? " (" + answer[2] + ")" : "") + ")");
        break;
      case "fail":
        String[] fail = rest.split("\\s+", 3);
        RelayStub.failNextSends(Integer.parseInt(fail[0]), Integer.parseInt(fail[1]), fail[2]);
        say("(the relay answers the next " + fail[0] + " sends with HTTP " + fail[1] + " " + fail[2] + ")");
        break;
      default: say(HELP);
    }
  }

  // ---- screens

  /** The launcher icon: opens the app unless it is open already. */
  private void launch() throws Exception {
    if (!stack.isEmpty()) return;
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    open(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
  }

  private static File document(Uri uri) {
    return new File("target/documents", uri.getLastPathSegment()).getAbsoluteFile();
  }

  private ActivityController<? extends Activity> last() {
    return stack.get(stack.size() - 1);
  }

  private Activity top() {
    return stack.isEmpty() ? null : last().get();
  }

  /** The app's dialog on top of its current screen, if one is showing. */
  private Dialog dialog() {
    Dialog found = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top())) found = dialog;
    }
    return found;
  }

  private ShadowActivity.PermissionsRequest pending() {
    ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
    return request == null || answered.contains(request) ? null : request;
  }

  /** Starts an activity of the app, or tells what an outside one would be asked. */
  private void open(Intent intent, int request) throws Exception {
    ComponentName component = intent.getComponent();
    // The system's permission dialog is answered with grant or deny.
    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return;
    if (component == null || !component.getPackageName().equals(app.getPackageName())) {
      say("(outside the app: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()) + ")");
      // The picker answers at once with RESULT_OK and a name taken from EXTRA_TITLE, while on a
      // phone the person chooses the place and can cancel. Any other outside activity is only
      // described and never answers, whereas Android returns at least RESULT_CANCELED to a caller
      // that started it for a result.
      if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()) && request >= 0 && top() != null) {
        // The document picker picks a name in the phone's documents (target/documents).
        Uri document = Uri.parse("content://" + DOCUMENTS + "/document/" + Uri.encode(intent.getStringExtra(Intent.EXTRA_TITLE)));
        say("(document picker: saving to " + document(document) + ")");
        last().pause();
        shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(document));
        last().resume();
      }
      return;
    }
    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
    for (int at = 0; at < stack.size(); at++) {
      // With FLAG_ACTIVITY_CLEAR_TOP the instance found here always gets onNewIntent. Android does
      // that only with FLAG_ACTIVITY_SINGLE_TOP or a single-top launch mode; for a standard
      // activity without that flag it finishes the instance and creates a new one.
      if (stack.get(at).get().getClass() != type || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) continue;
      // The open one comes forward with the intent; those above it close.
      boolean covered = at < stack.size() - 1;
      for (boolean first = true; stack.size() > at + 1; first = false) close(stack.remove(stack.size() - 1), first);
      if (covered) last().newIntent(intent).restart().resume();
      else last().pause().newIntent(intent).resume();
      say("(screen: " + type.getSimpleName() + ")");
      return;
    }
    if (!stack.isEmpty()) last().pause();
    ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
    if (!stack.isEmpty()) last().stop();
    stack.add(next);
    say("(screen: " + type.getSimpleName() + ")");
  }

  private static void close(ActivityController<? extends Activity> controller, boolean resumed) {
    if (resumed) controller.pause().stop();
    controller.destroy();
  }

  /** Closes finished activities; the one below comes back. */
  private boolean finished() {
    boolean moved = false;
    for (int at = stack.size() - 1; at >= 0; at--) {
      if (!stack.get(at).get().isFinishing()) continue;
      boolean onTop = at == stack.size() - 1;
      close(stack.remove(at), onTop);
      if (onTop && !stack.isEmpty()) {
        last().restart().resume();
        say("(screen: " + top().getClass().getSimpleName() + ")");
      }
      moved = true;
    }
    if (moved && stack.isEmpty()) say("(the app has no screen open; launch opens it)");
    return moved;
  }

  /** One thing a person sees: a text, a button, a field or a list row. */
  private static final class Entry {
    final View view;
    final AdapterView<?> list;
    final int row;
    final String text;

    Entry(View view, AdapterView<?> list, int row, String text) {
      this.view = view;
      this.list = list;
      this.row = row;
      this.text = text;
    }

    boolean control() {
      return list != null || view instanceof Button;
    }
  }

  private static List<Entry> entries(View root) {
    List<Entry> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View view, List<Entry> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view;
      Adapter adapter = list.getAdapter();
      for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
        List<String> texts = new ArrayList<>();
        for (Entry entry : entries(adapter.getView(row, null, list))) texts.add(entry.text);
        out.add(new Entry(list, list, row, String.join(" | ", texts)));
      }
      return;
    }
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString();
      if (view instanceof EditText || !text.isEmpty()) out.add(new Entry(view, null, -1, text));
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
    }
  }

  /** A field's label is the text just above it, else its hint. */
  private static String label(View field) {
    ViewGroup parent = (ViewGroup) field.getParent();
    View before = parent.indexOfChild(field) > 0 ? parent.getChildAt(parent.indexOfChild(field) - 1) : null;
    if (before instanceof TextView && !(before instanceof Button) && !(before instanceof EditText)) {
      return ((TextView) before).getText().toString();
    }
    CharSequence hint = ((EditText) field).getHint();
    return hint == null ? "" : hint.toString();
  }

  private static void print(List<Entry> entries) {
    int field = 0;
    for (int index = 0; index < entries.size(); index++) {
      Entry entry = entries.get(index);
      View view = entry.view;
      String off = view.isEnabled() ? "" : " (disabled)";
      String number = "  #" + (index + 1) + " ";
      if (entry.list != null) {
        boolean choice = entry.list instanceof AbsListView
            && ((AbsListView) entry.list).getChoiceMode() != AbsListView.CHOICE_MODE_NONE;
        say(number + (!choice ? "- " : ((AbsListView) entry.list).isItemChecked(entry.row) ? "(*) " : "( ) ") + entry.text + off);
      } else if (view instanceof EditText) {
        say(number + "field " + ++field + " [" + label(view) + "]: \"" + entry.text + "\"" + off);
      } else if (view instanceof RadioButton) {
        say(number + (((RadioButton) view).isChecked() ? "(*) " : "( ) ") + entry.text + off);
      } else if (view instanceof CompoundButton) {
        say(number + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + entry.text + off);
      } else if (view instanceof Button) {
        say(number + "[" + entry.text + "]" + off);
      } else {
        say("  " + entry.text.replace("\n", "\n  "));
      }
    }
  }

  private void show() {
    if (top() == null) {
      say("(the app has no screen open; launch opens it)");
      return;
    }
    say("== " + top().getClass().getSimpleName() + " ==");
    print(entries(top().getWindow().getDecorView()));
    Dialog dialog = dialog();
    if (dialog != null) {
      say("== dialog ==");
      print(entries(dialog.getWindow().getDecorView()));
    }
    ShadowActivity.PermissionsRequest request = pending();
    if (request != null) say("== permission request: " + String.join(", ", request.requestedPermissions) + " (grant or deny) ==");
  }

  /** What the person sees on top: the dialog if one shows, else the screen; null with no screen. */
  private View root() {
    Dialog dialog = dialog();
    return dialog != null ? dialog.getWindow().getDecorView() : top() == null ? null : top().getWindow().getDecorView();
  }

  /** Taps what shows the text: a control before a plain text, an exact text before a part of one. */
  private void tap(String target) {
    View root = root();
    if (root == null) {
      say("(the app has no screen open)");
      return;
    }
    List<Entry> all = entries(root);
    Entry hit = null;
    if (target.matches("#[0-9]+")) {
      int number = Integer.parseInt(target.substring(1));
      if (number >= 1 && number <= all.size()) hit = all.get(number - 1);
    }
    for (int pass = 0; pass < 4 && hit == null && !target.startsWith("#"); pass++) {
      List<Entry> found = new ArrayList<>();
      for (Entry entry : all) {
        if (entry.control() == (pass % 2 == 0) && (pass < 2 ? entry.text.equals(target) : entry.text.contains(target))) found.add(entry);
      }
      if (found.size() > 1 && pass >= 2) {
        say("(\"" + target + "\" is in " + found.size() + " places: give more of the text, or #n from show)");
        return;
      }
      if (found.size() > 1) say("(the first of " + found.size() + " showing \"" + target + "\")");
      if (!found.isEmpty()) hit = found.get(0);
    }
    if (hit == null) {
      say("(nothing shows \"" + target + "\")");
    } else if (!hit.view.isEnabled()) {
      say("(\"" + hit.text + "\" is disabled)");
    } else if (hit.list != null) {
      hit.list.performItemClick(hit.list.getAdapter().getView(hit.row, null, hit.list), hit.row, hit.list.getItemIdAtPosition(hit.row));
    } else {
      hit.view.performClick();
    }
  }

  private void type(String rest) {
    View root = root();
    List<EditText> fields = new ArrayList<>();
    for (Entry entry : root == null ? new ArrayList<Entry>() : entries(root)) {
      if (entry.view instanceof EditText) fields.add((EditText) entry.view);
    }
    String[] words = rest.split(" ", 2);
    EditText field = null;
    String text = "";
    if (words[0].matches("[0-9]+")) {
      int number = Integer.parseInt(words[0]);
      if (number >= 1 && number <= fields.size()) field = fields.get(number - 1);
      text = words.length > 1 ? words[1] : "";
    } else {
      // The longest label the line starts with.
      for (EditText candidate : fields) {
        String label = label(candidate);
        if (!label.isEmpty() && rest.startsWith(label) && (field == null || label.length() > label(field).length())) {
          field = candidate;
          text = rest.substring(label.length()).trim();
        }
      }
    }
    if (field == null) {
      say("(no such field; show lists them)");
    } else if (!field.isEnabled()) {
      say("(that field is disabled)");
    } else {
      field.requestFocus();
      field.setText(text.replace("{code}", code));
    }
  }

  private void back() {
    Dialog dialog = dialog();
    if (dialog != null) dialog.onBackPressed();
    else if (top() != null) top().onBackPressed();
  }

  /** The system's permission dialog: the answer goes to the app as Android gives it. */
  private void answer(String permission, boolean grant) {
    ShadowActivity.PermissionsRequest request = pending();
    String name = permission.contains(".") ? permission : "android.permission." + permission;
    if (request == null || !Arrays.asList(request.requestedPermissions).contains(name)) {
      say("(no request for " + name + " is open)");
      return;
    }
    answered.add(request);
    if (grant) {
      shadowOf(app).grantPermissions(name);
    } else {
      shadowOf(app).denyPermissions(name);
      // After a first denial Android shows a rationale; after the second it asks no more.
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, denials.merge(name, 1, Integer::sum) == 1);
    }
    int[] results = new int[request.requestedPermissions.length];
    for (int index = 0; index < results.length; index++) results[index] = app.checkSelfPermission(request.requestedPermissions[index]);
    last().pause();
    top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    last().resume();
  }

  // ---- notifications, services, work and downloads (the radio is SmsRadio)

  private void notifications() {
    StatusBarNotification[] active = app.getSystemService(NotificationManager.class).getActiveNotifications();
    if (active.length == 0) say("(no notifications)");
    for (StatusBarNotification posted : active) {
      Notification notification = posted.getNotification();
      say("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
        say("    [" + action.title + "]");
      }
    }
  }

  /** Fires a notification action, or taps the notification with that title. */
  private void notify(String target) throws Exception {
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification notification = posted.getNotification();
      for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
        if (target.equalsIgnoreCase(String.valueOf(action.title))) {
          action.actionIntent.send();
          return;
        }
      }
      if (target.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
        // The notification stays posted after this tap, whereas Android removes one flagged
        // FLAG_AUTO_CANCEL when its content is tapped.
        notification.contentIntent.send();
        return;
      }
    }
    say("(no notification offers \"" + target + "\")");
  }

  /** Creates the services the app starts, passes each start on, and ends stopped ones. */
  private boolean services() throws Exception {
    boolean moved = false;
    for (Iterator<ServiceController<? extends Service>> all = services.values().iterator(); all.hasNext(); ) {
      ServiceController<? extends Service> service = all.next();
      if (!shadowOf(service.get()).isStoppedBySelf()) continue;
      all.remove();
      service.destroy();
      moved = true;
    }
    for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; moved = true) {
      ServiceController<? extends Service> service = services.remove(stop.getComponent().getClassName());
      if (service != null) service.destroy();
    }
    for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; moved = true) {
      service(start.getComponent().getClassName(), start).withIntent(start).startCommand(0, ++startId);
    }
    return moved;
  }

  private ServiceController<? extends Service> service(String name, Intent intent) throws Exception {
    ServiceController<? extends Service> service = services.get(name);
    if (service == null) {
      service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
      services.put(name, service);
    }
    return service;
  }

  /** The system's job scheduler: a job whose delay has passed runs in its JobService (a network is always there). */
  private void runJobs() throws Exception {
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    for (JobInfo job : scheduler.getAllPendingJobs()) {
      Long since = scheduled.get(job);
      // Only the minimum latency gates a job: network, charging, idle and any other constraints
      // count as met.
      if (since == null || SystemClock.elapsedRealtime() - since < job.getMinLatencyMillis()) continue;
      // The job is cancelled before it runs, so a periodic job runs once here, where JobScheduler
      // repeats it. onStopJob is never called.
      scheduler.cancel(job.getId());
      scheduled.remove(job);
      JobService service = (JobService) service(job.getService().getClassName(), new Intent()).get();
      service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
          null, 0, false, false, false, null, null, null));
    }
  }

  /** The download manager as on a phone: a request is pending as soon as enqueue returns. */
  @Implements(DownloadManager.class)
  public static class PendingDownloads extends ShadowDownloadManager {
    @Implementation @Override protected long enqueue(DownloadManager.Request request) {
      long id = super.enqueue(request);
      shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
      return id;
    }
  }

  /** When time passes, each pending download's URI is fetched into its destination file. */
  private void downloads() {
    Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
    for (Map.Entry<Long, DownloadManager.Request> request : new ArrayList<>(requests.entrySet())) {
      ShadowDownloadManager.ShadowRequest download = shadowOf(request.getValue());
      if (download.getStatus() != DownloadManager.STATUS_PENDING) continue;
      try {
        say("(download " + request.getKey() + " complete: " + fetch(request.getValue()) + " bytes)");
      } catch (Exception e) {
        // A failure sets only STATUS_FAILED, without the reason code DownloadManager also reports.
        download.setStatus(DownloadManager.STATUS_FAILED);
        say("(download " + request.getKey() + " failed: " + e + ")");
      }
    }
  }

  /** Completes a download as DownloadManager does: its URI fetched into its destination file. */
  public static long fetch(DownloadManager.Request request) throws Exception {
    ShadowDownloadManager.ShadowRequest download = shadowOf(request);
    File file = new File(download.getDestination().getPath());
    try (InputStream in = new URL(download.getUri().toString()).openStream()) {
      file.getParentFile().mkdirs();
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    download.setTotalSize(file.length());
    download.setBytesSoFar(file.length());
    // No ACTION_DOWNLOAD_COMPLETE broadcast follows, unlike DownloadManager on a phone, so the app
    // learns the outcome only from the status and sizes set here. The whole file is read
    // synchronously on the calling thread.
    download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    return file.length();
  }

  /** Time passes a second at a time; due work and downloads run each second. */
  private void wait(int seconds) throws Exception {
    for (int second = 0; ; second++) {
      runJobs();
      downloads();
      settle();
      if (second == seconds) return;
      // Time moves only in whole-second steps, so a job with a 1,500 ms latency runs at the
      // 2-second step instead of at 1.5 s.
      shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }
  }

  /** One round of Android's part; true when something happened. */
  private boolean step() throws Exception {
    boolean moved = !shadowMainLooper().isIdle();
    try {
      shadowMainLooper().idle();
    } catch (RuntimeException crash) {
      // A crash escaping the main looper is printed and the session goes on, whereas on a phone it
      // would end the app's process.
      say("(the app crashed: " + crash + ")");
      crash.printStackTrace(System.out);
    }
    for (ShadowActivity.IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; moved = true) {
      open(started.intent, started.requestCode);
    }
    moved |= services() | finished();
    for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) scheduled.putIfAbsent(job, SystemClock.elapsedRealtime());
    Dialog dialog = dialog();
    if (dialog != null && announced.add(dialog)) {
      List<Entry> texts = entries(dialog.getWindow().getDecorView());
      say("(dialog: " + (texts.isEmpty() ? "" : texts.get(0).text) + ")");
    }
    ShadowActivity.PermissionsRequest request = pending();
    if (request != null && announced.add(request)) {
      say("(permission request: " + String.join(", ", request.requestedPermissions) + "; grant or deny)");
    }
    return moved;
  }

  /** Lets the app run until its main looper is idle and no other thread runs app or WorkManager code. */
  private void settle() throws Exception {
    for (int quiet = 0, round = 0; quiet < 4; round++) {
      if (round == 1200) {
        say("(the app is still working)");
        return;
      }
      quiet = step() || working() ? 0 : quiet + 1;
      Thread.sleep(25);
    }
  }

  private static boolean working() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() != Thread.State.RUNNABLE) continue;
      for (StackTraceElement frame : thread.getValue()) {
        if (frame.getClassName().startsWith("com.galvera.personal") || frame.getClassName().startsWith("androidx.work")) return true;
      }
    }
    return false;
  }

  // ---- the operator side

  /** What each recipient got, the email codes, and the history pages the phone sent. */
  private void received() throws Exception {
    JSONArray targets = RelayStub.targets();
    for (int index = 0; index < targets.length(); index++) {
      JSONObject target = targets.getJSONObject(index);
      String mailed = target.getString("kind").equals("email") ? RelayStub.emailCode(target.getString("label")) : null;
      if (mailed != null) code = mailed;
      say("  " + target.getString("label") + " (" + target.getString("kind") + ", " + target.getString("state")
          + (target.getBoolean("enabled") ? "" : ", disabled") + (mailed == null ? "" : ", email code " + mailed) + ")");
      for (String text : RelayStub.received(target.getString("id"))) say("    " + text.replace("\n", "\n    "));
    }
    for (String request : requests) {
      JSONArray pages = RelayStub.historyResults(request);
      say("  history request " + request + ": " + (pages == null ? 0 : pages.length()) + " page(s)");
      for (int page = 0; pages != null && page < pages.length(); page++) {
        JSONArray rows = pages.getJSONObject(page).optJSONArray("rows");
        for (int index = 0; rows != null && index < rows.length(); index++) {
          JSONObject row = rows.getJSONObject(index);
          say("    " + row.optString("address") + " (" + row.optString("direction") + ", " + row.optString("sim") + "): " + row.optString("body"));
        }
      }
    }
  }

  private static void say(String line) {
    System.out.println(line);
  }
}
