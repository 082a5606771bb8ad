// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    public boolean autoTransmitOutgoing, autoShowIncoming;
    public void setAutoTransmitOutgoing(boolean v) { autoTransmitOutgoing = v; }
    public void setAutoShowIncoming(boolean v) { autoShowIncoming = v; }
}
