// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class LogConfig {
    public long level, consoleLevel, decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue() | pj_log_decoration.PJ_LOG_HAS_CR.swigValue();
    public LogWriter writer;
    public void setLevel(long v) { level = v; }
    public void setConsoleLevel(long v) { consoleLevel = v; }
    public void setWriter(LogWriter v) { writer = v; }
    public long getDecor() { return decor; }
    public void setDecor(long v) { decor = v; }
}
