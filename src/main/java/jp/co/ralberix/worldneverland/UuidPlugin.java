/*
 * Static helpers called from Unity, each reaching Android through UnityPlayer.currentActivity:
 * device identifiers, network and root checks that return int codes, and one stored UUID. The UUID
 * is kept under the PREFS_NAME name in two places, the shared preferences key "uuid" and a file in
 * the external files directory. setUUID writes both, getUUID tries the file and then preferences,
 * and delUUID clears both.
 */
package jp.co.ralberix.worldneverland;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UuidPlugin {

	/**
	 * Names both the preferences file and the external file; changing it strands UUIDs that are
	 * already stored.
	 */
	private static String PREFS_NAME = "ralberix_uniq";

	public static String getSerialID() {
		return Build.SERIAL;
	}

	public static String getIMEI() {
		Activity activity = UnityPlayer.currentActivity;
		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getDeviceId();
	}

	/**
	 * Returns 1 once any reported network is CONNECTED, else 0, including when the service or its
	 * list is null.
	 */
	public static int isConnectingToInternet() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return 1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * The first hit decides the code: 1 for an installed package, 2 for su, 3 for sx, 4 for the
	 * apk, else 0.
	 */
	public static int isRooted() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		/*----   Root(su)   ----*/
		for (String packageName : new String[] { "no.root.detection" }) {
			PackageManager packageManager = context.getPackageManager();
			try {
				packageManager.getApplicationInfo(packageName, 0);
				return 1;
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
		}		
		/*----   Root(su)   ----*/
		for (String pathdir : new String[] {
											"no.root.detection",
											"no.root.detection",
											"no.root.detection",
											"no.root.detection",
											"no.root.detection",
											"no.root.detection",
											"no.root.detection",
											"/data/local/"
										}
			) {
			// Directory and name are joined without a separator, so "/data/local/" gives
			// "/data/local/su".
			if (new File(pathdir + "su").exists())
				return 2;
			if (new File(pathdir + "sx").exists())
				return 3;
		}
		try {
			if (new File("/system/app/ruperuu9ser.apk").exists())
				return 4;
		} catch (Exception e) {
		}
		return 0;
	}

	public static String getUUID() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		try {
			File file = new File(context.getExternalFilesDir(null), PREFS_NAME);

			// A single read takes up to 64 bytes, so a 36-character UUID fits; a missing or empty
			// file falls through to preferences, which give "" if nothing was ever set.
			FileInputStream fileIS = new FileInputStream(file);
			byte[] buf = new byte[64];
			int len = fileIS.read(buf);
			fileIS.close();
			if (len > 0)
				return new String(buf, 0, len);
		} catch (IOException e) {
		}

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString("uuid", "");
	}

	public static void setUUID(String uuid) {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("uuid", uuid);
		editor.commit();

		// A failed file write is silently ignored, leaving the preferences copy for getUUID to
		// fall back to.
		try {
			File file = new File(context.getExternalFilesDir(null), PREFS_NAME);
			FileOutputStream fileOS = new FileOutputStream(file);
			fileOS.write(uuid.getBytes());
			fileOS.close();
		} catch (IOException e) {
			;
		}
	}

	/**
	 * Removes what setUUID stored, in preferences and in the file.
	 */
	public static void delUUID() {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

		SharedPreferences.Editor editor = settings.edit();
		editor.remove("uuid");
		editor.commit();

		// The result of delete is ignored, so an absent file is not an error.
		new File(context.getExternalFilesDir(null), PREFS_NAME).delete();
	}
}
