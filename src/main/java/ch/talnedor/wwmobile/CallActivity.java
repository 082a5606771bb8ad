/*
 * Runs the in-call screen: it shows who is on the line, the call state and a running duration, and
 * turns button taps and hardware digit keys into local broadcasts such as AUDIO_ROUTE,
 * PAUSE_RESUME, SEND_DTMF, HANGUP and the TRANSFER family. It never changes call state itself. It
 * reads the static flags in MyConnectionService to decide which command to send, and repaints when
 * messages reach the static activeHandler, which routes codes to updateCallStatus and
 * updateCallButtons. A transfer runs from showTransferList through showTransferDialog to
 * addTransferButtons. The abort, 3-way or complete button then ends it. The transfer dialog
 * borrows and rewrites the shared AppState adapters and filter fields, and restores them on
 * dismiss. A proximity wake lock is held only while the screen is resumed and no transfer list is
 * open.
 */
package ch.talnedor.wwmobile;

import data.Buddy;
import data.Contact;
import data.DetailEntry;

import org.pjsip.pjsua2.pjsip_inv_state;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback so WeakHandler can forward each message to handleMessage on this
 * instance.
 */
public class CallActivity extends AppCompatActivity implements Handler.Callback {
    /**
     * Set as the last step of onCreate and cleared in onDestroy and when the call ends. It is
     * public and static so code outside this class can reach the live screen. The transfer
     * dialog's dismiss listener treats null as a sign that the screen is gone.
     */
    public static WeakHandler activeHandler = null;
    /**
     * True only between onStart and onStop of this activity.
     */
    public static boolean started = false;
    /**
     * Counts one-second timer ticks; it wraps to 0 after 15 so a keepalive goes out on every
     * fifteenth tick.
     */
    private int keepAliveTicks = 0;
    /**
     * The last contact-search text that was processed, so a repeat of the same text only
     * reattaches the list instead of searching again.
     */
    private String lastSearch = "";
    private PowerManager.WakeLock mWakeLock = null;
    private final WeakHandler mHandler = new WeakHandler(this);
    /**
     * This initial value is never passed to newWakeLock: acquireWakeLock reassigns it by
     * reflection first, and if that fails it creates no lock at all.
     */
    private int proximityWakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private PowerManager powerManager;
    /**
     * The single duration timer. It is created the first time the status reaches 5, and cancelled
     * on hangup, at call end, or when a tick finds no current call.
     */
    private Timer durationTimer = null;
    /**
     * Row index of the contact whose numbers are being listed in the transfer dialog; it is
     * written when a contact row is tapped.
     */
    private int selectedIndex;
    /**
     * Stays false until the first new search text has been handled; after that, a repeat of the
     * same text also hides the soft keyboard.
     */
    private boolean hideKeyboardOnSearch = false;
    /**
     * 0 means the transfer dialog shows the group buddy list, 1 means it shows contact search;
     * only the two toggle buttons change it.
     */
    private int searchType = 0;
    /**
     * 1 while the list shows one contact's numbers from detailEntries, 0 while it shows contacts
     * from contactSearchResults; it decides which list a tapped row indexes.
     */
    private int showingNumbers = 0;

