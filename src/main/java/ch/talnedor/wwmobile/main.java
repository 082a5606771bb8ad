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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import data.BuddyGroup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import data.Account2;
import data.Buddy;
import data.BuddyDatabase;
import data.Contact;
import data.ContactComparator;
import data.DetailEntry;
import data.DiversionEntry;
import data.LegendItem;
import data.RepeatTouchListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class main extends AppCompatActivity
        implements Handler.Callback, InitCallback {
    // x position of the last touch on the history list
    public static int historyTouchX;

    /**
     * Holds dialpadSearchAdapter and dialpadMatches, which back the dialpad's contact search list; the
     * dialpad dereferences it without a null check whenever the number text changes or a result is
     * clicked.
     */
    static AppState appState;
    MainPagerAdapter pagerAdapter;
    /**
     * 0 means the list shows search results through contactSearchAdapter, and 1 means it shows detail
     * rows through detailAdapter. Item clicks and long clicks branch on it, and because it is
     * static it survives fragment recreation, so onCreateView can restore the matching adapter.
     */
    static int listMode;

    static int appContactCount;

	/**
	 * True while the refresh receiver is registered, by onCreate or onResume.
	 */
	private boolean receiverRegistered = false;

    /**
     * Starts empty; a contacts loader error copies it into appState.lastContactSearch.
     */
    static String contactFilter = "";
    /**
     * Holds the lowercased display name from the last applyFilter run. It is empty when there is
     * no display name, and then every entry matches.
     */
    static String filterText = "";
    /**
     * Written as a side effect of MainPagerAdapter.getItem, so it holds the last position the adapter
     * was asked for.
     */
    static int currentPage;

    static int                editIndex   = 0;
    /**
     * When this is 1, every load method calls refreshAllData(true) instead of sending its own
     * request.
     */
    static int fullRefreshNeeded;
	/**
	 * Marks the call history row whose date line is shown, and whose arrow is shown when
	 * callListMode is not 0. The starting value -1 matches no row, so all dates start hidden.
	 */
	static int markedHistoryRow = -1;
    /**
     * List position restored when Back leaves the sub list.
     */
    static int savedListPosition=0;
    /**
     * When false, the next search button click leaves the soft keyboard open. afterTextChanged
     * clears it just before its programmatic click, and onTextChanged and the button handler set
     * it back to true.
     */
    static boolean hideKeyboardOnSearch = true;
    /**
     * Set just before the number picker dialog is shown; within this code it is cleared only by
     * that dialog's Cancel button.
     */
    static AlertDialog activeDialog;        // the currently shown dialog

    /**
     * Presence state chosen in the spinner, already mapped from list position to server value; the
     * validity dialog's OK callback runs later and reads it from here.
     */
    static int presenceState;
	/**
	 * While false, onCreate reloads buddies and sets up the group spinner. Being static, its value
	 * outlives a single activity instance.
	 */
	private static boolean groupSpinnerReady;

    /**
     * Pixels added to one line's height when the login status view shows an error text.
     */
    private static int extraLineHeight;

	/**
	 * These back pager positions 0 to 6 in this order: dialpadFragment, contactsFragment,
	 * historyFragment, presenceFragment, overrideFragment, diversionsFragment, settingsFragment. Each is
	 * created once in onCreate.
	 */
	private Fragment dialpadFragment;

    private androidx.fragment.app.Fragment contactsFragment;

    private Fragment          historyFragment;
    private Fragment presenceFragment;

    private Fragment diversionsFragment;
    private Fragment settingsFragment;
    private Fragment overrideFragment;


    /**
     * Receiver whose onReceive drives every UI update below; as an inner class it reaches the
     * activity's window, fields and methods directly.
     */
    private RefreshReceiver refreshReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The one dialog used for loader error messages: created on the first error that carries text,
     * then only given a new message, so at most one such dialog exists.
     */
    private AlertDialog alertDialog = null;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
	 * variable would let the listener be collected and stop firing.
	 */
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
    /**
     * Created together with refreshTimer in onResume whenever refreshTask is null; onPause
     * discards both.
     */
    private TimerTask refreshTask = null;
    private Timer refreshTimer = null;

    /**
     * Receives the message that onEvent posts; it is bound to this activity, which implements
     * Handler.Callback.
     */
    private final MainHandler handler = new MainHandler(this);
    private String pendingNumber = "";

	/**
	 * Maps pager positions to the prebuilt fragments, with the page count fixed at seven.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the same fragment object for a given position on every call, after recording the
		 * position in currentPage. Positions outside 0 to 6 fall through to a new HistoryFragment
		 * numbered position + 1, so 7 gives HistoryFragment.newInstance(8).
		 */
		@Override
		public Fragment getItem(int position) {
			currentPage = position;
			// getItem is called to instantiate the fragment for the given page.
			if (position == 0) {
				return dialpadFragment;
			} else if (position == 1) {
				return contactsFragment;
			} else if (position == 2) {
				return historyFragment;
			} else if (position == 3) {
				return presenceFragment;
			} else if (position == 4) {
				return overrideFragment;
			} else if (position == 5) {
				return diversionsFragment;
			} else if (position == 6) {
				return settingsFragment;
			}
			// Should not happen
			return HistoryFragment.newInstance(position + 1);
		}

		/**
		 * Must stay in step with the branches in getItem, where each of positions 0 to 6 is backed by
		 * one field.
		 */
		@Override
		public int getCount() {
			// Show 7 total pages.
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
                    if ((AppState.useVoip == 2) && (number.equals(AppState.lastDialedNumber)) && ((System.currentTimeMillis() - AppState.lastDialedMillis) < 800)) {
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
                    AppState.lastDialedMillis = System.currentTimeMillis();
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
            Spinner spinner = v.findViewById(R.id.hist_spinner1);
            AppState.callListMode = 0;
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
            acceptIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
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
        rt.execute("https://" + AppState.host + "/cti.php?" + "function=" + "set_token_id" + "&token=" + Uri.encode(MyGcmListenerService.getStoredToken(this)) + "&uid=" + Uri.encode(AppState.uid) + "&user=" + AppState.sipUser);
    }

    private void setupBuddyGroupSpinner(Activity mainActivity) {
        // An empty group list gets one visible placeholder group with id 0. Because the saved
        // group id also defaults to 0, a fresh install selects this placeholder.
        if (AppState.buddyGroupList.size() == 0) {
            BuddyGroup g = new BuddyGroup();
            try {
                g.setName(wwmobile.getInstance().getResources().getString(R.string.spinner_no_group));
                g.setId(0);
                g.setMatched(true);
                AppState.buddyGroupList.add(g);
            } catch (Exception ignored) {
            }
        }
        appState.buddyGroupAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, AppState.buddyGroupList);

        View v = getWindow().getDecorView().findViewById(android.R.id.content);
        if (v == null) return;
        Spinner spinner = v.findViewById(R.id.goodChoice);
        if (spinner == null) return;
        appState.buddyGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(appState.buddyGroupAdapter);
        // restore selected gruop
        try {
            // Looks up the saved group by id, not by position, so the selection survives groups
            // being added or reordered. If no group has that id, the spinner keeps its default
            // first item.
            SharedPreferences prefs = getSharedPreferences("uiPrefs", MODE_PRIVATE);
            int savedGroupId = prefs.getInt("selected_group_id", 0);
            int n = appState.buddyGroupAdapter.getCount();
            for (int i = 0; i < n; i++) {
                var item = (BuddyGroup) appState.buddyGroupAdapter.getItem(i);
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
                // presenceSpinnerTouched is set only by the touch listener below, so programmatic selections are
                // ignored and only a user's choice is saved. The flag is cleared at once so that
                // the next change also needs a touch.
                if (!appState.presenceSpinnerTouched) return;
                appState.presenceSpinnerTouched = false;
                if (itemSelected == null)
                    return;
                Spinner spinner = itemSelected.getRootView().findViewById(R.id.goodChoice);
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
                appState.presenceSpinnerTouched = true;
                return false;
            }
        });

        Log.d("main", "set buddy group adapter");
    }

    /**
     * With showTitle the dialog uses a red custom title; otherwise it uses a plain name title. The
     * text field starts with appState.noteText.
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

        noteInput.setText(appState.noteText);
        builder.setView(noteInput);

        builder.setPositiveButton(activity.getString(R.string.title_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String note = noteInput.getText().toString();
                // The edited text is stored in callerNumber before it is sent, so the next dialog
                // shows it even if the request fails.
                appState.noteText = note;
                try {
                    String encoded = "";
                    // An empty note is sent with an empty text parameter. Otherwise the UTF-8
                    // bytes are Base64-encoded and then URL-encoded, and any failure while
                    // encoding or sending is silently dropped.
                    if (note.length() > 0)
                        encoded = Uri.encode(Base64.encodeToString(note.getBytes("UTF-8"), Base64.NO_WRAP));
                    DataLoader rt = new DataLoader(activity, AppState.sipUser, AppState.sipPassword, appState, 0, 112);
                    // The note is attached on the server to the uid held in appState.noteUid.
                    rt.execute("https://" + AppState.host + "/cti.php?" + "function=" + "add_note_by_uid" + "&uid=" + appState.noteUid + "&text=" + encoded);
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
        final String host = ((TextView) rootView.findViewById(R.id.host)).getText().toString();
        final String user = ((TextView) rootView.findViewById(R.id.sipuser)).getText().toString();
        final String password = ((TextView) rootView.findViewById(R.id.sippassword)).getText().toString();
        final String ctNumber = ((TextView) rootView.findViewById(R.id.ctnumber)).getText().toString();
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
                    // saveSettings and sets wwmobile.accountChanged.
                    AppState.host = host;
                    AppState.sipUser = user;
                    AppState.sipPassword = password;
                    AppState.ctNumber = ctNumber;
                    AppState.pin = pin;
                    AppState.saveSettings(baseContext);
                    wwmobile.accountChanged = true;
                }
            });

            builder.setNegativeButton(baseContext.getString(R.string.title_remove_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((TextView) rootView.findViewById(R.id.host)).setText(AppState.host);
                    ((TextView) rootView.findViewById(R.id.sipuser)).setText(AppState.sipUser);
                    ((TextView) rootView.findViewById(R.id.sippassword)).setText(AppState.sipPassword);
                    ((TextView) rootView.findViewById(R.id.ctnumber)).setText(AppState.ctNumber);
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
        GoogleApiAvailability pa = GoogleApiAvailability.getInstance();
        int result = pa.isGooglePlayServicesAvailable(this);
        // A result of 0 means Play Services are available. A recoverable error shows the platform
        // dialog with request code 9000. Any other error finishes this activity, and either
        // failure returns false.
        if (result != ConnectionResult.SUCCESS) {
            if (pa.isUserResolvableError(result)) {
                pa.getErrorDialog(this, result, 9000).show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    private LocalBroadcastManager lbm;

    /**
     * Shows at most one outstanding grant on the shared bopt button, in a fixed order:
     * notification permission (API 33+), then battery optimisation, then full-screen intents (API
     * 34+). Each click hides the button and calls this method again after 10 seconds, so the next
     * missing grant comes up in turn. When nothing is missing, the button's visibility is left as
     * it was.
     */
    private void checkPermissionPrompts () {
        // Set as soon as any prompt claims the button. Later checks use it to avoid replacing that
        // button's click listener.
        boolean promptExists = false;
        // Android 13+
        if (Build.VERSION.SDK_INT >= 33) {
            int permissionCheck = PackageManager.PERMISSION_GRANTED;
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // True when the user has declined before. In that case a non-cancelable
                // explanation dialog (R.string.permissions) appears before the request. Otherwise
                // a tap requests the permission directly.
                final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                        .POST_NOTIFICATIONS);
                if (showRationale) {
                    promptExists = true;
                    ImageButton batOpt = findViewById(R.id.bopt);
                    batOpt.setVisibility(View.VISIBLE);
                    batOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder b = new AlertDialog.Builder(main.this);
                            AlertDialog internalDialog = b.create();
                            AlertDialog dialog = b.setMessage(getString(R.string
                                    .permissions)).setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog,
                                                                    final int which) {
                                                    try {
                                                        // Both paths use request code 10023, so a result
                                                        // handler can't tell from the code alone whether the
                                                        // rationale dialog came first.
                                                        ActivityCompat.requestPermissions(main.this,
                                                                new String[]{Manifest.permission
                                                                        .POST_NOTIFICATIONS}, 10023);
                                                        ((ImageButton) findViewById(R.id.bopt))
                                                                .setVisibility(View.INVISIBLE);
                                                        // A Handler built in a click listener is bound to
                                                        // the main looper. The 10000 ms delay gives the
                                                        // system permission dialog time to finish before the
                                                        // recheck.
                                                        final Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                checkPermissionPrompts();
                                                            }
                                                        }, 10000);
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }).show();
                        }
                    });
                } else {
                    // A first request or a permanent denial has no rationale, so the button asks
                    // straight away without an explanation dialog.
                    ImageButton batOpt = findViewById(R.id.bopt);
                    batOpt.setVisibility(View.VISIBLE);
                    batOpt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                ActivityCompat.requestPermissions(main.this, new String[]{Manifest.permission
                                        .POST_NOTIFICATIONS}, 10023);
                                ((ImageButton) findViewById(R.id.bopt)).setVisibility(View.INVISIBLE);
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkPermissionPrompts();
                                    }
                                }, 10000);
                            } catch (Exception e) {

                            }
                        }
                    });
                    promptExists = true;
                }
            }
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.areNotificationsEnabled();
        }
        // Leaves early so the battery prompt can't overwrite the notification prompt's listener on
        // the same button.
        if (promptExists) {
            return;
        }
        //noinspection ConstantConditions
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // This check runs on every API level. When the app is not exempt from battery
        // optimisation, the button opens the system exemption request for this package.
        if (!pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
            promptExists = true;
            ImageButton batOpt = findViewById(R.id.bopt);
            batOpt.setVisibility(View.VISIBLE);
            batOpt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder b = new AlertDialog.Builder(main.this);
                    AlertDialog internalDialog = b.create();
                    // Unlike the other two prompts, this dialog is cancelable. Dismissing it keeps
                    // the button visible and schedules no recheck.
                    AlertDialog dialog = b.setMessage(getString(R.string.settings)).setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                            final int which) {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setAction(Settings
                                                        .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                                // The "package:" URI points the settings screen at
                                                // this app instead of a list of apps.
                                                Uri uri = Uri.parse("package:" + getPackageName());
                                                intent.setData(uri);
                                                startActivity(intent);
                                                // The button is hidden before the recheck, so a
                                                // grant that is still missing makes it visible again
                                                // 10 seconds later.
                                                final Handler handler = new Handler();
                                                ((ImageButton) findViewById(R.id.bopt))
                                                        .setVisibility(View.INVISIBLE);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        checkPermissionPrompts();
                                                    }
                                                }, 10000);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }).show();
                }
            });
        }
        // Android 14+
        if (Build.VERSION.SDK_INT >= 34 && !promptExists) {
            NotificationManager notificationManager = getSystemService
                    (NotificationManager.class);
            // Reached only on API 34+ when neither earlier prompt is pending. When full-screen
            // intents are not allowed, the button opens the per-app settings page for them.
            boolean ok = notificationManager.canUseFullScreenIntent();
            if (!ok) {
                promptExists = true;
                ImageButton batOpt = findViewById(R.id.bopt);
                batOpt.setVisibility(View.VISIBLE);
                batOpt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder b = new AlertDialog.Builder(main.this);
                        AlertDialog internalDialog = b.create();
                        // Non-cancelable: the user can leave only through OK, which opens settings
                        // and schedules the recheck.
                        AlertDialog dialog = b.setMessage(getString(R.string.fullscreen)).setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog,
                                                                final int which) {
                                                try {
                                                    Intent intent = new Intent(Settings
                                                            .ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                                                    Uri uri = Uri.parse("package:" + getPackageName());
                                                    intent.setData(uri);
                                                    startActivity(intent);
                                                    final Handler handler = new Handler();
                                                    ((ImageButton) findViewById(R.id.bopt))
                                                            .setVisibility(View.INVISIBLE);
                                                    // After the last check in the chain, a recheck that
                                                    // finds everything granted leaves the button hidden.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            checkPermissionPrompts();
                                                        }
                                                    }, 10000);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }).show();
                    }
                });
            }
        }
    }

    /**
     * Rebuilds filteredBuddies in place from allBuddies using the display-name text and,
     * optionally, the saved group. It then lets the adapter sort and refresh once.
     */
    public static void applyFilter(boolean useSelectedGroup) {
        // Does nothing until createContactAdapter has made the adapter, so calls made earlier have
        // no visible effect.
        if (appState.buddyAdapter == null) return;

        // Turning notification off stops each clear/add from refreshing the list on its own. The
        // single notify at the end sorts and redraws once.
        appState.buddyAdapter.setNotifyOnChange(false);
        appState.filteredBuddies.clear();

        // The filter comes from appState.buddyFilterText, not from a parameter. A null name clears the
        // filter.
        if (appState.buddyFilterText != null) {
            filterText = appState.buddyFilterText.toLowerCase(Locale.getDefault());
        } else {
            filterText = "";
        }

        // Group filter comes from the saved UI preferences when requested
        int selectedGroupId = 0;
        // Group id 0 means no group restriction. It is also the value used when the flag is false,
        // when there is no app instance, or when the preference read throws.
        if (useSelectedGroup && wwmobile.getInstance() != null) {
            try {
                // Reads "selected_group_id" from the "uiPrefs" preferences in private mode, with 0
                // as the default.
                selectedGroupId = wwmobile.getInstance().getSharedPreferences("uiPrefs", MODE_PRIVATE).getInt("selected_group_id", 0);
            } catch (Exception e) {
                selectedGroupId = 0;
            }
        }

        for (int i = 0; i < appState.allBuddies.size(); i++) {
            Buddy entry = appState.allBuddies.get(i);
            // An empty filter matches everything. Otherwise entry.toString() must contain the
            // lowercased filter text.
            boolean matchesText = filterText.equals("") || entry.toString().contains(filterText);
            // Example: with selectedGroupId 3, only entries whose getGroupId() is 3 are kept. With
            // 0, the group is ignored.
            boolean matchesGroup = (selectedGroupId == 0 || selectedGroupId == entry.getGroupId());

            if (matchesText && matchesGroup) {
                appState.filteredBuddies.add(entry);
            }
        }
        // Calls the overridden notifyDataSetChanged, which sorts filteredBuddies before the list
        // redraws.
        appState.buddyAdapter.setNotifyOnChange(true);
        appState.buddyAdapter.notifyDataSetChanged();
    }
    /**
     * Turns a duration such as "2w", "3d", "4h", "90m", "30s" or a bare "45" into seconds,
     * returning -1 on failure. The unit letters are tested in the order w, d, h, m, s, and only
     * the text before the first letter that matches is parsed.
     */
    static int parseDuration(String expires) {
        int seconds = -1;
        try {
            // Example: "2w" gives 2 × 7 × 86400 = 1209600. "1h30m" matches 'h' first, parses "1"
            // and gives 3600, so the minutes are dropped. The int product is not range-checked, so
            // week counts above 3550 go past Integer.MAX_VALUE.
            if (expires.contains("w")) {
                seconds = Integer.parseInt(expires.substring(0,expires.indexOf("w"))) * 7 * 86400;
            } else if (expires.contains("d")) {
                seconds = Integer.parseInt(expires.substring(0,expires.indexOf("d"))) * 86400;
            } else if (expires.contains("h")) {
                seconds = Integer.parseInt(expires.substring(0,expires.indexOf("h"))) * 3600;
            } else if (expires.contains("m")) {
                seconds = Integer.parseInt(expires.substring(0,expires.indexOf("m"))) * 60;
            } else if (expires.contains("s")) {
                seconds = Integer.parseInt(expires.substring(0,expires.indexOf("s")));
            } else {
                // With no unit letter the value is taken as plain seconds, so "45" gives 45. A
                // negative number such as "-2d" parses to a negative duration (-172800).
                seconds = Integer.parseInt(expires);
            }
        } catch (Exception e) {
            // Covers a null input, an empty number ("d" alone) and text that is not a number, such
            // as "xh". Every failure gives -1.
            seconds = -1;
        }

        return seconds;
    }
    /**
     * Builds the shared list adapter over appState.filteredBuddies itself, so applyFilter changes
     * what the list shows by editing that list in place.
     */
    private void createContactAdapter(final Context context) {
        // A null context leaves appState.buddyAdapter unset, and applyFilter keeps returning
        // early.
        if (context == null) {
            return;
        }

        // The row layout is R.layout.message. The base adapter writes each entry's toString into
        // R.id.name, and getView then replaces that text.
        appState.buddyAdapter = new ArrayAdapter<Buddy>(context, R.layout.message, R.id.name,
                appState.filteredBuddies) {
            @Override
            public void notifyDataSetChanged() {
                // ArrayAdapter.sort calls notifyDataSetChanged itself while notification is on.
                // That call would land back in this override and recurse, so notification is
                // switched off for the sort.
                this.setNotifyOnChange(false);
                // sort the data
                this.sort(new ContactComparator());

                // re-enable change notification and notify the list
                this.setNotifyOnChange(true);
                // The parent implementation alone tells the list about the change, once the items
                // are sorted by ContactComparator.
                super.notifyDataSetChanged();
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // The parent inflates or recycles the row. Every field set below must be set on
                // each call, because recycled rows still carry the previous entry's values.
                view = super.getView(position, view, parent);
                TextView name = (TextView) view.findViewById(R.id.name);
                // Guards against a position past the end of the list, for example when the list
                // shrank before the redraw. The row then keeps only what the parent filled in.
                if (position > appState.filteredBuddies.size() - 1)
                    return view;
                String n = appState.filteredBuddies.get(position).getName();
                String number = appState.filteredBuddies.get(position).getNumber();
                int kind = appState.filteredBuddies.get(position).getKind();
                int presence = appState.filteredBuddies.get(position).getPresence();
                int contactId = appState.filteredBuddies.get(position).getContactId();
                int missedCalls = appState.filteredBuddies.get(position).getMissedCount();
                String statusmessage = appState.filteredBuddies.get(position).getStatusMessage();
                // An entry with an empty number shows only its name, bold in the talk colour.
                // getNumber must not return null, or equals throws.
                if (number.equals("")) {
                    int btnTextColorBlue = ContextCompat.getColor(parent.getContext(), R.color
                            .talk);
                    Spannable spanTxt = new SpannableString(n);
                    spanTxt.setSpan(new StyleSpan(Typeface.BOLD), 0, n.length(), Spanned
                            .SPAN_INCLUSIVE_INCLUSIVE);
                    spanTxt.setSpan(new ForegroundColorSpan(btnTextColorBlue), 0,
                            n.length(), Spanned
                                    .SPAN_INCLUSIVE_INCLUSIVE);
                    name.setText(spanTxt);
                } else {
                    int btnTextColorBlue = ContextCompat.getColor(parent.getContext(), R.color
                            .textTitle);
                    int btnTextColorRed = ContextCompat.getColor(parent.getContext(), R.color
                            .talk);
                    // Example: name "Ann" and number "12" give "Ann  [12]" (9 characters). Indices
                    // 0–3 are bold in the talk colour, and the bracketed part starting at index 3
                    // + 2 = 5 is drawn at 0.8 size in the textTitle colour.
                    Spannable spanTxt = new SpannableString(n + "  [" + number + "]");
                    spanTxt.setSpan(new StyleSpan(Typeface.BOLD), 0, n.length(), Spanned
                            .SPAN_INCLUSIVE_INCLUSIVE);
                    spanTxt.setSpan(new ForegroundColorSpan(btnTextColorRed), 0,
                            n.length(), Spanned
                                    .SPAN_INCLUSIVE_INCLUSIVE);
                    spanTxt.setSpan(new RelativeSizeSpan(0.8f), n.length() + 2, spanTxt.toString()
                            .length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanTxt.setSpan(new ForegroundColorSpan(btnTextColorBlue), n.length() + 2,
                            spanTxt.toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    name.setText(spanTxt);
                }

                TextView n2 = (TextView) view.findViewById(R.id.number);
                String presenceString = "";
                String presenceFont = "_avail";
                // presence states -1..7
                switch (presence) {
                    case -1:
                        presenceFont = "_offline";
                        presenceString = getContext().getString(R.string.presence1);
                        break;
                    case 0:
                        presenceString = getContext().getString(R.string.presence1);
                        presenceFont = "_offline";
                        break;
                    case 1:
                        presenceString = getContext().getString(R.string.presence_available);
                        presenceFont = "_avail";
                        break;
                    case 2:
                        presenceString = getContext().getString(R.string.presence_away);
                        presenceFont = "_away";
                        break;
                    case 3:
                        presenceString = getContext().getString(R.string.presence_busy);
                        presenceFont = "_away";
                        break;
                    case 4:
                        presenceString = getContext().getString(R.string.presence_meeting);
                        presenceFont = "_away";
                        break;
                    case 5:
                        presenceString = getContext().getString(R.string.presence_dnd);
                        presenceFont = "_dnd";
                        break;
                    case 6:
                        presenceString = getContext().getString(R.string.presence_absent);
                        presenceFont = "_offline";
                        break;
                    case 7:
                        presenceString = getContext().getString(R.string.presence_mobile);
                        presenceFont = "_avail";
                        break;
                    // Any code outside -1..7 shows no label and uses the offline icon suffix.
                    default:
                        presenceFont = "_offline";
                        presenceString = "";
                        break;
                }
                // With a status message, the second line reads "<presence> - <status>". All of it
                // is in textColor2, and the status part is italic.
                if (statusmessage != null && !statusmessage.equals("")) {
                    int btnTextColorBlue = ContextCompat.getColor(parent.getContext(), R.color
                            .textColor2);
                    // Example: a 4-character presence label puts " - " at indices 4–6. The status
                    // starts at 4 + 3 = 7, where the italic span begins.
                    Spannable spanTxt = new SpannableString(presenceString + " - " + statusmessage);
                    spanTxt.setSpan(new StyleSpan(Typeface.NORMAL), 0,
                            presenceString.length() + 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spanTxt.setSpan(new StyleSpan(Typeface.ITALIC), presenceString.length() + 3,
                            spanTxt.toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanTxt.setSpan(new ForegroundColorSpan(btnTextColorBlue), 0,
                            spanTxt.toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    n2.setText(spanTxt);
                } else {
                    if (!n2.equals("")) {
                        int btnTextColorBlue = ContextCompat.getColor(parent.getContext(), R.color.textColor2);
                        // Without a status message, only the presence label is shown, in
                        // textColor2. An empty label leaves the line blank.
                        Spannable spanTxt = new SpannableString(presenceString);
                        spanTxt.setSpan(new StyleSpan(Typeface.NORMAL), 0,
                                presenceString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        spanTxt.setSpan(new ForegroundColorSpan(btnTextColorBlue), 0,
                                presenceString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        n2.setText(spanTxt);
                    }
                }

                // Picks the row icon in this order: the shared photo image, the contact's own
                // presence image, the generic presence image, and finally a drawable resource.
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                Bitmap pretty = null;
                // Any entry with a photo uses the one shared contactb.png image, whatever its
                // presence. kind is also forced to 4, so the call-icon switch below treats it as
                // the missed-call case.
                if (appState.filteredBuddies.get(position).hasPhoto() != 0) {
                    kind = 4;
                    // Files are read from the app's private files directory and decoded again on
                    // each getView call.
                    File file = new File(getContext().getFilesDir() + "/contactb.png");
                    if (!file.exists()) {
                        // Creates the icon files on demand when they are missing. Existence is
                        // checked again afterwards, because creation may still leave no file.
                        appState.createContactIcons();
                    }
                    if (file.exists()) {
                        Log.d("ImageDebug", "png exists");
                        pretty = BitmapFactory.decodeFile(getContext().getFilesDir()+"/contactb.png");
                    }
                } else {
                    // Example: contact 17 with presence 5 looks for "17_dndb.png" first.
                    File file = new File(getContext().getFilesDir() + "/" + contactId + presenceFont + "b.png");
                    if (file.exists()) {
                        Log.d("ImageDebug", "png exists");
                        pretty = BitmapFactory.decodeFile(getContext().getFilesDir()+"/"+contactId + presenceFont + "b.png");
                    } else {
                        // Falls back to the shared presence image, such as "dummy_dndb.png", and
                        // creates the status icons when that file is missing.
                        file = new File(getContext().getFilesDir() + "/dummy" + presenceFont + "b.png");
                        if (!file.exists()) {
                            appState.createStatusIcons();
                        }
                        if (file.exists()) {
                            pretty = BitmapFactory.decodeFile(getContext().getFilesDir()+"/dummy" + presenceFont + "b.png");
                        }
                    }
                }
                // A decoded bitmap is forced to the square size AppState.baseIconSize. Drawable
                // resources keep their layout size.
                if (pretty != null) {
                    icon.setImageBitmap(pretty);
                    icon.getLayoutParams().width = AppState.baseIconSize;
                    icon.getLayoutParams().height = AppState.baseIconSize;
                    icon.requestLayout();
                } else if (kind == 1) {
                    icon.setImageResource(R.drawable.roomi5);
                } else {
                    switch (presence) {
                        case -1:
                            icon.setImageResource(R.drawable.presence_unknown);
                            break;
                        case 0:
                            icon.setImageResource(R.drawable.presence_offline);
                            break;
                        case 1:
                            icon.setImageResource(R.drawable.presence_available);
                            break;
                        case 2:
                            icon.setImageResource(R.drawable.presence_away);
                            break;
                        case 3:
                            icon.setImageResource(R.drawable.presence_busy);
                            break;
                        case 4:
                            icon.setImageResource(R.drawable.presence_meeting);
                            break;
                        case 5:
                            icon.setImageResource(R.drawable.presence_dnd);
                            break;
                        case 6:
                            icon.setImageResource(R.drawable.roomi5);
                            break;
                        case 7:
                            icon.setImageResource(R.drawable.presence_mobile);
                            break;
                        default:
                            icon.setImageResource(R.drawable.presence_unknown);
                            break;
                    }
                }
                // The call-direction icon follows kind: 6, 4, 1 and 0 set it. Any other kind
                // leaves whatever image the recycled row last had.
                ImageView callicon = (ImageView) view.findViewById(R.id.callicon);
                switch (kind) {
                    case 6://voicemail
                        callicon.setImageResource(R.drawable.voicemail);
                        break;
                    // Includes every entry with a photo, because kind was forced to 4 above. The
                    // icon is cleared when there are no missed calls.
                    case 4://missed
                        if (missedCalls > 0)
                            callicon.setImageResource(R.drawable.incomingcallmissed);
                        else
                            callicon.setImageResource(0);
                        break;
                    case 1:
                        callicon.setImageResource(R.drawable.incomingcall);
                        break;
                    case 0:
                        callicon.setImageResource(R.drawable.outgoingcall);
                        break;
                }
                // The left section of the row layout is always hidden.
                RelativeLayout item = (RelativeLayout) view.findViewById(R.id.left_layout);
                item.setVisibility(View.GONE);
                return view;
            }
        };

    }
    /**
     * Does nothing unless checkPlayServices passes. With no stored token, it fetches one
     * asynchronously, stores it, and then queues registration. With a token already stored, it
     * queues registration at once.
     */
    private void registerForPush() {
        if (checkPlayServices()) {
            Log.e("registration", "try registration");

            // An empty value from MyGcmListenerService.getStoredToken is the case that starts a fetch.
            // getStoredToken must not return null, or equals throws.
            if (MyGcmListenerService.getStoredToken(this).equals("")) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // When the task reports failure, nothing is stored or queued, and the next
                        // call to this method tries again.
                        if (!task.isSuccessful()) {
                            Log.w("wwmobil", "Fetching FCM registration token failed");
                            return;
                        }
                        // Get new FCM registration token
                        String token = (String) task.getResult();
                        // Stores the token under "token" in the private preferences named "_",
                        // before registration is queued.
                        SharedPreferences preferences = getSharedPreferences("_", MODE_PRIVATE);
                        preferences.edit().putString("token", token).apply();

                        // Registration needs the application instance. Without it, the token is
                        // still saved but nothing is queued, and the string-keyed call below is
                        // skipped.
                        if (wwmobile.getInstance() != null) {
                            Intent intent = new Intent();
                            RegistrationIntentService.enqueueRegistration(wwmobile.getInstance(), intent);
                            // The completion callback logs "subscription ok" without checking the
                            // task's result, so the log line shows up on failure as well.
                            FirebaseMessaging.getInstance().subscribeToTopic("wwmobile").addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    Log.d("wwmobile token", "subscription ok");
                                }
                            });
                        }
                    }
                });
            } else {
                // Reuses the stored token. The registration work is queued only when the
                // application instance exists.
                if (wwmobile.getInstance() != null) {
                    Intent intent = new Intent();
                    RegistrationIntentService.enqueueRegistration(wwmobile.getInstance(), intent);
                }
            }
        }
    }
    /**
     * Every path sets AppState.numberToDial to "*221". The choice of route depends on defCall,
     * AppState.useVoip and whether a callthrough number (ctNumber) is set. ensureCallPermission
     * must return true for any callthrough dial to go ahead during this call.
     */
    public void startCall2(int defCall, Activity activity) {
        // defCall 1 with a non-empty ctNumber dials at once via appState.dialNumber, with
        // main.this as the context. pendingNumber is not cleared on this path.
        if (defCall == 1 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
            AppState.numberToDial = "*221";
            if (ensureCallPermission()) {
                appState.dialNumber(AppState.numberToDial, AppState.sipUser,
                        AppState.sipPassword,
                        AppState.host, AppState.ctNumber, main.this);
            }
        } else {
            // With useVoip 0, the user chooses in a dialog: callthrough dials with the given
            // activity, VoIP places the call to "*221" with AppState.pin appended, and cancel does
            // nothing.
            if (AppState.useVoip == 0 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                AlertDialog internalDialog = b.create();
                AppState.numberToDial = "*221";
                AppState.pendingNumber = "";
                // R.string.pstxt is formatted with "*221" as its argument. The dialog can't be
                // cancelled, so one of its three buttons must close it.
                AlertDialog dialog = b.setMessage(getString(R.string.pstxt, "*221")).setCancelable(false)
                        .setPositiveButton("Callthrough", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (ensureCallPermission()) {
                                    appState.dialNumber(AppState.numberToDial, AppState.sipUser,
                                            AppState.sipPassword,
                                            AppState.host, AppState.ctNumber, activity);
                                }
                            }
                        })
                        .setNeutralButton("VoIP", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Reads numberToDial when the button is tapped, not when the dialog
                                // is built. A change to it in between changes what is dialled.
                                startVoipCall(AppState.numberToDial + AppState.pin);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {

                            }
                        })
                        .show();
            } else {
                // useVoip 2 dials callthrough directly without asking, as long as ctNumber is set.
                if (AppState.useVoip == 2 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
                    AppState.numberToDial = "*221";
                    AppState.pendingNumber = "";
                    if (ensureCallPermission()) {
                        appState.dialNumber(AppState.numberToDial, AppState.sipUser,
                                AppState.sipPassword,
                                AppState.host, AppState.ctNumber, main.this);
                    }
                } else {
                    // Used when ctNumber is null or empty, or when useVoip is neither 0 nor 2. The
                    // call goes by VoIP to "*221" followed by the PIN, with no permission check.
                    AppState.numberToDial = "*221";
                    AppState.pendingNumber = "";
                    startVoipCall(AppState.numberToDial + AppState.pin);
                }
            }
        }
    }

    /**
     * Loads either the call task list or the call log of the last 31 days, depending on the
     * spinner; force skips only the 7-second throttle, not the sync or in-progress checks.
     */
    public void loadCallLog(boolean force)
    {
        View view;
        Spinner spinner;
        String day;
        Calendar cal;
        String start_day;

        if(!AppState.synchronizeDone.equals("1"))
            return;

        if(DataLoader.isCallsLoading())
            return;

        // Throttled on AppState.lastHistoryRefresh: a call 5000 ms after the last refresh returns
        // early, while one after 7000 ms or more goes ahead.
        if((!force) && (System.currentTimeMillis() - AppState.lastHistoryRefresh < 7000))
            return;

        if(fullRefreshNeeded == 1)
        {
            refreshAllData(true);
        }
        else
        {
            // The yyyyMMdd format always yields eight digits; the 000000 and 235959 suffixes
            // appended below stretch the range to cover whole days.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
            day = dateFormat.format(new Date());

            cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Subtracting through Calendar rolls correctly across month and year boundaries, so
            // start_day is always a valid date 31 days back.
            cal.add(Calendar.DATE, -31);
            start_day = dateFormat.format(cal.getTime());

            view = this.getWindow().getDecorView();
            // The spinner is looked up in the content view; if it is absent, the condition below
            // fails and the dated call log is loaded.
            spinner = view.findViewById(android.R.id.content).findViewById(R.id.hist_spinner1);

            // Spinner position 0 selects the task list, and every other position selects the dated
            // call log.
            if((spinner != null) && (spinner.getSelectedItemPosition() == 0))
            {
                DataLoader loadTrans = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState,
                        0, 3);

                // Only the user name goes into the query; the password reaches the DataLoader
                // constructor instead.
                loadTrans.execute("https://" + AppState.host + "/cti.php?function=get_call_tasklist&dts=" +
                        Integer.toString(AppState.retryCount) + "&xmlmode=2&user=" + AppState.sipUser);
            }
            else
            {
                DataLoader loadCalls = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState,
                      0, 3);

                // call log of the last 31 days
                loadCalls.execute("https://" + AppState.host +
                               "/cti.php?function=get_log_by_subscription&ws=1&ts="+AppState.callsTs+"&dts=" + Integer.toString(AppState.retryCount) +
                                "&user=" + AppState.sipUser + "&from=" + start_day + "000000&till=" + day + "235959&ts_uid=");

            }

            // Runs on every path that sends a request in these load methods, but not when
            // refreshAllData is used instead.
            refreshTokenInfo();
        }
    }

    /**
     * Follows the same gates as loadCallLog, throttled on AppState.diversionsUpdated, and sends one
     * kind-4 request.
     */
    public void loadDiversions(boolean force)
    {
        if(!AppState.synchronizeDone.equals("1"))
            return;

        if(DataLoader.isDiversionsLoading())
            return;

        if((!force) && (System.currentTimeMillis() - AppState.diversionsUpdated < 7000))
            return;

        if(fullRefreshNeeded == 1)
        {
            refreshAllData(true);
        }
        else
        {
            DataLoader loadDiversions = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState,
                      0, 4);

        // Sends the same AppState.callsTs value that the call-log request uses.
        loadDiversions.execute("https://" + AppState.host + "/cti.php?function=get_diversion_new2&user=" + AppState.sipUser +
        "&from=20150400000000&till=20150510000000&calls_ts=" + AppState.callsTs + "&ts_uid=");

        refreshTokenInfo();
        }
    }
    
    /**
     * Sends two requests in one pass, online states and presence info, throttled on
     * AppState.buddyStatesUpdated.
     */
    public void loadPresence(boolean force)
    {
        if(!AppState.synchronizeDone.equals("1"))
            return;

        if(DataLoader.isBuddiesLoading())
            return;

        if((!force) && (System.currentTimeMillis() - AppState.buddyStatesUpdated < 7000))
            return;

        if(fullRefreshNeeded == 1)
        {
            refreshAllData(true);
        }
        else
        {
            DataLoader loadPresence = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState,
                      0, 2);

        // selectedGroupId is read from the appState instance, unlike the static AppState fields
        // used around it.
        loadPresence.execute("https://" + AppState.host + "/cti.php?function=get_online_states&want_pinfo=1&fullpresence=1&tiny=1" +
                "&ts=" + appState.buddyStatesTs +
                "&user=" + AppState.sipUser);

            // Only isBuddiesLoading is checked above, so this second request goes out whenever the
            // online-state request does.
            DataLoader loadPmessage = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState,
                0, 79);
            loadPmessage.execute("https://" + AppState.host + "/cti.php?function=get_presence_info");

            refreshTokenInfo();
        }
    }
    
    /**
     * Follows the same gates as the other loaders, throttled on AppState.overrideControlsUpdated, and sends
     * one kind-11 request.
     */
    public void loadOverrideControls(boolean force)
    {
        if(!AppState.synchronizeDone.equals("1"))
            return;

        if(DataLoader.isOverrideLoading())
            return;

        if((!force) && (System.currentTimeMillis() - AppState.overrideControlsUpdated < 7000))
            return;

        if(fullRefreshNeeded == 1)
        {
            refreshAllData(true);
        }
        else
        {
            DataLoader loadOverrideControls = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState,
                      0, 11);

        loadOverrideControls.execute("https://" + AppState.host + "/cti.php?function=get_override_controls&globdp_all=1&user=" + AppState.sipUser);

        refreshTokenInfo();
        }
    }

    /**
     * Sets both switches to match the current system state, then attaches listeners that open
     * system settings or show a message explaining the change.
     */
    public void setupSwitches()
    {
        View view = this.getWindow().getDecorView();
        Switch swBattery = (Switch)view.findViewById(android.R.id.content).findViewById(R.id.switchBatteryOptimizations);
        // The listener is removed first so the setChecked calls below only show the current state
        // and do not open the dialogs.
        swBattery.setOnCheckedChangeListener(null);
        final String packageName = this.getPackageName();
        PowerManager pManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        if(pManager.isIgnoringBatteryOptimizations(packageName))
            swBattery.setChecked(true);
        else
            swBattery.setChecked(false);

        // Turning the switch on explains the change and, on OK, asks the system to exempt this
        // package; turning it off only shows a message.
        swBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                if(isChecked)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(main.this);
                    builder.create();
                    builder.setMessage(main.this.getString(R.string.battery_opt_on));
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Any exception while starting the exemption request is swallowed, so
                            // the dialog just closes without a request.
                            try
                            {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + main.this.getPackageName()));
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });
                    builder.show();
                }
                else
                {
                    // This dialog is built on AppState.mainActivity rather than main.this, so that
                    // reference must point to a live activity when the switch is turned off.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
                    builder.create();
                    builder.setMessage(main.this.getString(R.string.battery_opt_off));
                    // Not cancelable, so the user has to press OK to dismiss it.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                    builder.show();
                }
            }
        });


        view = this.getWindow().getDecorView();
        Switch swData = (Switch)view.findViewById(android.R.id.content).findViewById(R.id.switchBackgroundData);
        // Cleared for the same reason as the battery switch, so restoring the state does not open
        // settings.
        swData.setOnCheckedChangeListener(null);

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The data switch is enabled only when the system reports that background data is
        // restricted, whether or not this app is exempt; otherwise it stays disabled.
        if(connectivityManager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED)
        {
            swData.setEnabled(true);

            if(connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED)
                swData.setChecked(true);
            else
                swData.setChecked(false);
        }
        else
            swData.setEnabled(false);

        // Checking the switch goes straight to the background-data settings for this package with
        // no dialog, while unchecking only shows a message.
        swData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                if(isChecked)
                {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
                    builder.create();
                    builder.setMessage(main.this.getString(R.string.background_data_off));
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /*
     * Builds a regex that matches each dialed digit or one of the letters
     * on its phone key, and searches the contacts with it.
     */
    public ArrayList findContacts(String search, Activity activity)
    {
        ArrayList<String> contacts;
        String lookup_string;
        String pattern;

        contacts = null;
        lookup_string = "";

        // An empty search returns null without changing appState.dialpadSearchKeys.
        if(search.length() > 0)
        {
            pattern = ".*";

            // Characters other than digits, #, * and + add nothing to either the pattern or
            // lookup_string. For example, "26" builds .*(2|a|b|c|A|B|C|…)(6|m|n|o|M|N|O|…).* with
            // lookup_string "26", so a name containing "am" or "Co" matches.
            for(int i = 0; i < search.length(); i++)
            {
                switch(search.charAt(i))
                {
                    case '1':
                        pattern = pattern.concat("(1)");
                        lookup_string = lookup_string.concat("1");
                        break;
                    case '2':
                        pattern = pattern.concat("(2|a|b|c|A|B|C|\u00e4|\u00c4|\u00e0|\u00c0)");
                        lookup_string = lookup_string.concat("2");
                        break;
                    case '3':
                        pattern = pattern.concat("(3|d|e|f|D|E|F|\u00e9|\u00e8|\u00c8|\u00c9)");
                        lookup_string = lookup_string.concat("3");
                        break;
                    case '4':
                        pattern = pattern.concat("(4|g|h|i|G|H|I)");
                        lookup_string = lookup_string.concat("4");
                        break;
                    case '5':
                        pattern = pattern.concat("(5|j|k|l|J|K|L)");
                        lookup_string = lookup_string.concat("5");
                        break;
                    case '6':
                        pattern = pattern.concat("(6|m|n|o|M|N|O|\u00f6|\u00d6)");
                        lookup_string = lookup_string.concat("6");
                        break;
                    case '7':
                        pattern = pattern.concat("(7|p|q|r|s|P|Q|R|S)");
                        lookup_string = lookup_string.concat("7");
                        break;
                    case '8':
                        pattern = pattern.concat("(8|t|u|v|T|U|V|\u00fc|\u00dc)");
                        lookup_string = lookup_string.concat("8");
                        break;
                    case '9':
                        pattern = pattern.concat("(9|w|x|y|z|W|X|Y|Z)");
                        lookup_string = lookup_string.concat("9");
                        break;
                    case '0':
                        pattern = pattern.concat("(0)");
                        lookup_string = lookup_string.concat("0");
                        break;
                    case '#':
                        pattern = pattern.concat("(#)");
                        lookup_string = lookup_string.concat("#");
                        break;
                    case '*':
                        // * and + are regex quantifiers and so are escaped, while # needs no
                        // escape.
                        pattern = pattern.concat("(\\*)");
                        lookup_string = lookup_string.concat("*");
                        break;
                    case '+':
                        pattern = pattern.concat("(\\+)");
                        lookup_string = lookup_string.concat("+");
                        break;
                }
            }

            // The leading and trailing .* let the key sequence occur anywhere in the searched
            // text.
            pattern = pattern.concat(".*");

            // The cleaned key string is kept in appState.dialpadSearchKeys and is also passed to the search.
            appState.dialpadSearchKeys = lookup_string;

            // Any exception from the search returns null, which is the same result as an empty
            // search.
            try
            {
                contacts = ContactLookup.searchContacts(pattern, activity, 1, lookup_string);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return contacts;
    }

    /**
     * Places the call on a phone account that points to MyConnectionService with the id
     * "wwmobile", after recording the number in AppState.
     */
    public void startVoipCall(String number)
    {
        TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(this.getPackageName(),
                MyConnectionService.class.getName()), "wwmobile");
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);

        // AppState is initialized before the number is stored, and the number is kept even if the
        // call is not permitted below.
        AppState.initialize(this.getApplicationContext());
        AppState.outgoingNumber = number;
        AppState.callNumber = number;

        // If this account may not place calls now, nothing is dialed and nothing is reported.
        if(telecomManager.isOutgoingCallPermitted(handle))
        {
            // emergency numbers are dialed with the Swiss country prefix
            String dialNumber;
            // Matching is exact: "144" becomes "0041144", while "1440" is dialed unchanged.
            if(number.equals("112") || number.equals("117") || number.equals("118") || number.equals("144"))
                dialNumber = "0041" + number;
            else
                dialNumber = number;

            try
            {
                telecomManager.placeCall(Uri.parse("tel:" + dialNumber), extras);
            }
            catch (SecurityException e)
            {
                Log.d("startVoipCall", "security exception");
            }
        }
    }

    @Override
    public void onEvent()
    {
        // The completion is posted as message 16 to the handler instead of being processed inside
        // this callback.
        Message.obtain(handler, 16, null).sendToTarget();
    }

    /**
     * Each dialpad button's tag holds its key as a string, which is replayed into the number field
     * as a key down/up pair, so the EditText inserts it at the cursor just as with typing.
     */
    public void dialpadPressed(View view)
    {
        String paramV;
        View rootView;

        paramV = (String) view.getTag();
        rootView = view.getRootView();

        // The flags bypass both the system and the view haptic settings, so the app's vibrate
        // setting alone decides whether the press vibrates.
        if(AppState.vibrate.equals("1"))
            view.performHapticFeedback(
                HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING );

        // The field is looked up from the button's root view; if it is not found there, the press
        // does nothing.
        EditText et = rootView.findViewById(R.id.editTextPhone1);

        if(et != null)
        {
            // A tag other than 0–9, * or # sends no key, but the field still gets focus below.
            if(paramV.equals("*"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STAR));
            }
            else if(paramV.equals("#"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
            }
            else if(paramV.equals("0"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
            }
            else if (paramV.equals("1"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
            }
            else if(paramV.equals("2"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
            }
            else if(paramV.equals("3"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
            }
            else if(paramV.equals("4"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
            }
            else if(paramV.equals("5"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
            }
            else if(paramV.equals("6"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6));
            }
            else if(paramV.equals("7"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
            }
            else if(paramV.equals("8"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
            }
            else if(paramV.equals("9"))
            {
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
            }

            // Focus returns to the number field after every press, so later keys and typing go to
            // it.
            et.requestFocus();
        }
    }
    public static int      status;

    // Handler callback
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 16: {
                // The encoded settings are quoted fields separated by semicolons:
                // user, password, host, callthrough number, PIN
                try {
                    byte[] decodedSettings = Base64.decode(AppState.scannedCode, Base64.DEFAULT);
                    String settings = new String(decodedSettings, "UTF-8");
                    String[] parts = settings.split(";(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                    if (parts.length >= 5) {
                        String p1 = parts[0].replaceAll("^\"|\"$", "");
                        String p2 = parts[1].replaceAll("^\"|\"$", "");
                        String p3 = parts[2].replaceAll("^\"|\"$", "");
                        String p4 = parts[3].replaceAll("^\"|\"$", "");
                        String p5 = parts[4].replaceAll("^\"|\"$", "");
                        if (p1.length() > 0 && p2.length() > 0 && p3.length() > 0) {
                            AppState.host = p3;
                            AppState.sipPassword = p2;
                            AppState.sipUser = p1;
                            AppState.ctNumber = p4;
                            AppState.pin = p5;
                            TextView tv = findViewById(R.id.host);
                            if (tv != null) tv.setText(AppState.host);
                            tv = findViewById(R.id.sipuser);
                            if (tv != null) tv.setText(AppState.sipUser);
                            tv = findViewById(R.id.sippassword);
                            if (tv != null) tv.setText(AppState.sipPassword);
                            tv = findViewById(R.id.ctnumber);
                            if (tv != null) tv.setText(AppState.ctNumber);
                            tv = findViewById(R.id.pin);
                            if (tv != null) tv.setText(AppState.pin);
                            appState.contactsStored = false;
                            AppState.deleteCertificates();
                            AppState.synchronizeDone = "0";
                            new DataLoader(this, AppState.sipUser, AppState.sipPassword,
                                    appState, 0, 6).execute(
                                    new String[]{"https://" + AppState.host + "/cti.php?function=get_contacts&want_ts=1"});
                            refreshAllData(true);
                            appState.scrollPosition = 1;
                            sendPushToken();
                            wwmobile.accountChanged = true;
                        }
                    }
                } catch (UnsupportedEncodingException el) {
                    // Malformed settings are ignored
                } catch (IllegalArgumentException ie) {
                    // Malformed settings are ignored
                }
                return true;
            }
            case 17:
                startVoipCall(AppState.numberToDial);
                return true;
            case 18:
                return true;
            case 19:
                if (AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
                    if (ensureCallPermission()) {
                        AppState.callActive = false;
                        appState.dialNumber(AppState.numberToDial, AppState.sipUser, AppState.sipPassword,
                                AppState.host, AppState.ctNumber, this);
                    }
                } else {
                    startVoipCall(AppState.numberToDial);
                }
                return true;
            case 0:
                finish();
                Runtime.getRuntime().gc();
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            default:
                return false;
        }
    }

    // Dials a number, optionally normalising it and asking how the call is to be placed
    public void dialNumber(String dialNumber, Boolean confirm, boolean normalize, String displayName) {
        String promptNumber = dialNumber;
        boolean hasBracket = false;
        if (promptNumber == null) return;

        if (activeDialog != null) {
            try { activeDialog.dismiss(); } catch (Exception ignored) {}
            activeDialog = null;
            if (AppState.mainActivity != null) {
                View root = findViewById(android.R.id.content).getRootView();
                if (root != null) {
                    EditText editNumber = root.findViewById(R.id.editTextPhone1);
                    if (editNumber != null) {
                        editNumber.setText("");
                        editNumber.setSelection(editNumber.getText().length());
                        appState.dialpadMatches.clear();
                        appState.dialpadSearchAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        try {
            if ((promptNumber.length() <= 3 || !promptNumber.substring(0, 4).equals("*221"))
                    && (promptNumber.length() <= 1 || !promptNumber.substring(0, 2).equals("9*"))) {
                SharedPreferences prefsDl = wwmobile.getInstance().getSharedPreferences("_", MODE_PRIVATE);
                prefsDl.edit().putString("last_dialled", promptNumber).apply();
            }
        } catch (Exception err) {}

        String dialPayload = new String();
        if (normalize) {
            for (int index = 0; index < promptNumber.length(); index = index + 1) {
                char digit = promptNumber.charAt(index);
                if (digit == '+')          dialPayload = dialPayload.concat("00");
                else if (digit > '/' && digit < ':') dialPayload = dialPayload.concat(promptNumber.substring(index, index + 1));
                else if (digit == '*' || digit == '#' || digit == ',') dialPayload = dialPayload.concat(promptNumber.substring(index, index + 1));
                if (digit == '(')         hasBracket = true;
            }
            // Drop the bracketed trunk zero after the country codes 49, 41 and 43
            if (hasBracket && dialPayload.charAt(0) == '0' && dialPayload.charAt(1) == '0'
                    && dialPayload.charAt(4) == '0' && (dialPayload.substring(2, 4).equals("49")
                    || dialPayload.substring(2, 4).equals("41") || dialPayload.substring(2, 4).equals("43"))) {
                dialPayload = dialPayload.substring(0, 4) + dialPayload.substring(5);
            }
        } else {
            dialPayload = dialNumber;
        }
        if (!displayName.equals("")) promptNumber = displayName;

        AlertDialog.Builder dialogPrompt;

        if (AppState.useVoip != 0 && confirm.booleanValue()) {
            dialogPrompt = new AlertDialog.Builder(AppState.mainActivity);
            dialogPrompt.create();
            dialogPrompt.setMessage(getString(R.string.calling_, new Object[]{promptNumber}));
            dialogPrompt.setCancelable(false);
            final String finalDialNum = dialPayload;
            dialogPrompt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    int i = status;
                    if ((AppState.useVoip == 2) && (AppState.ctNumber != null) &&
                            !AppState.ctNumber.equals("")) {
                        if (ensureCallPermissionFor(AppState.mainActivity)) {
                            AppState.numberToDial = finalDialNum;
                            AppState.pendingNumber = "";
                            appState.dialNumber(AppState.numberToDial,
                                    AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, AppState.mainActivity);
                        }
                    } else {
                        AppState.numberToDial = finalDialNum;
                        AppState.pendingNumber = "";
                        AppState.mainActivity.startVoipCall(AppState.numberToDial);
                    }
                }
            });
            dialogPrompt.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            runOnUiThread(new Runnable() {
                public void run() {
                    dialogPrompt.show();
                }
            });
        } else if (AppState.useVoip == 0 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
            dialogPrompt = new AlertDialog.Builder(AppState.mainActivity);
            dialogPrompt.create();
            dialogPrompt.setMessage(getString(R.string.calling_, new Object[]{promptNumber}));
            dialogPrompt.setCancelable(false);
            AppState.numberToDial = dialPayload;
            AppState.pendingNumber = "";
            dialogPrompt.setPositiveButton("Callthrough", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    int i = status;
                    if (ensureCallPermissionFor(AppState.mainActivity)) {
                        AppState.callActive = false;
                        appState.dialNumber(AppState.numberToDial, AppState.sipUser,
                                AppState.sipPassword, AppState.host, AppState.ctNumber, AppState.mainActivity);
                    }
                }
            });
            dialogPrompt.setNeutralButton("VoIP", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    main mainActivity = AppState.mainActivity;
                    int i = status;
                    mainActivity.startVoipCall(AppState.numberToDial);
                }
            });
            dialogPrompt.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            runOnUiThread(new Runnable() {
                public void run() {
                    dialogPrompt.show();
                }
            });
        } else if (AppState.useVoip == 2 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
            if (ensureCallPermissionFor(AppState.mainActivity)) {
                AppState.numberToDial = dialPayload;
                AppState.pendingNumber = "";
                appState.dialNumber(AppState.numberToDial,
                        AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, AppState.mainActivity);
            }
        } else {
            AppState.numberToDial = dialPayload;
            AppState.pendingNumber = "";
            AppState.mainActivity.startVoipCall(AppState.numberToDial);
        }
    }

    // Asks for missing account settings one at a time, then offers to synchronise the contacts
    public void ensureConfigured(final boolean onlyIfIncomplete, final boolean first) {
        if (!onlyIfIncomplete || editIndex != 0 || (AppState.host.equals("demo.telephony.example") && !AppState.ready) ||
                AppState.sipUser.equals("") || AppState.sipPassword.equals("") ||
                AppState.host.equals("")) {
            String userTagPrompt = getString(R.string.phone_number)+":";
            String userIdPrompt = getString(R.string.user_id)+":";
            String passwordPrompt = getString(R.string.password)+":";
            String callNumberPrompt = getString(R.string.call_number)+":";
            String servicePinPrompt = getString(R.string.pin)+":";
            final String[] configValues = new String[5];
            final String[] promptTexts = new String[]{userTagPrompt, userIdPrompt, passwordPrompt, callNumberPrompt, servicePinPrompt};
            if (AppState.host.equals("")) {
                configValues[0] = ".telephony.example";
            } else {
                configValues[0] = AppState.host;
            }
            configValues[1] = AppState.sipUser;
            configValues[2] = AppState.sipPassword;
            configValues[3] = AppState.ctNumber;
            configValues[4] = AppState.pin;
            AlertDialog.Builder configDialog = new AlertDialog.Builder(this);
            configDialog.setTitle(promptTexts[editIndex]);
            final EditText configInput = new EditText(this);
            if (editIndex == 2 || editIndex == 4) {
                configInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                if (editIndex == 4) {
                    configInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            } else if (editIndex == 3) {
                configInput.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                configInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            configInput.setText(configValues[editIndex]);
            configDialog.setView(configInput);
            configDialog.setCancelable(false);
            configDialog.setNeutralButton(getString(R.string.qrCode), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    scanQRCode(findViewById(R.id.enterQRCode));
                }
            });
            configDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    String value = configInput.getText().toString();
                    if (!value.equals("")) {
                        if (editIndex == 0) {
                            if (value.contains("://")) {
                                value = value.substring(value.indexOf("://") + 3);
                            }
                            AppState.host = value;
                        } else if (editIndex == 1) {
                            AppState.sipUser = value;
                        } else if (editIndex == 2) {
                            AppState.sipPassword = value;
                        } else if (editIndex == 3) {
                            AppState.ctNumber = value;
                        } else if (editIndex == 4) {
                            AppState.pin = value;
                        }
                        AppState.saveSettings(getApplicationContext());
                        editIndex = (editIndex + 1) % 5;
                    }
                    AppState.synchronizeDone = "0";
                    ensureConfigured(true, true);
                }
            });
            configDialog.setNegativeButton(getString(R.string.defaults_), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    int i = status;
                    AppState.sipUser = AppState.defaultUser;
                    AppState.sipPassword = AppState.defaultPassword;
                    AppState.host = AppState.defaultHost;
                    AppState.pin = AppState.defaultPin;
                    AppState.ctNumber = AppState.defaultCtNumber;
                    AppState.ready = true;
                    editIndex = 0;
                    AppState.synchronizeDone = "0";
                    ensureConfigured(true, true);
                }
            });
            AlertDialog configInputPrompt = configDialog.create();
            configInputPrompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            configInputPrompt.show();
        } else if (!AppState.synchronizeDone.equals("1")) {
            wwmobile.accountChanged = true;
            AppState.deleteCertificates();
            AlertDialog.Builder syncDialog = new AlertDialog.Builder(this);
            syncDialog.create();
            syncDialog.setMessage(getString(R.string.synchronize_message));
            syncDialog.setCancelable(false);
            syncDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    appState.contactsStored = false;
                    new DataLoader(getApplicationContext(), AppState.sipUser, AppState.sipPassword, appState, 0, 6).execute(
                            new String[]{"https://" + AppState.host + "/cti.php?function=get_contacts&want_ts=1"});
                    refreshAllData(true);
                    appState.scrollPosition = 1;
                    sendPushToken();
                }
            });
            syncDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            syncDialog.show();
        } else if (AppState.warningShown.equals("1")) {
            appState.scrollPosition = 1;
            refreshAllData(first);
            sendPushToken();
        }
    }

    // Navigation and UI handlers
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    // Backspace and navigation
    public void onBackspace(View v) {
        View root = v.getRootView();
        EditText editNumber = root.findViewById(R.id.editTextPhone1);
        if (editNumber != null && editNumber.getText().toString().length() > 0) {
            if (AppState.vibrate.equals("1")) {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            editNumber.dispatchKeyEvent(new KeyEvent(0, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }


    public void onBuddyMenuClick(View v) {
        ViewPager viewPager = findViewById(R.id.pager);
        if (viewPager != null) viewPager.setCurrentItem(3,false);
    }

    public void onContactMenuClick(View v) {
        ViewPager viewPager = findViewById(R.id.pager);
        if (viewPager != null) viewPager.setCurrentItem(1,false);
    }


	/**
	 * Reads the seven fragment fields below each time a page is requested, so it returns whatever
	 * instance each field holds at that moment.
	 */
	MainPagerAdapter mSectionsPagerAdapter;
	private TimerTask timerTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Row height in pixels is 66 density-independent units scaled by display density: density
		// 2.0 gives 132, and density 2.625 gives round(173.25) = 173.
		AppState.listRowHeight = Math.round(getResources().getDisplayMetrics().density * 66.0F);
		// The no-argument Handler binds to the looper of the thread running onCreate, which is the
		// main thread, so the receiver's work is posted back there. The filter accepts both the
		// refresh and loader_error actions.
		refreshReceiver = new RefreshReceiver(new Handler());
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("ch.talnedor.wwmobile.task.refresh");
	    intentFilter.addAction("ch.talnedor.wwmobile.task.loader_error");
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    broadcastManager.registerReceiver(refreshReceiver, intentFilter);

	  	receiverRegistered = true;

		// The singleton is fetched before anything reads appState. refreshEnabled is forced off
		// here, so page selections made during setup skip their reload calls, which all check this
		// flag.
		appState = AppState.getInstance(this);
		AppState.refreshEnabled = false;
		AppState.mainActivity = this;
		// The layout must be set before the pager lookup below. setDisplayOptions replaces all
		// display flags, so the action bar shows only the custom view.
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_main);

		// Asks for microphone access when it is not yet granted. Request code 1 identifies the
		// answer in the permission result callback, and onCreate continues without waiting for the
		// user.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO },
					1);
		}
		if (AppState.warningShown.equals("1") == false) {
			AppState.warningShown = "1";
		}

		mSectionsPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		// Pager setup is skipped entirely when the layout has no pager view; the later tab restore
		// also checks for null.
		if (mViewPager != null) {
			mViewPager = (ViewPager) findViewById(R.id.pager);
			// With seven pages, a limit of 6 keeps every page alive on both sides of the current
			// one, so no page fragment is destroyed while swiping.
			mViewPager.setOffscreenPageLimit(6);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float f, int j) {}
				@Override
				public void onPageScrollStateChanged(int i) {}
				@Override
				public void onPageSelected(int i) {
					// Closes the soft keyboard of whichever view has focus, so it does not stay
					// open over the new page.
					final View current = getCurrentFocus();
					if (current != null) {
						InputMethodManager in = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(current.getWindowToken(),
								0);
					}

					TextView titleText = (TextView) main.this
							.findViewById(R.id.toolbar_title);
					// Each case sets the title and gives exactly one of the six buttons an image
					// different from the one the other cases assign it, which marks the active
					// tab. Page 6 leaves all six at their common images.
					switch (i) {
						case 0:
							// Each case first stores the page as lastTab and calls saveUiSettings,
							// so the next onCreate can restore it.
							AppState.lastTab = 0;
							AppState.saveUiSettings();
							((ImageButton) main.this
									.findViewById(R.id.tab_button_dialer))
											.setImageResource(
													R.drawable.tab_dialer_active);
							titleText.setText(getString(R.string.title_dialer));
							((ImageButton) main.this
									.findViewById(R.id.tab_button_contacts))
											.setImageResource(
													R.drawable.tab_contacts);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_history))
											.setImageResource(
													R.drawable.tab_history);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_status))
											.setImageResource(
													R.drawable.tab_status);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_override))
											.setImageResource(
													R.drawable.tab_override);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_diversions))
											.setImageResource(
													R.drawable.tab_diversions);
							// Pages 0 and 1 both refresh token info, and only once
							// refreshEnabled is true.
							if (AppState.refreshEnabled) {
								refreshTokenInfo();
							}
							break;
						case 1:
							AppState.lastTab = 1;
							AppState.saveUiSettings();
							titleText.setText(getString(R.string.title_contacts));
							((ImageButton) main.this
									.findViewById(R.id.tab_button_dialer))
											.setImageResource(
													R.drawable.tab_dialer);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_contacts))
											.setImageResource(
													R.drawable.tab_contacts_active);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_history))
											.setImageResource(
													R.drawable.tab_history);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_status))
											.setImageResource(
													R.drawable.tab_status);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_override))
											.setImageResource(
													R.drawable.tab_override);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_diversions))
											.setImageResource(
													R.drawable.tab_diversions);
							if (AppState.refreshEnabled) {
								refreshTokenInfo();
							}
							break;
						case 2:
							AppState.lastTab = 2;
							AppState.saveUiSettings();
							titleText.setText(getString(R.string.title_history));
							((ImageButton) main.this
									.findViewById(R.id.tab_button_dialer))
											.setImageResource(
													R.drawable.tab_dialer);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_contacts))
											.setImageResource(
													R.drawable.tab_contacts);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_history))
											.setImageResource(
													R.drawable.tab_history_active);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_status))
											.setImageResource(
													R.drawable.tab_status);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_override))
											.setImageResource(
													R.drawable.tab_override);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_diversions))
											.setImageResource(
													R.drawable.tab_diversions);
							// Pages 2 to 5 each reload their own data (call log, presence,
							// override controls, diversions) under the same refreshEnabled
							// guard.
							if (AppState.refreshEnabled) {
								loadCallLog(false);
							}
							break;
						case 3:
							AppState.lastTab = 3;
							AppState.saveUiSettings();
							titleText.setText(getString(R.string.title_status));
							((ImageButton) main.this
									.findViewById(R.id.tab_button_dialer))
											.setImageResource(
													R.drawable.tab_dialer);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_contacts))
											.setImageResource(
													R.drawable.tab_contacts);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_history))
											.setImageResource(
													R.drawable.tab_history);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_status))
											.setImageResource(
													R.drawable.tab_status_active);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_override))
											.setImageResource(
													R.drawable.tab_override);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_diversions))
											.setImageResource(
													R.drawable.tab_diversions);
							if (AppState.refreshEnabled) {
								loadPresence(false);
							}
							break;
						case 4:
							AppState.lastTab = 4;
							AppState.saveUiSettings();
							titleText.setText(getString(R.string.title_override));
							((ImageButton) main.this
									.findViewById(R.id.tab_button_dialer))
											.setImageResource(
													R.drawable.tab_dialer);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_contacts))
											.setImageResource(
													R.drawable.tab_contacts);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_history))
											.setImageResource(
													R.drawable.tab_history);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_status))
											.setImageResource(
													R.drawable.tab_status);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_override))
											.setImageResource(
													R.drawable.tab_override_active);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_diversions))
											.setImageResource(
													R.drawable.tab_diversions);
							if (AppState.refreshEnabled) {
								loadOverrideControls(false);
							}
							break;
						case 5:
							AppState.lastTab = 5;
							AppState.saveUiSettings();
							titleText.setText(getString(R.string.title_diversions));
							((ImageButton) main.this
									.findViewById(R.id.tab_button_dialer))
											.setImageResource(
													R.drawable.tab_dialer);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_contacts))
											.setImageResource(
													R.drawable.tab_contacts);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_history))
											.setImageResource(
													R.drawable.tab_history);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_status))
											.setImageResource(
													R.drawable.tab_status);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_override))
											.setImageResource(
													R.drawable.tab_override);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_diversions))
											.setImageResource(
													R.drawable.tab_diversions_active);
							if (AppState.refreshEnabled) {
								loadDiversions(false);
							}
							break;
						case 6:
							AppState.lastTab = 6;
							AppState.saveUiSettings();
							((ImageButton) main.this
									.findViewById(R.id.tab_button_dialer))
											.setImageResource(
													R.drawable.tab_dialer);
							titleText.setText(getString(R.string.title_settings));
							((ImageButton) main.this
									.findViewById(R.id.tab_button_contacts))
											.setImageResource(
													R.drawable.tab_contacts);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_history))
											.setImageResource(
													R.drawable.tab_history);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_status))
											.setImageResource(
													R.drawable.tab_status);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_override))
											.setImageResource(
													R.drawable.tab_override);
							((ImageButton) main.this
									.findViewById(R.id.tab_button_diversions))
											.setImageResource(
													R.drawable.tab_diversions);
							// Page 6 calls setupSwitches without checking refreshEnabled, so it
							// runs even during startup.
							setupSwitches();
							break;
					}
				}
			});
		}

		// One instance per page, stored in the fields that getItem reads.
		dialpadFragment = DialpadFragment.newInstance();
		contactsFragment = ContactsFragment.newInstance();
		historyFragment = HistoryFragment.newInstance(1);
		diversionsFragment = CallsFragment.newInstance();
		overrideFragment = ContactsFragment2.newInstance();
		settingsFragment = AboutFragment.newInstance();
		presenceFragment = ListFragment.newInstance();

		// Everything in this block, including the nested creation of the other adapters, runs only
		// on a pass that finds callHistoryAdapter null; adapters already stored in appState are
		// reused.
		if (appState.callHistoryAdapter == null) {
			// The adapter is given appState.allCalls as its list, and getView also indexes that
			// same list directly, so rows stay in step while the field refers to the same list.
			appState.callHistoryAdapter = new ArrayAdapter<ContactInfo>(this, R.layout.row_history, R.id.history_name, appState.allCalls) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Computed on the first row drawn and then cached: 4 dp converted to pixels,
					// which is 8 at density 2.0. Because the field is static, later adapter
					// instances reuse the value.
					if (extraLineHeight == 0) {
						extraLineHeight = Math.round(
								TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										4,
										getResources()
												.getDisplayMetrics()));
					}
					View view = super.getView(position, convertView, parent);
					TextView name = view.findViewById(R.id.history_name);
					TextView number = view.findViewById(R.id.history_number);
					TextView date = view.findViewById(R.id.history_date);
					TextView newInfo = view.findViewById(R.id.history_new);
					int blackColor = ContextCompat.getColor(
							parent.getContext(),
							R.color.textBlack);
					int greyColor = ContextCompat.getColor(
							parent.getContext(),
							R.color.textGrey);

					// Positions past the end of allCalls return the inflated row unfilled instead
					// of throwing.
					if (position > appState.allCalls.size() - 1) {
						return view;
					}

					String nm = appState.allCalls.get(position).getPartnerName();
					Spannable sb = new SpannableString(nm);
					sb.setSpan(new ForegroundColorSpan(blackColor), 0,
							nm.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					name.setText(sb);

					// When the entry's hasNote() is true, the label gets height line height plus
					// extraLineHeight, e.g. 40 + 8 = 48 px. Otherwise it is emptied, hidden and
					// given height 0 so the row collapses. Both branches set text, visibility and
					// height because convertView rows are recycled.
					if (appState.allCalls.get(position).hasNote()==true) {
						String nw = getString(R.string.history_new);
						Spannable newSpannable = new SpannableString(nw);
						newSpannable.setSpan(new ForegroundColorSpan(blackColor), 0, nw.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						newInfo.setText(newSpannable);
						newInfo.setVisibility(View.VISIBLE);
						newInfo.setHeight(newInfo.getLineHeight()+extraLineHeight);
					}
					else {
						newInfo.setText("");
						newInfo.setVisibility(View.INVISIBLE);
						newInfo.setHeight(0);
					}

					String num = appState.allCalls.get(position).getDialNumber();
					Spannable spb = new SpannableString(num);
					spb.setSpan(new ForegroundColorSpan(greyColor), 0,
							num.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					number.setText(spb);
					String info = appState.allCalls.get(position)
							.getLabel();
					Spannable spc = new SpannableString(info);
					spc.setSpan(new ForegroundColorSpan(blackColor), 0,
							info.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					// When the marker string occurs in info, everything from its first occurrence
					// to the end gets the sans-serif typeface. A marker at index 12 in a
					// 20-character string restyles characters 12 to 19.
					int n = info.indexOf(wwmobile.getInstance().getString(R.string.history_note_marker));
					if (n>-1) {
						spc.setSpan(new TypefaceSpan("sans-serif"), n, info.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
					date.setText(spc);

					boolean showArrow = false;

					// Only the row at markedHistoryRow shows its date, and showArrow is set for
					// that row only when callListMode is not 0.
					if (position == markedHistoryRow) {
						if (AppState.callListMode != 0) {
							showArrow = true;
						}
						date.setVisibility(View.VISIBLE);
					} else {
						date.setVisibility(View.GONE);
					}

					ImageView type = (ImageView) view
							.findViewById(R.id.history_type);
					// The icon is chosen by getType(): 10, 11, 12 and 13 each pick an image, and any
					// other value reuses the image for 12.
					switch (appState.allCalls.get(position)
							.getType()) {
					case 10:
						type.setImageResource(R.drawable.calltype_incoming);
						break;
					case 11:
						type.setImageResource(
								R.drawable.calltype_outgoing);
						break;
					case 12:
						type.setImageResource(
								R.drawable.calltype_missed);
						break;
					case 13:
						type.setImageResource(
								R.drawable.calltype_forwarded);
						break;
					default:
						type.setImageResource(
								R.drawable.calltype_missed);
						break;
					}

					// In callListMode 0, every row shows the arrow view with whatever image it
					// already has. In other modes, only the markedHistoryRow row shows it with
					// a fixed image; other rows hide it but keep its space.
					ImageView expandArrow = view.findViewById(R.id.history_arrow);
					if (expandArrow != null) {
						if (AppState.callListMode != 0) {
							if (showArrow) {
								expandArrow.setImageResource(R.drawable.expand_arrow);
								expandArrow.setVisibility(View.VISIBLE);
							} else {
								expandArrow.setVisibility(View.INVISIBLE);
							}
						} else {
							expandArrow.setVisibility(View.VISIBLE);
						}
					}
					return view;
				}
			};
			// buddyAdapter is created here when missing because the groupSpinnerReady block below
			// calls methods on it.
			if (appState.buddyAdapter == null) {
				createContactAdapter(this);
			}
			if (appState.dialpadSearchAdapter == null) {
				setContactAdapter(this);
			}
			if (appState.identityAdapter == null) {
				// An empty identityNumbers list gets one default Account2, so the spinner built from
				// it always has an entry. That entry gets c(true) and d set to a string resource.
				if (AppState.identityNumbers.size() ==0) {
					Account2 defaultAccount = new Account2();
					defaultAccount.setActive(true);
					defaultAccount.setNumber(wwmobile.getInstance().getString(R.string.identity_default));
					AppState.identityNumbers.add(defaultAccount);
				}
				// One layout draws the closed spinner, and setDropDownViewResource supplies the
				// layout for the open list.
				appState.identityAdapter = new ArrayAdapter<Account2>(
						this, R.layout.identity_item, AppState.identityNumbers);
				appState.identityAdapter
						.setDropDownViewResource(R.layout.identity_dropdown_item);
			}
			// Change notifications are paused while loadBuddies and setupBuddyGroupSpinner modify
			// the data, then a single notifyDataSetChanged redraws once instead of after every
			// change.
			if (groupSpinnerReady == false) {
				appState.buddyAdapter.setNotifyOnChange(false);
				appState.loadBuddies();
				setupBuddyGroupSpinner(this);
				appState.buddyAdapter.setNotifyOnChange(true);
				appState.buddyAdapter.notifyDataSetChanged();
			}
			// Rows show the number from getNumber() in grey, replaced by a fixed string when it equals
			// AppState.sipUser and otherwise passed through formatPhoneNumber. The getDescription() value goes
			// in black in the second text view.
			if (appState.diversionAdapter == null) {
				appState.diversionAdapter = new ArrayAdapter<DiversionEntry>(this,
						R.layout.row_diversion, R.id.diversion_number, appState.diversions) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(R.id.diversion_number);
						TextView number = (TextView) view
								.findViewById(R.id.diversion_text);
						if (position > appState.diversions.size() - 1) {
							return view;
						}

						String nm;
						String num = appState.diversions.get(position)
								.getNumber();
						String description = appState.diversions.get(position)
								.getDescription();
						if (num.equals(AppState.sipUser)) {
							nm = main.this.getString(R.string.diversion_own_number);
						} else {
							nm = AppState.formatPhoneNumber(num);
						}

						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								R.color.textGrey);
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new ForegroundColorSpan(greyColor), 0,
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						name.setText(spb);

						int blackColor = ContextCompat.getColor(
								parent.getContext(),
								R.color.textBlack);
						Spannable spc = new SpannableString(description);
						spc.setSpan(new ForegroundColorSpan(blackColor), 0,
								description.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						number.setText(spc);
						return view;
					}
				};
			}
			if (appState.overrideAdapter == null) {
				// Rows list overrideControls: getName() as grey text, plus an icon chosen by getState(), where 0,
				// 1 and 2 pick images and any other value falls back to the image for 0.
				appState.overrideAdapter = new ArrayAdapter<LegendItem>(this,
						R.layout.row_override, R.id.override_name, appState.overrideControls) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(R.id.override_name);
						ImageView icon = (ImageView) view
								.findViewById(R.id.override_icon);
						if (position > appState.overrideControls.size() - 1) {
							return view;
						}

						String nm = appState.overrideControls.get(position)
								.getName();
						int state = appState.overrideControls.get(position)
								.getState();

						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								R.color.textGrey);
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new ForegroundColorSpan(greyColor), 0,
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						name.setText(spb);

						switch (state){
						case 0:
							icon.setImageResource(R.drawable.override_off);
							break;
						case 1:
							icon.setImageResource(
									R.drawable.override_on);
							break;
						case 2:
							icon.setImageResource(R.drawable.override_other);
							break;
						default:
							icon.setImageResource(R.drawable.override_off);
							break;
						}
						return view;
					}
				};
			}
			if (appState.contactSearchAdapter == null) {
				appState.contactSearchAdapter = new ArrayAdapter<Contact>(this,
						R.layout.row_contact, R.id.contact_row_name, appState.contactSearchResults) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(R.id.contact_row_name);
						TextView number = (TextView) view
								.findViewById(R.id.contact_row_number);
						ImageView light = (ImageView) view
								.findViewById(R.id.contact_row_light);
						if (position > appState.contactSearchResults.size() - 1) {
							return view;
						}

						// A getSource() of 0 picks one light image, and any other value picks the other.
						if (appState.contactSearchResults.get(position).getSource() == 0) {
							light.setImageResource(R.drawable.tab_status);
						} else {
							light.setImageResource(R.drawable.tab_contacts);
						}

						String prf = appState.contactSearchResults.get(position).getFirstname();
						String nam = appState.contactSearchResults.get(position).getSurname();
						String cp = appState.contactSearchResults.get(position).getCompany();
						String nm;
						String num;
						if (prf.equals("")) prf="";
						// Builds the display name from prefix and name joined by a space, or from
						// whichever one is non-empty. cp becomes the second line, or the name
						// itself when both are empty. Prefix X, name Y and cp 100 give name "X Y"
						// with number "100"; empty prefix and name with cp 100 give name "100" and
						// no number line.
						if (nam.equals("") == false) {
							if (prf.equals("")) {
								nm = nam;
							}
							else {
								nm = prf.concat(" " + nam);
							}
						}
						else {
							nm=prf;
						}
						if (cp.equals("") == false) {
							if (nm.equals("")) {
								nm = cp;
								num = "";
							}
							else {
								num = cp;
							}
						}
						else {
							num = "";
						}

						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								R.color.textGrey);
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new ForegroundColorSpan(greyColor), 0,
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						name.setText(spb);

						// An empty number makes the line GONE, so the row shrinks to the name
						// alone.
						if (num.equals("") == false) {
							int blackColor = ContextCompat.getColor(
									parent.getContext(),
									R.color.textBlack);
							Spannable spc = new SpannableString(num);
							spc.setSpan(new ForegroundColorSpan(blackColor), 0,
									num.length(),
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							number.setText(spc);
							number.setVisibility(View.VISIBLE);
						} else {
							number.setVisibility(View.GONE);
						}
						return view;
					}
				};
			}
			if (appState.detailAdapter == null) {
				appState.detailAdapter = new ArrayAdapter<DetailEntry>(this,
						R.layout.row_detail, R.id.detail_name, appState.detailEntries) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(R.id.detail_name);
						TextView extra = (TextView) view
								.findViewById(R.id.detail_number);
						String nm;
						// Position 0 is a header row: it shows getName() in the name view, hides the
						// extra view and returns before the bounds check.
						if (position == 0) {
							name.setVisibility(View.VISIBLE);
							name.setText(appState.detailEntries.get(
									position).getName());
							extra.setVisibility(View.GONE);
							return view;
						}
						// Every other row hides the name view and shows the extra view. Both
						// visibilities are set each time because rows are recycled.
						name.setVisibility(View.GONE);
						extra.setVisibility(View.VISIBLE);

						if (position > appState.detailEntries.size() - 1) {
							return view;
						}
						// getType() selects the format string: 1 and 2 each pick one, and any other
						// value picks a third. Each receives the line separator followed by the
						// formatted getNumber() as its argument.
						int type = appState.detailEntries.get(position)
								.getType();
						if (type == 1) {
							nm = main.this
									.getString(R.string.detail_home,
											System.getProperty("line.separator") + AppState.formatPhoneNumber(  appState.detailEntries
													.get(position).getNumber()));
						} else if (type == 2) {
							nm = main.this
									.getString(R.string.detail_mobile,
											System.getProperty("line.separator") + AppState.formatPhoneNumber( appState.detailEntries
													.get(position).getNumber()));
						} else {
							nm = main.this
									.getString(R.string.detail_work,
											System.getProperty("line.separator") + AppState.formatPhoneNumber( appState.detailEntries
													.get(position).getNumber()));
						}

						int blackColor = ContextCompat.getColor(
								parent.getContext(),
								R.color.textBlack);
						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								R.color.textGrey);
						// The text is split at the first line separator: the part before it is
						// drawn at 0.8 size in black, and the separator onward in grey. With a
						// 10-character label, the spans cover 0 to 10 and 10 to the end. This
						// relies on nm containing the separator.
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new RelativeSizeSpan(0.8f), 0,
								nm.indexOf(System.getProperty("line.separator")),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						spb.setSpan(new ForegroundColorSpan(blackColor), 0,
								nm.indexOf(System.getProperty("line.separator")),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						spb.setSpan(new ForegroundColorSpan(greyColor),
								nm.indexOf(System.getProperty("line.separator")),
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						extra.setText(spb);
						return view;
					}
				};
			}
		}

		// When scrollPosition is 0, onCreate takes the full startup path: it checks the stored
		// credentials, restores the saved tab, then handles the launch intent.
		if (appState.scrollPosition == 0 && AppState.warningShown.equals("1")) {
			// When not ready and host equals that literal, host, sipUser, ctNumber, pin and
			// sipPassword are all emptied.
			if (AppState.ready == false && AppState.host.equals("test-server.example")) {
				AppState.host = "";
				AppState.sipUser = "";
				AppState.ctNumber = "";
				AppState.pin = "";
				AppState.sipPassword = "";
			}
			AppState.loadUiSettings();
			final int lastTab = AppState.lastTab;
			// Only tabs 1 to 5 are restored, without animation. A lastTab of 6 or more leaves the
			// pager where it is, and 0 or below selects page 0 with the default smooth scroll.
			if (lastTab > 0) {
				if (lastTab < 6 && mViewPager != null) {
					mViewPager.setCurrentItem(lastTab, false);
				}
			} else {
				if (mViewPager != null) {
					mViewPager.setCurrentItem(0);

				}
			}
			final Intent i = getIntent();
			// ensureConfigured's second argument is the negation of handleCallIntent's result:
			// true gives (true, false), and false gives (true, true).
			boolean result=handleCallIntent(i);
			if (result) {
				ensureConfigured(true,false);
			}
			else {
				ensureConfigured(true,true);
			}
		}
		else if (AppState.warningShown.equals("1")) {
			AppState.refreshEnabled = true;
			AppState.settingsRequested = true;
			handleCallIntent(getIntent());
			Intent ii = new Intent("ch.talnedor.wwmobile.task.refresh");
			ii.putExtra("cat", "token_info");
			ii.putExtra("msg", "");
			try {
				LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(ii);
			} catch(Exception e) {}
		}

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.d("wwmobile", "Shared Prefs " + key);
				// Only the night_mode key acts. It reads the mode from the "_" file, falling back
				// to following the system, applies it as the default and recreates the activity so
				// the theme takes effect.
				if (key.equals("night_mode")) {
					final SharedPreferences prefs20 = main.this.getSharedPreferences("_", MODE_PRIVATE);
					AppCompatDelegate.setDefaultNightMode(prefs20.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
					main.this.recreate();
				}
			}
		};
		// Registered on the same "_" preferences file that the listener reads.
		SharedPreferences prefs = getSharedPreferences("_", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

		// Push registration and permission prompts run last, after either startup path.
		registerForPush();
		checkPermissionPrompts();
		Log.e("main", "onCreate done");
	}

    /**
     * Dispatches on two actions, refresh and loader_error, and within each on the "cat" extra;
     * senders must always supply "cat", because equals is called on it directly.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        private final Handler handler;

        RefreshReceiver(Handler handler) {
            this.handler = handler;
        }

        /**
         * The two action checks are separate ifs, not else-if, but an intent matches at most one
         * of them, so only one block runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Success path: each category refreshes the part of the screen its data feeds.
            if(intent.getAction().equals("ch.talnedor.wwmobile.task.refresh")) {
                String category = intent.getStringExtra("cat");
                if (category.equals("callhist3")) {
                    loadCallLog(false);
                } else if (category.equals("overwrite")) {

                    // Views are looked up from the current content view each time; the current
                    // layout may lack them, so every lookup is null-checked before use.
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    // Short date plus medium time in the device locale; the same string goes to
                    // the view and to AppState.
                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.textView_cont);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.cont_refresh));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                    // Stored so that a later mobile_data error can show this last good time again
                    // instead of the current time.
                    AppState.overrideControlRefreshTs = now;
                } else if (category.equals("buddy_groups")) {
                    // Rebuilds the buddy group spinner with this activity as context.
                    setupBuddyGroupSpinner(main.this);

                } else if (category.equals("callhist1")) {

                    // Only stamps the calls view and stops its spinner; unlike callhist2, nothing
                    // is saved to settings here.
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.header_text);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.hist_refresh));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                    AppState.callsRefreshTs = now;
                } else if (category.equals("callhist2")) {

                    // Same view updates as callhist1, but the new timestamp is also saved with
                    // saveSettings so it survives a restart.
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.header_text);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.hist_refresh));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                    AppState.callsRefreshTs = now;

                    AppState.saveSettings(main.this);

                } else if (category.equals("diversions")) {

                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.textView_dir);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    // The timestamp is stored before the spinner stops, and settings are saved
                    // last so the saved copy includes the new time.
                    AppState.diversionsRefreshTs = now;

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.dirs_refresh));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                    AppState.saveSettings(main.this);
                } else if (category.equals("buddy_states")) {

                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.textView);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    // Buddy timestamps are kept in memory only; this branch never calls
                    // saveSettings.
                    AppState.buddyRefreshTs = now;

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                } else if (category.equals("presence")) {

                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    // The status line shows AppState.presenceInfo when it is non-empty; otherwise
                    // the view is hidden and its height set to 0 so it takes no space.
                    TextView tv = (TextView) rootView.findViewById(R.id.login_statusview);
                    if (tv != null) {
                        if (AppState.presenceInfo != null && !AppState.presenceInfo.equals("")) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setHeight(tv.getLineHeight() + extraLineHeight);
                            tv.setText(AppState.presenceInfo);
                        } else {
                            tv.setVisibility(View.INVISIBLE);
                            tv.setHeight(0);
                        }
                    }

                    // Brings the presence spinner in line with AppState.presenceState without
                    // sending anything back to the server.
                    final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinnerState);
                    // More than 6 entries is required because the highest position used below is 6
                    // (presenceState 5 plus 1).
                    if(spinner != null && spinner.getAdapter().getCount() > 6) {
                        // Mapping from value to position: 0 goes to 0, 7 goes to 1, and -1..5 go
                        // to value+1; for example, presenceState 3 selects position 4. If the
                        // spinner already shows that position, the method returns and the existing
                        // listener stays attached.
                        if (AppState.presenceState == 0) {
                            if (spinner.getSelectedItemPosition() != 0) {
                                // The listener is detached before the programmatic selection so
                                // that this change does not look like a user choice and send a
                                // set_presence request.
                                spinner.setOnItemSelectedListener(null);
                                spinner.setSelection(0, false);
                            } else {
                                return;
                            }
                        } else if (AppState.presenceState == 7) {
                            if (spinner.getSelectedItemPosition() != 1) {
                                spinner.setOnItemSelectedListener(null);
                                spinner.setSelection(1, false);
                            } else {
                                return;
                            }
                        } else if (AppState.presenceState < 6 && AppState.presenceState > -2) {
                            if (spinner.getSelectedItemPosition() != (AppState.presenceState + 1)) {
                                spinner.setOnItemSelectedListener(null);
                                spinner.setSelection(AppState.presenceState + 1, false);
                            } else {
                                return;
                            }
                        } else {
                            // Values 6, below -1 or above 7 leave the spinner and its listener as
                            // they are.
                            return;
                        }
                        // A fresh listener is attached only after a selection change, so later
                        // user choices reach the server.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                                // Proceeds only while appState.presenceSpinnerTouched is true, and clears it
                                // before sending, so further selections are ignored until the flag
                                // is set again.
                                if (!appState.presenceSpinnerTouched) {
                                    return;
                                }
                                // A null view is skipped, so selections reported without a view
                                // send nothing.
                                if (view == null) {
                                    return;
                                }

                                appState.presenceSpinnerTouched = false;
                                int i = 0;
                                // Inverse of the mapping above: position 1 means 7, position p>1
                                // means p-1, and position 0 means 0; for example, position 4 sends
                                // state 3.
                                if (position == 1) {
                                    i = 7;
                                } else if (position > 0) {
                                    i = position - 1;
                                }
                                presenceState = i;
                                // When the comma-delimited searchQuery contains the volatiletime
                                // token, the user is first asked how long the new state is valid,
                                // and the request goes out from the OK button.
                                if (appState.serverFeatures.contains(",volatiletime,")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(main.this);
                                    builder.setTitle(R.string.title_valid_for);
                                    builder.setMessage(R.string.prompt_valid_for);

                                    final EditText input = new EditText(main.this);
                                    input.setInputType(InputType.TYPE_CLASS_TEXT );
                                    // The input starts at "0" and takes plain text, so
                                    // parseDuration must handle free-form input.
                                    input.setText("0");
                                    builder.setView(input);
                                    presenceState = i;
                                    builder.setCancelable(false);
                                    // Cancel sends no request, but the spinner keeps showing the
                                    // newly picked position.
                                    builder.setNegativeButton(getString(R.string.button_value_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A negative result from parseDuration marks invalid
                                            // input: only a message is shown and no request is
                                            // made.
                                            int validity = parseDuration(input.getText().toString());
                                            if (validity < 0) {
                                                final android.app.AlertDialog alertDialog = new AlertDialog.Builder(main.this).create();
                                                alertDialog.setMessage(getString(R.string.val_message_temp));
                                                alertDialog.setCancelable(true);
                                                alertDialog.show();
                                            } else {

                                                // Sends the stored presenceState plus the validity
                                                // as query parameters, using the SIP credentials
                                                // from AppState.
                                                DataLoader dl = new DataLoader(main.this, AppState.sipUser, AppState.sipPassword, appState, 0, 77);
                                                dl.execute("https://" + AppState.host + "/cti.php?function=set_presence&new_state=" + Integer.toString(presenceState) + "&validity=" + Integer.toString(validity));
                                            }
                                        }
                                    });
                                    builder.show();
                                } else {
                                    // Without the volatiletime token the mapped state is sent
                                    // straight away, with no validity parameter.
                                    DataLoader dl = new DataLoader(main.this, AppState.sipUser, AppState.sipPassword, appState, 0, 77);
                                    dl.execute("https://" + AppState.host + "/cti.php?function=set_presence&new_state=" + Integer.toString(i));
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {

                            }

                        });
                    }

                } else if (category.equals("voip_identity")) {
                    // lade identity spinner erneut, anzahl nummern neu
                    final Context ctx = main.this;
                    // The identity spinner is rebuilt only when more than one recent number
                    // exists; with one or none it is left untouched and settingsRequested keeps its value.
                    if (AppState.identityNumbers.size() > 1 && ctx != null) {
                        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_voip_identity);
                        // The shared identityAdapter is reattached, then the loop selects the entry
                        // whose number equals AppState.signallingNumber; each item must be an
                        // Account2, or the cast fails.
                        if (spinner != null && appState.identityAdapter != null) {
                            spinner.setAdapter(appState.identityAdapter);
                            int i;
                            for (i = 0; i < spinner.getAdapter().getCount(); ++i) {
                                if (((Account2) spinner.getAdapter().getItem(i)).getNumber().equals(AppState.signallingNumber)) {
                                    spinner.setSelection(i, false);
                                    break;
                                }
                            }
                            // no matching identity: fall back to the last entry
                            if (i >= spinner.getAdapter().getCount() && spinner.getAdapter().getCount() > 0) {
                                // With three entries and no match the loop ends with i equal to 3,
                                // so index 2 is selected; an empty adapter gets no selection.
                                spinner.setSelection(spinner.getAdapter().getCount() - 1, false);
                            }
                        }
                        // Cleared only after the identity spinner has been rebuilt in this branch.
                        AppState.settingsRequested = false;
                    }

                } else if (category.equals("contact_ts")) {
                    try {
                        // vergleiche: aktueller letzter sync-state <-> synchronisierter state   gruene farbe wenn ->> aktueller <<-  oder kein state
                        // gleich oder beide leer
                        final ImageButton settingsButton = ((ImageButton) getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.imageButtonSettings));
                        Log.d("wwmobile", "contact_ts: " + AppState.contactTimestamp + " synced: " + AppState.syncedContactTs);
                        // Example: contactTimestamp "A" with syncedContactTs "A" gives the green
                        // icon, "A" with "B" or null gives the plain icon, and an empty or null
                        // contactTimestamp always gives green.
                        if (AppState.contactTimestamp == null || AppState.contactTimestamp.equals("")) {
                            settingsButton.setImageResource(R.drawable.ic_menu_settings_green);
                        } else if (AppState.syncedContactTs == null || !AppState.syncedContactTs.equals(AppState.contactTimestamp)) {
                            settingsButton.setImageResource(R.drawable.ic_menu_settings);
                        } else {
                            settingsButton.setImageResource(R.drawable.ic_menu_settings_green);
                        }
                    } catch (Exception e) {
                        // A missing settings button (null from the lookup) ends up here, and the
                        // icon is left as it was.
                        Log.d("wwmobile", "contact_ts: exception");
                    }
                } else if (category.equals("token_info")) {
                    try {
                        // The token switch sits in the action bar's custom view; it becomes
                        // visible once token info has arrived.
                        final Switch mSwitch = (Switch) main.this.getSupportActionBar().getCustomView().findViewById(R.id.idSwToggle);
                        mSwitch.setVisibility(View.VISIBLE);
                        // Index 0 of the state table covers unchecked and index 1 covers checked,
                        // so the thumb is white in both states and the track is black when
                        // unchecked and white when checked.
                        int[][] thumbStates = new int[][] {
                                new int[] { -android.R.attr.state_checked },
                                new int[] {  android.R.attr.state_checked },
                        };

                        int[] thumbColors = new int[] {
                                Color.WHITE, Color.WHITE
                        };

                        int[] trackColors = new int[] {
                                Color.BLACK, Color.WHITE
                        };

                        // The tint lists are applied to the switch's current thumb and track
                        // drawables each time token_info arrives.
                        DrawableCompat.setTintList
                                (DrawableCompat.wrap
                                                (mSwitch.getThumbDrawable()),
                                        new ColorStateList(thumbStates, thumbColors));
                        DrawableCompat.setTintList
                                (DrawableCompat.wrap
                                                (mSwitch.getTrackDrawable()),
                                        new ColorStateList(thumbStates, trackColors));

                        // User toggle handler: recolours the toolbar and status bar, then reports
                        // the new state to the server as newstate 1 for checked or 0 for
                        // unchecked, together with AppState.uid and dev_type 0.
                        final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {

                                final ActionBar ab = main.this.getSupportActionBar();
                                if (ab != null) {
                                    Switch mSwitch = (Switch) ab.getCustomView().findViewById(R.id.idSwToggle);
                                    if (mSwitch != null) {

                                        int newServerState = 0;

                                        // toolbar-farbe setzen
                                        if (isChecked) {
                                            // Checked state: the toolbar gets the alternate active
                                            // colour and the status bar gets the active colour.
                                            int toolbarOn =  getResources().getColor(R.color.TabHeaderActiveAlternate);
                                            ab.setBackgroundDrawable(new ColorDrawable(toolbarOn));

                                            try {
                                                Window window = getWindow();
                                                if (window != null) {
                                                    // The status bar colour only takes effect once
                                                    // translucent status is cleared and system bar
                                                    // backgrounds are drawn, so both flags are set
                                                    // before setStatusBarColor.
                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                                    window.setStatusBarColor(ContextCompat.getColor(main.this, R.color.TabHeaderActive));
                                                }
                                            } catch (Exception e) {

                                            }

                                            newServerState = 1;
                                        } else {
                                            // Unchecked state: the toolbar and the status bar both
                                            // get the transparent alternate colour.
                                            int toolbarOff = ContextCompat.getColor(main.this, R.color.TabHeaderActiveAlternateTransparent);
                                            ab.setBackgroundDrawable(new ColorDrawable(toolbarOff));

                                            try {
                                                Window window = getWindow();
                                                if (window != null) {
                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                                    window.setStatusBarColor(ContextCompat.getColor(main.this, R.color.TabHeaderActiveAlternateTransparent));
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                        // Sent on every toggle, checked or not; the colours have
                                        // already changed locally before the server answers.
                                        new DataLoader(main.this, AppState.sipUser, AppState.sipPassword, appState, 0, 80).execute("https://" + AppState.host + "/cti.php?function=set_token_active&uid=" + AppState.uid + "&dev_type=0&newstate=" + Integer.toString(newServerState));
                                    }
                                }
                            }
                        };

                        // The listener is removed while the switch is synced to AppState.tokenValid,
                        // so setChecked here does not send set_token_active back to the server.
                        mSwitch.setOnCheckedChangeListener(null);
                        // tokenValid true means checked and false means unchecked; setChecked is
                        // called only when the switch differs.
                        if (AppState.tokenValid && !mSwitch.isChecked()) {
                            mSwitch.setChecked(true);
                        } else if (!AppState.tokenValid && mSwitch.isChecked()) {
                            mSwitch.setChecked(false);
                        }
                        // The colours are applied directly here because the listener is detached;
                        // the status bar is rewritten only when its colour differs from the
                        // target.
                        try {
                            // farbe in abhängigkeit vom toggle setzen
                            if (AppState.tokenValid) {
                                Window window = getWindow();
                                if (window != null) {
                                    if (window.getStatusBarColor() != ContextCompat.getColor(main.this, R.color.TabHeaderActive)) {
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                        window.setStatusBarColor(ContextCompat.getColor(main.this, R.color.TabHeaderActive));
                                    }
                                }
                                ActionBar ab = main.this.getSupportActionBar();
                                if (ab != null) {
                                    int toolbarOn = getResources().getColor(R.color.TabHeaderActiveAlternate);
                                    ab.setBackgroundDrawable(new ColorDrawable(toolbarOn));

                                }
                            } else {
                                Window window = getWindow();
                                if (window != null) {
                                    if (window.getStatusBarColor() != ContextCompat.getColor(main.this, R.color.TabHeaderActiveAlternateTransparent)) {
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                        window.setStatusBarColor(ContextCompat.getColor(main.this, R.color.TabHeaderActiveAlternateTransparent));
                                    }
                                }
                                ActionBar ab = main.this.getSupportActionBar();
                                if (ab != null) {
                                    int toolbarOff = ContextCompat.getColor(main.this, R.color.TabHeaderActiveAlternateTransparent);
                                    ab.setBackgroundDrawable(new ColorDrawable(toolbarOff));
                                }
                            }
                        } catch (Exception e) {

                        }

                        // Reattached last, so only user toggles from now on reach the server.
                        mSwitch.setOnCheckedChangeListener(listener);

                    } catch (Exception e) {
                    }
                }
            }
            // Failure path: stops the spinner of the affected view, then may show the error text
            // from the "msg" extra.
            if(intent.getAction().equals("ch.talnedor.wwmobile.task.loader_error")) {
                String category = intent.getStringExtra("cat");
                if(category.equals("note")) {
                    // A note load failure reopens the note dialog with true as its second
                    // argument.
                    showNoteDialog(main.this, true);
                } else
                if(category.equals("buddies")) {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    // Without this, a failed pull-to-refresh would keep spinning.
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("calls")) {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.hist_refresh));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("diversions")) {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.dirs_refresh));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("override_controls")) {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.cont_refresh));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("mobile_data")) {
                    // A mobile_data failure stops all four refresh spinners, since it can affect
                    // any of the views.
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.hist_refresh));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.dirs_refresh));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.cont_refresh));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    fullRefreshNeeded = 1;
                    {
                        final View rootView2 = rootView;

                        // Shows the stored last-success timestamps, not the current time, so each
                        // view still reports when its data was last fetched.
                        TextView tv = (TextView) rootView2.findViewById(R.id.header_text);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.callsRefreshTs));

                        tv = (TextView) rootView2.findViewById(R.id.textView_dir);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.diversionsRefreshTs));

                        tv = (TextView) rootView2.findViewById(R.id.textView_cont);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.overrideControlRefreshTs));

                        tv = (TextView) rootView2.findViewById(R.id.textView);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.buddyRefreshTs));
                    }

                    // Reloads the call history with false, then turns adapter notification back on
                    // and notifies once so the list redraws.
                    appState.loadCallHistory(false);
                    appState.callHistoryAdapter.setNotifyOnChange(true);
                    appState.callHistoryAdapter.notifyDataSetChanged();

                } else if(category.equals("contacts")) {
                    EditText editText = ((EditText) getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.et));
                    // The contact caches are cleared first, so the new search reads fresh data
                    // instead of cached results.
                    ContactLookup.clearCaches();
                    if (editText != null) {
                        appState.lastContactSearch = contactFilter;
                        String search = editText.getText().toString();
                        if(search != null) {
                            try {
                                ArrayList<Contact> l = ContactLookup.searchContacts(search, main.this, 0, null);
                                // Notifications are off while contactSearchResults is cleared and
                                // refilled, so the list is not redrawn for every contact added.
                                appState.contactSearchAdapter.setNotifyOnChange(false);
                                appState.contactSearchResults.clear();
                                for (int i = 0; i < l.size(); ++i) {
                                    appState.contactSearchResults.add(l.get(i));
                                }
                                appState.contactSearchAdapter.setNotifyOnChange(true);
                                appState.contactSearchAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                try {
                    // Runs for every loader_error, whatever the category; nothing is shown if the
                    // activity is finishing or the dialog is already visible, so messages that
                    // arrive meanwhile are lost.
                    if (!main.this.isFinishing() && (alertDialog == null || !alertDialog.isShowing())) {

                        String txt = intent.getStringExtra("msg");
                        if (txt != null && !txt.equals("")) {
                            // The dialog is built once and then reused: later errors only replace
                            // its message before show.
                            if (alertDialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(main.this);
                                alertDialog = builder.create();
                                alertDialog.setMessage(txt);

                                alertDialog.setCancelable(true);
                            } else {
                                alertDialog.setMessage(txt);
                            }

                            alertDialog.show();

                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // the account entries are added in onPrepareOptionsMenu
        MenuItem item = menu.getItem(0);
        SubMenu subMenu = item.getSubMenu();
        if (subMenu == null) {
            return true;
        }
        // When the first item has a submenu, it starts empty here; if there is none, the method
        // returns early with the menu as inflated.
        subMenu.clear();
        return true;
    }

    @Override
    protected void onDestroy()
    {
         Log.d("main","onDestroy");
         // The flag is cleared right after removal so onPause and onDestroy do not both try it.
         if (receiverRegistered) {
             LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
             lbm.unregisterReceiver(refreshReceiver);
             receiverRegistered=false;
         }
         getSharedPreferences("_", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(preferenceListener);
         super.onDestroy();
    }

    /**
     * These click handlers jump straight to a pager page without smooth scrolling; they do not
     * change AppState.lastTab or the toolbar title themselves.
     */
    public void onDialpadMenuClick(View v) { ViewPager vp = findViewById(R.id.pager); if (vp != null) vp.setCurrentItem(0,false);  }
    public void onDiversionMenuClick(View v) {ViewPager vp = findViewById(R.id.pager); if (vp != null) vp.setCurrentItem(5,false);  }
    public void onHistoryMenuClick(View v) { ViewPager vp = findViewById(R.id.pager); if (vp != null) vp.setCurrentItem(2,false);  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ViewPager vp = findViewById(R.id.pager);
            if (vp != null) {
                // currentPage is refreshed from the pager on every Back press, before the sub list
                // check.
                currentPage = vp.getCurrentItem();
                // Back on page 1 while a sub list is shown returns to the main list
                if (listMode == 1 && currentPage == 1) {
                    ListView lv = findViewById(R.id.list);
                    lv.setAdapter(appState.contactSearchAdapter);
                    listMode = 0;
                    appState.contactSearchAdapter.notifyDataSetChanged();
                    // Restores the position saved when the sub list was opened; returning true
                    // consumes Back so the activity is not finished.
                    lv.setSelection(savedListPosition);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets intents delivered to an already running activity be handled the same way.
        handleCallIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        final TextView t = findViewById(R.id.toolbar_title);
        final ViewPager vp = findViewById(R.id.pager);
        if (vp == null) return false;
        // Each tab item stores its page index in AppState.lastTab and persists it before moving
        // the pager, so the timer and focus handler pick the matching loader; override is page 4
        // and diversions page 5, the same values the refresh switches test.
        switch (item.getItemId()) {
            case R.id.menu_dialer:
                AppState.lastTab = 0;
                AppState.saveUiSettings();
                vp.setCurrentItem(0);
                t.setText(getString(R.string.tab_dialer));
                return true;

            case R.id.menu_contacts:
                AppState.lastTab = 1;
                AppState.saveUiSettings();
                vp.setCurrentItem(1);
                t.setText(getString(R.string.tab_contacts));
                return true;

            case R.id.menu_history:
                AppState.lastTab = 2;
                AppState.saveUiSettings();
                vp.setCurrentItem(2);
                t.setText(getString(R.string.tab_history));
                return true;

            case R.id.menu_status:
                AppState.lastTab = 3;
                AppState.saveUiSettings();
                vp.setCurrentItem(3);
                t.setText(getString(R.string.tab_status));
                return true;

            case R.id.menu_diversions:
                AppState.lastTab = 5;
                AppState.saveUiSettings();
                vp.setCurrentItem(5);
                t.setText(getString(R.string.menu_diversions));
                return true;

            case R.id.menu_override:
                AppState.lastTab = 4;
                AppState.saveUiSettings();
                vp.setCurrentItem(4);
                t.setText(getString(R.string.menu_override));
                return true;

            case R.id.menu_settings:
                AppState.lastTab = 6;
                AppState.saveUiSettings();
                vp.setCurrentItem(6);
                t.setText(getString(R.string.menu_settings));
                return true;

            case R.id.menu_greeting:
                String tt = getString(R.string.menu_greetings) + ":";
                // Prompts for a greeting name in a non-cancelable text dialog, so only its buttons
                // close it.
                AlertDialog.Builder email = new AlertDialog.Builder(this);
                email.setTitle(getString(R.string.menu_greetings));
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText("");
                email.setView(input);
                email.setCancelable(false);

                email.setPositiveButton(getString(R.string.lt_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String gn = input.getText().toString();
                        // An empty name skips the call setup but still reaches ensureConfigured
                        // below.
                        if (!gn.equals("")) {
                            if (ensureCallPermissionFor(AppState.mainActivity)) {
                                // Appends the encoded name to the code "*222" as a greetingname
                                // parameter; for the name "Away" the message is
                                // "*222&greetingname=Away".
                                AppState.numberToDial = Uri.encode("*222") + "&greetingname=" + Uri.encode(gn);
                                AppState.pendingNumber = "";
                                appState.dialNumber(AppState.numberToDial, AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, main.this);
                            }
                        }
                        // Runs after every OK press, whether or not a call target was set.
                        ensureConfigured(true, true);
                    }
                });
                email.setNegativeButton(getString(R.string.lt_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });
                AlertDialog dialog = email.show();
                return true;
            case R.id.menu_licenses:
                Intent intent = new Intent(this, LicenseActivity.class);
                // CLEAR_TOP reuses an existing LicenseActivity in the task by clearing the
                // activities above it instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same pattern as the other click handlers, here for page 4.
     */
    public void onOverrideMenuClick(View v) { ViewPager vp = findViewById(R.id.pager); if (vp != null) vp.setCurrentItem(4,false); }

    @Override
    protected void onPause()
    {
        if (receiverRegistered) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(refreshReceiver);
            receiverRegistered=false;
        }
        if (refreshTimer != null) {
            // A cancelled Timer cannot schedule again, so both fields are nulled and onResume
            // builds a fresh timer and task.
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTask = null;
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Nothing is built unless there is at least one recent number and the first menu item
            // has a submenu; otherwise the menu keeps its current entries.
            if (menu != null && AppState.identityNumbers.size() != 0) {
                if (menu.size() >= 1 && menu.getItem(0).hasSubMenu()) {
                    SubMenu subMenu = menu.getItem(0).getSubMenu();
                    menu.getItem(0).setVisible(true);
                    subMenu.clear();

                    boolean selected = false;

                    MenuItem item1 = null;
                    for (int n=0; n<AppState.identityNumbers.size();n++) {
                        // Each entry uses its list index as item id and the entry's getNumber() value as
                        // title; the click handler later matches spinner entries against that
                        // title.
                        item1 = subMenu.add(R.id.actionBarMenu,n,0, AppState.identityNumbers.get(n).getNumber());
                        item1.setCheckable(true);
                        if (AppState.signallingNumber != null) {
                            if (AppState.signallingNumber.equals(AppState.identityNumbers.get(n).getNumber())) {
                                item1.setChecked(true);
                                selected = true;
                                Log.d("wwmobile","item found");
                            }
                        }
                        // set listener
                        item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                wwmobile a = wwmobile.getInstance();
                                // The spinner is synced only when there is more than one number
                                // and the wwmobile instance exists; otherwise the click just
                                // checks the item.
                                if (AppState.identityNumbers.size()>1 && a != null) {
                                    Spinner identitySpinner = (Spinner) getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.spinner_voip_identity);
                                    if (identitySpinner != null && appState.identityAdapter != null) {
                                        identitySpinner.setAdapter(appState.identityAdapter);

                                        boolean found = false;
                                        for (int n=0; n<identitySpinner.getAdapter().getCount();n++) {
                                            // Compares each spinner entry's getNumber() with the clicked
                                            // item's title; the first match is selected without
                                            // animation, stored as signallingNumber and saved.
                                            if (((Account2) identitySpinner.getAdapter().getItem(n)).getNumber().equals(menuItem.toString())) {
                                                identitySpinner.setSelection(n, false);
                                                AppState.signallingNumber = menuItem.toString();
                                                AppState.saveSettings(a);
                                                found = true;
                                                break;
                                            }
                                        }
                                        // No matching entry: fall back to the last one
                                        if (!found && identitySpinner.getAdapter().getCount()>0) {
                                            // In this case an empty signallingNumber is stored and
                                            // saved.
                                            identitySpinner.setSelection(identitySpinner.getAdapter().getCount() - 1, false);
                                            AppState.signallingNumber = "";
                                            AppState.saveSettings(a);
                                        }

                                    }
                                }

                                menuItem.setChecked(true);
                                return true;
                            }
                        });
                    }
                    // Makes the group exclusive, so checking one entry unchecks the others.
                    subMenu.setGroupCheckable(R.id.actionBarMenu,true,true);

                    // Set the checked property only if nothing else was checked before
                    if (item1 != null && !selected) {
                        item1.setChecked(true);
                    }
                }
            }

        } catch (Exception e) {

        }


        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 1 retries the call to AppState.numberAwaitingPermission once permission is
            // granted; nothing happens if that message is empty.
            case 1: {
                // If request is cancelled, this array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!AppState.numberAwaitingPermission.equals("")) {
                        startVoipCall(AppState.numberAwaitingPermission);
                    }
                }
                break;
            }
            // Code 3 matches the camera request in scanQRCode, which is run again so the scanner
            // opens now that permission exists.
            case 3: {
                // If request is cancelled, this array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanQRCode(findViewById(R.id.toolbar_title));
                }
                break;
            }
            // Code 4 reacts only to refusal, showing a non-cancelable notice whose OK button just
            // closes it.
            case 4: {
                // If request is cancelled, this array is empty.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder a_builder = new AlertDialog.Builder(AppState.mainActivity);
                    a_builder.create();
                    a_builder.setMessage(getString(R.string.mustAllowPermissions));
                    a_builder.setCancelable(false);
                    a_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    a_builder.show();
                }
                break;
            }
            // Code 5 sends the push token once permission is granted.
            case 5: {
                // If request is cancelled, this array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendPushToken();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Registration for the refresh and loader_error actions is skipped while the flag shows
        // the receiver is already in place.
        if (!receiverRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("ch.talnedor.wwmobile.task.refresh");
            iFilter.addAction("ch.talnedor.wwmobile.task.loader_error");

            broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.registerReceiver(refreshReceiver, iFilter);
            receiverRegistered = true;
        }
        if (refreshTask == null) {
            // Periodically reloads the data of the current page while the window has focus
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, first after 15000 ms and then every 15000
                    // ms; it does nothing while the window lacks focus or recording is off, and
                    // passes false to every loader.
                    if (main.super.hasWindowFocus() && AppState.refreshEnabled) {
                        // lastTab picks the loader: 2 call log, 3 presence, 4 override controls, 5
                        // diversions, anything else token info, so tab 6 gets no timed refresh
                        // beyond token info.
                        int tab = AppState.lastTab;
                        switch (tab) {
                                case 2:
                                    loadCallLog(false);
                                    break;

                                case 3:
                                    loadPresence(false);
                                    break;

                                case 4:
                                    loadOverrideControls(false);
                                    break;

                                case 5:
                                    loadDiversions(false);
                                    break;

                                default:
                                    refreshTokenInfo();
                                    break;
                        }
                    }
                }
            };
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, 15000, 15000);
        }
        super.onResume();
        Log.d("main","onResume done");
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus the current tab is reloaded at once instead of waiting for the timer;
        // call log and presence get true here, and tab 6 rebuilds its switches.
        if (hasFocus && AppState.refreshEnabled) {
            int tab = AppState.lastTab;
            switch (tab) {
                case 2:
                    loadCallLog(true);
                    break;

                case 3:
                    loadPresence(true);
                    break;

                case 4:
                    loadOverrideControls(false);
                    break;

                case 5:
                    loadDiversions(false);
                    break;

                case 6:
                    setupSwitches();
                    break;

                default:
                    refreshTokenInfo();
                    break;

            }
        }
    }

    @Override
    public void recreate() {
        super.recreate();
    }

    public void scanQRCode(View view)
    {
        // Without camera permission it requests it with code 3 and stops;
        // onRequestPermissionsResult opens the scanner if the user grants it.
        if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    3);
        } else {
            Intent i = new Intent(this,QRScanActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity(i);
        }
    }
    public void startCall(View v) {
        View root  = v.getRootView();
        TextView dialString = (TextView) root.findViewById(R.id.editTextPhone1);
        // A non-empty dial string is dialled, then the field is cleared and the delete button
        // hidden.
        if (dialString != null && !dialString.getText().toString().isEmpty()) {
            try {
                dialNumber(dialString.getText().toString(), false, true, "");
                dialString.setText("");
                ImageButton dialDelete = (ImageButton) root.findViewById(R.id.backspace);
                if (dialDelete != null) { dialDelete.setVisibility(View.INVISIBLE);}
            } catch (Exception e) {

            }
        }
        else {
            try {
            if (dialString != null) {
                // An empty dial string is filled with the last dialled number
                wwmobile a = wwmobile.getInstance();
                SharedPreferences sharedPref = a.getSharedPreferences("_", Context.MODE_PRIVATE);
                String last = sharedPref.getString("last_dialled", "");
                dialString.append(last);
                dialString.requestFocus();
            }
            } catch (Exception e) {
            }
        }
    }

    public void refreshTokenInfo() {
        // Does nothing until AppState.synchronizeDone equals "1".
        if (!AppState.synchronizeDone.equals("1")) return;
        // Throttles to one request per 30 seconds: with tokenInfoUpdated 20000 ms ago nothing is
        // sent, with 31000 ms ago the token info is requested.
        if (System.currentTimeMillis() - AppState.tokenInfoUpdated > 30000) {
            DataLoader l = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState, 0, 81);
            l.execute("https://" + AppState.host + "/cti.php?function=get_token_info");
        }
    }

    public void refreshAllData(boolean first) {
            // Turns on refreshEnabled, which the timer task and focus handler require before any
            // refresh.
            AppState.refreshEnabled = true;
            String url = "";
            DateFormat tsFormat = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
            String till = tsFormat.format(new Date());
            Calendar cal = Calendar.getInstance();
            cal.setTime( new Date() );
            // from is 31 days before today; with 000000 and 235959 appended to the yyyyMMdd dates,
            // the window runs from the start of that day to the end of today.
            cal.add( Calendar.DATE, -31 );
            String from = tsFormat.format(cal.getTime());
            String host = AppState.host;
            url = "https://" + host + "/cti.php?function=get_mobile_data&want_pinfo=1&dts=0&fullpresence=1";
            url += "&ws=1&globdp_all=1";
            url += "&user=" + AppState.sipUser;
            url += "&from=" + from + "000000" + "&till=" + till + "235959&ts=" + AppState.callsTs + "&ts_uid=";

            // Two DataLoader requests go out one after the other to the same host with the SIP
            // credentials: one for the mobile data with the date window, one for presence info.
            DataLoader l1 = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState, 0, 5);
            l1.execute(url);
            DataLoader l2 = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState, 0, 79);
            l2.execute("https://" + host + "/cti.php?function=get_presence_info");
         }


    public void setContactAdapter(final Context ctx) {
        if (ctx ==null) return;

        // Adapter over appState.dialpadMatches that draws the name in gray and one chosen number in
        // blue; it is stored in appState.dialpadSearchAdapter and not attached to any view here.
        appState.dialpadSearchAdapter = new ArrayAdapter<Contact>(ctx, R.layout.list_item, R.id.itemName, appState.dialpadMatches) {
            @Override
            public View getView(int Position, View convertView, ViewGroup parent) {
                View row = super.getView(Position, convertView, parent);
                TextView text1 = (TextView) row.findViewById(R.id.itemName);
                // A position past the end of dialpadMatches keeps the row exactly as the base adapter
                // produced it.
                if (Position > appState.dialpadMatches.size() - 1) return row;
                String text = appState.dialpadMatches.get(Position).getName();
                int color = ContextCompat.getColor(parent.getContext(), R.color.wwGray900);
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); text1.setText(spannable);
                TextView text2 = (TextView) row.findViewById(R.id.itemNumber);
                // Prefer the number that contains appState.dialpadSearchKeys, otherwise the first one available
                String text3 = "";
                if (appState.dialpadMatches.get(Position).getHomeNumber() != null && appState.dialpadMatches.get(Position).getHomeNumber().length() > 0) text3 = appState.dialpadMatches.get(Position).getHomeNumber();
                // Number choice: getHomeNumber() first; getWorkNumber() replaces it when nothing is set yet, or when it
                // contains appState.dialpadSearchKeys and the current one does not; getMobileNumber() is tested the same way
                // last. With search keys "45", home "123", work "456" and mobile "459", work wins because "456" already
                // contains the search keys.
                if (appState.dialpadMatches.get(Position).getWorkNumber() != null && appState.dialpadMatches.get(Position).getWorkNumber().length() > 0 && ( text3.equals("") || (!text3.contains(appState.dialpadSearchKeys) && appState.dialpadMatches.get(Position).getWorkNumber().contains(appState.dialpadSearchKeys))) ) text3 = appState.dialpadMatches.get(Position).getWorkNumber();

                if (appState.dialpadMatches.get(Position).getMobileNumber() != null && appState.dialpadMatches.get(Position).getMobileNumber().length() > 0  && ( text3.equals("") || (!text3.contains(appState.dialpadSearchKeys) && appState.dialpadMatches.get(Position).getMobileNumber().contains(appState.dialpadSearchKeys))) ) text3 = appState.dialpadMatches.get(Position).getMobileNumber();
                if (text3.length() > 2) {
                    // A leading 00 followed by a non-zero digit becomes +, so "0012345" turns into
                    // "+12345"; "000…" and texts of two characters or fewer are left alone.
                    if(text3.charAt(0)=='0' && text3.charAt(1)=='0' && text3.charAt(2)!='0') {
                        text3 = "+" + text3.substring(2);
                    }
                    // Formatted with the CH region; if formatNumber returns null, the unformatted
                    // text is kept.
                    String text4 = PhoneNumberUtils.formatNumber(text3, "CH");
                    if (text4 != null) text3 = text4;
                }
                color = ContextCompat.getColor(parent.getContext(), R.color.wwBlue);
                spannable = new SpannableString(text3);
                spannable.setSpan(new ForegroundColorSpan(color), 0, text3.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); text2.setText(spannable);
                ImageView icon = row.findViewById(R.id.itemImage);
                ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
                // Width 0 keeps the image view in the row but gives it no visible width.
                layoutParams.width = 0;
                icon.requestLayout();
                return row;
            }
        };
    }
    static int state;
    static boolean firstStart = true;

    /**
     * A keypad screen: a number field fed by on-screen keys, a contact search list driven by that
     * field, backspace and call buttons, and a one-time shrink of the layout for short screens.
     */
    public static class DialpadFragment extends Fragment {

        private boolean layoutDone = false;

        /**
         * Treats a view as visible only when 0 < getY() <= the system display height in pixels;
         * getY is in the parent's coordinates. For example, Y 2100 on a 1920-pixel-tall display
         * gives false, and so does Y exactly 0. A null view gives false, while any exception gives
         * true, so the caller skips resizing.
         */
        public static boolean isOnScreen(View view) {
            if (view == null) return false;
            try {
                float viewY = view.getY();
                boolean isOnScreen = viewY <= view.getResources().getSystem().getDisplayMetrics().heightPixels && view.getY() > 0.f;
                return isOnScreen;
            } catch (Exception ex) {
                return true;
            }
        }

        public static DialpadFragment newInstance() {
            DialpadFragment fragment = new DialpadFragment();
            return fragment;
        }

        /**
         * Keeps the first two characters (the key symbol and the newline) at normal style and
         * draws the rest at 40% size. For example, "2\nABC" shows a full-size 2 above a small ABC.
         * s must have at least two characters, or setSpan throws IndexOutOfBoundsException.
         */
        private void setKeyLabel(Button btn, String s)
        {
            Spannable sb = new SpannableString(s);
            StyleSpan bStyle = new StyleSpan(Typeface.NORMAL);
            sb.setSpan(bStyle, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            RelativeSizeSpan smallSize = new RelativeSizeSpan(0.4f);
            sb.setSpan(smallSize, 2, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            btn.setText(sb);
        }

        /**
         * Compares Build.DEVICE with one literal device name. The result decides whether the
         * on-screen keys and keyboard button are hidden and whether the hardware call key is
         * hooked.
         */
        public boolean isSpecialDevice()
        {
            boolean isSpecial = Build.DEVICE.equals("CM17XA");
            return isSpecial;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.fragment_dialpad, container, false);

            // listen for layout changes, trigger resize if window is too large
            ViewTreeObserver vto = root.getViewTreeObserver();
            // The global layout listener fires on every layout pass, so the guards below limit the
            // work to the first pass where the root has a real height.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Ignore until root view already has a height
                    if (root.getHeight() == 0)
                        return;

                    // Called only once
                    if (layoutDone)
                        return;
                    // The flag is set before the visibility test, so the check and the shrink
                    // happen on at most one pass per fragment instance. If the field moves off
                    // screen in a later pass, nothing is adjusted.
                    layoutDone = true;

                    // check on first field
                    EditText tv = (EditText) root.findViewById(R.id.editTextPhone1);
                    Log.d("wwlayout", Integer.toString((int)tv.getY()));
                    boolean isOnScreen = isOnScreen(tv);
                    // When the number field is on screen, the inflated sizes are kept unchanged.
                    if (isOnScreen) return;

                    // resize button heights
                    TableLayout tl = (TableLayout)root.findViewById(R.id.keypad_table);
                    DisplayMetrics metr = getResources().getDisplayMetrics();
                    ViewGroup.LayoutParams lpTL = tl.getLayoutParams();
                    // Converts 70 dp to pixels and rounds down. For example, at density 2.0 this
                    // gives 140 px, and at 2.625 it gives 183.75, which becomes 183. The layout
                    // params object is changed in place.
                    lpTL.height = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metr));

                    // get text views and set smaller font size
                    TextView tv1 = root.findViewById(R.id.Button01); if (tv1 != null) tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // All twelve keys drop to 18 sp. Each lookup is null-checked, so a key missing
                    // from the layout is simply skipped.
                    TextView tv2 = root.findViewById(R.id.Button02); if (tv2 != null) tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv3 = root.findViewById(R.id.Button03); if (tv3 != null) tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv4 = root.findViewById(R.id.Button04); if (tv4 != null) tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv5 = root.findViewById(R.id.Button05); if (tv5 != null) tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv6 = root.findViewById(R.id.Button06); if (tv6 != null) tv6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv7 = root.findViewById(R.id.Button07); if (tv7 != null) tv7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv8 = root.findViewById(R.id.Button08); if (tv8 != null) tv8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv9 = root.findViewById(R.id.Button09); if (tv9 != null) tv9.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tva = root.findViewById(R.id.ButtonA);  if (tva != null) tva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv0 = root.findViewById(R.id.Button00); if (tv0 != null) tv0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tvb = root.findViewById(R.id.ButtonB);  if (tvb != null) tvb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // The voicemail label gets a smaller 12 sp, which it keeps beside the 18 sp
                    // keys.
                    TextView tvvm = root.findViewById(R.id.buttonVM); if (tvvm != null) tvvm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    ImageButton ib = (ImageButton)root.findViewById(R.id.backspace); if (ib != null) {
                        ViewGroup.LayoutParams lp = ib.getLayoutParams();
                        // Backspace becomes 50 dp tall, and the call button below is forced to a
                        // 30 by 30 dp square.
                        lp.height = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metr));
                    }
                    ImageButton icb = (ImageButton)root.findViewById(R.id.callButton); if (icb != null) {
                        ViewGroup.LayoutParams lp = icb.getLayoutParams();
                        lp.height = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metr));
                        lp.width = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metr));
                    }

                    // number field text size
                    TextView et = root.findViewById(R.id.editTextPhone1); if (et != null) et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

                }
            });
            // This looks up the same field again, outside the layout listener, to attach the input
            // handling that is needed from the start.
            EditText et = (EditText)root.findViewById(R.id.editTextPhone1);
            if (et != null) {
                // The first watcher reformats the text as a Swiss number while typing, and the
                // second reacts after each change. Text passed to the contact search may therefore
                // contain formatting characters.
                et.addTextChangedListener(new PhoneNumberFormattingTextWatcher("CH"));
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // show or hide backspace
                        ImageButton ib = (ImageButton)root.findViewById(R.id.backspace);
                        if (ib != null) {
                            if (s.length() > 0) {
                                ib.setVisibility(View.VISIBLE);
                                // look up matching contacts for the typed number
                                if (AppState.mainActivity != null) {
                                    // Searches with the whole current text and whatever getActivity()
                                    // returns; a null result leaves the cache empty.
                                    ArrayList resultsContact = AppState.mainActivity.findContacts(s.toString(), getActivity());
                                    ListView lv = (ListView) root.findViewById(R.id.content_search_list);
                                    if (lv != null && main.appState.dialpadSearchAdapter != null) {
                                        // Notifications are switched off while dialpadMatches is
                                        // cleared and refilled, then re-enabled. A single
                                        // notifyDataSetChanged then redraws the list once with the
                                        // new results.
                                        main.appState.dialpadSearchAdapter.setNotifyOnChange(false);
                                        // The search list is bound to dialpadSearchAdapter on every
                                        // non-empty change, which ties the list rows to dialpadMatches
                                        // positions used by the click handler.
                                        lv.setAdapter(main.appState.dialpadSearchAdapter);
                                        main.appState.dialpadMatches.clear();
                                        if (resultsContact != null)
                                        for (int i = 0 ; i < resultsContact.size(); i++)
                                            main.appState.dialpadMatches.add((Contact)resultsContact.get(i));
                                        main.appState.dialpadSearchAdapter.setNotifyOnChange(true);
                                        main.appState.dialpadSearchAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // INVISIBLE keeps the button's space, so the layout does not
                                // shift. Clearing the cache empties the search list when the field
                                // is emptied.
                                ib.setVisibility(View.INVISIBLE);
                                if (main.appState.dialpadSearchAdapter != null) {
                                    main.appState.dialpadSearchAdapter.setNotifyOnChange(false);
                                    main.appState.dialpadMatches.clear();
                                    main.appState.dialpadSearchAdapter.setNotifyOnChange(true);
                                    main.appState.dialpadSearchAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
                // disable system keyboard
                et.setShowSoftInputOnFocus(false);
            }

            if (isSpecialDevice()) {
                // The hardware call key is hooked only on the special device, where the on-screen
                // keys are hidden.
                et.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // start the call when the call key is released
                        if (!(keyCode == KeyEvent.KEYCODE_CALL &&
                                event.getAction() == KeyEvent.ACTION_UP)) return false;
                        // Only the release of the call key is consumed. Its key-down and every
                        // other key return false and keep their normal handling, such as typing
                        // into the field.
                        AppState.mainActivity.startCall(v);
                        return true;
                    }
                });
            }



            // contact search click handler
            ListView lv = (ListView)root.findViewById(R.id.content_search_list);

            // Clicking a search result dials the contact directly when exactly one number is set;
            // otherwise it opens a picker built from the contact's numbers.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Positions past the end of dialpadMatches are ignored; for example, with three
                    // cached contacts, pos 3 returns.
                    if (pos > main.appState.dialpadMatches.size()-1) return;
                    Contact contact = (Contact) main.appState.dialpadMatches.get(pos);
                    if (contact == null) return;

                    // Counts the non-empty numbers in the order home, work, mobile, so desnum ends
                    // as the last one found. With only a mobile number set, found is 1 and the
                    // stored, unformatted mobile number is dialed immediately.
                    String desnum = "";
                    int found = 0;
                    if (contact.getHomeNumber() != null && contact.getHomeNumber().length() > 0) {
                        found++;
                        desnum = contact.getHomeNumber();
                    }
                    if (contact.getWorkNumber() != null && contact.getWorkNumber().length() > 0) {
                        found++;
                        desnum = contact.getWorkNumber();
                    }
                    if (contact.getMobileNumber() != null && contact.getMobileNumber().length() > 0) {
                        found++;
                        desnum = contact.getMobileNumber();
                    }
                    if (found == 1) {
                        AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                        return;
                    }

                    // multiple numbers present, display selection menu
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Get the layout inflater
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    final View dv = inflater.inflate(R.layout.dialog_select_number, null);

                    // fill multi phone number dialog
                    TextView ct = (TextView)dv.findViewById(R.id.contact_name);
                    ct.setText(contact.getName());
                    TextView homeLabel = dv.findViewById(R.id.home_number_label);
                    TextView num1 = (TextView)dv.findViewById(R.id.home_number);
                    if (contact.getHomeNumber() != null && contact.getHomeNumber().length() >= 1) {
                        if (contact.getHomeNumber().length() < 5)
                            homeLabel.setText(getString(R.string.home_number));
                        else
                            homeLabel.setText(getString(R.string.home_numbers));
                        String num1s = contact.getHomeNumber();
                        // Numbers of three or more characters that start with "00" followed by a
                        // non-zero digit get the "00" replaced by "+". For example,
                        // "0041441234567" becomes "+41441234567" before formatting, while "000…"
                        // is left alone.
                        if (num1s.length() > 2) {
                            if (num1s.charAt(0) == '0' && num1s.charAt(1) == '0' && num1s.charAt(2) != '0')
                                num1s = "+" + num1s.substring(2);
                            String formatted1 = PhoneNumberUtils.formatNumber(num1s, "CH");
                            // formatNumber with region "CH" may return null, in which case the
                            // rewritten but unformatted text is kept.
                            if (formatted1 != null) num1s = formatted1;
                        }
                        num1.setText(num1s);
                        // A tap dials the text as displayed, so the formatted form with "+" and
                        // separators is passed to dialNumber, not the stored value.
                        num1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView)v;
                                String desnum = tv.getText().toString();
                                AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                                return;
                            }
                        });
                    } else {
                        homeLabel.setVisibility(View.GONE);
                        num1.setVisibility(View.GONE);
                    }
                    TextView workLabel = dv.findViewById(R.id.work_number_label);
                    TextView num2 = (TextView)dv.findViewById(R.id.work_number);
                    // The work and mobile rows repeat the home row's rules: the row is hidden when
                    // empty, the "00" prefix is rewritten, the number is formatted for CH, and a
                    // tap dials the displayed text.
                    if (contact.getWorkNumber() != null && contact.getWorkNumber().length() >= 1) {
                        workLabel.setText(getString(R.string.work_number));
                        String num2s = contact.getWorkNumber();
                        if (num2s.length() > 2) {
                            if (num2s.charAt(0) == '0' && num2s.charAt(1) == '0' && num2s.charAt(2) != '0')
                                num2s = "+" + num2s.substring(2);
                            String formatted2 = PhoneNumberUtils.formatNumber(num2s,"CH");
                            if (formatted2 != null) num2s = formatted2;
                        }
                        num2.setText(num2s);
                        num2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView)v;
                                String desnum = tv.getText().toString();
                                AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                                return;
                            }
                        });
                    } else {
                        workLabel.setVisibility(View.GONE);
                        num2.setVisibility(View.GONE);
                    }
                    TextView mobileLabel = dv.findViewById(R.id.mobile_number_label);
                    TextView num3 = (TextView)dv.findViewById(R.id.mobile_number);
                    if (contact.getMobileNumber() != null && contact.getMobileNumber().length() >= 1) {
                        mobileLabel.setText(getString(R.string.mobile_number));
                        String num3s = contact.getMobileNumber();

                        if (num3s.length() > 2) {
                            if (num3s.charAt(0) == '0' && num3s.charAt(1) == '0' && num3s.charAt(2) != '0')
                                num3s = "+" + num3s.substring(2);
                            String formatted3 = PhoneNumberUtils.formatNumber(num3s,"CH");
                            if (formatted3 != null) num3s = formatted3;
                        }
                        num3.setText(num3s);
                        num3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView)v;
                                String desnum = tv.getText().toString();
                                AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                                return;
                            }
                        });
                    } else {
                        mobileLabel.setVisibility(View.GONE);
                        num3.setVisibility(View.GONE);
                    }

                    builder.setView(dv);
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activeDialog = null;
                            return;
                        }
                    });
                    // Create the AlertDialog object
                    AlertDialog dialog = builder.create();

                    // The dialog cannot be cancelled, so the back key and outside touches leave it
                    // open; in this code only Cancel closes it and clears activeDialog.
                    dialog.setCancelable(false);

                    // register dialog as the active one
                    activeDialog = dialog;

                    dialog.show();
                }
            });

            Button b = (Button)root.findViewById(R.id.Button00);
            // A long press on the zero key enters "+", which the key's small secondary label
            // advertises.
            b.setOnLongClickListener(new View.OnLongClickListener(){
                public boolean onLongClick(View v){
                    // The tag is cast to String and must equal "0"; any other tag falls back to
                    // normal long-press handling.
                    if (!((String)v.getTag()).equals("0")) return false;
                    View rv = v.getRootView();
                    TextView tv = (TextView) rv.findViewById(R.id.editTextPhone1);
                    String number = tv.getText().toString();
                    // "+" is allowed only as the first character, so a long press on a non-empty
                    // field is not consumed.
                    if (number.length() > 0)
                        return false;
                    // Appending runs both text watchers, so formatting and the contact search
                    // happen as for a typed digit.
                    tv.append("+");
                    ImageButton ib = (ImageButton) rv.findViewById(R.id.backspace);
                    if (ib != null) ib.setVisibility(View.VISIBLE);
                    // Returning true consumes the long press, so it is not handled as an ordinary
                    // press as well.
                    return true;}});

            ImageButton imageButton = (ImageButton)root.findViewById(R.id.backspace);
            // RepeatTouchListener is given the two numbers and a click handler. Each time that
            // handler runs, it forwards to onBackspace, but only while AppState.mainActivity is
            // set.
            RepeatTouchListener repeatTouchListener = new RepeatTouchListener(400, 100, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (AppState.mainActivity !=  null) {
                        AppState.mainActivity.onBackspace(v);
                    }
                }
            });
            imageButton.setOnTouchListener(repeatTouchListener);

            // Read once here and used for all the key setup below.
            boolean isSpecialDevice = isSpecialDevice();

            // Every key gets a two-line label even when it is hidden. Keys without letters use a
            // blank second line, such as "1\n ", so the label still has the two characters
            // setKeyLabel styles separately.
            Button btn = (Button)root.findViewById(R.id.Button01);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"1\n ");
            }
            btn = (Button)root.findViewById(R.id.Button02);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"2\nABC");
            }
            btn = (Button)root.findViewById(R.id.Button03);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"3\nDEF");
            }
            btn = (Button)root.findViewById(R.id.Button04);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"4\nGHI");
            }
            btn = (Button)root.findViewById(R.id.Button05);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"5\nJKL");
            }
            btn = (Button)root.findViewById(R.id.Button06);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"6\nMNO");
            }
            btn = (Button)root.findViewById(R.id.Button07);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"7\nPQRS");
            }
            btn = (Button)root.findViewById(R.id.Button08);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"8\nTUV");
            }
            btn = (Button)root.findViewById(R.id.Button09);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"9\nWXYZ");
            }
            btn = (Button)root.findViewById(R.id.ButtonA);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"*\n ");
            }
            btn = (Button)root.findViewById(R.id.Button00);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"0\n+");
            }
            btn = (Button)root.findViewById(R.id.ButtonB);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"#\n ");
            }
            ImageButton callButton = (ImageButton)root.findViewById(R.id.callButton);
            // The call button always hands off to startCall2 with 0 and the result of getActivity(); the
            // number itself is not read here.
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.mainActivity.startCall2(0, getActivity());
                }
            });


            // On the special device the keyboard button is hidden too, leaving only the number
            // field, search list, backspace and call button on screen.
            if (isSpecialDevice) {
                ImageButton kb = (ImageButton)root.findViewById(R.id.keyboardButton);
                if (kb != null) kb.setVisibility(View.GONE);
            }

            // The listeners registered above capture root, so they look up views in the fragment's
            // own tree. The zero key's long-press handler instead searches from the window's root
            // view.
            return root;
        }
    }


    /**
     * Neither assigned nor read anywhere.
     */
    public static int callState;
    private Fragment nextFragment;

    /**
     * Contacts tab UI; every listener reads and writes the outer class's static state and appState
     * instead of fields of its own.
     */
    public static class ContactsFragment extends Fragment {

        ImageButton actionButton;
        EditText searchBox;

        public static ContactsFragment newInstance() {
            return new ContactsFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            View root = inflater.inflate(R.layout.f3, container, false);

            ListView list = root.findViewById(R.id.list);
            // Restores whichever list was showing when the view was last destroyed, since listMode
            // outlives the view.
            if (listMode == 0) {
                list.setAdapter(appState.contactSearchAdapter);
            } else {
                list.setAdapter(appState.detailAdapter);
            }

            searchBox = root.findViewById(R.id.et);
            // Restores the search text kept in appState, so the box matches the results already in
            // contactSearchResults.
            searchBox.setText(appState.contactSearchText);

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the box through root rather than the CharSequence argument; both hold
                    // the new text at this point.
                    EditText input = root.findViewById(R.id.et);
                    appState.contactSearchText = input.getText().toString();
                    contactFilter = input.getText().toString();
                    ListView listView = root.findViewById(R.id.list);

                    // Searches again only when the text differs from the last searched text or
                    // there are no results yet. For example, after a search for "a", typing "an"
                    // triggers a new search, while text that still equals "a" with results present
                    // keeps the cached list.
                    if (!contactFilter.equals(appState.lastContactSearch)
                        || appState.contactSearchAdapter.getCount() < 1) {

                        appState.lastContactSearch = input.getText().toString();

                        ArrayList<Contact> contacts = ContactLookup.searchContacts(
                            input.getText().toString(), getActivity(), 0, null);

                        listView.setAdapter(appState.contactSearchAdapter);
                        // Notification is off while the list is cleared and refilled, so the
                        // adapter redraws once at notifyDataSetChanged instead of once per add.
                        appState.contactSearchAdapter.setNotifyOnChange(false);
                        appState.contactSearchResults.clear();
                        for (int i = 0; i < contacts.size(); i++) {
                            appState.contactSearchResults.add((Contact) contacts.get(i));
                        }
                        appState.contactSearchAdapter.setNotifyOnChange(true);
                        appState.contactSearchAdapter.notifyDataSetChanged();
                    }

                    listView.setAdapter(appState.contactSearchAdapter);
                    // Any edit returns the tab to search-result mode, even if a contact's detail
                    // rows were showing.
                    hideKeyboardOnSearch = true;
                    listMode = 0;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs the search right away, keeping the keyboard open
                    if (AppState.autoSearchMode == 0) {
                        // Looks the search button up through the root view so the programmatic
                        // click runs the same handler as a user tap.
                        actionButton = searchBox.getRootView().findViewById(R.id.ibq);
                        hideKeyboardOnSearch = false;
                        actionButton.callOnClick();
                    }
                }
            });

            actionButton = root.findViewById(R.id.ib0);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the filtered flag before the server load, then DataLoader fetches the
                    // contact list from AppState.host with the SIP credentials and updates
                    // appState when it finishes.
                    appState.contactsStored = false;

                    new DataLoader(getActivity().getApplicationContext(),
                        AppState.sipUser,
                        AppState.sipPassword, appState, 0, 6)
                        .execute("https://" + AppState.host
                            + "/cti.php?function=get_contacts&want_ts=1");
                }
            });

            actionButton = root.findViewById(R.id.ibq);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View tabView = v.getRootView();
                    EditText input = tabView.findViewById(R.id.et);
                    appState.contactSearchText = input.getText().toString();

                    // Unchanged text needs no new search; the handler only re-attaches the results
                    // adapter and hides the keyboard unless afterTextChanged asked to keep it
                    // open.
                    if (input.getText().toString().equals(contactFilter)) {
                        ListView listView = tabView.findViewById(R.id.list);
                        listView.setAdapter(appState.contactSearchAdapter);
                        if (hideKeyboardOnSearch) {
                            InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    } else {
                        contactFilter = input.getText().toString();
                        ListView listView = tabView.findViewById(R.id.list);

                        // Same rule as in onTextChanged: search only on new text or an empty
                        // result list.
                        if (!contactFilter.equals(appState.lastContactSearch)
                            || appState.contactSearchAdapter.getCount() < 1) {

                            appState.lastContactSearch = input.getText().toString();

                            ArrayList<Contact> contacts = ContactLookup.searchContacts(
                                input.getText().toString(), getActivity(), 0, null);

                            listView.setAdapter(appState.contactSearchAdapter);
                            appState.contactSearchAdapter.setNotifyOnChange(false);
                            appState.contactSearchResults.clear();
                            for (int i = 0; i < contacts.size(); i++) {
                                appState.contactSearchResults.add((Contact) contacts.get(i));
                            }
                            appState.contactSearchAdapter.setNotifyOnChange(true);
                            appState.contactSearchAdapter.notifyDataSetChanged();
                        }

                        listView.setAdapter(appState.contactSearchAdapter);
                        if (hideKeyboardOnSearch) {
                            InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                        // Re-arms keyboard hiding for the next click after a programmatic click
                        // has suppressed it once.
                        hideKeyboardOnSearch = true;
                    }
                    // Both branches end in search-result mode.
                    listMode = 0;
                }
            });

            actionButton = root.findViewById(R.id.ib2);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText input = v.getRootView().findViewById(R.id.et);
                    // Setting the text fires the TextWatcher above, so onTextChanged runs a search
                    // on the empty text before the code below.
                    input.setText("");

                    if (!appState.lastContactSearch.equals("")
                        || appState.contactSearchAdapter.getCount() < 1) {

                        // contactFilter has just been set to the cleared text by the watcher, so
                        // this records the empty search as the last one done.
                        appState.lastContactSearch = contactFilter;
                        ArrayList<Contact> contacts = ContactLookup.searchContacts(
                            input.getText().toString(), getActivity(), 0, null);

                        appState.contactSearchAdapter.setNotifyOnChange(false);
                        appState.contactSearchResults.clear();
                        for (int i = 0; i < contacts.size(); i++) {
                            appState.contactSearchResults.add((Contact) contacts.get(i));
                        }
                        appState.contactSearchAdapter.setNotifyOnChange(true);
                    }

                    // Puts the cursor back in the cleared box so the user can type at once.
                    input.requestFocus();
                }
            });

            AdapterView<?> adapterList = root.findViewById(R.id.list);

            adapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                    // In detail mode pos indexes detailEntries. Row 0 is the name row, which is
                    // built without a number, and the null check returns early for any row without
                    // one.
                    if (listMode == 1) {
                        String number = ((DetailEntry) appState.detailEntries.get(pos)).getNumber();
                        if (number == null) {
                            return;
                        }
                        AppState.mainActivity.dialNumber(number, Boolean.TRUE, true,
                            AppState.preparePhoneNumber(number));
                    } else {
                        View v = parent.getRootView();
                        ListView listView = v.findViewById(R.id.list);
                        // Search mode: turn the tapped result into detail rows and switch the list
                        // to them.
                        savedListPosition = pos;
                        appState.detailAdapter.setNotifyOnChange(false);

                        Contact contact = (Contact) appState.contactSearchResults.get(pos);
                        // Rows are rebuilt from scratch: the name first, then home (type 1),
                        // mobile (type 2) and work (type 3), each only when non-empty. A contact
                        // with just a mobile number gives two rows: the name at 0 and the mobile
                        // number at 1.
                        appState.detailEntries.clear();

                        DetailEntry cachedEntry = new DetailEntry();
                        cachedEntry.setName(contact.getName());
                        appState.detailEntries.add(cachedEntry);

                        // The getters must return non-null strings, since equals is called on them
                        // directly.
                        if (!contact.getHomeNumber().equals("")) {
                            cachedEntry = new DetailEntry();
                            cachedEntry.setNumber(contact.getHomeNumber());
                            cachedEntry.setType(1);
                            appState.detailEntries.add(cachedEntry);
                        }
                        if (!contact.getMobileNumber().equals("")) {
                            cachedEntry = new DetailEntry();
                            cachedEntry.setNumber(contact.getMobileNumber());
                            cachedEntry.setType(2);
                            appState.detailEntries.add(cachedEntry);
                        }
                        if (!contact.getWorkNumber().equals("")) {
                            cachedEntry = new DetailEntry();
                            cachedEntry.setNumber(contact.getWorkNumber());
                            cachedEntry.setType(3);
                            appState.detailEntries.add(cachedEntry);
                        }

                        appState.detailAdapter.setNotifyOnChange(true);
                        appState.detailAdapter.notifyDataSetChanged();
                        // Attaching detailAdapter and setting listMode 1 must go together, because
                        // later clicks pick the list to index from listMode.
                        listView.setAdapter(appState.detailAdapter);
                        listMode = 1;
                    }
                }
            });

            adapterList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos,
                    long id) {

                    // Long presses act only on detail rows that hold numbers; row 0 is the name
                    // row, and search results are ignored.
                    if (listMode != 0 && pos != 0) {

                        // With useVoip 0 and a callthrough number configured, the user chooses
                        // callthrough or VoIP in a dialog.
                        if (AppState.useVoip == 0 && AppState.ctNumber != null
                            && !AppState.ctNumber.equals("")) {

                            final AlertDialog.Builder dialogBuilder =
                                new AlertDialog.Builder(getActivity());
                            dialogBuilder.create();

                            dialogBuilder.setMessage(getString(R.string.call_hint,
                                ((DetailEntry) appState.detailEntries.get(pos)).getNumber()));
                            dialogBuilder.setCancelable(false);

                            // The number goes into AppState.numberToDial because the dialog buttons
                            // run later and read it from there, not from pos.
                            AppState.numberToDial = ((DetailEntry) appState.detailEntries.get(pos)).getNumber();
                            AppState.pendingNumber = "";
                            dialogBuilder.setPositiveButton("Callthrough",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // If the call permission check fails, the button does
                                        // nothing.
                                        if (!main.ensureCallPermissionFor(getActivity())) {
                                            return;
                                        }
                                        appState.dialNumber(AppState.numberToDial,
                                            AppState.sipUser,
                                            AppState.sipPassword,
                                            AppState.host,
                                            AppState.ctNumber, getActivity());
                                    }
                                });
                            dialogBuilder.setNeutralButton("VoIP",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        AppState.mainActivity.startVoipCall(AppState.numberToDial);
                                    }
                                });
                            // Cancel only dismisses; the dialog cannot be cancelled any other way
                            // because setCancelable is false.
                            dialogBuilder.setNegativeButton(getString(R.string.cancelButton),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    }
                                });

                            dialogBuilder.show();

                            // A row that acts returns true, which reports the long press as
                            // consumed.
                            return true;
                        }

                        // With useVoip 2 and a callthrough number configured, callthrough dialing
                        // starts at once with no dialog.
                        if (AppState.useVoip == 2 && AppState.ctNumber != null
                            && !AppState.ctNumber.equals("")) {
                            AppState.numberToDial = ((DetailEntry) appState.detailEntries.get(pos)).getNumber();
                            AppState.pendingNumber = "";
                            if (!main.ensureCallPermissionFor(getActivity())) {
                                return true;
                            }
                            appState.dialNumber(AppState.numberToDial, AppState.sipUser,
                                AppState.sipPassword, AppState.host,
                                AppState.ctNumber, getActivity());
                            return true;
                        }

                        // In every other case, including a missing callthrough number, the number
                        // is placed as a VoIP call.
                        AppState.numberToDial = ((DetailEntry) appState.detailEntries.get(pos)).getNumber();
                        AppState.pendingNumber = "";

                        AppState.mainActivity.startVoipCall(AppState.numberToDial);
                        return true;
                    }

                    return false;
                }
            });

            EditText input = root.findViewById(R.id.et);

            // First display with an empty box and no results fills contactSearchResults with the search
            // for empty text, so the list is not blank.
            if (input.getText().toString().equals("")
                && appState.contactSearchAdapter.getCount() < 1) {

                appState.lastContactSearch = contactFilter;

                ArrayList<Contact> contacts = ContactLookup.searchContacts(
                    input.getText().toString(), getActivity(), 0, null);

                appState.contactSearchAdapter.setNotifyOnChange(false);
                appState.contactSearchResults.clear();
                for (int i = 0; i < contacts.size(); i++) {
                    appState.contactSearchResults.add((Contact) contacts.get(i));
                }
                appState.contactSearchAdapter.setNotifyOnChange(true);
            }

            // Red when the contact list on the server is newer than the synced one
            ImageButton syncRefresh = root.findViewById(R.id.ib0);
            // The null check keeps the method from failing if the layout has no refresh button.
            if (syncRefresh != null) {
                String ts = AppState.contactTimestamp;
                // An unknown server timestamp (null or empty) always gives green. For example, a
                // non-empty contactTimestamp with syncedContactTs null gives red, and equal values
                // give green.
                if (ts != null && !ts.equals("")
                    && (AppState.syncedContactTs == null
                    || !AppState.syncedContactTs.equals(AppState.contactTimestamp))) {
                    syncRefresh.setImageResource(R.drawable.button_refresh_red);
                } else {
                    syncRefresh.setImageResource(R.drawable.button_refresh_green);
                }
            }

            return root;
        }
    }
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private TimerTask CountDown = null;
    private String digits = "";
    static int pendingCount;

    /**
     * Lowercased text of the history filter box; being static it outlives the fragment view, so
     * onCreateView writes it back into the box and into appState.filterText when the view is
     * rebuilt.
     */
    private static String searchFilter;

    /**
     * Call history tab. Its row click handler relies on historyTouchX having been set by the touch
     * listener for the same gesture, since ACTION_DOWN arrives before the click is reported.
     */
    public static class HistoryFragment extends Fragment {
        ListView listView;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static HistoryFragment newInstance(int sectionNumber) {
            HistoryFragment frag = new HistoryFragment();
            Bundle args = new Bundle();
            // The section number travels in the arguments bundle under the key section_number.
            args.putInt("section_number", sectionNumber);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedState) {

            SwipeRefreshLayout swipeLayout;

            View view = inflater.inflate(R.layout.fragment_history, container, false);
            // Get ListView object from xml--------------------------------
            listView = view.findViewById(R.id.lv_id);
            TextView headerText = view.findViewById(R.id.header_text);
            // The header shows the last refresh of the call list, formatted into the list_refresh
            // string from AppState.callsRefreshTs.
            headerText.setText(getString(R.string.list_refresh, AppState.callsRefreshTs));

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            historyTouchX = Math.round(event.getX());
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the ListView still detects
                    // clicks and long clicks after the x position is stored.
                    return false;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, final View v, final int position, final long id) {
                    // The spinner is found through the root view because it sits in the fragment
                    // layout, not in the row; with no spinner spinnerPos stays -1, which sends a
                    // notes-icon tap to the note dialog rather than the delete dialog.
                    Spinner spinner = v.getRootView().findViewById(R.id.hist_spinner1);
                    int spinnerPos = -1;
                    if (spinner != null)
                        spinnerPos = spinner.getSelectedItemPosition();

                    ImageView icon = v.findViewById(R.id.notesicon);
                    if (icon != null) {
                        int[] topCorner = new int[2];
                        icon.getLocationOnScreen(topCorner);
                        // touched on the notes icon
                        if (topCorner[0] - 10 < historyTouchX) {
                            // Spinner position 0 makes the icon a delete action; any other list
                            // mode opens the note dialog for the row's caller.
                            if (spinnerPos == 0) {
                                // show delete dialog
                                Log.d("wwmobile", "corners: " + topCorner[0] + " " + historyTouchX);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.create();
                                builder.setMessage(getString(R.string.delhist));
                                builder.setCancelable(false);
                                // position indexes appState.allCalls, the list the adapter shows
                                // after filtering, so the id belongs to the tapped row even while
                                // a filter is active.
                                final int callId = ((ContactInfo) appState.allCalls.get(position)).getCallId();
                                appState.deleteCallId = callId;
                                builder.setPositiveButton(getString(R.string.delete),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Context c = getActivity().getApplicationContext();
                                                // The call_id parameter is built from
                                                // appState.deleteCallId at the moment the button is
                                                // pressed, which is where the id was put just above.
                                                new DataLoader(
                                                        c,
                                                        AppState.sipUser,
                                                        AppState.sipPassword,
                                                        appState,
                                                        0,
                                                        78).execute(new String[]{"https://" + AppState.host + "/cti.php?function=delete_call_task&call_id=" +
                                                        Integer.toString(appState.deleteCallId)});
                                            }
                                        });
                                builder.setNegativeButton(getString(R.string.abbrechen),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                builder.show();
                                // Returning here keeps an icon tap from also dialling the row.
                                return;
                            } else {
                                String contact = ((ContactInfo) appState.allCalls.get(position)).getUid();
                                // Caller name and number are placed in appState before
                                // showNoteDialog is called.
                                appState.noteUid = contact;
                                appState.noteText = ((ContactInfo) appState.allCalls.get(position)).getNote();
                                showNoteDialog(getActivity(), false);
                                return;
                            }
                        }
                    }
                    // A tap anywhere else on the row dials the row's dial number through the
                    // activity held in AppState.mainActivity, passing the partner name along.
                    String number = ((ContactInfo) appState.allCalls.get(position)).getDialNumber();
                    AppState.mainActivity.dialNumber(number, Boolean.TRUE, true,
                            ((ContactInfo) appState.allCalls.get(position)).getPartnerName());
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> l, View v,
                                               final int position, long id) {

                    // Every branch returns true, consuming the long click so no ordinary click
                    // follows it.
                    if (v == null) return true;
                    if (markedHistoryRow != position) {
                        markedHistoryRow = position;
                        // Refreshing the adapter lets the rows redraw with the newly marked
                        // position; nothing is copied on this first long click.
                        appState.callHistoryAdapter.notifyDataSetChanged();
                        return true;
                    } else {
                        // Any exception while copying or showing the dialog is swallowed, and the
                        // long click is still consumed.
                        try {
                            final String number = ((ContactInfo) appState.allCalls.get(position)).getDialNumber();
                            ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                // The clip carries the dial_number string as label and the row's
                                // dial number as text.
                                ClipData clip = ClipData.newPlainText(getString(R.string.dial_number), number);
                                clipboard.setPrimaryClip(clip);
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(AppState.mainActivity);
                                builder.create();
                                builder.setMessage(R.string.nr_copied);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // just do nothing
                                            }
                                        });
                                builder.show();
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    }
                }
            });
            // The adapter is shared through appState, so the spinner and filter handlers below
            // change this list by editing appState.allCalls and notifying the same adapter.
            listView.setAdapter(appState.callHistoryAdapter);

            // call list selection
            AdapterView.OnItemSelectedListener itemsel = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
                    // only react to selections made by touch
                    if (!appState.spinnerTouched) return;
                    // Clearing the flag lets each touch authorise one selection event; a later
                    // selection with no new touch is ignored.
                    appState.spinnerTouched = false;
                    if (v == null) return;

                    // Notification is paused while the settings change and the history reloads,
                    // and a single notifyDataSetChanged at the end redraws the list.
                    appState.callHistoryAdapter.setNotifyOnChange(false);
                    View top = v.getRootView();
                    Spinner s1 = top.findViewById(R.id.hist_spinner1);
                    if (s1 != null) {
                        AppState.callListMode = s1.getSelectedItemPosition();
                        try {
                            // Both choices are also stored in the private "_" preferences so
                            // onCreateView can restore them; a failed write is ignored and the
                            // in-memory value still applies.
                            SharedPreferences prf = wwmobile.getInstance().getSharedPreferences("_", MODE_PRIVATE);
                            prf.edit().putInt("history_spinner_selected", AppState.callListMode).apply();
                        } catch (Exception e) {
                        }
                    }
                    Spinner s2 = top.findViewById(R.id.hist_spinner2);
                    if (s2 != null) {
                        // The second spinner's items are day counts as text: an empty item leaves
                        // historyDays unchanged, while an item "14" sets historyDays to 14 and
                        // stores it under history_days.
                        String sdata = s2.getSelectedItem().toString();
                        if (!sdata.equals("")) {
                            appState.historyDays = Integer.parseInt(sdata);
                            try {
                                SharedPreferences prf = wwmobile.getInstance().getSharedPreferences("_", MODE_PRIVATE);
                                prf.edit().putInt("history_days", appState.historyDays).apply();
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Settings are saved and the history reloaded only after both spinners have
                    // been read, so both steps see the new callListMode and historyDays.
                    AppState.saveSettings(getContext());
                    appState.loadCallHistory(false);
                    appState.callHistoryAdapter.setNotifyOnChange(true);
                    appState.callHistoryAdapter.notifyDataSetChanged();
                } // end call list sel

                public void onNothingSelected(AdapterView<?> spinner) {
                }
            };

            // Get Spinner list object from xml
            Spinner s1 = view.findViewById(R.id.hist_spinner1);

            // The list mode defaults to 1 and is applied only when the adapter has items and 0 <=
            // mode < count. With 3 items a stored 2 selects the third entry, while a stored 3 is
            // ignored and callListMode keeps its previous value.
            int mode = 1;
            try {
                SharedPreferences prf = wwmobile.getInstance().getSharedPreferences("_", MODE_PRIVATE);
                mode = prf.getInt("history_spinner_selected", 1);
            } catch (Exception e) {
            }
            if (!s1.getAdapter().isEmpty() &&
                    s1.getAdapter().getCount() > mode && mode > -1) {
                AppState.callListMode = mode;
                // Because the listener acts only after a touch, restoring the selection here
                // neither saves settings nor reloads the history.
                s1.setSelection(mode, false);
            }
            s1.setOnItemSelectedListener(itemsel);
            // Every touch sets spinnerTouched and returns false so the spinner still opens
            // normally; the next selection event is then treated as the user's.
            s1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.spinnerTouched = true;
                    return false;
                }
            });

            int days;
            try {
                SharedPreferences prf = wwmobile.getInstance().getSharedPreferences("_", MODE_PRIVATE);
                // The day count defaults to 7 when nothing is stored or reading the preferences
                // fails.
                days = prf.getInt("history_days", 7);
            } catch (Exception e) {
                days = 7;
            }

            // Get Spinner object from xml
            Spinner s2 = view.findViewById(R.id.hist_spinner2);
            if (!s2.getAdapter().isEmpty()) {
                for (int i = 0; i < s2.getAdapter().getCount(); i++) {
                    // Items are compared as strings, so days 7 matches an item "7"; if no item
                    // matches, the spinner keeps its default and historyDays is not set here.
                    if (s2.getAdapter().getItem(i).equals(Integer.toString(days))) {
                        s2.setSelection(i, false);
                        appState.historyDays = days;
                        break;
                    }
                }
            }
            s2.setOnItemSelectedListener(itemsel);
            s2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.spinnerTouched = true;
                    return false;
                }
            });

            swipeLayout = view.findViewById(R.id.hist_refresh);
            // Pull-to-refresh is routed to refreshListener, declared after onCreateView.
            swipeLayout.setOnRefreshListener(refreshListener);

            // appState.filterText is seeded from the static filter before the watcher and setText
            // below run.
            appState.filterText = searchFilter;

            EditText filterBox = view.findViewById(R.id.filter_edit_text);
            filterBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Every change rebuilds appState.allCalls from historyEntries, so deleting
                    // characters widens the result again; an empty string is contained in every
                    // text, so clearing the box shows all entries.
                    appState.callHistoryAdapter.setNotifyOnChange(false);
                    appState.allCalls.clear();
                    String str = s.toString().toLowerCase(Locale.getDefault());
                    searchFilter = str;
                    appState.filterText = searchFilter;
                    for (int i = 0; i < appState.historyEntries.size(); i++) {
                        ContactInfo c = (ContactInfo) appState.historyEntries.get(i);
                        // The searched text joins the lowercased partner name and source and
                        // target numbers, plus both numbers with all whitespace removed, so a
                        // number shown as "044 123 45" matches both "044 123" and "04412345".
                        String t = c.getPartnerName().toLowerCase(Locale.getDefault()) + c.getSourceNumber().toLowerCase(Locale.getDefault()) +
                                c.getTargetNumber().toLowerCase(Locale.getDefault()) + c.getSourceNumber().replaceAll("\\s+", "") +
                                c.getTargetNumber().replaceAll("\\s+", "");        // remove space only!
                        if (t.contains(str.toString())) {
                            appState.allCalls.add(c);
                        }
                    }
                    appState.callHistoryAdapter.setNotifyOnChange(true);
                    appState.callHistoryAdapter.notifyDataSetChanged();
                }
            });

            // The watcher is already registered, so writing the stored filter back reruns the
            // filtering for the rebuilt view.
            filterBox.setText(searchFilter);
            // With no stored filter the box and its clear button start hidden until the magnifier
            // button reveals them.
            if (filterBox.getText().toString().equals("")) {
                ImageButton clearButton = view.findViewById(R.id.filter_clear);
                filterBox.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
                filterBox.setVisibility(View.GONE);
            }

            ImageButton searchButton = view.findViewById(R.id.search_glass);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View top = v.getRootView();
                    ImageButton clearButton = top.findViewById(R.id.filter_clear);
                    EditText et = top.findViewById(R.id.filter_edit_text);
                    // The magnifier works as a toggle. A visible box is hidden, emptied (through
                    // the watcher this restores the full list) and the keyboard closed; a hidden
                    // box is shown, focused and the keyboard requested.
                    if (et.getVisibility() == View.VISIBLE) {
                        clearButton.setVisibility(View.GONE);
                        et.setVisibility(View.GONE);
                        et.setText("");
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                        et.setVisibility(View.VISIBLE);
                        et.requestFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            ImageButton clearButton = view.findViewById(R.id.filter_clear);
            // The clear button always performs the hiding half of the magnifier toggle, which also
            // empties the filter.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View top = v.getRootView();
                    ImageButton clearButton = top.findViewById(R.id.filter_clear);
                    EditText et = top.findViewById(R.id.filter_edit_text);
                    clearButton.setVisibility(View.GONE);
                    et.setVisibility(View.GONE);
                    et.setText("");
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });

            return view;
        } // onCreateView ends

        /**
         * Pull-to-refresh calls loadCallLog(true) on the hosting activity cast to main, so this
         * fragment has to be attached to a main instance.
         */
        SwipeRefreshLayout.OnRefreshListener refreshListener
                = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((main) getActivity()).loadCallLog(true);
            }
        };

    }

    /**
     * Diversion list tab; its rows come from appState.diversions through
     * appState.diversionAdapter.
     */
    public static class CallsFragment extends Fragment {

        ListView listView;

        /**
         * Returns a new instance of this fragment.
         */
        public static CallsFragment newInstance() {
            CallsFragment frag = new CallsFragment();
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedState) {
            SwipeRefreshLayout swipeLayout;
            View rootView = inflater.inflate(R.layout.fragment_calls, container, false);
            // Get ListView object from xml--------------------------------
            listView = rootView.findViewById(R.id.list_d);

            TextView headerText = rootView.findViewById(R.id.textView_dir);
            // The header shows the last diversion refresh, taken from
            // AppState.diversionsRefreshTs.
            headerText.setText(getString(R.string.list_refresh, AppState.diversionsRefreshTs));


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                    // The tapped entry reaches DiversionActivity through its static prefs field,
                    // so it has to be set before startActivity; FLAG_ACTIVITY_CLEAR_TOP returns to
                    // an existing DiversionActivity in the task rather than stacking another.
                    DiversionActivity.diversion = (DiversionEntry) appState.diversions.get(position);
                    Intent intent = new Intent(getActivity(), DiversionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);

                }
            });
            listView.setAdapter(appState.diversionAdapter);
            swipeLayout = rootView.findViewById(R.id.dirs_refresh);
            swipeLayout.setOnRefreshListener(refreshListener);


            return rootView;
        } // onCreateView ends


        /**
         * Pull-to-refresh calls loadDiversions(true) on the hosting main activity.
         */
        SwipeRefreshLayout.OnRefreshListener refreshListener
                = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((main) getActivity()).loadDiversions(true);
            }
        };


    }

    /**
     * Override control tab: each row is a LegendItem whose state decides whether a confirmed tap
     * switches it on or off.
     */
    public static class ContactsFragment2 extends Fragment {

        ListView listView;
        /**
         * Returns a new instance of this fragment.
         */
        public static ContactsFragment2 newInstance() {
            ContactsFragment2 frag = new ContactsFragment2();
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedState) {

            View rootView = inflater.inflate(R.layout.fragment_contacts2, container, false);
            // Get ListView object from xml--------------------------------
            listView = rootView.findViewById(R.id.cont_list);

            TextView headerText = rootView.findViewById(R.id.textView_cont);
            headerText.setText(getString(R.string.list_refresh, AppState.overrideControlRefreshTs));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, final int position, final long id) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.create();

                    // Rows are looked up in appState.overrideControls by the row id cast to int,
                    // not by position. State 0 makes the dialog offer switching on and send
                    // newval=1; any other state offers switching off with newval=0.
                    if (((LegendItem) appState.overrideControls.get((int) id)).getState() == 0) {

                        // Names longer than the of_s_prefix string that start with it get the
                        // sign-on or sign-off wording, the rest the override wording; a name
                        // exactly equal to the prefix fails the length test and gets the override
                        // wording.
                        if (((LegendItem) appState.overrideControls.get((int) id)).getName().length()
                                > wwmobile.getInstance().getString(R.string.of_s_prefix).length()
                                && ((LegendItem) appState.overrideControls.get((int) id)).getName()
                                .substring(0, wwmobile.getInstance().getString(R.string.of_s_prefix).length())
                                .equals(wwmobile.getInstance().getString(R.string.of_s_prefix))) {
                            builder.setMessage("An " + ((LegendItem) appState.overrideControls.get((int) id)).getName() + " anmelden?");
                        } else {
                            builder.setMessage("Sonderschaltung " + ((LegendItem) appState.overrideControls.get((int) id)).getName() + " aktivieren?");
                        }

                        // The dpid and new value are parked in appState.overrideParams and read by
                        // the Ja button, so the request carries the parameters of the most
                        // recently built dialog.
                        appState.overrideParams = "dpid=" + Integer.toString(((LegendItem) appState.overrideControls.get(
                                (int) id)).getId()) + "&newval=1";
                    } else {

                        if (((LegendItem) appState.overrideControls.get((int) id)).getName().length()
                                > wwmobile.getInstance().getString(R.string.of_s_prefix).length()
                                && ((LegendItem) appState.overrideControls.get((int) id)).getName()
                                .substring(0, wwmobile.getInstance().getString(R.string.of_s_prefix).length())
                                .equals(wwmobile.getInstance().getString(R.string.of_s_prefix))) {
                            builder.setMessage("Von " + ((LegendItem) appState.overrideControls.get((int) id)).getName() + " abmelden?");
                        } else {
                            builder.setMessage("Sonderschaltung " + ((LegendItem) appState.overrideControls.get((int) id)).getName() + " deaktivieren?");
                        }

                        appState.overrideParams = "dpid=" + Integer.toString(((LegendItem) appState.overrideControls.get(
                                (int) id)).getId()) + "&newval=0";
                    }
                    builder.setCancelable(false);
                    // Add the buttons
                    builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // overrideControlsUpdated is stamped just before the request starts.
                            AppState.overrideControlsUpdated = System.currentTimeMillis();
                            FragmentActivity c = getActivity();
                            // The set_override_control request sends globdp_all=1, the stored dpid
                            // and newval, and the SIP user as user, authenticated with the SIP
                            // credentials.
                            new DataLoader(
                                    c,
                                    AppState.sipUser,
                                    AppState.sipPassword,
                                    appState,
                                    0,
                                    111).execute(new String[]{"https://" + AppState.host +
                                    "/cti.php?function=set_override_control" + "&globdp_all=1&" + appState.overrideParams + "&user="
                                    + AppState.sipUser});
                        }
                    });
                    builder.setNegativeButton(getString(R.string.abbrechen),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    builder.show();
                }


            });

            listView.setAdapter(appState.overrideAdapter);
            SwipeRefreshLayout swipeLayout = rootView.findViewById(R.id.cont_refresh);
            swipeLayout.setOnRefreshListener(refreshListener);

            return rootView;
        } // onCreateView ends

        /**
         * Pull-to-refresh calls loadOverrideControls(true) on the hosting main activity.
         */
        SwipeRefreshLayout.OnRefreshListener refreshListener
                = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((main) getActivity()).loadOverrideControls(true);
            }
        };


    }

    /**
     * Declared static so the fragment has no hidden reference to an outer activity instance, which
     * Android needs in order to re-create fragments by their no-argument constructor.
     */
    public static class AboutFragment extends Fragment
    {


        /**
         * Holds first the contacts reload button and then the cache delete button, so after
         * onCreateView it always points to the delete button.
         */
        Button actionButton;

        @Nullable
        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {

            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself; attaching here as well would add it twice.
            final View root = inflater.inflate(R.layout.tfr_4, container, false);


            // One editor listener shared by all five text fields; whichever field fires it is
            // passed on as v, so confirmSettingsChange must work out from the view which setting
            // changed.
            final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done key is handled: the soft keyboard is hidden first, then the
                    // edited value goes to confirmSettingsChange together with the result of getContext().
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        confirmSettingsChange(v, getContext());
                        // Returning true consumes the Done action; any other action returns false
                        // so the default editor behaviour still runs.
                        return true;
                    }
                    return false;
                }
            };

            // Losing focus also confirms the edit, so a value typed into a field and left by
            // tapping elsewhere is handled even when Done was never pressed.
            final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        confirmSettingsChange(v, getContext());
                    }
                }
            };


            // Host, SIP user, SIP password, ct number and pin are each loaded from AppState and
            // given both listeners; none of these fields writes AppState directly, all saving goes
            // through confirmSettingsChange.
            TextView et = root.findViewById(R.id.host);
            et.setText(AppState.host);
            et.setOnEditorActionListener(onEditorActionListener);
            et.setOnFocusChangeListener(onFocusChangeListener);

            TextView et2 = root.findViewById(R.id.sipuser);
            et2.setText(AppState.sipUser);
            et2.setOnEditorActionListener(onEditorActionListener);
            et2.setOnFocusChangeListener(onFocusChangeListener);

            TextView et3 = root.findViewById(R.id.sippassword);
            et3.setText(AppState.sipPassword);
            et3.setOnEditorActionListener(onEditorActionListener);
            et3.setOnFocusChangeListener(onFocusChangeListener);

            TextView et4 = root.findViewById(R.id.ctnumber);
            et4.setText(AppState.ctNumber);
            et4.setOnEditorActionListener(onEditorActionListener);
            et4.setOnFocusChangeListener(onFocusChangeListener);

            TextView et5 = root.findViewById(R.id.pin);
            et5.setText(AppState.pin);
            et5.setOnEditorActionListener(onEditorActionListener);
            et5.setOnFocusChangeListener(onFocusChangeListener);

            // Stored backend 1 or 2 selects the same position and any other value selects 0; this
            // is skipped unless the adapter has more than one entry. The false argument applies
            // the selection without an animation.
            Spinner audioSpinner = root.findViewById(R.id.spinner_audio_route);
            if (audioSpinner.getAdapter().getCount() > 1) {
                if (AppState.audioBackend == 1)
                    audioSpinner.setSelection(1, false);
                else if (AppState.audioBackend == 2)
                    audioSpinner.setSelection(2, false);
                else audioSpinner.setSelection(0, false);
            }

            // Fires for programmatic selections as well as user ones, so it does nothing unless a
            // touch has set appState.settingsSpinnerTouched, and clears the flag at once so one touch allows
            // exactly one save.
            AdapterView.OnItemSelectedListener audioSpinnerListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View v, int position, long id) {
                    if (!appState.settingsSpinnerTouched) return;
                    appState.settingsSpinnerTouched = false;
                    // A null item view is ignored after the flag is already cleared, so the next
                    // change needs another touch before it is stored.
                    if (v == null) return;
                    Spinner sp = root.findViewById(R.id.spinner_audio_route);
                    // Inverse of the mapping used when the spinner is filled: position 1 or 2
                    // stores that backend number and every other position stores 0.
                    if (sp.getSelectedItemPosition() == 1)
                        AppState.audioBackend = 1;
                    else if (sp.getSelectedItemPosition() == 2)
                        AppState.audioBackend = 2;
                    else
                        AppState.audioBackend = 0;
                    wwmobile.audioBackendChanged = true;
                    // Persists the new backend right away; the wwmobile flag set just before is a
                    // static field of that class and is not read here.
                    AppState.saveSettings(getContext());
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };

            // Arms the flag used by the item listener and returns false, so the spinner still
            // receives the touch and opens its dropdown as usual.
            View.OnTouchListener touchListener0 = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.settingsSpinnerTouched = true;

                    return false;
                }
            };

            audioSpinner.setOnItemSelectedListener(audioSpinnerListener);
            audioSpinner.setOnTouchListener(touchListener0);


            // Maps the stored rate to a position: 0→0, 8000→1, 16000→2, 32000→3, 48000→4, 44100→5.
            // A rate not in the list, such as 22050, falls back to position 0. Skipped unless the
            // adapter has more than five entries.
            Spinner samplingRateSpinner = root.findViewById(R.id.spinner_sampling_rate);
            if (samplingRateSpinner.getAdapter().getCount() > 5) {
                if (AppState.samplingRate == 0)
                    samplingRateSpinner.setSelection(0, false);
                else if (AppState.samplingRate == 8000)
                    samplingRateSpinner.setSelection(1, false);
                else if (AppState.samplingRate == 16000)
                    samplingRateSpinner.setSelection(2, false);
                else if (AppState.samplingRate == 32000)
                    samplingRateSpinner.setSelection(3, false);
                else if (AppState.samplingRate == 48000)
                    samplingRateSpinner.setSelection(4, false);
                else if (AppState.samplingRate == 44100)
                    samplingRateSpinner.setSelection(5, false);

                else samplingRateSpinner.setSelection(0, false);
            }

            AdapterView.OnItemSelectedListener samplingRateListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View v, int position, long id) {
                    if (!appState.settingsSpinnerTouched) return;
                    appState.settingsSpinnerTouched = false;
                    if (v == null) return;
                    Spinner sp = root.findViewById(R.id.spinner_sampling_rate);
                    // Reverses the table, so position 5 stores 44100; a position above 5 leaves
                    // samplingRate at its previous value while settings are still saved.
                    if (sp.getSelectedItemPosition() == 0)
                        AppState.samplingRate = 0;
                    else if (sp.getSelectedItemPosition() == 1)
                        AppState.samplingRate = 8000;
                    else if (sp.getSelectedItemPosition() == 2)
                        AppState.samplingRate = 16000;
                    else if (sp.getSelectedItemPosition() == 3)
                        AppState.samplingRate = 32000;
                    else if (sp.getSelectedItemPosition() == 4)
                        AppState.samplingRate = 48000;
                    else if (sp.getSelectedItemPosition() == 5)
                        AppState.samplingRate = 44100;
                    wwmobile.samplingRateChanged = true;
                    AppState.saveSettings(getContext());
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };

            View.OnTouchListener touchListener1 = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.settingsSpinnerTouched = true;
                    return false;
                }
            };

            samplingRateSpinner.setOnItemSelectedListener(samplingRateListener);
            samplingRateSpinner.setOnTouchListener(touchListener1);

            // The night mode choice is kept in the private SharedPreferences file "_" under key
            // "night_mode" instead of AppState; -1 marks that no explicit mode has been chosen.
            Spinner nightModeSpinner = root.findViewById(R.id.spinner_night_mode);
            if (nightModeSpinner.getAdapter().getCount() > 2) {

                // Position 0 stands for the stored -1 or any unknown value, position 1 for
                // MODE_NIGHT_YES and position 2 for MODE_NIGHT_NO.
                int mode = getContext().getSharedPreferences("_", Context.MODE_PRIVATE).getInt("night_mode", -1);
                if (mode == -1)
                    nightModeSpinner.setSelection(0, false);
                else if (mode == AppCompatDelegate.MODE_NIGHT_YES)
                    nightModeSpinner.setSelection(1, false);
                else if (mode == AppCompatDelegate.MODE_NIGHT_NO)
                    nightModeSpinner.setSelection(2, false);
                else nightModeSpinner.setSelection(0, false);
            }


            AdapterView.OnItemSelectedListener nightModeListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View v, int position, long id) {
                    if (!appState.settingsSpinnerTouched) return;
                    appState.settingsSpinnerTouched = false;
                    if (v == null) return;
                    Spinner sp = root.findViewById(R.id.spinner_night_mode);
                    // Writes the choice with apply(), which queues the disk write asynchronously;
                    // this listener only stores the value and does not switch the current theme
                    // itself.
                    if (sp.getSelectedItemPosition() == 0)
                        getContext().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt("night_mode", -1).apply();
                    else if (sp.getSelectedItemPosition() == 1) {
                        getContext().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt("night_mode", AppCompatDelegate.MODE_NIGHT_YES).apply();

                    } else if (sp.getSelectedItemPosition() == 2) {
                        getContext().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt("night_mode", AppCompatDelegate.MODE_NIGHT_NO).apply();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };

            View.OnTouchListener touchListener3 = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.settingsSpinnerTouched = true;

                    return false;
                }
            };
            nightModeSpinner.setOnItemSelectedListener(nightModeListener);
            nightModeSpinner.setOnTouchListener(touchListener3);

            // Shared by the phone database switch and the reconnect sound switch; the changed
            // button and its argument are ignored and both switches are read back, so both
            // settings are always stored together.
            CompoundButton.OnCheckedChangeListener auxListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Switch sw = (Switch) root.findViewById(R.id.usePhoneDatabase);
                    if (sw.isChecked()) {
                        // useData is stored as the string "1" or "0", while reconnectSound just
                        // below is stored as the int 1 or 0.
                        AppState.useData = "1";
                    } else {
                        AppState.useData = "0";
                    }
                    Switch sw2 = root.findViewById(R.id.useReconnectSound);
                    if (sw2.isChecked()) {
                        AppState.reconnectSound = 1;
                    } else AppState.reconnectSound = 0;
                    AppState.saveSettings(getContext());
                }
            };

            // Shared by the TLS, TLS 1.3 only and small bandwidth switches; each call reads all
            // three back and saves them together, whichever one changed.
            CompoundButton.OnCheckedChangeListener tlsCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Switch sw = (Switch) root.findViewById(R.id.usetls);
                    if (sw.isChecked()) {
                        AppState.tlsEnable = 1;
                    } else {
                        AppState.tlsEnable = 0;
                    }
                    Switch sw2 = root.findViewById(R.id.onlyTls13);
                    if (sw2.isChecked()) {
                        AppState.onlyTls13 = 1;
                    } else
                        AppState.onlyTls13 = 0;

                    // The TLS 1.3 only switch can be changed only while TLS is on; its stored
                    // value is kept even when it is greyed out.
                    sw2.setEnabled(AppState.tlsEnable == 1);
                    Switch sw3 = root.findViewById(R.id.smallBandwidth);
                    if (sw3.isChecked()) {
                        AppState.smallBwCodec = "1";
                    } else AppState.smallBwCodec = "0";

                    AppState.saveSettings(getContext());
                    // Sets a static flag on wwmobile after the settings are saved; this listener
                    // does not read it back.
                    wwmobile.accountChanged = true;
                }
            };

            // Each switch gets its initial checked state before its listener is attached, so
            // filling the screen does not trigger a save.
            Switch sw1 = root.findViewById(R.id.usePhoneDatabase);
            if (AppState.useData.equals("1")) {
                sw1.setChecked(true);
            } else
                sw1.setChecked(false);

            sw1.setOnCheckedChangeListener(auxListener);

            Switch sw1b = root.findViewById(R.id.useReconnectSound);
            if (AppState.reconnectSound == 1) {
                sw1b.setChecked(true);
            } else
                sw1b.setChecked(false);

            sw1b.setOnCheckedChangeListener(auxListener);

            // One listener serves the outgoing, incoming and identity spinners; touchListener arms
            // the shared flag for all three, so only one touch-initiated change is stored at a
            // time.
            AdapterView.OnItemSelectedListener voipListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View v, int position, long id) {
                    if (!appState.settingsSpinnerTouched) return;
                    appState.settingsSpinnerTouched = false;
                    if (v == null) return;
                    // Any spinner other than the identity spinner takes this branch, and then both
                    // the outgoing and the incoming spinners are read back whichever one the user
                    // changed.
                    if (!parent.equals(root.findViewById(R.id.spinner_voip_identity))) {
                        Spinner sp = root.findViewById(R.id.spinner_voip_outgoing);
                        // Position 2 stores mode 2 and position 0 stores mode 0, both after
                        // ensureCallPermissionFor(getActivity()); any other position stores 1 and skips that
                        // call.
                        if (sp.getSelectedItemPosition() == 2) {
                            ensureCallPermissionFor(getActivity());
                            AppState.useVoip = 2;
                        } else {
                            if (sp.getSelectedItemPosition() == 0) {
                                ensureCallPermissionFor(getActivity());
                                AppState.useVoip = 0;
                            } else AppState.useVoip = 1;
                        }
                        Log.d("use_voip", "set outgoing to " + Integer.toString(AppState.useVoip));

                        // Same mapping for incoming calls, e.g. position 0 →
                        // ensureCallPermissionFor, then useVoipIncoming = 0.
                        Spinner spInc = root.findViewById(R.id.spinner_voip_incoming);
                        if (spInc.getSelectedItemPosition() == 2) {
                            ensureCallPermissionFor(getActivity());
                            AppState.useVoipIncoming = 2;
                        } else {
                            if (spInc.getSelectedItemPosition() == 0) {
                                ensureCallPermissionFor(getActivity());
                                AppState.useVoipIncoming = 0;
                            } else AppState.useVoipIncoming = 1;
                        }
                        Log.d("use_voip", "set incoming to " + Integer.toString(AppState.useVoipIncoming));
                    } else {
                        // The identity branch attaches identityAdapter only when the spinner has no
                        // adapter yet and recent numbers exist, then takes the signalling number
                        // from the identityNumbers entry at the selected position.
                        try {
                            Spinner spId = root.findViewById(R.id.spinner_voip_identity);
                            if (spId != null) {
                                if (AppState.identityNumbers.size() > 0 && appState.identityAdapter != null) {
                                    if (spId.getAdapter() == null) {
                                        spId.setAdapter(appState.identityAdapter);
                                    }
                                    if (position < AppState.identityNumbers.size() - 1 && position >= 0) {
                                        AppState.signallingNumber = ((Account2) AppState.identityNumbers.get(position)).getNumber();
                                    } else
                                        AppState.signallingNumber = "";
                                }
                                Log.d("voip_identity", "new number: " + AppState.signallingNumber);
                                // Announces the new identity on the local broadcaster with action
                                // "ch.talnedor.wwmobile.task.refresh" and extra cat =
                                // "voip_identity"; any exception in this branch is swallowed, so
                                // no broadcast goes out when one occurs.
                                Intent intent = new Intent("ch.talnedor.wwmobile.task.refresh");
                                intent.putExtra("cat", "voip_identity");
                                LocalBroadcastManager.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // Runs for both branches, so settings are saved after every accepted selection
                    // on any of the three spinners.
                    AppState.saveSettings(getContext());
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.settingsSpinnerTouched = true;

                    return false;
                }
            };
            // Outgoing mode 0 or 2 selects the matching position and anything else selects 1;
            // skipped unless the adapter has at least three entries.
            Spinner sp = root.findViewById(R.id.spinner_voip_outgoing);
            if (sp.getAdapter().getCount() > 2) {
                if (AppState.useVoip == 0) sp.setSelection(0, false);
                else if (AppState.useVoip == 2) sp.setSelection(2, false);
                else sp.setSelection(1, false);
            }
            sp.setOnItemSelectedListener(voipListener);
            sp.setOnTouchListener(touchListener);


            // The incoming spinner uses the same three-way mapping and shares the same listener
            // and touch listener as the outgoing one.
            Spinner spIncoming = root.findViewById(R.id.spinner_voip_incoming);
            if (spIncoming.getAdapter().getCount() > 2) {
                if (AppState.useVoipIncoming == 0) spIncoming.setSelection(0, false);
                else if (AppState.useVoipIncoming == 2) spIncoming.setSelection(2, false);
                else spIncoming.setSelection(1, false);
            }
            spIncoming.setOnItemSelectedListener(voipListener);
            spIncoming.setOnTouchListener(touchListener);

            // Tries to select the entry that equals the stored signalling number; the search is
            // skipped when the number is null or empty or the adapter is empty.
            Spinner spId = root.findViewById(R.id.spinner_voip_identity);
            boolean success = false;
            if (spId.getAdapter().getCount() > 0 && AppState.signallingNumber != null && !AppState.signallingNumber.equals("")) {
                for (int i = 0; i < spId.getAdapter().getCount(); i++) {
                    Object obj = spId.getItemAtPosition(i);
                    if (obj.toString().equals(AppState.signallingNumber)) {
                        spId.setSelection(i, false);
                        success = true;
                        break;
                    }
                }
            }
            // With no match the last entry is selected, e.g. with four entries position 3.
            if (!success) {
                if (spId.getAdapter().getCount() > 0)
                    spId.setSelection(spId.getAdapter().getCount() - 1, false);
            }
            spId.setOnItemSelectedListener(voipListener);
            spId.setOnTouchListener(touchListener);


            // The TLS switch is filled first so that the TLS 1.3 only switch below can be greyed
            // out to match it.
            Switch sw0 = root.findViewById(R.id.usetls);
            if (AppState.tlsEnable == 1) {
                sw0.setChecked(true);
            } else
                sw0.setChecked(false);

            sw0.setOnCheckedChangeListener(tlsCheckedChangeListener);
            Switch sw0a = root.findViewById(R.id.onlyTls13);
            if (AppState.onlyTls13 == 1) {
                sw0a.setChecked(true);
            } else
                sw0a.setChecked(false);

            sw0a.setEnabled(AppState.tlsEnable == 1);
            sw0a.setOnCheckedChangeListener(tlsCheckedChangeListener);

            // Auto reject writes the isChecked argument directly into AppState and saves, unlike
            // the shared listeners that read their switches back.
            Switch sw0c = root.findViewById(R.id.autoReject);
            if (AppState.autoReject == 1) {
                sw0c.setChecked(true);
            } else
                sw0c.setChecked(false);

            sw0c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AppState.autoReject = 1;
                    } else {
                        AppState.autoReject = 0;
                    }
                    AppState.saveSettings(getContext());
                }
            });

            Switch sw03 = root.findViewById(R.id.smallBandwidth);
            if (AppState.smallBwCodec.equals("1")) {
                sw03.setChecked(true);
            } else
                sw03.setChecked(false);

            sw03.setOnCheckedChangeListener(tlsCheckedChangeListener);

            Switch sw04 = root.findViewById(R.id.echoCancellation);
            if (AppState.echoCanceller.equals("1")) {
                sw04.setChecked(true);
            } else
                sw04.setChecked(false);

            sw04.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Turning echo cancellation on first shows a warning dialog that can only be
                    // closed with OK; the setting is stored whether or not the dialog is read.
                    if (isChecked) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppState.mainActivity);
                        AlertDialog alertDialog = dialogBuilder.create();
                        dialogBuilder.setMessage(getString(R.string.echo_warning));
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        dialogBuilder.show();
                    }

                    // The stored value comes from reading the switch again, not from the isChecked
                    // argument, and is written as "1" or "0".
                    if (((Switch) root.findViewById(R.id.echoCancellation)).isChecked()) {
                        AppState.echoCanceller = "1";
                    } else {
                        AppState.echoCanceller = "0";
                    }

                    AppState.saveSettings(getContext());
                    wwmobile.echoCancellerChanged = true;
                }
            });
            // Vibrate-on-ringing is stored as the string "1" or "0" and saved on every change.
            Switch sw05 = root.findViewById(R.id.useVibrateRinging);
            if (AppState.vibrate.equals("1")) {
                sw05.setChecked(true);
            } else
                sw05.setChecked(false);

            sw05.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        AppState.vibrate = "1";
                    } else {
                        AppState.vibrate = "0";
                    }

                    AppState.saveSettings(getContext());
                }
            });

            Switch switchBatteryOptimizations = root.findViewById(R.id.switchBatteryOptimizations);
            // Clears any listener before the checked state is set from the system, so reflecting
            // the current state cannot open the dialogs below.
            switchBatteryOptimizations.setOnCheckedChangeListener(null);
            String packageName = getContext().getPackageName();
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // The switch mirrors whether the system already exempts this package from battery
            // optimization; AppState holds no copy of this.
            if (pm.isIgnoringBatteryOptimizations(packageName))
                switchBatteryOptimizations.setChecked(true);
            else {
                switchBatteryOptimizations.setChecked(false);
            }
            switchBatteryOptimizations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking shows an explanation; only on OK does the system request screen
                    // open with this package's URI, and any failure to start it is ignored.
                    if (isChecked) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        AlertDialog alertDialog = dialogBuilder.create();
                        dialogBuilder.setMessage(getString(R.string.remove_battery_optimizations));
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                    startActivity(intent);
                                } catch (Exception ex1) {
                                }
                            }
                        });

                        dialogBuilder.show();

                    } else {
                        // Unchecking does not change the system exemption; it only shows a dialog
                        // that can be closed with OK alone.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppState.mainActivity);
                        AlertDialog alertDialog = dialogBuilder.create();
                        dialogBuilder.setMessage(getString(R.string.no_restrict_battery_optimizations));
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        dialogBuilder.show();
                    }
                }
            });

            Switch switchBackgroundData = root.findViewById(R.id.switchBackgroundData);

            // The listener is cleared before the state is set, for the same reason as the battery
            // switch.
            switchBackgroundData.setOnCheckedChangeListener(null);
            ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The switch is usable only while the system restricts background data, whether or not
            // this app is exempt; otherwise it is greyed out and gets no listener.
            if (manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {

                switchBackgroundData.setEnabled(true);
                if (manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED)
                    switchBackgroundData.setChecked(true);
                else
                    switchBackgroundData.setChecked(false);
                switchBackgroundData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking opens the system screen for background data restrictions for
                        // this package; unchecking only shows a message dialog.
                        if (isChecked) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppState.mainActivity);
                            AlertDialog alertDialog = dialogBuilder.create();
                            dialogBuilder.setMessage(getString(R.string.no_restrict_background_data));
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            dialogBuilder.show();
                        }
                    }
                });
            } else {
                switchBackgroundData.setEnabled(false);
            }

            // When more than one recent number exists, the identity spinner is switched to
            // identityAdapter and the saved number is searched again, this time by comparing each
            // Account2's number.
            Spinner sp2 = root.findViewById(R.id.spinner_voip_identity);
            try {
                if (sp2 != null) sp2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                if (AppState.identityNumbers.size() > 1 && appState.identityAdapter != null) {
                    sp2.setAdapter(appState.identityAdapter);

                    boolean found = false;
                    for (int i = 0; i < sp2.getAdapter().getCount(); i++) {
                        Account2 account = (Account2) sp2.getItemAtPosition(i);
                        if (account.getNumber().equals(AppState.signallingNumber)) {
                            sp2.setSelection(i, false);
                            found = true;
                            break;
                        }
                    }
                    // no matching identity: fall back to the last entry
                    if (!found && sp2.getAdapter().getCount() > 0)
                        sp2.setSelection(sp2.getAdapter().getCount() - 1, false);
                }
            } catch (Exception ex) {
            }

            // Reloads contacts: clears the filter flag, then starts a DataLoader with the stored
            // SIP credentials against the contacts URL built from the configured host.
            actionButton = root.findViewById(R.id.btnAction);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url1 = AppState.host;

                    main.appState.contactsStored = false;

                    DataLoader dl = new DataLoader(getActivity().getApplicationContext(), AppState.sipUser, AppState.sipPassword, appState, 0, 6);
                    dl.execute("https://" + url1 + "/cti.php?function=get_contacts&want_ts=1");

                }
            });

            // Clears all locally cached data in one tap, with no confirmation before it starts.
            actionButton = root.findViewById(R.id.btnDeleteCache);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CallDatabase db1 = CallDatabase.getInstance(getActivity());
                    SQLiteDatabase sqObj = db1.getWritableDatabase();

                    // Both call tables are emptied before VACUUM, which rebuilds the database file
                    // so the freed pages go back to the file system; the handle is then given back
                    // through closeDatabase.
                    sqObj.execSQL("DELETE FROM call_history");
                    sqObj.execSQL("DELETE FROM call_tasks");
                    sqObj.execSQL("VACUUM");
                    db1.closeDatabase(sqObj);

                    BuddyDatabase bdb = BuddyDatabase.getInstance(getActivity());
                    sqObj = bdb.getWritableDatabase();

                    // The buddy list lives in a separate database and is cleared and vacuumed the
                    // same way.
                    sqObj.execSQL("DELETE FROM buddylist");

                    sqObj.execSQL("VACUUM");
                    bdb.closeDatabase(sqObj);

                    // Resets the stored timestamps and group selection and empties the in-memory
                    // history cache, so no old state stays behind the now empty tables.
                    AppState.callsTs = "";

                    AppState.callsTsUid = "";
                    appState.buddyStatesTs = "";

                    appState.loadedBuddies.clear();

                    // Saves so the cleared timestamps are persisted, passing
                    // wwmobile.getInstance() as the context.
                    AppState.saveSettings(wwmobile.getInstance());
                    // Deletes only files whose paths end in .png or .csum, compared in lower case
                    // under Locale.ROOT so e.g. "A.PNG" matches; other files in the files
                    // directory are kept and a failed delete is ignored.
                    File[] list = getActivity().getFilesDir().listFiles();
                    for (File aFile : list) {

                        String path = aFile.getAbsolutePath();
                        if (path.toLowerCase(Locale.ROOT).endsWith(".png") || aFile.getAbsolutePath().toLowerCase(Locale.ROOT).endsWith(".csum"))
                            try {
                                aFile.delete();
                            } catch (Exception ex1) {
                            }
                    }
                    // Confirms the wipe with a dialog that can be closed only with OK; it is built
                    // on AppState.mainActivity rather than on the fragment's own context.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppState.mainActivity);
                    AlertDialog alertDialog = dialogBuilder.create();
                    dialogBuilder.setMessage("Der cache wurde gelöscht");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    dialogBuilder.show();


                }
            });
            // Returns the populated view; every listener above captures root and finds its views
            // through it, so they keep working for as long as this view exists.
            return root;
        }

        /**
         * Returns a new instance of this fragment.
         */
        public static AboutFragment newInstance() {
            AboutFragment frag = new AboutFragment();
            return frag;
        }
    }

	public static int stateCode;

	/**
	 * Builds the list screen; it keeps no state of its own beyond listView and reads everything
	 * from appState, so a recreated view shows the same filter, search text and group.
	 */
	public static class ListFragment extends Fragment {
		ListView listView;
		/**
		 * The result of getActivity() is cast to main, so this fragment must sit in a main activity or the
		 * pull-to-refresh throws ClassCastException.
		 */
		SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				((main) getActivity()).loadPresence(true);
			}
		};

		public static ListFragment newInstance() {
			return new ListFragment();
		}

		@Override
		public View onCreateView(LayoutInflater layoutInflater_, ViewGroup body, Bundle savedInstanceState) {
			View bodyView = layoutInflater_.inflate(R.layout.list, body, false);
			listView = bodyView.findViewById(R.id.listView);
			TextView textView = (TextView) bodyView.findViewById(R.id.textView);
			textView.setText(getString(R.string.pullday, AppState.buddyRefreshTs));

			//LONG CLICK SETTING
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
					if (AppState.useVoip == 0 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.create();
						builder.setMessage(getString(R.string.dial_number,
								((Buddy) appState.filteredBuddies.get(index)).getDisplayName()));

						builder.setCancelable(false);
						// The number is stored in AppState.numberToDial because the dialog buttons
						// run later and read it from there; pendingNumber is cleared at the same
						// time.
						AppState.numberToDial = ((Buddy) appState.filteredBuddies.get(index)).getNumber();
						AppState.pendingNumber = "";
						builder.setPositiveButton("Callthrough", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The callthrough dial only happens when ensureCallPermissionFor
								// returns true; otherwise nothing is dialed from this button.
								if(ensureCallPermissionFor(getActivity()))appState.dialNumber(AppState.numberToDial, AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, getActivity());
							}
						});
						builder.setNeutralButton("VoIP", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppState.mainActivity.startVoipCall(AppState.numberToDial);
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						builder.show();
					} else if (AppState.useVoip==2 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
						AppState.numberToDial = ((Buddy) appState.filteredBuddies.get(index)).getNumber();
						AppState.pendingNumber = "";
						if(ensureCallPermissionFor(getActivity()))appState.dialNumber(AppState.numberToDial, AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, getActivity());
					}
					else {
						AppState.numberToDial = ((Buddy) appState.filteredBuddies.get(index)).getNumber();
						AppState.pendingNumber = "";
						AppState.mainActivity.startVoipCall(AppState.numberToDial);
					}
					// Returning true reports the long press as consumed, so no tap follows it.
					return true;
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (view == null) return;
					// The fourth argument, the row id, is used as the index into filteredBuddies,
					// so this relies on the adapter's ids being equal to list positions.
					String num = ((Buddy) appState.filteredBuddies.get((int) id)).getNumber();
					AppState.mainActivity.dialNumber(num, true, false, ((Buddy) appState.filteredBuddies.get((int) id)).getDisplayName());
				}
			});
			listView.setAdapter(appState.buddyAdapter);

			Spinner spinner = (Spinner) bodyView.findViewById(R.id.goodChoice);

			appState.buddyGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(appState.buddyGroupAdapter);

            //restore last choice
            try {
                // Looks up the saved group id, 0 if none, and selects the spinner row whose group
                // has that id. For example, a saved id of 12 on the item at index 3 gives
                // setSelection(3, false) and a refilter. This runs before the selection listener
                // is attached, and any exception leaves the default row.
                SharedPreferences pref = getContext().getSharedPreferences("uiPrefs", Context.MODE_PRIVATE);
                int savedId = pref.getInt("selected_group_id", 0);

                for(int i = 0; i < appState.buddyGroupAdapter.getCount(); i++) {
                    BuddyGroup group = (BuddyGroup) appState.buddyGroupAdapter.getItem(i);
                    if(group.getId() == savedId) {
                        if(spinner.getAdapter().getCount()>i){
                            spinner.setSelection(i, false);
                            applyFilter(true);
                        }
                        break;
                    }
                }
            } catch(Exception e) {
                // keep the default selection
            }

			//spinner
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Ignores selections that did not follow a touch, and clears the flag so the
					// next selection made by code is ignored as well.
					if (!appState.presenceSpinnerTouched) return;
					appState.presenceSpinnerTouched = false;
					if (view == null) return;
					Spinner spinner = view.getRootView().findViewById(R.id.goodChoice);
					if (spinner != null) {
						int selectedPosition = spinner.getSelectedItemPosition();
						// The group is read from AppState.buddyGroupList at the spinner position,
						// which assumes that list is in the same order as buddyGroupAdapter.
						int groupId = ((BuddyGroup) AppState.buddyGroupList.get(selectedPosition)).getId();

						// Writes to the same "uiPrefs" key that the restore step above reads, so
						// the choice survives the next onCreateView.
						SharedPreferences pref = wwmobile.getInstance().getSharedPreferences("uiPrefs", Context.MODE_PRIVATE);
						pref.edit().putInt("selected_group_id", groupId).apply();

						applyFilter(true);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Marks that the user is touching the spinner; returning false lets the
					// spinner still open normally.
					appState.presenceSpinnerTouched=true;
					return false;
				}
			});

			final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) bodyView.findViewById(R.id.swipe_refresh_layout);
			swipeRefreshLayout.setOnRefreshListener(refreshListener);

			//search text
			EditText searchText = (EditText) bodyView.findViewById(R.id.searchText);
			// The previous search text is restored before the watcher is added, so restoring it
			// does not cause an extra filter pass.
			searchText.setText(appState.buddyFilterText);
			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke stores the text in appState.buddyFilterText and refilters, so
					// the search survives the view being rebuilt.
					appState.buddyFilterText = s.toString();
					applyFilter(true);
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			// With no restored search text the search field and its close button start hidden; a
			// non-empty restored search stays visible.
			if (searchText.getText().toString().equals("")) {
				searchText.setVisibility(View.GONE);
				ImageButton closeSearchButton = (ImageButton) bodyView.findViewById(R.id.closeSearchButton);
				closeSearchButton.setVisibility(View.GONE);
				searchText.setVisibility(View.GONE);
			}


			ImageButton searchButton = (ImageButton) bodyView.findViewById(R.id.searchButton);
			// Toggles the search row. Hiding it also clears the text, which fires the watcher and
			// refilters with an empty search, and closes the keyboard. Showing it focuses the
			// field and asks for the keyboard.
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					View top = view.getRootView();
					ImageButton imageClearButton = (ImageButton) top.findViewById(R.id.closeSearchButton);
					EditText searchText = (EditText) top.findViewById(R.id.searchText);
					if (searchText.getVisibility() == View.VISIBLE) {
						imageClearButton.setVisibility(View.GONE);
						searchText.setVisibility(View.GONE);
						searchText.setText("");
						InputMethodManager imm = (InputMethodManager) view.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					} else {
						imageClearButton.setVisibility(View.VISIBLE);
						searchText.setVisibility(View.VISIBLE);
						searchText.requestFocus();
						InputMethodManager imm = (InputMethodManager) view.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});

			ImageButton closeSearchButton = (ImageButton) bodyView.findViewById(R.id.closeSearchButton);
			// Same as the hide branch of the search button: clearing the text through the watcher
			// resets the filter.
			closeSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					View top = view.getRootView();
					ImageButton imageClearButton = (ImageButton) top.findViewById(R.id.closeSearchButton);
					imageClearButton.setVisibility(View.GONE);
					EditText searchText = (EditText) top.findViewById(R.id.searchText);
					searchText.setVisibility(View.GONE);
					searchText.setText("");
					InputMethodManager imm = (InputMethodManager) view.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			});

			TextView presenceLabel = (TextView) bodyView.findViewById(R.id.presenceTextView);
			if(presenceLabel!=null){
				presenceLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Asks for a free-text presence note, prefilled with
						// AppState.presenceInfo when set; on yes the text is URL-encoded with
						// Uri.encode and sent as new_info.
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(getText(R.string.updatePresence));
						final EditText input = new EditText(getActivity());
						input.setInputType(InputType.TYPE_CLASS_TEXT);
						if (AppState.presenceInfo != null) input.setText(AppState.presenceInfo);
						else input.setText("");
						alert.setView(input);
						alert.setCancelable(true);
						alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String info=input.getText().toString();
								DataLoader loader=new DataLoader(getActivity(),AppState.sipUser,AppState.sipPassword,appState,0,82);
								loader.execute("https://"+ AppState.host+"/cti.php?function=set_presence&new_info="+Uri.encode(info));
							}
						});
						alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
						AlertDialog dialog = alert.create();
						dialog.show();
					}
				});
			}
			Spinner stateSpinner = (Spinner) bodyView.findViewById(R.id.spinnerState);
			if (stateSpinner != null) {
				stateSpinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						appState.presenceSpinnerTouched = true;
						return false;
					}
				});

				// The listener is removed before setting the selection from AppState.presenceState,
				// so restoring the shown state does not send a presence change.
				stateSpinner.setOnItemSelectedListener(null);
				// Maps the state to a row only when the adapter has more than 6 items: 0 goes to
				// row 0, 7 to row 1, and -1 to 5 to value plus 1, so 3 gives row 4. Other values
				// leave the selection unchanged.
				if (stateSpinner.getAdapter().getCount()>6){
					if (AppState.presenceState==0)stateSpinner.setSelection(0,false);
					else if (AppState.presenceState==7)stateSpinner.setSelection(1,false);
					else if (AppState.presenceState<6 && AppState.presenceState>-2)
						stateSpinner.setSelection(AppState.presenceState + 1,false);
				}

				stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (!appState.presenceSpinnerTouched) return;
						if (view == null) return;
						appState.presenceSpinnerTouched = false;
						// Inverse of the mapping above: row 0 gives 0, row 1 gives 7, and row 2 or
						// higher gives pos minus 1, so row 4 gives 3.
						int newState = -1;
						if(pos==1)newState=7;
						else if(pos>0)newState=pos-1;
						else newState=0;
						// When appState.serverFeatures contains ",volatiletime," the user is first
						// asked for a validity; otherwise the new state is sent at once with no
						// validity parameter.
						if (appState.serverFeatures.contains(",volatiletime,")) {
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle(R.string.expirationdate);
							alert.setMessage(R.string.expirationmsg);
							final EditText input = new EditText(getActivity());
							input.setInputType(InputType.TYPE_CLASS_TEXT);
							input.setText("0");
							alert.setView(input);
							presenceState = newState;
							alert.setCancelable(false);
							alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
								}
							});
							alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									// A negative result from parseDuration shows an error and
									// sends nothing; the field starts at "0", so an unchanged
									// entry sends validity=0.
									int duration = parseDuration(input.getText().toString());
									if (duration < 0) {
										AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
										alertDialog.setMessage(getString(R.string.expirationerror));
										alertDialog.setCancelable(true);
										alertDialog.show();
									} else {
										DataLoader loader = new DataLoader(getActivity(), AppState.sipUser, AppState.sipPassword, appState, 0, 77);
										// Uses the static presenceState, not newState, because
										// this listener runs after the outer method has returned.
										String arg = "https://" + AppState.host + "/cti.php?function=set_presence&new_state=" + Integer.toString(presenceState) + "&validity=" + Integer.toString(duration);
										loader.execute(arg);
									}
								}
							});
							AlertDialog dialog = alert.create();
							dialog.show();
						} else {
							DataLoader loader = new DataLoader(getActivity(), AppState.sipUser, AppState.sipPassword, appState, 0, 77);
							String arg = "https://" + AppState.host + "/cti.php?function=set_presence&new_state=" + Integer.toString(newState);
							loader.execute(arg);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			return bodyView;
		}
	}
}
