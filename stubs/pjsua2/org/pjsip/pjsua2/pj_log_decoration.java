// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public final class pj_log_decoration {
    public final static pj_log_decoration PJ_LOG_HAS_NEWLINE = new pj_log_decoration(128), PJ_LOG_HAS_CR = new pj_log_decoration(256);
    private final int value;
    private pj_log_decoration(int value) { this.value = value; }
    public int swigValue() { return value; }
}
