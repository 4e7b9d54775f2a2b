/*
 * Debounces tag sending through a shared singleton. The first request schedules a flush of unsent
 * tags on the main thread five seconds later, and further requests are dropped until that flush
 * begins.
 */
package com.lanvanex.konect.sdk;

/**
 * Sends unsent tags a little after a request, once however many requests come in meanwhile.
 */
class TagController {

    private static final long SEND_DELAY_MILLIS = 5000;

    private static TagController sharedInstance;

    private boolean pending = false;

    static synchronized TagController getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TagController();
        }
        return sharedInstance;
    }

    @SuppressWarnings("deprecation")
    synchronized void requestTimerSending() {
        // A request made while one is pending is absorbed; for example, three calls within five
        // seconds yield a single flush.
        if (pending) {
            return;
        }
        pending = true;
        Sdk.getInstance().postToMainThreadDelayed(new ExceptionSafetyRunnable() {
            @Override
            public void runSafety() {
                synchronized (TagController.this) {
                    // Cleared before flushing, so a request made during the flush schedules a new
                    // one.
                    pending = false;
                }
                KonectNotificationsAPI.flushUnsentTags();
            }
        }, SEND_DELAY_MILLIS);
    }
}
