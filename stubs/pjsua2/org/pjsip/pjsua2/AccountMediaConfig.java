// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    public int srtpUse;
    private final TransportConfig transportConfig = new TransportConfig();
    public void setSrtpUse(int v) { srtpUse = v; }
    public TransportConfig getTransportConfig() { return transportConfig; }
}
