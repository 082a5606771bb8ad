/*
 * Sets up the whole process once. It keeps a static handle to itself, applies the saved night
 * mode, registers a self-managed telecom phone account that routes calls to MyConnectionService
 * under the id "wwmobile", and creates three notification channels. Static fields hold the
 * PjsipService and flags that other classes share. Of these flags, this class only sets ready,
 * back to false in onTerminate, where it also destroys the service.
 */
package ch.talnedor.wwmobile;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.Arrays;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

public class wwmobile extends Application {

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static wwmobile instance;

    /**
     * Public and static; onTerminate clears it before destroying the library.
     */
    public static PjsipService service;
    public static boolean ready = false;
    public static boolean audioBackendChanged = false;
    public static boolean accountChanged = false;
    public static boolean samplingRateChanged = false;
    public static boolean echoCancellerChanged = false;
    /**
     * Java starts these at false, and this class never sets them.
     */
    public static boolean pjsipCreated, audioResetRequested, freeMemoryRequested, ipChangeRequested;

    public static wwmobile getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // MultiDex.install runs right after the base context is attached and before onCreate.
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        instance = this;
        // Reads a private preferences file named "_"; a missing night_mode key falls back to
        // following the system.
        SharedPreferences settings = getSharedPreferences("_", MODE_PRIVATE);
        int theme = settings.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Runs before super.onCreate and before any activity starts, so activities are created in
        // the saved mode.
        AppCompatDelegate.setDefaultNightMode(theme);
        super.onCreate();
        TelecomManager telecomManager = (TelecomManager) getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        Bundle extras = new Bundle();
        // The extra exists only from Android P on; setting it to false keeps this app's
        // self-managed calls out of the system call log.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            extras.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, false);
        }
        // A self-managed account means the app draws its own call UI instead of using the system
        // dialer; this account accepts tel and sip URIs.
        telecomManager.registerPhoneAccount(PhoneAccount.builder(new PhoneAccountHandle(new ComponentName(getApplicationContext(), MyConnectionService.class), "wwmobile") , "wwmobileApp Call Provider" )
                .setExtras(extras)
                .setAddress(null)
                .setSubscriptionAddress(null)
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_pjsip_logo_144))
                .setHighlightColor(Color.RED)
                .setShortDescription("wwmobile phone account")
                .setSupportedUriSchemes(Arrays.asList(PhoneAccount.SCHEME_TEL, "sip"))
                .build());
        // Channel ids must match those used when posting notifications; creating a channel whose
        // id already exists keeps the importance the user chose.
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("wwmobile_missed1", getString(R.string.event_missed_call), NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel("wwmobile incoming", getString(R.string.call_incoming), NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("wwmobile_activity1", getString(R.string.on_call), NotificationManager.IMPORTANCE_LOW));
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Android calls onTerminate only in emulated processes, not on production devices, so this
     * teardown does not run when the process is killed.
     */
    @Override
    public void onTerminate() {
        Log.d ("wwmobile app", "got on terminate");
        ready = false;
        // The static is cleared before destroyLib runs, so other code that reads service during
        // teardown sees null; any exception from destroyLib is ignored.
        PjsipService s = service;
        service = null;
        if (s != null) {
            try {
                s.destroyLib();
            } catch (Exception e) {

            }
        }
        super.onTerminate();
    }
}
