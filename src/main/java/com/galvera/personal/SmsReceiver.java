package com.galvera.personal;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.concurrent.TimeUnit;

/** Queues each incoming SMS for forwarding. */
public final class SmsReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    if (i == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(i.getAction())) return;
    BridgePrefs prefs = new BridgePrefs(c);
    // Nothing is queued while forwarding is off, not yet authorized or held.
    if (!prefs.isPaired() || !prefs.isEnabled() || !prefs.isForwardingAuthorized() || prefs.isHeld()) return;
    // goAsync keeps the broadcast alive while the thread works; finish() runs in finally.
    final PendingResult result = goAsync();
    final Context app = c.getApplicationContext();
    new Thread(() -> {
      try {
        // One broadcast carries every part of one message; the parts are joined in order.
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(i);
        if (parts == null || parts.length == 0 || parts[0] == null) return;
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
          if (part != null && part.getDisplayMessageBody() != null) body.append(part.getDisplayMessageBody());
        }
        String sender = parts[0].getDisplayOriginatingAddress();
        int subscriptionId = i.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
            SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        boolean queued;
        try (Outbox outbox = new Outbox(app)) {
          queued = outbox.enqueue(sender == null ? "" : sender, body.toString(), parts[0].getTimestampMillis(),
              findSimLabel(app, subscriptionId), subscriptionId, prefs.getDestinationId());
        }
        // Filtered or duplicate messages are not queued and wake nothing.
        if (!queued) return;
        BridgeService.wake();
        DeliveryScheduler.schedule(app).getResult().get(5, TimeUnit.SECONDS);
      } catch (Exception e) {
        new BridgePrefs(app).markSendError(L.f("one_receive_error"));
      } finally { result.finish(); }
    }, "sms-bridge-receive").start();
  }

  /**
   * The active subscription's display name needs READ_PHONE_STATE. Without it the slot still gives
   * "SIM 1", "SIM 2" (API 29 and later); anything else reads as an unknown SIM.
   */
  static String findSimLabel(Context context, int subscriptionId) {
    try {
      if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
        int slot = -1;
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
          SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
          SubscriptionInfo info = manager == null ? null : manager.getActiveSubscriptionInfo(subscriptionId);
          if (info != null) {
            CharSequence name = info.getDisplayName();
            if (name != null && name.toString().trim().length() > 0) return name.toString().trim();
            slot = info.getSimSlotIndex();
          }
        }
        if (slot < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) slot = SubscriptionManager.getSlotIndex(subscriptionId);
        if (slot >= 0) return "SIM " + (slot + 1);
      }
    } catch (RuntimeException ignored) { }
    return L.f("one_unknown_sim");
  }
}
