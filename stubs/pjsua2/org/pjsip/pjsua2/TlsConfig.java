// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class TlsConfig {
    public String caListFile, certFile, privKeyFile;
    public boolean verifyClient, verifyServer;
    public long proto;
    public void setCaListFile(String v) { caListFile = v; }
    public void setCertFile(String v) { certFile = v; }
    public void setPrivKeyFile(String v) { privKeyFile = v; }
    public void setVerifyClient(boolean v) { verifyClient = v; }
    public void setVerifyServer(boolean v) { verifyServer = v; }
    public void setProto(long v) { proto = v; }
}
