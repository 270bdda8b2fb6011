package com.galvera.personal;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.function.BooleanSupplier;

/**
 * One delivery pass over the outbox. success means nothing more to do now, retry means try again
 * after the backoff, and failure means the relay asked the app to stop.
 */
public final class SendWorker extends Worker {
  public SendWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  /** The periodic recovery run always reports success, so its schedule never backs off or ends. */
  @Override public Result doWork() {
    Result result = process(getApplicationContext(), this::isStopped);
    return getInputData().getBoolean(DeliveryScheduler.PERIODIC_RECOVERY, false) ? Result.success() : result;
  }

  /**
   * One pass at a time: the service's loop and WorkManager both run it, so each item is sent and
   * counted once.
   */
  static synchronized Result process(Context context, BooleanSupplier stop) {
    BridgePrefs prefs = new BridgePrefs(context);
    if (!prefs.isPaired() || prefs.isHeld()) return Result.success();
    ForwardingRules rules = new ForwardingRules(context);
    Outbox.Item item = null;
    try (Outbox outbox = new Outbox(context)) {
      try {
        // The heartbeat refreshes the connection time, the relay's pause and the targets first.
        CloudApi.heartbeat(context, prefs);
        // Queued items wait while forwarding is off, not authorized or paused by the relay.
        if (!prefs.isEnabled() || !prefs.isForwardingAuthorized() || prefs.isServerPaused()) return Result.success();
        String token = prefs.getDeviceToken();
        // Turning forwarding off stops the pass too: the items not yet sent wait.
        while (!stop.getAsBoolean() && prefs.isEnabled() && (item = outbox.first()) != null) {
          // A Telegram login code whose consent was withdrawn since queueing is dropped unsent.
          if (rules.blocksQueuedTelegramLogin(item)) {
            outbox.delete(item.id);
            continue;
          }
          try {
            DeliveryReport report = DeliveryReport.parse(CloudApi.send(token, item), item.targetIds);
            // Review is checked first: a complete batch with a failed target is not counted as
            // delivered.
            if (report.review) {
              outbox.review(item.id, report.summary);
              DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_REVIEW);
            } else if (report.complete) {
              outbox.delete(item.id);
              prefs.incrementDeliveredCount();
              prefs.setDeliverySummary(report.summary);
              DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_DONE);
            } else {
              outbox.defer(item.id, report.retryAfter, report.summary);
              DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_DEFERRED);
            }
          } catch (CloudApi.ApiError error) {
            if (!error.terminal || error.revoked || error.held) throw error;
            // A terminal error settles only this item; the pass goes on with the next one.
            prefs.markApiError(error);
            DiagnosticLog.failure(DiagnosticLog.Event.DELIVERY_ERROR, error);
            outbox.review(item.id, error.getMessage());
            DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_REVIEW);
          }
        }
        return Result.success();
      } catch (CloudApi.ApiError error) {
        prefs.markApiError(error);
        DiagnosticLog.failure(DiagnosticLog.Event.DELIVERY_ERROR, error);
        if (error.revoked) {
          prefs.setEnabled(false);
          return Result.failure();
        }
        if (error.held) {
          prefs.setHeld(true);
          return Result.failure();
        }
        // Retryable, paused and any other error: the item in flight waits and the pass ends.
        if (item != null) {
          outbox.defer(item.id, 60, error.getMessage());
          DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_DEFERRED);
        }
        return Result.retry();
      }
    } catch (Exception error) {
      prefs.markSendError(L.f("one_send_error"));
      DiagnosticLog.failure(DiagnosticLog.Event.DELIVERY_ERROR, error);
      return Result.retry();
    }
  }
}
