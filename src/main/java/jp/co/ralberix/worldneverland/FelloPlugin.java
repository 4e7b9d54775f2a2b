package jp.co.ralberix.worldneverland;

import com.lanvanex.konect.sdk.IKonectNotificationsCallback;
import com.lanvanex.konect.sdk.bridge.FelloBridgeUnityPlugin;

/**
 * The game's bridge to the push SDK; Unity creates it with the name of the GameObject that
 * receives the SDK's callbacks.
 */
public class FelloPlugin extends FelloBridgeUnityPlugin implements IKonectNotificationsCallback {

	private final String messageObjectName;

	public FelloPlugin(String messageObjectName) {
		this.messageObjectName = messageObjectName;
	}

	@Override
	protected IKonectNotificationsCallback getCallback() {
		return this;
	}

	@Override
	protected String getMessageObjectName() {
		return messageObjectName;
	}
}
