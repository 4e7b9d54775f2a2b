/*
 * Talks to the notification server over HTTP: fetching a user's messages, registering the push
 * token and settings, uploading tags, posting logs and reporting read messages. Each method builds
 * its URL from the scheme, host and port in SdkConstants, usually with the user id from the stored
 * preferences. Each sends form fields for the app id, the OS code "1" and the package name, and
 * makes the call synchronously with the shared client. On success, the registration, tag and
 * read-message calls write their outcome back to the preferences or to Message. Any Throwable is
 * caught and passed to UnexpectedExceptionHandler, so none of these methods throws to its caller.
 */
package com.lanvanex.konect.sdk;

import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class NotificationsAPIClientBase {

    /**
     * One client is used for every request so they share its connection pool; all methods reach it
     * through getClient, which is not final, so a subclass overriding it changes the client for
     * all of them.
     */
    private final OkHttpClient client = new OkHttpClient();

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Returns the parsed JSON array from GET users/{id}/messages, or null when the status is not
     * 2xx or anything fails along the way.
     */
    public final JSONArray getMessages(Date lastUpdatedAt) {
        JSONArray response = null;
        try {
            String id = Sdk.getInstance().getPrefs().getUserId();
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(id)
                    .addPathSegment("messages")
                    .addQueryParameter("app_id", Sdk.getInstance().getConfig().getAppId())
                    .addQueryParameter("os", "1")
                    .addQueryParameter("package_id", Sdk.getInstance().getContext().getPackageName());
            if (lastUpdatedAt != null) {
                // The server expects whole seconds: a Date of 1500000000123 ms is sent as
                // "1500000000"; with a null date the parameter is omitted.
                urlBuilder.addQueryParameter("last_updated_at", String.valueOf(lastUpdatedAt.getTime() / 1000));
            }
            String url = urlBuilder.build().toString();

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response okResponse = getClient().newCall(request).execute();
            if (okResponse.isSuccessful()) {
                // string() reads the whole body, so it must happen before the close below.
                String responseStr = okResponse.body().string();
                response = new JSONArray(responseStr);
            }
            // Closing on both the success and non-success paths releases the connection back to
            // the client's pool.
            okResponse.body().close();
        } catch (Throwable e) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }

        return response;
    }

    /**
     * Registers the push token and notification settings with PUT users/{id}, including the unread
     * count. On success it stores the enabled flag and the token in the preferences.
     */
    public final void registerAccount(final String registrationId, boolean notificationsEnabled, int unreadMessageCount) {
        try {
            String id = Sdk.getInstance().getPrefs().getUserId();
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(id)
                    .build()
                    .toString();

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1") // OS 名を指定
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("notifications_id", registrationId)
                    .add("notifications_enabled", (notificationsEnabled ? "1" : "0"))
                    .add("unread_message_count", String.valueOf(unreadMessageCount));

            // AdvertisingId が取得できる場合を追加
            try {
                // The advertising-id lookup can fail on its own; any Throwable here only drops the
                // two ad fields, and the registration is still sent.
                AdvertisingIdClient.Info advertiseInfo = AdvertisingIdClient.getAdvertisingIdInfo(Sdk.getInstance().getContext());
                builder.add("ad_tracking_id", advertiseInfo.getId())
                        .add("ad_tracking_id_limited", (advertiseInfo.isLimitAdTrackingEnabled() ? "1" : "0"));
            } catch (Throwable ignored) {}

            RequestBody postBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .put(postBody)
                    .build();

            Response response = getClient()
                    .newCall(request)
                    .execute();
            // The body is closed before the status check; isSuccessful reads only the status code,
            // so it is still valid afterwards.
            response.body().close();

            if (response.isSuccessful()) {
                // store
                UserPrefs prefs = Sdk.getInstance().getPrefs();
                prefs.setNotificationsEnabled(notificationsEnabled);
                // An empty registered id marks the first successful registration: only then is
                // registrationId saved (which also resets its countdown to 10) and onReady fired,
                // so the callback runs once per empty state.
                if (prefs.getRegisteredRegistrationId().equals("")) {
                    prefs.setRegistrationId(registrationId);
                    Sdk.getInstance().getCallback().onReady();
                }
                // Set after every success, so a later empty check on this key is false and onReady
                // is not repeated.
                prefs.setRegisteredRegistrationId(registrationId);

                // Only in test mode is a confirmation toast shown; it is posted to the main thread
                // because a Toast needs a thread with a Looper, and this method runs on the
                // caller's thread.
                if (Sdk.getInstance().getConfig().isTest()) {
                    // テストモードの場合は画面表示する
                    Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                        @Override
                        public void runSafety() {
                            Toast.makeText(Sdk.getInstance().getContext(), "\u30d7\u30c3\u30b7\u30e5\u901a\u77e5\u30e6\u30fc\u30b6\u767b\u9332\u3092\u884c\u3044\u307e\u3057\u305f", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // テストモードの場合は例外メッセージを画面表示する
            if (Sdk.getInstance().getConfig().isTest()) {
                // Copied into a final local so the anonymous runnable can read it after this catch
                // block ends.
                final String message = e.getMessage();
                Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                    @Override
                    public void runSafety() {
                        Toast.makeText(Sdk.getInstance().getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Reached after the optional toast is posted, so test mode both shows the message and
            // reports the error.
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
    }

    /**
     * Same registration as the overload above, with the same success handling and
     * first-registration onReady rule, but without the unread_message_count field.
     */
    public final void registerAccount(final String registrationId, boolean notificationsEnabled, boolean isTokenRefresh) {
        try {
            String id = Sdk.getInstance().getPrefs().getUserId();
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(id)
                    .build()
                    .toString();

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1") // OS 名を指定
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("notifications_id", registrationId)
                    .add("notifications_enabled", (notificationsEnabled ? "1" : "0"));

            // AdvertisingId が取得できる場合を追加
            try {
                AdvertisingIdClient.Info advertiseInfo = AdvertisingIdClient.getAdvertisingIdInfo(Sdk.getInstance().getContext());
                builder.add("ad_tracking_id", advertiseInfo.getId())
                        .add("ad_tracking_id_limited", (advertiseInfo.isLimitAdTrackingEnabled() ? "1" : "0"));
            } catch (Throwable ignored) {}

            RequestBody postBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .put(postBody)
                    .build();

            Response response = getClient()
                    .newCall(request)
                    .execute();
            response.body().close();

            if (response.isSuccessful()) {
                // store
                UserPrefs prefs = Sdk.getInstance().getPrefs();
                prefs.setNotificationsEnabled(notificationsEnabled);
                // As in the other overload, only the first success against an empty registered id
                // saves registrationId and fires onReady.
                if (prefs.getRegisteredRegistrationId().equals("")) {
                    prefs.setRegistrationId(registrationId);
                    Sdk.getInstance().getCallback().onReady();
                }
                prefs.setRegisteredRegistrationId(registrationId);

                if (Sdk.getInstance().getConfig().isTest()) {
                    // テストモードの場合は画面表示する
                    Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                        @Override
                        public void runSafety() {
                            Toast.makeText(Sdk.getInstance().getContext(), "\u30d7\u30c3\u30b7\u30e5\u901a\u77e5\u30e6\u30fc\u30b6\u767b\u9332\u3092\u884c\u3044\u307e\u3057\u305f", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // テストモードの場合は例外メッセージを画面表示する
            if (Sdk.getInstance().getConfig().isTest()) {
                final String message = e.getMessage();
                Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                    @Override
                    public void runSafety() {
                        Toast.makeText(Sdk.getInstance().getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
    }

    /**
     * Uploads the tags object as one JSON string in the "value" field with PUT users/{id}/tags.
     */
    public final void registerTags(JSONObject tags) {
        try {
            String id = Sdk.getInstance().getPrefs().getUserId();
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(id)
                    .addPathSegment("tags")
                    .build()
                    .toString();

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1") // OS 名を指定
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("value", tags.toString());


            RequestBody postBody = builder
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .put(postBody)
                    .build();

            Response response = getClient()
                    .newCall(request)
                    .execute();
            response.body().close();

            // On success every stored tag is flagged sent, not only the ones in this request.
            if (response.isSuccessful()) {
                // store
                Sdk.getInstance().getPrefs().updateTagStatusSent();
            }
        } catch (Throwable e) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
    }

    /**
     * Posts a log event to logs/{type}; the user id travels both as a form field and inside the
     * JSON payload.
     */
    public final void sendLog(final String type, JSONObject jsonObject) {
        try {
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("logs")
                    .addPathSegment(type)
                    .build()
                    .toString();
            // A caller-supplied object is modified in place: viewer_id and sdk_version are written
            // into it.
            JSONObject params = (jsonObject == null) ? new JSONObject() : jsonObject;
            String id = Sdk.getInstance().getPrefs().getUserId();
            params.put("viewer_id", id);
            params.put("sdk_version", Sdk.getInstance().getString("com_lanvanex_konect_sdk_version"));

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1") // OS 名を指定
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("viewer_id", id)
                    .add("json", params.toString());

            RequestBody body = builder
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // The response status is not inspected here; only its body is closed to release the
            // connection.
            getClient().newCall(request).execute().body().close();
        } catch (Throwable e) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
    }

    /**
     * Reports read message ids with POST users/{id}/message_logs and marks them locally once the
     * server accepts them.
     */
    public final void sendReadMessageIds(List<String> messageIds) {
        try {
            String id = Sdk.getInstance().getPrefs().getUserId();
            String url = new HttpUrl.Builder()
                    .scheme(SdkConstants.getApiScheme())
                    .host(SdkConstants.getApiHost())
                    .port(SdkConstants.getApiPort())
                    .addPathSegment("users")
                    .addPathSegment(id)
                    .addPathSegment("message_logs")
                    .build()
                    .toString();

            StringBuilder messageIdsStr = new StringBuilder();
            // Joins the ids with commas and no spaces: ["a","b","c"] becomes "a,b,c", and an empty
            // list sends an empty string.
            for (String messageId : messageIds) {
                if (messageIdsStr.length() > 0) {
                    messageIdsStr.append(",");
                }
                messageIdsStr.append(messageId);
            }

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("app_id", Sdk.getInstance().getConfig().getAppId())
                    .add("os", "1") // OS 名を指定
                    .add("package_id", Sdk.getInstance().getContext().getPackageName())
                    .add("message_ids", messageIdsStr.toString());

            RequestBody body = builder
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = getClient().newCall(request).execute();
            response.body().close();

            // Ids are marked only on a 2xx response; after a failure or non-success status they
            // stay unmarked.
            if (response.isSuccessful()) {
                // store
                Message.markMessagesSent(messageIds);
            }
        } catch (Throwable e) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
    }
}
