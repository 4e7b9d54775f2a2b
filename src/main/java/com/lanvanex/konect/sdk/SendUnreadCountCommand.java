/*
 * A command that re-registers the account with the given unread count. It reads the
 * notifications-enabled preference when it executes, not when it is built.
 */
package com.lanvanex.konect.sdk;

class SendUnreadCountCommand extends CommandBase {

    private final String registrationId;
    private final int unreadCount;

    public SendUnreadCountCommand(String registrationId, int unreadCount) {
        this.registrationId = registrationId;
        this.unreadCount = unreadCount;
    }

    @Override
    protected void onExecute() {
        boolean enabled = Sdk.getInstance().getPrefs().isNotificationsEnabled();
        Sdk.getInstance().getApiClient().registerAccount(registrationId, enabled, unreadCount);
    }
}
