// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AudioDevInfoVector2 extends ArrayList<AudioDevInfo> {
}
