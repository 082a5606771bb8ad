// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    public boolean iceEnabled;
    public int mediaStunUse, sipStunUse, contactRewriteUse;
    public void setIceEnabled(boolean v) { iceEnabled = v; }
    public void setMediaStunUse(int v) { mediaStunUse = v; }
    public void setSipStunUse(int v) { sipStunUse = v; }
    public void setContactRewriteUse(int v) { contactRewriteUse = v; }
}
