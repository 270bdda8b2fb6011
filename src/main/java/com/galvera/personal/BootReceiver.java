package com.galvera.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c,Intent i){
        if(i==null||!(Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())||Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())))return;
        DiagnosticLog.event(DiagnosticLog.Event.BOOT_WAKE);
        BridgePrefs prefs=new BridgePrefs(c);
        BridgeService.ensureStarted(c);
        // goAsync keeps the broadcast alive while the thread works. finish() runs in finally, so
        // it is called on early return and on errors too.
        final PendingResult result=goAsync();
        final Context app=c.getApplicationContext();
        new Thread(() -> {
            try {
                UpdateControls.schedule(app);
                // Update checks are scheduled even when unpaired or held; delivery work is not.
                if(!prefs.isPaired()||prefs.isHeld())return;
                // Waits are bounded at 3 and 5 seconds. A timeout or failure is recorded as a send
                // error.
                DeliveryScheduler.ensureRecovery(app).getResult().get(3,TimeUnit.SECONDS);
                DeliveryScheduler.schedule(app).getResult().get(5,TimeUnit.SECONDS);
            } catch (Exception e) {
                new BridgePrefs(app).markSendError(L.t(R.string.m_55bfaea6132b));
            } finally { result.finish(); }
        }, "sms-bridge-restore").start();
    }
}
