// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class CallSetting {
    public long flag, audioCount, videoCount;
    public void setFlag(long v) { flag = v; }
    public void setAudioCount(long v) { audioCount = v; }
    public void setVideoCount(long v) { videoCount = v; }
}
