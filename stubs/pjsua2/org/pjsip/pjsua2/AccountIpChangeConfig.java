// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class AccountIpChangeConfig {
    public boolean shutdownTp, hangupCalls;
    public long reinviteFlags, reinvUseUpdate;
    public void setShutdownTp(boolean v) { shutdownTp = v; }
    public void setHangupCalls(boolean v) { hangupCalls = v; }
    public void setReinviteFlags(long v) { reinviteFlags = v; }
    public void setReinvUseUpdate(long v) { reinvUseUpdate = v; }
}
