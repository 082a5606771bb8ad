// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class SipTransaction {
    private final String method;
    public SipTransaction(String method) { this.method = method; }
    public String getMethod() { return method; }
}
