/*
 * Keeps the message center as a single JSON string in the SDK's preferences: each method loads the
 * whole array, reads or changes it, and writes it back. All non-trivial methods are static
 * synchronized on the class, so one load-modify-save cannot interleave with another. Read state
 * moves in three steps: markMessagesRead sets read_at with sent false, getUnsentMessages lists
 * those entries, and markMessagesSent sets sent true; store carries both fields over when the
 * server's copy replaces an entry. Maps handed out turn second counts into Date values.
 */
package com.lanvanex.konect.sdk;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message center's store: the server's messages as a JSON array in the SDK's preferences, each
 * with the local read_at (unix seconds) and sent flag added. Times from the server are unix
 * seconds.
 */
final class Message {

    /**
     * Preference key holding the whole array as one string.
     */
    private static final String KEY = "messages";

    private Message() {
    }

    private static JSONArray load() {
        try {
            // An empty preference reads as "[]", an empty array.
            return new JSONArray(Sdk.getInstance().getPrefs().getPref().getString(KEY, "[]"));
        } catch (JSONException e) {
            // An unparsable stored string reads as empty, and the next save overwrites it.
            return new JSONArray();
        }
    }

    private static void save(JSONArray messages) {
        SharedPreferences.Editor editor = Sdk.getInstance().getPrefs().getPref().edit();
        editor.putString(KEY, messages.toString());
        // SharedPreferences.apply updates the in-memory preferences at once and writes to disk in
        // the background, so the next load sees the change.
        editor.apply();
    }

    private static boolean isActive(JSONObject message) {
        // expired_at is in seconds, so it is scaled to milliseconds: expired_at 1000 becomes
        // 1,000,000 ms. A message without it never expires.
        return !message.has("expired_at") || message.optLong("expired_at") * 1000 > System.currentTimeMillis();
    }

    private static Map<String, Object> toMap(JSONObject message) {
        Map<String, Object> map = new HashMap<>();
        map.put("message_id", message.optString("message_id"));
        map.put("title", message.optString("title"));
        map.put("url", message.optString("url"));
        map.put("extra", message.optJSONObject("extra"));
        // A missing delivered_at reads as 0 and becomes the 1970 epoch.
        map.put("delivered_at", new Date(message.optLong("delivered_at") * 1000));
        // read_at is added only when present; its absence is how getActiveUnreadMessages tells
        // unread messages.
        if (message.has("read_at")) {
            map.put("read_at", new Date(message.optLong("read_at") * 1000));
        }
        return map;
    }

    /**
     * Adds the fetched messages, replacing stored ones with the same id but keeping their local
     * read state.
     */
    static synchronized void store(JSONArray fetched) {
        JSONArray messages = load();
        try {
            for (int i = 0; i < fetched.length(); ++i) {
                JSONObject message = fetched.getJSONObject(i);
                int index = indexOf(messages, message.getString("message_id"));
                if (index < 0) {
                    messages.put(message);
                    continue;
                }
                JSONObject stored = messages.getJSONObject(index);
                // The server's copy replaces the stored one; read_at and sent are copied over only
                // when the stored copy had been read.
                if (stored.has("read_at")) {
                    message.put("read_at", stored.get("read_at"));
                    message.put("sent", stored.optBoolean("sent"));
                }
                messages.put(index, message);
            }
        } catch (JSONException e) {
            // An entry without message_id ends the loop here, but entries handled before it are
            // still saved below.
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
        save(messages);
    }

    private static int indexOf(JSONArray messages, String messageId) {
        for (int i = 0; i < messages.length(); ++i) {
            if (messageId.equals(messages.optJSONObject(i).optString("message_id"))) {
                return i;
            }
        }
        return -1;
    }

    static synchronized Map<String, Object> getMessage(String messageId) {
        JSONArray messages = load();
        int index = indexOf(messages, messageId);
        return index < 0 ? null : toMap(messages.optJSONObject(index));
    }

    /**
     * The active messages, newest delivery first; a limit of 0 or less returns all of them.
     */
    static synchronized List<Map<String, Object>> getActiveMessages(int limit) {
        JSONArray messages = load();
        List<JSONObject> active = new ArrayList<>();
        for (int i = 0; i < messages.length(); ++i) {
            if (isActive(messages.optJSONObject(i))) {
                active.add(messages.optJSONObject(i));
            }
        }
        // Sorts by delivered_at descending: one a minute old comes before one an hour old.
        Collections.sort(active, (a, b) -> Long.compare(b.optLong("delivered_at"), a.optLong("delivered_at")));
        List<Map<String, Object>> result = new ArrayList<>();
        for (JSONObject message : active) {
            // A limit of 2 with 5 active messages returns the 2 newest.
            if (limit > 0 && result.size() >= limit) {
                break;
            }
            result.add(toMap(message));
        }
        return result;
    }

    static synchronized List<Map<String, Object>> getActiveUnreadMessages() {
        List<Map<String, Object>> unread = new ArrayList<>();
        for (Map<String, Object> message : getActiveMessages(0)) {
            if (!message.containsKey("read_at")) {
                unread.add(message);
            }
        }
        return unread;
    }

    /**
     * The newest updated_at of the stored messages, or null when none is stored.
     */
    static synchronized Date getLastUpdatedAt() {
        JSONArray messages = load();
        long last = -1;
        for (int i = 0; i < messages.length(); ++i) {
            // Entries without updated_at count as -1 and are ignored; if all lack it, the result
            // is null.
            last = Math.max(last, messages.optJSONObject(i).optLong("updated_at", -1));
        }
        return last < 0 ? null : new Date(last * 1000);
    }

    static synchronized void markMessagesRead(List<String> messageIds) {
        JSONArray messages = load();
        // Unix seconds, matching the server's times.
        long now = System.currentTimeMillis() / 1000;
        try {
            for (String messageId : messageIds) {
                int index = indexOf(messages, messageId);
                // An already-read message keeps its first read_at and sent flag.
                if (index >= 0 && !messages.getJSONObject(index).has("read_at")) {
                    messages.getJSONObject(index).put("read_at", now).put("sent", false);
                }
            }
        } catch (JSONException e) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
        save(messages);
    }

    /**
     * The read messages whose read state has not reached the server yet.
     */
    static synchronized List<Map<String, Object>> getUnsentMessages() {
        JSONArray messages = load();
        List<Map<String, Object>> unsent = new ArrayList<>();
        for (int i = 0; i < messages.length(); ++i) {
            JSONObject message = messages.optJSONObject(i);
            if (message.has("read_at") && !message.optBoolean("sent")) {
                unsent.add(toMap(message));
            }
        }
        return unsent;
    }

    static synchronized void markMessagesSent(List<String> messageIds) {
        JSONArray messages = load();
        try {
            for (String messageId : messageIds) {
                int index = indexOf(messages, messageId);
                // Ids not in the store are skipped.
                if (index >= 0) {
                    messages.getJSONObject(index).put("sent", true);
                }
            }
        } catch (JSONException e) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
        save(messages);
    }
}
