// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

/**
 * Fields start at zero and false in this stub, unlike pjsua2, whose MediaConfig constructor fills
 * in the library's media defaults.
 */
public class MediaConfig {
    public boolean noVad, hasIoqueue;
    public long ecTailLen, sndClockRate, clockRate, threadCnt, quality, channelCount, audioFramePtime, sndPlayLatency, sndRecLatency;
    public int jbInit, jbMinPre, jbMaxPre, jbMax;
    public void setNoVad(boolean v) { noVad = v; }
    public void setHasIoqueue(boolean v) { hasIoqueue = v; }
    public void setEcTailLen(long v) { ecTailLen = v; }
    public void setSndClockRate(long v) { sndClockRate = v; }
    public void setClockRate(long v) { clockRate = v; }
    public void setThreadCnt(long v) { threadCnt = v; }
    public void setQuality(long v) { quality = v; }
    public void setChannelCount(long v) { channelCount = v; }
    public void setAudioFramePtime(long v) { audioFramePtime = v; }
    public void setSndPlayLatency(long v) { sndPlayLatency = v; }
    public void setSndRecLatency(long v) { sndRecLatency = v; }
    public void setJbInit(int v) { jbInit = v; }
    public void setJbMinPre(int v) { jbMinPre = v; }
    public void setJbMaxPre(int v) { jbMaxPre = v; }
    public void setJbMax(int v) { jbMax = v; }
}
