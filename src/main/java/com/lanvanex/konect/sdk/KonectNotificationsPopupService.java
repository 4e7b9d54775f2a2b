/*
 * Handles an incoming notification intent on the IntentService worker thread. canProceed checks
 * the action, the user's setting, a repeated schedule id and the viewer id, and the "envelop" JSON
 * is turned into a string map. When the app is not in the foreground, it posts a system
 * notification and, if dialogs are enabled, wakes the screen and adds a full-screen overlay popup.
 * Popups sit in a static list shared with a static WindowManager and wake lock, so any instance
 * can close them: one at a time from the negative button, or all together through a local
 * broadcast that the positive button sends. Every accepted intent is also handed to
 * NotificationQueue, and view work is posted to the main thread through Sdk.postToMainThread.
 */
package com.lanvanex.konect.sdk;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.lanvanex.konect.sdk.model.NotificationModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KonectNotificationsPopupService extends IntentService {
	/**
	 * Ties an overlay view to the key of its system notification, so a button can cancel that
	 * notification and remove only its own window.
	 */
	private class PopupViewHolder {
		public View notificationView;
		public int notificationKey;
	}

	/**
	 * Also used as the worker thread name passed to the IntentService constructor.
	 */
	private static final String TAG = "KonectNotificationsPopupService";
    /**
     * Local-broadcast action sent by the positive button; popupReceiver closes every open popup
     * when it arrives.
     */
    private static final String ACTION_POPUP_CLOSE = "com.lanvanex.konect.sdk.popup_close";
    /**
     * Static so that isActive and clearView see popups added by any instance of the service.
     * Copy-on-write, since the worker thread adds while the main thread removes.
     */
    private static final List<PopupViewHolder> popupViewList = new CopyOnWriteArrayList<>();
    /**
     * Picasso holds its targets weakly, so each pending thumbnail target is held here until it is
     * called back.
     */
    private static final List<Target> thumbnailTargets = new ArrayList<>();

    /**
     * Shared by all popups; fetched lazily in showPopup and set to null by doCleanups, after which
     * clearView and removeView(holder) skip window removal.
     */
    private static WindowManager windowManager;
    /**
     * Static so that a later popup can release the lock taken for an earlier one before replacing
     * it.
     */
    private static PowerManager.WakeLock wakeLock;
	/**
	 * Set only below Lollipop, and only when acquireKeyguardLock decides to disable the keyguard.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;

	private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // Removal is posted to the main thread, where the overlay views are touched.
            Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                public void runSafety() {
                    removeView();
                }
            });
		}
	};

    public KonectNotificationsPopupService() {
        super(TAG);
    }

    /**
     * A holder is added before its view is attached, so this is already true while the window is
     * still being added.
     */
    public static boolean isActive() {
        return (popupViewList.size() > 0);
    }

    /**
     * Only views that have a window token are removed, because removing an unattached view from
     * WindowManager throws. The list is cleared only while a window manager is known; with a null
     * windowManager the entries stay.
     */
    static void clearView() {
        if (windowManager != null) {
            for (PopupViewHolder popupViewHolder : popupViewList) {
                if (popupViewHolder.notificationView != null && popupViewHolder.notificationView.getWindowToken() != null) {
                    windowManager.removeView(popupViewHolder.notificationView);
                }
            }
            popupViewList.clear();
        }
    }

    /**
     * On Jelly Bean and later a secure keyguard (PIN, pattern or password) is left in place; below
     * Jelly Bean the check is skipped and the keyguard is always disabled until
     * releaseKeyguardLock re-enables it.
     */
    private void acquireKeyguardLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && keyguardManager.isKeyguardSecure()) {
            return;
        }
        keyguardLock = keyguardManager.newKeyguardLock("com_lanvanex_konect_sdk");
        keyguardLock.disableKeyguard();
    }

    /**
     * Turns the screen on bright (ACQUIRE_CAUSES_WAKEUP) and keeps it lit for a moment after
     * release (ON_AFTER_RELEASE).
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A lock still held for an earlier popup is released before the field is replaced.
        releaseWakeLock();
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                "com_lanvanex_konect_sdk"
        );
        wakeLock.acquire();
        // Each call starts its own Timer as a timeout: 2 * 60 * 1000 = 120000 ms, two minutes,
        // after which the lock is released if it is still held.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }, 2 * 60 * 1000);
    }

    /**
     * Three gates in order: the action, the user's notification setting, then the envelope. Any
     * failed gate returns false.
     */
    private boolean canProceed(Intent intent) {
        boolean canProceed = false;
        String action = intent.getAction();
        if (action == null) return false;

        // Remote notifications need the exact action; local ones only the prefix, so an action
        // with a suffix after it still passes.
        if (action.equals("com.lanvanex.konect.sdk.launch_from_remote_notification") ||
            action.startsWith("com.lanvanex.konect.sdk.launch_from_local_notification")) {
            canProceed = true;
        }
        else {
            return canProceed;
        }

        UserPrefs prefs = Sdk.getInstance().getPrefs();
        if (!prefs.isNotificationsEnabled()) {
            canProceed = false;
            return canProceed;
        }

        try {
            JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
            if (envelop.has("id")) {
                String scheduleId = envelop.getString("id");
                // The match is taken before the new id is stored, so only a back-to-back repeat is
                // dropped. Example: stored "a", incoming "a" gives skip; incoming "b" stores "b"
                // and shows; a later "a" shows again.
                boolean scheduleIdMatches = scheduleId.equals(prefs.getNotificationScheduleId());
                prefs.setNotificationScheduleId(scheduleId);
                if (scheduleIdMatches) {
                    Log.d("Fello", "skip displaying popup(duplicate id)");
                    canProceed = false;
                    return canProceed;
                }
            }
            if (envelop.has("viewer_id")) {
                String viewerId = envelop.getString("viewer_id");
                // A viewer_id, when present, must equal the signed-in user id; an envelope without
                // it passes.
                if (!viewerId.equals(prefs.getUserId())) {
                    Log.d("Fello", "skip displaying popup(invalid viewer_id)");
                    canProceed = false;
                    return canProceed;
                }
            }
        }
        catch (JSONException e) {
            // A malformed envelope is only logged here and canProceed stays true; onHandleIntent
            // parses it again.
            e.printStackTrace();
        }
        return canProceed;
    }

    /**
     * Built from the app config; with stacking on, the message has already been stored by
     * showNotification, so getMessages includes it.
     */
    private NotificationCompat.Builder createNotificationBuilder(String message) {
        XmlConfig config = Sdk.getInstance().getConfig();
        String title = config.getNotificationTitle();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(config.getNotificationIcon())
                .setContentTitle(title)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (config.isEnableStackedNotifications()) {
            List<String> messages = NotificationModel.getMessages(0, false);
            // With two or more stored messages, an InboxStyle group summary lists each one.
            // Example: a format of "%d new" with 3 messages gives "3 new".
            if (messages.size() > 1) {
                String text = config.getMessageForStackedNotifications();
                try {
                    // A configured text whose placeholders don't fit the count is used as it
                    // stands.
                    text = String.format(text, messages.size());
                } catch (Exception e) {
                    /* ignore invalid format placeholder */
                }
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.setBigContentTitle(title);
                for(String line : messages) {
                    style.addLine(line);
                }
                style.setSummaryText(text);
                builder.setContentText(text)
                        .setStyle(style)
                        .setGroupSummary(true);
            } else {
                builder.setContentText(message);
            }
            // All stacked notifications share the app id as their group, single or summary.
            builder.setGroup(config.getAppId());
        }
        else {
            builder.setContentText(message);
        }
        return builder;
    }

    private void dismissNotification(int notificationKey) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Under the shared key 0 this cancels whichever notification currently holds that key.
        notificationManager.cancel(notificationKey);
    }

    /**
     * Called when the last popup closes, or from onDestroy when none is open. Clearing the static
     * windowManager makes the next showPopup fetch one from its own service instance.
     */
    private void doCleanups() {
        windowManager = null;
 		LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
	}	

	private Intent getLaunchIntent(Intent appIntent, Map<String, String> envelop) {
        Intent intent = new Intent();

        // The SDK's own launcher activity is used when that class is present in the app; otherwise
        // the configured package and activity name are started as MAIN/LAUNCHER.
        boolean launcherActivityExists = false;
        try {
            Class.forName("com.lanvanex.konect.sdk.AppLauncherActivity");
            launcherActivityExists = true;
        } catch (ClassNotFoundException ignored) {}

        String packageName = getApplicationContext().getPackageName();
        if (launcherActivityExists) {
            intent.setClassName(packageName, "com.lanvanex.konect.sdk.AppLauncherActivity");
        }
        else {
            intent.setClassName(packageName, Sdk.getInstance().getConfig().getNotificationLaunchActivityPackage() + "." + Sdk.getInstance().getConfig().getNotificationLaunchActivityName());
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.putExtra("action", appIntent.getAction());
        intent.putExtra("id", envelop.get("id"));
        // The map uses its own key names: "viewerId" and "mid" hold the envelope's viewer_id and
        // message_id.
        intent.putExtra("viewer_id", envelop.get("viewerId"));
        intent.putExtra("message", envelop.get("message"));
        intent.putExtra("extra", envelop.get("extra"));
        intent.putExtra("url", envelop.get("url"));
        intent.putExtra("message_id", envelop.get("mid"));
        intent.putExtra("envelop", envelop.get("envelop"));

        // Needed because the activity is started from a service context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Key 0 makes each new notification replace the previous one in the tray. A fresh
     * auto-incremented key from prefs is used only when multiple notifications are on and stacking
     * is off.
     */
    private int getNotificationKey() {
        int notificationKey = 0;
        if (isMultipleNotificationSettingEnabled() && !Sdk.getInstance().getConfig().isEnableStackedNotifications()) {
            notificationKey = Sdk.getInstance().getPrefs().getNotificationAutoIncrementedKey();
        }
        return notificationKey;
    }

    private void invokeOnNotificationCallback(Intent appIntent, Map<String, String> envelop, boolean isBackground) {
        JSONObject extra = null;
        try {
            String extraString = envelop.get("extra");
            // An empty or missing extra gives a null JSON object, and so does one that fails to
            // parse.
            if(extraString != null && !extraString.equals("")) {
                extra = new JSONObject(extraString);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        String message = envelop.get("message");
        boolean isRemoteNotification;
        // The action prefix tells local notifications from remote ones, the same test canProceed
        // uses.
        if (appIntent.getAction().startsWith("com.lanvanex.konect.sdk.launch_from_local_notification")) {
            isRemoteNotification = false;
        } else {
            isRemoteNotification = true;
        }
        // Local notifications are identified by their label instead of an id.
        String id = (isRemoteNotification) ? envelop.get("id") : envelop.get("label");
        NotificationQueue.getSharedInstance().add(id, message, extra, isRemoteNotification, isBackground);
    }

    private boolean isForeground() {
        boolean isForeground = true;
        // From Lollipop on, getRunningTasks no longer reports other apps' tasks, so the SDK's own
        // foreground tracking is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isForeground = Sdk.getInstance().isForeground();
        }
        else {
            try {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo task = runningTasks.get(0);
                ComponentName topActivity = task.topActivity;
                String topActivityPackageName = topActivity.getPackageName();
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean locked = km.inKeyguardRestrictedInputMode();
                String packageName = getApplicationContext().getPackageName();
                // Below Lollipop the app counts as foreground only if its package owns the top
                // task and the screen is not locked. Any failure, such as an empty task list or a
                // missing permission, counts as background.
                if (locked || !topActivityPackageName.equals(packageName)) {
                    isForeground = false;
                }
            } catch (Throwable t) {
                isForeground = false;
            }
        }
        return isForeground;
    }

    private boolean isMultipleNotificationSettingEnabled() {
        return Sdk.getInstance().getConfig().isEnableMultipleNotification();
    }

    private boolean isPopupSettingEnabled(Map<String, String> envelop) {
        XmlConfig config = Sdk.getInstance().getConfig();
        boolean isPopupSettingEnabled = false;
        // Stacked notifications never get a popup.
        if (!config.isEnableStackedNotifications()) {
            isPopupSettingEnabled = config.isEnableNotificationDialog();
            if (isPopupSettingEnabled) {
                // Only the exact string "false" turns the popup off; a missing field arrives as ""
                // and keeps the config value. Example: config on and dialog "" gives true; dialog
                // "false" gives false.
                if (envelop.get("dialog").equals("false")) {
                    isPopupSettingEnabled = false;
                }
                else {
                    isPopupSettingEnabled = true;
                }
            }
        }
        return isPopupSettingEnabled;
    }

	private void releaseKeyguardLock() {
		// The field is not cleared, so a later call re-enables the same lock again.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}

	private void releaseLocks() {
		releaseWakeLock();
		// The keyguard lock is only taken below Lollipop, so it is only released there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			releaseKeyguardLock();
		}
	}

	private void releaseWakeLock() {
	    if (wakeLock != null && wakeLock.isHeld()) {
		    wakeLock.release();
        }
	}

	/**
	 * Closes every popup at once; reached through the close broadcast.
	 */
	private void removeView() {
        releaseLocks();
        clearView();
        doCleanups();
	}

    private void removeView(PopupViewHolder popupViewHolder) {
        // The locks are released even when other popups remain open.
        releaseLocks();
        if (windowManager != null) {
            windowManager.removeView(popupViewHolder.notificationView);
            popupViewList.remove(popupViewHolder);
        }
        // Cleanups run only after the last popup is gone, keeping the receiver for the remaining
        // ones.
        if (popupViewList.size() == 0) {
            doCleanups();
        }
    }

	private void showNotification(final Intent intent,
                                  final Map<String, String> envelop,
                                  final int notificationKey) {
        String message = envelop.get("message");
        // Stored before the builder is made, so a stacked summary counts this message.
        NotificationModel.putNotification(message, new Date());
		// The notification key is the request code, so each notification kept under its own key opens
		// its own message; under a shared key FLAG_UPDATE_CURRENT replaces the extras.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, notificationKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The delete intent always uses request code 1 and the same action, so every notification
        // shares one PendingIntent to KonectNotificationsManageService.
        Intent cancelIntent = new Intent(getApplicationContext(), KonectNotificationsManageService.class);
        cancelIntent.setAction("com.lanvanex.konect.sdk.notification_cancel");
        int requestCode = 1;
		final PendingIntent deleteIntent = PendingIntent.getService(getApplicationContext(), requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notificationBuilder = createNotificationBuilder(message);
        notificationBuilder.setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);

        if ((envelop.get("thumbnailUrl") != null) && !envelop.get("thumbnailUrl").equals("")) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // The icon side is 64 scaled pixels; for example, a scaledDensity of 2.0 gives 128 px.
            final int sideLength = (int) (64 * metrics.scaledDensity);

            // Picasso's into() must be called on the main thread, so the load is posted there.
            Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                public void runSafety() {
                    Picasso.with(getApplicationContext())
                            .load(envelop.get("thumbnailUrl"))
                            .resize(sideLength, sideLength)
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // With a thumbnail, the notification is posted from these
                                    // callbacks, with the bitmap once it arrives.
                                    thumbnailTargets.remove(this);
                                    notificationBuilder.setLargeIcon(bitmap);
                                    notificationManager.notify(notificationKey, notificationBuilder.build());
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    // Picasso keeps only a weak reference to the target, so it is
                                    // held in the static list until a result arrives.
                                    thumbnailTargets.add(this);
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    thumbnailTargets.remove(this);
                                    // If loading fails, the notification is still posted, just
                                    // without a large icon.
                                    notificationManager.notify(notificationKey, notificationBuilder.build());
                                }
                            });
                }
            });
		}
		else {
            notificationManager.notify(notificationKey, notificationBuilder.build());
		}
	}

	private void showPopup(final Intent intent,
                           final Map<String, String> envelop,
                           final int notificationKey) {
        // On Lollipop and later, no popup is shown over the lock screen
        boolean locked = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (locked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
        }
		// The holder joins the shared list before the view is built, so isActive and clearView
		// already see it.
		final PopupViewHolder popupViewHolder = new PopupViewHolder();
        popupViewList.add(popupViewHolder);

	    LayoutInflater layoutInflater = LayoutInflater.from(this);
		// A full-screen system alert window that can show over the lock screen and dismiss a
		// non-secure keyguard.
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
			PixelFormat.TRANSLUCENT
		);
        // Reused while any popup is open; doCleanups resets it.
        if (windowManager == null) {
            windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        }

        Sdk sdk = Sdk.getInstance();
        // The layout and views are looked up by name through Sdk, so the host app can supply the
        // resources.
        int layoutId = sdk.getIdentifier("com_lanvanex_konect_sdk_notification_popup", "layout");

        popupViewHolder.notificationView = layoutInflater.inflate(layoutId, null);
        popupViewHolder.notificationKey = notificationKey;
        // Reached only below Lollipop, since a locked screen returns early above; the popup then
        // gets an opaque black background.
        if (locked) {
            sdk.findViewById(popupViewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup").setBackgroundColor(Color.BLACK);
        }
        final ImageView iconImage = (ImageView) sdk.findViewById(popupViewHolder.notificationView,
                                                                 "com_lanvanex_konect_sdk_notification_popup_icon");
        final String thumbnailUrl = envelop.get("thumbnailUrl");
        if ((thumbnailUrl != null) && !thumbnailUrl.equals("")) {
            sdk.postToMainThread(new ExceptionSafetyRunnable() {
                public void runSafety() {
                    // The configured notification icon is shown until the thumbnail loads.
                    iconImage.setImageResource(Sdk.getInstance().getConfig().getNotificationIcon());
                    Picasso.with(getApplicationContext()).load(thumbnailUrl).into(iconImage);
                }
            });
        }

        TextView name = (TextView) sdk.findViewById(popupViewHolder.notificationView,
                                                    "com_lanvanex_konect_sdk_notification_popup_name");
        name.setText(sdk.getConfig().getNotificationTitle());
        TextView text = (TextView) sdk.findViewById(popupViewHolder.notificationView,
                                                    "com_lanvanex_konect_sdk_notification_popup_text");
        text.setText(envelop.get("message"));

        Button positiveButton = (Button) sdk.findViewById(popupViewHolder.notificationView,
                                                          "com_lanvanex_konect_sdk_popup_button_positive");
        // The tag lets the shared listener find the popup that owns the button.
        positiveButton.setTag(popupViewHolder);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PopupViewHolder tagHolder = (PopupViewHolder) view.getTag();
                if (tagHolder != null) {
                    dismissNotification(tagHolder.notificationKey);
                }
                // The intent is recorded with KonectNotificationsAPI before the activity starts;
                // the close broadcast then removes every popup, not just this one.
                KonectNotificationsAPI.setLaunchIntent(intent);
                startActivity(intent);
	 		    Intent popupCloseIntent = new Intent(ACTION_POPUP_CLOSE);
                LocalBroadcastManager.getInstance(KonectNotificationsPopupService.this).sendBroadcast(popupCloseIntent);
            }
        });

        Button negativeButton = (Button) sdk.findViewById(popupViewHolder.notificationView,
                                                          "com_lanvanex_konect_sdk_popup_button_negative");
        negativeButton.setTag(popupViewHolder);
        // Cancels only this popup's notification and removes only its window.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                    public void runSafety() {
                        PopupViewHolder tagHolder = (PopupViewHolder) view.getTag();
                        if (tagHolder != null) {
                            dismissNotification(tagHolder.notificationKey);
                            removeView(tagHolder);
                        }
                    }
                });
            }
        });

        Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
            public void runSafety() {
                try {
                    // A SecurityException or BadTokenException is swallowed, so the holder stays
                    // in the list without a window; clearView skips such views because they have
                    // no window token.
                    windowManager.addView(popupViewHolder.notificationView, layoutParams);
                } catch (SecurityException | WindowManager.BadTokenException ignored) { }
            }
        });
    }

	@Override
    public void onCreate() {
        super.onCreate();
 		// Balanced by doCleanups, which runs when the popups are closed, or by onDestroy.
 		LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter(ACTION_POPUP_CLOSE));
    }

    /**
     * An IntentService stops once its queued intents are handled, so a popup is often still open
     * when this runs.
     */
    @Override
    public void onDestroy() {
        // The receiver only closes popups, so it stays registered only while one is open.
        if (!isActive()) {
            doCleanups();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The process may have been started just for this intent, so the SDK is initialised first.
        if (!Sdk.isInitialized()) {
            Sdk.getInstance().initialize(getApplicationContext(), getApplication(), null);
        }
        try {
            if (!canProceed(intent)) return;

            JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));

            Map<String, String> envelopMap = new HashMap<String, String>();
	        envelopMap.put("thumbnailUrl", envelop.optString("thumbnail", ""));
	        envelopMap.put("id", envelop.optString("id", ""));
	        envelopMap.put("viewerId", envelop.optString("viewer_id", ""));
	        envelopMap.put("extra", envelop.optString("extra", ""));
	        // message is the only required field: getString throws if it is missing, and the catch
	        // below handles it. Every other field defaults to "".
	        envelopMap.put("message", envelop.getString("message"));
	        envelopMap.put("url", envelop.optString("url", ""));
	        envelopMap.put("mid", envelop.optString("message_id", ""));
	        envelopMap.put("label", envelop.optString("label", ""));
	        envelopMap.put("dialog", envelop.optString("dialog", ""));
			// The full envelope is kept as a string so the launch intent can pass it on unchanged.
			envelopMap.put("envelop", envelop.toString());
			
            boolean isForeground = isForeground();
            // In the foreground nothing is shown; the app only receives the callback below.
            if (!isForeground) {
	            final Intent launchIntent = getLaunchIntent(intent, envelopMap);
	            boolean isPopupSettingEnabled = isPopupSettingEnabled(envelopMap);
                int notificationKey = getNotificationKey();
                // The notification is posted before the popup, and both use the same key so either
                // button can cancel it.
                showNotification(launchIntent, envelopMap, notificationKey);
                if (isPopupSettingEnabled) {
                    acquireWakeLock();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        acquireKeyguardLock();
                    }
                    showPopup(launchIntent, envelopMap, notificationKey);
                }
            }
            // Runs for every accepted intent, shown or not; isBackground is the inverse of the
            // foreground check.
            invokeOnNotificationCallback(intent, envelopMap, !isForeground);
        }
        catch (Throwable e) {
            // Any failure, including a missing message, goes to the SDK's handler instead of
            // crashing the service.
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
    }
}
