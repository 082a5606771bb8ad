/*
 * Robolectric tests that drive the main activity against a CtiServer running in the same process,
 * then check the requests that server recorded and what the screen and preferences show. setUp
 * starts the server, makes AsyncTasks run inline, and puts host and credentials into AppState and
 * the saved settings. It also zeroes the update timestamps and main.fullRefreshNeeded so no
 * throttle holds back the first loads. open chooses the start page through AppState.lastTab before
 * building main. The helpers drain the main looper after each action, so loader replies are
 * handled before a test asserts. Dialogs are answered through the latest AlertDialog.
 */
package ch.talnedor.wwmobile;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.database.DatabaseUtils.queryNumEntries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cti.CtiServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import data.BuddyDatabase;
import data.DiversionEntry;
import data.LegendItem;

/** Override controls, diversions, the settings page and the refresh, run from main against the CTI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
    /**
     * Replaced in every setUp and stopped in stopCti, so each test talks to its own server.
     */
    CtiServer cti;
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The "_" preferences file where the app keeps its settings; the settings test reads pin,
     * sampling_rate, vibrate and signalling_number back from it.
     */
    SharedPreferences prefs = context.getSharedPreferences("_", Context.MODE_PRIVATE);
    /**
     * Kept after open so tests can drive the lifecycle later, such as pause, resume and window
     * focus.
     */
    ActivityController<main> controller;
    main activity;

    /**
     * Runs after every test, so the next setUp can start a fresh server.
     */
    @After public void stopCti() { cti.stop(); }

    @Before
    public void setUp() throws Exception {
        cti = CtiServer.start(0);
        // With Runnable::run each AsyncTask body runs on the calling thread as soon as it is
        // executed, but its result is still posted to the main looper, hence the idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppState.getInstance(context).scrollPosition = 0; // a fresh start of the app, not a recreation
        AppState.host = cti.host();
        AppState.sipUser = "201";
        AppState.sipPassword = "secret";
        AppState.synchronizeDone = "1";
        // Persists the values above; the cancelled-account test later expects the saved host to
        // equal cti.host(), which relies on this save.
        AppState.saveSettings(context);
        // One chained assignment sets all four counters to 0.
        AppState.tokenInfoUpdated = AppState.overrideControlsUpdated = AppState.diversionsUpdated = main.fullRefreshNeeded = 0;
    }

    /**
     * lastTab is saved before the activity is built so main opens on that page; setup() takes it
     * through create, start and resume, and idle lets the replies of the first loads arrive.
     */
    void open(int tab) {
        AppState.lastTab = tab;
        AppState.saveUiSettings();
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Starts on page 0 and goes to the settings page through the menu item, which MainStartTest
     * shows moves the pager to page 6.
     */
    void openSettings() {
        open(0);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
    }

    /**
     * Number of requests with this function the server has recorded so far; the focus test
     * compares counts taken before and after an event.
     */
    int count(String function) { return cti.received(function).size(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    <T extends View> T view(int id) { return AppState.mainActivity.findViewById(id); }

    /**
     * Presses a button of the most recently shown AlertDialog and then drains the looper so the
     * dialog's action completes.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A touch-down is dispatched before the selection, as a user's tap would be, and setSelection
     * runs without animation; idle then lets the selection listener's work finish.
     */
    static void choose(Spinner spinner, int position) {
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(position, false);
        idle();
    }

    /**
     * IME_ACTION_DONE stands for the keyboard's Done key; the edit raises a confirmation dialog,
     * which is then answered with the given button.
     */
    static void confirmEdit(EditText field, String text, int button) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(button);
    }

    @Test
    public void overrideControlSwitchIsSentAndShown() {
        open(0);
        AppState.overrideControlsUpdated = 0; // the full refresh's list is older than the 7 s throttle
        view(R.id.tab_button_override).performClick();
        idle();
        // Opening the override page loads its list exactly once; the server's list has two
        // entries.
        assertEquals(1, cti.received("get_override_controls").size());
        ListView list = view(R.id.cont_list);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping entry 0 asks for confirmation, and the positive button sends newval "1" and
        // updates the shown entry's state to 1 without a reload.
        list.performItemClick(null, 0, 0);
        assertEquals("Sonderschaltung Nacht aktivieren?", message());
        click(BUTTON_POSITIVE);
        assertEquals("1", cti.received("set_override_control").get(0).get("newval"));
        assertEquals(1, ((LegendItem) list.getAdapter().getItem(0)).getState());
    }

    @Test
    public void diversionIsEditedFromTheList() {
        open(0);
        AppState.diversionsUpdated = 0;
        view(R.id.tab_button_diversions).performClick();
        idle();
        assertEquals(1, cti.received("get_diversion_new2").size());
        ListView list = view(R.id.list_d);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping entry 1 starts DiversionActivity; the same intent is used twice, once to check
        // Cancel and once to check OK.
        list.performItemClick(null, 1, 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        DiversionActivity d = Robolectric.buildActivity(DiversionActivity.class, edit).setup().get();
        ((RadioGroup) d.findViewById(R.id.diversion_mode)).check(R.id.radioButton_new2); // forward by email
        EditText address = d.findViewById(R.id.edittext_forward_route);
        // Choosing the email mode switches the route field to email-address input.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, address.getInputType());
        // Cancel finishes the activity without any set_diversion_new2 request.
        d.findViewById(R.id.button_cancel).performClick();
        assertTrue(d.isFinishing());
        assertTrue(cti.received("set_diversion_new2").isEmpty());
        d = Robolectric.buildActivity(DiversionActivity.class, edit).setup().get();
        ((EditText) d.findViewById(R.id.edittext_forward_route)).setText("079 111 22 33");
        d.findViewById(R.id.button_ok).performClick();
        idle();
        // The spaces are stripped before sending, so "079 111 22 33" becomes "0791112233", both in
        // the request and in list entry 1.
        assertEquals("0791112233", cti.received("set_diversion_new2").get(0).get("route"));
        assertEquals("0791112233", ((DiversionEntry) list.getAdapter().getItem(1)).getRoute());
    }

    @Test
    public void settingsPageChangesAndSavesTheSettings() throws Exception {
        openSettings();
        // Each control saves at once: the PIN through its confirmation dialog, sampling-rate
        // position 2 gives 16000, and VoIP identity position 1 gives signalling number 0441234568.
        confirmEdit(view(R.id.pin), "4321", BUTTON_POSITIVE);
        choose(view(R.id.spinner_sampling_rate), 2);
        ((Switch) view(R.id.useVibrateRinging)).setChecked(true);
        choose(view(R.id.spinner_voip_identity), 1);
        assertEquals("4321", AppState.pin);
        assertEquals(16000, AppState.samplingRate);
        assertEquals("0441234568", AppState.signallingNumber);
        assertEquals("4321", prefs.getString("pin", ""));
        assertEquals(16000, prefs.getInt("sampling_rate", 0));
        // The vibration switch is stored as the string "1", not as a boolean.
        assertEquals("1", prefs.getString("vibrate", ""));
        assertEquals("0441234568", prefs.getString("signalling_number", ""));
        // btnAction loads the contacts from the server and reports success in a dialog.
        view(R.id.btnAction).performClick();
        idle();
        assertEquals(1, cti.received("get_contacts").size());
        assertEquals(context.getString(R.string.contacts_loaded), message());
        // A .csum file in the files directory is created so the test can check that deleting the
        // cache removes it and empties call_history and buddylist.
        File avatar = new File(context.getFilesDir(), "11b.csum");
        avatar.createNewFile();
        view(R.id.btnDeleteCache).performClick();
        assertFalse(avatar.exists());
        assertEquals(0, queryNumEntries(CallDatabase.getInstance(context).getReadableDatabase(), "call_history"));
        assertEquals(0, queryNumEntries(BuddyDatabase.getInstance(context).getReadableDatabase(), "buddylist"));
        // Night-mode position 1 sets MODE_NIGHT_YES, and main is recreated, so
        // AppState.mainActivity now refers to a different instance.
        choose(view(R.id.spinner_night_mode), 1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertNotSame(activity, AppState.mainActivity);
    }

    @Test
    public void anExemptAppShowsItsBackgroundDataSwitchOn() {
        // With the app whitelisted for background data, the settings switch is both enabled and
        // on.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        openSettings();
        Switch data = view(R.id.switchBackgroundData);
        assertTrue(data.isEnabled());
        assertTrue(data.isChecked());
    }

    @Test
    public void cancelledAccountChangeRestoresTheFields() {
        openSettings();
        EditText host = view(R.id.host);
        // After the host is changed and the dialog is answered negatively, the field shows the old
        // host again and the saved host stays unchanged.
        confirmEdit(host, "other.example", BUTTON_NEGATIVE);
        assertEquals(cti.host(), host.getText().toString());
        assertEquals(cti.host(), prefs.getString("host", ""));
    }

    @Test
    public void focusRefreshesThePageAndTokenInfo() {
        AppState.syncedContactTs = "42"; // the contacts of the server's contact_ts are synced
        // Page 4 is the page of textView_cont and cont_refresh.
        open(4);
        SwipeRefreshLayout pull = view(R.id.cont_refresh);
        // The indicator is switched on by hand so the test can check that the refresh turns it
        // off.
        pull.setRefreshing(true);
        // Counts are taken after opening, so the loads that open started are left out of the
        // comparison.
        int loads = count("get_override_controls"), tokenInfos = count("get_token_info"), contactTs = count("get_contact_ts");
        AppState.overrideControlsUpdated = AppState.tokenInfoUpdated = 0; // the throttles have run out
        // Gaining window focus triggers one more get_override_controls, get_token_info and
        // get_contact_ts each.
        controller.windowFocusChanged(true);
        idle();
        assertEquals(loads + 1, count("get_override_controls"));
        assertEquals(tokenInfos + 1, count("get_token_info"));
        assertEquals(contactTs + 1, count("get_contact_ts"));
        assertTrue(((TextView) view(R.id.textView_cont)).getText().toString().startsWith("Aktualisiert: "));
        assertFalse(pull.isRefreshing());
        ImageButton settings = view(R.id.imageButtonSettings);
        // The settings button shows its green icon after this refresh.
        assertEquals(R.drawable.ic_menu_settings_green, shadowOf(settings.getDrawable()).getCreatedFromResId());
        // The token switch sits in the action bar's custom view; it is shown as on from the token
        // info, and setting it that way sends no set_token_active.
        Switch token = activity.getSupportActionBar().getCustomView().findViewById(R.id.idSwToggle);
        assertEquals(View.VISIBLE, token.getVisibility());
        assertTrue(token.isChecked());
        assertTrue(cti.received("set_token_active").isEmpty());
        // Tapping the switch turns the token off on the server, whose token_info item then has s =
        // "0".
        token.performClick();
        idle();
        assertEquals("0", cti.items("token_info").get(0).get("s"));
    }

    @Test
    public void aPausedScreenTakesNoRefresh() {
        open(4);
        SwipeRefreshLayout pull = view(R.id.cont_refresh);
        // Ends paused after one full pause-resume cycle.
        controller.pause().resume().pause();
        pull.setRefreshing(true);
        // a load that was under way ends while the screen is paused
        new DataLoader(context, "201", "secret", AppState.getInstance(context), 0, 11).execute("https://" + cti.host() + "/cti.php?function=get_override_controls");
        idle();
        // The reply leaves the refreshing indicator on, because a paused screen applies no
        // refresh.
        assertTrue(pull.isRefreshing());
    }

    @Test
    public void failedFullRefreshShowsTheLastTimeAndPagesFallBackToIt() {
        AppState.overrideControlRefreshTs = "01.01.25 08:00:00";
        // A wrong password makes the first refresh fail, so the page shows the stored time of the
        // last refresh.
        AppState.sipPassword = "wrong";
        open(4);
        assertEquals("Aktualisiert: 01.01.25 08:00:00", ((TextView) view(R.id.textView_cont)).getText().toString());
        AppState.sipPassword = "secret";
        // With the password correct again, focus retries the full refresh through get_mobile_data
        // instead of loading the override page on its own, and fullRefreshNeeded ends at 0.
        controller.windowFocusChanged(true);
        idle();
        assertEquals(1, cti.received("get_mobile_data").size());
        assertTrue(cti.received("get_override_controls").isEmpty());
        assertEquals(0, main.fullRefreshNeeded);
    }
}
