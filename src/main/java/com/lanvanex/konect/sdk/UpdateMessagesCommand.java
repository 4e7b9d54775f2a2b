package com.lanvanex.konect.sdk;

import java.util.Date;

import org.json.JSONArray;

class UpdateMessagesCommand extends CommandBase {

    private final Date lastUpdatedAt;
    private final INotificationsAsyncCallback callback;

    public UpdateMessagesCommand(Date lastUpdatedAt, INotificationsAsyncCallback callback) {
        this.lastUpdatedAt = lastUpdatedAt;
        this.callback = callback;
    }

    @Override
    protected void onExecute() {
        JSONArray messages = Sdk.getInstance().getApiClient().getMessages(lastUpdatedAt);
        if (messages != null) {
            Message.store(messages);
        }
        if (callback != null) {
            callback.onUpdateMessages();
        }
    }
}
