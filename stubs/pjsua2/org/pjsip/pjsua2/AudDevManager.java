// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class AudDevManager {
    public final AudioMedia captureDevMedia = new AudioMedia(), playbackDevMedia = new AudioMedia();
    public final AudioDevInfoVector2 devices = new AudioDevInfoVector2();
    public boolean nullDev;
    public int playbackDev = -1, captureDev = -1, sndClockRate, refreshCount;
    public long inputLatency, outputLatency;

    public AudDevManager() {
        devices.add(new AudioDevInfo("Default", "Oboe"));
        devices.add(new AudioDevInfo("JNI", "Android JNI"));
        devices.add(new AudioDevInfo("OpenSL", "OpenSL ES"));
    }
    public AudioMedia getCaptureDevMedia() throws Exception { return captureDevMedia; }
    public AudioMedia getPlaybackDevMedia() throws Exception { return playbackDevMedia; }
    public void setNullDev() throws Exception { nullDev = true; }
    public void refreshDevs() throws Exception { refreshCount++; }
    public AudioDevInfoVector2 enumDev2() throws Exception { return devices; }
    public void setAudioDevs(int playback, int capture) throws Exception { playbackDev = playback; captureDev = capture; nullDev = false; }
    public void setSndClockRate(int rate) throws Exception { sndClockRate = rate; }
    public void setInputLatency(long latency, boolean keep) throws Exception { inputLatency = latency; }
    public void setOutputLatency(long latency, boolean keep) throws Exception { outputLatency = latency; }
    public long getOutputLatency() throws Exception { return outputLatency; }
}
