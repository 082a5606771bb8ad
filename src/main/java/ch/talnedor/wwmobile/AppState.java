/*
 * Holds the app's process-wide state in static fields, plus one lazily created instance that owns
 * the page lists and their adapters. getInstance builds that instance once and fills the static
 * settings from shared preferences through initialize. saveSettings writes the same keys back to
 * the same file, so the two key lists must stay in step. The instance's loaders read the buddy and
 * call databases while holding each database's lock, then refill the backing lists in place so the
 * adapters bound to those lists can show the change. Helpers also format numbers, check and delete
 * certificate files, and write plain icon PNGs to the files directory.
 */
package ch.talnedor.wwmobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import data.Account2;
import data.AnnouncementEntry;
import data.Buddy;
import data.BuddyDatabase;
import data.BuddyGroup;
import data.Contact;
import data.DetailEntry;
import data.DiversionEntry;
import data.LegendItem;

/**
 * The app's shared state: settings, sync stamps, the lists the pages show and their adapters.
 */
public class AppState {

    /**
     * Created by the first getInstance call only; the static fields below exist and can be used
     * without it, while adapters and lists need the instance.
     */
    private static AppState instance;

    // settings, saved by saveSettings and read back by initialize
    public static String host = "", sipUser = "", sipPassword = "";
    public static String ctNumber = "", pin = "", uid = "", signallingNumber = "";
    public static String useData = "", vibrate = "", smallBwCodec = "", echoCanceller = "";
    public static String synchronizeDone = "", warningShown = "", syncedContactTs = "", clientCertSum = "";
    /**
     * callListMode is stored under the key history_spinner_selected and defaults to 1 when the key
     * is absent; in loadCallHistory, 0 reads call_tasks and any other value reads call_history.
     */
    public static int useVoip, useVoipIncoming, callListMode;
    public static int audioBackend, samplingRate, tlsEnable, onlyTls13;
    public static int reconnectSound, autoReject;
    public static long lastVacuum, lastVacuumBuddylist, lastCertSync;
    public static boolean tokenValid;

    // sync stamps and refresh times
    public static String callsTs = "", callsTsUid = "", contactTimestamp = "", caHash = "", lastCallSync = "";
    public static String callsRefreshTs = "", diversionsRefreshTs = "", overrideControlRefreshTs = "", buddyRefreshTs = "";
    public static int retryCount, directoryTimestamp;
    public static long lastDialedMillis, lastHistoryRefresh;
    public static long diversionsUpdated, buddyStatesUpdated, overrideControlsUpdated, tokenInfoUpdated;
    public static boolean settingsRequested, ready;

    // the main screen: dialling, messages, sizes
    public static main mainActivity;
    public static String dialNumber = "", lastDialedNumber = "", pendingNumber = "", outgoingNumber = "", callNumber = "";
    public static String scannedCode = "", defaultUser = "", defaultPassword = "";
    public static String defaultHost = "", defaultPin = "", defaultCtNumber = "";
    public static String numberToDial = "", numberAwaitingPermission = "", presenceInfo = "";
    public static int baseIconSize, listRowHeight, lastTab, presenceState, autoSearchMode, recordMode;
    public static boolean refreshEnabled;
    public static ArrayList<BuddyGroup> buddyGroupList = new ArrayList<>();
    public static ArrayList<Account2> identityNumbers = new ArrayList<>();

    // calls: the pushed call, the SIP stack, the call screen
    public static String incomingCallerNumber = "", incomingCallerName = "", incomingPickupCode = "", calledNumber = "", remoteUri = "";
    /**
     * The microphone gain starts at 50 until something sets it.
     */
    public static int callState, callRole, sipCallId, mediaStatus, micGain = 50;
    public static int defaultSampleRate, resetToNullDev, doNotDisturbMode;
    public static long callStartMillis;
    public static boolean callActive, isMuted, reverseLookupWanted, pickupPending;
    public static boolean otherCallActive, isRunning, connected, isInitialized;
    public static WwAccount sipAccount;
    public static ArrayList<CallHandle> pendingCalls = new ArrayList<>();

    // the pages' adapters
    public ArrayAdapter<Buddy> buddyAdapter;
    public ArrayAdapter<BuddyGroup> buddyGroupAdapter;
    public ArrayAdapter<ContactInfo> callHistoryAdapter;
    public ArrayAdapter<Contact> dialpadSearchAdapter;
    public ArrayAdapter<Contact> contactSearchAdapter;
    public ArrayAdapter<Account2> identityAdapter;
    public ArrayAdapter<DiversionEntry> diversionAdapter;
    public ArrayAdapter<LegendItem> overrideAdapter;
    public ArrayAdapter<DetailEntry> detailAdapter;
    public ArrayAdapter<AnnouncementEntry> announcementAdapter;

