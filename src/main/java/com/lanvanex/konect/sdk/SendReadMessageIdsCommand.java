package com.lanvanex.konect.sdk;

import java.util.ArrayList;
import java.util.List;

class SendReadMessageIdsCommand extends CommandBase {

    private final List<String> messageIds;

    public SendReadMessageIdsCommand(List<String> messageIds) {
        // A copy, because callers pass a subList view of their own list.
        this.messageIds = new ArrayList<>(messageIds);
    }

    @Override
    protected void onExecute() {
        Sdk.getInstance().getApiClient().sendReadMessageIds(messageIds);
    }
}
