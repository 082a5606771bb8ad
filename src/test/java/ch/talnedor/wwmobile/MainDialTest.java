/*
 * Drives the main activity in Robolectric against a local CtiServer, covering the first-run
 * questions, the dialpad and how numbers are dialled: either as VoIP calls through TelecomManager,
 * or as a set_callthrough request followed by an ACTION_CALL to the callthrough number. setUp
 * saves a configured account with sync done and VoIP on, and grants the call permissions, so most
 * tests start past the first-run prompts. start builds and resumes the activity, drains the looper
 * and dismisses the newest alert. The helpers find the topmost showing dialog, type answers into
 * it, and read the last outgoing call or the next started activity with a given action.
 */
package ch.talnedor.wwmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import cti.CtiServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;

@RunWith(RobolectricTestRunner.class)
public class MainDialTest {
    CtiServer cti;
    Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        cti = CtiServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppState.getInstance(context).scrollPosition = 0; // a fresh start, as after a process start
        AppState.host = cti.host();
        AppState.sipUser = "201";
        AppState.sipPassword = "secret";
        // Marks synchronisation as done, so starting main asks no sync question; the first-run
        // test clears it again.
        AppState.synchronizeDone = "1";
        // Mode 1 is the one in which dialNumberPlacesVoipOrCallthroughCalls expects calls through
        // TelecomManager, while mode 2 goes through callthrough.
        AppState.useVoip = 1;
        // Saved so that main, which loads its settings at start, reads these values.
        AppState.saveSettings(context);
        // Lets the shadow TelecomManager accept outgoing calls, so placed calls are recorded for
        // lastCall.
        shadowOf(context.getSystemService(TelecomManager.class)).setIsOutgoingCallPermitted(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }
    @After public void tearDown() { cti.stop(); }

    ActivityController<main> start(Intent intent) {
        ActivityController<main> c = Robolectric.buildActivity(main.class, intent).setup();
        idle();
        // getLatestAlertDialog must not be null here, so start fails if main shows no alert at
        // all.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // Play services are missing here
        return c;
    }
    Intent tel(String action, String number) { return new Intent(action, Uri.parse("tel:" + number)); }
    Intent started(String action) { // the first started activity with this action
        // Each pass consumes one started activity, so activities with other actions are skipped
        // and are no longer available to later calls.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog down and returns the first still showing; no bound is
        // checked, so with none showing the index reaches -1 and get throws.
        for (int i = shown.size() - 1; ; i--) if (shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
    }
    static void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
    OutgoingCallRecord lastCall() {
        return shadowOf(context.getSystemService(TelecomManager.class)).getLastOutgoingCall();
    }

    @Test public void firstRunSavesTheFiveSettingsThenSyncLoadsEverything() {
        // The chained assignment clears host, user, password and the sync flag, so main starts
        // with its first-run questions.
        AppState.host = AppState.sipUser = AppState.sipPassword = AppState.synchronizeDone = "";
        start(new Intent(context, main.class));
        String[] keys = {"host", "user", "password", "ct_number", "pin"}, values = {cti.host(), "201", "secret", "0441234567", "1234"};
        // Each answer fills the prompt that is showing, in the order host, user, password,
        // callthrough number, PIN.
        for (String value : values) answer(value);
        for (int i = 0; i < 5; i++) assertEquals(values[i], context.getSharedPreferences("_", 0).getString(keys[i], ""));
        assertEquals(context.getString(R.string.synchronize_message), shadowOf(dialog()).getMessage());
        // Accepting the sync question must send each of the four functions exactly once.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (String f : new String[]{"get_contacts", "get_mobile_data", "get_presence_info", "set_token_id"})
            assertEquals(f, 1, cti.received(f).size());
        // the next start asks nothing, and the history page loads the calls
        assertEquals("1", context.getSharedPreferences("_", 0).getString("synchronize_done", ""));
        // The second start uses the saved settings and must show no dialog with the sync message.
        main m = start(new Intent(context, main.class)).get();
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && context.getString(R.string.synchronize_message).equals(shadowOf((AlertDialog) d).getMessage()));
        m.findViewById(R.id.tab_button_history).performClick();
        idle();
        // Opening the history tab is what requests the call log from the server.
        assertEquals(1, cti.received("get_log_by_subscription").size());
    }

    @Test public void anEmptyHostIsRefused() {
        AppState.host = "";
        start(new Intent(context, main.class));
        // An empty host is not stored; the dialog that then shows is titled with the phone_number
        // string and a colon.
        answer("");
        assertEquals(context.getString(R.string.phone_number) + ":", shadowOf(dialog()).getTitle());
        assertEquals("", AppState.host);
    }

