/*
 * Runs the self-managed Android Telecom side of a SIP phone built on pjsua2. It keeps at most one
 * Connection at a time for incoming and outgoing calls, places and hangs up calls, rings the
 * device and posts the call notifications. Nearly all control arrives as local broadcasts, and one
 * receiver dispatches them by action to routing, hold, transfer, DTMF, hangup and call-state
 * handling. Call state is shared through static fields here, in AppState and in wwmobile, so the
 * background tasks and other screens see the same currentCall and flags. createConnection and
 * placeCall run initPjsip first, which creates the library and applies the account on first use. A
 * system connectivity receiver and two AsyncTasks watch for network changes during a call, wait
 * until the server answers over HTTPS, and then have pjsua2 move the call to the new address.
 */
package ch.talnedor.wwmobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.time.Instant;
import java.util.Locale;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountIpChangeConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendDtmfParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Holds at most one PhoneConnection in connection; both onCreate...Connection methods refuse a new
 * one while it or currentCall is set.
 */
public class MyConnectionService extends ConnectionService {
	static final String NOTIFICATION_CHANNEL_ID = "wwmobile_activity1";

	/**
	 * The single live Telecom connection. Every teardown path clears this field before calling
	 * destroy(), so it never refers to a destroyed connection.
	 */
	private PhoneConnection connection;
	/**
	 * Set in onCreate and cleared in onDestroy; public so other code can tell whether the service
	 * is alive.
	 */
	public static boolean serviceRunning = false;
	/**
	 * The pjsua2 call in progress, static so the nested AsyncTasks and the network receiver can
	 * check it. placeCall sets it before makeCall; it is cleared when makeCall fails or a hangup
	 * finds the session already terminated.
	 */
	public static CallHandle currentCall;
	/**
	 * Output route as last requested through AUDIO_STATE; after any route change at most one of
	 * the two is true.
	 */
	public static boolean speakerOn, bluetoothOn;
	public static boolean muted;
	public static boolean onHold;
	public static boolean transferring;
	/**
	 * Set when the VOLUME action adjusts the capture level; the settings are saved and the flag
	 * cleared once the call disconnects.
	 */
	private boolean micGainChanged = false;
	/**
	 * Notification id for the ringing notification; copied into activeNotificationId when the
	 * notification is shown.
	 */
	private static int ringNotificationId = 0xffff;
	/**
	 * Id of the ring notification currently shown, 0 when none, so cancelRingNotification skips
	 * the cancel when nothing is up.
	 */
	private static int activeNotificationId = 0;
	/**
	 * True only after a PAUSE from this service put the call on hold; RESUME does nothing unless
	 * it is set.
	 */
	private boolean onHoldByUser = false;
	private NetworkChangeReceiver networkReceiver=null;
	private boolean networkReceiverRegistered=false;
	private LocalBroadcastManager broadcastManager;
	private int audioMode;
	/**
	 * Destination of the last TRANSFER, reused when TRANSFER_REINVITE_DONE sends the transfer
	 * digits again.
	 */
	private String transferTarget = "";
	/**
	 * Vibration timings in milliseconds, starting with no delay and then alternating on and off:
	 * 300 on, 100 off, 300 on, 100 off, 1000 on, 500 off.
	 */
	private long[] vibratePattern = {0, 300, 100, 300, 100, 1000, 500};
	private boolean ringerActive = false;
	private PowerManager powerManager;
	private PowerManager.WakeLock ringerWakeLock = null;

	/**
	 * Caller id and time of the last close action. An incoming call with the same id within 4000
	 * ms of lastHangupTime is dropped; -1 means no id is recorded.
	 */
	private static int lastHungUpId = -1;
	private static long lastHangupTime = 0;
	/**
	 * Set by a BLUETOOTH route and cleared by HANDSET or SPEAKER; placeCall passes it to
	 * setSoundConnected so a new call starts on the chosen route.
	 */
	private static boolean pendingRoute = false;

