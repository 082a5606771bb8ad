/*
 * Reacts to pjsua2 callbacks for one SIP call and copies what they report into shared static
 * state. onCallMediaState sets MyConnectionService.onHold and AppState.mediaStatus, and connects
 * the call's audio to the capture and playback devices. onCallState copies role, state, remote URI
 * and id into AppState for the call in MyConnectionService.currentCall; on disconnect it detaches
 * that call and deletes it two seconds later. onCallTsxState turns NOTIFY messages that carry talk
 * or hold events into PAUSE_RESUME broadcasts. The state broadcasts carry only an action, so
 * receivers read the new values from the static fields.
 */
package ch.talnedor.wwmobile;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnStreamCreatedParam;
import org.pjsip.pjsua2.SipRxData;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

class CallHandle extends Call {
    public boolean transferPending = false;

    CallHandle(WwAccount acc, int call_id) {
        super(acc, call_id);
    }

    /**
     * Sends a CALL_AUDIO_STATE broadcast with no extras through the app instance's
     * LocalBroadcastManager. Any exception is swallowed, so a failed broadcast never stops the
     * media callback.
     */
    private void broadcastAudioState() {
        Intent intent = new Intent("ch.talnedor.wwmobile.action.CALL_AUDIO_STATE");
        try {
            LocalBroadcastManager.getInstance(
                            wwmobile.getInstance())
                    .sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same pattern for CALL_STATE. Callers set the AppState fields first, because the
     * intent carries no data.
     */
    private void broadcastCallState() {
        Intent intent = new Intent("ch.talnedor.wwmobile.action.CALL_STATE");
        try {
            LocalBroadcastManager.getInstance(
                            wwmobile.getInstance())
                    .sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {

        Log.d("MyApp", "call media state");

        // If getInfo throws, the callback returns before it changes any shared state or audio
        // routing.
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        // getMedia(i) below uses the same index, so it relies on getMedia and this info vector
        // listing media in the same order.
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);

            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                // Status 2 is treated as the call being on hold; mediaStatus records the raw
                // status either way.
                if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
                    MyConnectionService.onHold = true;
                    try {

                        broadcastAudioState();
                    } catch (Exception e) {
                    }

                } else {
                    MyConnectionService.onHold = false;
                    try {

                        broadcastAudioState();
                    } catch (Exception e) {
                    }
                }

                AppState.mediaStatus = cmi.getStatus();
            }

            // Audio that is active or on remote hold is connected in both directions: the capture
            // device feeds the call and the call feeds the playback device. Local hold and other
            // statuses leave the routing as it was.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
                    && (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {

                AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));

                try {

                    PjsipService.endpoint.audDevManager().getCaptureDevMedia().startTransmit(audioMedia);
                    audioMedia.startTransmit(PjsipService.endpoint.audDevManager().getPlaybackDevMedia());

                    // The transmit level is applied again on each media update. Muted gives 0;
                    // otherwise the level is micGain / 50, so micGain 50 gives 1.0 and micGain 75
                    // gives 1.5.
                    if (MyConnectionService.muted) {
                        PjsipService.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel((float) 0.0);
                    } else {
                        PjsipService.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel((float) AppState.micGain / 50F);
                    }

                } catch (Exception e) {
                }

            }
        }

    }

    @Override
    public void onCallState(OnCallStateParam prm) {

        CallInfo ci;

        // A throwing getInfo is logged and ends the callback; a null result ends it silently.
        try {
            ci = getInfo();
        } catch (Exception e) {
            Log.d("CallState", "CallState Exception: " + e.toString());
            return;
        }

        if (ci == null) {
            return;
        }

        Log.d("wwmobile/" + "MyApp", "Got call state " + ci.getState() + " for call " + ci.getId());

        // ignore calls that are still in the pending list
        for (CallHandle ch : AppState.pendingCalls) {
            if (ch.getId() == ci.getId()) {
                return;
            }
        }

        // Only the call held in MyConnectionService.currentCall updates AppState. State changes
        // for any other call id are ignored.
        if (MyConnectionService.currentCall != null && MyConnectionService.currentCall.getId() == ci.getId()) {

            try {
                AppState.callRole = ci.getRole();
                AppState.callState = ci.getState();
                // On DISCONNECTED the previous remote URI is kept, so it can still be read after
                // the call ends.
                if (ci.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    AppState.remoteUri = ci.getRemoteUri();
                }
                AppState.sipCallId = ci.getId();

                // The broadcast follows the field updates so receivers see current values. An
                // exception from any getter skips the remaining updates and the broadcast.
                broadcastCallState();

            } catch (Exception e) {
            }

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // detach the call first, then delete it after 2 seconds
                CallHandle call = MyConnectionService.currentCall;
                // Once currentCall is cleared, later callbacks for this id fail the currentCall
                // check, so this branch runs once per call. The local variable still holds the
                // call for the delayed delete.
                MyConnectionService.currentCall = null;
                try {
                    final Timer deleter = new Timer();
                    deleter.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // the timer's thread ends with its one task
                                    deleter.cancel();
                                    // If the app is not ready when the timer fires, the call
                                    // object is not deleted.
                                    if (wwmobile.ready) {
                                        // The timer thread is not a pjsip thread, so it is
                                        // registered with the library before any native call. If
                                        // registration throws, the delete is skipped.
                                        if (!PjsipService.endpoint.libIsThreadRegistered()) {
                                            try {
                                                PjsipService.endpoint.libRegisterThread("CallDeleter");

                                                call.delete();
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            call.delete();
                                        }
                                    }
                                }
                            },
                            2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("wwmobile", "delete call");
            }
        }
    }

    @Override
    public void onCallTsxState( OnCallTsxStateParam prm )
    {
        // The base class handles the event first; the code below only inspects it and broadcasts.
        super.onCallTsxState( prm );

        // Matches a NOTIFY transaction whose state type equals 3. A null anywhere in the getter
        // chain throws and is swallowed, so nothing is broadcast.
        try{

            // check if NOTIFY
            if( prm.getE().getBody().getTsxState().getTsx().getMethod().equals("NOTIFY") && prm.getE().getBody().getTsxState().getType() == 3 )
            {
                SipRxData sri = prm.getE().getBody().getTsxState().getSrc().getRdata();

                if( sri != null ){

                    // The whole raw message is lowercased, so "Event: Talk" and "EVENT:hold" both
                    // match. The search covers headers and body alike.
                    String wholeMsg = sri.getWholeMsg().toLowerCase();

                    // Talk is tested first, so a message that contains both events yields RESUME.
                    // For example, "Event: hold" sends PAUSE on the PAUSE_RESUME action.
                    if( wholeMsg.contains("event: talk") || wholeMsg.contains("event:talk") )
                    {

                        Intent intent = new Intent();
                        intent.putExtra("action", "RESUME");
                        intent.setAction("ch.talnedor.wwmobile.PAUSE_RESUME");
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                    }else if( wholeMsg.contains("event: hold") || wholeMsg.contains("event:hold") ) {

                        Intent intent = new Intent();
                        intent.putExtra("action", "PAUSE");
                        intent.setAction("ch.talnedor.wwmobile.PAUSE_RESUME");
                        LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);

                    }

                }
            }
        }catch(Exception e1){}
    }

    @Override
    public void onStreamCreated( OnStreamCreatedParam prm )
    {
    }

}
