/*
 * Tests localNotification through Robolectric's alarm and notification shadows. sendNotification
 * schedules an alarm a number of seconds ahead under an integer key, and the posted notification
 * uses that key and an intent that opens the Unity activity. Cancelling a key removes its alarm.
 */
package jp.co.ralberix.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;
import example.Device;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The game's own local notifications: an alarm per key, posted by NotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private final localNotification plugin = new localNotification();

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void sendNotificationShowsTheMessageUnderItsKeyWhenTheAlarmFires() {
        long before = System.currentTimeMillis();
        // The arguments are the message, the delay in seconds and the notification key, as the
        // 60-second trigger and id 7 below show.
        plugin.sendNotification("Stamina is full", 60, 7);
        long after = System.currentTimeMillis();

        long triggerAt = alarms().get(0).getTriggerAtMs();
        // The trigger is checked against the clock read on both sides of the call, because the
        // exact time taken inside it is not known.
        assertTrue(triggerAt >= before + 60_000 && triggerAt <= after + 60_000);
        // At fifty-five seconds the alarm has not fired and nothing is posted.
        assertEquals(0, Device.passTime(55_000));
        assertTrue(Device.notifications().isEmpty());

        assertEquals(1, Device.passTime(60_000));
        Notification notification = shadowOf(Device.notificationManager()).getNotification(7);
        assertEquals("Stamina is full", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerNativeActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void cancelledKeyNoLongerFires() {
        plugin.sendNotification("first", 30, 1);
        plugin.sendNotification("second", 30, 2);
        // Cancelling key 1 before either alarm fires leaves only the second message to appear.
        plugin.cancelLocalNotification(1);

        assertEquals(1, Device.passTime(30_000));
        assertEquals(1, Device.notifications().size());
        assertEquals("second", shadowOf(Device.notifications().get(0)).getContentText());
        // No alarm is left scheduled afterwards, so the cancelled one is gone as well.
        assertTrue(alarms().isEmpty());
    }
}
