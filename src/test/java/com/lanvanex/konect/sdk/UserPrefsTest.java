/*
 * Tests UserPrefs' counters and tag bookkeeping, partly through KonectNotificationsAPI, whose
 * setTag results are read back from the Sdk instance's prefs that resetStatics clears before each
 * test.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import example.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class UserPrefsTest extends SdkTestBase {

    /**
     * Built when JUnit creates the test instance, which is before resetStatics runs.
     */
    private final UserPrefs prefs = new UserPrefs(Device.app());

    /** Date tags are stored as epoch seconds; setting the same date again is no change either. */
    @Test
    public void sameTagValueKeepsSentAndAChangedOneIsSentAgain() {
        KonectNotificationsAPI.initialize(Device.app(), null);
        KonectNotificationsAPI.setTag("level", 12);
        KonectNotificationsAPI.setTag("guild", "Lions");
        KonectNotificationsAPI.setTag("last_login", new Date(1700000000000L));
        Sdk.getInstance().getPrefs().updateTagStatusSent();

        KonectNotificationsAPI.setTag("level", 12);
        KonectNotificationsAPI.setTag("guild", "Lions");
        KonectNotificationsAPI.setTag("last_login", new Date(1700000000000L));
        // Giving unchanged values again, including the same Date as the same epoch seconds, leaves
        // the unsent set empty after updateTagStatusSent.
        assertEquals("{}", Sdk.getInstance().getPrefs().getUnsentTags().toString());

        KonectNotificationsAPI.setTag("level", 13);
        KonectNotificationsAPI.setTag("guild", "12");
        // Only the changed keys come back, in the order they were set, and "12" stays a string,
        // distinct from the number 12.
        assertEquals("{\"level\":13,\"guild\":\"12\"}", Sdk.getInstance().getPrefs().getUnsentTags().toString());
    }

    @Test
    public void registrationIdExpiresAfterTenReads() {
        prefs.setRegistrationId("token-1");
        for (int i = 0; i < 10; ++i) {
            assertEquals("token-1", prefs.getRegistrationIdWithExpiration());
        }
        // The eleventh read gives null, while getRegistrationId still returns the stored token.
        assertNull(prefs.getRegistrationIdWithExpiration());
        assertEquals("token-1", prefs.getRegistrationId());
    }

    @Test
    public void messagesAreRequestedOnEveryTenthLaunch() {
        List<Integer> due = new ArrayList<>();
        for (int launch = 1; launch <= 25; ++launch) {
            if (prefs.needsRequestMessagesWithAutoExpiration()) {
                due.add(launch);
            }
        }
        // Each call counts as one launch: it is due on the first and again every ten calls after,
        // so launches 1, 11 and 21 of 25.
        assertEquals(List.of(1, 11, 21), due);
    }
}
