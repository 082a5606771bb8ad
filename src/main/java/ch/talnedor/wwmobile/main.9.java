/*
 * Hosts a contacts tab inside the main activity and keeps its state in static fields that the
 * activity and the fragment's listeners share. The fragment's ListView switches between two
 * adapters: statusAdapter over search results held in appState.cachedNumbers (listMode 0), and
 * deviceAdapter over one contact's detail rows held in appState.callerCache (listMode 1). Typing
 * or pressing the search button runs ContactLookup.searchContacts and refills cachedNumbers.
 * Tapping a result builds that contact's detail rows, and tapping or long-pressing a detail row
 * places a call by direct dial, callthrough or VoIP depending on AppState.useVoip. The refresh
 * button loads contacts from the server, and its icon shows whether the synced contact timestamp
 * matches the server's.
 */
package ch.talnedor.wwmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import data.Contact;
import data.DetailEntry;
import java.util.ArrayList;

public class main extends AppCompatActivity
    implements Handler.Callback, InitCallback {

    /**
     * Read into a local by the VoIP dialog button handler in the contacts fragment.
     */
    public static int callState;
    static AppState appState;
    /**
     * 0 means the list shows search results through statusAdapter, and 1 means it shows detail
     * rows through deviceAdapter. Item clicks and long clicks branch on it, and because it is
     * static it survives fragment recreation, so onCreateView can restore the matching adapter.
     */
    static int listMode;
    static int dialLimit;
    /**
     * Last search text the search button applied; a click whose text equals it skips straight to
     * redisplaying the current results.
     */
    static String contactFilter = "";
    static int callCount;
    /**
     * Position in cachedNumbers of the last tapped search result.
     */
    static int savedListPosition;
    /**
     * When false, the next search button click leaves the soft keyboard open. afterTextChanged
     * clears it just before its programmatic click, and onTextChanged and the button handler set
     * it back to true.
     */
    static boolean enabledFlag = true;
    static AlertDialog activeDialog;
    static int activeCounter;
    private static int presenceState;
    private Fragment currentFragment;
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
                list.setAdapter(appState.statusAdapter);
            } else {
                list.setAdapter(appState.deviceAdapter);
            }

            searchBox = root.findViewById(R.id.et);
            // Restores the search text kept in appState, so the box matches the results already in
            // cachedNumbers.
            searchBox.setText(appState.contactLabel);

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the box through root rather than the CharSequence argument; both hold
                    // the new text at this point.
                    EditText input = root.findViewById(R.id.et);
                    appState.contactLabel = input.getText().toString();
                    contactFilter = input.getText().toString();
                    ListView listView = root.findViewById(R.id.list);

                    // Searches again only when the text differs from the last searched text or
                    // there are no results yet. For example, after a search for "a", typing "an"
                    // triggers a new search, while text that still equals "a" with results present
                    // keeps the cached list.
                    if (!contactFilter.equals(appState.pendingDialText)
                        || appState.statusAdapter.getCount() < 1) {

                        appState.pendingDialText = input.getText().toString();

                        ArrayList<Contact> contacts = ContactLookup.searchContacts(
                            input.getText().toString(), n(), 0, null);

                        listView.setAdapter(appState.statusAdapter);
                        // Notification is off while the list is cleared and refilled, so the
                        // adapter redraws once at notifyDataSetChanged instead of once per add.
                        appState.statusAdapter.setNotifyOnChange(false);
                        appState.cachedNumbers.clear();
                        for (int i = 0; i < contacts.size(); i++) {
                            appState.cachedNumbers.add((Contact) contacts.get(i));
                        }
                        appState.statusAdapter.setNotifyOnChange(true);
                        appState.statusAdapter.notifyDataSetChanged();
                    }

                    listView.setAdapter(appState.statusAdapter);
                    // Any edit returns the tab to search-result mode, even if a contact's detail
                    // rows were showing.
                    enabledFlag = true;
                    listMode = 0;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs the search right away, keeping the keyboard open
                    if (AppState.autoSearchMode == 0) {
                        // Looks the search button up through the root view so the programmatic
                        // click runs the same handler as a user tap.
                        actionButton = searchBox.getRootView().findViewById(R.id.ibq);
                        enabledFlag = false;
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
                    appState.isFiltered = false;

                    new DataLoader(n().getApplicationContext(),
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
                    appState.contactLabel = input.getText().toString();

                    // Unchanged text needs no new search; the handler only re-attaches the results
                    // adapter and hides the keyboard unless afterTextChanged asked to keep it
                    // open.
                    if (input.getText().toString().equals(contactFilter)) {
                        ListView listView = tabView.findViewById(R.id.list);
                        listView.setAdapter(appState.statusAdapter);
                        if (enabledFlag) {
                            InputMethodManager imm = (InputMethodManager)
                                n().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    } else {
                        contactFilter = input.getText().toString();
                        ListView listView = tabView.findViewById(R.id.list);

                        // Same rule as in onTextChanged: search only on new text or an empty
                        // result list.
                        if (!contactFilter.equals(appState.pendingDialText)
                            || appState.statusAdapter.getCount() < 1) {

                            appState.pendingDialText = input.getText().toString();

                            ArrayList<Contact> contacts = ContactLookup.searchContacts(
                                input.getText().toString(), n(), 0, null);

                            listView.setAdapter(appState.statusAdapter);
                            appState.statusAdapter.setNotifyOnChange(false);
                            appState.cachedNumbers.clear();
                            for (int i = 0; i < contacts.size(); i++) {
                                appState.cachedNumbers.add((Contact) contacts.get(i));
                            }
                            appState.statusAdapter.setNotifyOnChange(true);
                            appState.statusAdapter.notifyDataSetChanged();
                        }

                        listView.setAdapter(appState.statusAdapter);
                        if (enabledFlag) {
                            InputMethodManager imm = (InputMethodManager)
                                n().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                        // Re-arms keyboard hiding for the next click after a programmatic click
                        // has suppressed it once.
                        enabledFlag = true;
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

                    if (!appState.pendingDialText.equals("")
                        || appState.statusAdapter.getCount() < 1) {

                        // contactFilter has just been set to the cleared text by the watcher, so
                        // this records the empty search as the last one done.
                        appState.pendingDialText = contactFilter;
                        ArrayList<Contact> contacts = ContactLookup.searchContacts(
                            input.getText().toString(), n(), 0, null);

                        appState.statusAdapter.setNotifyOnChange(false);
                        appState.cachedNumbers.clear();
                        for (int i = 0; i < contacts.size(); i++) {
                            appState.cachedNumbers.add((Contact) contacts.get(i));
                        }
                        appState.statusAdapter.setNotifyOnChange(true);
                    }

                    // Puts the cursor back in the cleared box so the user can type at once.
                    input.requestFocus();
                }
            });

            AdapterView<?> adapterList = root.findViewById(R.id.list);

            adapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                    // In detail mode pos indexes callerCache. Row 0 is the name row, which is
                    // built without a number, and the null check returns early for any row without
                    // one.
                    if (listMode == 1) {
                        String number = ((DetailEntry) appState.callerCache.get(pos)).getNumber();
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
                        appState.deviceAdapter.setNotifyOnChange(false);

                        Contact contact = (Contact) appState.cachedNumbers.get(pos);
                        // Rows are rebuilt from scratch: the name first, then home (type 1),
                        // mobile (type 2) and work (type 3), each only when non-empty. A contact
                        // with just a mobile number gives two rows: the name at 0 and the mobile
                        // number at 1.
                        appState.callerCache.clear();

                        DetailEntry cachedEntry = new DetailEntry();
                        cachedEntry.setName(contact.getName());
                        appState.callerCache.add(cachedEntry);

                        // The getters must return non-null strings, since equals is called on them
                        // directly.
                        if (!contact.getHomeNumber().equals("")) {
                            cachedEntry = new DetailEntry();
                            cachedEntry.setNumber(contact.getHomeNumber());
                            cachedEntry.setType(1);
                            appState.callerCache.add(cachedEntry);
                        }
                        if (!contact.getMobileNumber().equals("")) {
                            cachedEntry = new DetailEntry();
                            cachedEntry.setNumber(contact.getMobileNumber());
                            cachedEntry.setType(2);
                            appState.callerCache.add(cachedEntry);
                        }
                        if (!contact.getWorkNumber().equals("")) {
                            cachedEntry = new DetailEntry();
                            cachedEntry.setNumber(contact.getWorkNumber());
                            cachedEntry.setType(3);
                            appState.callerCache.add(cachedEntry);
                        }

                        appState.deviceAdapter.setNotifyOnChange(true);
                        appState.deviceAdapter.notifyDataSetChanged();
                        // Attaching deviceAdapter and setting listMode 1 must go together, because
                        // later clicks pick the list to index from listMode.
                        listView.setAdapter(appState.deviceAdapter);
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
                                new AlertDialog.Builder(n());
                            dialogBuilder.create();

                            dialogBuilder.setMessage(getString(R.string.call_hint,
                                ((DetailEntry) appState.callerCache.get(pos)).getNumber()));
                            dialogBuilder.setCancelable(false);

                            // The number goes into AppState.lastMessage because the dialog buttons
                            // run later and read it from there, not from pos.
                            AppState.lastMessage = ((DetailEntry) appState.callerCache.get(pos)).getNumber();
                            AppState.pendingNumber = "";
                            dialogBuilder.setPositiveButton("Callthrough",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // If the call permission check fails, the button does
                                        // nothing.
                                        if (!main.ensureCallPermissionFor(n())) {
                                            return;
                                        }
                                        appState.dialNumber(AppState.lastMessage,
                                            AppState.sipUser,
                                            AppState.sipPassword,
                                            AppState.host,
                                            AppState.ctNumber, n());
                                    }
                                });
                            dialogBuilder.setNeutralButton("VoIP",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        main activity = AppState.mainActivity;
                                        int state = main.callState;
                                        activity.placeVoipCall(AppState.lastMessage);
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

                            // Every path returns false, which reports the long press as not
                            // consumed.
                            return false;
                        }

                        // With useVoip 2 and a callthrough number configured, callthrough dialing
                        // starts at once with no dialog.
                        if (AppState.useVoip == 2 && AppState.ctNumber != null
                            && !AppState.ctNumber.equals("")) {
                            AppState.lastMessage = ((DetailEntry) appState.callerCache.get(pos)).getNumber();
                            AppState.pendingNumber = "";
                            if (!main.ensureCallPermissionFor(n())) {
                                return false;
                            }
                            appState.dialNumber(AppState.lastMessage, AppState.sipUser,
                                AppState.sipPassword, AppState.host,
                                AppState.ctNumber, n());
                            return false;
                        }

                        // In every other case, including a missing callthrough number, the number
                        // is placed as a VoIP call.
                        AppState.lastMessage = ((DetailEntry) appState.callerCache.get(pos)).getNumber();
                        AppState.pendingNumber = "";

                        AppState.mainActivity.placeVoipCall(AppState.lastMessage);
                    }

                    return false;
                }
            });

            EditText input = root.findViewById(R.id.et);

            // First display with an empty box and no results fills cachedNumbers with the search
            // for empty text, so the list is not blank.
            if (input.getText().toString().equals("")
                && appState.statusAdapter.getCount() < 1) {

                appState.pendingDialText = contactFilter;

                ArrayList<Contact> contacts = ContactLookup.searchContacts(
                    input.getText().toString(), n(), 0, null);

                appState.statusAdapter.setNotifyOnChange(false);
                appState.cachedNumbers.clear();
                for (int i = 0; i < contacts.size(); i++) {
                    appState.cachedNumbers.add((Contact) contacts.get(i));
                }
                appState.statusAdapter.setNotifyOnChange(true);
            }

            // Red when the contact list on the server is newer than the synced one
            ImageButton syncRefresh = root.findViewById(R.id.ib0);
            // The null check keeps the method from failing if the layout has no refresh button.
            if (syncRefresh != null) {
                String ts = AppState.lastSyncState;
                // An unknown server timestamp (null or empty) always gives green. For example, a
                // non-empty lastSyncState with syncedContactTs null gives red, and equal values
                // give green.
                if (ts != null && !ts.equals("")
                    && (AppState.syncedContactTs == null
                    || !AppState.syncedContactTs.equals(AppState.lastSyncState))) {
                    syncRefresh.setImageResource(R.drawable.button_refresh_red);
                } else {
                    syncRefresh.setImageResource(R.drawable.button_refresh_green);
                }
            }

            return root;
        }
    }
}
