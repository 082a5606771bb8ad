// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class UaConfig {
    public String userAgent;
    public StringVector stunServer = new StringVector();
    public int natTypeInSdp;
    public void setUserAgent(String v) { userAgent = v; }
    public void setStunServer(StringVector v) { stunServer = v; }
    public void setNatTypeInSdp(int v) { natTypeInSdp = v; }
}
