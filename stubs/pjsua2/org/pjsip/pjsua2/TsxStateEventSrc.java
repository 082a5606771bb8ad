// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
    private final SipRxData rdata;
    public TsxStateEventSrc(SipRxData rdata) { this.rdata = rdata; }
    public SipRxData getRdata() { return rdata; }
}
