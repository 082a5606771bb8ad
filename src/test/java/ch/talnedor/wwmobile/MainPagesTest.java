/*
 * Opens main on a chosen tab against a local CtiServer and works the contacts, history and
 * presence pages through their lists, spinners, dialogs and touch gestures. setUp clears the
 * static AppState and ContactDatabase instances and main's static flags, so each test starts as a
 * new process would, and it registers DeviceContacts under the contacts authority. open saves the
 * tab to show before building the activity. Views are found through AppState.mainActivity, dialog
 * buttons are pressed on the newest alert, and list rows are tapped or long-pressed by adapter
 * position, with the looper drained after each step.
 */
package ch.talnedor.wwmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cti.CtiServer;

import java.time.Duration;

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
import org.robolectric.util.ReflectionHelpers;

import data.Buddy;
import data.Contact;
import data.ContactDatabase;

/** The contacts, history and presence pages, run from main against the CTI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    CtiServer cti;
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can send window focus changes to the activity after open.
     */
    ActivityController<main> controller;

    /** The device's contacts: one phone row for any query. */
    public static class DeviceContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Selection, arguments and sort order are ignored; MatrixCursor needs one value per
         * projection column, so a projection of other than three columns makes addRow throw.
         */
        @Override public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection); // number, name, type 2 (mobile)
            c.addRow(new Object[]{"+41449990000", "Mara Muster", "2"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        /**
         * Writes do nothing; only query is used here.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @After public void stopCti() { cti.stop(); }

    @Before
    public void setUp() throws Exception {
        cti = CtiServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // READ_CONTACTS is not granted here; tests that need it grant it themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // a new process for each test: a new AppState, whose adapters main makes again
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        ReflectionHelpers.setStaticField(ContactDatabase.class, "instance", null);
        // groupSpinnerReady and contactFilter are static and outlive a single test, so both are
        // reset here.
        ReflectionHelpers.setStaticField(main.class, "groupSpinnerReady", false);
        main.contactFilter = "";
        // Creates the fresh instance before the static settings below are set and saved.
        AppState.getInstance(context);
        AppState.host = cti.host();
        AppState.sipUser = "201";
        AppState.sipPassword = "secret";
        AppState.synchronizeDone = "1";
        // Reset to zero so that no update or refresh time from an earlier test carries over.
        AppState.tokenInfoUpdated = AppState.overrideControlsUpdated = AppState.lastHistoryRefresh = 0;
        AppState.saveSettings(context);
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach
        // DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    void open(int tab, Intent intent) {
        AppState.lastTab = tab;
        // Saved before the activity is built, so main opens on this page.
        AppState.saveUiSettings();
        controller = Robolectric.buildActivity(main.class, intent).setup();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    <T extends View> T view(int id) { return AppState.mainActivity.findViewById(id); }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static void tap(ListView list, int position) {
        // ListView children are only the visible rows, so the child index is the position minus
        // the first visible position; the id passed equals the position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** A finger held on the row past the long-press time, then lifted. */
    static void longPress(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches the middle of the row; the looper runs past the tap and long-press timeouts plus
        // 100 ms, so the long press fires before the finger lifts.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void contactsPageFindsServerAndDeviceContactsAndDials() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        open(1, null);
        ((EditText) view(R.id.et)).setText("Muster");
        idle();
        ListView list = view(R.id.list);
        assertEquals(1, list.getAdapter().getCount()); // the device's contact: the server's are not loaded yet
        view(R.id.ib0).performClick(); // loads them while the results show
        idle();
        assertEquals(1, cti.received("get_contacts").size());
        assertEquals(2, list.getChildCount()); // both show
        assertEquals("Muster", ((Contact) list.getAdapter().getItem(0)).getSurname());
        assertEquals("Mara Muster", ((Contact) list.getAdapter().getItem(1)).getName());
        tap(list, 0);
        // Tapping the server contact expands it, so the list grows to three rows; tapping row 2
        // dials 0797654321, which is saved as last_dialled.
        assertEquals(3, list.getAdapter().getCount());
        tap(list, 2);
        assertEquals("0797654321", context.getSharedPreferences("_", 0).getString("last_dialled", ""));
    }

    @Test
    public void historyPageListsFiltersDeletesNotesAndCopies() {
        open(0, new Intent(context, main.class).setAction("missed"));
        // The "missed" action opens pager page 2, where two calls are listed; the filter "0617"
        // leaves one of them.
        assertEquals(2, ((ViewPager) view(R.id.pager)).getCurrentItem());
        ListView list = view(R.id.lv_id);
        assertEquals(2, list.getAdapter().getCount());
        view(R.id.search_glass).performClick();
        ((EditText) view(R.id.filter_edit_text)).setText("0617");
        assertEquals(1, list.getAdapter().getCount());
        view(R.id.filter_clear).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // A touch-down at the right edge of the top row comes before the tap; the tap then opens a
        // dialog whose positive button deletes call 31 by delete_call_task.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 1, 1, 0));
        tap(list, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("31", cti.received("delete_call_task").get(0).get("call_id"));
        assertEquals(1, list.getAdapter().getCount());
        // The spinner's second entry plus regained window focus reload the list, which then holds
        // three calls.
        choose(view(R.id.hist_spinner1), 1);
        controller.windowFocusChanged(true);
        idle();
        assertEquals(3, list.getAdapter().getCount());
        // In this list the same right-edge tap opens the note editor for call uid c17.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 1, 1, 0));
        tap(list, 0);
        EditText note = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        note.setText("Offerte > 500 Fr. für Müller"); // its Base64 holds a '+'
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("c17", cti.received("add_note_by_uid").get(0).get("uid"));
        // The server must store the note exactly as typed, and the row label must end with it.
        assertEquals("Offerte > 500 Fr. für Müller", cti.items("calls").get(0).get("note"));
        assertTrue(((ContactInfo) list.getAdapter().getItem(0)).getLabel().endsWith("Offerte > 500 Fr. für Müller"));
        // Two long clicks on row 1 leave 0311234567 as the first clip on the clipboard.
        for (int i = 0; i < 2; i++) list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ClipboardManager clip = context.getSystemService(ClipboardManager.class);
        assertEquals("0311234567", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void presencePageFiltersBuddiesAndSetsOwnPresence() {
        open(0, null);
        view(R.id.tab_button_status).performClick();
        idle();
        ListView list = view(R.id.listView);
        Spinner groups = view(R.id.goodChoice), state = view(R.id.spinnerState);
        // Group 1 shows only Beat Frei; the search "anna" leaves one buddy, and closing the search
        // restores all three.
        assertEquals(3, list.getAdapter().getCount());
        choose(groups, 1);
        assertEquals("Beat Frei", ((Buddy) list.getAdapter().getItem(0)).getName());
        assertEquals(1, list.getAdapter().getCount());
        choose(groups, 0);
        view(R.id.searchButton).performClick();
        ((EditText) view(R.id.searchText)).setText("anna");
        assertEquals(1, list.getAdapter().getCount());
        view(R.id.closeSearchButton).performClick();
        assertEquals(3, list.getAdapter().getCount());
        // State entry 5 asks for a validity; "2h" is sent as 7200 seconds (2 × 3600) with
        // new_state 4, which the own buddy in row 2 then shows.
        choose(state, 5);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2h");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("4", cti.received("set_presence").get(0).get("new_state"));
        assertEquals("7200", cti.received("set_presence").get(0).get("validity"));
        assertEquals(4, ((Buddy) list.getAdapter().getItem(2)).getPresence()); // own buddy, Peter Meier
        // Tapping the presence text edits the info, which is sent as new_info and shown in
        // login_statusview.
        view(R.id.presenceTextView).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Im Meeting");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Im Meeting", cti.received("set_presence").get(1).get("new_info"));
        assertEquals("Im Meeting", ((TextView) view(R.id.login_statusview)).getText().toString());
        // Every started service intent is handled at once on this thread, so the avatar files
        // exist before the row's icon is checked.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildIntentService(ResourcesLoader.class, i).create().get().onHandleIntent(i);
        Bitmap avatar = BitmapFactory.decodeFile(context.getFilesDir() + "/11_availb.png"); // Anna Keller, available
        // The icon in row 0 must have the width of the decoded 11_availb.png.
        assertEquals(avatar.getWidth(), ((BitmapDrawable) ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withoutTheGrantOnlyServerContactsAreFoundAndTheGrantIsAsked() {
        open(1, null);
        // Without READ_CONTACTS only the server's Muster is found, and the last permission request
        // carries request code 2.
        view(R.id.ib0).performClick();
        ((EditText) view(R.id.et)).setText("Muster");
        idle();
        assertEquals(1, ((ListView) view(R.id.list)).getAdapter().getCount());
        assertEquals(2, shadowOf(AppState.mainActivity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aLongPressAsksForTheLineAndDialsNothing() {
        AppState.useVoip = 0; // ask for the line, with a callthrough number
        AppState.ctNumber = "0449990011";
        AppState.saveSettings(context);
        open(1, null);
        view(R.id.ib0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the contacts-loaded message shows
        ((EditText) view(R.id.et)).setText("Muster");
        idle();
        ListView list = view(R.id.list);
        tap(list, 0);
        // With useVoip 0, a long press on a number row shows call_hint instead of dialling; on the
        // presence page, a long press on Anna shows dial_number, and last_dialled stays empty.
        longPress(list, 2);
        assertEquals(context.getString(R.string.call_hint, "0797654321"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        view(R.id.tab_button_status).performClick();
        idle();
        longPress(view(R.id.listView), 0);
        assertEquals(context.getString(R.string.dial_number, "Anna Keller"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", context.getSharedPreferences("_", 0).getString("last_dialled", ""));
    }

    @Test
    public void anInvalidValiditySendsNoPresence() {
        open(3, null);
        // Tab 3 is the presence page; "bald" is not a valid validity, so expirationerror is shown
        // and no set_presence is sent.
        choose(view(R.id.spinnerState), 5);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("bald");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.expirationerror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, cti.received("set_presence").size());
    }

    static void choose(Spinner spinner, int position) {
        // A touch-down comes before the selection, as a user's would; setSelection without
        // animation and an idle let the posted selection callback run.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(position, false);
        idle();
    }
}
