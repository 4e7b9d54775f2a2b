package com.lanvanex.konect.sdk;

import java.util.Date;

/**
 * Fetches and stores the messages like GetMessagesCommand, then tells the callback.
 */
class UpdateMessagesCommand extends GetMessagesCommand {

    private final INotificationsAsyncCallback callback;

    public UpdateMessagesCommand(Date lastUpdatedAt, INotificationsAsyncCallback callback) {
        super(lastUpdatedAt);
        this.callback = callback;
    }

    @Override
    protected void onExecute() {
        super.onExecute();
        if (callback != null) {
            callback.onUpdateMessages();
        }
    }
}
