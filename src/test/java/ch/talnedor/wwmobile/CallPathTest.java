/*
 * Drives whole call paths under Robolectric against a local CtiServer and the stubbed pjsua2 Call
 * and Endpoint. setUp resets the static AppState and service fields that carry over between tests.
 * It also makes AsyncTasks run inline and sets telecom to manual approval, so each test grants
 * calls itself. Outgoing calls go through dial, which approves the request and opens the call
 * screen. Incoming calls go through push, ring and act, which raise a pushed call, approve it and
 * press a notification action. The assertions check screen text, the Call stub's recorded state
 * and the requests the CTI server received.
 */
package ch.talnedor.wwmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.media.AudioSystem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import cti.CtiServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

/**
 * The OutputRate shadow applies to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallPathTest.OutputRate.class)
public class CallPathTest {
    /** A phone reports its audio output rate; Robolectric's AudioSystem reports none. */
    @Implements(AudioSystem.class)
    public static class OutputRate extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() { return 48000; }
    }

    /**
     * The application, the telecom shadow and the CTI server are shared by the helpers below.
     * service, screen and connection are set during a test and released in tearDown.
     */
    wwmobile app = (wwmobile) RuntimeEnvironment.getApplication();
    ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
    CtiServer cti;
    ServiceController<MyConnectionService> service;
    ActivityController<CallActivity> screen;
    PhoneConnection connection;

    @Before
    public void setUp() throws Exception {
        // The server must run before its host is stored in AppState.host, which the app uses for
        // its requests and SIP URIs.
        cti = CtiServer.start(0);
        // AsyncTasks then run on the calling thread, so a loader's request finishes before the
        // next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppState.host = cti.host();
        AppState.sipUser = "201";
        AppState.sipPassword = "secret";
        AppState.pendingNumber = "";
        AppState.callActive = false;
        MyConnectionService.currentCall = null;
        wwmobile.pjsipCreated = false; // a new process
        service = Robolectric.buildService(MyConnectionService.class).create();
        telecom.setConnectionService(service.get());
        telecom.setIsOutgoingCallPermitted(true);
        // With manual mode, a call request waits until the test calls allowOutgoingCall or
        // allowIncomingCall, which return the connection the service created.
        telecom.setCallRequestMode(CallRequestMode.MANUAL);
    }

    @After
    public void tearDown() {
        // A call still live from the test is ended first, and idle lets its teardown run before
        // the screen, service and server go away.
        if (MyConnectionService.currentCall != null) MyConnectionService.currentCall.remoteHangup();
        idle();
        if (screen != null) screen.destroy();
        service.destroy();
        cti.stop();
    }

    void idle() {
        // Runs every task queued on the main looper; the tests call it after each action whose
        // effects are posted rather than done inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** main dials a number over VoIP; the call screen opens. */
    Call dial(String number) {
        AppState.numberToDial = number;
        Robolectric.buildActivity(main.class).get().startVoipCall(AppState.numberToDial);
        // telecom hands the service a request whose extras are never null
        telecom.getLastOutgoingCall().extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, new Bundle());
        connection = (PhoneConnection) telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
        idle();
        // The call screen is started by the app, not by the test, so the test takes the started
        // intent and builds the activity from it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(CallActivity.class, next).setup();
        return Call.lastCall();
    }

    String status() {
        return ((TextView) screen.get().findViewById(R.id.call_status)).getText().toString();
    }

    void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
    }

    @Test
    public void outgoingCallShowsItsStates() {
        Call call = dial("0441234567");
        assertEquals("sip:0441234567@" + cti.host(), call.remoteUri);
        assertEquals(app.getString(R.string.calling), status());
        call.remoteAnswer();
        idle();
        assertEquals(app.getString(R.string.on_call), status());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        call.remoteHangup();
        idle();
        assertEquals(app.getString(R.string.call_ended), status());
        assertEquals(DisconnectCause.REMOTE, connection.getDisconnectCause().getCode());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void inCallControlsReachTheCall() {
        Call call = dial("0441234567");
        call.remoteAnswer();
        idle();
        click(R.id.hold_on);
        // Holding leaves the stubbed call at media status 2, and resuming from the connection side
        // brings it back to 1.
        assertEquals(2, call.mediaStatus);
        assertEquals(app.getString(R.string.on_hold), status());
        connection.onUnhold(); // resume from the phone's telecom side
        idle();
        assertEquals(1, call.mediaStatus);
        assertEquals(51, call.lastOpParam.getOpt().flag);
        click(R.id.silent_on);
        // Muting is checked on the capture device's transmit level, which drops to 0.
        assertEquals(0f, Endpoint.instance.audDevManager().captureDevMedia.txLevel, 0);
        click(R.id.speaker_on);
        // telecom answers the route request
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, 15));
        idle();
        assertTrue(MyConnectionService.speakerOn);
        assertEquals(R.drawable.ic_action_volume_on, shadowOf(((ImageButton) screen.get().findViewById(R.id.speaker_on)).getDrawable()).getCreatedFromResId());
        click(R.id.five);
        click(R.id.ph);
        // Each keypad press sends its own digit, in the order pressed.
        assertEquals(Arrays.asList("5", "*"), call.dtmfDigits);
    }

    /** The call is answered and its transfer picker opened, with the group list main makes. */
    android.app.AlertDialog transferPicker(Call call) {
        call.remoteAnswer();
        idle();
        AppState state = AppState.getInstance(app);
        // The picker reads the group and buddy lists through main.appState, so the shared instance
        // and an adapter over filteredBuddies are set before the button is clicked.
        main.appState = state;
        state.buddyAdapter = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, state.filteredBuddies);
        click(R.id.transferButton);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void transferSendsItsDtmfSequence() {
        Call call = dial("0441234567");
        android.app.AlertDialog list = transferPicker(call);
        ((EditText) list.findViewById(R.id.details_plate)).setText("202");
        list.findViewById(R.id.go_detail).performClick();
        // Confirming the entered extension sends the first sequence; the second click on the
        // transfer button sends *2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.transferButton);
        assertEquals(Arrays.asList("*0202#", "*2"), call.dtmfDigits);
    }

    /** A push: the push handler hands a <start> to telecom, which shows it. */
    void push(String message) {
        // The Firebase provider must be set up before the listener service is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ch.talnedor.wwmobile.firebaseinitprovider");
        // The payload is built by PushAndQrTest.message from the given XML-like text.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(PushAndQrTest.message(message));
    }

    PhoneConnection ring(String pickup) {
        // Setting 1 makes the pushed call ring through telecom; the ask mode test switches to 0
        // after ringing.
        AppState.useVoipIncoming = 1;
        push("<start src=\"0791234567\" dst=\"0441234567\" pickup=\"" + pickup + "\" ttl=\"30\">");
        connection = (PhoneConnection) telecom.allowIncomingCall(telecom.getLastIncomingCall());
        connection.onShowIncomingCallUi();
        idle();
        // The ringing state is checked only after onShowIncomingCallUi, which the connection gets
        // from telecom.
        assertEquals(Connection.STATE_RINGING, connection.getState());
        return connection;
    }

    /** The ringing notification's full-screen screen, then one of its actions (0 accept, 1 reject). */
    ActivityController<IncomingCallActivity> act(int action) {
        // The notification's channel must be high importance for the full-screen intent to open
        // the incoming call screen.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0xFFFF);
        assertEquals("wwmobile incoming", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance());
        ActivityController<IncomingCallActivity> ica = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent()).setup();
        // The caller's number is shown formatted with spaces, which formatPhoneNumber does for
        // ten-digit numbers starting with 0.
        assertEquals("079 123 45 67", ((TextView) ica.get().findViewById(R.id.nameView)).getText().toString());
        // A negative action returns the open screen without pressing anything, for tests that act
        // on it themselves.
        if (action < 0) return ica;
        ica.newIntent(shadowOf(n.actions[action].actionIntent).getSavedIntent());
        idle();
        assertTrue(ica.get().isFinishing());
        return ica;
    }

    @Test
    public void incomingCallRingsAndAnswersByPickup() {
        ring("4711");
        PowerManager.WakeLock ringer = ShadowPowerManager.getLatestWakeLock();
        assertEquals("wwmobile::RingerLock", shadowOf(ringer).getTag());
        // The wake lock is held while ringing and released once the call is accepted.
        assertTrue(ringer.isHeld()); // the ringing call wakes the screen
        act(0).destroy();
        assertFalse(ringer.isHeld());
        // Accepting by pickup dials 9* followed by the pickup id at the CTI host.
        assertEquals("sip:9*4711@" + cti.host(), Call.lastCall().remoteUri);
    }

    @Test
    public void askModeOffersTheChoiceOnEveryCall() {
        // Two calls in a row check that the choice is offered on each one, not only the first.
        for (String pickup : new String[]{"4801", "4802"}) {
            ring(pickup);
            AppState.useVoipIncoming = 0; // ask each time
            ActivityController<IncomingCallActivity> ica = act(-1);
            android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0xFFFF);
            ica.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
            idle();
            android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            // Pressing accept shows a new dialog asking which line to use, instead of answering
            // directly.
            assertTrue(choice != before && choice.isShowing());
            assertEquals(app.getString(R.string.which_line), shadowOf(choice).getMessage().toString());
            // An end push for the same pickup closes the screen while the choice is still open.
            push("<end c=\"" + pickup + "\">"); // the caller hangs up before a choice
            idle();
            assertTrue(ica.get().isFinishing());
            ica.destroy();
        }
    }

    @Test
    public void slidingToRejectRejectsOnce() throws Exception {
        ring("4711");
        UnlockBar bar = act(-1).get().findViewById(R.id.slider);
        float y = bar.getHeight() / 2f;
        // The slide starts 10 px from the right edge and moves to the left edge. After the wait,
        // it moves again past the left edge. The test checks that only one cancel_pickup request
        // reaches the server.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, y, 0));
        idle();
        Thread.sleep(900); // past the screen's guard against one gesture acting twice
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 950, MotionEvent.ACTION_MOVE, -20, y, 0));
        idle();
        assertEquals(1, cti.received("cancel_pickup").size());
    }

    @Test
    public void rejectingCancelsThePickup() {
        PhoneConnection connection = ring("4711");
        act(1).destroy();
        Map<String, String> q = cti.received("cancel_pickup").get(0);
        // Rejecting sends cancel_pickup with the ringing pickup id and want_terminate=1, and the
        // connection ends as rejected.
        assertEquals("4711", q.get("pickup_id"));
        assertEquals("1", q.get("want_terminate"));
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    }

    @Test
    public void theProximityLockOfAResumeIsReleasedAfterTheTransferPicker() {
        android.app.AlertDialog picker = transferPicker(dial("0441234567"));
        // Pausing and resuming with the picker open takes a new wake lock, which must be released
        // on the next pause after the picker closes.
        screen.pause().resume();
        PowerManager.WakeLock resumed = ShadowPowerManager.getLatestWakeLock();
        assertTrue(resumed.isHeld());
        picker.findViewById(R.id.cancel).performClick();
        idle();
        screen.pause();
        assertFalse(resumed.isHeld());
    }

    @Test
    public void changedPasswordReachesTheSipAccount() {
        // The first call creates the SIP account with the old password, so the second call shows
        // whether the change reached the existing account.
        dial("0441234567").remoteHangup();
        idle();
        main m = Robolectric.buildActivity(main.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.menu_settings);
        idle();
        EditText password = m.findViewById(R.id.sippassword);
        password.setText("geheim");
        // The password is committed with the keyboard's done action before the dialog is
        // confirmed.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("geheim", dial("0441234567").account.accountConfig.getSipConfig().getAuthCreds().get(0).data);
    }

    @Test
    public void networkChangeProbesTheServerAndHandsItOn() throws Exception {
        Call call = dial("0441234567");
        call.remoteAnswer();
        idle();
        // the host setting names this machine (the app resolves it before probing https://host/fav.xml)
        Files.writeString(Paths.get(System.getProperty("jdk.net.hosts.file")), "127.0.0.1 localhost " + cti.host() + "\n");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // One connectivity broadcast during an active call leads to exactly one IP change notice
        // to the endpoint.
        assertEquals(1, Endpoint.instance.ipChangeCount);
    }
}
