/*
 * Holds the SDK singleton that every command reaches through getInstance. initialize builds the
 * config, preferences, API client, command queue and ActiveAndroid database once; until it has
 * run, those getters return null. Activity lifecycle callbacks, registered with the first non-null
 * Application, keep a count of started activities that isForeground reads. Helpers resolve
 * resource names to ids in the app's own package and post work to the main looper.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.activeandroid.ActiveAndroid;

import org.json.JSONObject;

/**
 * The SDK's shared state: configuration, preferences, API client, command queue and callback.
 */
final class Sdk {

    /**
     * Resource name of the XML configuration, looked up as type xml in the app package during
     * initialize.
     */
    private static final String CONFIG_NAME = "com_lanvanex_konect_sdk_config";

    /**
     * Created once by getInstance under the class lock.
     */
    private static Sdk instance;

    /**
     * Bound to the main looper, so runnables posted through either post method run on the UI
     * thread whichever thread calls them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so isInitialized, which takes no lock, sees the write made at the end of
     * initialize.
     */
    private volatile boolean initialized = false;
    private Context context;
    private Application application;
    private XmlConfig config;
    private UserPrefs prefs;
    private NotificationsAPIClient apiClient;
    private CommandQueue queue;
    /**
     * Volatile because initialize may replace it while getCallback reads it without the lock.
     */
    private volatile INotificationsAsyncCallback callback;
    /**
     * Guarded by the Sdk monitor: plus one on each activity start and minus one on each stop,
     * floored at zero.
     */
    private int startedActivities = 0;

    /**
     * Only start and stop matter here; every other callback is empty.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Locks the outer Sdk, the same monitor that isForeground and setForegroundForcibly
            // hold, so their reads see a consistent count.
            synchronized (Sdk.this) {
                ++startedActivities;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (Sdk.this) {
                // Floors at zero. Without it, a stop whose start was never counted would take the
                // count from 0 to -1, and the next start would then read as background.
                startedActivities = Math.max(0, startedActivities - 1);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private Sdk() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    static synchronized Sdk getInstance() {
        if (instance == null) {
            instance = new Sdk();
        }
        return instance;
    }

    /**
     * Goes through getInstance, so it may create the singleton but never initializes it.
     */
    static boolean isInitialized() {
        return getInstance().initialized;
    }

    /**
     * Services initialize with a null callback; a later call that brings a callback replaces it.
     */
    synchronized void initialize(Context context, Application application, IKonectNotificationsCallback callback) {
        // The callback update and the Application registration run before the initialized check,
        // so later calls can still supply them.
        if (callback != null) {
            this.callback = callback;
        }
        // Registers only once; a second Application is ignored, so no activity start is counted
        // twice.
        if (application != null && this.application == null) {
            this.application = application;
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // Everything below runs once; a repeat call would otherwise rebuild the config,
        // preferences, client and queue and reinitialize the database.
        if (initialized) {
            return;
        }
        // XmlConfig resolves its icon through getIdentifier, so the context comes first.
        this.context = context.getApplicationContext();
        config = new XmlConfig(this.context, getIdentifier(CONFIG_NAME, "xml"));
        prefs = new UserPrefs(this.context);
        apiClient = new NotificationsAPIClient();
        queue = new CommandQueue();
        ActiveAndroid.initialize(this.context);
        // Set last, so isInitialized reports true only after every field above is assigned.
        initialized = true;
    }

    XmlConfig getConfig() {
        return config;
    }

    UserPrefs getPrefs() {
        return prefs;
    }

    NotificationsAPIClient getApiClient() {
        return apiClient;
    }

    Context getContext() {
        return context;
    }

    INotificationsAsyncCallback getCallback() {
        return callback;
    }

    CommandQueue getQueue() {
        return queue;
    }

    void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    void postToMainThreadDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Returns 0 when no resource of that name and type exists; context must already be set, so
     * this needs initialize to have run.
     */
    int getIdentifier(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * An unknown name gives id 0, which makes getString throw Resources.NotFoundException.
     */
    String getString(String name) {
        return context.getString(getIdentifier(name, "string"));
    }

    View findViewById(View view, String name) {
        return view.findViewById(getIdentifier(name, "id"));
    }

    /**
     * Queued, so the request never runs on the main thread.
     */
    void sendLog(final String type, final JSONObject json) {
        queue.request(new CommandBase() {
            @Override
            protected void onExecute() {
                apiClient.sendLog(type, json);
            }
        }, null, 1);
    }

    synchronized boolean isForeground() {
        return startedActivities > 0;
    }

    /**
     * Counts the activity that was already started when Unity initialized the SDK, since its
     * start came before the lifecycle callbacks were registered.
     */
    synchronized void setForegroundForcibly() {
        startedActivities = Math.max(1, startedActivities);
    }
}