    // the lists behind them
    public ArrayList<Buddy> allBuddies = new ArrayList<>();
    public ArrayList<Buddy> filteredBuddies = new ArrayList<>();
    public ArrayList<Buddy> loadedBuddies = new ArrayList<>();
    public ArrayList<ContactInfo> allCalls = new ArrayList<>();
    public ArrayList<ContactInfo> historyEntries = new ArrayList<>();
    public ArrayList<Contact> dialpadMatches = new ArrayList<>();
    public ArrayList<Contact> contactSearchResults = new ArrayList<>();
    public ArrayList<DetailEntry> detailEntries = new ArrayList<>();
    public ArrayList<DiversionEntry> diversions = new ArrayList<>();
    public ArrayList<LegendItem> overrideControls = new ArrayList<>();
    public ArrayList<AnnouncementEntry> announcements = new ArrayList<>();
    /**
     * Kept to at most 20 entries by addRecentPickup, oldest first.
     */
    private final ArrayList<String> recentPickups = new ArrayList<>();

    // the pages' state
    public boolean presenceSpinnerTouched, settingsSpinnerTouched, spinnerTouched, contactsStored, hasTls, resyncTls;
    public String noteText = "", noteUid = "", buddyFilterText = "", dialpadSearchKeys = "";
    public String buddyStatesTs = "", serverFeatures = "", lastContactSearch = "", contactSearchText = "";
    public String filterText = "", overrideParams = "";
    /**
     * historyDays is the window loadCallHistory uses for the call list; it starts at 7 days.
     */
    public int scrollPosition, deleteCallId, historyDays = 7;

    /**
     * Synchronized, so concurrent first callers get the same instance and initialize runs once for
     * it; later calls ignore their context.
     */
    public static synchronized AppState getInstance(Context context) {
        if (instance == null) {
            instance = new AppState();
            initialize(context);
        }
        return instance;
    }

    /** Reads the settings saved by saveSettings back. */
    public static void initialize(Context context) {
        // Uses the application context so no activity is held, and the same preference file name
        // as saveSettings; each key here must match the key saveSettings writes, or the value
        // falls back to the field's current value.
        SharedPreferences p = context.getApplicationContext().getSharedPreferences("_", Context.MODE_PRIVATE);
        host = p.getString("host", host);
        sipUser = p.getString("user", sipUser);
        sipPassword = p.getString("password", sipPassword);
        ctNumber = p.getString("ct_number", ctNumber);
        pin = p.getString("pin", pin);
        uid = p.getString("uid", uid);
        signallingNumber = p.getString("signalling_number", signallingNumber);
        useData = p.getString("use_data", useData);
        vibrate = p.getString("vibrate", vibrate);
        smallBwCodec = p.getString("small_bw_codec", smallBwCodec);
        echoCanceller = p.getString("echo_canceller", echoCanceller);
        synchronizeDone = p.getString("synchronize_done", synchronizeDone);
        warningShown = p.getString("warning_shown", warningShown);
        syncedContactTs = p.getString("synced_contact_ts", syncedContactTs);
        clientCertSum = p.getString("client_cert_sum", clientCertSum);
        useVoip = p.getInt("use_voip", useVoip);
        useVoipIncoming = p.getInt("use_voip_incoming", useVoipIncoming);
        // Unlike the other reads, this one has a fixed default of 1, so a fresh install shows the
        // dated call list rather than the task list.
        callListMode = p.getInt("history_spinner_selected", 1);
        audioBackend = p.getInt("audio_backend", audioBackend);
        samplingRate = p.getInt("sampling_rate", samplingRate);
        tlsEnable = p.getInt("tls_enable", tlsEnable);
        onlyTls13 = p.getInt("only_tls13", onlyTls13);
        reconnectSound = p.getInt("reconnect_sound", reconnectSound);
        autoReject = p.getInt("auto_reject", autoReject);
        lastVacuum = p.getLong("last_vacuum", lastVacuum);
        lastVacuumBuddylist = p.getLong("last_vacuum_buddylist", lastVacuumBuddylist);
        lastCertSync = p.getLong("last_cert_sync", lastCertSync);
        tokenValid = p.getBoolean("token_active", tokenValid);
        // The icon size in pixels is 48 density-independent units, rounded; for example, a density
        // of 2.0 gives 96 and 1.5 gives 72.
        baseIconSize = Math.round(context.getResources().getDisplayMetrics().density * 48);
    }

