package com.lanvanex.konect.sdk;

/**
 * The SDK's public entry point.
 */
public class KonectNotificationsAPI extends KonectNotificationsAPIBase {

    /**
     * The task run after a launch has been handled: notifications that arrived before a callback
     * was registered are handed to it now.
     */
    static ExceptionSafetyRunnable getLaunchTask(LaunchCategory category) {
        return new ExceptionSafetyRunnable() {
            @Override
            public void runSafety() {
                NotificationQueue.getSharedInstance().flush();
            }
        };
    }
}
