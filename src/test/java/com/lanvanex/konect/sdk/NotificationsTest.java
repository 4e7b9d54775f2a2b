/*
 * Tests remote pushes and local notifications through the device helpers. For each case it checks
 * whether a status bar notification, a popup and Unity's onNotification appear, in foreground and
 * in background. Cases cover duplicate and misaddressed pushes, multiple and stacked modes, a
 * failing thumbnail, the callback backlog limit, disabled notifications, popup buttons and
 * scheduled local notifications. The helpers attach a fixed summer extra to every push and read
 * texts and callback messages back.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.lanvanex.konect.sdk.model.NotificationModel;
import com.unity3d.player.UnityPlayerNativeActivity;
import example.Device;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

/** Remote pushes and the SDK's local notifications: status bar, popup window and Unity's onNotification. */
public class NotificationsTest extends SdkTestBase {

    /**
     * Shorthand for a push with just an id and a message.
     */
    private static void push(String id, String message) throws JSONException {
        push(new JSONObject().put("id", id).put("message", message));
    }

    /**
     * Mutates the given envelope by adding the extra as a JSON string, then sends the whole
     * envelope as a string under the SDK's sender id.
     */
    private static void push(JSONObject envelope) throws JSONException {
        Device.push(SdkConstants.SENDER_ID, envelope.put("extra", new JSONObject().put("event", "summer").toString()).toString());
    }

    /**
     * Reads the notification's body text; String.valueOf turns a missing text into "null".
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Collects the message field of every onNotification call to Unity, in order.
     */
    private static List<String> notifiedMessages() throws JSONException {
        List<String> messages = new ArrayList<>();
        for (JSONObject call : unityCalls("onNotification")) {
            messages.add(call.getString("message"));
        }
        return messages;
    }

    /** The popup service's close receivers still registered with the local broadcast manager. */
    private static int popupCloseReceivers() throws Exception {
        // Reads the manager's receiver map by reflection, since the field is private.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(Device.app()))).size();
    }

