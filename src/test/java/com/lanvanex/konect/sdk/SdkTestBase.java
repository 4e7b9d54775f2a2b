package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertTrue;


import apiserver.NotificationApiServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import example.Device;
import jp.co.ralberix.worldneverland.FelloPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Resets the SDK's static state, which survives between tests, and runs the game the way Unity
 * does: its activity, FelloPlugin and the API server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected NotificationApiServer server;
    protected ActivityController<UnityPlayerNativeActivity> unity;
    protected FelloPlugin plugin;

    @Before
    public void resetStatics() throws Exception {
        set(Sdk.class, "instance", null);
        set(TagController.class, "sharedInstance", null);
        set(NotificationQueue.class, "instance", null);
        set(KonectNotificationsPopupService.class, "windowManager", null);
        ((List<?>) field(KonectNotificationsPopupService.class, "popupViewList").get(null)).clear();
        set(KonectNotificationsAPIBase.class, "broadcastReceiver", null);
        set(KonectNotificationsAPIBase.class, "isOrientationChanged", false);
        KonectNotificationsAPIBase.setFirstLaunch(true);
        KonectNotificationsAPIBase.setLaunchIntent(null);
        AppLauncherActivity.setIntentLaunchBy(null);
        SdkConstants.resetTestParams();
        UnityPlayer.currentActivity = null;
    }

    @After
    public void stopServer() {
        if (Sdk.isInitialized()) {
            settle();
        }
        if (server != null) {
            server.stop();
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Starts the API server and the game's activity, and creates the plugin as Unity does. */
    protected void startGame() throws Exception {
        server = new NotificationApiServer(0);
        server.start();
        SdkConstants.testApiHost = "127.0.0.1";
        SdkConstants.testApiPort = server.getPort();
        SdkConstants.testApiScheme = "http";
        unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        plugin = new FelloPlugin("Game");
    }

    /** Unity calls init(); returns once the account is registered and the launch handled. */
    protected void initGame() throws Exception {
        startGame();
        plugin.init();
        Device.idleFor(100);
        assertTrue(Device.until(() -> unityMessages().contains("Game.onReady({})")));
        settle();
    }

    /** Sends the game to the background: its activity stops. */
    protected void background() {
        unity.pause().stop();
    }

    /** Waits until the SDK's command queue has run everything requested so far, twice over. */
    protected static void settle() {
        for (int i = 0; i < 2; ++i) {
            AtomicBoolean done = new AtomicBoolean();
            Sdk.getInstance().getQueue().request(new CommandBase() {
                @Override
                protected void onExecute() {
                }
            }, () -> done.set(true), 1);
            assertTrue(Device.until(done::get));
        }
    }

    /** The payloads Unity's "Game" object received for that method, oldest first. */
    protected static List<JSONObject> unityCalls(String method) throws JSONException {
        List<JSONObject> calls = new ArrayList<>();
        for (String message : unityMessages()) {
            if (message.startsWith("Game." + method + "(")) {
                calls.add(new JSONObject(message.substring(method.length() + 6, message.length() - 1)));
            }
        }
        return calls;
    }

    protected static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    protected static String userId() {
        return Sdk.getInstance().getPrefs().getUserId();
    }

    /** How many times the server got that request, "METHOD /path" with "{id}" for the user id. */
    protected int requests(String request) {
        return Collections.frequency(server.getRequests(), request.replace("{id}", userId()));
    }

}
