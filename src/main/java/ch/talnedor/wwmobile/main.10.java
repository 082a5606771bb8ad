/*
 * Runs the app's main screen: a call history list, a diversion list and a list of override
 * controls, each a static nested fragment that reads and writes the shared static AppState. Row
 * taps become actions: dialling a number, opening a note dialog, confirming deletion of a call,
 * opening DiversionActivity, or confirming an override toggle. Server changes go out as cti.php
 * requests through DataLoader, using the SIP user and password held in AppState. The history
 * fragment restores its two spinners from the private "_" preferences, writes them back when the
 * user picks a new value, and then reloads the history. A text filter rebuilds the visible call
 * list from the full history on every keystroke, and pull-to-refresh on each list calls back into
 * the hosting main activity to reload that list.
 */
package ch.talnedor.wwmobile;

import data.DiversionEntry;
import data.LegendItem;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.Locale;
import java.util.TimerTask;

public class main extends AppCompatActivity implements Handler.Callback, InitCallback {
    private androidx.fragment.app.Fragment currentFragment;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Static so the static nested fragments can reach it; lists, adapters and dialog parameters
     * below all pass through this one instance, so its fields are the state the handlers share.
     */
    static AppState appState;

    NavigationHelper navigationHelper;

    private boolean created = false;

    private AlertDialog alertDialog = null;

    private TimerTask CountDown = null;
    private String digits = "";

    // x position of the last touch on the history list
    public static int callCount;
    private static int activeCounter;

    static int listMode;

    // history row marked by the first long click; a second long click copies its number
    static int lastSpinnerPosition = -1;

    static int lastTab;
    static int pendingCount;

    /**
     * Lowercased text of the history filter box; being static it outlives the fragment view, so
     * onCreateView writes it back into the box and into appState.filterText when the view is
     * rebuilt.
     */
    private static String searchFilter;

