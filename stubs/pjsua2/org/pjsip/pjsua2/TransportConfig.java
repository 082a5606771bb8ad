// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class TransportConfig {
    public long port;
    public boolean randomizePort;
    public TlsConfig tlsConfig;
    public int qosType;
    public void setPort(long v) { port = v; }
    public void setRandomizePort(boolean v) { randomizePort = v; }
    public void setTlsConfig(TlsConfig v) { tlsConfig = v; }
    public void setQosType(int v) { qosType = v; }
    public void delete() {}
}
