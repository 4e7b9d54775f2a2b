package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the device's part around the app under Robolectric: the main looper, alarms, service
 * starts, GCM deliveries, the notification shade and the popup window.
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets time pass on the main looper until the condition holds, at most ten seconds of real
     * time, so that work the SDK queues on its worker thread can come back through the main thread.
     */
    public static boolean until(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (System.nanoTime() < end) {
            idleFor(10);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets the given time pass on the main looper (and the clock). */
    public static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the given time pass, then fires the alarms that came due, as Android does, and returns
     * how many fired. The app's wall clock is the real one, so due means by now plus that time.
     */
    public static int passTime(long millis) {
        idleFor(millis);
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarmManager);
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + millis) {
                alarmManager.cancel(alarm.operation);
                broadcast(shadowOf(alarm.operation).getSavedIntent());
                ++fired;
            }
        }
        runStartedServices();
        return fired;
    }

    /** The class an explicit intent names. */
    private static <T> Class<? extends T> component(Intent intent, Class<T> kind) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
    }

    /** Hands an explicit broadcast to the receiver it names. */
    public static void broadcast(Intent intent) {
        try {
            component(intent, BroadcastReceiver.class).newInstance().onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs every service start the app asked for, in order, and returns how many ran. */
    public static int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                ServiceController<? extends Service> controller = Robolectric.buildService(component(intent, Service.class), intent).create();
                Service service = controller.get();
                if (service instanceof IntentService) {
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, intent);
                    // An IntentService stops itself once its intent is handled.
                    controller.destroy();
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ++count;
        }
        shadowOf(getMainLooper()).idle();
        return count;
    }

    /** GCM delivers a push from the given sender, its envelope under "message". */
    public static void push(String from, String envelope) {
        Intent intent = new Intent();
        intent.setClassName(app(), "com.lanvanex.konect.sdk.KonectNotificationsListenerService");
        intent.putExtra("from", from);
        intent.putExtra("message", envelope);
        app().startService(intent);
        runStartedServices();
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** The user taps the notification: it goes away and its content intent is sent. */
    public static void tap(int id) {
        Notification notification = shadowOf(notificationManager()).getNotification(id);
        notificationManager().cancel(id);
        send(notification.contentIntent);
    }

    /** The user swipes the notification away: it goes away and its delete intent is sent. */
    public static void dismiss(int id) {
        Notification notification = shadowOf(notificationManager()).getNotification(id);
        notificationManager().cancel(id);
        send(notification.deleteIntent);
    }

    /** Sends a pending intent the way Android would, to an activity, a service or a receiver. */
    public static void send(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        if (shadowOf(pendingIntent).isActivity()) {
            app().startActivity(intent);
            startActivities();
        } else if (shadowOf(pendingIntent).isService()) {
            app().startService(intent);
            runStartedServices();
        } else {
            broadcast(intent);
        }
    }

    /**
     * Creates each activity the app started, except the running Unity activity, which Android only
     * brings to the front, and returns the intent that asked for the last one.
     */
    public static Intent startActivities() {
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            last = intent;
            if (intent.getComponent() == null) {
                // An implicit intent (a browser, the settings screen) has no activity in this app.
                continue;
            }
            try {
                Class<? extends Activity> type = component(intent, Activity.class);
                if (UnityPlayer.currentActivity == null || !type.isInstance(UnityPlayer.currentActivity)) {
                    ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent).create();
                    if (activity.get().isFinishing()) {
                        activity.destroy();
                    } else {
                        activity.start().resume().visible();
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return last;
    }

    /** The notification popups the app shows in windows of their own. */
    public static List<View> popups() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        int id = app().getResources().getIdentifier("com_lanvanex_konect_sdk_notification_popup", "id", app().getPackageName());
        List<View> popups = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (view.getId() == id) {
                popups.add(view);
            }
        }
        return popups;
    }

    /** Clicks the view of that resource name inside the given window. */
    public static void click(View window, String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        window.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
