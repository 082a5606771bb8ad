/*
 * Handles push messages for calls: each data message carries a "message" tag string that is cut
 * into quoted attributes by fixed offsets and then dispatched. A start tag rings the phone through
 * the telecom framework, an end tag stops that ring, and a missed tag posts a notification. The
 * branches share static flags in AppState plus the static lastPickupId, and an end tag must match
 * the last started pickup before it clears the active call. A new token is saved to preferences,
 * where getStoredToken and RegistrationIntentService read it to register the device with the
 * server.
 */
package ch.talnedor.wwmobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyGcmListenerService extends FirebaseMessagingService {

    private boolean destroyed = false;
    /**
     * Static so that it outlives this service instance; the end branch compares it with the end
     * tag's c attribute to decide whether to close the ringing call.
     */
    private static String lastPickupId = "";

    private PowerManager powerManager;
    /**
     * Created lazily in the start branch and released and nulled in the end branch, so each ring
     * holds at most one lock.
     */
    private PowerManager.WakeLock wakeLock = null;

    public static String getStoredToken(Context context){
        // Prefers the context held by wwmobile.getInstance() and falls back to the caller's
        // context; both read the "token" key that onNewToken writes to the "_" preferences file,
        // defaulting to an empty string.
        if (wwmobile.getInstance() != null) {
            return wwmobile.getInstance().getSharedPreferences(
                    "_", MODE_PRIVATE).getString("token", "");
        }
        return context.getSharedPreferences(
                "_", MODE_PRIVATE).getString("token", "");
    }

    /**
     * Called when message is received.
     *
     * @param message message received.
     */
    @Override
    public synchronized void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        String msg = message.getData().get("message");
        // Kept as 180 when getTtl throws, so the value handed to the connection service is never
        // unset.
        int ttl = 180;
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }
        try {
            ttl = message.getTtl();
        } catch (Exception e) {
        }
        handleCallMessage(msg, ttl);
    }

    private void handleCallMessage(String msg, int ttl) {
        if (msg == null) return;

        // Each attribute value starts at the index of its name plus its length plus one, which
        // skips the opening quote, and it ends at the next quote; for example " src=" is 5
        // characters, so +6 lands on the first character of the value.
        if (msg.indexOf("<start ") > -1) {
            // android pn
            String callerId = msg.substring(msg.indexOf(" src=") + 6);
            callerId = callerId.substring(0, callerId.indexOf('\"'));

            String callee = msg.substring(msg.indexOf(" dst=") + 6);
            callee = callee.substring(0, callee.indexOf('\"'));

            String pickup = msg.substring(msg.indexOf(" pickup=") + 9);
            pickup = pickup.substring(0, pickup.indexOf('\"'));

            // The ttl attribute can only shorten the message TTL: with a message TTL of 180 and
            // ttl="60" the result is 60, while ttl="300" keeps 180 and an unparsable value is
            // ignored.
            if (msg.indexOf(" ttl=") > 0) {
                try {
                    String textttl = msg.substring(msg.indexOf(" ttl=") + 6);
                    int tempTtl = Integer.parseInt(textttl.substring(0, textttl.indexOf('\"')));
                    if (tempTtl < ttl) {
                        ttl = tempTtl;
                    }
                } catch (Exception e) {
                }
            }

            AppState appState = AppState.getInstance(getApplicationContext());


            // In do not disturb mode the server is told to cancel this pickup, and nothing rings.
            if (AppState.doNotDisturbMode == 1) {
                Log.d("wwmobile", "skip because of do not disturb: cancel_pickup");
                String sipUser = appState.sipUser;
                String sipPassword = appState.sipPassword;
                DataLoader downloader = new DataLoader(this, sipUser, sipPassword, appState, 0, -1);
                downloader.execute("https://" + appState.host + "/cti.php?function=cancel_pickup&pickup_id=" + pickup);
                return;
            }

            // The end branch records pickup ids with addRecentPickup, so a start tag that arrives
            // after its own end tag is dropped here.
            if (appState.isRecentPickup(pickup)) {
                Log.d("wwmobile", "skip as the call already has been huungup");
                return;
            }

            // check whether another call is in progress
            AppState.otherCallActive = false;
            try {
                TelecomManager manager = (TelecomManager)getSystemService(TELECOM_SERVICE);
                // Without READ_PHONE_STATE the busy check is skipped and otherCallActive stays
                // false; any exception from the telecom calls is also swallowed, with the same
                // result.
                if (ContextCompat.checkSelfPermission(wwmobile.getInstance(), android.Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (manager.isInCall() || manager.isInManagedCall()) {
                        // While busy, autoReject 1 cancels the pickup and asks the server to
                        // terminate; otherwise the call rings with otherCallActive set.
                        if (AppState.autoReject == 1) {
                            String sipUser = appState.sipUser;
                            String sipPassword = appState.sipPassword;
                            DataLoader downloader = new DataLoader(this, sipUser, sipPassword, appState, 0, -1);
                            downloader.execute("https://" + appState.host + "/cti.php?function=cancel_pickup&want_terminate=1&pickup_id=" + pickup);
                            return;
                        } else {
                            AppState.otherCallActive = true;
                        }
                    }
                }
            } catch (Exception e) {}

            // reset a stale active-call flag after three minutes
            if (AppState.callActive) {
                // Releases the guard when no matching end tag cleared it, so a lost end message
                // does not block all later calls.
                if (System.currentTimeMillis() - AppState.callStartMillis > 180000) {
                    AppState.callActive = false;
                }
            }
            // callActive is set before the contact lookups and the ring, so a second start tag
            // that arrives while this one is still ringing takes the skip branch below.
            if (!AppState.callActive && MyConnectionService.currentCall == null) {
                AppState.callStartMillis = System.currentTimeMillis();
                AppState.callActive = true;
                // Contacts are tried first; if no contact name is found, an override name is used
                // and the call is marked muted. A name for the callee simply replaces the number.
                String realCaller = ContactLookup.lookupName(callerId, this);
                String realCallee = ContactLookup.lookupName(callee, this);
                boolean nameFound = false;
                if (!realCaller.equals("")) nameFound = true;
                if (!realCallee.equals("")) callee = realCallee;
                AppState.isMuted = false;
                if (!nameFound) {
                    realCaller = ContactLookup.getOverride(callerId);
                    if (!realCaller.equals("")) {
                        nameFound = true;
                        AppState.isMuted = true;
                    }
                }
                lastPickupId = pickup;
                AppState.incomingPickupCode = pickup;

                if (nameFound) {
                    AppState.incomingCallerName = realCaller;
                } else {
                    AppState.incomingCallerName = callerId;
                }
                AppState.incomingCallerNumber = callerId; // the number
                AppState.calledNumber = callee;
                AppState.pendingNumber = callerId;

                // A reverse lookup is wanted only when no name was found, the number has exactly
                // 10 characters, and its second character is not '0'; for example "0441234567"
                // qualifies, while "0041234567" and "+41441234567" do not.
                if (!realCaller.equals("") || callerId.length() != 10 || callerId.charAt(1) == '0') {
                    AppState.reverseLookupWanted = false;
                } else {
                    AppState.reverseLookupWanted = true;
                }

                Context applicationContext = getApplicationContext();
                // The phone account handle binds this incoming call to MyConnectionService, and
                // the extras give it the pickup id, the display name and the TTL.
                ComponentName componentName = new ComponentName(applicationContext, MyConnectionService.class);
                PhoneAccountHandle handle = new PhoneAccountHandle(componentName, "wwmobile");
                Bundle extras = new Bundle();
                extras.putParcelable("android.telecom.extra.INCOMING_CALL_ADDRESS", Uri.fromParts("tel", callerId, null));
                extras.putString("pickup", pickup);
                extras.putString("src", AppState.incomingCallerName);
                extras.putInt("ttl", ttl);
                TelecomManager manager = (TelecomManager) getSystemService(TELECOM_SERVICE);
                if (manager != null) {
                    // acquire lock
                    if (wakeLock == null || !wakeLock.isHeld()) {
                        try {
                            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                            if (wakeLock == null) {
                                wakeLock = powerManager.newWakeLock(
                                        PowerManager.PARTIAL_WAKE_LOCK, "wwmobile::FCMLock");
                                wakeLock.setReferenceCounted(false);
                            }
                            wakeLock.acquire(20000);
                        } catch (Exception e) {
                            wakeLock = null;
                        }
                    }
                    manager.addNewIncomingCall(handle, extras);
                }

            } else {
                Log.d("wwmobile", "skip as there is already an active call or a pending incoming");
            }

        } else if (msg.indexOf("<end ") > -1) {
            // " c=" is 3 characters, so +4 skips the opening quote of the call id; that id must be
            // numeric because it is also parsed as a notification id.
            String callId = msg.substring(msg.indexOf(" c=") + 4);
            callId = callId.substring(0, callId.indexOf('\"'));

            // Recording the id first means that a start tag for the same pickup arriving later is
            // ignored at the isRecentPickup check.
            AppState.getInstance(getApplicationContext()).addRecentPickup(callId);
            ((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Integer.parseInt(callId));
            // make sure this is the proper one to be stopped

            if (callId.equals(lastPickupId)) {
                // Clearing the flag lets the next start tag ring, and the local broadcast asks
                // listening screens to close.
                AppState.callActive = false;
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ch.talnedor.wwmobile.action.close"));
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                notificationManager.cancel(65535);
            }

            if (wakeLock != null) {
                try {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (Exception e) {/* do nothing */}
                // Nulling the field makes the next start tag create a fresh lock.
                wakeLock = null;
            }

        } else if (msg.indexOf("<missed ") > -1) {
            String callerId = msg.substring(msg.indexOf(" src=") + 6);
            callerId = callerId.substring(0, callerId.indexOf('\"'));

            String callee = msg.substring(msg.indexOf(" dst=") + 6);
            callee = callee.substring(0, callee.indexOf('\"'));

            String timestamp = msg.substring(msg.indexOf(" ts=") + 5);
            timestamp = timestamp.substring(0, timestamp.indexOf('\"'));

            String callid = msg.substring(msg.indexOf(" id=") + 5);
            callid = callid.substring(0, callid.indexOf('\"'));

            String callerName = ContactLookup.lookupName(callerId, this);
            String calleeName = ContactLookup.lookupName(callee, this);

            if (!callerName.equals("")) callerId = callerName;
            if (!calleeName.equals("")) callee = calleeName;

            Intent intent = new Intent(this, main.class);
            intent.setAction("missed");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The numeric call id is used as the request code, and FLAG_CANCEL_CURRENT is set, so
            // each missed call gets its own pending intent instead of reusing an older one's.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(callid), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (AppState.getInstance(getApplicationContext()) == null) {
                return;
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "wwmobile_missed1")
                    .setContentTitle("Verpasster Anruf")
                    .setContentText(callerId + " -> " + callee)

                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(android.app.Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.drawable.call_missed)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)

                    .setSound(defaultSoundUri);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


            // The call id is also the notification id, so a repeated missed tag with the same id
            // replaces the earlier entry instead of adding a second one.
            notificationManager.notify(Integer.parseInt(callid), notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("wwmobile token", s);
        getSharedPreferences("_", MODE_PRIVATE).edit().putString("token", s).apply();
        RegistrationIntentService.enqueueRegistration(this, new Intent());
        FirebaseMessaging.getInstance().subscribeToTopic("wwmobile").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d("wwmobile token", "subscription ok");
            }
        });
    }
}
