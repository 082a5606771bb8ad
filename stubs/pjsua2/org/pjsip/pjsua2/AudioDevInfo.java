// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class AudioDevInfo {
    private final String name, driver;
    public AudioDevInfo(String name, String driver) { this.name = name; this.driver = driver; }
    public String getName() { return name; }
    public String getDriver() { return driver; }
    public long getInputCount() { return 1; }
    public long getOutputCount() { return 1; }
}
