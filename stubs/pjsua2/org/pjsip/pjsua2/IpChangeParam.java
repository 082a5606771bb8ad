// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class IpChangeParam {
    public boolean restartListener;
    public long restartLisDelay;
    public void setRestartListener(boolean v) { restartListener = v; }
    public void setRestartLisDelay(long v) { restartLisDelay = v; }
}
