// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioMedia extends Media {
    public final Set<AudioMedia> sinks = ConcurrentHashMap.newKeySet();
    public volatile float txLevel = 1;
    public static AudioMedia typecastFromMedia(Media media) { return (AudioMedia) media; }
    public void startTransmit(AudioMedia sink) throws Exception { sinks.add(sink); }
    public void adjustTxLevel(float level) throws Exception { txLevel = level; }
}