    /**
     * apply() stores the edits in memory at once and writes them to disk in the background, so a
     * following initialize in the same process reads the new values.
     */
    public static void saveSettings(Context context) {
        context.getApplicationContext().getSharedPreferences("_", Context.MODE_PRIVATE).edit()
                .putString("host", host).putString("user", sipUser).putString("password", sipPassword)
                .putString("ct_number", ctNumber).putString("pin", pin).putString("uid", uid)
                .putString("signalling_number", signallingNumber).putString("use_data", useData)
                .putString("vibrate", vibrate).putString("small_bw_codec", smallBwCodec)
                .putString("echo_canceller", echoCanceller).putString("synchronize_done", synchronizeDone)
                .putString("warning_shown", warningShown).putString("synced_contact_ts", syncedContactTs)
                .putString("client_cert_sum", clientCertSum).putInt("use_voip", useVoip)
                .putInt("use_voip_incoming", useVoipIncoming).putInt("history_spinner_selected", callListMode)
                .putInt("audio_backend", audioBackend).putInt("sampling_rate", samplingRate)
                .putInt("tls_enable", tlsEnable).putInt("only_tls13", onlyTls13)
                .putInt("reconnect_sound", reconnectSound).putInt("auto_reject", autoReject)
                .putLong("last_cert_sync", lastCertSync)
                .putBoolean("token_active", tokenValid).apply();
    }

    /**
     * Saved in a separate preference file from the connection settings, with only the last
     * selected tab.
     */
    public static void saveUiSettings() {
        wwmobile.getInstance().getSharedPreferences("uiPrefs", Context.MODE_PRIVATE).edit().putInt("last_tab", lastTab).apply();
    }

    public static void loadUiSettings() {
        // If no tab was saved yet, lastTab keeps its current value.
        lastTab = wwmobile.getInstance().getSharedPreferences("uiPrefs", Context.MODE_PRIVATE).getInt("last_tab", lastTab);
    }

    /** A Swiss ten-digit number such as 0441234567 reads 044 123 45 67; others stay as they are. */
    public static String formatPhoneNumber(String number) {
        // A null number gives an empty string, so callers can show the result directly.
        if (number == null) return "";
        // Only exactly ten digits with a leading 0 are split; "+41441234567" or a nine-digit
        // number is returned unchanged.
        if (!number.matches("0\\d{9}")) return number;
        // The split points are 3, 6 and 8: "0791234567" becomes "079 123 45 67".
        return number.substring(0, 3) + " " + number.substring(3, 6) + " " + number.substring(6, 8) + " " + number.substring(8);
    }

    /** The name to show for a number that is about to be dialled. */
    public static String preparePhoneNumber(String number) {
        // The result is whatever ContactLookup.lookupName returns for the number, looked up with
        // the application instance as context.
        return ContactLookup.lookupName(number, wwmobile.getInstance());
    }

    /**
     * The three files hasCertificates requires; deleteCertificates also removes calist.crt, which
     * is not required.
     */
    private static final String[] CERT_FILES = {"ca.crt", "client.crt", "client.key"};

    public static boolean hasCertificates() {
        // Returns false at the first missing file, so true means all three exist in the app's
        // files directory.
        for (String f : CERT_FILES) if (!new File(wwmobile.getInstance().getFilesDir(), f).exists()) return false;
        return true;
    }

    public static void deleteCertificates() {
        for (String f : CERT_FILES) new File(wwmobile.getInstance().getFilesDir(), f).delete();
        new File(wwmobile.getInstance().getFilesDir(), "calist.crt").delete();
        // Clearing the stored checksum goes with removing the files; saveSettings must still be
        // called to persist the empty value.
        clientCertSum = "";
    }

    /** Callthrough: tells the server the number (kind 1), then the loader dials the callthrough number. */
    public void dialNumber(String number, String user, String password, String host, String ct, Activity activity) {
        // The number is kept in the static dialNumber before the request goes out, so it is
        // available while the loader's request is running.
        dialNumber = number;
        // The loader gets this AppState together with the given user, password and host; user and
        // number go into the query string of the set_callthrough request.
        new DataLoader(activity, user, password, this, 0, 1).execute("https://" + host + "/cti.php?function=set_callthrough&user=" + user + "&number=" + number);
    }

