/*
 * Tests XmlConfig's parsing with XML built from a string: config() wraps the app's Resources so
 * that getXml returns a pull parser over "<config>" plus the given elements. A required value that
 * is missing, empty or not exactly true or false makes the constructor throw
 * IllegalStateException. Default-true flags turn off only on an exact false, and opt-in flags turn
 * on only on an exact true.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import example.Device;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** The configuration rules: required values, default-true flags and opt-in flags. */
public class XmlConfigTest extends SdkTestBase {

    /** Builds the config from a resource whose parser reads the given elements. */
    private static XmlConfig config(String elements) {
        // The replacement Resources shares the app's assets, display metrics and configuration, so
        // only getXml differs.
        Resources base = Device.app().getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader("<config>" + elements + "</config>"));
                    // XmlResourceParser extends XmlPullParser, so a dynamic proxy forwards each
                    // call to the plain parser. The proxy answers close with null because
                    // XmlPullParser has no such method.
                    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class},
                            (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(parser, args));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The getXml above ignores its id, so whatever XmlConfig asks for, it gets the test's
        // elements.
        return new XmlConfig(new ContextWrapper(Device.app()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, 1);
    }

    @Test
    public void applicationIdAndIsTestAreRequired() {
        assertThrows(IllegalStateException.class, () -> config("<IsTest>false</IsTest>"));
        assertThrows(IllegalStateException.class, () -> config("<ApplicationId></ApplicationId><IsTest>false</IsTest>"));
        assertThrows(IllegalStateException.class, () -> config("<ApplicationId>game</ApplicationId>"));
        // True with a capital T is rejected, because IsTest must be exactly true or false.
        assertThrows(IllegalStateException.class, () -> config("<ApplicationId>game</ApplicationId><IsTest>True</IsTest>"));
        // The spaces around ApplicationId are trimmed.
        XmlConfig config = config("<ApplicationId> game </ApplicationId><IsTest>true</IsTest>");
        assertEquals("game", config.getAppId());
        assertTrue(config.isTest());
    }

    @Test
    public void defaultTrueFlagsNeedAnExactFalseAndOptInFlagsAnExactTrue() {
        XmlConfig absent = config("<ApplicationId>game</ApplicationId><IsTest>false</IsTest>");
        assertTrue(absent.isEnableDefaultNotificationSettings());
        assertTrue(absent.isOpenLinkInBrowser());
        assertFalse(absent.isEnableNotificationDialog());
        assertFalse(absent.isEnableMessageCenter());
        assertFalse(absent.isEnableMultipleNotification());
        assertFalse(absent.isEnableStackedNotifications());
        // Without the element, the stacked-notification message falls back to this format.
        assertEquals("%d new messages", absent.getMessageForStackedNotifications());

        XmlConfig set = config("<ApplicationId>game</ApplicationId><IsTest>false</IsTest>"
                + "<EnableNotificationDialog>yes</EnableNotificationDialog><EnableMessageCenter>true</EnableMessageCenter>"
                + "<EnableDefaultNotificationSettings>no</EnableDefaultNotificationSettings><OpenLinkInBrowser>false</OpenLinkInBrowser>"
                + "<MessageForStackedNotifications>%d件の新着</MessageForStackedNotifications>");
        // The value yes is not an exact true, so the dialog stays off.
        assertFalse(set.isEnableNotificationDialog());
        assertTrue(set.isEnableMessageCenter());
        // The value no is not an exact false, so the default notification settings stay on.
        assertTrue(set.isEnableDefaultNotificationSettings());
        assertFalse(set.isOpenLinkInBrowser());
        assertEquals("%d件の新着", set.getMessageForStackedNotifications());
    }
}
