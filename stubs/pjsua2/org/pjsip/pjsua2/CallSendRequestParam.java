// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class CallSendRequestParam {
    public String method;
    public void setMethod(String v) { method = v; }
}
