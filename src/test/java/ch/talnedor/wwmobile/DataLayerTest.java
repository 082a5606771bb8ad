/*
 * Runs DataLoader and ResourcesLoader against a CtiServer started on a free local port and checks
 * what they leave in AppState, in the files directory and in local broadcasts. setUp points
 * AppState at that server, makes AsyncTask work run on the calling thread, binds adapters to the
 * state's lists and registers one receiver that records the refresh and loader_error broadcasts.
 * Each test then runs loads through load, which drains the main looper so results and broadcasts
 * are in place before the assertions read them. The server is stopped after every test.
 */
package ch.talnedor.wwmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cti.CtiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import data.Buddy;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Created anew in setUp before every test and stopped in stopCti after it, so no test sees
     * another's requests.
     */
    CtiServer cti;
    Context context = RuntimeEnvironment.getApplication();
    AppState state;
    /**
     * Hold the "cat" extra of each refresh and loader_error broadcast, in the order they arrive.
     */
    List<String> refreshed = new ArrayList<>(), errors = new ArrayList<>();
    /**
     * Gets the "msg" extra of every broadcast of either kind, null when it is absent, so its last
     * item comes from the latest broadcast.
     */
    List<Object> messages = new ArrayList<>();

    @After public void stopCti() { cti.stop(); }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; host() then gives the address used in the
        // loader URLs.
        cti = CtiServer.start(0);
        // With Runnable::run as executor, execute() runs the background work on this thread, so
        // load only has to drain the main looper afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // main.appState gets the same instance, so code that reads main's field sees the state
        // these tests check.
        state = main.appState = AppState.getInstance(context);
        AppState.host = cti.host();
        AppState.sipUser = "201";
        AppState.sipPassword = "secret";
        AppState.callListMode = 1;
        // the adapters main's pages bind to these lists
        int row = android.R.layout.simple_list_item_1;
        // An ArrayAdapter keeps the list it is given, so what the loader puts in these lists shows
        // through the adapters.
        state.buddyAdapter = new ArrayAdapter<>(context, row, state.filteredBuddies);
        state.callHistoryAdapter = new ArrayAdapter<>(context, row, state.allCalls);
        state.diversionAdapter = new ArrayAdapter<>(context, row, state.diversions);
        state.overrideAdapter = new ArrayAdapter<>(context, row, state.overrideControls);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                (i.getAction().endsWith("refresh") ? refreshed : errors).add(i.getStringExtra("cat"));
                messages.add(i.getExtras().get("msg"));
            }
        }, filter("ch.talnedor.wwmobile.task.refresh", "ch.talnedor.wwmobile.task.loader_error"));
    }

    /**
     * Builds one filter that matches any of the given actions.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) f.addAction(a);
        return f;
    }

    void load(int kind, String query) {
        // The URL is https on AppState.host with the query as the function; idling the main looper
        // afterwards lets the loader's results and broadcasts land before the caller asserts.
        new DataLoader(context, AppState.sipUser, AppState.sipPassword, state, 0, kind).execute("https://" + AppState.host + "/cti.php?function=" + query);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fullRefresh() {
        // Mobile data is loaded first, over a from/till range wide enough to take in every call,
        // then presence info is loaded.
        load(5, "get_mobile_data&want_pinfo=1&dts=0&fullpresence=1&ws=1&globdp_all=1&user=201&from=20000101000000&till=29991231235959&ts=&ts_uid=");
        load(79, "get_presence_info");
    }

    @Test
    public void fullRefreshFillsCallsBuddiesGroupsAndPresence() {
        fullRefresh();
        // The list is passed as the message, so a failure shows which categories did refresh.
        assertTrue(refreshed.toString(), refreshed.contains("callhist2") && refreshed.contains("presence"));
        assertEquals(3, state.allCalls.size());
        assertEquals("0791234567", state.allCalls.get(0).getDialNumber());
        assertEquals(3, state.filteredBuddies.size());
        // The buddy is read from allBuddies, while the count above is taken from the filtered
        // list.
        Buddy anna = state.allBuddies.get(1);
        assertEquals("Anna Keller", anna.getName());
        assertEquals(1, anna.getPresence());
        assertEquals(3, AppState.buddyGroupList.size());
        assertEquals("Team", AppState.buddyGroupList.get(2).getName());
        assertEquals(1, AppState.presenceState);
        assertEquals(2, state.diversions.size());
        assertEquals(2, state.announcements.size());
    }

    @Test
    public void getCertWritesTheCertificateFiles() {
        // With TLS on, the mobile-data load is expected to request get_cert exactly once and to
        // store calist.crt plus a 32-character clientCertSum.
        cti.setTls(true);
        load(5, "get_mobile_data&want_pinfo=1&dts=0&fullpresence=1&ws=1&globdp_all=1&user=201&from=20000101000000&till=29991231235959&ts=&ts_uid=");
        assertEquals(1, cti.received("get_cert").size());
        assertTrue(AppState.hasCertificates());
        assertTrue(new File(context.getFilesDir(), "calist.crt").exists());
        assertEquals(32, AppState.clientCertSum.length());
    }

    @Test
    public void aNoteOnAnUnknownCallFails() {
        load(112, "add_note_by_uid&uid=x&text=");
        // A note for a uid the server does not know is reported under the "note" category of
        // loader_error.
        assertTrue(errors.contains("note"));
    }

    @Test
    public void contactLookupNamesBuddiesAndContacts() {
        fullRefresh();
        load(6, "get_contacts&want_ts=1");
        // The contacts load reports through the loader_error action with category "contacts", and
        // it is the only such broadcast in this test; its msg must equal the string resource with
        // that id.
        assertEquals("[contacts]", errors.toString());
        assertEquals(context.getString(2131689710), messages.get(messages.size() - 1));
        ContactLookup.clearCaches(); // as main does on the contacts message
        // An internal number resolves to the buddy's name; an external one resolves to the
        // contact's name followed by " - " and the company.
        assertEquals("Anna Keller", ContactLookup.lookupName("202", context));
        assertEquals("Hans Muster - Muster AG", ContactLookup.lookupName("0797654321", context));
    }

    void loadAvatar(String password) {
        // The intent asks for the avatar of id 11 with the given credentials and the server's
        // host.
        Intent i = new Intent(context, ResourcesLoader.class).setAction("ch.talnedor.wwmobile.LOAD_AVATAR")
                .putExtra("id", 11).putExtra("username", "201").putExtra("password", password).putExtra("server", cti.host());
        // Calling onHandleIntent directly runs the download on this thread; afterwards the four
        // presence images and the checksum file, each prefixed with "11", must exist.
        Robolectric.buildIntentService(ResourcesLoader.class, i).create().get().onHandleIntent(i);
        for (String s : new String[]{"_availb.png", "_awayb.png", "_dndb.png", "_offlineb.png", "b.csum"})
            assertTrue(s, new File(context.getFilesDir(), "11" + s).exists());
    }

    @Test
    public void avatarLoadWritesTheImages() {
        loadAvatar("secret");
    }

    @Test
    public void anAccentedPasswordLogsInAndChunkedRepliesAreRead() {
        // The server and AppState share a password with a non-ASCII letter, and the server sends
        // chunked replies; one get_mobile_data request shows that the login and the read went
        // through.
        cti.setPassword("Grüezi");
        cti.setChunked(true);
        AppState.sipPassword = "Grüezi";
        fullRefresh();
        assertEquals(1, cti.received("get_mobile_data").size());
        loadAvatar("Grüezi");
    }

    @Test
    public void aBuddyWithoutIdIsStoredWithoutAvatar() {
        // A HashMap copy is used because Map.of is immutable; the guest has no "id" key, and the
        // refresh must still show three buddies and reach the presence step.
        Map<String, String> guest = new HashMap<>(Map.of("user", "204", "nick", "Gast", "number", "204", "group", "1"));
        cti.items("buddylist").add(guest);
        fullRefresh();
        assertEquals(3, state.filteredBuddies.size());
        assertTrue(refreshed.contains("presence"));
    }

    @Test
    public void theLockHolderReachesTheCallDatabaseWhileAnotherWaits() throws Exception {
        // This thread takes the lock first, so the waiter below calls acquireLock while the lock
        // is held.
        assertTrue(CallDatabase.acquireLock());
        boolean[] got = new boolean[1];
        Thread waiter = new Thread(() -> {
            // The result is stored and the lock is released only when it was obtained; got[0]
            // stays false if acquireLock fails.
            if (got[0] = CallDatabase.acquireLock()) CallDatabase.dbLock.unlock();
        });
        waiter.start();
        // The pause gives the waiter time to reach acquireLock before getInstance runs under the
        // held lock.
        Thread.sleep(200);
        CallDatabase.getInstance(context); // as storeCallHistory does while it holds the lock
        // Only after this unlock can the waiter get the lock, so join returns with got[0] true
        // when the waiter succeeded.
        CallDatabase.dbLock.unlock();
        waiter.join();
        assertTrue(got[0]);
    }
}
