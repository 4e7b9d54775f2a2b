/*
 * Robolectric tests built on SdkTestBase's helpers. They drive the plugin's init and focus, then
 * check the test server's stored user and logs, the messages sent to Unity, and the activities
 * started. They cover account registration and the launch log, the notificationsEnabled option,
 * launching from a tapped push, the open-link-in-browser switch, configuration changes and the
 * overlay permission flow.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.lanvanex.konect.sdk.model.NotificationModel;
import example.Device;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** FelloPlugin.init() and focus(): registration, launch handling and the launch-time calls. */
public class LaunchTest extends SdkTestBase {

    /**
     * The action extra that marks an intent as launched from a remote notification; set by hand
     * below to simulate a tap without a push.
     */
    private static final String REMOTE = "com.lanvanex.konect.sdk.launch_from_remote_notification";

    @Test
    public void initRegistersTheAccountAndLogsTheLaunch() throws Exception {
        // The launch is expected to produce exactly one app_launch log, the one at index 0 that
        // later tests build on.
        initGame();
        Map<String, String> user = server.getUser(userId());
        // A non-empty registration id must reach the server as the user's notifications_id, with
        // notifications enabled stored as "1".
        assertFalse(plugin.getRegistrationId().isEmpty());
        assertEquals(plugin.getRegistrationId(), user.get("notifications_id"));
        assertEquals("1", user.get("notifications_enabled"));
        assertEquals("elnea-en", user.get("app_id"));
        // Unity gets exactly one message, onReady with an empty object; the server gets one
        // app_launch log tagged with this user's viewer_id.
        assertEquals(List.of("Game.onReady({})"), unityMessages());
        assertEquals(1, server.getLogs().size());
        assertEquals("app_launch", server.getLogs().get(0).type());
        assertEquals(userId(), server.getLogs().get(0).json().getString("viewer_id"));
        // Clearing the test override shows the API scheme falls back to https.
        SdkConstants.testApiScheme = null;
        assertEquals("https", SdkConstants.getApiScheme());
    }

    @Test
    public void notificationsEnabledOptionSetsTheDefaultAndUnknownOptionsThrow() throws Exception {
        startGame();
        // An unknown option key makes initialize throw, and the failed call must leave the SDK
        // uninitialized.
        assertThrows(RuntimeException.class,
                () -> KonectNotificationsAPI.initialize(Device.app(), plugin, Collections.singletonMap("sound", "on")));
        assertFalse(Sdk.isInitialized());

        // notificationsEnabled "false" sets the preference default, which reaches the server as
        // "0" once setupNotifications registers the account.
        KonectNotificationsAPI.initialize(Device.app(), plugin, Collections.singletonMap("notificationsEnabled", "false"));
        assertFalse(KonectNotificationsAPI.isNotificationsEnabled());
        KonectNotificationsAPI.setupNotifications();
        // Registration happens off the calling thread, so the test polls until the user exists.
        assertTrue(Device.until(() -> server.getUser(userId()) != null));
        assertEquals("0", server.getUser(userId()).get("notifications_enabled"));
    }

    @Test
    public void tappedNotificationLaunchesFromItAndOpensItsMessage() throws Exception {
        // The stored message m1 has its own title and extra, different from the push's, so the
        // notification launch and the message launch can be told apart.
        initGame();
        server.addMessage(new JSONObject().put("message_id", "m1").put("title", "Maintenance notice")
                .put("url", "").put("extra", new JSONObject().put("page", 3))
                .put("delivered_at", 1000).put("updated_at", 1000));
        // Backgrounding first makes the push post a status bar notification that can be tapped.
        background();
        Device.push(SdkConstants.SENDER_ID, new JSONObject().put("id", "n1").put("message", "Maintenance tonight")
                .put("message_id", "m1").put("url", "https://example.com/news")
                .put("extra", new JSONObject().put("gift", 1)).toString());

        Device.tap(0);
        // The tap records the push's intent, id n1, as the launch intent.
        assertEquals("n1", AppLauncherActivity.getIntentLaunchBy().getStringExtra("id"));
        // Restarting and resuming the Unity activity, then calling focus, is the sequence that
        // triggers launch handling.
        unity.restart().resume();
        plugin.focus();
        Device.idleFor(100);
        assertTrue(Device.until(() -> unityMessages().stream().anyMatch(m -> m.startsWith("Game.onLaunchFromMessage("))));
        settle();

        // The notification call carries the push's message and extra (gift 1); the message call
        // carries the stored m1's title and extra (page 3).
        JSONObject launch = unityCalls("onLaunchFromNotification").get(0);
        assertEquals("n1", launch.getString("id"));
        assertEquals("Maintenance tonight", launch.getString("message"));
        assertEquals(1, new JSONObject(launch.getString("extra")).getInt("gift"));
        JSONObject message = unityCalls("onLaunchFromMessage").get(0);
        assertEquals("m1", message.getString("id"));
        assertEquals("Maintenance notice", message.getString("message"));
        assertEquals(3, new JSONObject(message.getString("extra")).getInt("page"));

        // Index 1 follows the app_launch that init logged at index 0.
        assertEquals("app_launch.by_schedule_push_notification", server.getLogs().get(1).type());
        assertEquals("n1", server.getLogs().get(1).json().getString("id"));
        // The push's url opens in a browser because the open-link setting is not turned off here.
        Intent browser = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        // Handling consumes the launch intent, leaves the notification model empty for key 0 and
        // shows no popup.
        assertNull(AppLauncherActivity.getIntentLaunchBy());
        assertTrue(NotificationModel.getMessages(0, false).isEmpty());
        assertTrue(Device.popups().isEmpty());
    }

    @Test
    public void openLinkInBrowserFalseKeepsTheLinkClosed() throws Exception {
        initGame();
        // With the preference off, the launch is still logged, but no browser activity starts.
        plugin.openLinkInBrowser(false);
        KonectNotificationsAPI.setLaunchIntent(new Intent().putExtra("action", REMOTE).putExtra("id", "n1")
                .putExtra("url", "https://example.com/news"));
        plugin.focus();
        Device.idleFor(100);
        settle();
        assertEquals("app_launch.by_schedule_push_notification", server.getLogs().get(1).type());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void configurationChangeSkipsLaunchHandlingUntilDisposed() throws Exception {
        initGame();
        // A configuration change after focus must not count as a launch, so the logs stay at
        // init's single app_launch.
        plugin.focus();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Device.idleFor(100);
        settle();
        assertEquals(1, server.getLogs().size());

        // After dispose, the same sequence is handled as a launch and adds a second log.
        plugin.dispose();
        plugin.focus();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Device.idleFor(100);
        settle();
        assertEquals(2, server.getLogs().size());
    }

    @Test
    public void overlayPermissionIsCheckedAndRequested() throws Exception {
        initGame();
        // With overlays denied, a request shows an explanatory toast and starts the manage-overlay
        // settings screen for this package.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(plugin.hasOverlayPermission());
        plugin.requestOverlayPermission(true);
        Device.idleFor(0);
        assertEquals("Allow drawing over other apps to show notification popups.", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(unity.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + Device.app().getPackageName(), settings.getDataString());

        // Once permission is granted, a request starts nothing.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(plugin.hasOverlayPermission());
        plugin.requestOverlayPermission(true);
        assertNull(shadowOf(unity.get()).getNextStartedActivityForResult());
    }
}
