// Stand-in for the JPush push client (its Android SDK is served by no registry): keeps the registration id and alias on the device and reports a connection once after init.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    private static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";
    private static final String TAG = "JPush";
    private static boolean debug;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    /** Registers the device (a registration id kept across starts) and, once connected, tells the app's receiver. */
    public static void init(Context context) {
        final Context app = context.getApplicationContext();
        final String id = getRegistrationID(app).isEmpty() ? UUID.randomUUID().toString().replace("-", "") : getRegistrationID(app);
        prefs(app).edit().putString("registrationId", id).apply();
        if (debug) Log.d(TAG, "init, registration id " + id);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // the receiver reads the broadcast's extras (it logs them), so the connection state goes with it
                app.sendBroadcast(new Intent(ACTION_CONNECTION_CHANGE).setPackage(app.getPackageName()).putExtra(EXTRA_CONNECTION_CHANGE, true));
            }
        });
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        if (debug) Log.d(TAG, "setAlias " + sequence + " " + alias);
        prefs(context).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        if (debug) Log.d(TAG, "deleteAlias " + sequence);
        prefs(context).edit().remove("alias").apply();
    }

    /** The id given at init, or "" before the device has registered. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }
}
