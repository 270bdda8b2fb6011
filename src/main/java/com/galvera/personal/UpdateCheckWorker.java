package com.galvera.personal;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Periodic background update check that notifies about a newer release. */
public final class UpdateCheckWorker extends Worker {
  private static final String WORK_NAME = "app-update-check";

  public UpdateCheckWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  /**
   * KEEP leaves an existing schedule alone, so calls at boot and on every resume never pile up or
   * restart the period. Six hours matches AppUpdates' automatic check interval.
   */
  static void schedule(Context context) {
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
        UpdateCheckWorker.class, 6, TimeUnit.HOURS)
        .setConstraints(new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build())
        .build();
    WorkManager.getInstance(context.getApplicationContext())
        .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
  }

  /** A failed check waits for the next periodic run instead of retrying. */
  @Override public Result doWork() {
    try {
      Context context = getApplicationContext();
      AppUpdates.notifyAvailable(context, AppUpdates.check(context, false));
    } catch (Exception ignored) { }
    return Result.success();
  }
}
