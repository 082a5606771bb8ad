/*
 * Drives the main screen: it sends background requests to the server's cti.php endpoint for call
 * lists, diversions, presence and override controls. It also binds two switches to the device's
 * battery-optimization and background-data settings, turns dialed keys into a contact search
 * pattern, and places outgoing calls through the Android telecom framework. All four load methods
 * pass the same gates in order: nothing happens until AppState.synchronizeDone is "1", nothing
 * happens while a load of the same kind is running, and nothing happens within 7 seconds of the
 * matching AppState timestamp unless forced. When dialLimit is 1, each load method defers to
 * refreshAllData instead of sending its own request. Each request goes through a DataLoader that
 * receives this activity, the SIP credentials, the shared appState and a numeric kind code.
 */
package ch.talnedor.wwmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import androidx.appcompat.app.AppCompatActivity;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class main extends AppCompatActivity implements Handler.Callback, InitCallback
{
    /**
     * Static, so every instance of this activity shares it; it is passed to each DataLoader and
     * findContacts writes the typed key string into its note field.
     */
    static AppState appState;
    /**
     * When this is 1, every load method calls refreshAllData(true) instead of sending its own
     * request.
     */
    static int dialLimit;

    /**
     * Receives the message that onInitDone posts; it is bound to this activity, which implements
     * Handler.Callback.
     */
    private final MainHandler handler = new MainHandler(this);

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

        if(dialLimit == 1)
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
            spinner = view.findViewById(android.R.id.content).findViewById(R.id.spinner2);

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
     * Follows the same gates as loadCallLog, throttled on AppState.lastDialMillis, and sends one
     * kind-4 request.
     */
    public void loadDiversions(boolean force)
    {
        if(!AppState.synchronizeDone.equals("1"))
            return;

        if(DataLoader.isDiversionsLoading())
            return;

        if((!force) && (System.currentTimeMillis() - AppState.lastDialMillis < 7000))
            return;

        if(dialLimit == 1)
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
     * AppState.lastSyncMillis.
     */
    public void loadPresence(boolean force)
    {
        if(!AppState.synchronizeDone.equals("1"))
            return;

        if(DataLoader.isBuddiesLoading())
            return;

        if((!force) && (System.currentTimeMillis() - AppState.lastSyncMillis < 7000))
            return;

        if(dialLimit == 1)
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
                "&ts=" + appState.selectedGroupId +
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
     * Follows the same gates as the other loaders, throttled on AppState.lastPollMillis, and sends
     * one kind-11 request.
     */
    public void loadOverrideControls(boolean force)
    {
        if(!AppState.synchronizeDone.equals("1"))
            return;

        if(DataLoader.isOverrideLoading())
            return;

        if((!force) && (System.currentTimeMillis() - AppState.lastPollMillis < 7000))
            return;

        if(dialLimit == 1)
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
        Switch swBattery = (Switch)view.findViewById(android.R.id.content).findViewById(R.id.sw_battery);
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
        Switch swData = (Switch)view.findViewById(android.R.id.content).findViewById(R.id.sw_data);
        // Cleared for the same reason as the battery switch, so restoring the state does not open
        // settings.
        swData.setOnCheckedChangeListener(null);

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The data switch is enabled only when the system reports that background data is
        // restricted; otherwise it stays disabled.
        if(connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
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

        // An empty search returns null without changing appState.note.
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

            // The cleaned key string is kept in appState.note and is also passed to the search.
            appState.note = lookup_string;

            // Any exception from the search returns null, which is the same result as an empty
            // search.
            try
            {
                contacts = ContactsHelper.searchContacts(pattern, activity, 1, lookup_string);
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
    public void onInitDone()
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
        rootView = (View) view.getRootView();

        // The flags bypass both the system and the view haptic settings, so the app's vibrate
        // setting alone decides whether the press vibrates.
        if(AppState.vibrate.equals("1"))
            view.performHapticFeedback(
                HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING );

        // The field is looked up from the button's root view; if it is not found there, the press
        // does nothing.
        EditText et = rootView.findViewById(R.id.editNumber);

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
}
