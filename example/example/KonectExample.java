/*
 * Drives the plug-ins through one scripted player session: it starts the game's activity, points
 * the SDK at a local HTTP server by setting its host, port and scheme fields through reflection,
 * and then alternates the calls the game's scripts would make with device events from Device (time
 * passing, alarms, GCM pushes, taps on notifications and popups). Work the SDK queues on its
 * worker thread comes back through the main looper, so most actions are followed by Device.until,
 * which waits for a visible effect. After each stage, step prints only the Unity messages and
 * server requests that are new since the previous stage.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvanex.konect.sdk.KonectNotificationsAPI;
import com.lanvanex.konect.sdk.model.NotificationModel;
import com.ralberix.worldneverland.plugin.AlertDialogPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import apiserver.NotificationApiServer;
import jp.co.ralberix.notice.localNotification;
import jp.co.ralberix.worldneverland.FelloPlugin;
import jp.co.ralberix.worldneverland.UuidPlugin;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: does Unity's part (the game's activity, the calls the game's scripts make) and the
 * device's part (alarms, GCM, the notification shade, the popup) around the real plug-ins, against
 * the API server stand-in, and prints what comes back. It asserts nothing and is not one of the
 * tests; run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class KonectExample {

    /**
     * Pushes below are sent with this sender, except the one from "another-sender", which shows a
     * push from a different sender.
     */
    private static final String SENDER = "YOUR_GCM_SENDER_ID";

    /**
     * Created in run and read by step, so step can only be called after the server exists.
     */
    private NotificationApiServer server;
    /**
     * How many UnitySendMessage log entries and server requests step has already printed; each is
     * the start index of the next subList, and requestsSeen is also the baseline when waiting for
     * a new request.
     */
    private int unitySeen = 0;
    private int requestsSeen = 0;

    /**
     * Counts every UnitySendMessage entry so far; callers take the count before an action and wait
     * until it grows.
     */
    private int unityMessages() {
        return ShadowLog.getLogsForTag("UnitySendMessage").size();
    }

    /** Prints the Unity messages and server requests that came since the last step. */
    private void step(String title) {
        System.out.println("\n== " + title);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("UnitySendMessage");
        // Prints only the entries after those already seen: with 5 seen and 8 logged, subList(5,
        // 8) prints the last 3.
        for (ShadowLog.LogItem item : unity.subList(unitySeen, unity.size())) {
            System.out.println("  Unity <- " + item.msg);
        }
        // Recorded right after printing, so the next step starts where this one stopped.
        unitySeen = unity.size();
        List<String> requests = server.getRequests();
        for (String request : requests.subList(requestsSeen, requests.size())) {
            System.out.println("  server <- " + request);
        }
        requestsSeen = requests.size();
    }

    private static void print(String line) {
        System.out.println("  " + line);
    }

    private static void printNotifications() {
        for (Notification notification : Device.notifications()) {
            // Title and text come from the notification's extras, so a notification posted without
            // them prints null.
            print("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Builds one message-center entry as the server holds it; times are unix seconds, delivered_at
     * and updated_at are equal, and extra carries the id under "reward".
     */
    private static JSONObject message(String id, String title, long updatedAt) throws Exception {
        return new JSONObject().put("message_id", id).put("title", title).put("url", "")
                .put("extra", new JSONObject().put("reward", id)).put("delivered_at", updatedAt).put("updated_at", updatedAt);
    }

    private static String push(String id, String message, String messageId) throws Exception {
        // Here extra is a JSON string, not an object; an empty messageId means the push points at
        // no message-center entry.
        return new JSONObject().put("id", id).put("message", message).put("message_id", messageId)
                .put("extra", new JSONObject().put("event", "summer").toString()).toString();
    }

    private static String push(String id, String message, String messageId, String url) throws Exception {
        // Parses the three-argument envelope back and adds url, so both overloads share the same
        // fields.
        return new JSONObject(push(id, message, messageId)).put("url", url).toString();
    }

    @Test
    public void run() throws Exception {
        Application app = Device.app();

        // Unity's activity, as the engine starts it.
        ActivityController<UnityPlayerNativeActivity> unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        // Set by hand so code that looks at the current activity finds the game's one;
        // Device.startActivities also skips starting another instance of its class.
        UnityPlayer.currentActivity = unity.get();

        // The API server stand-in on a free local port, with two messages in the message center.
        server = new NotificationApiServer(0);
        // Port 0 lets the server take any free port; getPort then reports the one it got.
        server.start();
        // The SDK's host, port and scheme are set to the local server before the SDK is
        // initialized below.
        Class<?> constants = Class.forName("com.lanvanex.konect.sdk.SdkConstants");
        Field host = constants.getField("testApiHost");
        Field port = constants.getField("testApiPort");
        Field scheme = constants.getField("testApiScheme");
        host.setAccessible(true);
        port.setAccessible(true);
        scheme.setAccessible(true);
        host.set(null, "127.0.0.1");
        port.set(null, server.getPort());
        scheme.set(null, "http");
        // Unix seconds, as the server uses: m1 was delivered an hour ago and m2 a minute ago, so
        // newest-first lists put m2 before m1.
        long now = System.currentTimeMillis() / 1000;
        server.addMessage(message("m1", "Welcome gift", now - 3600));
        server.addMessage(message("m2", "Summer event", now - 60));

        // The same name is later passed to the dialog plug-in as its receiver.
        FelloPlugin plugin = new FelloPlugin("KonectReceiver");

        Map<String, String> options = new HashMap<>();
        options.put("notificationsEnabled", "true");
        // Options are plain strings, so the flag is the text "true".
        KonectNotificationsAPI.initialize(app, plugin, options);
        step("initialize with options " + options + ": notifications enabled = " + KonectNotificationsAPI.isNotificationsEnabled());

        plugin.init();
        // Waits until the server has logged a request and the plug-in holds a registration id; the
        // result of until is not checked, so the run carries on either way.
        Device.until(() -> server.getLogs().size() > 0 && !plugin.getRegistrationId().isEmpty());
        step("init(): registration id " + plugin.getRegistrationId());

        plugin.setTag("level", 12);
        plugin.setTag("last_login", now);
        plugin.setTag("guild", "Lions");
        plugin.focus();
        // Moves the main looper and its clock on by six seconds before the tags are read back.
        Device.idleFor(6000);
        // The user id is read from the first logged request, which needs the wait after init to
        // have seen at least one log entry.
        String userId = server.getLogs().get(0).json().getString("viewer_id");
        Device.until(() -> server.getTags(userId).length() == 3);
        step("setTag x3, focus(): the server holds tags " + server.getTags(userId));

        plugin.setNotificationsEnabled(true);
        // Any request beyond those printed so far counts as the one the setting sent.
        Device.until(() -> server.getRequests().size() > requestsSeen);
        step("setNotificationsEnabled(true): the server has notifications_enabled=" + server.getUser(userId).get("notifications_enabled"));

        // Taken before updateMessages so the wait sees only messages caused by it; being
        // effectively final lets the lambda read it.
        int before = unityMessages();
        plugin.updateMessages();
        Device.until(() -> unityMessages() > before);
        step("updateMessages()");
        print("stored: " + plugin.getStoredMessages());
        print("getMessage(m1): " + plugin.getMessage("m1"));
        print("unread: " + plugin.getUnreadMessageCount());

        // Ids are passed as a JSON array in a string.
        plugin.markMessagesRead("[\"m1\"]");
        Device.until(() -> server.getReadMessageIds(userId).contains("m1"));
        step("markMessagesRead([\"m1\"]): unread " + plugin.getUnreadMessageCount() + ", server read ids " + server.getReadMessageIds(userId));

        // The player leaves the game: the activity goes to the background.
        unity.pause().stop();

        // Both are due at now + 60 s; "daily" is cancelled before time passes, and
        // passTime(60_000) fires alarms due by the real clock plus 60 s and then runs the services
        // they started.
        plugin.scheduleLocalNotification("Your stamina is full", now + 60, "stamina");
        plugin.scheduleLocalNotification("Daily bonus", now + 60, "daily");
        plugin.cancelLocalNotification("daily");
        step("scheduleLocalNotification x2, cancel 'daily', 60 s later: " + Device.passTime(60_000) + " alarm(s) fired");
        printNotifications();

        localNotification notice = new localNotification();
        // Each call is given a key (7 and 8), and the cancel below uses the key.
        notice.sendNotification("Your expedition has returned", 30, 7);
        notice.sendNotification("This one is cancelled", 30, 8);
        notice.cancelLocalNotification(8);
        step("localNotification.sendNotification x2, cancel key 8, 30 s later: " + Device.passTime(30_000) + " alarm(s) fired");
        printNotifications();

        // Device.push starts the listener service with this envelope and runs it at once.
        Device.push("another-sender", push("p0", "Not for this app", ""));
        step("a push from another sender (a harmless mistake): ignored, still " + Device.notifications().size() + " notification(s)");

        Device.push(SENDER, push("p1", "A new event has started", ""));
        step("GCM push p1 while in the background: " + Device.popups().size() + " popup(s)");
        printNotifications();
        // The newest popup is the last view in the window list; its negative button is clicked.
        Device.click(Device.popups().get(Device.popups().size() - 1), "com_lanvanex_konect_sdk_popup_button_negative");
        step("popup: negative button: " + Device.popups().size() + " popup(s), " + Device.notifications().size() + " notification(s)");

        // p2 names m2, which is already in the message center.
        Device.push(SENDER, push("p2", "Summer event rewards are waiting", "m2"));
        View popup = Device.popups().get(Device.popups().size() - 1);
        Device.click(popup, "com_lanvanex_konect_sdk_popup_button_positive");
        // Returns the intent of the last activity started after the positive button, or null if
        // none was.
        Intent started = Device.startActivities();
        step("GCM push p2, popup: positive button: the app is started by " + started);

        // Android brings the game back; the game's script calls focus().
        unity.restart().resume();
        // Only log entries after this count are searched, so an earlier onLaunchFromMessage cannot
        // satisfy the wait.
        int beforeLaunch = unityMessages();
        plugin.focus();
        Device.until(() -> ShadowLog.getLogsForTag("UnitySendMessage").subList(beforeLaunch, unityMessages()).stream()
                .anyMatch(item -> item.msg.contains("onLaunchFromMessage")));
        step("focus() after the launch from p2");

        // The game goes to the background again before p3 arrives.
        unity.pause().stop();
        Device.push(SENDER, push("p3", "Guild battle in 10 minutes", ""));
        print("stacked messages in NotificationModel: " + NotificationModel.getMessages(0, false));
        // Looks up notification 0, cancels it and sends its delete intent.
        Device.dismiss(0);
        step("GCM push p3, the player swipes the notification away: NotificationModel holds "
                + NotificationModel.getMessages(0, false).size() + " message(s)");

        Device.push(SENDER, push("p4", "Your shop has restocked", "", "https://shop.example/sale"));
        // Tapping sends the content intent; startActivities then creates the activity it names,
        // which starts the app's launch activity.
        Device.tap(0);
        Device.startActivities();
        unity.restart().resume();
        plugin.focus();
        // A one-element array lets the lambda store the intent it sees, since it cannot assign a
        // local variable.
        Intent[] page = new Intent[1];
        // Each attempt drains the started activities; the wait ends on the first attempt that
        // finds one and keeps its intent.
        Device.until(() -> (page[0] = Device.startActivities()) != null);
        step("GCM push p4 with a url, the player taps the notification, focus(): the page opens with " + page[0]);

        // Unity's other plug-ins.
        UuidPlugin.setUUID("3f2a9c1e-0000-4000-8000-000000000001");
        print("UuidPlugin: serial " + UuidPlugin.getSerialID() + ", IMEI " + UuidPlugin.getIMEI()
                + ", online " + UuidPlugin.isConnectingToInternet() + ", rooted " + UuidPlugin.isRooted());
        print("UuidPlugin: getUUID after setUUID " + UuidPlugin.getUUID());
        UuidPlugin.delUUID();
        // The quotes show whatever getUUID returns once the id is deleted, even an empty string.
        print("UuidPlugin: getUUID after delUUID '" + UuidPlugin.getUUID() + "'");

        // Shown on the game's activity, with a receiver and a method name for the answer.
        AlertDialogPlugin.showDialog(unity.get(), "Alberich", "KonectReceiver", "onNameEntered");
        Device.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view is taken to be the text field the player edits.
        EditText text = (EditText) shadowOf(dialog).getView();
        text.setText("Alberich the Brave");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run on the main looper.
        Device.idleFor(10);
        step("AlertDialogPlugin.showDialog, edited, ok");

        print("hasOverlayPermission: " + plugin.hasOverlayPermission());
        plugin.requestOverlayPermission(true);
        // Waits for a toast, then reads which activity the game's activity was asked to start.
        Device.until(() -> ShadowToast.getTextOfLatestToast() != null);
        print("requestOverlayPermission: toast '" + ShadowToast.getTextOfLatestToast() + "', opened "
                + shadowOf(unity.get()).getNextStartedActivity());
        plugin.openLinkInBrowser(false);
        plugin.dispose();
        step("done");

        // Stopped only when every step above has returned normally.
        server.stop();
    }
}
