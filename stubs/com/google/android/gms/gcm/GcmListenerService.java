// Stand-in for GCM's GcmListenerService: passes each started intent's sender and extras to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    /** The intent's "from" extra is the sender; all its extras (never null here) are the data. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                onMessageReceived(intent.getStringExtra("from"), extras != null ? extras : new Bundle());
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
