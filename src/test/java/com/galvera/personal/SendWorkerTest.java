/*
 * Runs SendWorker against the relay stub on a phone with forwarding on, through WorkManager's test
 * driver and through direct calls to SendWorker.process. process takes the app and a stop check,
 * sends queued outbox items and returns a WorkManager Result. The outbox counts, the BridgePrefs
 * counters and the stub's received list show where each item ended. forwarding() sets the shared
 * app, prefs and outbox fields, and close() releases the outbox after each test.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.galvera.personal.stubs.RelayStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendWorkerTest {
  private Application app;
  private BridgePrefs prefs;
  private Outbox outbox;

  /** A paired phone with forwarding authorized and on. */
  private void forwarding() throws Exception {
    app = Phone.start();
    prefs = Phone.forwarding(app);
    outbox = new Outbox(app);
  }

  @After public void close() {
    // The outbox is null if a test failed before forwarding() ran.
    if (outbox != null) outbox.close();
  }

  private void queue(String body) {
    assertTrue(outbox.enqueue("Courier", body, System.currentTimeMillis(), "SIM 1", -1, prefs.getDestinationId()));
  }

  private Result pass() {
    // A pass whose stop check never asks to stop.
    return SendWorker.process(app, () -> false);
  }

  @Test public void scheduledWorkDeliversTheQueuedItem() throws Exception {
    forwarding();
    queue("Parcel arrives today");
    // Enqueues the unique sms-outbox-send work and waits for the enqueue; marking its constraints
    // met lets the test driver run it before the state is read.
    DeliveryScheduler.schedule(app).getResult().get();
    WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sms-outbox-send").get().get(0);
    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
    assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
    assertEquals(0, outbox.count());
    assertEquals(1, prefs.getDeliveredCount());
    assertFalse(prefs.getDeliverySummary().isEmpty());
    assertEquals(1, RelayStub.received(prefs.getDestinationId()).size());
    assertTrue(RelayStub.received(prefs.getDestinationId()).get(0).contains("Parcel arrives today"));
  }

  @Test public void answersThatAreNotDoneKeepTheItem() throws Exception {
    forwarding();
    // A failed target puts the item to review.
    RelayStub.answerNextSends(1, "failed", "blocked");
    queue("one");
    assertEquals(Result.success(), pass());
    // The failed item goes to review, yet the pass still succeeds.
    assertEquals(1, outbox.reviewCount());
    // A target still retrying defers the item.
    RelayStub.answerNextSends(1, "retryable", null);
    queue("two");
    assertEquals(Result.success(), pass());
    // The retrying item stays pending, but first() is null, so it is not offered again at once.
    assertEquals(1, outbox.pendingCount());
    assertNull(outbox.first());
    // A server error defers the item and asks for a retry.
    RelayStub.failNextSends(1, 503, "unavailable");
    queue("three");
    // Only this server error makes the pass ask for a retry; its item joins the deferred one,
    // making two pending.
    assertEquals(Result.retry(), pass());
    assertEquals(2, outbox.pendingCount());
    assertNull(outbox.first());
    // A terminal error settles only its item; the pass goes on to the next.
    RelayStub.failNextSends(1, 422, "invalid");
    queue("four");
    queue("five");
    assertEquals(Result.success(), pass());
    // Item four gets 422 and goes to review, making two; item five is delivered, so the counter
    // and the stub each show one delivery.
    assertEquals(2, outbox.reviewCount());
    assertEquals(1, prefs.getDeliveredCount());
    assertEquals(1, RelayStub.received(prefs.getDestinationId()).size());
    // Forwarding turned off during a pass: the items not yet sent wait.
    queue("six");
    queue("seven");
    int[] checks = {0};
    // The first check lets six through and the second turns forwarding off, so seven is not sent
    // and waits with two and three.
    assertEquals(Result.success(), SendWorker.process(app, () -> {
      if (++checks[0] == 2) prefs.setEnabled(false);
      return false;
    }));
    assertEquals(2, RelayStub.received(prefs.getDestinationId()).size());
    assertEquals(3, outbox.pendingCount());
  }

  @Test public void revokedTokenStopsForwardingButNotTheRecovery() throws Exception {
    forwarding();
    queue("Parcel arrives today");
    RelayStub.revoke();
    // A revoked token fails the pass, turns forwarding off and leaves the item pending.
    assertEquals(Result.failure(), pass());
    assertFalse(prefs.isEnabled());
    assertEquals(1, outbox.pendingCount());
    // The periodic recovery run never fails or backs off.
    SendWorker recovery = TestWorkerBuilder.from(app, SendWorker.class, Runnable::run)
        .setInputData(new Data.Builder().putBoolean(DeliveryScheduler.PERIODIC_RECOVERY, true).build()).build();
    assertEquals(Result.success(), recovery.doWork());
  }
}