    @Test public void dialpadEditsSearchesAndDials() {
        // Loads the server's contacts into AppState before main starts, so the dialpad search can
        // find Hans Muster.
        new DataLoader(context, "201", "secret", AppState.getInstance(context), 0, 6).execute("https://" + cti.host() + "/cti.php?function=get_contacts&want_ts=1");
        main m = start(new Intent(context, main.class)).get();
        EditText number = m.findViewById(R.id.editTextPhone1);
        // A long press on 0 types "+"; the backspace down and up remove it, so 0, 7 and 9 then
        // give "079".
        m.findViewById(R.id.Button00).performLongClick();
        assertEquals("+", number.getText().toString());
        m.findViewById(R.id.backspace).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        m.findViewById(R.id.backspace).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        for (int key : new int[]{R.id.Button00, R.id.Button07, R.id.Button09}) m.findViewById(key).performClick();
        assertEquals("079", number.getText().toString());
        ListView results = m.findViewById(R.id.content_search_list);
        assertEquals(1, results.getAdapter().getCount());
        // The picker's mobile entry dials 0797654321 through the phone account with id "wwmobile".
        shadowOf(results).performItemClick(0); // Hans Muster has two numbers: the picker shows them
        dialog().findViewById(R.id.mobile_number).performClick();
        assertEquals(Uri.parse("tel:0797654321"), lastCall().address);
        assertEquals("wwmobile", lastCall().phoneAccount.getId());
        m.findViewById(R.id.callButton).performClick();
        assertEquals(Uri.parse("tel:*221"), lastCall().address);
    }

    @Test public void dialNumberPlacesVoipOrCallthroughCalls() {
        ActivityController<main> c = start(new Intent(context, main.class)); // loads the settings: features ,anorecord,
        // A VIEW intent with a tel URI dials at once, through the phone account whose component is
        // MyConnectionService.
        c.newIntent(tel(Intent.ACTION_VIEW, "0311234567"));
        assertEquals(Uri.parse("tel:0311234567"), lastCall().address);
        assertEquals(MyConnectionService.class.getName(), lastCall().phoneAccount.getComponentName().getClassName());
        // In mode 2 with a callthrough number, the dialled number goes to the server by
        // set_callthrough, and the device then calls ctNumber with ACTION_CALL.
        AppState.useVoip = 2;
        AppState.ctNumber = "0800123456";
        c.newIntent(tel(Intent.ACTION_CALL, "245")); // a short number
        idle();
        assertEquals("245", cti.received("set_callthrough").get(0).get("number"));
        assertEquals(Uri.parse("tel:0800123456"), started(Intent.ACTION_CALL).getData());
    }

    @Test public void aRepeatedTelIntentOnlyWarns() {
        AppState.useVoip = 2;
        AppState.ctNumber = "0800123456";
        AppState.saveSettings(context);
        ActivityController<main> c = start(new Intent(context, main.class));
        // Two identical DIAL intents in a row give the warn_executedialsame message, and only one
        // set_callthrough is sent.
        c.newIntent(tel(Intent.ACTION_DIAL, "0797654321"));
        c.newIntent(tel(Intent.ACTION_DIAL, "0797654321"));
        idle();
        assertEquals(context.getString(R.string.warn_executedialsame), shadowOf(dialog()).getMessage());
        assertEquals(1, cti.received("set_callthrough").size());
    }

    @Test public void numbersAreNormalisedBeforeTheCall() {
        // The URL-encoded "+41 (0)44 123 45 67" comes out as 0041441234567: "+" turns into "00",
        // "(0)" and the spaces are dropped; later "144" comes out as 0041144.
        ActivityController<main> c = start(tel(Intent.ACTION_VIEW, "%2B41%20(0)44%20123%2045%2067"));
        assertEquals(Uri.parse("tel:0041441234567"), lastCall().address);
        c.newIntent(tel(Intent.ACTION_VIEW, "144"));
        assertEquals(Uri.parse("tel:0041144"), lastCall().address);
    }

    @Test public void menuSetsUpTheGreetingCallAndSelectsTheIdentity() {
        AppState.ctNumber = "0800123456";
        main m = start(new Intent(context, main.class)).get();
        // The greeting entry asks for a name; "Ferien" becomes "*222&greetingname=Ferien" to dial,
        // goes to the server as greetingname, and the device then calls ctNumber.
        shadowOf(m).clickMenuItem(R.id.menu_greeting);
        answer("Ferien");
        assertEquals("*222&greetingname=Ferien", AppState.numberToDial);
        assertEquals("Ferien", cti.received("set_callthrough").get(0).get("greetingname"));
        assertEquals(Uri.parse("tel:0800123456"), started(Intent.ACTION_CALL).getData());
        // A PopupMenu provides an empty Menu for main to fill; id 1 in the first item's submenu
        // picks the identity 0441234568, which is stored, saved to preferences and selected at
        // spinner position 1.
        Menu menu = new PopupMenu(m, m.findViewById(R.id.bopt)).getMenu();
        m.onCreateOptionsMenu(menu);
        m.onPrepareOptionsMenu(menu);
        menu.getItem(0).getSubMenu().performIdentifierAction(1, 0);
        assertEquals("0441234568", AppState.signallingNumber);
        assertEquals("0441234568", context.getSharedPreferences("_", 0).getString("signalling_number", ""));
        assertEquals(1, ((Spinner) m.findViewById(R.id.spinner_voip_identity)).getSelectedItemPosition());
    }

    @Test public void permissionButtonAsksForTheNextMissingGrant() {
        main m = start(new Intent(context, main.class)).get();
        View bopt = m.findViewById(R.id.bopt);
        // The first click asks for POST_NOTIFICATIONS and hides the button; once the grant is
        // given and ten seconds of looper time pass, it shows again, and the next click's dialog
        // leads to the battery optimisation settings for this package.
        bopt.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.INVISIBLE, bopt.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, bopt.getVisibility());
        bopt.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("package:" + m.getPackageName(), started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).getDataString());
    }
}
