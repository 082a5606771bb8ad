// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class CallSendDtmfParam {
    public String digits;
    public int method;
    public void setDigits(String v) { digits = v; }
    public void setMethod(int v) { method = v; }
}
