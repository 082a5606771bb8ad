// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class TimeVal {
    private final int sec;
    public TimeVal(int sec) { this.sec = sec; }
    public int getSec() { return sec; }
}