    /**
     * Call history tab. Its row click handler relies on callCount having been set by the touch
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
            frag.z1(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedState) {

            SwipeRefreshLayout swipeLayout;

            View view = inflater.inflate(R.layout.fragment_history, container, false);
            // Get ListView object from xml--------------------------------
            listView = view.findViewById(R.id.lv_id);
            TextView textHours = view.findViewById(R.id.header_text);
            // The header shows the last refresh of the call list, formatted into the list_refresh
            // string from AppState.callsRefreshTs.
            textHours.setText(getString(R.string.list_refresh, AppState.callsRefreshTs));

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            callCount = Math.round(event.getX());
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
                    // layout, not in the row; with no spinner sinp stays -1, which sends a
                    // notes-icon tap to the note dialog rather than the delete dialog.
                    Spinner spinner = v.getRootView().findViewById(R.id.hist_spinner1);
                    int sinp = -1;
                    if (spinner != null)
                        sinp = spinner.getSelectedItemPosition();

                    long ts = System.currentTimeMillis();
                    ImageView icon = v.findViewById(R.id.notesicon);
                    if (icon != null) {
                        int[] topCorner = new int[2];
                        icon.getLocationOnScreen(topCorner);
                        // touched on the notes icon
                        if (topCorner[0] - 10 < callCount) {
                            // Spinner position 0 makes the icon a delete action; any other list
                            // mode opens the note dialog for the row's caller.
                            if (sinp == 0) {
                                // show delete dialog
                                Log.d("wwmobile", "corners: " + topCorner[0] + " " + callCount);
                                AlertDialog.Builder builder = new AlertDialog.Builder(n());
                                builder.create();
                                builder.setMessage(S(R.string.delhist));
                                builder.setCancelable(false);
                                // position indexes appState.allCalls, the list the adapter shows
                                // after filtering, so the id belongs to the tapped row even while
                                // a filter is active.
                                final int callId = ((ContactInfo) appState.allCalls.get(position)).getCallId();
                                appState.sortMode = callId;
                                builder.setPositiveButton(S(R.string.delete),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Context c = n().getApplicationContext();
                                                // The call_id parameter is built from
                                                // appState.sortMode at the moment the button is
                                                // pressed, which is where the id was put just above.
                                                new DataLoader(
                                                        c,
                                                        AppState.sipUser,
                                                        AppState.sipPassword,
                                                        appState,
                                                        0,
                                                        78).execute(new String[]{"https://" + AppState.host + "/cti.php?function=delete_call_task&call_id=" +
                                                        Integer.toString(appState.sortMode)});
                                            }
                                        });
                                builder.setNegativeButton(S(R.string.abbrechen),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                builder.show();
                                // Returning here keeps an icon tap from also dialling the row.
                                return;
                            } else {
                                String contact = ((ContactInfo) appState.allCalls.get(position)).getCallerName();
                                // Caller name and number are placed in appState before
                                // showNoteDialog is called.
                                appState.callerName = contact;
                                appState.callerNumber = ((ContactInfo) appState.allCalls.get(position)).getCallerNumber();
                                showNoteDialog(n(), false);
                                return;
                            }
                        }
                    }
                    // A tap anywhere else on the row dials the row's dial number through the
                    // activity held in AppState.mainActivity, passing the partner name along.
                    String contact = ((ContactInfo) appState.allCalls.get(position)).getDialNumber();
                    AppState.mainActivity.dialNumber(contact, Boolean.TRUE, true,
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
                    if (lastSpinnerPosition != position) {
                        lastSpinnerPosition = position;
                        // Refreshing the adapter lets the rows redraw with the newly marked
                        // position; nothing is copied on this first long click.
                        appState.callsAdapter.notifyDataSetChanged();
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
                                ClipData clip = ClipData.newPlainText(S(R.string.dial_number), number);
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
            listView.setAdapter(appState.callsAdapter);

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
                    appState.callsAdapter.setNotifyOnChange(false);
                    View a = v.getRootView();
                    Spinner s1 = a.findViewById(R.id.hist_spinner1);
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
                    Spinner s2 = a.findViewById(R.id.hist_spinner2);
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
                    AppState.saveSettings(t());
                    appState.loadCallHistory(false);
                    appState.callsAdapter.setNotifyOnChange(true);
                    appState.callsAdapter.notifyDataSetChanged();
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

            int dirHours;
            try {
                SharedPreferences prf = wwmobile.getInstance().getSharedPreferences("_", MODE_PRIVATE);
                // The day count defaults to 7 when nothing is stored or reading the preferences
                // fails.
                dirHours = prf.getInt("history_days", 7);
            } catch (Exception e) {
                dirHours = 7;
            }

            // Get Spinner object from xml
            Spinner s2 = view.findViewById(R.id.hist_spinner2);
            if (!s2.getAdapter().isEmpty()) {
                for (int i = 0; i < s2.getAdapter().getCount(); i++) {
                    // Items are compared as strings, so dirHours 7 matches an item "7"; if no item
                    // matches, the spinner keeps its default and historyDays is not set here.
                    if (s2.getAdapter().getItem(i).equals(Integer.toString(dirHours))) {
                        s2.setSelection(i, false);
                        appState.historyDays = dirHours;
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

            EditText ttv = view.findViewById(R.id.filter_edit_text);
            ttv.addTextChangedListener(new TextWatcher() {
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
                    appState.callsAdapter.setNotifyOnChange(false);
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
                    appState.callsAdapter.setNotifyOnChange(true);
                    appState.callsAdapter.notifyDataSetChanged();
                }
            });

            EditText ttext = view.findViewById(R.id.filter_edit_text);
            // The watcher is already registered, so writing the stored filter back reruns the
            // filtering for the rebuilt view.
            ttext.setText(searchFilter);
            // With no stored filter the box and its clear button start hidden until the magnifier
            // button reveals them.
            if (ttext.getText().toString().equals("")) {
                ImageButton searchButton1 = view.findViewById(R.id.filter_clear);
                ttext.setVisibility(View.GONE);
                searchButton1.setVisibility(View.GONE);
                ttext.setVisibility(View.GONE);
            }

            ImageButton searchButton = view.findViewById(R.id.search_glass);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View ii = v.getRootView();
                    ImageButton searchButton1 = ii.findViewById(R.id.filter_clear);
                    EditText et = ii.findViewById(R.id.filter_edit_text);
                    // The magnifier works as a toggle. A visible box is hidden, emptied (through
                    // the watcher this restores the full list) and the keyboard closed; a hidden
                    // box is shown, focused and the keyboard requested.
                    if (et.getVisibility() == View.VISIBLE) {
                        searchButton1.setVisibility(View.GONE);
                        et.setVisibility(View.GONE);
                        et.setText("");
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else {
                        searchButton1.setVisibility(View.VISIBLE);
                        et.setVisibility(View.VISIBLE);
                        et.requestFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            searchButton = view.findViewById(R.id.filter_clear);
            // The clear button always performs the hiding half of the magnifier toggle, which also
            // empties the filter.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View ii = v.getRootView();
                    ImageButton searchButton1 = ii.findViewById(R.id.filter_clear);
                    EditText et = ii.findViewById(R.id.filter_edit_text);
                    searchButton1.setVisibility(View.GONE);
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
                ((main) n()).loadCallLog(true);
            }
        };

    }

    /**
     * Diversion list tab; its rows come from appState.diversions through
     * appState.diversionsAdapter.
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

            TextView textHours = rootView.findViewById(R.id.textView_dir);
            // The header shows the last diversion refresh, taken from
            // AppState.diversionsRefreshTs.
            textHours.setText(getString(R.string.list_refresh, AppState.diversionsRefreshTs));


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                    // The tapped entry reaches DiversionActivity through its static prefs field,
                    // so it has to be set before startActivity; FLAG_ACTIVITY_CLEAR_TOP returns to
                    // an existing DiversionActivity in the task rather than stacking another.
                    DiversionActivity.prefs = (DiversionEntry) appState.diversions.get(position);
                    Intent intent = new Intent(n(), DiversionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    n().startActivity(intent);

                }
            });
            listView.setAdapter(appState.diversionsAdapter);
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
                ((main) n()).loadDiversions(true);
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

            TextView textHours = rootView.findViewById(R.id.textView_cont);
            textHours.setText(getString(R.string.list_refresh, AppState.overrideControlRefreshTs));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, final int position, final long id) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(n());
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
                            // lastPollMillis is stamped just before the request starts.
                            AppState.lastPollMillis = System.currentTimeMillis();
                            FragmentActivity c = n();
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
                    builder.setNegativeButton(S(R.string.abbrechen),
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
                ((main) n()).loadOverrideControls(true);
            }
        };


    }

    /**
     * Only the factory is defined here; it creates the fragment with no arguments bundle.
     */
    public static class AboutFragment extends Fragment {

        Button actionButton;
        /**
         * Returns a new instance of this fragment.
         */
        public static AboutFragment newInstance() {
            AboutFragment frag = new AboutFragment();
            return frag;
        }
    }

}
