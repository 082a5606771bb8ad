// Stand-in for the native pjsua2 SIP library: plain Java that keeps state, no network or audio.
package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Account {
    public static final List<Account> accounts = new CopyOnWriteArrayList<>();
    public static Account defaultAccount;
    public AccountConfig accountConfig;
    public boolean registered;

    public Account() {}
    public void create(AccountConfig cfg) throws Exception { accountConfig = cfg; accounts.add(this); }
    public void setDefault() throws Exception { defaultAccount = this; }
    public void modify(AccountConfig cfg) throws Exception { accountConfig = cfg; }
    public void setRegistration(boolean renew) throws Exception { registered = renew; onRegState(new OnRegStateParam()); }
    public void delete() { accounts.remove(this); }

    public void onIncomingCall(OnIncomingCallParam prm) {}
    public void onInstantMessage(OnInstantMessageParam prm) {}
    public void onRegState(OnRegStateParam prm) {}
}
