package com.lanvanex.konect.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by scheduleLocalNotification and hands it to the popup service.
 */
public class KonectLocalNotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KonectNotificationsAPI.completeLocalNotification(context, intent.getAction());

        Intent serviceIntent = new Intent(context, KonectNotificationsPopupService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
