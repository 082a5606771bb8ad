// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class pjsua_call_media_status {
    public final static int PJSUA_CALL_MEDIA_NONE = 0, PJSUA_CALL_MEDIA_ACTIVE = 1, PJSUA_CALL_MEDIA_LOCAL_HOLD = 2, PJSUA_CALL_MEDIA_REMOTE_HOLD = 3;
}
