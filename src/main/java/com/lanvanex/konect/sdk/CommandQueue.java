package com.lanvanex.konect.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs commands one at a time, in the order requested, on a single worker thread.
 */
class CommandQueue {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "com_lanvanex_konect_sdk_queue");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the command up to maxAttempts times until it completes without throwing, then runs
     * onFinished (when not null) on the worker thread.
     */
    public void request(final CommandBase command, final Runnable onFinished, final int maxAttempts) {
        executor.execute(new ExceptionSafetyRunnable() {
            @Override
            public void runSafety() {
                for (int attempt = 0; attempt < maxAttempts; ++attempt) {
                    try {
                        command.onExecute();
                        break;
                    } catch (Throwable t) {
                        UnexpectedExceptionHandler.handleUnexpectedClientException(t);
                    }
                }
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        });
    }
}
