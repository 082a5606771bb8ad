// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class AccountConfig {
    public String idUri;
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();
    private AccountIpChangeConfig ipChangeConfig = new AccountIpChangeConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountCallConfig callConfig = new AccountCallConfig();
    public void setIdUri(String v) { idUri = v; }
    public void setIpChangeConfig(AccountIpChangeConfig v) { ipChangeConfig = v; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountVideoConfig getVideoConfig() { return videoConfig; }
    public AccountIpChangeConfig getIpChangeConfig() { return ipChangeConfig; }
    public AccountMediaConfig getMediaConfig() { return mediaConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountCallConfig getCallConfig() { return callConfig; }
}
