/*
 * Drives a full game through SdkTestBase. Tags set from Unity wait in the prefs' unsent set until
 * one PUT carries all three and clears that set, and a later change goes out through
 * flushUnsentTags.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;

import example.Device;


import org.json.JSONObject;
import org.junit.Test;

/** Tags from Unity: stored, then sent by TagController's timer that the launch handling starts. */
public class TagTest extends SdkTestBase {

    @Test
    public void tagsAreSentByTheLaunchTimerAndMarkedSent() throws Exception {
        initGame();
        plugin.setTag("level", 12);
        plugin.setTag("last_login", 1700000000L);
        plugin.setTag("guild", "Lions");
        assertEquals(3, Sdk.getInstance().getPrefs().getUnsentTags().length());
        assertEquals(0, requests("PUT /users/{id}/tags"));

        // Five seconds of idle device time lets the timer fire, and settle then waits for the
        // queued send to run.
        Device.idleFor(5000);
        settle();
        JSONObject tags = server.getTags(userId());
        assertEquals(12, tags.getInt("level"));
        assertEquals(1700000000L, tags.getLong("last_login"));
        assertEquals("Lions", tags.getString("guild"));
        assertEquals(1, requests("PUT /users/{id}/tags"));
        assertEquals(0, Sdk.getInstance().getPrefs().getUnsentTags().length());

        // flushUnsentTags sends at once, and only when something is unsent.
        plugin.setTag("level", 13);
        KonectNotificationsAPI.flushUnsentTags();
        settle();
        // Nothing is unsent now, so this flush adds no request and the count stays at two.
        KonectNotificationsAPI.flushUnsentTags();
        settle();
        assertEquals(13, server.getTags(userId()).getInt("level"));
        assertEquals(2, requests("PUT /users/{id}/tags"));
    }
}
