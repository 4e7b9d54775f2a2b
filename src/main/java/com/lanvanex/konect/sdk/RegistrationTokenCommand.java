/*
 * Fetches the current push token and, when it differs from the one stored, registers it with the
 * server and saves it.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

class RegistrationTokenCommand extends CommandBase {

    private static final String TAG = "PushSdk";

    private final Context context;

    public RegistrationTokenCommand(Context context) {
        this.context = context;
    }

    @Override
    protected void onExecute() {
        // トークンを取得し、変更があれば登録する
        try {
            // Holding a lock on this constant string keeps two runs in the process from
            // interleaving the fetch, compare, register and save steps.
            synchronized (TAG) {
                String token = InstanceID.getInstance(context).getToken(SdkConstants.SENDER_ID, "GCM", null);

                UserPrefs prefs = Sdk.getInstance().getPrefs();
                String prevToken = prefs.getRegistrationId();
                // A null, empty or unchanged token is ignored; registerAccount handles its own
                // errors, so the new token is saved here whatever the server replied.
                if (token != null && !token.equals("") && !token.equals(prevToken)) {
                    boolean enabled = prefs.isNotificationsEnabled();
                    Sdk.getInstance().getApiClient().registerAccount(token, enabled, true);
                    prefs.setRegistrationId(token);
                }
            }
        } catch (Exception e) {
            // Only Exception is caught; the failure is logged at debug level and the stored token
            // is left as it was.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
