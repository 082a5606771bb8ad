// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records calls in public fields instead of driving a native stack: lifecycle steps only set
 * state, transports get counting ids, and handleIpChange synchronously reports media state to each
 * confirmed call, then clears the ongoing change.
 */
public class Endpoint {
    public static Endpoint instance;
    /** 0 new, 1 created, 2 initialised, 3 started, 4 destroyed. */
    public int state;
    public EpConfig config;
    public final Map<Integer, Integer> transports = new HashMap<>();
    public final Map<String, Short> codecPriorities = new HashMap<>();
    public final Map<Thread, String> threads = new ConcurrentHashMap<>();
    public IpChangeParam lastIpChangeParam;
    public int ipChangeCount;
    public volatile long lastIpChange;
    private volatile int ongoingIpchange;
    private int nextTransportId;
    private final AudDevManager audDevManager = new AudDevManager();

    public Endpoint() { instance = this; }
    public void libCreate() throws Exception { state = 1; threads.put(Thread.currentThread(), "main"); }
    public void libInit(EpConfig cfg) throws Exception { config = cfg; state = 2; }
    public void libStart() throws Exception { state = 3; }
    public void libDestroy() throws Exception { state = 4; }
    public void delete() {}
    public int transportCreate(int type, TransportConfig cfg) throws Exception { transports.put(nextTransportId, type); return nextTransportId++; }
    public void transportClose(int id) throws Exception { transports.remove(id); }
    public AudDevManager audDevManager() { return audDevManager; }
    public void codecSetPriority(String codecId, short priority) throws Exception { codecPriorities.put(codecId, priority); }
    public boolean libIsThreadRegistered() { return threads.containsKey(Thread.currentThread()); }
    public void libRegisterThread(String name) throws Exception { threads.put(Thread.currentThread(), name); }

    /** Re-invites the confirmed calls (their media is renewed) and ends the ongoing IP change. */
    public void handleIpChange(IpChangeParam prm) throws Exception {
        lastIpChangeParam = prm;
        ipChangeCount++;
        for (Call c : Call.calls) if (c.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) c.onCallMediaState(new OnCallMediaStateParam());
        ongoingIpchange = 0;
    }
    public int getOngoingIpchange() { return ongoingIpchange; }
    public void setOngoingIpchange(int value) { ongoingIpchange = value; }
    public void setLastIpChange(long time) { lastIpChange = time; }
}
