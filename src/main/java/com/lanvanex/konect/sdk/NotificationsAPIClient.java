/*
 * Concrete API client that Sdk instantiates; its empty body adds nothing to
 * NotificationsAPIClientBase.
 */
package com.lanvanex.konect.sdk;

class NotificationsAPIClient extends NotificationsAPIClientBase {
}
