package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import com.galvera.personal.stubs.RelayStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13 and 14: the SMS store read page by page, the history screen, remote history requests. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
  /**
   * Requests are written in relaxed JSON, with unquoted keys and single quotes, which org.json's
   * parser accepts. The page is read straight from the local store, with no relay in between.
   */
  private static JSONObject read(Application app, String request) throws Exception {
    return RemoteHistory.readLocal(app, new JSONObject(request));
  }

  /**
   * Joins each row's body, its direction and a semicolon, so one string comparison checks order
   * and direction together; rows "Hello back"/out then "Yo"/in give "Hello backout;Yoin;".
   */
  private static String bodies(JSONObject page) throws Exception {
    StringBuilder text = new StringBuilder();
    JSONArray rows = page.getJSONArray("rows");
    for (int i = 0; i < rows.length(); i++) text.append(rows.getJSONObject(i).getString("body")).append(rows.getJSONObject(i).getString("direction")).append(';');
    return text.toString();
  }

  /**
   * Stores five messages at increasing dates, then reads them by conversation, by thread and
   * direction, and by pages that tie on date.
   */
  @Test public void readLocalListsConversationsThreadsAndPages() throws Exception {
    Application app = Phone.start();
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    Phone.store(app, "+111", "Hi", 1000, Phone.IN);
    Phone.store(app, "+222", "Yo", 2000, Phone.IN);
    Phone.store(app, "+111", "Hello back", 3000, Phone.OUT);
    Phone.store(app, "+333", "New", 4000, Phone.IN);
    Phone.store(app, "+444", "Draft", 5000, Telephony.Sms.MESSAGE_TYPE_DRAFT);
    // Conversation mode gives one row per address, newest first. +111 shows its latest message,
    // the outgoing one at 3000, ahead of +222 at 2000. +333 is left out because it is listed in
    // seen, and the +444 draft does not appear although it is the newest.
    JSONObject page = read(app, "{mode:'conversations',direction:'all',seen:['+333']}");
    assertEquals("Hello backout;Yoin;", bodies(page));
    assertFalse(page.getBoolean("has_more"));
    // No active subscriptions are set up in this test, and the first row's sim field is expected
    // to be the localized one_unknown_sim text.
    assertEquals(L.f("one_unknown_sim"), page.getJSONArray("rows").getJSONObject(0).getString("sim"));
    // Messages mode lists one address's thread newest first. Direction 'in' keeps only the inbox
    // row.
    assertEquals("Hello backout;Hiin;", bodies(read(app, "{mode:'messages',direction:'all',address:'+111'}")));
    assertEquals("Hiin;", bodies(read(app, "{mode:'messages',direction:'in',address:'+111'}")));
    // 51 messages at the same time: the cursor's id tells the pages apart.
    for (int i = 0; i < 51; i++) Phone.store(app, "+555", "Note", 500, Phone.IN);
    // The 51 equal-dated rows fill one page of 50 and leave has_more true.
    page = read(app, "{mode:'messages',direction:'all',address:'+555'}");
    assertEquals(50, page.getJSONArray("rows").length());
    assertTrue(page.getBoolean("has_more"));
    JSONObject next = page.getJSONObject("next");
    // The next cursor carries the id of the last row on the page, index 49.
    assertEquals(page.getJSONArray("rows").getJSONObject(49).getLong("id"), next.getLong("id"));
    // The cursor goes back as before_date and before_id. The one remaining row has id next-1, so
    // within a date rows come in descending id order.
    page = read(app, "{mode:'messages',direction:'all',address:'+555',before_date:500,before_id:" + next.getLong("id") + "}");
    assertEquals(1, page.getJSONArray("rows").length());
    assertEquals(next.getLong("id") - 1, page.getJSONArray("rows").getJSONObject(0).getLong("id"));
    assertFalse(page.getBoolean("has_more"));
    // Once READ_SMS is revoked, readLocal throws SecurityException instead of returning an empty
    // page.
    shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
    assertThrows(SecurityException.class, () -> read(app, "{mode:'conversations'}"));
  }

  /**
   * Turns on email masking, then lets RemoteHistory.process answer one request queued on the relay
   * for all addresses.
   */
  @Test public void historyRequestGetsOnlyAllowedRowsMasked() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.pair(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    new PrivacySettings(app).save(new JSONObject("{email:true}"));
    // Telegram login codes stay out even with the consent that lets them be forwarded.
    assertTrue(new ForwardingRules(app).telegramLogin(true, true));
    Phone.store(app, "Ann", "Write to ann@example.com", 1000, Phone.IN);
    Phone.store(app, "Bank", "Your code 482951", 2000, Phone.IN);
    Phone.store(app, "Telegram", "Login code 48295", 3000, Phone.IN);
    String request = RelayStub.queueHistory(null);
    RemoteHistory.process(app, prefs);
    JSONArray pages = RelayStub.historyResults(request);
    assertEquals(1, pages.length());
    JSONArray rows = pages.getJSONObject(0).getJSONArray("rows");
    // Of the three stored messages only Ann's comes back. The bank code is dropped because OTP
    // forwarding is off by default.
    assertEquals(1, rows.length());
    assertEquals("Ann", rows.getJSONObject(0).getString("address"));
    assertEquals("Write to [email]", rows.getJSONObject(0).getString("body"));
    // The screen pauses while the poll waits: the requests it took are still answered.
    RelayStub.queueHistory(null);
    String second = RelayStub.queueHistory(null);
    AtomicInteger checks = new AtomicInteger();
    // The supplier returns false on its first call and true on every later one. Even so, the
    // second request taken before the stop still gets its one page.
    RemoteHistory.process(app, prefs, 1, () -> checks.getAndIncrement() > 0);
    assertEquals(1, RelayStub.historyResults(second).length());
  }

  /**
   * Rows are listed newest first, so index 0 is the Bank message at 2000 and index 1 the Telegram
   * one at 1000.
   */
  @Test public void historyScreenForwardsAStoredSmsOrRefusesALoginCode() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.forwarding(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    Phone.store(app, "Telegram", "Login code 48295", 1000, Phone.IN);
    Phone.store(app, "Bank", "Your parcel arrives today", 2000, Phone.IN);
    HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    // The list is taken as the last child of the content view's root, so this lookup depends on
    // the screen's layout order.
    ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    ListView list = (ListView) root.getChildAt(root.getChildCount() - 1);
    // The adapter is set once a background read finishes; await keeps idling the main looper until
    // it appears.
    Phone.await(() -> list.getAdapter() != null);
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Your parcel arrives today", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    list.performItemClick(row, 0, 0);
    assertTrue(shadowOf(Phone.dialog()).getMessage().toString().startsWith("From: Bank\n"));
    Phone.press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(L.t(R.string.m_80611df79c8c), shadowOf(Phone.dialog()).getMessage().toString());
    // Marks constraints met for the enqueued sms-outbox-send work, so the SendWorker the
    // confirmation scheduled runs now.
    Phone.sendScheduled(app);
    Phone.await(() -> RelayStub.received(prefs.getDestinationId()).size() == 1);
    String text = RelayStub.received(prefs.getDestinationId()).get(0);
    assertTrue(text, text.contains("From: Bank\n") && text.endsWith("\n\nYour parcel arrives today"));
    // A Telegram login code is refused while Filters don't allow them.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
    Phone.press(DialogInterface.BUTTON_POSITIVE);
    // Phone.forwarding grants no Telegram login consent, so confirming this row shows
    // SmsPrivacy.blocked() instead of queueing it.
    assertEquals(SmsPrivacy.blocked(), shadowOf(Phone.dialog()).getMessage().toString());
  }

  /**
   * Turns history on from MainActivity and checks three effects: the stored preference, the
   * heartbeat flag, and requests the relay was already holding. It then answers an
   * address-filtered request and turns history off again.
   */
  @Test public void settingsTurnRemoteHistoryOnAndAnswerRequests() throws Exception {
    Application app = Phone.start();
    BridgePrefs prefs = Phone.pair(app);
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    Phone.store(app, "Ann", "Hi there", 1000, Phone.IN);
    MainActivity main = Phone.openMain().get();
    Phone.tap(main, L.t(R.string.m_985b5e0f2ccf));
    // Queued before history is enabled, so the final assertion shows that waiting requests are
    // answered once it turns on.
    String first = RelayStub.queueHistory(null);
    Phone.tap(main, L.t(R.string.m_fdc6ab445a05));
    assertEquals(L.t(R.string.m_1e048e24ac64), shadowOf(Phone.dialog()).getTitle().toString());
    Phone.press(DialogInterface.BUTTON_POSITIVE);
    Phone.await(() -> Phone.find(main, L.t(R.string.m_55e3fc116984)) != null);
    assertTrue(prefs.isHistoryEnabled());
    assertTrue(RelayStub.lastHeartbeat().getBoolean("history_enabled"));
    assertEquals(1, RelayStub.historyResults(first).length());
    // This request is limited to Ann, and its first page's first row carries her stored body.
    String second = RelayStub.queueHistory("Ann");
    Phone.tap(main, L.t(R.string.m_1cc6a93d0734));
    Phone.await(() -> Phone.find(main, L.t(R.string.m_41b01d37df16)) != null);
    assertEquals("Hi there", RelayStub.historyResults(second).getJSONObject(0).getJSONArray("rows").getJSONObject(0).getString("body"));
    Phone.tap(main, L.t(R.string.m_76b3e0599588));
    // Checked straight after the tap with no await, so the preference changes at once. The
    // heartbeat flag is only checked after the screen has updated.
    assertFalse(prefs.isHistoryEnabled());
    Phone.await(() -> Phone.find(main, L.t(R.string.m_7749f9c906ea)) != null);
    assertFalse(RelayStub.lastHeartbeat().getBoolean("history_enabled"));
  }
}
