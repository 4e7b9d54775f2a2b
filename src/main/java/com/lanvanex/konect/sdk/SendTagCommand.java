/*
 * Sends the given tags to the server through the API client's registerTags when executed.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

class SendTagCommand extends CommandBase {

    private final JSONObject tags;

    public SendTagCommand(JSONObject tags) {
        this.tags = tags;
    }

    @Override
    protected void onExecute() {
        Sdk.getInstance().getApiClient().registerTags(tags);
    }
}
