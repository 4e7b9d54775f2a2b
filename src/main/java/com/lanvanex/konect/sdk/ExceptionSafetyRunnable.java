package com.lanvanex.konect.sdk;

/**
 * A Runnable whose failures are reported instead of thrown.
 */
abstract class ExceptionSafetyRunnable implements Runnable {

    public abstract void runSafety();

    @Override
    public final void run() {
        try {
            runSafety();
        } catch (Throwable t) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(t);
        }
    }
}
