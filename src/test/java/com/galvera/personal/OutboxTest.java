/*
 * Tests Outbox, the SQLite queue of SMS to forward, and ForwardingRules, the stored filters that
 * Outbox consults when enqueueing. Tests open Outbox in try-with-resources, enqueue rows and read
 * them back through first, count and the review calls. For next_attempt they query the outbox
 * table directly. ForwardingRules is checked three ways: which message kinds and SIMs pass, how
 * Telegram login consent is stamped on queued items, and how its revision number drives the
 * history dirty flag.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The outbox's queueing rules and the forwarding filters it applies. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
  /**
   * Builds BridgePrefs once on the fresh app before any Outbox or ForwardingRules is created.
   */
  private static Application start() {
    Application app = Phone.start();
    new BridgePrefs(app);
    return app;
  }

  /**
   * Reads one row's next_attempt with a bound parameter. The row must exist, since the cursor is
   * read after moveToFirst without a check.
   */
  private static long nextAttempt(Outbox outbox, long id) {
    try (Cursor row = outbox.getReadableDatabase().rawQuery("SELECT next_attempt FROM outbox WHERE id=?", new String[] {Long.toString(id)})) {
      row.moveToFirst();
      return row.getLong(0);
    }
  }

  /**
   * Covers duplicates, refused input, filters and splitting long bodies into parts.
   */
  @Test public void enqueueDeduplicatesFiltersAndSplits() {
    Application app = start();
    ForwardingRules rules = new ForwardingRules(app);
    try (Outbox outbox = new Outbox(app)) {
      assertTrue(outbox.enqueue("Bank", "Hello there", 1000L, "SIM 1", 1, "dev"));
      // Sender, body, time, SIM label, subscription and target all equal an earlier row, so the
      // enqueue is refused. Changing only the subscription to 2 counts as a new message.
      assertFalse(outbox.enqueue("Bank", "Hello there", 1000L, "SIM 1", 1, "dev"));
      assertTrue(outbox.enqueue("Bank", "Hello there", 1000L, "SIM 1", 2, "dev"));
      assertEquals(2, outbox.count());
      // The seen marker outlives the queued rows; manual sends are never deduplicated.
      outbox.clear();
      assertFalse(outbox.enqueue("Bank", "Hello there", 1000L, "SIM 1", 1, "dev"));
      assertTrue(outbox.enqueueManual("Bank", "Hello there", 1000L, "SIM 1", "dev"));
      assertTrue(outbox.enqueueManual("Bank", "Hello there", 1000L, "SIM 1", "dev"));
      // An empty body and a null target are both refused.
      assertFalse(outbox.enqueue("Bank", "", 3000L, "SIM 1", 1, "dev"));
      assertFalse(outbox.enqueue("Bank", "Hi", 3000L, "SIM 1", 1, null));
      outbox.clear();
      // OTP is off by default; a Telegram login code needs the consent even with OTP on.
      assertFalse(outbox.enqueue("Bank", "Your code 482951", 4000L, "SIM 1", 1, "dev"));
      assertTrue(rules.otp(true, true));
      assertFalse(outbox.enqueue("Telegram", "Login code 48295", 4000L, "SIM 1", 1, "dev"));
      assertTrue(rules.telegramLogin(true, true));
      assertTrue(outbox.enqueue("Telegram", "Login code 48295", 4000L, "SIM 1", 1, "dev"));
      Outbox.Item item = outbox.first();
      // A queued item records the OTP guess, the consent value in force, the targets, protocol 3
      // and the rule format at enqueue time.
      assertTrue(item.possibleOtp);
      assertEquals(rules.telegramLoginConsent(), item.telegramLoginConsent);
      assertEquals("[\"dev\"]", item.targetIds);
      assertEquals(3, item.protocol);
      assertEquals(rules.format(), item.format);
      outbox.clear();
      // 3000-char parts, never splitting a surrogate pair: 2999 + 3000 + 2 chars.
      char[] a = new char[2999];
      char[] b = new char[3000];
      Arrays.fill(a, 'a');
      Arrays.fill(b, 'b');
      // The emoji's surrogate pair sits at indexes 2999 and 3000, 6001 chars in all. A cut at 3000
      // would split it, so part 1 ends at 2999. Part 2 is the pair plus 2998 b's, making 3000, and
      // part 3 holds the last 2 b's.
      String body = new String(a) + "\ud83d\ude00" + new String(b);
      assertTrue(outbox.enqueue("Bank", body, 5000L, "SIM 1", 1, "dev"));
      StringBuilder joined = new StringBuilder();
      int[] lengths = new int[3];
      String firstEvent = null;
      for (int part = 1; part <= 3; part++) {
        item = outbox.first();
        assertEquals(part, item.partIndex);
        assertEquals(3, item.partCount);
        // All three parts share partCount 3, but each has its own eventId.
        if (firstEvent == null) firstEvent = item.eventId;
        else assertNotEquals(firstEvent, item.eventId);
        lengths[part - 1] = item.body.length();
        joined.append(item.body);
        outbox.delete(item.id);
      }
      assertEquals("[2999, 3000, 2]", Arrays.toString(lengths));
      assertEquals(body, joined.toString());
      assertNull(outbox.first());
    }
  }

  /**
   * Checks deferral delays, parking a row for review, and clearing reviewed rows.
   */
  @Test public void deferAndReview() {
    Application app = start();
    try (Outbox outbox = new Outbox(app)) {
      outbox.enqueue("A", "First", 1L, "SIM 1", 1, "dev");
      outbox.enqueue("B", "Second", 2L, "SIM 1", 1, "dev");
      outbox.enqueue("C", "Third", 3L, "SIM 1", 1, "dev");
      Outbox.Item first = outbox.first();
      assertEquals("First", first.body);
      long before = System.currentTimeMillis();
      // Asked for 5, the delay becomes 30 000 ms. The before and after times bracket the clock
      // moving during the call.
      outbox.defer(first.id, 5, "waiting");
      long after = System.currentTimeMillis();
      long delay = nextAttempt(outbox, first.id);
      assertTrue(delay >= before + 30_000 && delay <= after + 30_000);
      Outbox.Item second = outbox.first();
      assertEquals("Second", second.body);
      // Asked for 3600, the delay is held to 900 000 ms.
      outbox.defer(second.id, 3600, "waiting");
      delay = nextAttempt(outbox, second.id);
      assertTrue(delay >= before + 900_000 && delay <= System.currentTimeMillis() + 900_000);
      Outbox.Item third = outbox.first();
      assertEquals("Third", third.body);
      outbox.review(third.id, "Telegram · Anna: failed");
      // With two rows deferred and one parked for review, first has nothing to return.
      assertNull(outbox.first());
      assertEquals(2, outbox.pendingCount());
      assertEquals(1, outbox.reviewCount());
      assertEquals(1, outbox.reviews().size());
      assertTrue(outbox.reviews().get(0).endsWith("\nTelegram · Anna: failed"));
      // Only the reviewed row goes: count falls from 3 to 2 and the deferred rows stay.
      outbox.clearReviewed();
      assertEquals(2, outbox.count());
      assertEquals(0, outbox.reviewCount());
    }
  }

  /**
   * A manual snapshot must list exactly the active and enabled targets. Here that is t1 alone: t2
   * is pending and t3 is disabled.
   */
  @Test public void manualSnapshotMustMatchTheConfirmedTargets() throws Exception {
    Application app = start();
    BridgePrefs prefs = new BridgePrefs(app);
    prefs.recordTargets(new JSONObject("{targets:[{id:'t1',state:'active',enabled:true},"
        + "{id:'t2',state:'pending',enabled:true},{id:'t3',state:'active',enabled:false}]}"));
    try (Outbox outbox = new Outbox(app)) {
      assertFalse(outbox.enqueueManualSnapshot("Bank", "Hi", 1L, "SIM 1", 1, "dev", "[\"t1\",\"t2\"]"));
      assertEquals(0, outbox.count());
      assertTrue(outbox.enqueueManualSnapshot("Bank", "Hi", 1L, "SIM 1", 1, "dev", "[\"t1\"]"));
      assertEquals("[\"t1\"]", outbox.first().targetIds);
      // No active, enabled target: nothing is queued.
      prefs.recordTargets(new JSONObject("{targets:[{id:'t1',state:'active',enabled:false}]}"));
      // With no active, enabled target, manual and normal enqueues are both refused, and the count
      // stays at the 1 queued above.
      assertFalse(outbox.enqueueManualSnapshot("Bank", "Hi", 1L, "SIM 1", 1, "dev", "[]"));
      assertFalse(outbox.enqueue("Bank", "Hi", 1L, "SIM 1", 1, "dev"));
      assertEquals(1, outbox.count());
    }
  }

  /**
   * allows takes the OTP kind first and the subscription second; the switches toggled below show
   * which argument is which.
   */
  @Test public void forwardingRulesAllow() {
    Application app = start();
    ForwardingRules rules = new ForwardingRules(app);
    assertTrue(rules.allows(false, -1));
    assertFalse(rules.allows(true, 0));
    // The OTP flag alone, without the stored risk acceptance, stays off.
    app.getSharedPreferences("bridge_settings", Context.MODE_PRIVATE).edit().putBoolean("filter_otp", true).commit();
    assertFalse(rules.allows(true, 0));
    // otp's second argument is the risk acceptance. Without it the switch is refused and allows
    // stays false.
    assertFalse(rules.otp(true, false));
    assertTrue(rules.otp(true, true));
    assertTrue(rules.allows(true, 0));
    // Only the matching kind's switch counts; Telegram login wins over OTP.
    rules.ordinary(false);
    assertFalse(rules.allows(false, 0));
    assertTrue(rules.allows(true, 0));
    // This overload classifies by sender and body. With OTP on, the login code is still refused
    // until telegramLogin is consented.
    assertFalse(rules.allows("Telegram", "Login code 48295", 0));
    assertTrue(rules.telegramLogin(true, true));
    rules.otp(false, false);
    assertFalse(rules.allows(true, 0));
    assertTrue(rules.allows("Telegram", "Login code 48295", 0));
    rules.ordinary(true);
    // With all SIMs off and only SIM "1" on, subscription 1 passes but 2 does not. Unknown, -1,
    // passes only once unknownSim is on.
    rules.allSims(false);
    rules.sim("1", true);
    assertTrue(rules.allows(false, 1));
    assertFalse(rules.allows(false, 2));
    assertFalse(rules.allows(false, -1));
    rules.unknownSim(true);
    assertTrue(rules.allows(false, -1));
    rules.sim("1", false);
    assertFalse(rules.allows(false, 1));
    // A queued login code carries the consent it was queued under.
    Outbox.Item queued = new Outbox.Item(1, "Telegram", "Login code 48295", 1L, "SIM 1", "dev", 1, 1, "e", "[]");
    queued.telegramLoginConsent = rules.telegramLoginConsent();
    // The queued item's consent matches the current one. Consenting again creates a new value, so
    // the old snapshot no longer matches and is blocked. An empty snapshot is blocked too, and a
    // non-Telegram item never is.
    assertFalse(rules.blocksQueuedTelegramLogin(queued));
    rules.telegramLogin(true, true);
    assertTrue(rules.blocksQueuedTelegramLogin(queued));
    queued.telegramLoginConsent = "";
    assertTrue(rules.blocksQueuedTelegramLogin(queued));
    assertFalse(rules.blocksQueuedTelegramLogin(new Outbox.Item(2, "Bank", "Hello", 1L, "SIM 1", "dev", 1, 1, "e", "[]")));
  }

  /**
   * Revision starts at 1 with history dirty. historyCleared(n) marks history clean only when n
   * equals the current revision.
   */
  @Test public void ruleRevisionAndHistoryReset() {
    Application app = start();
    ForwardingRules rules = new ForwardingRules(app);
    assertEquals(1, rules.revision());
    assertTrue(rules.historyDirty());
    rules.historyCleared(1);
    assertFalse(rules.historyDirty());
    rules.ordinary(false);
    assertEquals(2, rules.revision());
    assertTrue(rules.historyDirty());
    // A clear read under an older revision does not mark the newer one clean.
    rules.historyCleared(1);
    assertTrue(rules.historyDirty());
    // Telegram login consent and a refused OTP change do not bump the revision.
    rules.telegramLogin(true, true);
    rules.otp(true, false);
    assertEquals(2, rules.revision());
    rules.historyCleared(2);
    assertFalse(rules.historyDirty());
    // A stale clear arriving late neither marks nor unmarks anything.
    rules.historyCleared(1);
    assertFalse(rules.historyDirty());
    rules.sim("1", true);
    assertEquals(3, rules.revision());
    assertTrue(rules.historyDirty());
  }
}
