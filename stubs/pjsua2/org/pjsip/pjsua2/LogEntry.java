// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class LogEntry {
    private final String msg;
    public LogEntry(String msg) { this.msg = msg; }
    public String getMsg() { return msg; }
}
