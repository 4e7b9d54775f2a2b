/*
 * An IntentService that handles notification open and cancel actions, each by clearing the stored
 * NotificationModel.
 */
package com.lanvanex.konect.sdk;

import android.app.IntentService;
import android.content.Intent;

import com.lanvanex.konect.sdk.model.NotificationModel;

public class KonectNotificationsManageService extends IntentService {

    static final String ACTION_NOTIFICATION_OPEN = "com.lanvanex.konect.sdk.notification_open";
    static final String ACTION_NOTIFICATION_CANCEL = "com.lanvanex.konect.sdk.notification_cancel";

    private static final String TAG = "KonectNotificationsManageService";

    public KonectNotificationsManageService() {
        super(TAG);
    }

    private void onNotificationCanceled() {
        NotificationModel.clear();
    }

    private void onNotificationOpened() {
        NotificationModel.clear();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service can run before the app has initialised the Sdk; it then starts it with a
        // null callback.
        if(!Sdk.isInitialized())
            Sdk.getInstance().initialize(getApplicationContext(), getApplication(), null);

        String action = intent.getAction();

        // Actions other than open and cancel fall through with no effect.
        switch (action) {
            case ACTION_NOTIFICATION_OPEN:
                onNotificationOpened();
                break;

            case ACTION_NOTIFICATION_CANCEL:
                onNotificationCanceled();
                break;
        }
    }
}
