/*
 * Supplies the scheme, host and port for the API, log and ad endpoints. Each getter picks one of
 * three sources in a fixed order: a public test override, then the sandbox value when the SDK
 * config is in test mode, then the production value. The overrides are plain static fields shared
 * by the whole process and stay set until resetTestParams clears them.
 */
package com.lanvanex.konect.sdk;

final class SdkConstants {

    public static final String TAG = "PushSdk";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // API情報
    private static final String PRODUCTION_LOG_HOST = "notification.api.example";
    private static final String PRODUCTION_LOG_SCHEME = "https";
    private static final int PRODUCTION_LOG_PORT = 9261;
    private static final String SANDBOX_LOG_HOST   = "sandbox.api.example";
    private static final String SANDBOX_LOG_SCHEME   = "http";
    private static final int SANDBOX_LOG_PORT   = 9261;
    private static final String PRODUCTION_API_HOST = "notification.api.example";
    private static final String PRODUCTION_API_SCHEME = "https";
    private static final int PRODUCTION_API_PORT = 9261;
    private static final String SANDBOX_API_HOST   = "sandbox.api.example";
    private static final String SANDBOX_API_SCHEME   = "http";
    private static final int SANDBOX_API_PORT   = 9261;
    private static final String PRODUCTION_AD_HOST = "ad.api.example";
    private static final String PRODUCTION_AD_SCHEME = "https";
    private static final int PRODUCTION_AD_PORT = 443;
    private static final String SANDBOX_AD_HOST   = "sandbox.ad.example";
    private static final String SANDBOX_AD_SCHEME = "http";
    private static final int SANDBOX_AD_PORT   = 8000;

    // テスト/開発時のみ変更する場合そのまま上書きする
    public static String testApiHost = null;
    public static String testLogHost = null;
    public static String testAdHost = null;
    public static String testApiScheme = null;
    public static String testLogScheme = null;
    public static String testAdScheme = null;
    public static int testApiPort = -1;
    public static int testLogPort = -1;
    public static int testAdPort = -1;

    /**
     * The override is checked first, so Sdk.getInstance().getConfig() is only consulted, and needs
     * to be available, when no override is set.
     */
    public static String getAdHost() {
        if (testAdHost != null){
            return testAdHost;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_AD_HOST;
        } else {
            return PRODUCTION_AD_HOST;
        }
    }

    public static int getAdPort() {
        // Ports use a sentinel rather than null: -1, 0 and any negative value all mean "no
        // override", so only a positive port takes effect.
        if (testAdPort > 0){
            return testAdPort;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_AD_PORT;
        } else {
            return PRODUCTION_AD_PORT;
        }
    }

    public static String getAdScheme() {
        if (testAdScheme != null){
            return testAdScheme;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_AD_SCHEME;
        } else {
            return PRODUCTION_AD_SCHEME;
        }
    }

    public static String getApiHost() {
        if (testApiHost != null){
            return testApiHost;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_API_HOST;
        } else {
            return PRODUCTION_API_HOST;
        }
    }

    public static int getApiPort() {
        if (testApiPort > 0){
            return testApiPort;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_API_PORT;
        } else {
            return PRODUCTION_API_PORT;
        }
    }

    public static String getApiScheme() {
        if (testApiScheme != null){
            return testApiScheme;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_API_SCHEME;
        } else {
            return PRODUCTION_API_SCHEME;
        }
    }

    public static String getLogHost() {
        if (testLogHost != null){
            return testLogHost;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_LOG_HOST;
        } else {
            return PRODUCTION_LOG_HOST;
        }
    }

    public static int getLogPort() {
        if (testLogPort > 0){
            return testLogPort;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_LOG_PORT;
        } else {
            return PRODUCTION_LOG_PORT;
        }
    }

    public static String getLogScheme() {
        if (testLogScheme != null){
            return testLogScheme;
        } else if (Sdk.getInstance().getConfig().isTest()) {
            return SANDBOX_LOG_SCHEME;
        } else {
            return PRODUCTION_LOG_SCHEME;
        }
    }

    /**
     * Puts every override back to its "unset" value (null for hosts and schemes, -1 for ports), so
     * later calls fall back to test-mode or production values.
     */
    public static void resetTestParams(){
        testApiHost = null;
        testLogHost = null;
        testAdHost = null;
        testApiScheme = null;
        testLogScheme = null;
        testAdScheme = null;
        testApiPort = -1;
        testLogPort = -1;
        testAdPort = -1;
    }
}