	/**
	 * Handles every local broadcast registered in onCreate. The flag checks at the top run first
	 * on each broadcast, whatever its action.
	 */
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(
				Context context,
				Intent intent){
			// Freeing memory destroys the library, so the other pending requests are cleared first
			// and none of the steps below touches the destroyed endpoint in this pass.
			if (wwmobile.freeMemoryRequested) {
				wwmobile.freeMemoryRequested = false;
				wwmobile.accountChanged = false;
				wwmobile.audioResetRequested = false;
				wwmobile.ipChangeRequested = false;
				freeMemory();
			}
			// The flag is cleared even when no library exists, because initPjsip applies the
			// account whenever it creates the library.
			if (wwmobile.accountChanged){
				wwmobile.accountChanged = false;
				if (wwmobile.pjsipCreated)
					applyAccountConfig();
			}
			if (wwmobile.audioResetRequested){
				wwmobile.audioResetRequested = false;
				if (wwmobile.pjsipCreated){
					try{
						// Switches to the null device and sets audioDriver to -1, so
						// refreshAudioDevices starts with no driver selected; any failure is
						// ignored.
						PjsipService.endpoint.audDevManager().setNullDev();
						wwmobile.service.audioDriver = -1;
						wwmobile.service.refreshAudioDevices();
					}catch(Exception e){};
				}
			}
			if (wwmobile.ipChangeRequested) {
				wwmobile.ipChangeRequested = false;
				MyConnectionService.triggerIpChange();
			}
			Log.d("got intent", "got intent " + intent.getAction());
			// Routes are requested from Telecom through the connection, and nothing happens when
			// there is no connection. MUTE and UNMUTE act on pjsua2 directly and notify
			// CallActivity with message 20.
			if (intent.getAction().equals("ch.talnedor.wwmobile.action.AUDIO_ROUTE")) {
				String command = intent.getStringExtra("act");
				if (command != null) {
					Log.d("got intent", "para is " + command);
					// command gives the new route
					if (command.equals("BLUETOOTH")) {
						if (connection != null) {
							connection.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
							Log.d("MyConnectionService", "route bluetooth");
						}
					} else if (command.equals("HANDSET")) {
						if (connection != null) {
							connection.setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
							Log.d("MyConnectionService", "route earpiece");
						}
					} else if (command.equals("WIRED_HEADSET")) {
						if (connection != null) {
							connection.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET);
						}
					} else if (command.equals("SPEAKER")) {
						if (connection != null) {
							connection.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
							Log.d("MyConnectionService", "route speaker");
						}
					} else if (command.equals("MUTE")) {
						wwmobile.service.muteCapture();
						muted = true;
						if (CallActivity.activeHandler != null)
							Message.obtain(CallActivity.activeHandler, 20, null).sendToTarget();
					} else if (command.equals("UNMUTE")) {
						// Unmuting restores the capture level by reapplying the stored mic gain,
						// not a fixed level.
						wwmobile.service.applyMicGain();
						muted = false;
						if (CallActivity.activeHandler != null)
							Message.obtain(CallActivity.activeHandler, 20, null).sendToTarget();
					} else if (command.equals("VOLUME")) {
						try {
							if (!muted) {
								// The transmit level is micGain / 50, so 50 gives 1.0 and 100
								// gives 2.0. While muted only the flag is set, and the new gain
								// takes effect on unmute.
								PjsipService.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel((float)AppState.micGain / 50F);
							}
							micGainChanged = true;
						}catch(Exception e){};
					}
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.close")){
				// The close action records which caller id was hung up and when. This feeds the
				// 4000 ms duplicate window; a non-numeric incomingPickupCode records none.
				try {
					lastHungUpId = Integer.parseInt(AppState.incomingPickupCode);
				} catch (NumberFormatException e) {
					lastHungUpId = -1;
				}
				lastHangupTime = System.currentTimeMillis();
				stopRinging();
				// Only an incoming call that is not yet answered is torn down here. It is reported
				// as a remote hangup, which is CANCELED on Android P and later.
				if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED &&
						connection.incoming && !connection.answered) {
					setDisconnectedCause(connection, false /* local */,false);
					Log.d("MyConnectionService", "set disconnected remote");
					Connection remember = connection;
					connection = null;
					remember.destroy();
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.drop")){
				// Unlike close, drop tears down any connection not already disconnected and
				// reports it as a local hangup.
				stopRinging();
				if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED) {
					setDisconnectedCause(connection, true /* local */,false);
					Log.d("MyConnectionService", "set disconnected local");
					Connection remember = connection;
					connection = null;
					remember.destroy();
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.task.call_action")){
				String callAction = intent.getStringExtra("call_action");
				if (callAction.equals("stop_ringing")) {
					stopRinging();
				}else if (callAction.equals("answer")) {
					// Answering needs the microphone; without RECORD_AUDIO the request is ignored
					// and ringing goes on.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
						return;
					AppState as = AppState.getInstance(getApplicationContext());
					// The answer is a new outgoing call to 9* plus the pickup code; for example,
					// pickup 42 dials 9*42.
					AppState.numberToDial = "9*" + intent.getStringExtra("pickup");
					Log.d("MyConnectionService", "got answer call: " + AppState.numberToDial);
					stopRinging();
					// placeCall returns true only when no call was started, because of a missing
					// permission or a failed makeCall. While sequence is below 5 the attempt is
					// only counted; at 5 the connection is ended with the error cause.
					if (placeCall(AppState.numberToDial)) {
						if (connection != null) {
							// new try answering the call
							if (connection.sequence < 5) {
								connection.sequence++;
							} else {
								cancelRingNotification();
								setDisconnectedCause(connection, true /* local */, true);
								destroyConnection(connection);
								AppState.callActive = false;
							}
						} else {
							cancelRingNotification();
							AppState.callActive = false;
						}
					} else {
						// false means the call was started or placeCall had nothing to do. The
						// connection is marked answered so a later disconnect reports LOCAL or
						// REMOTE, and the current audio state is replayed through
						// onCallAudioStateChanged.
						cancelRingNotification();
						// not active yet, mark as answered
						if (connection != null && connection.getState() != Connection.STATE_ACTIVE) {
							connection.answered = true;
							CallAudioState state = connection.getCallAudioState();
							if (state != null)
								connection.onCallAudioStateChanged(state);
						}
					}
				}else if (callAction.equals("reject")) {
					// Rejecting reports a local hangup, which becomes REJECTED for an unanswered
					// incoming call on Android P and later.
					stopRinging();
					if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED) {
						setDisconnectedCause(connection, true /* local */, false);
						Connection remember = connection;
						connection = null;
						remember.destroy();
					}
				}else if (callAction.equals("disconnect")){
					Log.d("MyConnectionService", "do disconnect");
					// Only sends the hangup. notifyCallState tears the connection down when the
					// state reaches DISCONNECTED, and localHangup makes it report that as local.
					hangupCall(currentCall);
					if (connection != null)
						connection.localHangup = true;
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.AUDIO_STATE")) {
				String route = intent.getStringExtra("route");
				if (route != null) {
					if (wwmobile.service != null) {
						Log.d("MyConnectionService", "new route: " + route);
						AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
						Log.d("MyConnectionService", "route values: " + audioManager.isSpeakerphoneOn() + " " + audioManager.getMode());
						// Routes are tracked in speakerOn, bluetoothOn and pendingRoute. HANDSET
						// disconnects the sound only when the previous route was speaker or
						// bluetooth.
						if (route.equals("HANDSET")) {
							boolean onState = speakerOn || bluetoothOn;
							if (currentCall != null && onState)
								wwmobile.service.disconnectSound(getApplicationContext(), onState);
							pendingRoute = false;
							speakerOn = false;
							bluetoothOn = false;
						} else if (route.equals("BLUETOOTH")) {
							// newState is true only when bluetooth was not already on.
							boolean newState = !bluetoothOn;
							if (currentCall != null)
								wwmobile.service.connectSound(getApplicationContext(), newState);
							pendingRoute = true;
							speakerOn = false;
							bluetoothOn = true;
						} else if (route.equals("SPEAKER")) {
							boolean newState = !speakerOn;
							if (currentCall != null)
								wwmobile.service.disconnectSound(getApplicationContext(), newState);
							// With audio backend 2, one second after the switch the voice call
							// volume is lowered by one step and restored 200 ms later.
							if (AppState.audioBackend == 2) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
											int callVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
											audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume - 1, 0);
											Thread.sleep(200);
											audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, 0);
										} catch (Exception e) {
											// do nothing
										}
									}
								}, 1000);
							}
							pendingRoute = false;
							speakerOn = true;
							bluetoothOn = false;
						}
						// Message 9 tells an open CallActivity about the route change.
						if (CallActivity.activeHandler != null) {
							Message.obtain(CallActivity.activeHandler, 9, null).sendToTarget();
						}
					}
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.IP_CHANGE")) {
				// An IP change is applied only to a live call. States before CONFIRMED repost this
				// same broadcast every 3000 ms until the call is confirmed or currentCall is
				// cleared.
				if (currentCall != null){
					// call not established yet, retry later
					if (AppState.callState < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED){
						Log.d("networkChange", "delay handleIPChange");
						Runnable r = new Runnable(){
							@Override
							public void run(){
								Intent intent = new Intent("ch.talnedor.wwmobile.action.IP_CHANGE");
								try {
									LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
								} catch (Exception e) {
									// nothing
								}
							}
						};
						new Handler().postDelayed(r, 3000);
					}else{
						try {
							// The listener is not restarted. pjsua2 needs a calling thread to be
							// registered with the library, so the receiver's thread is registered
							// as IPChange if it is not already.
							IpChangeParam prm = new IpChangeParam();
							prm.setRestartListener(false);
							prm.setRestartLisDelay(0);
							if (!PjsipService.endpoint.libIsThreadRegistered())
								PjsipService.endpoint.libRegisterThread("IPChange");
							PjsipService.endpoint.handleIpChange(prm);
							Log.d("networkChange", "handleIPChange sent");
						}catch(Exception e){
							Log.d("networkChange", "handleIPChange exception");
						}
					}
				}else{
					Log.d("networkChange", "ignore handleIPChange");
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.KEEPALIVE")){
				// Sends an OPTIONS request inside the current call; failures are ignored.
				if (currentCall != null){
					try{
						CallSendRequestParam request = new CallSendRequestParam();
						request.setMethod("Options");
						Log.d("wwmobile", "send options keepalive");
						currentCall.sendRequest(request);
					}catch(Exception e){};
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.OUTGOING_CALL")) {
				// placeCall sends this after a successful makeCall, so the call screen opens once
				// the call is under way.
				openCallActivity();
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.CALL_FAILED")) {
				// nothing to do
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.CALL_STATE")) {
				notifyCallState();
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.HANGUP_INCOMING")) {
				// nothing to do
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.CALL_AUDIO_STATE")) {
				// Brings the Telecom hold state in line with onHold before refreshing the call
				// state. started is set when the connection leaves hold, so notifyCallState does
				// not call setActive again.
				if (connection != null) {
					if (onHold) {
						if (connection.getState() != Connection.STATE_HOLDING)
							connection.setOnHold();
					} else {
						if (connection.getState() == Connection.STATE_HOLDING) {
							connection.setActive();
							connection.started = true;
						}
					}
				}
				notifyCallState();
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.TRANSFER")) {
				String dst = intent.getStringExtra("dst");
				transferTarget = dst;
				int mode = intent.getIntExtra("mode", 0);
				// Mode 0 sends *0, the target and #; any other mode sends #0, the target and #.
				// For example, dst 123 with mode 0 sends *0123#. The digits go through sendDtmf
				// with method 1.
				String s = mode == 0 ? "*0" + dst + "#" : "#0" + dst + "#";
				try {
					CallSendDtmfParam dtmf = new CallSendDtmfParam();
					dtmf.setDigits(s);
					dtmf.setMethod(1);
					currentCall.sendDtmf(dtmf);
				} catch (Exception e) {
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.TRANSFER_ABORT")) {
				// The abort, complete and three-way actions each clear transferring and send a
				// fixed two-key code: *1, *2 or *3.
				transferring = false;
				try {
					CallSendDtmfParam dtmf = new CallSendDtmfParam();
					dtmf.setDigits("*1");
					dtmf.setMethod(1);
					currentCall.sendDtmf(dtmf);
				} catch (Exception e) {
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.TRANSFER_COMPLETE")) {
				transferring = false;
				try {
					CallSendDtmfParam dtmf = new CallSendDtmfParam();
					dtmf.setDigits("*2");
					dtmf.setMethod(1);
					currentCall.sendDtmf(dtmf);
				} catch (Exception e) {
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.TRANSFER_3WAY")) {
				transferring = false;
				try {
					CallSendDtmfParam dtmf = new CallSendDtmfParam();
					dtmf.setDigits("*3");
					dtmf.setMethod(1);
					currentCall.sendDtmf(dtmf);
				} catch (Exception e) {
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.TRANSFER_REINVITE_DONE")) {
				// Acts only while transferring is set, and clears it first. After 800 ms the
				// digits for transferTarget are sent again in the mode 0 form.
				if (transferring) {
					transferring = false;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							String transferString = "*0" + transferTarget + "#";
							try {
								Log.d("SipService", "transfer to: " + transferString);
								CallSendDtmfParam dtmf = new CallSendDtmfParam();
								dtmf.setDigits(transferString);
								dtmf.setMethod(1);
								currentCall.sendDtmf(dtmf);
							} catch (Exception e) {
							}
						}
					}, 800);
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.HANGUP")) {
				Log.d("SipService", "HANGUP");
				// Same as the disconnect call action: the hangup is sent now and the teardown
				// happens in notifyCallState.
				hangupCall(currentCall);
				if (connection != null)
					connection.localHangup = true;
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.SEND_DTMF")) {
				String key = intent.getStringExtra("key");
				if (key == null || key.equals("")) {
					return;
				}
				Log.d("DTMF", key);
				// Keys arrive as numbers: 10 becomes *, 11 becomes #, and anything else is sent in
				// decimal form, so "07" is sent as 7.
				int id = Integer.parseInt(key);
				if (id == 10) {
					key = "*";
				} else if (id == 11) {
					key = "#";
				} else {
					key = Integer.toString(id);
				}
				try {
					CallSendDtmfParam dtmf = new CallSendDtmfParam();
					dtmf.setDigits(key);
					dtmf.setMethod(1);
					currentCall.sendDtmf(dtmf);
				} catch (Exception e) {
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.PAUSE_RESUME")) {
				String action = intent.getStringExtra("action");
				if (action != null && action.equals("PAUSE")) {
					if (currentCall != null) {
						Log.d("SipService", "Pause Call");
						try {
							// Hold goes through pjsua2; onHoldByUser is set only when setHold did
							// not throw.
							CallOpParam prm = new CallOpParam(true);
							currentCall.setHold(prm);
							onHoldByUser = true;
						} catch (Exception e) {
						}
					}
				} else if (action != null && action.equals("RESUME")) {
					Log.d("MyConnectionService", "Resume Call");
					if (currentCall != null && onHoldByUser) {
						try {
							// reinvite must be used
							CallOpParam prm = new CallOpParam(true);
							CallSetting opt = prm.getOpt();
							opt.setFlag(51);
							opt.setAudioCount(1);
							opt.setVideoCount(0);
							currentCall.reinvite(prm);
							// Cleared only after a successful reinvite, so a failed resume can be
							// tried again.
							onHoldByUser = false;
						} catch (Exception e) {
							Log.d("MyConnectionService", "Resume exception");
						}
					}
				}
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.SHOW_CALL_UI")) {
				// Rings and shows the full-screen incoming notification, unless showIncomingCall
				// drops the call first.
				showIncomingCall();
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.stop_ringing")) {
				stopRinging();
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.free_memory")) {
				freeMemory();
			}else if (intent.getAction().equals("ch.talnedor.wwmobile.action.callthrough")) {
				// Acts only when a connection exists. That connection is torn down first; then, if
				// the pickup number is not empty, it is dialled through AppState.dialNumber with
				// the stored user, password and host.
				Log.d("MyConnectionService", "callthrough");
				stopRinging();
				if (connection != null) {
					// may need to drop first
					if (connection.getState() != Connection.STATE_DISCONNECTED)
						setDisconnectedCause(connection, true /* local */, false);
					Connection remember = connection;
					connection = null;
					remember.destroy();
					String number = intent.getStringExtra("pickup");
					if (number != null && !number.equals("")){
						AppState.numberToDial = number;
						AppState.callActive = false;
						AppState as = AppState.getInstance(getApplicationContext());
						if (as != null)
							as.dialNumber(AppState.numberToDial, AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, null);
					}
				}
			}
		}
	};

	/**
	 * Runs from the delayed check posted by startRinging. ringStartTime is 0 once ringing has
	 * stopped, so the check then does nothing. Otherwise, after more than ttl ms, it clears
	 * callActive, broadcasts close (which records the hangup and ends the unanswered call) and
	 * removes the ring notification.
	 */
	private void checkTtl(long ttl){
		long now = System.currentTimeMillis();
		if (ringStartTime > 0 && now - ringStartTime > ttl){
			Log.d("MyConnectionService", "ttl reached");
			AppState.callActive=false;
			Intent intent = new Intent("ch.talnedor.wwmobile.action.close");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			cancelRingNotification();
		}
	}

	/**
	 * The static field is cleared before stop(), so a second call finds nothing to stop.
	 */
	private void stopRingtone() {
		if (ringtone != null) {
			Ringtone tone = ringtone;
			ringtone = null;
			tone.stop();
		}
	}

	/**
	 * Cleared before cancel() in the same way as stopRingtone.
	 */
	private void stopVibration() {
		if (vibrator != null){
			Vibrator sysVibrator = vibrator;
			vibrator = null;
			sysVibrator.cancel();
		}
	}

	/**
	 * Clears the connection field whatever connection is passed, then destroys c; a null c leaves
	 * the field unchanged.
	 */
	private void destroyConnection(PhoneConnection c){
		if (c != null) {
			Connection remember = c;
			connection = null;
			remember.destroy();
		}
	}

	/**
	 * initPjsip runs first, so the library and account exist before any call is placed on this
	 * connection.
	 */
	private Connection createConnection(ConnectionRequest request, boolean incoming){
		initPjsip();
		PhoneConnection conn = new PhoneConnection(this, incoming);
		// Self-managed means the app supplies its own call UI and audio handling while Telecom
		// tracks the connection.
		conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		conn.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
		try{
			conn.setExtras(request.getExtras());
			String src = request.getExtras().getString("src");
			// The caller display name is set only when the src extra is not empty and differs from
			// the address's number, for example address tel:123 with src Reception. A missing
			// extra ends this block through the catch.
			if (!src.equals("") && !src.equals(request.getAddress().getSchemeSpecificPart())){
				conn.setCallerDisplayName(src, TelecomManager.PRESENTATION_ALLOWED);
			}
		}catch (Exception e){
			// nothing
		}
		conn.setVideoState(VideoProfile.STATE_AUDIO_ONLY);
		conn.setInitialized();
		conn.setConnectionCapabilities(Connection.CAPABILITY_HOLD |
				Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
		String pickup = request.getExtras().getString("pickup");
		if (pickup != null)
			conn.setPickupId(pickup);
		String s = request.getExtras().getString("src");
		if (s != null)
			conn.setSource(s);
		// ttl is in seconds and defaults to 180 when the request has none; 0 or less is not
		// applied.
		int ttl = request.getExtras().getInt("ttl", 180);
		if (ttl > 0)
			conn.setTtl(ttl);
		connection = conn;
		return connection;
	}

	/**
	 * Destroys the library and drops the service, so initPjsip loads and builds it again for the
	 * next connection. Does nothing when no library exists.
	 */
	private void freeMemory(){
		if (wwmobile.pjsipCreated){
			wwmobile.service.destroyLib();
			wwmobile.service = null;
			System.gc();
			wwmobile.pjsipCreated = false;
		}
	}

	/**
	 * Polls the server over HTTPS after a network change during a call. Once the server answers,
	 * it broadcasts IP_CHANGE so the receiver moves the call.
	 */
	static class ServerCheckTask extends AsyncTask<String, String, String> {
		private boolean serverReachable;
		/**
		 * Reachable means the host name resolves, GET /fav.xml answers 200 within a 500 ms connect
		 * timeout, and some line of the body contains </root. Any exception, a failed lookup
		 * included, gives false.
		 */
		private boolean isServerReachable() {
			boolean returnValue = false;
			try {
				InetAddress host1 = null;
				host1 = InetAddress.getByName(AppState.host);
				URL url = new URL("https://" + AppState.host + "/fav.xml");
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-Agent", "wwmobile");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(500);
				urlc.connect();
				if (urlc.getResponseCode() == 200) {
					// success, may check more strict by reading the response
					BufferedReader in;
					String inputLine;
					boolean gotSomeResponse = false;
					in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
					while ((inputLine = in.readLine()) != null)
						if (inputLine.contains("</root"))
							gotSomeResponse = true;
					in.close();
					returnValue = gotSomeResponse;
				}
				urlc.disconnect();
				if (returnValue){
					Log.d("ip change", "response ok");
				}else{
					Log.d("ip change", "response not ok");
				}
			} catch (Exception e) {
				Log.d("ip change", "exception: " + e.toString() + " " + e.getMessage());
			}
			return returnValue;
		}
		/**
		 * Tries once per second, at most 60 times, and stops early when currentCall is cleared.
		 */
		protected String doInBackground(String... params) {
			serverReachable = false;
			int tries = 0;
			// wait 1 minute maximum for server
			while (tries < 60 && currentCall != null) {
				if (isServerReachable()) {
					serverReachable = true;
					break;
				}
				try {
					Thread.sleep(1000);
					tries++;
				}catch(Exception e){};
			}
			return "";
		}
		/**
		 * On failure the ongoing IP change is set back to 0, so the next network change starts a
		 * new check instead of waiting. On success the flag is left as it is.
		 */
		protected void onPostExecute(String result) {
			if (serverReachable) {
				Log.d("networkChange", "connecting to server succeeded");
				Intent intent = new Intent("ch.talnedor.wwmobile.action.IP_CHANGE");
				try {
					LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
				} catch (Exception e) {
					// nothing
				}
			}else{
				if (wwmobile.service != null && PjsipService.endpoint != null) {
					PjsipService.endpoint.setOngoingIpchange(0);
				}
				Log.d("networkChange", "connecting to server failed");
			}
		}
	}

	/**
	 * Waits while another IP change is marked ongoing, then starts its own server check.
	 */
	static class IpChangeWaitTask extends AsyncTask<String, String, String> {
		private boolean ipChangeDone = false;
		/**
		 * Polls every 100 ms. After more than 300 tries, about 30 seconds, it gives up with
		 * ipChangeDone still false.
		 */
		protected String doInBackground(String... params) {
			int tries = 0;
			// wait 30 seconds maximum for ip change
			ipChangeDone = false;
			while (PjsipService.endpoint.getOngoingIpchange() == 1){
				try {
					Thread.sleep(100);
					tries++;
					if (tries > 300)
						return "";
				}catch(Exception e){};
			}
			ipChangeDone = true;
			return "";
		}
		protected void onPostExecute(String result) {
			// Runs on the main thread after the wait. The flag is set to 1 before the new check,
			// as on the network receiver's start path.
			if (ipChangeDone && currentCall != null) {
				// check server
				try {Thread.sleep(500);}catch(Exception e){};
				PjsipService.endpoint.setOngoingIpchange(1);
				new ServerCheckTask().execute("");
			}
		}
	}

	/**
	 * Hangs up with status 603. If pjsua2 reports the session already terminated for the current
	 * call, the hangup is finished by hand: currentCall is cleared, callState is forced to
	 * DISCONNECTED, CALL_STATE is broadcast so notifyCallState tears the connection down, and the
	 * native call is deleted.
	 */
	private void hangupCall(CallHandle call){
		CallOpParam prm;
		if (call != null){
			prm = new CallOpParam();
			prm.setStatusCode(603);
			try{
				call.hangup(prm);
				Log.d("SipService", "hangup sent");
			} catch (Exception e){
				if (e.getMessage().contains("PJSIP_ESESSIONTERMINATED")){
					if (currentCall != null && currentCall.getId() == call.getId()){
						currentCall = null;
						Log.d("wwmobile/special", "got strange hangup situation");
						// maximum count indicates hangup done
						AppState.callState = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
						Intent intent = new Intent("ch.talnedor.wwmobile.action.CALL_STATE");
						try {
							LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
						} catch (Exception e2) {
							// nothing
						}
						call.delete();
					}
				}
				System.out.println(e);
			}
		}
	}

	/**
	 * Puts the service in the foreground with a notification that opens CallActivity. On Android
	 * 14 and later the phone call and microphone foreground types are declared.
	 */
	private void showCallNotification(String caller, String message, long timestamp)	{
		Notification notification = null;
		Intent mainIntent;
		// notify that a call is running
		mainIntent = new Intent(MyConnectionService.this, CallActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this,	0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder mBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setSmallIcon(R.drawable.op_button_answered);
		mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
		mBuilder.setVibrate(new long[] { 0L });
		mBuilder.setTicker(caller);
		mBuilder.setContentTitle(caller);
		mBuilder.setContentText(message);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setContentInfo("Laufender Anruf");
		notification = mBuilder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
		else
			startForeground(1337, notification);
		// notifyCallState sets isRunning back to false and leaves the foreground when the call
		// disconnects.
		AppState.isRunning = true;
	}

	/**
	 * Watches system connectivity broadcasts and starts the IP change steps when the network
	 * differs from the last one seen during a call.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {
		private String lastSsid = "";
		private int lastNetworkType = -1;
		private String lastWifiAddress = "";
		/**
		 * Compares the active network's extra info, its type and, on wifi, the local address with
		 * the stored values, then stores the new ones. A disconnected or missing network is never
		 * a change; it only resets the stored values, so the next connection reports a change even
		 * if it is the same network.
		 */
		private boolean hasNetworkChanged(Context context){
			boolean result = false;
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					String currSsid = activeNetwork.getExtraInfo();
					String wifiAddr = "";
					// determine type to check if the local wifi network address has changed
					int networkType = activeNetwork.getType();
					if (currSsid == null)
						currSsid = "";
					if (networkType == ConnectivityManager.TYPE_WIFI){
						wifiAddr = getWifiIpAddress(context);
					}
					try {
						if (!currSsid.equalsIgnoreCase(lastSsid) ||
								networkType != lastNetworkType ||
									networkType == ConnectivityManager.TYPE_WIFI && !wifiAddr.equals(lastWifiAddress)) {
							Log.d("networkChange", "changed: new settings");
							result = true;
						}
					} catch (Exception e) {
						Log.d("networkChange", "exception");
						// assume a change on error
						result = true;
					}
					lastSsid = currSsid;
					lastNetworkType = networkType;
					lastWifiAddress = wifiAddr;
				} else if (activeNetwork != null && !activeNetwork.isConnected()) {
					lastSsid = "";
					lastNetworkType = -1;
					lastWifiAddress = "";
					Log.d("networkChange", "changed 2: not connected");
				} else if (activeNetwork == null){
					lastSsid = "";
					lastNetworkType = -1;
					lastWifiAddress = "";
					Log.d("networkChange", "changed 3: null");
				}else{
					lastSsid = "";
					lastNetworkType = -1;
					lastWifiAddress = "";
					Log.d("networkChange", "unhandled");
				}
			} catch (Exception e) {
				Log.d("networkChange", "exception");
			}
			return result;
		}

		/**
		 * Formats the wifi address, which WifiInfo holds with the first octet in the low byte; for
		 * example, 0x0100A8C0 gives 192.168.0.1. A missing context, manager or info gives an empty
		 * string.
		 */
		private String getWifiIpAddress(Context context) {
			if (context == null)
				return "";
			if (context.getApplicationContext() == null)
				return "";
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
			if (wifiManager == null)
				return "";
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null)
				return "";
			int ipAddress = wifiInfo.getIpAddress();
			return String.format(Locale.ROOT, "%d.%d.%d.%d",
					(ipAddress & 0xff),
					(ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff),
					(ipAddress >> 24 & 0xff));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a change seen by hasNetworkChanged goes on. The stored network is updated even
			// when the steps below return early.
			if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
					hasNetworkChanged(context)) {
				// do not attempt ip change if no idea about state
				if (wwmobile.service != null && PjsipService.endpoint != null) {
					// No IP change is handled without a current call, or once callState is
					// 6, which marks the hangup as done.
					if (currentCall == null)
						return;
					if (AppState.callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
						return;
					// Records the change time in epoch seconds. With no IP change ongoing, it
					// marks one and starts the server check; otherwise it waits for the running
					// one to finish first.
					PjsipService.endpoint.setLastIpChange(Instant.now().getEpochSecond());
					if (currentCall != null) {
						int status = PjsipService.endpoint.getOngoingIpchange();
						if (status == 0) {
							PjsipService.endpoint.setOngoingIpchange(1);
							new ServerCheckTask().execute("");
						} else {
							new IpChangeWaitTask().execute("");
						}
					} else {
						Log.d("main", "ip change detected but not sent");
					}
				}
			}
		}
	}
	/**
	 * Maps the hangup to a Telecom cause. On Android P and later, an unanswered incoming call
	 * gives REJECTED when local and CANCELED when remote. An unanswered outgoing call gives ERROR
	 * with othercause, else CANCELED when local and REJECTED when remote. Answered calls give
	 * LOCAL or REMOTE. Before P, an unanswered incoming call gives ANSWERED_ELSEWHERE and
	 * everything else LOCAL or REMOTE, so othercause is read only for unanswered outgoing calls on
	 * P and later.
	 */
	private void setDisconnectedCause(PhoneConnection connection, boolean localHangup, boolean othercause) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (connection.incoming) {
				if (!connection.answered) {
					if (localHangup) {
						connection.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
					} else {
						connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
					}
				}else {
					if (localHangup){
						connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
					} else {
						connection.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
					}
				}
			}else {
				if (!connection.answered) {
					if (othercause) {
						connection.setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
					} else {
						if (localHangup) {
							connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
						} else {
							connection.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
						}
					}
				}else {
					if (localHangup){
						connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
					} else {
						connection.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
					}
				}
			}
		}else{
			if (!connection.answered && connection.incoming) {
				connection.setDisconnected(new DisconnectCause(DisconnectCause.ANSWERED_ELSEWHERE));
			}else {
				if (localHangup){
					connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
				} else {
					connection.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
				}
			}
		}
	}

	/**
	 * Starts CallActivity in a new task, which an activity launched from a service needs.
	 */
	private void openCallActivity(){
		Intent myIntent = new Intent(MyConnectionService.this, CallActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

	/**
	 * Ringing state is static. ringStartTime is 0 when not ringing and is the guard used by
	 * startRinging and checkTtl.
	 */
	private static long ringStartTime = 0;
	private static Ringtone ringtone;
	private static Uri ringtoneUri;
	private static Vibrator vibrator;

	/**
	 * Needs a connection and a numeric incomingPickupCode; without either it returns and nothing
	 * rings.
	 */
	private void showIncomingCall() {
		int callerId;
		// only for incoming calls
		if (connection == null)
			return;
		try {
			callerId = Integer.parseInt(AppState.incomingPickupCode);
		} catch (Exception e){
			return;
		}
		try {
			// drop the call if it is no longer active or was hung up just before
			long currentTime = System.currentTimeMillis();
			// Drops the call when callActive is false or the same caller id was closed within the
			// last 4000 ms. For example, after a close at time t, a repeat at t+3000 is dropped
			// and one at t+4000 is not.
			if (!AppState.callActive || callerId == lastHungUpId && currentTime - lastHangupTime < 4000) {
				if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED &&
						connection.incoming && !connection.answered) {
					setDisconnectedCause(connection, false /* local */, false);
					Log.d("MyConnectionService", "set disconnected remote");
					Connection remember = connection;
					connection = null;
					remember.destroy();
				}
				return;
			}
		} catch (Exception e) {
			// nothing
		}
		// Telecom gets the ringing state before the ringtone and notification start.
		connection.setRinging();
		startRinging();
		// Intent containing the Activity to launch
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, IncomingCallActivity.class);
		PendingIntent incomingPendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this, "wwmobile incoming")
						.setOngoing(true);
		builder.setContentIntent(incomingPendingIntent);
		builder.setFullScreenIntent(incomingPendingIntent, true);
		Intent answerIntent = new Intent(this, IncomingCallActivity.class);
		answerIntent.setAction("accept");
		answerIntent.putExtra(Intent.EXTRA_TEXT, AppState.incomingCallerName);
		answerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Answer and reject share callerId as request code but differ in action, so they remain
		// two separate PendingIntents. FLAG_CANCEL_CURRENT replaces any left over from an earlier
		// call with the same id.
		PendingIntent answerPendingIntent = PendingIntent.getActivity(this, callerId, answerIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Intent endIntent = new Intent(this, IncomingCallActivity.class);
		endIntent.setAction("reject");
		endIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// use caller id as request code to avoid mixing
		PendingIntent endPendingIntent = PendingIntent.getActivity(this, callerId, endIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String description = "";
		// When the caller's number differs from the name, the text shows both that number and the
		// called number; otherwise it shows only the called number.
		if (!AppState.incomingCallerNumber.equals(AppState.incomingCallerName))
			description = getString(R.string.caller_localno,
					AppState.formatPhoneNumber(AppState.incomingCallerNumber),
					AppState.formatPhoneNumber(AppState.calledNumber));
		else
			description = getString(R.string.caller, AppState.formatPhoneNumber(AppState.calledNumber));
		builder.setSmallIcon(R.drawable.ic_stat_calling);
		builder.setContentTitle(getString(R.string.call_from, AppState.incomingCallerName));
		builder.setContentText(description);
		builder.addAction(android.R.drawable.ic_menu_call,
				getString(R.string.accept), answerPendingIntent);
		builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
				getString(R.string.reject), endPendingIntent);
		Notification notification = builder.build();
		// repeat the alert and keep the notification on this device
		notification.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_LOCAL_ONLY;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is stored so cancelRingNotification can remove this notification;
		// ringNotificationId is not 0, which is the value that method checks for.
		activeNotificationId = ringNotificationId;
		notificationManager.notify(activeNotificationId, notification);
	}

	/**
	 * Starts the wake lock, ringtone and vibration once per ring and schedules the timeout check.
	 */
	private void startRinging() {
		if (ringStartTime != 0){
			// already ringing
			return;
		}
		// ttl is in seconds: 180 unless the connection carries its own.
		int ttl = 180;
		if (connection != null)
			ttl = connection.getTtl();
		acquireRingerWakeLock(ttl);
		ringStartTime = System.currentTimeMillis();
		AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		// 0: silent, 1: ring, 2: vibrate only
		int ringingMode = 0;
		// use global setting to check if do not disturb is active, in that case no ringtone and no vibrator
		int zenMode = 0;
		try {
			zenMode = android.provider.Settings.Global.getInt(this.getContentResolver(),
					"zen_mode");
			Log.d("wwmobile", "got " + zenMode + " for zen_mode");
		}catch(Exception e){
			// nothing
		}
		// Do-not-disturb values 1, 2 and 3 leave ringingMode at 0; any other value lets the ringer
		// mode decide.
		if (zenMode != 1 && zenMode != 2 && zenMode != 3){
			int ringerMode = audioManager.getRingerMode();
			if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
				ringingMode = 0;
			} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				ringingMode = 2;
			} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				ringingMode = 1;
			} else {
				ringingMode = 0;
			}
		}
		boolean vibrate = false;
		// Vibration joins the ringtone only in normal ringer mode with the system
		// vibrate-when-ringing setting on.
		if (ringingMode == 1 && 1 == Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0)) {
			vibrate = true;
		}
		// No ringtone plays at zero ring volume or while another call is active. If no default
		// ringtone is set, the default notification sound is used.
		if (ringingMode == 1 && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0){
			if (!AppState.otherCallActive) {
				ringtoneUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
				if (ringtoneUri == null)
					ringtoneUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
				if (ringtoneUri != null) {
					ringtone = android.media.RingtoneManager.getRingtone(wwmobile.getInstance(), ringtoneUri);
					if (ringtone != null) {
						AudioAttributes audioAttributes = new AudioAttributes.Builder()
									.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
									.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
									.build();
						ringtone.setAudioAttributes(audioAttributes);
						Log.d("MyConnectionService", "modes: " + audioManager.isSpeakerphoneOn() + " " + audioMode + " " + audioManager.getMode());
						if (!ringtone.isPlaying())
							ringtone.play();
					}
				}
			}
		}
		// Vibration also runs while another call is active and the ringer is not silent. In that
		// case the pattern plays once; otherwise it repeats from the start.
		if (ringingMode == 2 || vibrate || (AppState.otherCallActive &&
				audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
			vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			if (AppState.otherCallActive) {
				vibrator.vibrate(vibratePattern, -1);
			}else{
				vibrator.vibrate(vibratePattern, 0);
			}
		}
		Handler mainHandler = new Handler(this.getMainLooper());
		Log.d("MyConnectionService", "set ringer ttl to: " + ttl);
		int ringTtl = ttl;
		Runnable r = new Runnable(){
			@Override
			public void run(){
				checkTtl(ringTtl * 1000);
			}
		};
		// The check runs 2 seconds after the ttl, for example 182000 ms for 180 s, so the elapsed
		// time has passed ttl * 1000 when checkTtl compares it, unless ringing stopped or
		// restarted in the meantime.
		mainHandler.postDelayed(r, (ttl + 2) * 1000);
	}

	/**
	 * Turns the screen on for the ring. The lock is not reference counted, so one release frees
	 * it, and the ttl timeout releases it if nothing else does. If acquiring fails, no lock is
	 * kept and ringing goes on without one.
	 */
	private void acquireRingerWakeLock(int ttl) {
		if (ringerWakeLock != null)
			return;
		try {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			ringerWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wwmobile::RingerLock");
			ringerWakeLock.setReferenceCounted(false);
			ringerWakeLock.acquire(ttl * 1000);
		} catch (Throwable e) {
			ringerWakeLock = null;
		}
	}

	/**
	 * ringStartTime is reset last, which lets the next startRinging proceed and turns any pending
	 * timeout check into a no-op.
	 */
	private void stopRinging(){
		releaseRingerWakeLock();
		stopRingtone();
		stopVibration();
		ringStartTime = 0;
	}

	private void releaseRingerWakeLock() {
		if (ringerWakeLock != null){
			try {
				if (ringerWakeLock.isHeld())
					ringerWakeLock.release();
			}catch(Exception e){}
			ringerWakeLock = null;
		}
	}

	/**
	 * On first use it loads the native libraries, creates the service and applies the account.
	 * Later calls reapply the account only when accountChanged is set. Either way, the endpoint's
	 * IP change tracking is reset to none.
	 */
	private void initPjsip() {
		if (!wwmobile.pjsipCreated) {
			Log.d("wwmobile app", "create pjsip object");
			loadNativeLibraries();
			wwmobile.pjsipCreated = true;
			wwmobile.service = new PjsipService();
			wwmobile.service.init(null, "", getApplicationContext());
			applyAccountConfig();
		} else {
			if (wwmobile.accountChanged) {
				wwmobile.accountChanged = false;
				applyAccountConfig();
			}
		}
		PjsipService.endpoint.setLastIpChange(0);
		PjsipService.endpoint.setOngoingIpchange(0);
	}

	/**
	 * Runs on each CALL_STATE or CALL_AUDIO_STATE broadcast and turns AppState.callState into
	 * Telecom state changes; message 2 asks an open CallActivity to update.
	 */
	private void notifyCallState(){
		Log.d("wwmobile/MyConnectionService", "got notifyCallState " + AppState.callState);
		if (CallActivity.activeHandler != null){
			Message.obtain(CallActivity.activeHandler, 2, null).sendToTarget();
			Log.d("wwmobile/MyConnectionService", "send call_state to handle");
		}
		// The connection is kept in VoIP audio mode when callState is 3 or 5.
		if (connection != null && (AppState.callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY || AppState.callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)){
			if (!connection.getAudioModeIsVoip())
				connection.setAudioModeIsVoip(true);
		}
		// A confirmed call is activated once, guarded by started, and marked answered so its later
		// disconnect reports LOCAL or REMOTE. An incoming call also loses its ring notification
		// here.
		if (connection != null && connection.getState() != Connection.STATE_ACTIVE && AppState.callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED){
			// call answered
			Log.d("wwmobile/MyConnectionService", "current state: " + connection.getState());
			if (!connection.started) {
				connection.setActive();
				connection.started = true;
				Log.d("wwmobile/MyConnectionService", "setActive");
			}
			connection.answered = true;
			if (connection.incoming)
				cancelRingNotification();
		}
		if (AppState.callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED){
			// call disconnected
			Log.d("wwmobile/MyConnectionService", "HANGUP_DONE");
			stopRinging();
			AppState.isRunning = false;
			// LocalBroadcastManager delivers drop later on the main thread. By then the code below
			// has cleared any connection not yet disconnected, so drop mostly stops ringing again.
			Intent intent = new Intent("ch.talnedor.wwmobile.action.drop");
			try {
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} catch(Exception e){
				// nothing
			}
			stopForeground(true);
			if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED) {
				// localHangup is set by the local HANGUP and disconnect actions, so a disconnect after
				// those is reported as local. Any other disconnect is reported as remote.
				if (connection.localHangup) {
					setDisconnectedCause(connection, true /* local */, false);
					Log.d("wwmobile/MyConnectionService", "set disconnected local");
					Connection remember = connection;
					connection = null;
					remember.destroy();
				} else {
					setDisconnectedCause(connection, false /* local */, false);
					Log.d("wwmobile/MyConnectionService", "set disconnected remote");
					Connection remember = connection;
					connection = null;
					remember.destroy();
				}
			}
			// Mic gain changed through VOLUME during the call is saved once, at hangup.
			if (micGainChanged) {
				AppState.saveSettings(this);
				micGainChanged = false;
			}
		}
		Log.d("wwmobile/MyConnectionService", "notifyCallState done");
	}

	/**
	 * Rebuilds the SIP transport and overwrites the settings of the single account. Returns early
	 * unless both the service and the account exist.
	 */
	private void applyAccountConfig(){
		Log.d("wwmobile", "change account called");
		// Nothing is configured until both the service and the account exist. A set
		// accountChanged flag has already been cleared by then.
		if (wwmobile.service == null || AppState.sipAccount == null)
			return;
		// The previous transport is closed and its id reset to -1 before a new one is made, and
		// the old native TransportConfig is deleted explicitly.
		if (wwmobile.service.transportId != -1){
			int transportId = wwmobile.service.transportId;
			wwmobile.service.transportId = -1;
			try{
				PjsipService.endpoint.transportClose(transportId);
			}catch(Exception e){};
		}
		// perhaps an unused transport config object, the C++ object remains!
		if (wwmobile.service.transportConfig != null){
			try{
				wwmobile.service.transportConfig.delete();
			}catch(Exception e){};
		}
		// TLS is used whenever certificates are present, otherwise UDP.
		boolean tls = AppState.hasCertificates();
		if (tls){
			Log.d("wwmobile", "use tls");
		}else{
			Log.d("wwmobile", "use udp");
		}
		wwmobile.service.transportConfig = new TransportConfig();
		int transportId = -1;
		// Makes up to 20 attempts to create the transport and stops at the first id other than -1;
		// if every attempt fails, transportId stays -1.
		for(int pos=0; pos < 20; pos++) {
			try {
				if (tls) {
					TlsConfig tlsConfig = new TlsConfig();
					// prefer new list
					if (new File(wwmobile.getInstance().getFilesDir() + "/calist.crt").exists()) {
						tlsConfig.setCaListFile(wwmobile.getInstance().getFilesDir() + "/calist.crt");
					}else {
						tlsConfig.setCaListFile(wwmobile.getInstance().getFilesDir() + "/ca.crt");
					}
					tlsConfig.setCertFile(wwmobile.getInstance().getFilesDir() + "/client.crt");
					tlsConfig.setPrivKeyFile(wwmobile.getInstance().getFilesDir() + "/client.key");
					tlsConfig.setVerifyClient(true);
					tlsConfig.setVerifyServer(true);
					// 32: TLS 1.3 only, 16: TLS 1.2
					if (AppState.onlyTls13 == 1){
						tlsConfig.setProto(32);
					}else{
						tlsConfig.setProto(16);
					}
					wwmobile.service.transportConfig.setTlsConfig(tlsConfig);
					wwmobile.service.transportConfig.setRandomizePort(true);
					transportId = PjsipService.endpoint.transportCreate(
							pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, wwmobile.service.transportConfig);
				} else {
					// Port 0 leaves the choice of UDP port to the system.
					wwmobile.service.transportConfig.setPort(0);
					transportId = PjsipService.endpoint.transportCreate(
							pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, wwmobile.service.transportConfig);
				}
				if (transportId != -1)
					break;
			} catch (Exception e) {
				Log.d("MyApp", "could not create transport");
				System.out.println(e);
			}
		}
		wwmobile.service.transportId = transportId;
		// do not support multiple accounts here, just overwrite the account only (so keep configuration)
		AccountConfig acfg = new AccountConfig();
		// When both user and host are set, the id is sip:user@host; for example, user 100 and host
		// h give sip:100@h.
		if (!AppState.sipUser.equals("") && !AppState.host.equals("")) {
			acfg.setIdUri("sip:" + AppState.sipUser + "@" + AppState.host);
		}else{
			// assign dummy sip uri instead of providing a null pointer
			acfg.setIdUri("sip:dummy@sample.org");
		}
		acfg.getNatConfig().setIceEnabled(false);
		// turn off video
		acfg.getVideoConfig().setAutoTransmitOutgoing(false);
		acfg.getVideoConfig().setAutoShowIncoming(false);
		// stun disabled for media and sip
		acfg.getNatConfig().setMediaStunUse(1);
		acfg.getNatConfig().setSipStunUse(1);
		AccountIpChangeConfig ipChangeConfig = acfg.getIpChangeConfig();
		if (tls) {
			ipChangeConfig.setShutdownTp(true);
		}else{
			ipChangeConfig.setShutdownTp(true);
		}
		ipChangeConfig.setReinvUseUpdate(1);
		ipChangeConfig.setHangupCalls(false);
		// update contact and via, reinit media
		ipChangeConfig.setReinviteFlags(50);
		ipChangeConfig.setReinvUseUpdate(1); // 1 to enable
		acfg.setIpChangeConfig(ipChangeConfig);
		// change codec priority
		try{
			// smallBwCodec "0" ranks G722 first, then PCMA, then PCMU, and sets opusnb to 0. Any
			// other value ranks opusnb first and sets the other three to 0. A priority of 0
			// disables a codec in pjsua2.
			if (AppState.smallBwCodec.equals("0")) {
				PjsipService.endpoint.codecSetPriority("opusnb/48000/2", (short) 0);
				PjsipService.endpoint.codecSetPriority("PCMU/8000", (short) 10);
				PjsipService.endpoint.codecSetPriority("PCMA/8000", (short) 11);
				PjsipService.endpoint.codecSetPriority("G722/16000", (short) 254);
			}else{
				PjsipService.endpoint.codecSetPriority("opusnb/48000/2", (short) 254);
				PjsipService.endpoint.codecSetPriority("PCMU/8000", (short) 0);
				PjsipService.endpoint.codecSetPriority("PCMA/8000", (short) 0);
				PjsipService.endpoint.codecSetPriority("G722/16000", (short) 0);
			}

		}catch(Exception e){};
		// The credentials are cleared before one digest entry with realm * is added, so repeated
		// calls never stack entries.
		AuthCredInfoVector creds = acfg.getSipConfig().getAuthCreds();
		creds.clear();
		if (!AppState.sipUser.equals("") && !AppState.sipPassword.equals("")) {
			creds.add(new AuthCredInfo("digest", "*", AppState.sipUser, 0, AppState.sipPassword));
		}else {
			// add dummy credentials instead of null pointer
			creds.add(new AuthCredInfo("digest", "*", "dummy", 0, "dummy"));
		}
		StringVector proxies = acfg.getSipConfig().getProxies();
		proxies.clear();
		// Outgoing SIP goes through the host as proxy, with transport=tls added in TLS mode.
		if (AppState.host.equals("")){
			proxies.add("sip:sample.org");
		}else if (tls){
			proxies.add("sip:" + AppState.host + ";transport=tls");
		}else{
			proxies.add("sip:" + AppState.host);
		}
		// In TLS mode SRTP is optional, contact rewriting is on and media gets a QoS type; over
		// UDP SRTP is off.
		if (tls) {
			// srtp optional, voice qos
			acfg.getMediaConfig().setSrtpUse(1);
			acfg.getNatConfig().setContactRewriteUse(1);
			acfg.getMediaConfig().getTransportConfig().setQosType(3);
		}else{
			acfg.getMediaConfig().setSrtpUse(0);
		}
		// no session timers
		acfg.getCallConfig().setTimerUse(0);
		try {
			// The account is modified in place and registration is switched off; a failure is only
			// logged.
			AppState.sipAccount.modify(acfg);
			AppState.sipAccount.setRegistration(false);
		}catch(Exception e){
			Log.d("wwmobile", "modify exception");
		}
		Log.d("wwmobile", "account modified");
	}

	/**
	 * Reached through the ipChangeRequested flag. It acts only with a service and an account and
	 * while sound is not connected, and then sets the sampling rate to 0.
	 */
	public static void triggerIpChange(){
		if (wwmobile.service != null && AppState.sipAccount != null) {
			if (!wwmobile.service.soundConnected) {
				wwmobile.service.setSamplingRate(0);
			}
		}
	}

	/**
	 * Cancels the ring notification shown, if any, and marks none as shown.
	 */
	private void cancelRingNotification(){
		if (activeNotificationId > 0) {
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.cancel(activeNotificationId);
			activeNotificationId = 0;
		}
	}

	/**
	 * Loads the native libraries in a fixed order, but only while no service exists; bdIMADpj is
	 * added only when AppState.connected is set. Returns 1 in every case.
	 */
	public int loadNativeLibraries() {
		if (wwmobile.service == null) {
			System.loadLibrary("wwc++_shared");
			if (AppState.connected)
				System.loadLibrary("bdIMADpj");
			System.loadLibrary("wwcrypto");
			System.loadLibrary("wwssl");
			System.loadLibrary("wwpjsua2");
			System.out.println("Library loaded");
		}
		return 1;
	}

	/**
	 * Starts an outgoing SIP call for the current connection. Returns true only when no call was
	 * started, because of a missing microphone permission or a failed makeCall. Returns false on
	 * success, and also when there is no connection, a call is already running or no account
	 * exists.
	 */
	public boolean placeCall(String number) {
		if (connection == null)
			return false;
		if (currentCall != null)
			return false;
		AppState as = AppState.getInstance(getApplicationContext());
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			AppState.numberAwaitingPermission = number;
			// Without the microphone permission no call is made. The number is kept in
			// numberAwaitingPermission and true reports that no call was started.
			return true;
		}
		// Incoming connections skip setDialing, because answering them is itself an outgoing call
		// to the pickup code.
		if (!connection.incoming && connection.getState() != Connection.STATE_DIALING)
			connection.setDialing();
		initPjsip();
		WwAccount acc = AppState.sipAccount;
		CallOpParam prm;
		if (acc == null){
			Log.d("wwmobile", "no valid account found");
			destroyConnection(connection);
			return false;
		}
		// currentCall is set before makeCall so the other handlers see a call in progress; a
		// failure clears it again.
		CallHandle call = new CallHandle(acc, -1);
		prm = new CallOpParam(true);
		currentCall = call;
		wwmobile.service.setSoundConnected(pendingRoute);
		if (!connection.getAudioModeIsVoip())
			connection.setAudioModeIsVoip(true);
		Log.d("wwmobile", "try start call");
		AppState.numberToDial = number;
		Log.d("wwmobile", "start call to: " + AppState.numberToDial);
		// The foreground notification shows pendingNumber when it is set, otherwise the dialled
		// number.
		if (AppState.pendingNumber != null && !AppState.pendingNumber.equals("")) {
			showCallNotification("wwmobile", AppState.pendingNumber, System.currentTimeMillis());
		} else {
			showCallNotification("wwmobile", AppState.numberToDial, System.currentTimeMillis());
		}
		// A non-empty signallingNumber adds a P-Preferred-Identity header; for example, 100 and
		// host h give <sip:100@h>.
		if (!AppState.signallingNumber.equals("")){
			SipHeaderVector headers = new SipHeaderVector();
			SipHeader header1 = new SipHeader();
			header1.setHName("P-Preferred-Identity");
			header1.setHValue("<sip:" + AppState.signallingNumber + "@" + AppState.host + ">");
			headers.add(header1);
			prm.getTxOption().setHeaders(headers);
		}
		try {
			onHoldByUser = false;
			muted = false;
			// Dials sip:number@host; the hold and mute flags are reset for the new call first.
			currentCall.makeCall("sip:" + AppState.numberToDial + "@" + AppState.host, prm);
		} catch (Exception e) {
			// startCall failed
			AppState.isRunning = false;
			Log.e("wwmobile", "call exception");
			currentCall = null;
			call.delete();
			stopForeground(true);
			Intent intent = new Intent("ch.talnedor.wwmobile.action.CALL_FAILED");
			try {
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} catch (Exception e2) {
				// nothing
			}
			return true;
		}
		try {
			// A pending call with the same id is removed and deleted. The loop breaks right after
			// remove, so iteration never goes on over the changed list.
			for (CallHandle aCall: AppState.pendingCalls) {
				if (aCall.getId() == call.getId()){
					AppState.pendingCalls.remove(aCall);
					aCall.delete();
					Log.e("wwmobile", "delete incoming");
					break;
				}
			}
		}catch(Exception e){};
		// OUTGOING_CALL reaches this service's receiver, which opens CallActivity.
		AppState.callActive = false;
		Intent intent = new Intent("ch.talnedor.wwmobile.action.OUTGOING_CALL");
		try {
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} catch (Exception e){
			// nothing
		}
		Log.d("wwmobile", "start call");
		return false;
	}

	/**
	 * Registers the local action receiver and the connectivity receiver for the life of the
	 * service; onDestroy unregisters both.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		serviceRunning = true;
		broadcastManager =LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		// this filters need to be added on new additions
		filter.addAction("ch.talnedor.wwmobile.action.AUDIO_ROUTE");
		filter.addAction("ch.talnedor.wwmobile.action.close");
		filter.addAction("ch.talnedor.wwmobile.action.drop");
		filter.addAction("ch.talnedor.wwmobile.task.call_action");
		// CHANGE_ACCOUNT has no branch in the receiver; only the flag checks at its top act on it.
		filter.addAction("ch.talnedor.wwmobile.CHANGE_ACCOUNT");
		filter.addAction("ch.talnedor.wwmobile.action.IP_CHANGE");
		filter.addAction("ch.talnedor.wwmobile.action.KEEPALIVE");
		filter.addAction("ch.talnedor.wwmobile.action.OUTGOING_CALL");
		filter.addAction("ch.talnedor.wwmobile.action.CALL_FAILED");
		filter.addAction("ch.talnedor.wwmobile.action.CALL_STATE");
		filter.addAction("ch.talnedor.wwmobile.action.HANGUP_INCOMING");
		filter.addAction("ch.talnedor.wwmobile.action.CALL_AUDIO_STATE");
		filter.addAction("ch.talnedor.wwmobile.action.TRANSFER");
		filter.addAction("ch.talnedor.wwmobile.action.TRANSFER_COMPLETE");
		filter.addAction("ch.talnedor.wwmobile.action.TRANSFER_ABORT");
		filter.addAction("ch.talnedor.wwmobile.action.TRANSFER_REINVITE_DONE");
		filter.addAction("ch.talnedor.wwmobile.action.TRANSFER_3WAY");
		filter.addAction("ch.talnedor.wwmobile.AUDIO_STATE");
		filter.addAction("ch.talnedor.wwmobile.action.HANGUP");
		filter.addAction("ch.talnedor.wwmobile.action.SEND_DTMF");
		filter.addAction("ch.talnedor.wwmobile.PAUSE_RESUME");
		filter.addAction("ch.talnedor.wwmobile.SHOW_CALL_UI");
		filter.addAction("ch.talnedor.wwmobile.action.stop_ringing");
		filter.addAction("ch.talnedor.wwmobile.action.free_memory");
		filter.addAction("ch.talnedor.wwmobile.action.callthrough");
		broadcastManager.registerReceiver(actionReceiver, filter);

		networkReceiver = new NetworkChangeReceiver();
		registerNetworkReceiver();
	}

	/**
	 * Registers at most once. A failure leaves the flag false and the network untracked.
	 */
	private void registerNetworkReceiver(){
		if (!networkReceiverRegistered) {
			try {
				Log.d("MyBroadcastReceiver", "register");
				registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
				networkReceiverRegistered = true;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
	                                             ConnectionRequest request) {
		Log.d("MyConnectionService", "onCreateIncomingConnection");
		// A new incoming call is refused while any call or connection exists, and so is a repeat
		// of the caller closed within 4000 ms. A non-numeric pickup code skips that check.
		if (currentCall != null || connection != null) {
			// discard in case of a concurrent call
			return null;
		}
		try {
			int callerId = Integer.parseInt(AppState.incomingPickupCode);
			long currentTime = System.currentTimeMillis();
			if (callerId == lastHungUpId && currentTime - lastHangupTime < 4000) {
				return null;
			}
		} catch (Exception e){
			// nothing
		}
		return createConnection(request, true);
	}


	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
	}


	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
	                                             ConnectionRequest request) {
		// Returns the connection field, not returnValue, so Telecom gets null when placeCall
		// started no call or destroyed the connection for a missing account. placeCall dials
		// AppState.numberToDial.
		if (currentCall != null || connection != null) {
			// discard call in case of a concurrent call attempt
			return null;
		}
		Connection returnValue = createConnection(request, false);
		if (returnValue != null && placeCall(AppState.numberToDial)){
			destroyConnection(connection);
			// no connection here
			return connection;
		}
		return connection;
	}


	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
	}

	/**
	 * Stops any ringing and unregisters both receivers before the service ends.
	 */
	@Override
	public void onDestroy(){
		serviceRunning = false;
		stopRinging();
		broadcastManager.unregisterReceiver(actionReceiver);
		if (networkReceiverRegistered) {
			try {
				Log.d("MyBroadcastReceiver", "unregister");
				unregisterReceiver(networkReceiver);
			} catch (Exception e) {
			}
			networkReceiverRegistered = false;
		}
		super.onDestroy();
		Log.d("MyConnectionService", "stop service");
	}



}
