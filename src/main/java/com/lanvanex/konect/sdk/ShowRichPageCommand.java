/*
 * Runs as a queued command: it may start a browser view of the notification's URL, then hands the
 * optional task to the main thread.
 */
package com.lanvanex.konect.sdk;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens the page a notification links to, then posts the launch task to the main thread.
 */
class ShowRichPageCommand extends CommandBase {

    private final String url;
    private final ExceptionSafetyRunnable task;

    public ShowRichPageCommand(String url, ExceptionSafetyRunnable task) {
        this.url = url;
        this.task = task;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onExecute() {
        Sdk sdk = Sdk.getInstance();
        // Opens only when the URL is non-empty and both the XML config and the user preference
        // allow it; either one being false keeps the link closed.
        if (!TextUtils.isEmpty(url) && sdk.getConfig().isOpenLinkInBrowser() && sdk.getPrefs().getOpenLinkInBrowser()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the application context, not an activity, starts it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sdk.getContext().startActivity(intent);
        }
        if (task != null) {
            sdk.postToMainThread(task);
        }
    }
}
