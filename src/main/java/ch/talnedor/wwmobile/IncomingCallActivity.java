/*
 * Shows an incoming call over the lock screen and turns the user's accept or reject into an action
 * on the call. The caller details and pickup code come from static fields set before launch.
 * Accept and reject can come from the slider, from a launching or new intent whose action is
 * "accept" or "reject", or from an answercall local broadcast. answerCall sends a VoIP answer or a
 * callthrough broadcast, or offers both in a dialog, according to AppState.useVoipIncoming, and
 * rejectCall passes the pickup code to rejectListener. A local receiver also closes the screen on
 * request and refreshes the caller name when a directoryresult arrives.
 */
package ch.talnedor.wwmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IncomingCallActivity extends Activity {
    /**
     * These static fields are shared with the code that launches this screen; answer and reject
     * read pickupCode and callerName at the moment they run.
     */
    public static String pickupCode=null;
    public static String callerName=null;
    public static String callerNumber=null;
    public static String calledNumber =null;
    /**
     * On reject it receives the pickup code, but only when both are set; anything it throws is
     * ignored.
     */
    public static LogListener rejectListener=null;
    public static AlertDialog confirmDialog=null;
    /**
     * True from onStart until onStop.
     */
    public static boolean started=false;
    LocalBroadcastManager broadcastManager;

    /**
     * Time of the last answer or reject that passed the guard; a further call within 800 ms of it
     * is ignored.
     */
    private long lastActionTime;

    /**
     * Each action is tested on its own rather than in an else chain; close also marks the call as
     * inactive before finishing.
     */
    BroadcastReceiver actionReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ch.talnedor.wwmobile.action.close")) {
                AppState.callActive=false;
                cancelNotification();
                finish();
            }
            if (intent.getAction().equals("ch.talnedor.wwmobile.action.directoryresult")) {
                updateDirectory();
            }
            if (intent.getAction().equals("ch.talnedor.wwmobile.action.answercall")) {
                answerCall();
            }
         }
    };

    /**
     * Back is swallowed, so the screen leaves only through accept, reject, a close broadcast or
     * onResume finding no active call.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the screen is already showing, repeated accept or reject intents arrive here and
        // pass through the same 800 ms guard.
        if (intent.getAction()!=null && intent.getAction().equals("accept")) answerCall();
        else if (intent.getAction()!=null && intent.getAction().equals("reject")) rejectCall(null);
    }

    private synchronized void answerCall() {
        // Example: an accept at 1000 ms stores 1000; a second one at 1500 returns here, while one
        // at 1900 goes on.
        if (System.currentTimeMillis()-this.lastActionTime<800) return;
        // callerName is replaced with "unknown" when null, so the second null dialog below can
        // never show.
        if (callerName == null) callerName = "unknown";
        if (pickupCode == null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage("pickup is null!");
            adb.setCancelable(true);
            adb.show();
        }
        if (callerName == null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage("src is null!");
            adb.setCancelable(true);
            adb.show();
        }
        // The timestamp is stored even when pickupCode is null and nothing is done, so a retry
        // within 800 ms is still ignored.
        this.lastActionTime=System.currentTimeMillis();
        if (pickupCode != null && callerName != null) {
            // Value 1 answers over VoIP, 2 always uses callthrough, and any other value asks the
            // user with a dialog.
            if (AppState.useVoipIncoming==1) {
                try {
                    // The "9*" prefix plus the pickup code is stored as the number to dial, and the
                    // same prefix is used for callthrough.
                    AppState.numberToDial = "9*" + pickupCode;
                    AppState.pendingNumber = callerName;
                    sendAnswer();
                } catch (Exception e) {
                }
            } else if (AppState.useVoipIncoming==2) {
                try {
                    sendCallThrough(pickupCode, callerName);
                } catch (Exception e) {
                }
                cancelNotification();
                finish();
            } else {
                // Only one choice dialog is kept at a time; the static field is cleared by its
                // buttons or when the screen is destroyed, and while it is set, later accept
                // attempts do nothing.
                if (confirmDialog!=null) return;
                // The dialog is not cancelable, so it closes only through one of its two buttons
                // or onDestroy.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(getString(R.string.which_line));
                adb.setCancelable(false);
                adb.setPositiveButton("Callthrough", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                            confirmDialog =null;
                        }
                        if (pickupCode != null && callerName != null) {
                            try {
                                sendCallThrough(pickupCode, callerName);
                            } catch (Exception e) {
                            }
                        }
                        cancelNotification();
                        finish();
                    }
                });
                // The VoIP button leaves finishing to sendAnswer, which calls finish whether or
                // not the service is running.
                adb.setNeutralButton("VoIP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                            confirmDialog =null;
                        }
                        if (pickupCode != null && callerName != null) {
                            try {
                                AppState.numberToDial = "9*" + pickupCode;
                                AppState.pendingNumber = callerName;
                                sendAnswer();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                confirmDialog = adb.create();
                // runOnUiThread shows the dialog at once when already on the main thread, and
                // posts it there otherwise.
                this.runOnUiThread(new Runnable() {   // update ui
                    @Override
                    public void run() {
                        confirmDialog.show();
                    }
                });

            }
        }
    }

    /**
     * Every call to finish in this class follows this cancel, except sendAnswer's when the
     * connection service is running.
     */
    private void cancelNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.cancel(0xFFFF);
    }

    /**
     * Both extras carry the same "9*" dialing string built from the pickup code.
     */
    private void sendCallThrough(String pickup, String caller) {
        Intent answerIntent = new Intent("ch.talnedor.wwmobile.action.callthrough");
        answerIntent.putExtra("number_to_dial", "9*" + pickup);
        answerIntent.putExtra("pickup", "9*" + pickup);
        try {LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(answerIntent);} catch (Exception e) {}
    }

    private void updateDirectory() {
        // A non-empty override for the caller number replaces the shown name, stops further
        // reverse lookups and shows the muted label. Unlike onCreate, the numbers are shown here
        // without formatting, and view errors are ignored.
        String value=ContactLookup.getOverride(callerNumber);
        if (value!=null && !value.equals("")) {
            AppState.incomingCallerName=value;
            AppState.reverseLookupWanted=false;
            AppState.isMuted=true;
            try {
                ((TextView) findViewById(R.id.muted)).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            try {
                TextView peerView = (TextView) findViewById(R.id.nameView);
                if (peerView != null) peerView.setText(value);
                TextView numberView = (TextView) findViewById(R.id.numberView);
                if (!AppState.incomingCallerNumber.equals(AppState.incomingCallerName))
                    numberView.setText(getString(R.string.callee2, AppState.incomingCallerNumber, AppState.calledNumber));
                else numberView.setText(getString(R.string.callee, AppState.calledNumber));
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        Intent extraIntent = getIntent();
        if (extraIntent != null && extraIntent.getAction() != null) {
            if (extraIntent.getAction().equals("accept")) answerCall();
            else if (extraIntent.getAction().equals("reject")) rejectCall(null);
        }
        // An accept or reject handled above runs before the layout exists. Resetting the timestamp
        // to 0 means the first slider action is never held back by that earlier action.
        this.lastActionTime=0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        if (AppState.isMuted) {
            try {
                ((TextView) findViewById(R.id.muted)).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        } else {
            try {
                ((TextView) findViewById(R.id.muted)).setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
        }
        TextView peerView = (TextView) findViewById(R.id.nameView);
        if (peerView != null) {
            // When the caller's number and name differ, the name is shown as it is; otherwise
            // callerName holds a number and is formatted as one.
            if (!AppState.incomingCallerNumber.equals(AppState.incomingCallerName))
                peerView.setText(callerName);
            else peerView.setText(AppState.formatPhoneNumber(callerName));
        }
        TextView numberView = (TextView) findViewById(R.id.numberView);
        // The callee2 text carries both the caller and the called number, while the plain callee
        // text carries only the called number.
        if (!AppState.incomingCallerNumber.equals(AppState.incomingCallerName))
            numberView.setText(getString(R.string.callee2, AppState.formatPhoneNumber(AppState.incomingCallerNumber), AppState.formatPhoneNumber(AppState.calledNumber)));
        else numberView.setText(getString(R.string.callee, AppState.formatPhoneNumber(AppState.calledNumber)));
        // The lookup result is not used directly; a later directoryresult broadcast makes the
        // receiver rerun updateDirectory.
        if (AppState.reverseLookupWanted) {
            new DataLoader(this, AppState.sipUser, AppState.sipPassword, main.appState, 0, 76, callerNumber).execute(new String[]{"https://" + AppState.host + "/api/?was=" + callerNumber});
        }

        // Registered here and unregistered in onDestroy; an accept handled earlier in onCreate
        // runs before this receiver exists.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ch.talnedor.wwmobile.action.close");
        intentFilter.addAction("ch.talnedor.wwmobile.action.directoryresult");
        intentFilter.addAction("ch.talnedor.wwmobile.action.answercall");
        broadcastManager.registerReceiver(actionReceiver, intentFilter);
        UnlockBar unlockBar=(UnlockBar)findViewById(R.id.slider);
        unlockBar.setOnAcceptListener(new UnlockBar.OnAcceptListener() {
                                          @Override
                                          public void onAccept() {
                                              answerCall();
                                          }
                                      });
        unlockBar.setOnRejectListener(new UnlockBar.OnRejectListener() {
                                          @Override
                                          public void onReject() {
                                              rejectCall(null);
                                          }
                                      });
    }

    /**
     * Called with null from the slider and from intents. The reject listener is notified only when
     * a pickup code is known, but the notification is cancelled and the screen closes either way.
     */
    public void rejectCall(View view) {
        if (System.currentTimeMillis()-this.lastActionTime<800) return;
        this.lastActionTime=System.currentTimeMillis();
        if (rejectListener!=null && pickupCode!=null) {
            try {
                rejectListener.onCancelPickup(pickupCode);
            } catch (Exception e) {
            }
        }
        cancelNotification();
        finish();
    }

    public void sendAnswer() {
        // With the connection service running, the answer goes out as a local broadcast carrying
        // the caller and pickup code, and the notification is left in place. Without the service,
        // only the notification is cancelled. Both paths close the screen.
        if (MyConnectionService.serviceRunning) {
            Log.d("IncomingCallAction", "send: ch.talnedor.wwmobile.task.call_action");
            Intent sendIntent = new Intent("ch.talnedor.wwmobile.task.call_action");
            sendIntent.putExtra("call_action", "answer");
            sendIntent.putExtra("src", callerName);
            sendIntent.putExtra("pickup", pickupCode);
            try {LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sendIntent);} catch (Exception e) {}
        } else {
            cancelNotification();
        }
        finish();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // These flags keep the screen on and full screen, and show it over the keyguard while
        // waking the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops close or answer broadcasts from reaching a
        // destroyed screen, and the static dialog is dismissed so it outlives no screen.
        broadcastManager.unregisterReceiver(actionReceiver);
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        super.onDestroy();
        Log.d("IncomingCallActivity", "destroy");
        Runtime.getRuntime().gc();
    }

    @Override
    public void onStart() {
        started=true;
        super.onStart();
    }

    @Override
    public void onStop() {
        started=false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to a call that AppState.callActive marks as ended removes the notification
        // and closes the screen.
        if (!AppState.callActive) {
            cancelNotification();
            finish();
        }
    }
}
