package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of every notification's launch intent: keeps the intent for the SDK, starts the app's
 * launch activity and finishes. It shows nothing.
 */
public class AppLauncherActivity extends Activity {

    private static Intent intentLaunchBy;

    public static Intent getIntentLaunchBy() {
        return intentLaunchBy;
    }

    public static void setIntentLaunchBy(Intent intent) {
        intentLaunchBy = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIntentLaunchBy(getIntent());
        KonectNotificationsAPI.setLaunchIntent(getIntent());

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }
}
