package com.lanvanex.konect.sdk;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the messages changed since lastUpdatedAt into the store. With a message id, the callback
 * then gets onLaunchFromMessage for that message once it is stored.
 */
class GetMessagesCommand extends CommandBase {

    private final Date lastUpdatedAt;
    private final String messageId;
    private final INotificationsAsyncCallback callback;

    public GetMessagesCommand(Date lastUpdatedAt) {
        this(lastUpdatedAt, null, null);
    }

    public GetMessagesCommand(Date lastUpdatedAt, String messageId, INotificationsAsyncCallback callback) {
        this.lastUpdatedAt = lastUpdatedAt;
        this.messageId = messageId;
        this.callback = callback;
    }

    @Override
    protected void onExecute() {
        JSONArray messages = Sdk.getInstance().getApiClient().getMessages(lastUpdatedAt);
        if (messages != null) {
            Message.store(messages);
        }
        if (messageId != null && callback != null) {
            Map<String, Object> message = Message.getMessage(messageId);
            if (message != null) {
                callback.onLaunchFromMessage(messageId, (String) message.get("title"), (JSONObject) message.get("extra"));
            }
        }
    }
}
