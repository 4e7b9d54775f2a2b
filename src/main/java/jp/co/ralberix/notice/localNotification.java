/*
 * Schedules and cancels exact wall-clock alarms for Unity that broadcast to a
 * NotificationReceiver, carrying a message and a key. The key is the PendingIntent request code,
 * so it identifies the alarm: cancelLocalNotification must get the same key that sendNotification
 * used in order to find it.
 */
package jp.co.ralberix.notice;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class localNotification {
	public void sendNotification(String message, int time, int key) {
   		
		Log.i("Unity","SendNotificationStart @2015/09/10");
		
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		
		Class<?> cls = null;
		try {
			// If the receiver class cannot be loaded, nothing is scheduled.
			cls = activity.getClassLoader().loadClass(
				"jp.co.ralberix.notice.NotificationReceiver");
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			return;
		}

		Intent intent = new Intent(context, cls);
		intent.putExtra("MESSAGE", message);
		intent.putExtra("PRIMARY_KEY", key);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// time is a delay in seconds from now, e.g. 3600 fires one hour later.
		calendar.add(Calendar.SECOND, time);

		// FLAG_UPDATE_CURRENT with the same key reuses the pending intent with the new extras, so
		// rescheduling a key replaces its alarm.
		PendingIntent contentIntent = PendingIntent.getBroadcast(
				context,
				key,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.setExact(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(),
						contentIntent);
		Log.i("Unity", "set alarm ok @2015/09/10");
    }

	public void cancelLocalNotification(int key) {
		// ログ出力
		Log.i("Unity","cancelLocalNotification @2015/09/10");
		
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		PendingIntent pending = PendingIntent.getBroadcast(
				context,
				key,
				new Intent(context, NotificationReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pending);
	}

}
