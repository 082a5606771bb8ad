/*
 * Connects one android.telecom call to the rest of the app by turning each telecom callback into a
 * LocalBroadcastManager intent. Call actions go through sendCallAction, except onAnswer, which
 * builds the same intent itself; these intents carry the source and pickupId fields as extras. The
 * two reject paths, onReject and onCancelPickup, also hand a cancel_pickup request to DataLoader
 * and clear AppState.pickupPending. onShowIncomingCallUi copies the incoming caller details from
 * AppState into IncomingCallActivity's static fields and into this connection. Until setSource,
 * setPickupId or onShowIncomingCallUi has run, the src and pickup extras are null.
 */
package ch.talnedor.wwmobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Telecom connection for one call; relays telecom callbacks as app broadcasts and also receives
 * pickup cancellations through onCancelPickup.
 */
public class PhoneConnection extends Connection implements LogListener {
    /**
     * Chooses between the reject and disconnect paths in onAbort and onDisconnect; only the
     * constructor sets it here.
     */
    public boolean incoming;
    public int sequence;
    public boolean localHangup;
    public boolean started;
    /**
     * onAnswer sets this to true, and nothing in this class resets it.
     */
    public boolean answered;
    /**
     * Sent as the pickup extra on call-action intents and as pickup_id in onReject's cancel
     * request; setPickupId or onShowIncomingCallUi replaces it.
     */
    private String pickupId;
    private String source;
    private Context context;
    /**
     * The constructor starts this at 180; this class only stores, logs and returns it.
     */
    private int ttl;

    /**
     * Works like onReject, with three differences: the pickup code comes from the argument rather
     * than the pickupId field, the URL adds want_terminate=1, and DataLoader gets the real context
     * instead of null. The reject broadcast goes out before the request is built.
     */
    @Override
    public void onCancelPickup(String pickupCode) {
        Log.d("WWPhoneConnection", "got notifyRejectCall: cancel_pickup");
        sendCallAction("reject");
        AppState callSession = AppState.getInstance(context);
        DataLoader d = new DataLoader(context, AppState.sipUser, AppState.sipPassword, callSession,0, -1);
        // pickupCode goes into the query string as is, so an empty code sends an empty pickup_id.
        d.execute("https://" + AppState.host + "/cti.php?function=cancel_pickup&want_terminate=1&pickup_id=" + pickupCode);
        // Cleared once the request is handed to DataLoader, whatever its result.
        AppState.pickupPending = false;
    }

    public int getTtl() {
        return ttl;
    }

    public void setPickupId(String pickupId) {
        this.pickupId = pickupId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
        Log.d("WWPhoneConnection", "TTL set to: " + ttl);
    }

    /**
     *
     * @param ctx context used for broadcasts and requests
     * @param incoming whether the call is incoming
     */

    public PhoneConnection(Context ctx, boolean incoming) {
        this.incoming = incoming;
        context = ctx;
        this.localHangup = false;
        this.answered = false;
        this.started = false;
        this.ttl = 180;
        this.sequence = 1;
    }


    /**
     * An incoming call always ends in onReject, so its pickup is cancelled on the server; an
     * outgoing call goes to onDisconnect, which only broadcasts disconnect.
     */
    @Override
    public void onAbort() {
        Log.d("wwmobile", "on abort");
        if (incoming) {
            onReject();
        } else {
            onDisconnect();
        }
    }

    /**
     * Marks the call answered and removes the notification posted under id 65535 before telling
     * receivers to answer.
     */
    @Override
    public void onAnswer() {
        Log.d("WWPhoneConnection", "got answer");
        answered = true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(65535);
        Intent intent = new Intent("ch.talnedor.wwmobile.task.call_action");
        intent.putExtra("call_action", "answer");
        intent.putExtra("src", source);
        intent.putExtra("pickup", pickupId);
        // A failing broadcast is swallowed, so answered stays true even if no receiver was told.
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * getRoute returns a single value, so at most one check matches; earpiece and wired headset
     * both report HANDSET, and any other route leaves "unknown".
     */
    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        String route = "unknown";
        Log.d("WWPhoneConnection", "got audio state");
        if (state.getRoute() == CallAudioState.ROUTE_BLUETOOTH) route = "BLUETOOTH";
        if (state.getRoute() == CallAudioState.ROUTE_EARPIECE) route = "HANDSET";
        if (state.getRoute() == CallAudioState.ROUTE_SPEAKER) route = "SPEAKER";
        if (state.getRoute() == CallAudioState.ROUTE_WIRED_HEADSET) route = "HANDSET";
        Intent intent = new Intent("ch.talnedor.wwmobile.AUDIO_STATE");
        intent.putExtra("route", route);
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisconnect() {
        // An incoming call that is still new or ringing counts as a rejection, which also cancels
        // the pickup on the server.
        if(incoming && (getState() == STATE_RINGING || getState() == STATE_NEW)) {
            onReject();
            return;
        }
        Log.d("WWPhoneConnection", "got disconnect");
        sendCallAction("disconnect");
    }

    /**
     * Hold and unhold share the PAUSE_RESUME action and differ only in the action extra, PAUSE or
     * RESUME.
     */
    @Override
    public void onHold() {
        Intent intent = new Intent();
        intent.putExtra("action", "PAUSE");
        intent.setAction("ch.talnedor.wwmobile.PAUSE_RESUME");
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReject() {
        Log.d("WWPhoneConnection", "got reject: cancel_pickup");
        sendCallAction("reject");
        AppState callSession = AppState.getInstance(context);
        // Unlike onCancelPickup, DataLoader gets a null context here. If pickupId was never set,
        // string concatenation writes the text null into the URL.
        DataLoader d = new DataLoader(null, AppState.sipUser, AppState.sipPassword, callSession,0, -1);
        d.execute("https://" + AppState.host + "/cti.php?function=cancel_pickup&pickup_id=" + pickupId);
        AppState.pickupPending = false;
    }

    /**
     * All fields are filled before SHOW_CALL_UI is sent, and that intent carries no extras, so its
     * receivers depend on the statics. Registering this connection as rejectListener lets the
     * activity reach it later.
     */
    @Override
    public void onShowIncomingCallUi() {
        Log.d("onShowInocmingCallUi", "prepare show");
        IncomingCallActivity.rejectListener = this;
        IncomingCallActivity.pickupCode = AppState.incomingPickupCode;
        IncomingCallActivity.callerName = AppState.incomingCallerName;
        IncomingCallActivity.callerNumber = AppState.incomingCallerNumber;
        IncomingCallActivity.calledNumber = AppState.calledNumber;
        source = AppState.incomingCallerName;
        pickupId = AppState.incomingPickupCode;
        Intent intent = new Intent("ch.talnedor.wwmobile.SHOW_CALL_UI");
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSilence() {
        sendCallAction("stop_ringing");
    }

    @Override
    public void onUnhold( ) {
        Intent intent = new Intent();
        intent.putExtra("action", "RESUME");
        intent.setAction("ch.talnedor.wwmobile.PAUSE_RESUME");
        // Unlike onHold, this broadcast is not wrapped in a try block, so an exception from it
        // reaches the caller.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers tell the actions apart by the call_action extra; src and pickup are read from the
     * fields at send time.
     */
    private void sendCallAction(String action) {
        Intent intent = new Intent("ch.talnedor.wwmobile.task.call_action");
        intent.putExtra("call_action", action);
        intent.putExtra("src", source);
        intent.putExtra("pickup", pickupId);
        // Pass the call action on to the app's receivers
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

}
