/*
 * Builds, configures and tears down the pjsua2 endpoint, and selects its audio devices. initLib
 * creates the library, picks the sound clock rate and media options, and creates a TLS transport
 * when certificates exist or UDP otherwise. It then sets up one account with credentials and a
 * proxy, and starts the library; destroyLib releases these again. connectSound and disconnectSound
 * change the clock rate once per transition through setSamplingRate, which selects the null
 * device, sets the rate and has refreshAudioDevices pick devices for AppState.audioBackend. The
 * audio methods use the static endpoint that initLib sets and swallow their exceptions.
 */
package ch.talnedor.wwmobile;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.io.File;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountIpChangeConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class PjsipService {

    /**
     * Shared with CallHandle; initLib sets it and destroyLib clears it.
     */
    public static Endpoint endpoint;
    private String hostName;
    private final String configFileName = "pjsua2.json";
    private EpConfig epConfig;
    public TransportConfig transportConfig;
    /**
     * Stays -1 until transportCreate returns an id; the retry loop in initLib stops at the first
     * other value.
     */
    public int transportId = -1;
    private final int initFlags = 0;
    /**
     * The backend number (0, 1 or 2) for which refreshAudioDevices last found both a capture and a
     * playback device; -1 until then. setSoundConnected compares it with AppState.audioBackend to
     * decide whether to rescan.
     */
    public int audioDriver = -1;

    public static InitCallback listener;
    /**
     * Kept as a field so destroyLib can delete the writer after the endpoint.
     */
    private ConsoleLogWriter logWriter;

    /**
     * Guards connectSound and disconnectSound so each changes the clock rate only on a real
     * transition.
     */
    public boolean soundConnected = false;

    private void reset() {

    }

    /**
     * Returns null when native account creation throws. initLib then calls setDefault on null,
     * which throws inside its try and is ignored, so startup continues without a default account.
     */
    public WwAccount createAccount(AccountConfig cfg) {
        WwAccount acc = new WwAccount(cfg);

        try {
            acc.create(cfg);
        } catch (Exception e) {
            return null;
        }
        return acc;
    }

    public void destroyLib() {
        // Cleared before any teardown step, so isInitialized is false for the whole teardown.
        AppState.isInitialized = false;
        Runtime.getRuntime().gc();

        Log.d("MyApp", "deinit lib");
        try {
            // libDestroy runs before the configs, writer and account are deleted. With a null
            // endpoint this call throws and is ignored, and the null check below skips delete.
            endpoint.libDestroy();
        } catch (Exception e) {
        }
        Log.d("MyApp", "delete ep");
        if (endpoint != null) {
            endpoint.delete();
        }

        if (epConfig != null) {
            try {
                epConfig.delete();
            } catch (Exception e) {
            }
        }

        if (transportConfig != null) {
            try {
                transportConfig.delete();
            } catch (Exception e) {
            }
        }

        endpoint = null;
        reset();
        if (logWriter != null) {
            try {
                logWriter.delete();
            } catch (Exception e) {
            }
        }

        if (AppState.sipAccount != null) {
            try {
                AppState.sipAccount.delete();
            } catch (Exception e) {
            }
        }

        Runtime.getRuntime().gc();

    }

    public void init(InitCallback _listener, String _hostName, Context ctx) {
        initLib(_listener, _hostName, false, ctx);
    }

    /**
     * Each early return on a library failure leaves AppState.isInitialized false and the
     * half-built endpoint in place.
     */
    public void initLib(InitCallback _listener, String _hostName, boolean isInitializing, Context ctx) {

        // Set to 1 when AppState.hasCertificates() is true, else 0. It selects the transport type,
        // SRTP setting, contact rewriting and proxy URI form below.
        int useTls = 0;

        if (AppState.hasCertificates()) {
            Log.d("wwmobile", "use tls");
            useTls = 1;
        } else {
            Log.d("wwmobile", "use udp");
            useTls = 0;
        }

        listener = _listener;
        hostName = _hostName;

        endpoint = new Endpoint();
        try {
            endpoint.libCreate();
        } catch (Exception e) {
            Log.d("MyApp", "could not create library");
            return;
        }

        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        Log.d("MyApp", "current mode: " + Integer.toString(am.getMode()));

        // A missing or non-numeric property leaves the rate at 0, which is not adopted below.
        int outputSampleRate = 0;
        try {
            outputSampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        } catch (NumberFormatException e) {
        }

        // Only these five rates are adopted. For example, 48000 becomes the default, while 22050
        // or 0 leaves AppState.defaultSampleRate as it was.
        if (outputSampleRate == 8000 || outputSampleRate == 16000 || outputSampleRate == 32000 || outputSampleRate == 48000 || outputSampleRate == 44100) {
            AppState.defaultSampleRate = outputSampleRate;
        }

        transportConfig = new TransportConfig();
        epConfig = new EpConfig();
        // Library logging is set to level 0. CR and newline decorations are removed because
        // ConsoleLogWriter's println already ends each line.
        epConfig.getLogConfig().setLevel(0);
        epConfig.getLogConfig().setConsoleLevel(0);
        LogConfig log_cfg = epConfig.getLogConfig();
        logWriter = new ConsoleLogWriter();
        log_cfg.setWriter(logWriter);
        log_cfg.setDecor(log_cfg.getDecor() & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
        UaConfig uaCfg = epConfig.getUaConfig();
        uaCfg.setUserAgent("wwphone Android 3.9.50");

        // An empty vector leaves the endpoint with no STUN servers.
        uaCfg.setStunServer(new StringVector());
        uaCfg.setNatTypeInSdp(0);

        MediaConfig med = epConfig.getMedConfig();
        // When AppState.connected is true, VAD is off and the echo-canceller tail is 0; a later
        // block adds low-latency timing.
        if (AppState.connected) {
            med.setNoVad(true);
            med.setEcTailLen(0);
        }
        // For backend 2 with samplingRate 0, the device output rate is used if it is one of the
        // five accepted rates, else 16000 (44100 stays, 22050 becomes 16000). Other backends with
        // samplingRate 0 use AppState.defaultSampleRate, and any nonzero samplingRate, such as
        // 8000, is used as is.
        int clockRate = 16000;

        if (AppState.audioBackend == 2 && AppState.samplingRate == 0) {

            clockRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));

            if (clockRate == 8000 || clockRate == 16000 || clockRate == 32000 || clockRate == 48000 || clockRate == 44100) {
            } else {
                clockRate = 16000;
            }
        } else if (AppState.samplingRate == 0) {
            try {
                clockRate = AppState.defaultSampleRate;
            } catch (Exception e) {
                clockRate = 16000;
            }
        } else {
            clockRate = AppState.samplingRate;
        }

        med.setSndClockRate(clockRate);

        // The conference clock stays at 16000 whatever the sound clock rate, so pjsua2 resamples
        // between the two when they differ.
        med.setClockRate(16000);
        med.setHasIoqueue(true);
        med.setThreadCnt(1);
        med.setQuality(5);
        med.setChannelCount(1);
        med.setJbInit(150);
        med.setJbMaxPre(300);
        med.setJbMax(420);
        // VAD ends up disabled in every case.
        med.setNoVad(true);

        // Any echoCanceller value other than "1" sets the tail to zero; in connected mode it is
        // already 0.
        if (!AppState.echoCanceller.equals("1")) {
            med.setEcTailLen(0);
        }

        // Connected mode uses 10 ms audio frames, zero sound latency and its own jitter-buffer
        // values. These replace 150/300/420 above with 180/100/300/400.
        if (AppState.connected) {
            med.setAudioFramePtime(10);
            med.setSndPlayLatency(0);
            med.setSndRecLatency(0);

            med.setJbInit(180);
            med.setJbMinPre(100);
            med.setJbMaxPre(300);
            med.setJbMax(400);
        }

        epConfig.setMedConfig(med);

        try {
            endpoint.libInit(epConfig);
        } catch (Exception e) {
            Log.d("MyApp", "could not init library");
            return;
        }

        // Makes up to 20 attempts, and a thrown exception counts as a failed attempt. The loop
        // ends at the first id other than -1; if every attempt fails, initialization continues
        // anyway.
        for (int i = 0; i < 20; i++) {

            try {
                if (useTls != 0) {
                    TlsConfig tls = new TlsConfig();
                    File f = new File(wwmobile.getInstance().getFilesDir() + "/calist.crt");
                    // calist.crt in the app files directory is preferred, and ca.crt is used only
                    // when it is absent. The client certificate and key come from the same
                    // directory, and both peers are verified.
                    if (f.exists()) {
                        tls.setCaListFile(wwmobile.getInstance().getFilesDir() + "/calist.crt");
                    } else {
                        tls.setCaListFile(wwmobile.getInstance().getFilesDir() + "/ca.crt");
                    }
                    tls.setCertFile(wwmobile.getInstance().getFilesDir() + "/client.crt");
                    tls.setPrivKeyFile(wwmobile.getInstance().getFilesDir() + "/client.key");
                    tls.setVerifyClient(true);
                    tls.setVerifyServer(true);

                    if (AppState.onlyTls13 == 1) {
                        tls.setProto(32);
                    } else {
                        tls.setProto(16);
                    }

                    transportConfig.setTlsConfig(tls);

                    // TLS binds a randomized port, while UDP uses port 0 so the system picks one.
                    transportConfig.setRandomizePort(true);
                    transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);
                } else {
                    transportConfig.setPort(0);
                    transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
                }

                if (transportId != -1) {
                    break;
                }
            } catch (Exception e) {
                Log.d("MyApp", "could not create transport");
                System.out.println(e);
            }

        }

        if (AppState.connected) {

            try {
                endpoint.audDevManager().setInputLatency(0, true);
                endpoint.audDevManager().setOutputLatency(0, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AccountConfig cfg = new AccountConfig();

        // With no user or host, a fixed dummy identity URI is used so an account can still be
        // created.
        if (AppState.sipUser.equals("") || AppState.host.equals("")) {
            cfg.setIdUri("sip:dummy@sample.org");
        } else {
            cfg.setIdUri("sip:" + AppState.sipUser + "@" + AppState.host);
        }

        cfg.getNatConfig().setIceEnabled(false);
        cfg.getVideoConfig().setAutoTransmitOutgoing(false);
        cfg.getVideoConfig().setAutoShowIncoming(false);
        cfg.getNatConfig().setMediaStunUse(1);
        cfg.getNatConfig().setSipStunUse(1);

        AccountIpChangeConfig ipChange = cfg.getIpChangeConfig();

        if (useTls != 0) {
            ipChange.setShutdownTp(true);
        } else {
            ipChange.setShutdownTp(true);
        }

        ipChange.setReinvUseUpdate(1);
        ipChange.setHangupCalls(false);
        ipChange.setReinviteFlags(50);
        ipChange.setReinvUseUpdate(1);
        cfg.setIpChangeConfig(ipChange);

        // Only the TLS path turns on contact rewriting and sets a media QoS type. Each path sets
        // its own SRTP use value.
        if (useTls != 0) {
            cfg.getMediaConfig().setSrtpUse(1);
            cfg.getNatConfig().setContactRewriteUse(1);
            cfg.getMediaConfig().getTransportConfig().setQosType(3);
        } else {
            cfg.getMediaConfig().setSrtpUse(0);
        }

        try {
            // In pjsua2 a priority of 0 disables a codec and higher values are preferred. So PCMA
            // (11) ranks above PCMU (10), and AMR and AMR-WB are off. opusnb is off when
            // smallBwCodec is "0"; otherwise it gets 254, above both. An exception stops the
            // remaining priority settings.
            endpoint.codecSetPriority("PCMU/8000", (short) 10);
            endpoint.codecSetPriority("PCMA/8000", (short) 11);
            endpoint.codecSetPriority("AMR-WB/16000", (short) 0);
            endpoint.codecSetPriority("AMR/8000", (short) 0);
            if (AppState.smallBwCodec.equals("0")) {
                endpoint.codecSetPriority("opusnb/48000/2", (short) 0);
            } else {
                endpoint.codecSetPriority("opusnb/48000/2", (short) 254);
            }
        } catch (Exception e) {
        }

        // credentials
        AuthCredInfoVector creds = cfg.getSipConfig().getAuthCreds();
        // After clearing, exactly one digest credential is added for any realm ("*"). The literal
        // dummy user and password are used when user or password is empty.
        creds.clear();
        if (AppState.sipUser.equals("") || AppState.sipPassword.equals("")) {
            creds.add(new AuthCredInfo("digest", "*", "dummy", 0, "dummy"));
        } else {
            creds.add(new AuthCredInfo("digest", "*", AppState.sipUser, 0, AppState.sipPassword));
        }

        StringVector proxies = cfg.getSipConfig().getProxies();
        // Sets one proxy: the configured host, with ;transport=tls on the TLS path, or a fixed
        // default when the host is empty.
        proxies.clear();
        if (AppState.host.equals("")) {
            proxies.add("sip:sample.org");
        } else {
            if (useTls != 0) {
                proxies.add("sip:" + AppState.host + ";transport=tls");
            } else {
                proxies.add("sip:" + AppState.host);
            }
        }

        cfg.getCallConfig().setTimerUse(0);
        // The account is created after the transport and before libStart.
        AppState.sipAccount = createAccount(cfg);
        try {
            AppState.sipAccount.setDefault();
        } catch (Exception e) {

        }
        try {
            endpoint.libStart();
        } catch (Exception e) {
            Log.d("MyApp", "could not start library");
            return;
        }

        Log.d("MyApp", "init done");
        // Reached only after libStart succeeds.
        AppState.isInitialized = true;
    }

    public void setSoundConnected(boolean isConnect) {

        // Rescans devices when the chosen backend differs from the last one selected. It then
        // connects or disconnects with isPermanent false, which skips the null-device reset.
        if (AppState.audioBackend != audioDriver) {
            refreshAudioDevices();
        }

        if (isConnect) {
            connectSound(null, false);
        } else {
            disconnectSound(null, false);
        }
    }

    /**
     * A transmit level of zero silences the microphone into the call; applyMicGain restores it.
     */
    public void muteCapture() {
        try {
            endpoint
                    .audDevManager()
                    .getCaptureDevMedia()
                    .adjustTxLevel(0);
        } catch (Exception e) {
        }
    }

    public void setNullAudioDevice() {
        try {
            // Switching to the null device and then rescanning closes the real devices and opens
            // them again.
            endpoint.audDevManager().setNullDev();
            refreshAudioDevices();
        } catch (Exception e) {
        }
    }

    public void refreshAudioDevices() {
        try {
            endpoint.audDevManager().refreshDevs();

            int playbackDevice = -1;
            int captureDevice = -1;
            // A device matches if its name contains "Default" for backend 2, "JNI" for 1 or
            // "OpenSL" for 0. Among matches, capture takes a device with inputs and playback one
            // with outputs, possibly the same device. The scan stops once both are set and records
            // audioDriver. For example, backend 1 with a two-way "JNI" device at index 3 gives
            // setAudioDevs(3, 3).
            for (int i = 0; i < endpoint.audDevManager().enumDev2().size(); i++) {

                Log.d("wwmobile", "wwauddevice: " + endpoint.audDevManager().enumDev2().get(i).getName().toString() + " " + endpoint.audDevManager().enumDev2().get(i).getDriver().toString());

                if (AppState.audioBackend == 2) {
                    if (endpoint.audDevManager().enumDev2().get(i).getName().toString().contains("Default")) {
                        if (endpoint.audDevManager().enumDev2().get(i).getInputCount() > 0) {
                            Log.d("wwmobile", "Oboe capture audio device set to " + i);
                            captureDevice = i;

                        }

                        if (endpoint.audDevManager().enumDev2().get(i).getOutputCount() > 0) {
                            Log.d("wwmobile", "Oboe playback audio device set to " + i);
                            playbackDevice = i;
                        }

                        if (playbackDevice != -1 && captureDevice != -1) {
                            audioDriver = 2;
                            break;
                        }

                    }
                }

                if (AppState.audioBackend == 1) {
                    if (endpoint.audDevManager().enumDev2().get(i).getName().toString().contains("JNI")) {
                        if (endpoint.audDevManager().enumDev2().get(i).getInputCount() > 0) {
                            captureDevice = i;
                        }

                        if (endpoint.audDevManager().enumDev2().get(i).getOutputCount() > 0) {
                            playbackDevice = i;
                        }

                        if (playbackDevice != -1 && captureDevice != -1) {
                            audioDriver = 1;
                            break;
                        }

                    }
                }

                if (AppState.audioBackend == 0) {
                    if (endpoint.audDevManager().enumDev2().get(i).getName().contains("OpenSL")) {
                        if (endpoint.audDevManager().enumDev2().get(i).getInputCount() > 0) {
                            captureDevice = i;
                        }

                        if (endpoint.audDevManager().enumDev2().get(i).getOutputCount() > 0) {
                            playbackDevice = i;
                        }

                        if (playbackDevice != -1 && captureDevice != -1) {
                            audioDriver = 0;
                            break;
                        }

                    }
                }
            }

            // If either device is missing, the current devices and audioDriver stay unchanged.
            if (playbackDevice > -1 && captureDevice > -1) {
                endpoint.audDevManager().setAudioDevs(playbackDevice, captureDevice);
            }

        } catch (Exception e) {
            Log.d("wwmobile", "aud dev error");
        }
    }

    public void connectSound(Context ctx, boolean isPermanent) {

        // The null-device reset runs before the soundConnected guard, so a permanent call repeats
        // it even when sound is already connected.
        if (isPermanent && AppState.resetToNullDev == 1 && AppState.audioBackend == 2 && (AppState.samplingRate == 0 || AppState.samplingRate == 8000 || AppState.samplingRate == 16000)) {
            setNullAudioDevice();
        }

        if (soundConnected) {
            return;
        }

        // Backend 2 switches to 8000 only when samplingRate is a fixed rate other than 8000 or
        // 16000, such as 48000; with 0, 8000 or 16000 it keeps its rate. Other backends always
        // switch to 8000.
        if (AppState.audioBackend == 2 && (AppState.samplingRate != 0 && AppState.samplingRate != 16000 && AppState.samplingRate != 8000)) {
            setSamplingRate(8000);
        } else if (AppState.audioBackend != 2) {
            setSamplingRate(8000);
        }

        soundConnected = true;
    }

    public void setSamplingRate(int rate) {

        Log.d("wwmobile", "setSamplingRate called");

        // On backend 2, rate 0 is replaced by defaultSampleRate if that is one of the five
        // accepted rates, else by 16000. The rate then takes the first branch.
        if (AppState.audioBackend == 2 && rate == 0) {
            rate = AppState.defaultSampleRate;

            if (rate == 8000 || rate == 16000 || rate == 32000 || rate == 48000 || rate == 44100) {
            } else {
                rate = 16000;
            }
        }

        // The null device is selected before the clock changes and devices are picked again
        // afterwards, so audio restarts at the new rate.
        if (rate > 0) {
            try {
                Log.d("wwmobile", "set nullDev");
                endpoint.audDevManager().setNullDev();
                endpoint.audDevManager().setSndClockRate(rate);
                refreshAudioDevices();
            } catch (Exception e) {
            }

            Log.d("wwmobile", "set sampling rate to " + Integer.toString(rate));
        } else {
            // Reached with 0 on other backends, or with a negative rate. A nonzero samplingRate is
            // used; otherwise defaultSampleRate if it is between 1 and 191999, else 16000. For
            // example, backend 1 with samplingRate 0 and default 48000 gives 48000.
            int clockRate = 16000;
            try {
                if (AppState.samplingRate == 0) {
                    clockRate = AppState.defaultSampleRate;
                    if (clockRate > 0 && clockRate < 192000) {
                    } else {
                        clockRate = 16000;
                    }
                } else {
                    clockRate = AppState.samplingRate;
                }

            } catch (Exception e) {
                clockRate = 16000;
            }

            try {
                endpoint.audDevManager().setNullDev();
                endpoint.audDevManager().setSndClockRate(clockRate);
                refreshAudioDevices();
            } catch (Exception e) {
            }

            Log.d("wwmobile", "set sampling rate to " + Integer.toString(clockRate));
        }

        try {
            Log.d("wwmobile", "latency: " + Long.toString(endpoint.audDevManager().getOutputLatency()));
        } catch (Exception e) {
        }

    }

    public void applyMicGain() {

        try {
            // Uses the same micGain / 50 mapping as CallHandle, so micGain 100 doubles the level.
            endpoint
                    .audDevManager()
                    .getCaptureDevMedia()
                        .adjustTxLevel((float) AppState.micGain / 50F);
        } catch (Exception e) {
        }
    }

    public void disconnectSound(Context ctx, boolean isPermanent) {

        Log.d("wwmobile", "reconnect sound 2");
        if (isPermanent && AppState.resetToNullDev == 1 && AppState.audioBackend == 2 && (AppState.samplingRate == 0 || AppState.samplingRate == 8000 || AppState.samplingRate == 16000 )) {
            setNullAudioDevice();
        }


        if (!soundConnected) {
            return;
        }

        Log.d("MyApp", "unset bluetooth compat");

        // Mirrors connectSound: the same cases that switched to 8000 restore the normal rate
        // through setSamplingRate(0).
        if (AppState.audioBackend == 2 && (AppState.samplingRate != 0 && AppState.samplingRate != 16000 && AppState.samplingRate != 8000)) {
            setSamplingRate(0);
        } else if (AppState.audioBackend != 2) {
            setSamplingRate(0);
        }

        soundConnected = false;
    }

}
