/*
 * A command that registers the account through the shared API client, passing its registration id
 * and enabled flag plus a fixed false third argument.
 */
package com.lanvanex.konect.sdk;

class SaveAccountCommand extends CommandBase {

    private final String registrationId;
    private final boolean enabled;

    public SaveAccountCommand(String registrationId, boolean enabled) {
        this.registrationId = registrationId;
        this.enabled = enabled;
    }

    @Override
    protected void onExecute() {
        Sdk.getInstance().getApiClient().registerAccount(registrationId, enabled, false);
    }
}
