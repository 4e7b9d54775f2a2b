package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * The callback as Sdk hands it out to the SDK's own classes.
 */
interface INotificationsAsyncCallback {

    void onReady();

    void onNotification(String notificationId, String notificationMessage, JSONObject notificationExtra, boolean isRemoteNotification, boolean isBackground);

    void onLaunchFromNotification(String notificationId, String notificationMessage, JSONObject notificationExtra);

    void onLaunchFromMessage(String notificationId, String notificationMessage, JSONObject notificationExtra);

    void onUpdateMessages();
}