    /**
     * Asks the user to confirm a transfer to dst. dl is the transfer list dialog, closed together
     * with this one when OK or the direct option is chosen. Cancel closes only this confirmation,
     * so the list stays open for another pick.
     */
    private void showTransferDialog(final String dst, final AlertDialog dl) {
        // The builder takes its context from the activity content view.
        final ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        AlertDialog.Builder builder = new AlertDialog.Builder(viewGroup.getContext());
        builder.create();
        builder.setMessage(getString(R.string.transfer_to) + " " + dst);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.message_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK sends mode 0 and then switches the screen into the pending-transfer layout.
                Intent intent = new Intent("ch.talnedor.wwmobile.action.TRANSFER");
                intent.putExtra("dst", dst);
                intent.putExtra("mode", 0);
                try {
                    LocalBroadcastManager.getInstance(CallActivity.this.getApplicationContext()).sendBroadcast(intent);
                    // Marks a transfer in progress; onCreate checks this flag to rebuild the
                    // transfer buttons if the activity is created again. If currentCall is null
                    // the exception is swallowed, the buttons are not added, and both dialogs
                    // still close.
                    MyConnectionService.currentCall.transferPending = true;
                    CallActivity.this.addTransferButtons(viewGroup.getContext());
                } catch (Exception e) {
                }
                dialog.dismiss();
                if (dl != null) {
                    dl.dismiss();
                }
            }
        });
        builder.setNeutralButton(getString(R.string.transfer_directly), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The direct option sends mode 1 and leaves transferPending and the buttons unchanged,
                // so no abort or complete step is offered afterwards.
                Intent intent = new Intent("ch.talnedor.wwmobile.action.TRANSFER");
                intent.putExtra("dst", dst);
                intent.putExtra("mode", 1);
                try {
                    LocalBroadcastManager.getInstance(CallActivity.this.getApplicationContext()).sendBroadcast(intent);
                } catch (Exception e) {
                }
                dialog.dismiss();
                if (dl != null) {
                    dl.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Repaints the four toggle icons from the MyConnectionService flags; it sends nothing. Speaker
     * wins over Bluetooth: if both flags are true, the speaker icon shows on and the headset
     * button shows the plain call icon.
     */
    private void updateCallButtons() {
        ImageView imageview_speaker = findViewById(R.id.speaker_on);
        ImageView imageview_headset = findViewById(R.id.headset_on);
        if (MyConnectionService.speakerOn) {
            imageview_speaker.setImageResource(R.drawable.ic_action_volume_on);
            imageview_headset.setImageResource(R.drawable.ic_action_call);
        } else if (MyConnectionService.bluetoothOn) {
            imageview_speaker.setImageResource(R.drawable.ic_action_volume_muted);
            imageview_headset.setImageResource(R.drawable.ic_action_bluetooth_audio);
        } else {
            imageview_speaker.setImageResource(R.drawable.ic_action_volume_muted);
            imageview_headset.setImageResource(R.drawable.ic_action_call);
        }
        ImageView muteView = findViewById(R.id.silent_on);
        if (MyConnectionService.muted) {
            muteView.setImageResource(R.drawable.ic_action_mic_muted);
        } else {
            muteView.setImageResource(R.drawable.ic_action_mic);
        }
        ImageView holdView = findViewById(R.id.hold_on);
        // While on hold the button shows the play icon, and a tap on it sends RESUME from
        // changeHold.
        if (MyConnectionService.onHold) {
            holdView.setImageResource(R.drawable.ic_action_play);
        } else {
            holdView.setImageResource(R.drawable.ic_action_pause);
        }
    }

    /**
     * Starts an asynchronous DataLoader request for the online states of the selected group;
     * appState.buddyStatesTs goes in the ts parameter. Nothing waits for the result here.
     */
    private void refreshOnlineStates() {
        AppState appState = AppState.getInstance(this);
        new DataLoader(getApplicationContext(), AppState.sipUser, AppState.sipPassword, appState, 0, 2).execute("https://" + AppState.host + "/cti.php?function=get_online_states&want_pinfo=1&fullpresence=1&tiny=1&ts=" + appState.buddyStatesTs + "&user=" + AppState.sipUser);
    }

    /**
     * Opens the transfer picker. If the group adapter is not built yet, a non-forced call hands
     * over to main and returns. onNewIntent calls back with forceList true on want_transfer_ok. If
     * the adapter is still null at that point, nothing is shown, so the two activities cannot
     * loop.
     */
    private void showTransferList(boolean forceList) {
        final AppState appState = AppState.getInstance(this);
        if (appState.buddyAdapter == null) {
            if (!forceList) {
                // let the main activity load the lists first
                Intent intent = new Intent(this, main.class);
                intent.setAction("want_transfer");
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;
            }
            return;
        }
        // Online states are requested again each time the list opens, so the buddy presence shown
        // is fresh.
        refreshOnlineStates();
        final ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.select_transfer_dialog, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        // Snapshots the shared filters that the search field overwrites: typing in group mode
        // writes buddyFilterText, typing in contact mode writes contactSearchText. The dismiss listener
        // puts them back.
        final String backupName = appState.buddyFilterText;
        final String backupContact = appState.contactSearchText;
        // The dialog is created before the listeners are attached because several of them must
        // dismiss it or pass it on to showTransferDialog.
        final AlertDialog dialog = builder.create();
        ListView lv = (ListView) dialogLayout.findViewById(R.id.content_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Group mode picks a buddy directly. For example, tapping row 3 takes
                // filteredBuddies.get(3).getNumber(), and falls back to its alternative number
                // when that is empty.
                if (CallActivity.this.searchType == 0) {
                    String tranDst = ((Buddy) appState.filteredBuddies.get(arg2)).getNumber();
                    if (tranDst.equals("")) {
                        tranDst = ((Buddy) appState.filteredBuddies.get(arg2)).getAlternativeNumber();
                    }
                    CallActivity.this.showTransferDialog(tranDst, dialog);
                    return;
                }
                // In contact mode the first tap lists the contact's numbers and the second tap,
                // now indexing detailEntries, picks the number to transfer to.
                if (CallActivity.this.showingNumbers == 1) {
                    String dst = ((DetailEntry) appState.detailEntries.get(arg2)).getNumber();
                    // the name row holds no number
                    if (dst == null) return;
                    CallActivity.this.showTransferDialog(dst, dialog);
                } else {
                    // show the numbers of the selected contact
                    ListView lv2 = (ListView) arg0.getRootView().findViewById(R.id.content_list);
                    CallActivity.this.selectedIndex = arg2;
                    // Notifications are paused while detailEntries is rebuilt, so the adapter
                    // refreshes once at the end instead of on every add.
                    appState.detailAdapter.setNotifyOnChange(false);
                    Contact contact = (Contact) appState.contactSearchResults.get(arg2);
                    // detailEntries is rebuilt as a name-only header row followed by up to three
                    // numbers typed 1, 2 and 3, skipping empty ones. For example, a contact with a
                    // phone and a home number gives three rows, and the home number, typed 3,
                    // lands at index 2.
                    appState.detailEntries.clear();
                    DetailEntry de = new DetailEntry();
                    de.setName(contact.getName());
                    appState.detailEntries.add(de);
                    String str2 = contact.getPhoneNumber();
                    if (!str2.equals("")) {
                        DetailEntry de2 = new DetailEntry();
                        de2.setNumber(contact.getPhoneNumber());
                        de2.setType(1);
                        appState.detailEntries.add(de2);
                    }
                    String str22 = contact.getMobileNumber();
                    if (!str22.equals("")) {
                        DetailEntry de3 = new DetailEntry();
                        de3.setNumber(contact.getMobileNumber());
                        de3.setType(2);
                        appState.detailEntries.add(de3);
                    }
                    String str3 = contact.getHomeNumber();
                    if (!str3.equals("")) {
                        DetailEntry de4 = new DetailEntry();
                        de4.setNumber(contact.getHomeNumber());
                        de4.setType(3);
                        appState.detailEntries.add(de4);
                    }
                    appState.detailAdapter.setNotifyOnChange(true);
                    appState.detailAdapter.notifyDataSetChanged();
                    lv2.setAdapter(appState.detailAdapter);
                    // From now on a tap is read from detailEntries. Any edit of the search text sets
                    // this back to 0.
                    CallActivity.this.showingNumbers = 1;
                }
            }
        });
        lv.setAdapter(appState.buddyAdapter);
        // Pull-to-refresh only reloads presence in group mode. The spinner is stopped straight
        // away rather than when DataLoader finishes.
        final SwipeRefreshLayout.OnRefreshListener refresh = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CallActivity.this.searchType == 0) {
                    CallActivity.this.refreshOnlineStates();
                    SwipeRefreshLayout swipe2 = (SwipeRefreshLayout) dialogLayout.findViewById(R.id.swipe_container);
                    if (swipe2 != null) {
                        swipe2.setRefreshing(false);
                    }
                }
            }
        };
        ((SwipeRefreshLayout) dialogLayout.findViewById(R.id.swipe_container)).setOnRefreshListener(refresh);
        final EditText et2 = (EditText) dialogLayout.findViewById(R.id.search_plate);
        et2.setText("");
        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (CallActivity.this.searchType != 0) {
                    appState.contactSearchText = s.toString();
                    // The same text as last time only reattaches contactSearchAdapter, and hides the
                    // keyboard once a search has already run.
                    if (s.toString().equals(CallActivity.this.lastSearch)) {
                        ListView lv2 = (ListView) et2.getRootView().findViewById(R.id.content_list);
                        lv2.setAdapter(appState.contactSearchAdapter);
                        if (CallActivity.this.hideKeyboardOnSearch) {
                            InputMethodManager imm = (InputMethodManager) CallActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et2.getWindowToken(), 0);
                        }
                    } else {
                        CallActivity.this.lastSearch = s.toString();
                        ListView lv3 = (ListView) et2.getRootView().findViewById(R.id.content_list);
                        // lastContactSearch records which query contactSearchResults currently holds, so
                        // the lookup runs only when the text differs from it or the list is empty.
                        // For example, after contact_search resets it to "", typing "an" differs
                        // and triggers a search for "an".
                        if (!CallActivity.this.lastSearch.equals(appState.lastContactSearch) || appState.contactSearchAdapter.getCount() < 1) {
                            appState.lastContactSearch = et2.getText().toString();
                            ArrayList<Contact> searchedNumbers = ContactLookup.searchContacts(et2.getText().toString(), CallActivity.this, 0, null);
                            lv3.setAdapter(appState.contactSearchAdapter);
                            appState.contactSearchAdapter.setNotifyOnChange(false);
                            // contactSearchAdapter rows index into contactSearchResults, which is why the row
                            // tap reads contactSearchResults.get at the tapped position.
                            appState.contactSearchResults.clear();
                            for (int i = 0; i < searchedNumbers.size(); i++) {
                                appState.contactSearchResults.add(searchedNumbers.get(i));
                            }
                            appState.contactSearchAdapter.setNotifyOnChange(true);
                            appState.contactSearchAdapter.notifyDataSetChanged();
                        }
                        lv3.setAdapter(appState.contactSearchAdapter);
                        CallActivity.this.hideKeyboardOnSearch = true;
                    }
                    // Any edit returns the list to contact rows, so the next tap is read from
                    // contactSearchResults again.
                    CallActivity.this.showingNumbers = 0;
                } else {
                    // In group mode the text becomes the buddyFilterText filter, and main.applyFilter
                    // applies it to the buddy list.
                    appState.buddyFilterText = s.toString();
                    main.applyFilter(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ((ImageButton) dialogLayout.findViewById(R.id.clear_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText searchPlate2 = (EditText) v.getRootView().findViewById(R.id.search_plate);
                // Clearing the field fires the text watcher with an empty string, which resets the
                // active filter for the current mode.
                searchPlate2.setText("");
            }
        });
        ((ImageButton) dialogLayout.findViewById(R.id.clear_detail)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText detailsPlate = (EditText) v.getRootView().findViewById(R.id.details_plate);
                detailsPlate.setText("");
            }
        });
        EditText searchPlate = (EditText) dialogLayout.findViewById(R.id.search_plate);
        searchPlate.setVisibility(View.VISIBLE);
        ((Button) dialogLayout.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((ImageButton) dialogLayout.findViewById(R.id.go_detail)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // details_plate takes a number typed by hand; an empty field does nothing,
                // anything else goes straight to confirmation.
                EditText detailsPlate = (EditText) v.getRootView().findViewById(R.id.details_plate);
                if (detailsPlate != null) {
                    String dst = detailsPlate.getText().toString();
                    if (!dst.equals("")) {
                        CallActivity.this.showTransferDialog(dst, dialog);
                    }
                }
            }
        });
        ((ImageButton) dialogLayout.findViewById(R.id.group_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to group mode. searchType is set before the field is cleared, so the
                // watcher clears the buddyFilterText filter rather than running a contact search.
                CallActivity.this.searchType = 0;
                try {
                    final ImageButton groupSearch = (ImageButton) v.getRootView().findViewById(R.id.group_search);
                    if (groupSearch != null) {
                        groupSearch.setImageResource(R.drawable.status_green_small);
                    }
                    final ImageButton buttonSearch = (ImageButton) v.getRootView().findViewById(R.id.contact_search);
                    if (buttonSearch != null) {
                        buttonSearch.setImageResource(R.drawable.status_gray_big);
                    }
                } catch (Exception e) {
                }
                EditText searchPlate2 = (EditText) v.getRootView().findViewById(R.id.search_plate);
                searchPlate2.setText("");
                SwipeRefreshLayout swipe2 = (SwipeRefreshLayout) dialogLayout.findViewById(R.id.swipe_container);
                // Group mode gets pull-to-refresh back, since contact mode removed the listener.
                swipe2.setOnRefreshListener(refresh);
                swipe2.setEnabled(true);
                ListView lv2 = (ListView) v.getRootView().findViewById(R.id.content_list);
                lv2.setAdapter(appState.buddyAdapter);
                appState.buddyAdapter.notifyDataSetChanged();
            }
        });
        ((ImageButton) dialogLayout.findViewById(R.id.contact_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to contact mode. lastSearch and lastContactSearch are reset before the
                // field is cleared, so the watcher takes its same-text branch. The full contact
                // list is then loaded explicitly with an empty query.
                CallActivity.this.searchType = 1;
                ListView lv2 = (ListView) v.getRootView().findViewById(R.id.content_list);
                lv2.setAdapter(appState.contactSearchAdapter);
                try {
                    final ImageButton groupSearch = (ImageButton) v.getRootView().findViewById(R.id.group_search);
                    if (groupSearch != null) {
                        groupSearch.setImageResource(R.drawable.status_gray_small);
                    }
                    final ImageButton buttonSearch = (ImageButton) v.getRootView().findViewById(R.id.contact_search);
                    if (buttonSearch != null) {
                        buttonSearch.setImageResource(R.drawable.status_green_big);
                    }
                } catch (Exception e) {
                }
                CallActivity.this.lastSearch = "";
                EditText searchPlate2 = (EditText) v.getRootView().findViewById(R.id.search_plate);
                searchPlate2.setText("");
                CallActivity.this.showingNumbers = 0;
                appState.lastContactSearch = "";
                ArrayList<Contact> searchedNumbers = ContactLookup.searchContacts("", CallActivity.this, 0, null);
                appState.contactSearchAdapter.setNotifyOnChange(false);
                appState.contactSearchResults.clear();
                for (int i = 0; i < searchedNumbers.size(); i++) {
                    appState.contactSearchResults.add(searchedNumbers.get(i));
                }
                appState.contactSearchAdapter.setNotifyOnChange(true);
                appState.contactSearchAdapter.notifyDataSetChanged();
                SwipeRefreshLayout swipe2 = (SwipeRefreshLayout) dialogLayout.findViewById(R.id.swipe_container);
                // Contact mode has no refresh action, so the gesture is turned off.
                swipe2.setOnRefreshListener(null);
                swipe2.setEnabled(false);
            }
        });
        // The proximity wake lock is dropped while the picker is open. The dismiss listener takes
        // it again only while activeHandler is set, which means the call screen is still live.
        releaseWakeLock();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (CallActivity.activeHandler != null) {
                    // restore the filters that were active before the dialog
                    CallActivity.this.acquireWakeLock();
                    appState.buddyFilterText = backupName;
                    appState.contactSearchText = backupContact;
                    main.applyFilter(true);
                    // The contact list is searched again only if it holds a different query than
                    // the saved label, so contactSearchResults matches what was shown before the dialog
                    // opened.
                    if (!backupContact.equals(appState.lastContactSearch)) {
                        appState.lastContactSearch = backupContact;
                        ArrayList<Contact> searchedNumbers = ContactLookup.searchContacts(backupContact, CallActivity.this, 0, null);
                        appState.contactSearchAdapter.setNotifyOnChange(false);
                        appState.contactSearchResults.clear();
                        for (int i = 0; i < searchedNumbers.size(); i++) {
                            appState.contactSearchResults.add(searchedNumbers.get(i));
                        }
                        appState.contactSearchAdapter.setNotifyOnChange(true);
                        appState.contactSearchAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // The group list opens unfiltered; the previous filter is only cleared and reapplied when
        // it was not already empty.
        if (!appState.buddyFilterText.equals("")) {
            appState.buddyFilterText = "";
            main.applyFilter(false);
        }
        // Not cancelable, so the dialog closes only through Cancel or a chosen transfer. Both call
        // dismiss, so the restoring listener always runs.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void acquireWakeLock() {
        // a lock still held is kept, so no lock is left without its release
        if (this.mWakeLock != null) return;
        try {
            // The lock level is read by reflection. Any failure here, or while creating or
            // acquiring the lock, is swallowed and leaves mWakeLock unchanged.
            this.proximityWakeLockLevel = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
            this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock newWakeLock = this.powerManager.newWakeLock(this.proximityWakeLockLevel, getLocalClassName());
            this.mWakeLock = newWakeLock;
            // The timeout is in milliseconds: 7,200,000 ms is two hours, after which the lock
            // lapses even if it is never released.
            newWakeLock.acquire(7200000L);
        } catch (Throwable th) {
        }
    }

    /**
     * Nulls the field after release, so calling it again, as onPause and onDestroy both do,
     * releases the lock only once.
     */
    private void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = this.mWakeLock;
        if (wakeLock != null) {
            wakeLock.release();
            this.mWakeLock = null;
        }
    }

    /**
     * Turns AppState.callState into status text. Below 5, the missed-call text shows when
     * callRole is 1, and codes 1, 3 and 4 replace it. At 5 it shows on-call or on-hold and
     * starts the timer, and at 6 it ends the screen. Codes above 6 leave the text empty, so the
     * label keeps its old value.
     */
    private void updateCallStatus() {
        String myCallStatus = "";
        int callState = AppState.callState;
        boolean missedCallOccurred = AppState.callRole == 1;
        if (callState < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            myCallStatus = missedCallOccurred ? getString(R.string.event_missed_call) : "";
            if (callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                myCallStatus = getString(R.string.call_incoming);
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                myCallStatus = getString(R.string.calling);
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                myCallStatus = getString(R.string.call_connected);
            }
        } else if (callState >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                if (MyConnectionService.onHold) {
                    myCallStatus = getString(R.string.on_hold);
                } else {
                    myCallStatus = getString(R.string.on_call);
                }
                // Each status-5 update restarts the keepalive count. The timer itself is created
                // only while durationTimer is null, so later updates only change the text.
                this.keepAliveTicks = 0;
                if (this.durationTimer == null) {
                    // updates the call duration every second and sends a keepalive every 15 seconds
                    this.durationTimer = new Timer();
                    this.durationTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            CallActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CallActivity.this.keepAliveTicks++;
                                    // The count passes 14 on the fifteenth tick: ticks 1 to 14
                                    // only update the clock, tick 15 sends KEEPALIVE and resets to
                                    // 0.
                                    if (CallActivity.this.keepAliveTicks > 14) {
                                        CallActivity.this.keepAliveTicks = 0;
                                        Intent i = new Intent("ch.talnedor.wwmobile.action.KEEPALIVE");
                                        try {
                                            LocalBroadcastManager.getInstance(CallActivity.this.getApplicationContext()).sendBroadcast(i);
                                        } catch (Exception e) {
                                        }
                                        Log.d("CallActivity", "timer");
                                    }
                                    if (MyConnectionService.currentCall == null) {
                                        CallActivity.this.durationTimer.cancel();
                                    }
                                    try {
                                        // Formats the connected seconds as mm:ss. For example, 125
                                        // s gives min 2 and 125 - 120 = 5, which shows as "02:05".
                                        // Locale.ROOT keeps the digits ASCII. Any failure, such as
                                        // no current call, is swallowed and leaves the clock as it
                                        // was.
                                        int diff = MyConnectionService.currentCall.getInfo().getConnectDuration().getSec();
                                        TextView timerView = (TextView) CallActivity.this.findViewById(R.id.call_timer);
                                        int min = diff / 60;
                                        timerView.setText(String.format(Locale.ROOT, "%02d:%02d", Integer.valueOf(min), Integer.valueOf(diff - (min * 60))));
                                    } catch (Exception e2) {
                                    }
                                }
                            });
                        }
                    }, 1000L, 1000L);
                }
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                myCallStatus = getString(R.string.call_ended);
                // The handler is cleared before finish, so no further messages repaint a closing
                // screen and a dialog dismissal will not take the wake lock again.
                activeHandler = null;
                Timer timer = this.durationTimer;
                if (timer != null) {
                    timer.cancel();
                }
                finish();
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                myCallStatus = getString(R.string.call_incoming);
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                myCallStatus = getString(R.string.calling);
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                myCallStatus = getString(R.string.call_connected);
            }
        }
        // Shows the registrar host as the subscriber: the text up to and including "sip:" and from
        // "@" onward is cut off. For example, "sip:0441234567@host" becomes "0441234567" before
        // formatting. "*200#000" shows a fixed rule text instead, and hosts starting "*223" or
        // "9*" leave the label as it was.
        String regHost = AppState.remoteUri;
        if (regHost != null && !regHost.equals("")) {
            if (regHost.contains("sip:")) {
                regHost = regHost.substring(regHost.indexOf("sip:") + 4);
            }
            if (regHost.contains("@")) {
                regHost = regHost.substring(0, regHost.indexOf("@"));
            }
            if (regHost.equals("*200#000")) {
                ((TextView) findViewById(R.id.subscriber_uri)).setText(getString(R.string.call_landphone_rule));
            } else if (!regHost.startsWith("*223") && !regHost.startsWith("9*")) {
                ((TextView) findViewById(R.id.subscriber_uri)).setText(AppState.formatPhoneNumber(regHost));
            }
        }
        // An empty status leaves the previous label text, so codes 0 and 2 without a missed call
        // change nothing on screen.
        if (myCallStatus != null && !myCallStatus.equals("")) {
            ((TextView) findViewById(R.id.call_status)).setText(myCallStatus);
        }
    }

    /**
     * Toggles between Bluetooth and handset by broadcast. No icon is changed here; the icons
     * follow the MyConnectionService flags the next time updateCallButtons runs.
     */
    public void changeHeadset(View view) {
        Exception ex;
        if (!MyConnectionService.bluetoothOn) {
            Intent i = new Intent("ch.talnedor.wwmobile.action.AUDIO_ROUTE");
            i.putExtra("act", "BLUETOOTH");
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                return;
            } catch (Exception ex2) {
                return;
            }
        }
        Intent i2 = new Intent("ch.talnedor.wwmobile.action.AUDIO_ROUTE");
        i2.putExtra("act", "HANDSET");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i2);
        } catch (Exception ex3) {
            ex = ex3;
        }
    }

    /**
     * Toggles between speaker and handset using the same AUDIO_ROUTE broadcast, keyed on
     * speakerOn.
     */
    public void changeSpeaker(View view) {
        Exception ex;
        if (MyConnectionService.speakerOn) {
            Intent i = new Intent("ch.talnedor.wwmobile.action.AUDIO_ROUTE");
            i.putExtra("act", "HANDSET");
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                return;
            } catch (Exception ex2) {
                return;
            }
        }
        Intent i2 = new Intent("ch.talnedor.wwmobile.action.AUDIO_ROUTE");
        i2.putExtra("act", "SPEAKER");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i2);
        } catch (Exception ex3) {
            ex = ex3;
        }
    }

    /**
     * Sends PAUSE or RESUME, decided by the current onHold flag. Unlike the audio route commands,
     * it uses the PAUSE_RESUME action with an "action" extra.
     */
    public void changeHold(View view) {
        Exception ex;
        if (MyConnectionService.onHold) {
            Intent i = new Intent();
            i.putExtra("action", "RESUME");
            i.setAction("ch.talnedor.wwmobile.PAUSE_RESUME");
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                return;
            } catch (Exception ex2) {
                return;
            }
        }
        Intent i2 = new Intent();
        i2.putExtra("action", "PAUSE");
        i2.setAction("ch.talnedor.wwmobile.PAUSE_RESUME");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i2);
        } catch (Exception ex3) {
            ex = ex3;
        }
    }

    /**
     * Sends MUTE or UNMUTE through AUDIO_ROUTE, decided by the current muted flag.
     */
    public void changeSilent(View view) {
        Exception ex;
        if (!MyConnectionService.muted) {
            Intent i = new Intent("ch.talnedor.wwmobile.action.AUDIO_ROUTE");
            i.putExtra("act", "MUTE");
            try {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                return;
            } catch (Exception ex2) {
                return;
            }
        }
        Intent i2 = new Intent("ch.talnedor.wwmobile.action.AUDIO_ROUTE");
        i2.putExtra("act", "UNMUTE");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i2);
        } catch (Exception ex3) {
            ex = ex3;
        }
    }

    /**
     * The timer is stopped first in every case. With no call the screen just closes. Otherwise
     * HANGUP is sent and the screen stays open until message 8 or status 6 closes it.
     */
    public void hangupCall(View view) {
        if (this.durationTimer != null) {
            this.durationTimer.cancel();
        }
        if (MyConnectionService.currentCall == null) {
            finish();
            return;
        }
        Intent i = new Intent("ch.talnedor.wwmobile.action.HANGUP");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Only action 0 events are handled. Key codes 7 through 16 send the digits 0 to 9 in order,
     * and 17 and 18 send "10" and "11". Every other event returns false without reaching
     * super.dispatchKeyEvent.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    sendDtmf("0");
                    return true;
                case KeyEvent.KEYCODE_1:
                    sendDtmf("1");
                    return true;
                case KeyEvent.KEYCODE_2:
                    sendDtmf("2");
                    return true;
                case KeyEvent.KEYCODE_3:
                    sendDtmf("3");
                    return true;
                case KeyEvent.KEYCODE_4:
                    sendDtmf("4");
                    return true;
                case KeyEvent.KEYCODE_5:
                    sendDtmf("5");
                    return true;
                case KeyEvent.KEYCODE_6:
                    sendDtmf("6");
                    return true;
                case KeyEvent.KEYCODE_7:
                    sendDtmf("7");
                    return true;
                case KeyEvent.KEYCODE_8:
                    sendDtmf("8");
                    return true;
                case KeyEvent.KEYCODE_9:
                    sendDtmf("9");
                    return true;
                case KeyEvent.KEYCODE_STAR:
                    sendDtmf("10");
                    return true;
                case KeyEvent.KEYCODE_POUND:
                    sendDtmf("11");
                    return true;
            }
        }
        return false;
    }

    public void dtmfPressed(View view) {
        // The DTMF string comes from the tapped view's tag, so each keypad button must carry its
        // key string as its tag.
        String dtmf = (String) view.getTag();
        sendDtmf(dtmf);
    }

    public boolean isCm17xaDevice() {
        // Compares Build.DEVICE exactly, case included, against "CM17XA".
        return Build.DEVICE.equals("CM17XA");
    }

    /**
     * Sends one key per broadcast in the "key" extra; a failed send is silently dropped.
     */
    public void sendDtmf(String dtmf) {
        Intent i = new Intent("ch.talnedor.wwmobile.action.SEND_DTMF");
        i.putExtra("key", dtmf);
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Switches the call screen into the pending-transfer layout. An abort button is inserted at
     * position 1 of stateRow, hangup becomes the 3-way button, and the transfer button becomes
     * complete. The new button copies padding, scale type and width from transferButton. Its width
     * is -1 when that button is missing, and its height is 50 converted to pixels with the display
     * metrics.
     */
    public void addTransferButtons(Context context) {
        TableRow tr = (TableRow) findViewById(R.id.stateRow);
        if (tr != null) {
            ImageButton transferAbortButton = new ImageButton(context);
            transferAbortButton.setImageResource(R.drawable.ic_action_clear);
            transferAbortButton.setId(R.id.transferAbortButton);
            ImageButton transferButton = (ImageButton) findViewById(R.id.transferButton);
            if (transferButton != null) {
                transferAbortButton.setPadding(transferButton.getPaddingLeft(), transferButton.getPaddingTop(), transferButton.getPaddingRight(), transferButton.getPaddingBottom());
                transferAbortButton.setScaleType(transferButton.getScaleType());
            }
            transferAbortButton.setBackground(getDrawable(R.drawable.gradient));
            transferAbortButton.setOnClickListener(this::transferAbortPressed);
            ViewCompat.setBackgroundTintList(transferAbortButton, ContextCompat.getColorStateList(this, R.color.colorPrimary));
            int width = -1;
            if (transferButton != null) {
                width = transferButton.getLayoutParams().width;
            }
            ImageButton hangupButton = (ImageButton) findViewById(R.id.hangupButton);
            hangupButton.setImageResource(R.drawable.ic_action_3_way_call);
            hangupButton.setOnClickListener(this::transfer3WayPressed);
            ViewCompat.setBackgroundTintList(hangupButton, ContextCompat.getColorStateList(this, R.color.colorAccent));
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
            transferAbortButton.setLayoutParams(new TableRow.LayoutParams(width, height));
            // Called again without an abort or 3-way step in between, this would insert a second
            // button under the same id.
            tr.addView(transferAbortButton, 1);
            if (transferButton != null) {
                transferButton.setOnClickListener(this::transferCompletePressed);
            }
        }
    }

    /**
     * Sends TRANSFER_3WAY, removes the abort button and restores the hangup button. transferButton
     * keeps its complete handler, and transferPending stays true. Any exception stops the remaining
     * steps silently.
     */
    public void transfer3WayPressed(View view) {
        Intent i = new Intent("ch.talnedor.wwmobile.action.TRANSFER_3WAY");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            TableRow tr = (TableRow) findViewById(R.id.stateRow);
            if (tr == null) {
                return;
            }
            ImageButton abortButton = (ImageButton) findViewById(R.id.transferAbortButton);
            if (abortButton != null) {
                tr.removeView(abortButton);
            }
            ImageButton hangupButton = (ImageButton) findViewById(R.id.hangupButton);
            hangupButton.setImageResource(R.drawable.ic_action_end_call);
            hangupButton.setOnClickListener(this::hangupCall);
            ViewCompat.setBackgroundTintList(hangupButton, ContextCompat.getColorStateList(this, R.color.colorPrimary));
            MyConnectionService.currentCall.transferPending = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Sends TRANSFER_ABORT and fully undoes addTransferButtons: the abort button is removed,
     * transfer and hangup get their normal handlers back, and transferPending is cleared.
     */
    public void transferAbortPressed(View view) {
        Intent i = new Intent("ch.talnedor.wwmobile.action.TRANSFER_ABORT");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            TableRow tr = (TableRow) findViewById(R.id.stateRow);
            if (tr == null) {
                return;
            }
            ImageButton abortButton = (ImageButton) findViewById(R.id.transferAbortButton);
            if (abortButton != null) {
                tr.removeView(abortButton);
            }
            ImageButton transferButton = (ImageButton) findViewById(R.id.transferButton);
            if (transferButton != null) {
                transferButton.setOnClickListener(this::transferPressed);
            }
            ImageButton hangupButton = (ImageButton) findViewById(R.id.hangupButton);
            hangupButton.setImageResource(R.drawable.ic_action_end_call);
            hangupButton.setOnClickListener(this::hangupCall);
            ViewCompat.setBackgroundTintList(hangupButton, ContextCompat.getColorStateList(this, R.color.colorPrimary));
            MyConnectionService.currentCall.transferPending = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Sends TRANSFER_COMPLETE and clears transferPending; the buttons keep their transfer layout here.
     */
    public void transferCompletePressed(View view) {
        Intent i = new Intent("ch.talnedor.wwmobile.action.TRANSFER_COMPLETE");
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            MyConnectionService.currentCall.transferPending = false;
        } catch (Exception ex) {
        }
    }

    public void transferPressed(View view) {
        // The picker opened by showTransferList carries the whole transfer flow.
        showTransferList(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.create();
        builder.setMessage(getString(R.string.enter_number_for_transfer));
        builder.setCancelable(false);
        EditText input2 = new EditText(this);
        input2.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setView(input2);
    }

    /**
     * Dispatches the screen messages: 8 closes the screen, 2 and 9 refresh both status and buttons
     * in opposite orders, 5 refreshes only the status, and 20 only the buttons. Other codes return
     * false as unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        int what = message.what;
        if (what == 8) {
            finish();
        } else if (what == 2) {
            updateCallStatus();
            updateCallButtons();
        } else if (what == 5) {
            updateCallStatus();
        } else if (what == 9) {
            updateCallButtons();
            updateCallStatus();
        } else {
            if (what != 20) {
                return false;
            }
            updateCallButtons();
        }
        return true;
    }

    /**
     * Holds the activity weakly, so the static activeHandler does not keep a destroyed screen in
     * memory; messages that arrive after collection are dropped.
     */
    static class WeakHandler extends Handler {
        /**
         * Read on every message; once the activity is collected it returns null and the message is
         * ignored.
         */
        private final WeakReference activityRef;

        public WeakHandler(CallActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CallActivity ua = (CallActivity) this.activityRef.get();
            if (ua != null) {
                ua.handleMessage(msg);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no current call the screen finishes before any layout is set, so none of the view
        // lookups below run.
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        if (MyConnectionService.currentCall == null) {
            Log.d("CallActivity", "we have no currentCall, so close");
            finish();
            return;
        }
        setContentView(R.layout.call_activity);
        if (MyConnectionService.currentCall != null) {
            updateCallButtons();
        }
        if (isCm17xaDevice()) {
            // this device has a hardware keypad, so hide the on-screen one
            Button oneKey = (Button) findViewById(R.id.one);
            if (oneKey != null) {
                oneKey.setVisibility(View.GONE);
            }
            Button fiveKey = (Button) findViewById(R.id.five);
            if (fiveKey != null) {
                fiveKey.setVisibility(View.GONE);
            }
            Button eightKey = (Button) findViewById(R.id.eight);
            if (eightKey != null) {
                eightKey.setVisibility(View.GONE);
            }
            Button zeroKey = (Button) findViewById(R.id.zero);
            if (zeroKey != null) {
                zeroKey.setVisibility(View.GONE);
            }
            Button twoKey = (Button) findViewById(R.id.two);
            if (twoKey != null) {
                twoKey.setVisibility(View.GONE);
            }
            Button nineKey = (Button) findViewById(R.id.nine);
            if (nineKey != null) {
                nineKey.setVisibility(View.GONE);
            }
            Button sixKey = (Button) findViewById(R.id.six);
            if (sixKey != null) {
                sixKey.setVisibility(View.GONE);
            }
            Button threeKey = (Button) findViewById(R.id.three);
            if (threeKey != null) {
                threeKey.setVisibility(View.GONE);
            }
            Button sevenKey = (Button) findViewById(R.id.seven);
            if (sevenKey != null) {
                sevenKey.setVisibility(View.GONE);
            }
            Button fourKey = (Button) findViewById(R.id.four);
            if (fourKey != null) {
                fourKey.setVisibility(View.GONE);
            }
            Button starKey = (Button) findViewById(R.id.ph);
            if (starKey != null) {
                starKey.setVisibility(View.GONE);
            }
            Button poundKey = (Button) findViewById(R.id.ra);
            if (poundKey != null) {
                poundKey.setVisibility(View.GONE);
            }
        }
        // pendingNumber chooses the header. When muted, incomingCallerName is shown; otherwise
        // pendingNumber is shown.
        if (!AppState.pendingNumber.equals("")) {
            String from = "";
            if (AppState.isMuted) {
                from = AppState.incomingCallerName;
                try {
                    findViewById(R.id.muted).setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            } else {
                from = AppState.pendingNumber;
                try {
                    findViewById(R.id.muted).setVisibility(View.GONE);
                } catch (Exception ex2) {
                }
            }
            // When pendingNumber differs from incomingCallerNumber, the on-behalf line shows both
            // incomingCallerNumber and calledNumber. The subscriber label then gets the raw number, while the other branch
            // formats it.
            if (!AppState.pendingNumber.equals(AppState.incomingCallerNumber)) {
                try {
                    TextView onBehalf = (TextView) findViewById(R.id.onbehalf);
                    onBehalf.setText(getString(R.string.calling_from_to, AppState.formatPhoneNumber(AppState.incomingCallerNumber), AppState.formatPhoneNumber(AppState.calledNumber)));
                    onBehalf.setVisibility(View.VISIBLE);
                } catch (Exception ex3) {
                }
                ((TextView) findViewById(R.id.subscriber_uri)).setText(from);
            } else {
                try {
                    ((TextView) findViewById(R.id.onbehalf)).setText(getString(R.string.on_behalf_of, AppState.formatPhoneNumber(AppState.calledNumber)));
                    findViewById(R.id.onbehalf).setVisibility(View.VISIBLE);
                } catch (Exception ex4) {
                }
                ((TextView) findViewById(R.id.subscriber_uri)).setText(AppState.formatPhoneNumber(from));
            }
        } else {
            ((TextView) findViewById(R.id.subscriber_uri)).setText(AppState.formatPhoneNumber(AppState.numberToDial));
            findViewById(R.id.muted).setVisibility(View.GONE);
            findViewById(R.id.onbehalf).setVisibility(View.GONE);
        }
        Log.d("CallActivity", "create done");
        Log.d("CallActivity", "update call state");
        // Runs after the header is filled, so a set registrar host replaces the subscriber label,
        // and a status of 6 closes the screen right away.
        updateCallStatus();
        CallHandle currentCall = MyConnectionService.currentCall;
        // transferPending still set means a transfer was pending, so the transfer buttons are rebuilt
        // on the new layout.
        if (currentCall != null && currentCall.transferPending) {
            addTransferButtons(this);
        }
        Log.d("CallActivity", "set buttons");
        // Published last, so no message can reach the screen before its views exist.
        activeHandler = this.mHandler;
    }

    @Override
    protected void onDestroy() {
        // Cleared before release, so a dialog dismissed during teardown does not take the wake
        // lock again; a newer call screen keeps its own handler.
        if (activeHandler == this.mHandler) activeHandler = null;
        releaseWakeLock();
        if (this.durationTimer != null) this.durationTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Sent back once main has loaded the lists; forcing stops a second hand-off.
        if (action.equals("want_transfer_ok")) {
            showTransferList(true);
        }
    }

    @Override
    protected void onPause() {
        // The wake lock is held only while the screen is in the foreground.
        releaseWakeLock();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Taken on each resume; the preceding onPause released and nulled any earlier lock.
        acquireWakeLock();
        super.onResume();
    }

    @Override
    public void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when there is no call; during a call it does nothing, since
        // super is never called.
        if (MyConnectionService.currentCall == null) {
            finish();
        }
    }
}
