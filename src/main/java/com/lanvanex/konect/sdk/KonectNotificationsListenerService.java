/*
 * Handles incoming GCM messages: only those from the SDK's sender id become a remote-notification
 * intent carrying the message payload as envelop, which is both started as a service and sent as a
 * local broadcast. Other senders are ignored, and any failure goes to the exception handler.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class KonectNotificationsListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        try {
            if(from.equals(SdkConstants.SENDER_ID)) {
                Context context = getApplicationContext();
                Intent intent = new Intent(context, KonectNotificationsPopupService.class);
                intent.setAction("com.lanvanex.konect.sdk.launch_from_remote_notification");
                intent.putExtra("envelop", data.getString("message"));

                context.startService(intent);

                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                broadcastManager.sendBroadcast(intent);
            }
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }
}
