/*
 * Reads settings from an Android XML resource and turns them into a typed configuration object.
 * The resource-based constructor calls loadConfig, which walks the parser's events and stores each
 * text value under the most recently seen tag name. It then checks the two required keys and fills
 * the other fields, using defaults when a key is absent or empty. Lombok adds accessors, equality,
 * a builder and an all-arguments constructor.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Data
@Builder
@AllArgsConstructor
class XmlConfig
{
	private final String appId;

	private boolean test;

	private String notificationLaunchActivityPackage;

	private String notificationLaunchActivityName;

	private String notificationTitle;

	private int notificationIcon;

	private boolean enableNotificationDialog;

	private boolean enableMessageCenter;

	private boolean enableDefaultNotificationSettings;

	private boolean enableMultipleNotification;

	private boolean openLinkInBrowser;

	private boolean enableStackedNotifications;

	private String messageForStackedNotifications;

	public XmlConfig(final Context context, final int resourceId)
	{
		final Map<String, String> map = loadConfig(context, resourceId);
		appId = map.get("ApplicationId");
		// A missing or empty ApplicationId stops construction, which also covers the case where
		// loadConfig returned an empty map after a parse failure.
		if (appId == null || appId.equals(""))
			throw new IllegalStateException("アプリケーションIDが設定されていません");

		final String isTest = map.get("IsTest");
		// IsTest must be exactly "true" or "false"; values such as "TRUE" or "yes" are rejected.
		if (isTest == null || isTest.equals("") || !isTest.equals("true") && !isTest.equals("false"))
			throw new IllegalStateException("isTestフラグが設定されていません");
		test = isTest.equals("true");

		notificationLaunchActivityPackage = map.get("NotificationLaunchActivityPackage");
		notificationLaunchActivityName = map.get("NotificationLaunchActivityName");
		notificationTitle = map.get("NotificationTitle");
		final String _icon = map.get("NotificationIcon");
		// An absent or empty name gives 0; otherwise the name is looked up as a drawable through
		// Sdk.getInstance().
		notificationIcon = _icon != null && !_icon.equals("") ? Sdk.getInstance().getIdentifier(_icon, "drawable") : 0;
		final String _enableNotificationDialog = map.get("EnableNotificationDialog");
		// Opt-in flag: only the exact string "true" enables it, and an absent key, an empty value
		// or "True" all give false.
		enableNotificationDialog =
				_enableNotificationDialog != null && !_enableNotificationDialog.equals("") && _enableNotificationDialog.equals("true");
		final String _enableMessageCenter = map.get("EnableMessageCenter");
		enableMessageCenter = _enableMessageCenter != null && !_enableMessageCenter.equals("") && _enableMessageCenter.equals("true");
		final String _enableDefaultNotificationSettings = map.get("EnableDefaultNotificationSettings");
		// Opt-out flag: only the exact string "false" disables it, so an absent key or "no" leaves
		// it true.
		enableDefaultNotificationSettings = _enableDefaultNotificationSettings == null || _enableDefaultNotificationSettings.equals("")
				|| !_enableDefaultNotificationSettings.equals("false");
		final String _enableMultipleNotification = map.get("EnableMultipleNotification");
		enableMultipleNotification =
				_enableMultipleNotification != null && !_enableMultipleNotification.equals("") && _enableMultipleNotification.equals("true");
		final String _openLinkInBrowser = map.get("OpenLinkInBrowser");
		// Same opt-out rule as above: anything but "false" keeps links opening in the browser.
		openLinkInBrowser = _openLinkInBrowser == null || _openLinkInBrowser.equals("") || !_openLinkInBrowser.equals("false");

		final String _enableStackedNotifications = map.get("EnableStackedNotifications");
		enableStackedNotifications = _enableStackedNotifications != null && !_enableStackedNotifications.equals("")
				&& _enableStackedNotifications.equals("true");
		messageForStackedNotifications = map.get("MessageForStackedNotifications");
		// Both null and empty values fall back to the built-in text with its %d placeholder.
		if (TextUtils.isEmpty(messageForStackedNotifications))
		{
			messageForStackedNotifications = "%d new messages";
		}
	}

	// Maps each tag name to the trimmed text it contains.
	private Map<String, String> loadConfig(final Context context, final int resourceId)
	{
		final Map<String, String> map = new HashMap<String, String>();
		XmlResourceParser xmlResourceParser = null;
		try
		{
			xmlResourceParser = context.getResources().getXml(resourceId);
			int eventType = xmlResourceParser.getEventType();
			String targetTagBuffer = "";
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						// The buffer also takes the closing tag's name, so a tag that appears
						// twice keeps only the text of its last occurrence.
						targetTagBuffer = xmlResourceParser.getName();
						break;
					case XmlPullParser.TEXT:
						// The arguments are the two-character literal sequences backslash-r and
						// backslash-n, not line breaks, so text typed as "a\nb" becomes "ab"
						// before trim strips real whitespace.
						map.put(targetTagBuffer, xmlResourceParser.getText().replace("\\r", "").replace("\\n", "").trim());
						break;
					case XmlPullParser.END_TAG:
						targetTagBuffer = xmlResourceParser.getName();
						break;
				}
				eventType = xmlResourceParser.next();
			}
		}
		catch (Resources.NotFoundException | XmlPullParserException | IOException exception)
		{
			// Failures are swallowed and the map collected so far is still returned.
			exception.printStackTrace();
		}
		finally
		{
			// The parser stays null if getXml throws, so close is only called on one that was
			// opened.
			if (xmlResourceParser != null)
				xmlResourceParser.close();
		}
		return map;
	}

	public boolean canEqual(final Object other)
	{
		// Lombok's generated equals calls this so that only XmlConfig instances can compare equal.
		return other instanceof XmlConfig;
	}
}
