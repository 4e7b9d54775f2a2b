/*
 * Tests the message center against the test server. updateMessages stores fetched messages and
 * tells Unity; stored and single messages come back as JSON. Marking messages read updates local
 * state and sends the read ids and the unread count to the server, in batches for long lists.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apiserver.NotificationApiServer;
import example.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The message center: updateMessages, the stored messages and markMessagesRead. */
public class MessagesTest extends SdkTestBase {

    /**
     * Builds a server message whose updated_at equals delivered_at, so ordering and incremental
     * fetching both follow the one number given.
     */
    private static JSONObject message(String id, long deliveredAt) throws Exception {
        return new JSONObject().put("message_id", id).put("title", "Title " + id).put("url", "https://example.com/" + id)
                .put("extra", new JSONObject().put("reward", id)).put("delivered_at", deliveredAt).put("updated_at", deliveredAt);
    }

    /**
     * Notes how many Unity messages exist, then waits for exactly the one this update adds and
     * checks it is onUpdateMessages.
     */
    private void updateMessages() {
        int updates = unityMessages().size();
        plugin.updateMessages();
        assertTrue(Device.until(() -> unityMessages().size() > updates));
        assertEquals("Game.onUpdateMessages({})", unityMessages().get(updates));
    }

    @Test
    public void updateMessagesFetchesWhatChangedSinceTheLastUpdate() throws Exception {
        initGame();
        server.addMessage(message("m1", 1000));
        server.addMessage(message("m2", 2000));
        // gone expires at 1600, so only m1 and m2 are expected to be stored.
        server.addMessage(message("gone", 1500).put("expired_at", 1600));
        updateMessages();

        JSONArray stored = new JSONObject(plugin.getStoredMessages()).getJSONArray("messages");
        assertEquals(2, stored.length());
        // Stored messages come newest first: m2 at 2000 precedes m1 at 1000.
        assertEquals("m2", stored.getJSONObject(0).getString("message_id"));
        JSONObject m1 = new JSONObject(plugin.getMessage("m1"));
        assertEquals("Title m1", m1.getString("title"));
        assertEquals("https://example.com/m1", m1.getString("url"));
        // extra comes back as a JSON string rather than an object, so it is parsed a second time.
        assertEquals("m1", new JSONObject(m1.getString("extra")).getString("reward"));
        assertEquals(1000, m1.getLong("delivered_at"));
        assertEquals(0, m1.getInt("read"));
        assertNull(plugin.getMessage("unknown"));
        assertEquals(2, plugin.getUnreadMessageCount());

        // The next update asks only for what changed since the newest stored updated_at.
        server.addMessage(message("older", 500));
        server.addMessage(message("m3", 3000));
        updateMessages();
        // older, at 500, predates the stored 2000 and is never fetched; m3, at 3000, is fetched,
        // raising the unread count from 2 to 3.
        assertNull(plugin.getMessage("older"));
        assertEquals(3, plugin.getUnreadMessageCount());
    }

    @Test
    public void markMessagesReadReportsTheUnreadCountAndTheReadIds() throws Exception {
        initGame();
        for (String id : new String[] {"m1", "m2", "m3"}) {
            server.addMessage(message(id, 1000));
        }
        updateMessages();
        // The ids arrive as a JSON array string.
        plugin.markMessagesRead("[\"m1\",\"m2\"]");
        settle();

        assertEquals(1, plugin.getUnreadMessageCount());
        assertEquals(1, new JSONObject(plugin.getMessage("m1")).getInt("read"));
        // The server receives the remaining unread count, 1 of 3, as a string, plus both read ids
        // in order.
        assertEquals("1", server.getUser(userId()).get("unread_message_count"));
        assertEquals(List.of("m1", "m2"), server.getReadMessageIds(userId()));
        // No unsent read state may remain once the sends settle.
        assertTrue(Message.getUnsentMessages().isEmpty());
    }

    @Test
    public void readIdsAreSentInBatchesOfAHundred() throws Exception {
        initGame();
        JSONArray messages = new JSONArray();
        List<String> ids = new ArrayList<>();
        // 250 messages with distinct delivered_at values are stored directly, bypassing the
        // server.
        for (int i = 0; i < 250; ++i) {
            ids.add("m" + i);
            messages.put(message("m" + i, 1000 + i));
        }
        Message.store(messages);
        List<Integer> batches = new CopyOnWriteArrayList<>();
        // Counts the ids in each message_logs request seen by the server's logger by splitting its
        // text on %2C, the URL-encoded comma.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().contains("/message_logs ")) {
                    batches.add(record.getMessage().split("%2C").length);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(NotificationApiServer.class.getName());
        log.addHandler(handler);
        // Removed in finally, so the handler cannot leak into other tests even when a send fails.
        try {
            KonectNotificationsAPI.markMessagesRead(ids);
            settle();
        } finally {
            log.removeHandler(handler);
        }
        // 250 ids go out in order as batches of 100, 100 and 50, all reach the server, and nothing
        // stays unread.
        assertEquals(List.of(100, 100, 50), batches);
        assertEquals(ids, server.getReadMessageIds(userId()));
        assertTrue(Message.getUnsentMessages().isEmpty());
        assertEquals(0, plugin.getUnreadMessageCount());
    }
}
