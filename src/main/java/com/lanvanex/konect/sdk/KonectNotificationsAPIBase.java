/*
 * Static entry points of a push and local notification SDK, all resting on the shared Sdk
 * singleton, whose context, prefs, callback and command queue most methods fetch; most wrap their
 * work in a catch that hands any Throwable to UnexpectedExceptionHandler and returns a default
 * value. initialize must run first: it starts the Sdk, registers a receiver that flags
 * configuration changes, and may schedule a delayed message fetch. processIntent reads that flag
 * after a 100 ms delay to skip launch handling on rotation, and processIntentInternal consumes the
 * stored launchIntent, logs the launch category and queues a rich page command. Local
 * notifications are set and cancelled as AlarmManager broadcasts whose action ends with the
 * caller's label.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvanex.konect.sdk.model.NotificationModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
class KonectNotificationsAPIBase {

    /**
     * The only action the configuration receiver listens for; receiving it sets
     * isOrientationChanged.
     */
    private static final String CONFIGURATION_CHANGED = Intent.ACTION_CONFIGURATION_CHANGED;

    private static final String OPTION_NOTIFICATIONS_ENABLED = "notificationsEnabled";
    /**
     * The only option keys accepted; any other key in the options map makes initialize throw
     * before the SDK starts.
     */
    private static final List<String> VALID_OPTIONS = Collections.singletonList(OPTION_NOTIFICATIONS_ENABLED);

    /**
     * Chosen by processIntentInternal from the launch intent's action and passed to getLaunchTask.
     */
    protected enum LaunchCategory { Normal, PushNotification, LocalNotification }

    /**
     * Set by setLaunchIntent and taken once by processIntentInternal, which resets it to null so
     * the same intent is not handled twice.
     */
    private static Intent launchIntent = null;
    /**
     * Kept so dispose can unregister it; null until initialize registers one.
     */
    private static BroadcastReceiver broadcastReceiver;

    /**
     * Used both as the limit passed to getActiveMessages and as the batch size for sending read
     * message ids.
     */
    private static final int MAX_MESSAGES = 100;

    /**
     * Rebuilds the label-specific intent and request code 1 that scheduleLocalNotification uses,
     * so the lookup finds the same PendingIntent. FLAG_NO_CREATE yields null when nothing matching
     * is pending, and the method then returns false. It returns true only when a pending intent
     * existed and a stored envelope was found; failures return false.
     */
    public static boolean cancelLocalNotification(String label)
    {
        try {
            Context context = Sdk.getInstance().getContext();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, KonectLocalNotificationsReceiver.class);
            intent.setAction("com.lanvanex.konect.sdk.launch_from_local_notification_" + label);

            // PendingIntent matching compares action and component, not extras, so the label alone
            // identifies the scheduled alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_NO_CREATE);

            if(pendingIntent != null) {
                // Both the token and the alarm are cancelled, so a later FLAG_NO_CREATE lookup for
                // this label also returns null.
                pendingIntent.cancel();
                alarmManager.cancel(pendingIntent);

                try {
                    String envelope = Sdk.getInstance().getPrefs().getLocalNotificationEnvelop();

                    if(envelope != null) {
                        JSONObject envelopeObj = new JSONObject(envelope);
                        envelopeObj.put("action", "cancel");

                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch(Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }

        return false;
    }

    static void clearDialogView()
    {
        KonectNotificationsPopupService.clearView();
    }

    /**
     * Cancels the pending broadcast for an already complete action string and does nothing if none
     * is pending; AlarmManager is not touched here.
     */
    static void completeLocalNotification(Context context, String action)
    {
        Intent intent = new Intent(context.getApplicationContext(), KonectLocalNotificationsReceiver.class);
        intent.setAction(action);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, PendingIntent.FLAG_NO_CREATE);

        if(pendingIntent != null) {
            pendingIntent.cancel();
        }
    }

    /**
     * Does nothing if initialize never registered the receiver, or once it is unregistered.
     */
    public static void dispose()
    {
        try {
            if (broadcastReceiver != null)
                Sdk.getInstance().getContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    @Deprecated
    public static void flushUnsentTags()
    {
        try {
            // All unsent tags go out as one command; nothing is queued when the stored object is
            // empty.
            JSONObject tags = Sdk.getInstance().getPrefs().getUnsentTags();

            if(tags.length() > 0) {
                SendTagCommand command = new SendTagCommand(tags);
                Sdk.getInstance().getQueue().request(command, null, 1);
            }
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    static Intent getLaunchIntent()
    {
        return launchIntent;
    }

    /**
     * Returns null when Message has no entry for the id or when a failure occurs; otherwise a new
     * map copying the public fields, where read is true only if read_at is present and non-null.
     */
    public static Map<String, Object> getMessage(String id)
    {
        Map<String, Object> retVal = null;

        try {
            final Map<String, Object> message = Message.getMessage(id);

            if(message != null) {
                retVal = new HashMap<String, Object>() {{
                    put("message_id", message.get("message_id"));
                    put("title", message.get("title"));
                    put("url", message.get("url"));
                    put("extra", message.get("extra"));
                    put("delivered_at", message.get("delivered_at"));
                    put("read", message.containsKey("read_at") && message.get("read_at") != null);
                }};
            }

            return retVal;
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }

        return retVal;
    }

    @Deprecated
    public static List<Map<String, Object>> getMessages()
    {
        return getStoredMessages();
    }

    public static String getRegistrationId()
    {
        // The empty string is returned if reading prefs throws.
        String retVal = "";

        try {
            retVal = Sdk.getInstance().getPrefs().getRegistrationId();
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }

        return retVal;
    }

    public static String getSenderId()
    {
        return SdkConstants.SENDER_ID;
    }

    /**
     * Requests up to MAX_MESSAGES active messages and copies each into the same public shape as
     * getMessage; a failure part way through returns the entries copied so far.
     */
    public static List<Map<String, Object>> getStoredMessages()
    {
        final List<Map<String, Object>> retVal = new ArrayList<>();

        try {
            List<Map<String, Object>> messages = Message.getActiveMessages(MAX_MESSAGES);

            for(final Map<String, Object> message : messages) {
                retVal.add(new HashMap<String, Object>() {{
                    put("message_id", message.get("message_id"));
                    put("title", message.get("title"));
                    put("url", message.get("url"));
                    put("extra", message.get("extra"));
                    put("delivered_at", message.get("delivered_at"));
                    put("read", message.containsKey("read_at") && message.get("read_at") != null);
                }});
            }
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }

        return retVal;
    }

    public static int getUnreadMessageCount()
    {
        // -1 signals that the count could not be read, as distinct from zero unread messages.
        int retVal = -1;

        try {
            retVal = Message.getActiveUnreadMessages().size();
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }

        return retVal;
    }

    /**
     * Below API 23 overlays need no runtime grant, so true is returned; true is also returned when
     * the check throws.
     */
    public static boolean hasOverlayPermission(Activity activity)
    {
        boolean retVal = true;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                retVal = Settings.canDrawOverlays(activity);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }

        return retVal;
    }

    /**
     * Both Application overloads pass the application context, so the receiver is registered on it
     * rather than on an activity.
     */
    public static void initialize(Application app, IKonectNotificationsCallback callback)
    {
        initialize(app.getApplicationContext(), app, callback);
    }

    public static void initialize(Application app, IKonectNotificationsCallback callback, Map<String, String> options)
    {
        initialize(app.getApplicationContext(), app, callback, options);
    }

    /**
     * Starts the Sdk with the callback, replaces the configuration receiver, and, when the message
     * center is enabled and prefs call for it, queues a GetMessagesCommand from the last update
     * time 5000 ms later on the main thread. onReady fires at once when a registered id is already
     * stored.
     */
    private static void initialize(Context context, Application application, IKonectNotificationsCallback callback)
    {
        try {
            Sdk.getInstance().initialize(context, application, callback);
            // A receiver left by an earlier initialize is unregistered before it is replaced.
            dispose();

            // The receiver only sets isOrientationChanged; processIntent checks that flag after
            // its delay to tell a configuration change from a real launch.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(CONFIGURATION_CHANGED))
                        isOrientationChanged = true;
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CONFIGURATION_CHANGED);

            context.registerReceiver(broadcastReceiver, intentFilter);

            UserPrefs prefs = Sdk.getInstance().getPrefs();

            if (Sdk.getInstance().getConfig().isEnableMessageCenter() && prefs.needsRequestMessagesWithAutoExpiration()) {
                final Sdk sdk = Sdk.getInstance();

                sdk.postToMainThreadDelayed(new ExceptionSafetyRunnable() {
                    @Override
                    public void runSafety() {
                        Date lastUpdatedAt = Message.getLastUpdatedAt();

                        GetMessagesCommand command = new GetMessagesCommand(lastUpdatedAt);

                        Sdk.getInstance().getQueue().request(command, null, 1);
                    }
                }, 5000);
            }

            // A non-empty registered id means registration is already stored, so the callback is
            // told it is ready without waiting for a new token.
            if (!prefs.getRegisteredRegistrationId().equals(""))
                Sdk.getInstance().getCallback().onReady();
        } catch(Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Option keys are checked outside the try, so an unknown key throws a RuntimeException to the
     * caller and nothing is initialised; null options skip the check.
     */
    private static void initialize(Context context, Application application, IKonectNotificationsCallback callback, Map<String, String> options) {
        if(options != null) {
            for (String opt : options.keySet()) {
                if (!VALID_OPTIONS.contains(opt))
                    throw new RuntimeException("無効なオプションです: " + opt);
            }
        }

        try {
            initialize(context, application, callback);

            UserPrefs prefs = Sdk.getInstance().getPrefs();

            if (options != null && options.containsKey(OPTION_NOTIFICATIONS_ENABLED)) {
                String enabledStr = options.get(OPTION_NOTIFICATIONS_ENABLED);
                // Only the exact string false disables notifications; null, empty, False or any
                // other value enables them, e.g. no gives true.
                boolean enabled = enabledStr == null || enabledStr.equals("") || !enabledStr.equals("false");
                prefs.setDefaultNotificationsEnabled(enabled);
            }
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * The deprecated Context overloads pass a null Application to Sdk.initialize.
     */
    @Deprecated
    public static void initialize(Context context,IKonectNotificationsCallback callback)
    {
        initialize(context, null, callback);
    }

    @Deprecated
    public static void initialize(Context context, IKonectNotificationsCallback callback, Map<String, String> options)
    {
        initialize(context, null, callback, options);
    }

    /**
     * Set by the configuration receiver and reset by processIntent; read only inside the delayed
     * runnable.
     */
    private static boolean isOrientationChanged = false;
    /**
     * Stays true until processIntentInternal completes a launch without throwing.
     */
    private static boolean isFirstLaunch = true;

    static boolean isFirstLaunch()
    {
        return isFirstLaunch;
    }

    public static boolean isNotificationsEnabled()
    {
        boolean retVal = false;

        try {
            retVal = Sdk.getInstance().getPrefs().isNotificationsEnabled();
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }

        return retVal;
    }

    /**
     * Marks the ids read locally, sends the unread count only when it differs from the cached
     * value in prefs, then sends the ids of all unsent messages in batches of MAX_MESSAGES.
     */
    public static void markMessagesRead(List<String> messageIds)
    {
        try {
            Message.markMessagesRead(messageIds);

            UserPrefs prefs = Sdk.getInstance().getPrefs();
            String registrationId = prefs.getRegistrationId();
            int unreadCount = Message.getActiveUnreadMessages().size();

            if (unreadCount != prefs.getUnreadCount()) {
                prefs.setUnreadCount(unreadCount);

                SendUnreadCountCommand command = new SendUnreadCountCommand(registrationId, unreadCount);

                Sdk.getInstance().getQueue().request(command, null, 1);
            }

            List<Map<String, Object>> unsentMessages = Message.getUnsentMessages();
            List<String> unsentMessageIds = new ArrayList<>();

            for (Map<String, Object> m : unsentMessages)
                unsentMessageIds.add((String) m.get("message_id"));

            //
            // 100ずつ分割して送る
            //
            int messageIdLength = unsentMessageIds.size();
            // Ceiling division: 250 ids give ceil(2.5) = 3 batches; 0 ids give 0, and nothing is
            // sent.
            int batchCount = (int) Math.ceil((float) messageIdLength / (float) MAX_MESSAGES);

            for (int j = 0; j < batchCount; ++j) {
                // The end index is the list size once fewer than 100 ids remain; with 250 ids the
                // batches are [0,100), [100,200) and [200,250). Each subset is a view backed by
                // unsentMessageIds.
                List<String> subset = unsentMessageIds.subList(j * MAX_MESSAGES, messageIdLength - j * MAX_MESSAGES < MAX_MESSAGES ? messageIdLength : j * MAX_MESSAGES + MAX_MESSAGES);
                SendReadMessageIdsCommand command = new SendReadMessageIdsCommand(subset);

                Sdk.getInstance().getQueue().request(command, null, 1);
            }
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    @Deprecated
    public static void openLinkInBrowser(boolean enable)
    {
        try {
            Sdk.getInstance().getPrefs().setOpenLinkInBrowser(enable);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Ignored until the Sdk is initialised. The initializeUnity action forces the foreground state
     * first. Clearing the flag and checking it 100 ms later lets a configuration change arriving
     * in that window cancel launch handling.
     */
    public static void processIntent(Intent intent)
    {
        if(!Sdk.isInitialized())
            return;

        if(intent != null && TextUtils.equals(intent.getAction(), "initializeUnity")) {
            Sdk.getInstance().setForegroundForcibly();
        }

        isOrientationChanged = false;

        // 構成変更（画面回転など）による呼び出しでなければ起動処理を行う
        Sdk.getInstance().postToMainThreadDelayed(new ExceptionSafetyRunnable() {
            @Override
            public void runSafety()
            {
                if(!isOrientationChanged) {
                    KonectNotificationsAPI.processIntentInternal();
                }
            }
        }, 100);
    }

    /**
     * Takes the stored launch intent, or an empty one, and clears it, so a second call is treated
     * as a Normal launch. Push launches log, notify the callback and fetch the named message when
     * message_id is set; local launches log their envelope; both clear NotificationModel. Then the
     * ShowRichPageCommand is queued with the category's launch task, with actionUrl set only for
     * push launches, and first launch is marked done.
     */
    static void processIntentInternal()
    {
        try {
            Intent intent = launchIntent != null ? launchIntent : new Intent();
            launchIntent = null;

            String action = intent.getStringExtra("action");
            String actionUrl = null;
            LaunchCategory category = LaunchCategory.Normal;

            if(action != null && action.equals("com.lanvanex.konect.sdk.launch_from_remote_notification")) {
                category = LaunchCategory.PushNotification;

                INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
                actionUrl = intent.getStringExtra("url");
                String notificationId = intent.getStringExtra("id");
                String message = intent.getStringExtra("message");
                JSONObject extra = null;
                JSONObject data = new JSONObject();

                // A malformed extra leaves extra null; the id was put into data before parsing, so
                // the log is unaffected.
                try {
                    data.put("id", notificationId);
                    if (intent.hasExtra("extra"))
                        extra = new JSONObject(intent.getStringExtra("extra"));
                } catch (JSONException e) {
                    extra = null;
                }

                Sdk.getInstance().sendLog("app_launch.by_schedule_push_notification", data);
                callback.onLaunchFromNotification(notificationId, message, extra);

                String messageId = intent.getStringExtra("message_id");

                if(messageId != null && !messageId.equals("")) {
                    Date lastUpdatedAt = Message.getLastUpdatedAt();
                    GetMessagesCommand command = new GetMessagesCommand(lastUpdatedAt, messageId, callback);

                    Sdk.getInstance().getQueue().request(command, null, 1);
                }

                NotificationModel.clear();
            } else if(action != null && action.startsWith("com.lanvanex.konect.sdk.launch_from_local_notification")) {
                category = LaunchCategory.LocalNotification;

                // The envelope is the JSON string scheduleLocalNotification attached; a malformed
                // one throws, so the outer catch ends handling before the page command and
                // setFirstLaunch run.
                JSONObject data = new JSONObject(intent.getStringExtra("envelop"));

                Sdk.getInstance().sendLog("app_launch.by_schedule_local_notification", data);

                NotificationModel.clear();
            } else {
                Sdk.getInstance().sendLog("app_launch", null);
            }

            ExceptionSafetyRunnable task = KonectNotificationsAPI.getLaunchTask(category);
            ShowRichPageCommand command = new ShowRichPageCommand(actionUrl, task);

            Sdk.getInstance().getQueue().request(command, null, 1);
            TagController.getSharedInstance().requestTimerSending();
            KonectNotificationsPopupService.clearView();

            setFirstLaunch(false);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Acts only on API 23+ when the grant is missing: it can show a localised toast on the main
     * thread, then opens the overlay settings page for this package, returning the result to the
     * activity under PERMISSION_OVERLAY.
     */
    public static void requestOverlayPermission(Activity activity, boolean showToast)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
                if (showToast) {
                    final Sdk sdk = Sdk.getInstance();

                    final String message = sdk.getString("com_lanvanex_konect_sdk_req_overlays");

                    sdk.postToMainThread(new ExceptionSafetyRunnable() {
                        @Override
                        public void runSafety() {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);

                activity.startActivityForResult(intent, PERMISSION_OVERLAY);
            }
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Request code for the overlay settings activity; compare against it in the activity's
     * onActivityResult.
     */
    public static final int PERMISSION_OVERLAY = 1;

    /**
     * Builds an envelope with label, scheduled time in seconds and a random schedule id, cancels
     * any alarm already set for the same label, then sets an RTC_WAKEUP alarm at date that
     * broadcasts to KonectLocalNotificationsReceiver. The envelope string is also saved to prefs,
     * where cancelLocalNotification looks for it.
     */
    public static void scheduleLocalNotification(final String message, Date date, String label)
    {
        try {
            Context context = Sdk.getInstance().getContext().getApplicationContext();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final JSONObject envelope = new JSONObject();

            try {
                envelope.put("label", label);
                // Stored in whole seconds, e.g. 90,500 ms becomes 90.
                envelope.put("scheduled_at", date.getTime() / 1000);
                envelope.put("schedule_id", UUID.randomUUID().toString());

                // Runs before the new PendingIntent is created, so the previous alarm for this
                // label is removed first.
                cancelLocalNotification(label);

                envelope.put("message", message);
                envelope.put("label", label);
            } catch(JSONException e) {
                e.printStackTrace();
            }

            //
            // 新済ローカル通知のスケジューリング
            //
            Intent intent = new Intent(context, KonectLocalNotificationsReceiver.class);
            intent.setAction("com.lanvanex.konect.sdk.launch_from_local_notification_" + label);
            intent.putExtra("message", message);

            String envel = envelope.toString();

            intent.putExtra("envelop", envel);

            // FLAG_CANCEL_CURRENT drops any matching PendingIntent so the new message and envelope
            // extras take effect.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);

            Sdk.getInstance().getPrefs().setLocalNotificationEnvelop(envel);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    static void setFirstLaunch(boolean firstLaunch)
    {
        isFirstLaunch = firstLaunch;
    }

    static void setLaunchIntent(Intent intent)
    {
        launchIntent = intent;
    }

    /**
     * Only queues a SaveAccountCommand carrying the current registration id and the flag.
     */
    public static void setNotificationsEnabled(boolean enable)
    {
        try {
            String registrationId = Sdk.getInstance().getPrefs().getRegistrationId();
            SaveAccountCommand command = new SaveAccountCommand(registrationId, enable);

            Sdk.getInstance().getQueue().request(command, null, 1);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    public static void setTag(String tagName, int tagValue)
    {
        try {
            Sdk.getInstance().getPrefs().setTag(tagName, tagValue);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    public static void setTag(String tagName, String tagValue)
    {
        try {
            Sdk.getInstance().getPrefs().setTag(tagName, tagValue);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Stored as whole seconds since the epoch; a null date throws and goes to the handler.
     */
    public static void setTag(String tagName, Date tagValue)
    {
        try {
            Sdk.getInstance().getPrefs().setTag(tagName, tagValue.getTime() / 1000);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }

    /**
     * Does nothing before initialisation or below API 8. A token is requested when no id is
     * stored, or, after the current id is saved again, when it differs from the expiring copy in
     * prefs.
     */
    public static void setupNotifications()
    {
        if(Sdk.isInitialized()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    Context context = Sdk.getInstance().getContext();
                    UserPrefs prefs = Sdk.getInstance().getPrefs();
                    String registration = prefs.getRegistrationId();

                    if (registration.equals("")) {
                        RegistrationTokenCommand command = new RegistrationTokenCommand(context);

                        Sdk.getInstance().getQueue().request(command, null, 1);
                    } else if (!registration.equals(prefs.getRegistrationIdWithExpiration())) {
                        prefs.setRegistrationId(registration);

                        RegistrationTokenCommand command = new RegistrationTokenCommand(context);

                        Sdk.getInstance().getQueue().request(command, null, 1);
                    }
                }
            } catch (Throwable t) {
                UnexpectedExceptionHandler.handleUnexpectedClientException(t);
            }
        }
    }

    /**
     * Requests messages changed since the last stored update time, handing the Sdk callback to the
     * command.
     */
    public static void updateMessages()
    {
        try {
            final Date lastUpdatedAt = Message.getLastUpdatedAt();
            final INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
            UpdateMessagesCommand command = new UpdateMessagesCommand(lastUpdatedAt, callback);

            Sdk.getInstance().getQueue().request(command, null, 1);
        } catch(Throwable t)
        {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }
}
