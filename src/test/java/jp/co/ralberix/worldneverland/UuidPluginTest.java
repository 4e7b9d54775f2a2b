/*
 * Tests UuidPlugin's static helpers on a Robolectric device: device ids from the telephony shadow
 * and Build, network state as 1 or 0, a root check whose number tells which check hit first, and a
 * UUID kept both in a file and in shared preferences.
 */
package jp.co.ralberix.worldneverland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerNativeActivity;
import example.Device;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UuidPluginTest {

    private final Context app = Device.app();

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
    }

    @Test
    public void deviceIdentifiersAndNetworkState() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // getIMEI returns the telephony manager's device id.
        assertEquals("356938035643809", UuidPlugin.getIMEI());
        assertEquals(Build.SERIAL, UuidPlugin.getSerialID());

        // Robolectric's default network counts as connected, and marking every network
        // disconnected turns the result to 0.
        assertEquals(1, UuidPlugin.isConnectingToInternet());
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertEquals(0, UuidPlugin.isConnectingToInternet());
    }

    @Test
    public void isRootedReportsTheFirstCheckThatHits() throws Exception {
        // A plain Robolectric device hits no check, which gives 0.
        assertEquals(0, UuidPlugin.isRooted());

        // The "su" candidates other than /data/local/ are relative paths, so a file in the working
        // directory stands for one.
        File su = new File("no.root.detectionsu");
        try {
            su.createNewFile();
            // The su file alone gives 2.
            assertEquals(2, UuidPlugin.isRooted());

            PackageInfo rootApp = new PackageInfo();
            rootApp.packageName = "no.root.detection";
            shadowOf(app.getPackageManager()).installPackage(rootApp);
            // Once the package no.root.detection is installed the result is 1, even with the su
            // file still present, so the package check is reported first.
            assertEquals(1, UuidPlugin.isRooted());
        } finally {
            // The file is deleted in finally so that a file left in the working directory cannot
            // affect later runs.
            su.delete();
        }
    }

    @Test
    public void uuidIsKeptInFileAndPrefsAndTheFileWins() {
        SharedPreferences prefs = app.getSharedPreferences("ralberix_uniq", 0);
        UuidPlugin.setUUID("3f1c2d4e-0000-4000-8000-1234567890ab");
        // setUUID also writes the UUID to the preferences "ralberix_uniq" under the key "uuid".
        assertEquals("3f1c2d4e-0000-4000-8000-1234567890ab", prefs.getString("uuid", null));

        prefs.edit().putString("uuid", "from-prefs").commit();
        // After the preferences are overwritten, getUUID still returns the file's value.
        assertEquals("3f1c2d4e-0000-4000-8000-1234567890ab", UuidPlugin.getUUID());

        UuidPlugin.delUUID();
        assertFalse(prefs.contains("uuid"));
        assertFalse(new File(app.getExternalFilesDir(null), "ralberix_uniq").exists());
        // With neither store holding a value, getUUID gives an empty string.
        assertEquals("", UuidPlugin.getUUID());

        prefs.edit().putString("uuid", "from-prefs").commit();
        // Without the file, the value in the preferences is used.
        assertEquals("from-prefs", UuidPlugin.getUUID());
    }
}
