// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

/**
 * Holds the values Call.getInfo copies out, with the duration in whole seconds only.
 */
public class CallInfo {
    private final int id, state, role;
    private final String remoteUri;
    private final CallMediaInfoVector media;
    private final TimeVal connectDuration;
    public CallInfo(int id, int state, int role, String remoteUri, CallMediaInfoVector media, TimeVal connectDuration) {
        this.id = id; this.state = state; this.role = role; this.remoteUri = remoteUri; this.media = media; this.connectDuration = connectDuration;
    }
    public int getId() { return id; }
    public int getState() { return state; }
    public int getRole() { return role; }
    public String getRemoteUri() { return remoteUri; }
    public CallMediaInfoVector getMedia() { return media; }
    public TimeVal getConnectDuration() { return connectDuration; }
}
