// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;
    public OnIncomingCallParam(int callId) { this.callId = callId; }
    public int getCallId() { return callId; }
}
