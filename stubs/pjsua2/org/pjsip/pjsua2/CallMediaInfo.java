// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final int type, status;
    public CallMediaInfo(int type, int status) { this.type = type; this.status = status; }
    public int getType() { return type; }
    public int getStatus() { return status; }
}
