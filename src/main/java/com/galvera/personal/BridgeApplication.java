package com.galvera.personal;

import android.app.Application;

public final class BridgeApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Runs once per process before receivers and activities, so both are set up for them.
        L.init(this);
        DiagnosticLog.init(this);
    }
}
