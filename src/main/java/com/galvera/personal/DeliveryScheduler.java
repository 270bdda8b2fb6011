/*
 * Queues the work that sends outbox entries through WorkManager, with a connected-network
 * constraint on every request. schedule enqueues a one-shot send under a unique name.
 * ensureRecovery keeps a 15-minute periodic run of the same SendWorker, marked by the
 * PERIODIC_RECOVERY input flag. cancel removes both schedules by name.
 */
package com.galvera.personal;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class DeliveryScheduler {
    private static final String SEND_WORK_NAME = "sms-outbox-send";
    private static final String RECOVERY_WORK_NAME = "sms-outbox-recovery";
    /**
     * SendWorker receives this input key as true only on the periodic run; one-shot sends carry no
     * input data.
     */
    static final String PERIODIC_RECOVERY = "periodic_recovery";
    private static final Constraints NETWORK = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

    private DeliveryScheduler() {}

    static Operation ensureRecovery(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                SendWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(NETWORK)
                .setInputData(new Data.Builder().putBoolean(PERIODIC_RECOVERY, true).build())
                .build();
        // UPDATE keeps an already-enqueued periodic run and applies this request to it, so
        // repeated calls do not create a second schedule.
        return WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(
                        RECOVERY_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    static Operation schedule(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SendWorker.class)
                .setConstraints(NETWORK)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // APPEND_OR_REPLACE chains this send after any pending one so sends run one at a time. If
        // the existing chain has failed or been cancelled, it is replaced instead of passing that
        // state on.
        return WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(
                        SEND_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    static void cancel(Context context) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.cancelUniqueWork(SEND_WORK_NAME);
        workManager.cancelUniqueWork(RECOVERY_WORK_NAME);
    }
}
