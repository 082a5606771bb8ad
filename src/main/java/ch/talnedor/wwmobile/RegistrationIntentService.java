/*
 * Registers the messaging token with the server as background work queued under job id 1. The work
 * reads the stored token and, when none is stored, first asks Firebase to delete its installation
 * and token. It makes sure a device uid exists, requests set_token_id over HTTPS with the token,
 * uid and SIP user, and records the outcome in sentTokenToServer. It always finishes with a local
 * registrationComplete broadcast so that UI listeners know the attempt ended.
 */
package ch.talnedor.wwmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

public class RegistrationIntentService extends JobIntentService {

    public static void enqueueRegistration(Context context, Intent intent) {
        // Each enqueue from this class uses job id 1, so they all share one queue of work.
        enqueueWork(context, RegistrationIntentService.class, 1, intent);
    }

    private void sendTokenToServer(String token) {
        AppState appState = AppState.getInstance(getApplication());
        String sipUser = appState.sipUser;
        String sipPassword = appState.sipPassword;
        String host = appState.host;
        String uid = appState.uid;
        // A random UUID is generated only when no uid exists, and it is saved at once, so later
        // registrations reuse the same id.
        if (uid == null || uid.equals("")) {
            TelephonyManager tManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            try {
                uid = UUID.randomUUID().toString();
                appState.uid = uid;
            } catch (SecurityException e) {/* nothing */}
            appState.saveSettings(getApplication());
        }
        // Without a SIP user no request is sent, yet onHandleWork still records sentTokenToServer
        // as true.
        if (!sipUser.equals("")) {

            DataLoader downloader = new DataLoader(this, sipUser, sipPassword, appState, 0, -1);
            // Each query value is URI-encoded so that characters in the token, uid or user name
            // cannot break the URL.
            downloader.execute("https://" + host + "/cti.php?function=set_token_id&token=" + Uri.encode(token) + "&uid=" + Uri.encode(uid) + "&user=" + Uri.encode(sipUser));
        }

    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.e("registration", "registration");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Deletion is attempted only when the saved token is empty, and any failure there is
            // ignored so that the rest of the registration still runs.
            if (MyGcmListenerService.getStoredToken(this).equals("")) {
                try {
                    Log.d("wwmobile token deleted", "token deleted");
                    FirebaseInstallations.getInstance().delete();
                    FirebaseMessaging.getInstance().deleteToken();
                } catch (Exception e) {/* do nothing */}
            }
            sendTokenToServer(MyGcmListenerService.getStoredToken(this));
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            Log.e("instance id", "end");
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            // Recording false here lets other code see that the last attempt failed.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after both success and failure, so listeners learn that the attempt ended but not
        // its result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
