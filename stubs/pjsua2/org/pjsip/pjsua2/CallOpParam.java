// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

public class CallOpParam {
    public int statusCode;
    private final CallSetting opt = new CallSetting();
    private final SipTxOption txOption = new SipTxOption();
    public CallOpParam() {}
    public CallOpParam(boolean useDefaultCallSetting) {}
    public void setStatusCode(int v) { statusCode = v; }
    public CallSetting getOpt() { return opt; }
    public SipTxOption getTxOption() { return txOption; }
}
