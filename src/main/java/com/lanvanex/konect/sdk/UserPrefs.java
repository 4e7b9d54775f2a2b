/*
 * Concrete preferences type that Sdk builds from the application context; it adds nothing to its
 * base.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;

class UserPrefs extends UserPrefsBase {

    UserPrefs(Context context) {
        super(context);
    }
}
