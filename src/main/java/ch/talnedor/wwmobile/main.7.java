/*
 * Updates the activity's screen whenever a background task reports back by broadcast. The inner
 * RefreshReceiver reads the intent's action and its "cat" extra, then refreshes the matching
 * views: it stamps the time on data views, stops swipe-refresh spinners, and resyncs the presence
 * spinner, the identity spinner, the settings button icon and the token switch. Timestamps and
 * flags live in static AppState fields so other screens can read them, and some branches persist
 * them with saveSettings. User changes to the presence spinner or the token switch go back to the
 * server through DataLoader requests built from AppState.host and the stored credentials. Loader
 * errors can also carry a "msg" extra, which is shown in one reused dialog.
 */
package ch.talnedor.wwmobile;

import data.Account2;
import data.Contact;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class main extends AppCompatActivity implements Handler.Callback, InitCallback {

    /**
     * Receiver whose onReceive drives every UI update below; as an inner class it reaches the
     * activity's window, fields and methods directly.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * The one dialog used for loader error messages: created on the first error that carries text,
     * then only given a new message, so at most one such dialog exists.
     */
    private AlertDialog alertDialog = null;

    public static int callCount;

    /**
     * Pixels added to one line's height when the login status view shows an error text.
     */
    private static int activeCounter;

    /**
     * Presence state chosen in the spinner, already mapped from list position to server value; the
     * validity dialog's OK callback runs later and reads it from here.
     */
    static int presenceState;

    /**
     * Set to 1 when a mobile_data loader error arrives.
     */
    static int dialLimit;

    static AlertDialog activeDialog;

    /**
     * Starts empty; a contacts loader error copies it into appState.pendingDialText.
     */
    static String contactFilter = "";

    /**
     * Handler bound to this activity, which also implements Handler.Callback.
     */
    private final MainHandler handler = new MainHandler(this);

    /**
     * Shared state object: instance members such as isBusy, searchQuery and the adapters are read
     * through it, while the timestamps and server settings are static on AppState.
     */
    static AppState appState;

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
                    TextView tv = (TextView) rootView.findViewById(R.id.overwrite_ts);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_overwrite));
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
                    TextView tv = (TextView) rootView.findViewById(R.id.calls_ts);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_calls));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                    AppState.callsRefreshTs = now;
                } else if (category.equals("callhist2")) {

                    // Same view updates as callhist1, but the new timestamp is also saved with
                    // saveSettings so it survives a restart.
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.calls_ts);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_calls));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                    AppState.callsRefreshTs = now;

                    AppState.saveSettings(main.this);

                } else if (category.equals("diversions")) {

                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.diversions_ts);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    // The timestamp is stored before the spinner stops, and settings are saved
                    // last so the saved copy includes the new time.
                    AppState.diversionsRefreshTs = now;

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_diversions));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                    AppState.saveSettings(main.this);
                } else if (category.equals("buddy_states")) {

                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    String now = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    TextView tv = (TextView) rootView.findViewById(R.id.buddy_ts);
                    if(tv != null)
                        tv.setText(getString(R.string.data_view_ts, now));

                    // Buddy timestamps are kept in memory only; this branch never calls
                    // saveSettings.
                    AppState.buddyRefreshTs = now;

                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_buddy));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }

                } else if (category.equals("presence")) {

                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                    // The status line shows AppState.lastErrorText when it is non-empty; otherwise
                    // the view is hidden and its height set to 0 so it takes no space.
                    TextView tv = (TextView) rootView.findViewById(R.id.login_statusview);
                    if (tv != null) {
                        if (AppState.lastErrorText != null && !AppState.lastErrorText.equals("")) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setHeight(tv.getLineHeight() + activeCounter);
                            tv.setText(AppState.lastErrorText);
                        } else {
                            tv.setVisibility(View.INVISIBLE);
                            tv.setHeight(0);
                        }
                    }

                    // Brings the presence spinner in line with AppState.missedTotal without
                    // sending anything back to the server.
                    final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_missed);
                    // More than 6 entries is required because the highest position used below is 6
                    // (missedTotal 5 plus 1).
                    if(spinner != null && spinner.getAdapter().getCount() > 6) {
                        // Mapping from value to position: 0 goes to 0, 7 goes to 1, and -1..5 go
                        // to value+1; for example, missedTotal 3 selects position 4. If the
                        // spinner already shows that position, the method returns and the existing
                        // listener stays attached.
                        if (AppState.missedTotal == 0) {
                            if (spinner.getSelectedItemPosition() != 0) {
                                // The listener is detached before the programmatic selection so
                                // that this change does not look like a user choice and send a
                                // set_presence request.
                                spinner.setOnItemSelectedListener(null);
                                spinner.setSelection(0, false);
                            } else {
                                return;
                            }
                        } else if (AppState.missedTotal == 7) {
                            if (spinner.getSelectedItemPosition() != 1) {
                                spinner.setOnItemSelectedListener(null);
                                spinner.setSelection(1, false);
                            } else {
                                return;
                            }
                        } else if (AppState.missedTotal < 6 && AppState.missedTotal > -2) {
                            if (spinner.getSelectedItemPosition() != (AppState.missedTotal + 1)) {
                                spinner.setOnItemSelectedListener(null);
                                spinner.setSelection(AppState.missedTotal + 1, false);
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
                                // Proceeds only while appState.isBusy is true, and clears it
                                // before sending, so further selections are ignored until the flag
                                // is set again.
                                if (!appState.isBusy) {
                                    return;
                                }
                                // A null view is skipped, so selections reported without a view
                                // send nothing.
                                if (view == null) {
                                    return;
                                }

                                appState.isBusy = false;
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
                                if (appState.searchQuery.contains(",volatiletime,")) {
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
                    // exists; with one or none it is left untouched and autoStart keeps its value.
                    if (AppState.recentNumbers.size() > 1 && ctx != null) {
                        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_identity);
                        // The shared missedAdapter is reattached, then the loop selects the entry
                        // whose number equals AppState.signallingNumber; each item must be an
                        // Account2, or the cast fails.
                        if (spinner != null && appState.missedAdapter != null) {
                            spinner.setAdapter(appState.missedAdapter);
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
                        AppState.autoStart = false;
                    }

                } else if (category.equals("contact_ts")) {
                    try {
                        // vergleiche: aktueller letzter sync-state <-> synchronisierter state   gruene farbe wenn ->> aktueller <<-  oder kein state
                        // gleich oder beide leer
                        final ImageButton settingsButton = ((ImageButton) getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.imageButtonSettings));
                        Log.d("wwmobile", "contact_ts: " + AppState.lastSyncState + " synced: " + AppState.syncedContactTs);
                        // Example: lastSyncState "A" with syncedContactTs "A" gives the green
                        // icon, "A" with "B" or null gives the plain icon, and an empty or null
                        // lastSyncState always gives green.
                        if (AppState.lastSyncState == null || AppState.lastSyncState.equals("")) {
                            settingsButton.setImageResource(R.drawable.ic_menu_settings_green);
                        } else if (AppState.syncedContactTs == null || !AppState.syncedContactTs.equals(AppState.lastSyncState)) {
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

                        int[] trackColorsActive = new int[] {
                                Color.WHITE, Color.WHITE
                        };

                        int[] trackColorsInactive = new int[] {
                                Color.BLACK, Color.WHITE
                        };

                        // The tint lists are applied to the switch's current thumb and track
                        // drawables each time token_info arrives.
                        DrawableCompat.setTintList
                                (DrawableCompat.i
                                                (mSwitch.getThumbDrawable()),
                                        new ColorStateList(thumbStates, trackColorsActive));
                        DrawableCompat.setTintList
                                (DrawableCompat.i
                                                (mSwitch.getTrackDrawable()),
                                        new ColorStateList(thumbStates, trackColorsInactive));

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
                                            ab.t(new ColorDrawable(toolbarOn));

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
                                            ab.t(new ColorDrawable(toolbarOff));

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

                        // The listener is removed while the switch is synced to AppState.firstRun,
                        // so setChecked here does not send set_token_active back to the server.
                        mSwitch.setOnCheckedChangeListener(null);
                        // firstRun true means checked and false means unchecked; setChecked is
                        // called only when the switch differs.
                        if (AppState.firstRun && !mSwitch.isChecked()) {
                            mSwitch.setChecked(true);
                        } else if (!AppState.firstRun && mSwitch.isChecked()) {
                            mSwitch.setChecked(false);
                        }
                        // The colours are applied directly here because the listener is detached;
                        // the status bar is rewritten only when its colour differs from the
                        // target.
                        try {
                            // farbe in abhängigkeit vom toggle setzen
                            if (AppState.firstRun) {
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
                                    ab.t(new ColorDrawable(toolbarOn));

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
                                    ab.t(new ColorDrawable(toolbarOff));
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
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_buddy));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("calls")) {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_calls));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("diversions")) {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_diversions));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("override_controls")) {
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_overwrite));
                    if (srl != null) {
                        srl.setRefreshing(false);
                    }
                } else if(category.equals("mobile_data")) {
                    // A mobile_data failure stops all four refresh spinners, since it can affect
                    // any of the views.
                    final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_buddy));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_calls));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_diversions));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    {
                        final SwipeRefreshLayout srl = ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_overwrite));
                        if (srl != null) {
                            srl.setRefreshing(false);
                        }
                    }
                    dialLimit = 1;
                    {
                        final View rootView2 = rootView;

                        // Shows the stored last-success timestamps, not the current time, so each
                        // view still reports when its data was last fetched.
                        TextView tv = (TextView) rootView2.findViewById(R.id.calls_ts);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.callsRefreshTs));

                        tv = (TextView) rootView2.findViewById(R.id.diversions_ts);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.diversionsRefreshTs));

                        tv = (TextView) rootView2.findViewById(R.id.overwrite_ts);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.overrideControlRefreshTs));

                        tv = (TextView) rootView2.findViewById(R.id.buddy_ts);
                        if(tv != null)
                            tv.setText(getString(R.string.data_view_ts, AppState.buddyRefreshTs));
                    }

                    // Reloads the call history with false, then turns adapter notification back on
                    // and notifies once so the list redraws.
                    appState.loadCallHistory(false);
                    appState.callHistoryAdapter.setNotifyOnChange(true);
                    appState.callHistoryAdapter.notifyDataSetChanged();

                } else if(category.equals("contacts")) {
                    EditText editText = ((EditText) getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.editTextContactFilter));
                    // The contact caches are cleared first, so the new search reads fresh data
                    // instead of cached results.
                    ContactLookup.clearCaches();
                    if (editText != null) {
                        appState.pendingDialText = contactFilter;
                        String search = editText.getText().toString();
                        if(search != null) {
                            try {
                                ArrayList<Contact> l = ContactLookup.searchContacts(search, main.this, 0, null);
                                // Notifications are off while cachedNumbers is cleared and
                                // refilled, so the list is not redrawn for every contact added.
                                appState.statusAdapter.setNotifyOnChange(false);
                                appState.cachedNumbers.clear();
                                for (int i = 0; i < l.size(); ++i) {
                                    appState.cachedNumbers.add(l.get(i));
                                }
                                appState.statusAdapter.setNotifyOnChange(true);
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

}
