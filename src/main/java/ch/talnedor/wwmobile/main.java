/*
 * Main activity that hosts a seven-page swipe view, reacts to incoming intents (tel: dial
 * requests, missed-call notifications, transfer requests) and sends requests to the server through
 * DataLoader, with URLs built from AppState settings. Most state is held in static fields here and
 * in AppState, so the dialogs and listeners created in this class read and write the same values
 * other screens use. The group spinner, note dialog and settings prompt store the user's choice in
 * SharedPreferences, in AppState or on the server. The permission and Play Services checks return
 * false after asking the platform, so callers stop at that point.
 */
package ch.talnedor.wwmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.s_2;
import androidx.viewpager.widget.ViewPager;
import broadcast.LocalBroadcaster;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import model.BuddyGroup;
import playservices.PlayServicesAvailability;

public class main extends AppCompatActivity
        implements Handler.Callback, InitCallback {
    public static int callCount;
    static AppState appState;
    MainPagerAdapter pagerAdapter;
    static int listMode;
    static int lastTab;
    private boolean created = false;
    static String contactFilter = "";
    static String filterText = "";
    static int currentPage;
    static int editIndex;
    static int dialLimit;
    static int lastSpinnerPosition = -1;
    static int savedListPosition;
    static boolean enabledFlag = true;
    static AlertDialog activeDialog;
    static int presenceState;
    private static boolean groupSpinnerReady;
    private static int activeCounter;
    private Fragment firstFragment;
    private Fragment currentFragment;
    private Fragment contactsFragment;
    private Fragment buddyFragment;
    private Fragment callsFragment;
    private Fragment aboutFragment;
    private Fragment contactsFragment2;
    private RefreshReceiver refreshReceiver;
    private LocalBroadcaster broadcastManager;
    private AlertDialog alertDialog = null;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity in memory. A message that arrives after the activity has been collected is dropped
     * instead of being passed on.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<main> actRef;

        public MainHandler(main activity) {
            this.actRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            main activity = this.actRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    private static String cachedToken;
    private TimerTask refreshTask = null;
    private Timer refreshTimer = null;
    /**
     * Handler whose messages are passed back to this activity's handleMessage while the activity
     * still exists.
     */
    private final MainHandler handler = new ch.talnedor.wwmobile.MainHandler(this);
    private String pendingNumber = "";

    /**
     * Pager adapter that returns the fragment for each of the tabs.
     */
    public class MainPagerAdapter extends s_2 {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Records the requested position in the static currentPage as a side effect, so
         * currentPage holds the last page the pager asked for, not necessarily the visible one.
         */
        @Override
        public Fragment m(int position) {
            // This method is called when a particular fragment view is needed.
            main.currentPage = position;
            // Positions 0 to 6 map to fragments kept in fields, so those fragments must be created
            // before the pager first asks for them, or null is returned.
            if (position == 0) return firstFragment;
            if (position == 1) return currentFragment;
            if (position == 2) return contactsFragment;
            if (position == 3) return buddyFragment;
            if (position == 4) return contactsFragment2;
            if (position == 5) return callsFragment;
            if (position == 6) return aboutFragment;

            // Any other page gets a new ContactsFragment.
            return ContactsFragment.newInstance(position + 1);
        }

        @Override
        public int c() {
            return 7;
        }

    }

    /**
     * Ignores a position at or beyond the adapter's count, and does nothing when the adapter is
     * empty. For example, position 3 with 2 items leaves the current selection unchanged.
     */
    private void selectSpinnerItem(Spinner spinner, int position, boolean animate) {
        int numTabs = spinner.getAdapter().getCount();
        if (numTabs > 0 && position < numTabs) {
            spinner.setSelection(position, animate);
        }
    }

    /**
     * Returns true only for the missed-call branch. A successful dial also returns false. Each
     * branch that acts rewrites the action to "handled", which matches none of the branches, so
     * the same intent is not processed twice.
     */
    private boolean handleCallIntent(Intent intent) {
        var action = intent.getAction();
        if (action == null) return false;
        var data = intent.getData();
        if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_CALL) || action.equals(Intent.ACTION_DIAL)) {
            if (intent.getData() != null && intent.getData().toString().substring(0, 4).equals("tel:")) {
                try {
                    var number = intent.getData().toString().substring(4);
                    // Decodes the number only when it holds an encoded space or plus sign. For
                    // example, "%2B41%2044" becomes "+41 44".
                    if ((number.contains("%20")) || number.contains("%2B") || number.contains("%2b")) {
                        number = URLDecoder.decode(number, String.valueOf(StandardCharsets.UTF_8));
                    }
                    // In mode useVoip 2, a second request for the same number within 800 ms shows
                    // a warning instead of dialing. For example, a repeat 500 ms after the first
                    // is blocked, while one at 900 ms dials again.
                    if ((AppState.useVoip == 2) && (number.equals(AppState.lastDialedNumber)) && ((System.currentTimeMillis() - AppState.lastCallListTime) < 800)) {
                        var b = new AlertDialog.Builder(AppState.mainActivity);
                        b.create();
                        b.setMessage(getString(R.string.warn_executedialsame));
                        b.setCancelable(false);
                        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        b.show();
                        intent.setAction("handled");
                        return false;
                    }
                    // The number and time are recorded before dialing, so the next intent is
                    // compared against this call.
                    AppState.lastDialedNumber = number;
                    AppState.lastCallListTime = System.currentTimeMillis();
                    dialNumber(number, false, true, "");
                    intent.setAction("handled");
                } catch (Exception ignored) {
                }

            }
        } else if (action.length() > 5 && action.substring(0, 6).equals("missed")) {
            View v = getWindow().getDecorView().findViewById(android.R.id.content);
            ViewPager pager = findViewById(R.id.pager);
            if (pager != null) {
                // Switches to page 2 without animation and resets the history selection to the
                // first entry, both in AppState and in the "_" preferences file, so the list opens
                // at its first item.
                pager.setCurrentItem(2, false);
            }
            Spinner spinner = v.findViewById(R.id.list_spinner);
            AppState.historySelection = 0;
            SharedPreferences prefs = wwmobile.getInstance().getSharedPreferences("_", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("history_spinner_selected", 0);
            editor.apply();
            if (spinner != null && !spinner.getAdapter().isEmpty()) {
                selectSpinnerItem(spinner, 0, false);
            }
            DataLoader rt = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState, 0, 3);
            // Requests the call task list for the current user, passing retryCount as dts.
            // DataLoader runs it asynchronously, so this method returns before the list arrives.
            rt.execute("https://" + AppState.host + "/cti.php?" + "function=" + "get_call_tasklist" + "&xmlmode=2&user=" + AppState.sipUser + "&dts=" + Integer.toString(AppState.retryCount));
            intent.setAction("handled");
            return true;
        } else if (action.equals("want_transfer")) {
            // Passes the transfer on to CallActivity with the action "want_transfer_ok" instead of
            // handling it here.
            Intent acceptIntent = new Intent(this, CallActivity.class);
            acceptIntent.setAction("want_transfer_ok");
            acceptIntent.setFlags(131072);
            startActivity(acceptIntent);
            intent.setAction("handled");
        }
        return false;
    }

    private void sendPushToken() {
        // Without READ_PHONE_STATE the method only asks for it (request code 5) and returns, so no
        // token is sent on that call.
        if (ContextCompat.checkSelfPermission(wwmobile.getInstance(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 5);
            return;
        }
        // A random UUID is created once when uid is null or empty, and then reused for later token
        // uploads.
        if ((AppState.uid == null) || (AppState.uid.equals(""))) {
            AppState.uid = UUID.randomUUID().toString();
        }
        Log.d("send token", "sending push token");
        var rt = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState, 0, -1);
        // Token and uid go through Uri.encode so their characters cannot break the query string.
        rt.execute("https://" + AppState.host + "/cti.php?" + "function=" + "set_token_id" + "&token=" + Uri.encode(MyGcmListenerService.getToken(this)) + "&uid=" + Uri.encode(AppState.uid) + "&user=" + AppState.sipUser);
    }

    private void setupBuddyGroupSpinner(Activity mainActivity) {
        // An empty group list gets one visible placeholder group with id 0. Because the saved
        // group id also defaults to 0, a fresh install selects this placeholder.
        if (AppState.buddyGroupList.size() == 0) {
            BuddyGroup g = new BuddyGroup();
            try {
                g.setName(wwmobile.getInstance().getResources().getString(R.string.spinner_no_group));
                g.setId(0);
                g.setVisible(true);
                AppState.buddyGroupList.add(g);
            } catch (Exception ignored) {
            }
        }
        appState.contactAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, AppState.buddyGroupList);

        View v = getWindow().getDecorView().findViewById(android.R.id.content);
        if (v == null) return;
        Spinner spinner = v.findViewById(R.id.group_filter_spinner);
        if (spinner == null) return;
        appState.contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(appState.contactAdapter);
        // restore selected gruop
        try {
            // Looks up the saved group by id, not by position, so the selection survives groups
            // being added or reordered. If no group has that id, the spinner keeps its default
            // first item.
            SharedPreferences prefs = getSharedPreferences("uiPrefs", MODE_PRIVATE);
            int savedGroupId = prefs.getInt("selected_group_id", 0);
            int n = appState.contactAdapter.getCount();
            for (int i = 0; i < n; i++) {
                var item = (BuddyGroup) appState.contactAdapter.getItem(i);
                if (item.getId() == savedGroupId) {
                    if (spinner.getAdapter().getCount() > i) {
                        spinner.setSelection(i, false);
                        applyFilter(true);
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        // OnSelectListner
        groupSpinnerReady = true;
        // The listener is attached after the restored selection is set, so restoring does not save
        // the group again.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // isBusy is set only by the touch listener below, so programmatic selections are
                // ignored and only a user's choice is saved. The flag is cleared at once so that
                // the next change also needs a touch.
                if (!appState.isBusy) return;
                appState.isBusy = false;
                if (itemSelected == null)
                    return;
                Spinner spinner = itemSelected.getRootView().findViewById(R.id.group_filter_spinner);
                if (spinner != null) {
                    // Reads the position from the spinner rather than from the callback argument
                    // and maps it to buddyGroupList. This relies on the adapter wrapping that same
                    // list.
                    int selectedId2 = spinner.getSelectedItemPosition();
                    BuddyGroup group = (BuddyGroup) AppState.buddyGroupList.get(selectedId2);
                    int sel = group.getId();
                    // save selected group
                    SharedPreferences prefs = wwmobile.getInstance().getSharedPreferences("uiPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("selected_group_id", sel);
                    editor.apply();
                    applyFilter(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch still reaches the spinner and opens its dropdown.
                appState.isBusy = true;
                return false;
            }
        });

        Log.d("main", "set buddy group adapter");
    }

    /**
     * With showTitle the dialog uses a red custom title; otherwise it uses a plain name title. The
     * text field starts with appState.callerNumber.
     */
    private static void showNoteDialog(final Activity activity, boolean showTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.create();
        if (showTitle) {
            TextView tv = new TextView(activity);
            tv.setText(R.string.title_note_dialog);
            tv.setPadding(20, 30, 20, 30);
            tv.setTextSize(20F);
            tv.setTextColor(Color.RED);
            builder.setCustomTitle(tv);
        } else {
            builder.setTitle(activity.getString(R.string.title_name_dialog));
        }
        final EditText noteInput = new EditText(activity);
        noteInput.setSingleLine(false);
        noteInput.setLines(4);
        noteInput.setMaxLines(5);
        noteInput.setGravity(Gravity.START);
        noteInput.setHorizontalScrollBarEnabled(false);

        noteInput.setText(appState.callerNumber);
        builder.setView(noteInput);

        builder.setPositiveButton(activity.getString(R.string.title_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String note = noteInput.getText().toString();
                // The edited text is stored in callerNumber before it is sent, so the next dialog
                // shows it even if the request fails.
                appState.callerNumber = note;
                try {
                    String encoded = "";
                    // An empty note is sent with an empty text parameter. Otherwise the UTF-8
                    // bytes are Base64-encoded, and any failure while encoding or sending is
                    // silently dropped.
                    if (note.length() > 0)
                        encoded = Base64.encodeToString(note.getBytes("UTF-8"), Base64.DEFAULT);
                    DataLoader rt = new DataLoader(activity, AppState.sipUser, AppState.sipPassword, appState, 0, 112);
                    // The note is attached on the server to the uid held in appState.callerName.
                    rt.execute("https://" + AppState.host + "/cti.php?" + "function=" + "add_note_by_uid" + "&uid=" + appState.callerName + "&text=" + encoded);
                } catch (Exception ignored) {
                }
            }
        });

        builder.setNegativeButton(activity.getString(R.string.title_remove_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public static void confirmSettingsChange(final View v, final Context baseContext) {
        final View rootView = v.getRootView();

        // The five values are read once, when the method is called. The dialog buttons use these
        // copies, not the fields' later contents.
        final String host = ((TextView) rootView.findViewById(R.id.host_info)).getText().toString();
        final String user = ((TextView) rootView.findViewById(R.id.user_info)).getText().toString();
        final String password = ((TextView) rootView.findViewById(R.id.password_info)).getText().toString();
        final String ctNumber = ((TextView) rootView.findViewById(R.id.ct_number_info)).getText().toString();
        final String pin = ((TextView) rootView.findViewById(R.id.pin)).getText().toString();

        // Prompts only when a stored value is null or differs from its field. If all five match,
        // the method does nothing.
        if (AppState.host == null || AppState.sipUser == null || AppState.sipPassword == null || AppState.ctNumber == null || AppState.pin == null
                || !host.equals(AppState.host) || !user.equals(AppState.sipUser) || !password.equals(AppState.sipPassword) || !ctNumber.equals(AppState.ctNumber) || !pin.equals(AppState.pin)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
            builder.create();
            builder.setMessage(baseContext.getString(R.string.warn_changesettings));
            builder.setCancelable(false);

            builder.setPositiveButton(baseContext.getString(R.string.title_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK copies all five values into AppState at once, saves them with
                    // saveSettings and sets wwmobile.pendingCall.
                    AppState.host = host;
                    AppState.sipUser = user;
                    AppState.sipPassword = password;
                    AppState.ctNumber = ctNumber;
                    AppState.pin = pin;
                    AppState.saveSettings(baseContext);
                    wwmobile.pendingCall = true;
                }
            });

            builder.setNegativeButton(baseContext.getString(R.string.title_remove_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((TextView) rootView.findViewById(R.id.host_info)).setText(AppState.host);
                    ((TextView) rootView.findViewById(R.id.user_info)).setText(AppState.sipUser);
                    ((TextView) rootView.findViewById(R.id.password_info)).setText(AppState.sipPassword);
                    ((TextView) rootView.findViewById(R.id.ct_number_info)).setText(AppState.ctNumber);
                    ((TextView) rootView.findViewById(R.id.pin)).setText(AppState.pin);
                }
            });
            builder.show();
        }

    }

    /**
     * Returns false after requesting CALL_PHONE with request code 6. The call that needed it does
     * not go ahead on this attempt.
     */
    private boolean ensureCallPermission() {
        if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 6);
            return false;
        }
        return true;
    }

    /**
     * Static form of the same check for any activity. A null activity counts as not permitted, and
     * no request is made.
     */
    private static boolean ensureCallPermissionFor(Activity act) {
        if (act == null) return false;
        if (act.checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 6);
            return false;
        }
        return true;
    }

    private boolean checkPlayServices() {
        PlayServicesAvailability pa = PlayServicesAvailability.getInstance();
        int result = pa.isGooglePlayServicesAvailable(this);
        // A result of 0 means Play Services are available. A recoverable error shows the platform
        // dialog with request code 9000. Any other error finishes this activity, and either
        // failure returns false.
        if (result != 0) {
            if (pa.isUserRecoverableError(result)) {
                pa.getErrorDialog(this, result, 9000).show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
