/*
 * Main screen activity that hosts a ViewPager of tabs and keeps their data fresh through
 * DataLoader requests. Choosing a tab in the options menu writes its page index to
 * AppState.lastTab. Both the 15-second timer started in onResume and onWindowFocusChanged read
 * that value to pick which loader to run. Broadcasts for the refresh and loader_error actions
 * reach RefreshReceiver, which forwards them to a handler that ends in handleMessage. Static
 * fields and the shared AppState hold UI state such as list mode and saved list position, so they
 * outlive any single activity instance. onResume sets up the receiver and timer and onPause tears
 * them down, so the two must stay paired.
 */
package ch.talnedor.wwmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import Models.Account2;
import Models.Contact;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class main  extends AppCompatActivity implements Handler.Callback, InitCallback {
    private static int activeCounter;
    /**
     * 1 while page 1's list shows a sub list instead of appState.statusAdapter, 0 otherwise;
     * onKeyDown reads it to decide whether Back returns to the main list.
     */
    static int listMode = 0;
    static int dialLimit;
    static int presenceState;
    /**
     * Gates registration of refreshReceiver in onResume and its removal in onPause and onDestroy,
     * so removal is attempted only while the flag is set.
     */
    private boolean created = false;
    private x.a_2 broadcastManager;
    private RefreshReceiver refreshReceiver;
    /**
     * Created together with refreshTimer in onResume whenever refreshTask is null; onPause
     * discards both.
     */
    private TimerTask refreshTask = null;
    private Timer refreshTimer = null;
    public static int callCount;
    static int currentPage = 0;
    /**
     * List position restored when Back leaves the sub list.
     */
    static int savedListPosition=0;
    /**
     * Shared instance holding adapters and caches used by the menus and list adapters; being
     * static, every activity instance sees the same one.
     */
    static AppState appState;
    /**
     * Keeps only a weak reference to the activity, so queued messages do not hold a destroyed
     * activity in memory; a message arriving after the activity is collected is dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference owner;
        public MainHandler(main host) {
            owner = new WeakReference<>(host);
        }
        @Override
        public void handleMessage(Message msg) {
            main target = (main) owner.get();
            if (target != null) {
                target.handleMessage(msg);
            }
        }
    }

    /**
     * Does no work itself and depends entirely on the handler passed at construction.
     */
    private class RefreshReceiver extends BroadcastReceiver
    {
         private final Handler h;

         public RefreshReceiver(Handler h) {
             this.h = h;
         }

         // Hands the received broadcast over to the activity's handler
         @Override
         public void onReceive(Context context, Intent intent) {
             // what is 0 and obj carries the intent, so handleMessage can read the action; the
             // work then runs on the handler's looper rather than inside onReceive.
             h.sendMessage(h.obtainMessage(0, intent));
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
         if (created) {
             x.a_2 lbm = x.a_2.b(this);
             lbm.e(refreshReceiver);
             created=false;
         }
         super.onDestroy();
    }

    /**
     * These click handlers jump straight to a pager page without smooth scrolling; they do not
     * change AppState.lastTab or the toolbar title themselves.
     */
    public void onDialpadMenuClick(View v) { ViewPager vp = findViewById(R.id.viewpager); if (vp != null) vp.setCurrentItem(0,false);  }
    public void onDiversionMenuClick(View v) {ViewPager vp = findViewById(R.id.viewpager); if (vp != null) vp.setCurrentItem(5,false);  }
    public void onHistoryMenuClick(View v) { ViewPager vp = findViewById(R.id.viewpager); if (vp != null) vp.setCurrentItem(2,false);  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ViewPager vp = findViewById(R.id.viewpager);
            if (vp != null) {
                // currentPage is refreshed from the pager on every Back press, before the sub list
                // check.
                currentPage = vp.getCurrentItem();
                // Back on page 1 while a sub list is shown returns to the main list
                if (listMode == 1 && currentPage == 1) {
                    ListView lv = findViewById(R.id.listView);
                    lv.setAdapter(appState.statusAdapter);
                    listMode = 0;
                    appState.statusAdapter.notifyDataSetChanged();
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
        final ViewPager vp = findViewById(R.id.viewpager);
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
                            int count = callCount;
                            if (ensureCallPermissionFor(AppState.mainActivity)) {
                                // Appends the encoded name to the code "*222" as a greetingname
                                // parameter; for the name "Away" the message is
                                // "*222&greetingname=Away".
                                AppState.lastMessage = Uri.encode("*222") + "&greetingname=" + Uri.encode(gn);
                                AppState.pendingNumber = "";
                                appState.setCallTarget(AppState.lastMessage, AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber );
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
    public void onOverrideMenuClick(View v) { ViewPager vp = findViewById(R.id.viewpager); if (vp != null) vp.setCurrentItem(4,false); }

    @Override
    protected void onPause()
    {
        if (created) {
            x.a_2 lbm = x.a_2.b(this);
            lbm.e(refreshReceiver);
            created=false;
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
            if (menu != null && AppState.recentNumbers.size() != 0) {
                if (menu.size() >= 1 && menu.getItem(0).hasSubMenu()) {
                    SubMenu subMenu = menu.getItem(0).getSubMenu();
                    menu.getItem(0).setVisible(true);
                    subMenu.clear();

                    boolean selected = false;

                    MenuItem item1 = null;
                    for (int n=0; n<AppState.recentNumbers.size();n++) {
                        // Each entry uses its list index as item id and the entry's b() value as
                        // title; the click handler later matches spinner entries against that
                        // title.
                        item1 = subMenu.add(R.id.actionBarMenu,n,0, AppState.recentNumbers.get(n).b());
                        item1.setCheckable(true);
                        if (AppState.signallingNumber != null) {
                            if (AppState.signallingNumber.equals(AppState.recentNumbers.get(n).b())) {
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
                                int count = callCount;
                                // The spinner is synced only when there is more than one number
                                // and the wwmobile instance exists; otherwise the click just
                                // checks the item.
                                if (AppState.recentNumbers.size()>1 && a != null) {
                                    Spinner missedNumbers = (Spinner) getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.missedCallNumbers);
                                    if (missedNumbers != null && appState.missedAdapter != null) {
                                        missedNumbers.setAdapter(appState.missedAdapter);

                                        boolean found = false;
                                        for (int n=0; n<missedNumbers.getAdapter().getCount();n++) {
                                            // Compares each spinner entry's b() with the clicked
                                            // item's title; the first match is selected without
                                            // animation, stored as signallingNumber and saved.
                                            if (((Account2) missedNumbers.getAdapter().getItem(n)).b().equals(menuItem.toString())) {
                                                missedNumbers.setSelection(n, false);
                                                AppState.signallingNumber = menuItem.toString();
                                                AppState.saveSettings(a);
                                                found = true;
                                                break;
                                            }
                                        }
                                        // No matching entry: fall back to the last one
                                        if (!found && missedNumbers.getAdapter().getCount()>0) {
                                            // In this case an empty signallingNumber is stored and
                                            // saved.
                                            missedNumbers.setSelection(missedNumbers.getAdapter().getCount() - 1, false);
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
            // Request code 1 retries the call to AppState.statusMessage once permission is
            // granted; nothing happens if that message is empty.
            case 1: {
                // If request is cancelled, this array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!AppState.statusMessage.equals("")) {
                        placeVoipCall(AppState.statusMessage);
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
        if (!created) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("ch.talnedor.wwmobile.task.refresh");
            iFilter.addAction("ch.talnedor.wwmobile.task.loader_error");

            broadcastManager = x.a_2.b(this);
            broadcastManager.c(refreshReceiver, iFilter);
        }
        if (refreshTask == null) {
            // Periodically reloads the data of the current page while the window has focus
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, first after 15000 ms and then every 15000
                    // ms; it does nothing while the window lacks focus or recording is off, and
                    // passes false to every loader.
                    if (main.super.hasWindowFocus() && AppState.recordingEnabled) {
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
        if (hasFocus && AppState.recordingEnabled) {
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
        TextView dialString = (TextView) root.findViewById(R.id.numberDialed);
        // A non-empty dial string is dialled, then the field is cleared and the delete button
        // hidden.
        if (dialString != null && !dialString.getText().toString().isEmpty()) {
            try {
                dialNumber(dialString.getText().toString(), false, true, "");
                dialString.setText("");
                ImageButton dialDelete = (ImageButton) root.findViewById(R.id.dialDelete);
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
        // Throttles to one request per 30 seconds: with lastUpdateMillis 20000 ms ago nothing is
        // sent, with 31000 ms ago the token info is requested.
        if (System.currentTimeMillis() - AppState.lastUpdateMillis > 30000) {
            DataLoader l = new DataLoader(this, AppState.sipUser, AppState.sipPassword, appState, 0, 81);
            l.execute("https://" + AppState.host + "/cti.php?function=get_token_info");
        }
    }

    public void refreshAllData(boolean first) {
            // Turns on recordingEnabled, which the timer task and focus handler require before any
            // refresh.
            AppState.recordingEnabled = true;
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

        // Adapter over appState.groupCache that draws the name in gray and one chosen number in
        // blue; it is stored in appState.recentAdapter and not attached to any view here.
        appState.recentAdapter = new ArrayAdapter<Contact>(ctx, R.layout.list_item, R.id.itemName, appState.groupCache) {
            @Override
            public View getView(int Position, View convertView, ViewGroup parent) {
                View row = super.getView(Position, convertView, parent);
                TextView text1 = (TextView) row.findViewById(R.id.itemName);
                // A position past the end of groupCache keeps the row exactly as the base adapter
                // produced it.
                if (Position > appState.groupCache.size() - 1) return row;
                String text = appState.groupCache.get(Position).b();
                int color = ContextCompat.getColor(parent.getContext(), R.color.wwGray900);
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); text1.setText(spannable);
                TextView text2 = (TextView) row.findViewById(R.id.itemNumber);
                // Prefer the number that contains appState.note, otherwise the first one available
                String text3 = "";
                if (appState.groupCache.get(Position).e() != null && appState.groupCache.get(Position).e().length() > 0) text3 = appState.groupCache.get(Position).e();
                // Number choice: e() first; f() replaces it when nothing is set yet, or when f()
                // contains appState.note and the current one does not; d() is tested the same way
                // last. With note "45", e "123", f "456" and d "459", f wins because "456" already
                // contains the note.
                if (appState.groupCache.get(Position).f() != null && appState.groupCache.get(Position).f().length() > 0 && ( text3.equals("") || (!text3.contains(appState.note) && appState.groupCache.get(Position).f().contains(appState.note))) ) text3 = appState.groupCache.get(Position).f();

                if (appState.groupCache.get(Position).d() != null && appState.groupCache.get(Position).d().length() > 0  && ( text3.equals("") || (!text3.contains(appState.note) && appState.groupCache.get(Position).d().contains(appState.note))) ) text3 = appState.groupCache.get(Position).d();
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

}
