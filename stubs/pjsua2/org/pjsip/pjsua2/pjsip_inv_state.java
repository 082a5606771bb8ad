// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class pjsip_inv_state {
    public final static int PJSIP_INV_STATE_CALLING = 1, PJSIP_INV_STATE_INCOMING = 2, PJSIP_INV_STATE_EARLY = 3,
            PJSIP_INV_STATE_CONNECTING = 4, PJSIP_INV_STATE_CONFIRMED = 5, PJSIP_INV_STATE_DISCONNECTED = 6;
}
