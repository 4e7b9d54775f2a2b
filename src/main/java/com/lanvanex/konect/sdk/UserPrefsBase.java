/*
 * Keeps the SDK's persistent per-user state in one private SharedPreferences file: the user id,
 * the push token and its registered copy, notification settings, counters, and a tag list. Tags
 * are stored as one JSON array string whose entries hold a name, a value and a sent flag. setTag
 * adds or changes entries and clears their flag, getUnsentTags collects the pending ones, and
 * updateTagStatusSent sets the flag on all of them. Writes use apply(), which updates the
 * in-memory values at once and persists in the background.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserPrefsBase {

    public static final String PREFIX = "com_lanvanex_konect_sdk_push";

    /**
     * Package-visible and replaceable through setPref, so every accessor reads whatever instance
     * is current.
     */
    SharedPreferences pref;

    UserPrefsBase(Context context) {
        this.pref = context.getSharedPreferences(PREFIX,Context.MODE_PRIVATE);
    }

    /**
     * Updates the entry with this name in place, or appends a new one. Only a changed value resets
     * "sent" to false, so re-setting an equal value does not trigger another upload.
     */
    private JSONArray updateTags(JSONArray tags, String name, Object value) {
        boolean found = false;
        try {
            for (int i = 0; i < tags.length(); ++i) {
                JSONObject obj = tags.getJSONObject(i);
                String curName = (String)obj.get("name");
                Object curValue = obj.get("value");

                boolean sameName = name.equals(curName);
                // Stored numbers come back as Integer where they fit, so a long compares by value.
                boolean sameValue = value.equals(curValue) || value instanceof Number && curValue instanceof Number
                        && ((Number) value).longValue() == ((Number) curValue).longValue();

                if (sameName) {
                    found = true;
                }

                if (sameName) {
                    if (!sameValue) {
                        obj.put("value", value);
                        obj.put("sent", false);
                    }
                }

                // Writes the possibly modified object back at its own index; the array's length is
                // unchanged.
                tags.put(i, obj);
            }
            // Example: with [{"name":"a","value":1,"sent":true}], setting "a" to 2 changes the
            // value and clears sent, setting "a" to 1L changes nothing, and setting "b" appends
            // {"name":"b","value":...,"sent":false}.
            if (!found) {
                JSONObject obj = new JSONObject();
                obj.put("name", name);
                obj.put("value", value);
                obj.put("sent", false);
                tags.put(obj);
            }
        } catch (JSONException e) {

        }
        // A JSONException part way through returns the array with whatever changes were made
        // before it.
        return tags;
    }

    public String getLocalNotificationEnvelop() {
        return getPref().getString("envelop", "");
    }

    public int getNotificationAutoIncrementedKey() {
        SharedPreferences pref = getPref();

        // Returns the stored key and saves the next one, starting from 0: calls return 0, 1, 2 and
        // so on.
        int notificationKey = pref.getInt("notificationAutoIncrementedKey", 0);
        // An int cannot exceed MAX_VALUE, so this fires only when MAX_VALUE itself is stored; that
        // call returns 0 and stores 1, which keeps the "+1" below from overflowing.
        if (notificationKey >= Integer.MAX_VALUE) {
            notificationKey = 0;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("notificationAutoIncrementedKey", (notificationKey+1));
        editor.apply();

        return notificationKey;
    }

    public String getNotificationScheduleId() {
        return getPref().getString("notificationScheduleId", "");
    }

    /**
     * 通知を開く際にブラウザ経由で次の画面を開くかの設定値を取得
     *
     * @return true:開く false:開かない
     * @deprecated
     */
    @Deprecated
    public boolean getOpenLinkInBrowser() {
        return getPref().getBoolean("openLinkInBrowser", true);
    }

    public SharedPreferences getPref() {
        return pref;
    }

    public String getRegisteredRegistrationId() {
        return getPref().getString("registeredRegistrationId", "");
    }

    public String getRegistrationId() {
        return getPref().getString("registrationId", "");
    }

    /**
     * Returns the token only while its countdown lasts. setRegistrationId sets it to 10, so the
     * next 10 calls return the token (storing 9 down to 0) and the 11th returns null until the
     * token is set again.
     */
    public String getRegistrationIdWithExpiration() {
        SharedPreferences pref = getPref();

        int remainCount = pref.getInt("registrationIdTTL", 0);

        // 期限を1つ進める
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("registrationIdTTL", Math.max(0, remainCount-1));
        editor.apply();

        // 期限が残っていればregistrationIdを返す
        if (remainCount>0){
            return getRegistrationId();
        }
        return null;
    }

    public int getUnreadCount() {
        return getPref().getInt("unreadCount", 0);
    }

    /**
     * Builds a name-to-value object from entries not yet marked sent; if two entries share a name,
     * the later one wins, and a parse error returns what was collected so far.
     */
    public JSONObject getUnsentTags() {
        SharedPreferences pref = getPref();
        JSONObject unsentTagObjects = new JSONObject();
        String tagsStr = pref.getString("tags", "[]");
        try {
            JSONArray tags = new JSONArray(tagsStr);
            for (int i = 0; i < tags.length(); ++i) {
                JSONObject obj = tags.getJSONObject(i);
                boolean sent = obj.getBoolean("sent");
                if (!sent) {
                    String name = (String)obj.get("name");
                    Object value =obj.get("value");
                    unsentTagObjects.put(name, value);
                }
            }
        } catch (JSONException e) {

        }
        return unsentTagObjects;
    }

    public String getUserId() {
        SharedPreferences pref = getPref();
        // A random UUID is created on the first call and reused afterwards; apply() updates memory
        // at once, so the read below sees the new id.
        if (!pref.contains("userId")) {
            String id = UUID.randomUUID().toString();
            // generate
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("userId", id);
            editor.apply();
        }
        return pref.getString("userId", null);
    }

    public boolean isDefaultNotificationsEnabled() {
        // Falls back to the SDK config's default when no explicit default has been saved.
        return getPref().getBoolean("defaultNotificationsEnabled", Sdk.getInstance().getConfig().isEnableDefaultNotificationSettings());
    }

    public boolean isNotificationsEnabled() {
        // Resolution order: the saved per-user flag, then the saved default, then the config
        // default.
        return getPref().getBoolean("notificationsEnabled", isDefaultNotificationsEnabled());
    }

    /**
     * Returns true on the first call and then on every tenth call: the counter starts at 0,
     * reaches 0 on the first call and is reset to 10, so calls 1, 11, 21 and so on return true.
     */
    public boolean needsRequestMessagesWithAutoExpiration() {
        boolean result = false;
        SharedPreferences pref = getPref();

        int remainCount = pref.getInt("requestMessagesTTL", 0);
        remainCount = Math.max(0, remainCount-1);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("requestMessagesTTL", remainCount);
        editor.apply();

        // The second put replaces the 0 written above before it is persisted, so the stored value
        // becomes 10.
        if (remainCount<=0) {
            editor.putInt("requestMessagesTTL", 10); // 10回に1回実行
            editor.apply();
            result = true;
        }

        return result;
    }

    public void setDefaultNotificationsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean("defaultNotificationsEnabled", enabled);
        editor.apply();
    }

    public void setLocalNotificationEnvelop(String envelop) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("envelop", envelop);
        editor.apply();
    }

    public void setNotificationScheduleId(String scheduleId) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("notificationScheduleId", scheduleId);
        editor.apply();
    }

    public void setNotificationsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean("notificationsEnabled", enabled);
        editor.apply();
    }

    /**
     * 通知を開く際にブラウザ経由で次の画面を開くかの設定値を保存
     *
     * @param openLinkInBrowser true:開く false:開かない
     * @deprecated
     */
    @Deprecated
    public void setOpenLinkInBrowser(boolean openLinkInBrowser) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean("openLinkInBrowser", openLinkInBrowser);
        editor.apply();
    }

    public void setPref(SharedPreferences pref) {
        this.pref = pref;
    }

    public void setRegisteredRegistrationId(String id) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("registeredRegistrationId", id);
        editor.apply();
    }

    public void setRegistrationId(String id) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("registrationId", id);
        // Saving a token always restarts its countdown, which controls
        // getRegistrationIdWithExpiration.
        editor.putInt("registrationIdTTL", 10); // 10回後にregistrationIdの有効期限切れ

        editor.apply();
    }

    /**
     * Reads, changes and rewrites the whole tag array; a corrupt stored string leaves the tags
     * unchanged and only prints the error.
     */
    public void setTag(String key, Object value) {
        SharedPreferences pref = getPref();
        String tagsStr = pref.getString("tags", "[]");
        try {
            JSONArray tags = new JSONArray(tagsStr);
            tags = updateTags(tags, key, value);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("tags", tags.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUnreadCount(int unreadCount) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putInt("unreadCount", unreadCount);
        editor.apply();
    }

    public void setUserId(String id) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("userId", id);
        editor.apply();
    }

    /**
     * Marks every stored tag as sent, including any added after the last upload was built.
     */
    public void updateTagStatusSent() {
        SharedPreferences pref = getPref();
        try {
            String tagsStr = pref.getString("tags", "[]");
            JSONArray tags = new JSONArray(tagsStr);
            for (int i = 0; i < tags.length(); ++i) {
                JSONObject obj = tags.getJSONObject(i);
                obj.put("sent", true);
                tags.put(i, obj);
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("tags", tags.toString());
            editor.apply();
        } catch (JSONException e) {

        }
    }
}
