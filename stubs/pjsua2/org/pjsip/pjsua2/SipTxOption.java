// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class SipTxOption {
    public SipHeaderVector headers = new SipHeaderVector();
    public void setHeaders(SipHeaderVector v) { headers = v; }
}
