package com.lanvanex.konect.sdk;

/**
 * The callback the app hands to KonectNotificationsAPI.initialize.
 */
public interface IKonectNotificationsCallback extends INotificationsAsyncCallback {
}
