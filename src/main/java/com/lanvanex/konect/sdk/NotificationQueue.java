/*
 * Buffers notifications for the app's INotificationsAsyncCallback. add enqueues an entry and
 * delivers at once when a callback is registered; otherwise entries wait until flush runs, which
 * delivers them in arrival order and empties the queue. A single shared instance is created on
 * first use.
 */
package com.lanvanex.konect.sdk;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

class NotificationQueue {
    /**
     * Carries the values passed to add, unchanged, to the callback.
     */
    private static class Notification {
        private String id;
        private String message;
        private JSONObject extra;
        private boolean isRemoteNotification;
        private boolean isBackground;

        Notification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground) {
            this.id = id;
            this.message = message;
            this.extra = extra;
            this.isRemoteNotification = isRemoteNotification;
            this.isBackground = isBackground;
        }
        public JSONObject getExtra() {
            return extra;
        }
        public String getId() {
            return id;
        }
        public String getMessage() {
            return message;
        }
        public boolean isBackground() {return isBackground;}
        public boolean isRemoteNotification() {
            return isRemoteNotification;
        }
    }

    private static NotificationQueue instance;
    public static NotificationQueue getSharedInstance() {
        if (instance == null) {
            instance = new NotificationQueue();
        }
        return instance;
    }
    /**
     * Capacity 100. While it is full, a new entry is dropped.
     */
    private final Queue<Notification> queue = new ArrayBlockingQueue<>(100);

    private NotificationQueue() {
    }

    /**
     * Entries are delivered only through flush, so with no callback they stay queued.
     */
    public void add(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground) {
        queue.offer(new Notification(id, message, extra, isRemoteNotification, isBackground));
        if (Sdk.getInstance().getCallback() != null) {
            flush();
        }
    }

    /**
     * Without a callback nothing is removed. With one, entries are polled until the queue is
     * empty, so each is delivered once, oldest first.
     */
    public void flush() {
        INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
        if (callback != null) {
            while (true) {
                Notification notification = queue.poll();
                if (notification == null) {
                    // Queue is empty.
                    break;
                }
                callback.onNotification(notification.getId(), notification.getMessage(),
                        notification.getExtra(), notification.isRemoteNotification(),
                        notification.isBackground());
            }
        }
    }
}
