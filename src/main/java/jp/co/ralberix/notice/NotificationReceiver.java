/*
 * Turns a broadcast carrying a message and an integer key into a status bar notification with the
 * app's icon and label. The key identifies both the pending intent and the notification.
 */
package jp.co.ralberix.notice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the alarm set by localNotification.sendNotification and posts its notification under
 * PRIMARY_KEY; tapping it opens the Unity activity.
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("MESSAGE");
		// Defaults to 0 when the extra is missing. Because the key is both the request code and
		// the notification id, a repeated key replaces the earlier notification.
		int key = intent.getIntExtra("PRIMARY_KEY", 0);

		Intent activityIntent = new Intent();
		activityIntent.setClassName(context, "com.unity3d.player.UnityPlayerNativeActivity");
		// NEW_TASK is required to start an activity from a receiver's context.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Distinct keys give distinct PendingIntents, since the key is the request code.
		PendingIntent contentIntent = PendingIntent.getActivity(context, key, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Auto-cancel removes the notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(key, builder.build());
	}
}
