/*
 * Bridges a Unity game to the notification SDK: Unity calls the public methods, which forward to
 * KonectNotificationsAPI, and SDK events are turned into JSON strings sent back to a Unity object
 * through UnityPlayer.UnitySendMessage. Most calls that change SDK state are posted to the current
 * activity's UI thread, while the getters run on the caller's thread. init must run before the
 * other SDK calls, since it initializes the API with the callback from getCallback. getCallback
 * and getMessageObjectName throw in this class, so init and every send to Unity rely on a subclass
 * overriding them. The stored launch intent from AppLauncherActivity is shared with processIntent,
 * which consumes it once.
 */
package com.lanvanex.konect.sdk.bridge;

import android.app.Activity;
import android.content.Intent;

import com.lanvanex.konect.sdk.AppLauncherActivity;
import com.lanvanex.konect.sdk.IKonectNotificationsCallback;
import com.lanvanex.konect.sdk.KonectNotificationsAPI;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FelloBridgeUnityPlugin {

    /**
     * Action of the intent that init builds and hands to processIntent when no stored launch
     * intent is waiting.
     */
    private final static String INTENT_ACTION_UNITY_INIT = "initializeUnity";
    /**
     * Method names on the Unity object named by getMessageObjectName; each is the second argument
     * to UnitySendMessage in the matching on* method below.
     */
    private static final String UNITYSIDE_READY_CALLBACK_HANDLER = "onReady";
    private static final String UNITYSIDE_NOTIFICATION_CALLBACK_HANDLER = "onNotification";
    private static final String UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER = "onUpdateMessages";
    private static final String UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER = "onLaunchFromNotification";
    private static final String UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER = "onLaunchFromMessage";

    /**
     * Prefers the intent saved by AppLauncherActivity over the given one, so a notification launch
     * is handled even when init or focus passes a different intent.
     */
    private void processIntent(Intent intent) {
        Intent notification = AppLauncherActivity.getIntentLaunchBy();
        if (notification != null) {
            // the application was launched by the intent
            KonectNotificationsAPI.processIntent(notification);
            // Clearing the saved intent means it is processed once; a later focus or init falls
            // through to the intent it is given.
            AppLauncherActivity.setIntentLaunchBy(null);
        } else {
            // the application initialization was called by the application's intent
            KonectNotificationsAPI.processIntent(intent);
        }
    }

    public void cancelLocalNotification(final String label) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.cancelLocalNotification(label);
            }
        });
    }

    public void dispose() {
        KonectNotificationsAPI.dispose();
    }

    /**
     * Re-runs intent processing on the UI thread with the activity's current intent, or with the
     * saved launch intent if one is still pending.
     */
    public void focus() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                processIntent(activity.getIntent());
            }
        });
    }

    /**
     * Throws here; a subclass must supply the callback, because init passes this value to
     * KonectNotificationsAPI.initialize.
     */
    protected IKonectNotificationsCallback getCallback() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null when the SDK has no message for the ID, otherwise a one-message JSON object
     * with the same fields as each entry of getStoredMessages.
     */
    public String getMessage(String messageId) {
        Map message = KonectNotificationsAPI.getMessage(messageId);

        if (message == null) {
            return null;
        }

        JSONObject messageJSONObject = new JSONObject();

        try {
            messageJSONObject.put("message_id", message.get("message_id"));
            messageJSONObject.put("title", message.get("title"));
            messageJSONObject.put("url", message.get("url"));
            // A missing extra becomes the string "{}" rather than JSON null, so the Unity side
            // always gets a string to parse.
            messageJSONObject.put("extra", message.get("extra") == null ?
                "{}" : message.get("extra").toString());
            // Converts milliseconds to whole seconds by integer division; a delivery time of 1999
            // ms becomes 1.
            messageJSONObject.put("delivered_at", ((Date) message.get("delivered_at")).getTime() / 1000);
            // Unboxes the read flag and sends it as 1 or 0 instead of a JSON boolean.
            messageJSONObject.put("read", (boolean) message.get("read") ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messageJSONObject.toString();
    }

    /**
     * Throws here; every UnitySendMessage call uses this name as its target object, so a subclass
     * must provide it.
     */
    protected String getMessageObjectName() {
        throw new UnsupportedOperationException();
    }

    public String getRegistrationId() {
        return KonectNotificationsAPI.getRegistrationId();
    }

    /**
     * Builds {"messages":[...]}; an empty store yields {"messages":[]}. If a put fails partway,
     * the array is never attached and "{}" is returned.
     */
    public String getStoredMessages() {
        List<Map<String, Object>> messages = KonectNotificationsAPI.getStoredMessages();
        JSONObject json = new JSONObject();
        try {
            JSONArray messagesArray = new JSONArray();
            for (Map message : messages) {
                JSONObject messageJSONObject = new JSONObject();
                messageJSONObject.put("message_id", message.get("message_id"));
                messageJSONObject.put("title", message.get("title"));
                messageJSONObject.put("url", message.get("url"));
                messageJSONObject.put("extra", message.get("extra") == null ?
                        "{}" : message.get("extra").toString());
                messageJSONObject.put("delivered_at", ((Date) message.get("delivered_at")).getTime() / 1000);
                messageJSONObject.put("read", (boolean) message.get("read") ? 1 : 0);
                messagesArray.put(messageJSONObject);
            }
            json.put("messages", messagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public int getUnreadMessageCount() {
        return KonectNotificationsAPI.getUnreadMessageCount();
    }

    public boolean hasOverlayPermission() {
        return KonectNotificationsAPI.hasOverlayPermission(UnityPlayer.currentActivity);
    }

    /**
     * Order matters: the API is initialized with the subclass callback before notifications are
     * set up, and only then is any pending launch intent processed.
     */
    public void init() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.initialize(activity.getApplication(), getCallback());
                KonectNotificationsAPI.setupNotifications();
                Intent intent = new Intent();
                intent.setAction(INTENT_ACTION_UNITY_INIT);
                processIntent(intent);
            }
        });
    }

    /**
     * Expects a JSON array string such as ["a","b"], which becomes the list [a, b]; if it does not
     * parse, nothing is marked read.
     */
    public void markMessagesRead(final String messageIds) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    List<String> ids = new ArrayList<String>();
                    JSONArray array = new JSONArray(messageIds);
                    for (int i = 0; i < array.length(); i++) {
                        ids.add(array.getString(i));
                    }
                    KonectNotificationsAPI.markMessagesRead(ids);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends {"id","message","extra"} to the Unity object's launch-from-message handler; a null
     * extra is sent as the string "{}".
     */
    public void onLaunchFromMessage(final String notificationId, final String notificationMessage, final JSONObject notificationExtra) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", notificationId);
            json.put("message", notificationMessage);
            json.put("extra", notificationExtra == null ? "{}" : notificationExtra.toString());
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_LAUNCH_FROM_MESSAGE_CALLBACK_HANDLER, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as onLaunchFromMessage, sent to the launch-from-notification handler instead.
     */
    public void onLaunchFromNotification(final String notificationId, final String notificationMessage, final JSONObject notificationExtra) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", notificationId);
            json.put("message", notificationMessage);
            json.put("extra", notificationExtra == null ? "{}" : notificationExtra.toString());
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the two boolean flags to the same id, message and extra payload before sending it to
     * the notification handler.
     */
    public void onNotification(final String notificationId, final String notificationMessage, final JSONObject notificationExtra, final boolean isRemoteNotification, final boolean isBackground) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", notificationId);
            json.put("message", notificationMessage);
            json.put("extra", notificationExtra == null ? "{}" : notificationExtra.toString());
            json.put("isRemoteNotification", isRemoteNotification);
            json.put("isBackground", isBackground);
            UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_NOTIFICATION_CALLBACK_HANDLER, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signals readiness with an empty JSON object "{}" as the payload.
     */
    public void onReady() {
        JSONObject json = new JSONObject();
        UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_READY_CALLBACK_HANDLER, json.toString());
    }

    /**
     * Like onReady, sends "{}"; Unity is expected to call getStoredMessages or getMessage to read
     * the new data.
     */
    public void onUpdateMessages() {
        JSONObject json = new JSONObject();
        UnityPlayer.UnitySendMessage(getMessageObjectName(), UNITYSIDE_UPDATE_MESSAGES_CALLBACK_HANDLER, json.toString());
    }

    @Deprecated
    public void openLinkInBrowser(final boolean open) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.openLinkInBrowser(open);
            }
        });
    }

    public void requestOverlayPermission(final boolean displayPermissionDescription) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.requestOverlayPermission(activity, displayPermissionDescription);
            }
        });
    }

    /**
     * unixTimestamp is in seconds and is multiplied by 1000 as a long; 90 becomes 90000 ms since
     * the epoch.
     */
    public void scheduleLocalNotification(final String message, final long unixTimestamp, final String label) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.scheduleLocalNotification(message, new Date(unixTimestamp*1000), label);
            }
        });
    }

    public void setNotificationsEnabled(final boolean enabled) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.setNotificationsEnabled(enabled);
            }
        });
    }

    /**
     * The three setTag overloads differ only in value type; the int and String versions are passed
     * through unchanged.
     */
    public void setTag(final String name, final int value) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.setTag(name, value);
            }
        });
    }

    /**
     * A long value is taken as seconds and stored as a Date tag, so setTag(name, 60L) stores 60000
     * ms since the epoch.
     */
    public void setTag(final String name, final long value) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Date date = new Date(value*1000);
                KonectNotificationsAPI.setTag(name, date);
            }
        });
    }

    public void setTag(final String name, final String value) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.setTag(name, value);
            }
        });
    }

    public void updateMessages()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                KonectNotificationsAPI.updateMessages();
            }
        });
    }

}
