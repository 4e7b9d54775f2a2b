/*
 * Logs unexpected client exceptions at error level with their stack trace, without rethrowing
 * them.
 */
package com.lanvanex.konect.sdk;

import android.util.Log;

final class UnexpectedExceptionHandler {

    private UnexpectedExceptionHandler() {
    }

    static void handleUnexpectedClientException(Throwable t) {
        Log.e(SdkConstants.TAG, "unexpected exception", t);
    }
}
