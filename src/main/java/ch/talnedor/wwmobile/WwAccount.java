/*
 * Subclasses the pjsua2 Account to receive SIP events for one account whose AccountConfig it
 * keeps. Each incoming call is wrapped in a CallHandle that a one-shot timer deletes two seconds
 * later, registering the timer's thread with the pjsip library first when needed. Registration
 * changes are ignored, and instant messages are only printed to standard output.
 */
package ch.talnedor.wwmobile;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

class WwAccount extends Account {
    public AccountConfig config;

    WwAccount(AccountConfig config) {
        super();
        this.config = config;
    }

    @Override
    public void onIncomingCall(final OnIncomingCallParam prm) {
        // Nothing here answers or rejects the call; the handle exists only until the timer below
        // deletes it.
        final CallHandle call = new CallHandle(this, prm.getCallId());

        // Delete the incoming call object after a short delay
        try {
            final Timer deleter = new Timer();
            deleter.schedule(new TimerTask() {
                @Override
                public void run() {
                    // the timer's thread ends with its one task
                    deleter.cancel();
                    // The handle is deleted only when wwmobile.ready is true; otherwise it is left
                    // undeleted.
                    if (wwmobile.ready) {
                        // pjsip requires a thread calling into it to be registered first; a
                        // failure during registration or delete is swallowed.
                        if (!PjsipService.endpoint.libIsThreadRegistered()) {
                            try {
                                PjsipService.endpoint.libRegisterThread("CallDeleter");
                                call.delete();
                            } catch (Exception ex) {

                            }
                        } else {
                            call.delete();
                        }
                    }
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // Notified with registration status
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        System.out.println("======== Incoming pager ======== ");
        System.out.println("From     : " + prm.getFromUri());
        System.out.println("To       : " + prm.getToUri());
        System.out.println("Contact  : " + prm.getContactUri());
        System.out.println("Mimetype : " + prm.getContentType());
        System.out.println("Body     : " + prm.getMsgBody());
    }
}