    public boolean isRecentPickup(String pickup) {
        return recentPickups.contains(pickup);
    }

    public void addRecentPickup(String pickup) {
        recentPickups.add(pickup);
        // After the 21st add, the first entry is dropped, so the list holds at most 20; adding a
        // pickup twice stores it twice.
        if (recentPickups.size() > 20) recentPickups.remove(0);
    }

    /** Shows the buddies of loadedBuddies, which is read from the buddy database when empty. */
    public void loadBuddies() {
        // The database is read only when nothing is cached and the lock was obtained; because &&
        // short-circuits, a failed lock skips the read, and allBuddies is then refilled from
        // whatever loadedBuddies already holds, possibly nothing.
        if (loadedBuddies.isEmpty() && BuddyDatabase.acquireLock()) {
            try (Cursor c = BuddyDatabase.getInstance(wwmobile.getInstance()).getReadableDatabase()
                    .rawQuery("SELECT id,user,nick,number,group_id,src FROM buddylist", null)) {
                while (c.moveToNext()) {
                    Buddy b = new Buddy();
                    b.setId(c.getInt(0));
                    b.setUser(c.getString(1));
                    b.setNick(c.getString(2));
                    b.setNumber(c.getString(3));
                    b.setGroupId(c.getInt(4));
                    b.setSource(c.getInt(5));
                    // The table has no presence columns, so every buddy read here starts with
                    // status and call status -3 and no presence text.
                    b.setCallStatus(-3);
                    b.setStatus(-3);
                    b.setPresenceInfo("");
                    loadedBuddies.add(b);
                }
            } finally {
                // Runs only after acquireLock returned true, so it always releases a lock this
                // thread holds.
                BuddyDatabase.dbLock.unlock();
            }
        }
        // allBuddies is cleared and refilled in place rather than replaced, so any adapter or code
        // holding the list keeps the same object.
        allBuddies.clear();
        allBuddies.addAll(loadedBuddies);
        main.applyFilter(true);
    }

    /** Fills historyEntries from the task list (mode 0) or the call list of the last historyDays days, and allCalls from it by filterText. */
    public void loadCallHistory(boolean changed) {
        // If the lock is not obtained, the method returns before touching historyEntries or
        // allCalls, so both keep their previous contents.
        if (!CallDatabase.acquireLock()) return;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -historyDays);
        // For the call list, the lower bound is the yyyyMMdd text of today minus historyDays days,
        // which the query compares with start.
        String from = callListMode == 0 ? "" : new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(cal.getTime());
        historyEntries.clear();
        SQLiteDatabase db = CallDatabase.getInstance(wwmobile.getInstance()).getReadableDatabase();
        // The table depends on the mode, and rows come newest first; each cursor row becomes one
        // ContactInfo.
        try (Cursor c = db.rawQuery("SELECT id,start,end,src,dst,billsec,pickup,outgoing_user,has_note,note,uid,display_name FROM "
                + (callListMode == 0 ? "call_tasks" : "call_history") + " WHERE start>=? ORDER BY start DESC", new String[]{from})) {
            while (c.moveToNext()) historyEntries.add(new ContactInfo(c));
        } finally {
            CallDatabase.dbLock.unlock();
        }
        // The filter matches a lower-cased concatenation of partner name, source and target
        // number; for example, filterText "044" keeps a call to 0441234567, and an empty
        // filterText keeps every entry because contains("") is true.
        allCalls.clear();
        for (ContactInfo ci : historyEntries) {
            String t = (ci.getPartnerName() + ci.getSourceNumber() + ci.getTargetNumber()).toLowerCase(Locale.getDefault());
            if (t.contains(filterText.toLowerCase(Locale.getDefault()))) allCalls.add(ci);
        }
    }

    public void createContactIcons() {
        // Each icon is a 96 by 96 square of one colour written as a file in the app's files
        // directory; the status icons below are written the same way.
        writeIcon("contactb.png", Color.rgb(96, 125, 139));
    }

    public void createStatusIcons() {
        writeIcon("dummy_availb.png", Color.rgb(67, 160, 71));
        writeIcon("dummy_awayb.png", Color.rgb(251, 192, 45));
        writeIcon("dummy_dndb.png", Color.rgb(229, 57, 53));
        writeIcon("dummy_offlineb.png", Color.rgb(158, 158, 158));
    }

    private void writeIcon(String name, int color) {
        // ARGB_8888 keeps full colour; eraseColor fills every pixel with the given colour.
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(wwmobile.getInstance().getFilesDir(), name))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
        }
    }
}
