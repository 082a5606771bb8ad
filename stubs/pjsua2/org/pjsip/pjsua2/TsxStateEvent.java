// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class TsxStateEvent {
    private final SipTransaction tsx;
    private final int type;
    private final TsxStateEventSrc src;
    public TsxStateEvent(SipTransaction tsx, int type, TsxStateEventSrc src) { this.tsx = tsx; this.type = type; this.src = src; }
    public SipTransaction getTsx() { return tsx; }
    public int getType() { return type; }
    public TsxStateEventSrc getSrc() { return src; }
}
