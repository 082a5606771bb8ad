// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the call as plain fields: makeCall, hangup, setHold and reinvite only record the parameter
 * and change state at once, firing the state or media callback on the caller's thread, where
 * pjsua2 sends SIP requests and waits for the far end.
 */
public class Call {
    /** The calls not yet deleted. */
    public static final List<Call> calls = new CopyOnWriteArrayList<>();
    private static Call last;
    private static int nextId;
    public final Account account;
    public final AudioMedia audioMedia = new AudioMedia();
    public final List<String> dtmfDigits = new CopyOnWriteArrayList<>(), requests = new CopyOnWriteArrayList<>();
    public volatile int state, mediaStatus;
    public int role;
    public String remoteUri;
    /** The last CallOpParam handed to makeCall, hangup, setHold or reinvite. */
    public CallOpParam lastOpParam;
    public boolean deleted;
    private int id;
    private long connectTime;

    /** callId -1 makes a new outgoing call; another id is an incoming one. */
    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
        if (callId >= 0) { role = 1; state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING; }
        calls.add(this);
        last = this;
    }
    public static Call lastCall() { return last; }

    public int getId() { return id; }
    public CallInfo getInfo() throws Exception {
        CallMediaInfoVector media = new CallMediaInfoVector();
        media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
        // Only whole seconds since remoteAnswer count, so 2500 ms gives 2, and a call never
        // answered reports 0.
        int duration = connectTime == 0 ? 0 : (int) ((System.currentTimeMillis() - connectTime) / 1000);
        return new CallInfo(id, state, role, remoteUri, media, new TimeVal(duration));
    }
    public Media getMedia(long medIdx) { return medIdx == 0 ? audioMedia : null; }
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        // Outgoing ids come from one counter shared by every call, starting at 0.
        synchronized (Call.class) { id = nextId++; }
        remoteUri = dstUri;
        lastOpParam = prm;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }
    public void hangup(CallOpParam prm) throws Exception {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            throw new Exception("hangup: INVITE session already terminated (PJSIP_ESESSIONTERMINATED)");
        lastOpParam = prm;
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }
    public void setHold(CallOpParam prm) throws Exception { lastOpParam = prm; setMediaStatus(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD); }
    public void reinvite(CallOpParam prm) throws Exception { lastOpParam = prm; setMediaStatus(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE); }
    public void sendDtmf(CallSendDtmfParam prm) throws Exception { dtmfDigits.add(prm.digits); }
    public void sendRequest(CallSendRequestParam prm) throws Exception { requests.add(prm.method); }
    public void delete() { deleted = true; calls.remove(this); }

    public void onCallState(OnCallStateParam prm) {}
    public void onCallMediaState(OnCallMediaStateParam prm) {}
    public void onCallTsxState(OnCallTsxStateParam prm) {}
    public void onStreamCreated(OnStreamCreatedParam prm) {}

    // The far end's acts, for tests and the start.
    public void remoteRinging() { setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY); }
    public void remoteAnswer() {
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
        connectTime = System.currentTimeMillis();
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        setMediaStatus(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
    }
    public void remoteHangup() { setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED); }
    public void remoteHold() { setMediaStatus(pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD); }
    /** An incoming request in this call's dialog, e.g. ("NOTIFY", "...Event: hold..."). */
    public void remoteRequest(String method, String wholeMsg) {
        onCallTsxState(new OnCallTsxStateParam(new SipEvent(new SipEventBody(new TsxStateEvent(new SipTransaction(method), 3, new TsxStateEventSrc(new SipRxData(wholeMsg)))))));
    }

    private void setState(int s) { state = s; onCallState(new OnCallStateParam()); }
    private void setMediaStatus(int s) { mediaStatus = s; onCallMediaState(new OnCallMediaStateParam()); }
}
