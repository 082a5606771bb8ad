// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class pjsip_transport_type_e {
    public final static int PJSIP_TRANSPORT_UDP = 1, PJSIP_TRANSPORT_TLS = 3;
}