    @Test
    public void pushIsShownOnlyInBackgroundAndAlwaysReachesUnity() throws Exception {
        initGame();
        // A foreground push must not register a popup close receiver, so the receiver count stays
        // unchanged.
        int receivers = popupCloseReceivers();
        push("n1", "A new event has started");
        assertEquals(receivers, popupCloseReceivers());
        // In foreground there is no notification or popup, but Unity still gets the call, with
        // isRemoteNotification true and isBackground false.
        assertTrue(Device.notifications().isEmpty());
        assertTrue(Device.popups().isEmpty());
        JSONObject foreground = unityCalls("onNotification").get(0);
        assertEquals("n1", foreground.getString("id"));
        assertEquals("summer", new JSONObject(foreground.getString("extra")).getString("event"));
        assertTrue(foreground.getBoolean("isRemoteNotification"));
        assertFalse(foreground.getBoolean("isBackground"));

        // In background the push posts a notification titled with the app label and opens a popup
        // whose text view shows the message.
        background();
        push("n2", "Guild battle in 10 minutes");
        Notification notification = Device.notifications().get(0);
        assertEquals("Guild battle in 10 minutes", text(notification));
        assertEquals("Elnea", notification.extras.getString(Notification.EXTRA_TITLE));
        TextView popupText = (TextView) Device.popups().get(0).findViewById(
                Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_notification_popup_text", "id"));
        assertEquals("Guild battle in 10 minutes", popupText.getText().toString());
        assertTrue(unityCalls("onNotification").get(1).getBoolean("isBackground"));

        // A push from another sender id is ignored entirely: no second notification and no third
        // Unity call.
        Device.push("another-sender", new JSONObject().put("id", "n3").put("message", "Not ours").toString());
        assertEquals(1, Device.notifications().size());
        assertEquals(2, unityCalls("onNotification").size());
    }

    @Test
    public void duplicateIdAndAnotherViewerAreNotShown() throws Exception {
        initGame();
        background();
        // first is shown, the repeat of n1 and the push for another viewer_id are dropped, and the
        // push naming this user is shown.
        push("n1", "first");
        // The first push's wake lock is kept so the test can see it released once a later push
        // takes a new one.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        push("n1", "first again");
        push(new JSONObject().put("id", "n2").put("message", "for someone else").put("viewer_id", "other-user"));
        push(new JSONObject().put("id", "n3").put("message", "for this player").put("viewer_id", userId()));

        assertEquals(List.of("first", "for this player"), notifiedMessages());
        assertEquals(2, Device.popups().size());
        // Two pushes passed the filters, so two popups appeared, and the first listed notification
        // shows the later message.
        assertEquals("for this player", text(Device.notifications().get(0)));
        assertFalse(firstLock.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void multipleNotificationsEachOpenTheirOwnMessage() throws Exception {
        initGame();
        // With multiple notifications enabled, each push gets its own notification id, 0 and 1,
        // and each content intent carries its push's id.
        Sdk.getInstance().getConfig().setEnableMultipleNotification(true);
        background();
        push("n1", "first");
        push("n2", "second");
        assertEquals(2, Device.notifications().size());
        for (int key = 0; key < 2; ++key) {
            Notification notification = shadowOf(Device.notificationManager()).getNotification(key);
            assertEquals("n" + (key + 1), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("id"));
        }
    }

    @Test
    public void notificationIsPostedWhenItsThumbnailFailsToLoad() throws Exception {
        initGame();
        background();
        // The thumbnail path does not exist on the test server; the notification must still appear
        // with its text, so the test polls for it.
        push(new JSONObject().put("id", "n1").put("message", "New costume").put("dialog", "false")
                .put("thumbnail", "http://127.0.0.1:" + server.getPort() + "/missing.png"));
        assertTrue(Device.until(() -> !Device.notifications().isEmpty()));
        assertEquals("New costume", text(Device.notifications().get(0)));
    }

    @Test
    public void notificationsWaitingForTheCallbackStopAtAHundred() throws Exception {
        startGame();
        // 101 notifications are queued before init provides a callback; only the first 100, n0 to
        // n99, are expected to reach Unity.
        for (int i = 0; i < 101; ++i) {
            NotificationQueue.getSharedInstance().add("n" + i, "message " + i, new JSONObject(), true, false);
        }
        plugin.init();
        assertTrue(Device.until(() -> unityMessages().stream().filter(m -> m.startsWith("Game.onNotification(")).count() == 100));
        assertEquals("n99", unityCalls("onNotification").get(99).getString("id"));
    }

    @Test
    public void disabledNotificationsAreReportedAndNothingIsShown() throws Exception {
        initGame();
        // Disabling is sent to the server as "0" and the registration id is kept; afterwards a
        // background push shows nothing and Unity gets no call.
        plugin.setNotificationsEnabled(false);
        settle();
        assertEquals("0", server.getUser(userId()).get("notifications_enabled"));
        assertEquals(plugin.getRegistrationId(), server.getUser(userId()).get("notifications_id"));

        background();
        push("n1", "A new event has started");
        assertTrue(Device.notifications().isEmpty());
        assertTrue(notifiedMessages().isEmpty());
    }

    @Test
    public void popupNegativeDismissesAndPositiveOpensTheApp() throws Exception {
        initGame();
        background();
        push("n1", "Your shop has restocked");
        // The negative button closes the popup and the notification without starting any activity.
        Device.click(Device.popups().get(0), "com_lanvanex_konect_sdk_popup_button_negative");
        assertTrue(Device.popups().isEmpty());
        assertTrue(Device.notifications().isEmpty());
        assertNull(Device.startActivities());

        push("n2", "Summer event rewards are waiting");
        // The positive button closes both, starts the Unity activity and records n2 as the launch
        // intent.
        Device.click(Device.popups().get(0), "com_lanvanex_konect_sdk_popup_button_positive");
        assertTrue(Device.popups().isEmpty());
        assertTrue(Device.notifications().isEmpty());
        assertEquals(UnityPlayerNativeActivity.class.getName(), Device.startActivities().getComponent().getClassName());
        assertEquals("n2", AppLauncherActivity.getIntentLaunchBy().getStringExtra("id"));
        assertEquals("n2", KonectNotificationsAPI.getLaunchIntent().getStringExtra("id"));
    }

    @Test
    public void stackedNotificationsCountUntilDismissed() throws Exception {
        initGame();
        // Stacked mode keeps one notification whose text counts the messages, here 2, stores them
        // newest first under key 0, and shows no popup.
        Sdk.getInstance().getConfig().setEnableStackedNotifications(true);
        background();
        push("n1", "first");
        push("n2", "second");
        assertEquals(1, Device.notifications().size());
        assertEquals("2 new messages", text(Device.notifications().get(0)));
        assertEquals(List.of("second", "first"), NotificationModel.getMessages(0, false));
        assertTrue(Device.popups().isEmpty());

        // Dismissing clears the stored stack, so the next push shows its own text instead of a
        // count.
        Device.dismiss(0);
        assertTrue(NotificationModel.getMessages(0, false).isEmpty());
        push("n3", "third");
        assertEquals("third", text(Device.notifications().get(0)));
    }

    @Test
    public void localNotificationFiresForItsLabelUnlessCancelled() throws Exception {
        initGame();
        background();
        // Seconds since the epoch, the unit scheduleLocalNotification takes.
        long now = System.currentTimeMillis() / 1000;
        plugin.scheduleLocalNotification("Your stamina is full", now + 60, "stamina");
        plugin.scheduleLocalNotification("Daily bonus", now + 60, "daily");
        // Cancelling by label removes only the daily entry.
        plugin.cancelLocalNotification("daily");

        // Nothing is expected to fire by 50 000 ms, and exactly one notification, stamina, by 60
        // 000 ms.
        assertEquals(0, Device.passTime(50_000));
        assertEquals(1, Device.passTime(60_000));
        assertEquals(1, Device.notifications().size());
        assertEquals("Your stamina is full", text(Device.notifications().get(0)));
        JSONObject call = unityCalls("onNotification").get(0);
        assertEquals("stamina", call.getString("id"));
        // The local notification reaches Unity with its label as the id and isRemoteNotification
        // false.
        assertFalse(call.getBoolean("isRemoteNotification"));
        assertTrue(call.getBoolean("isBackground"));
        // Once the notification has fired, cancelling its label returns false.
        assertFalse(KonectNotificationsAPI.cancelLocalNotification("stamina"));
    }
}
