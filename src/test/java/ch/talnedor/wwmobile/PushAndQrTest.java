/*
 * Feeds push messages straight to MyGcmListenerService.onMessageReceived and checks how each kind
 * is handled. A start tag becomes a self-managed incoming call, and a matching end tag disconnects
 * it. In do-not-disturb mode a start tag cancels the pickup on the server instead. A missed-call
 * tag posts a notification that opens the history page. A new token is stored and sent through a
 * scheduled job. The QR tests run QRScanActivity with a scanned result and check which settings it
 * fills. setUp starts the server, installs Firebase's init provider and sets AppState before the
 * push service is created.
 */
package ch.talnedor.wwmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.util.Base64;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import cti.CtiServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallPathTest.OutputRate.class)
public class PushAndQrTest {
    CtiServer cti;
    Context context = RuntimeEnvironment.getApplication();
    MyGcmListenerService push;

    @After public void stopCti() { cti.stop(); }

    @Before
    public void setUp() throws Exception {
        cti = CtiServer.start(0);
        // Installed under the app's authority before the push service is set up, as the manifest's
        // provider would be on a device.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ch.talnedor.wwmobile.firebaseinitprovider");
        // AppState is initialised first, and the assignments below then set the fields the tests
        // rely on.
        AppState.getInstance(context);
        AppState.host = cti.host();
        AppState.sipUser = "201";
        AppState.sipPassword = "secret";
        AppState.doNotDisturbMode = 0;
        AppState.callActive = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        push = Robolectric.setupService(MyGcmListenerService.class);
    }

    /**
     * The payload goes under the "message" key as a single tag whose name gives the kind of push
     * and whose attributes carry its data.
     */
    static RemoteMessage message(String text) {
        Bundle b = new Bundle();
        b.putString("from", "100000000001");
        b.putString("google.ttl", "2419200");
        b.putString("message", text);
        return new RemoteMessage(b);
    }

    /** The requests with this function that reached the stand-in, once the loaders' replies have run. */
    List<Map<String, String>> received(String function) {
        shadowOf(Looper.getMainLooper()).idle();
        return cti.received(function);
    }

    ShadowTelecomManager telecom() {
        return shadowOf(context.getSystemService(TelecomManager.class));
    }

    @Test
    public void startPushRingsAndEndPushClosesTheRinging() {
        // A start push carrying pickup 4711 and ttl 30 registers an incoming call on
        // MyConnectionService's account, with pickup, src and ttl (as an int) in its extras.
        push.onMessageReceived(message("<start src=\"0791234567\" dst=\"0441234567\" pickup=\"4711\" ttl=\"30\">"));
        ShadowTelecomManager.IncomingCallRecord call = telecom().getOnlyIncomingCall();
        assertEquals(MyConnectionService.class.getName(), call.phoneAccount.getComponentName().getClassName());
        assertEquals("4711", call.extras.getString("pickup"));
        assertEquals("0791234567", call.extras.getString("src"));
        assertEquals(30, call.extras.getInt("ttl"));
        // The connection service must be set before allowIncomingCall can create the Connection.
        telecom().setConnectionService(Robolectric.setupService(MyConnectionService.class));
        Connection ringing = telecom().allowIncomingCall(call);
        ringing.onShowIncomingCallUi(); // as telecom does for a self-managed call
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Connection.STATE_RINGING, ringing.getState());
        // The c attribute matches the pickup id of the ringing call, which is then disconnected.
        push.onMessageReceived(message("<end c=\"4711\">"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Connection.STATE_DISCONNECTED, ringing.getState());
    }

    @Test
    public void doNotDisturbCancelsThePickupInsteadOfRinging() {
        // With do-not-disturb set to 1, a start push sends cancel_pickup for its pickup id and
        // registers no incoming call.
        AppState.doNotDisturbMode = 1;
        push.onMessageReceived(message("<start src=\"0791234567\" dst=\"0441234567\" pickup=\"4712\" ttl=\"30\">"));
        assertEquals("4712", received("cancel_pickup").get(0).get("pickup_id"));
        assertTrue(telecom().getAllIncomingCalls().isEmpty());
    }

    @Test
    public void missedPushPostsANotificationThatOpensTheHistory() {
        // The notification id comes from the push's id attribute, 815.
        push.onMessageReceived(message("<missed src=\"0791234567\" dst=\"0441234567\" ts=\"1700000000\" id=\"815\">"));
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(815);
        assertEquals("Verpasster Anruf", n.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent has the action "missed" and targets main, which on that intent opens page
        // 2 and asks for the call task list with xmlmode 2.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("missed", tap.getAction());
        assertEquals(main.class.getName(), tap.getComponent().getClassName());
        main history = Robolectric.buildActivity(main.class, tap).setup().get();
        assertEquals(2, ((ViewPager) history.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2", received("get_call_tasklist").get(0).get("xmlmode"));
    }

    @Test
    public void newTokenIsStoredAndSentToTheServer() {
        // The token is stored, and job 1 is scheduled for RegistrationIntentService; its work is
        // run here by hand to send set_token_id, after which the server's token_info holds the
        // token.
        push.onNewToken("token-1");
        assertEquals("token-1", MyGcmListenerService.getStoredToken(context));
        assertEquals(RegistrationIntentService.class.getName(),
                context.getSystemService(JobScheduler.class).getPendingJob(1).getService().getClassName());
        Robolectric.setupService(RegistrationIntentService.class).onHandleWork(new Intent());
        assertEquals("token-1", received("set_token_id").get(0).get("token"));
        assertEquals("token-1", cti.items("token_info").get(0).get("token"));
    }

    /** Scans a code in QRScanActivity, which hands it to main through InitCallback. */
    void scan(String text) {
        // main is set up first, so a main instance exists to receive the scanned code.
        Robolectric.buildActivity(main.class).setup();
        QRScanActivity qr = Robolectric.buildActivity(QRScanActivity.class).create().get();
        Intent capture = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityPortrait.class.getName(), capture.getComponent().getClassName());
        // The text is Base64-encoded as it is on a code, and it reaches QRScanActivity as
        // SCAN_RESULT with RESULT_OK.
        String code = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        shadowOf(qr).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedCodeFillsTheSettingsAndStartsTheSync() {
        AppState.sipUser = "";
        // Five quoted fields separated by semicolons: user, password, host, number and PIN;
        // accepting them starts a contact sync with want_ts 1.
        scan("\"201\";\"secret\";\"" + cti.host() + "\";\"0441234567\";\"1234\"");
        assertEquals("201", AppState.sipUser);
        assertEquals("secret", AppState.sipPassword);
        assertEquals("0441234567", AppState.ctNumber);
        assertEquals("1234", AppState.pin);
        assertEquals("1", received("get_contacts").get(0).get("want_ts"));
    }

    @Test
    public void codeWithTooFewFieldsChangesNothing() {
        // Only four fields, so user and host keep the values set in setUp.
        scan("\"999\";\"pw\";\"other.example\";\"0441234567\"");
        assertEquals("201", AppState.sipUser);
        assertEquals(cti.host(), AppState.host);
    }
}
