/*
 * Shows and edits one call diversion, held in the static diversion field that onCreate reads at
 * once. The radio group picks one of four modes. Its listener restores the stored greeting and
 * timeout into the two spinners and shows the layouts that mode needs. It is attached before the
 * initial check, so a change made by that check reaches it. The OK button turns the checked mode
 * and inputs into a set_diversion_new2 request sent through DataLoader, then closes the screen;
 * cancel only closes it. The announcement adapter lives on the shared AppState and is set back to
 * null in onDestroy.
 */
package ch.talnedor.wwmobile;

import data.DiversionEntry;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DiversionActivity extends AppCompatActivity {
    /**
     * Must be set before this screen starts; onCreate and both listeners read it, so a null value
     * fails at the first getNumber call.
     */
    static DiversionEntry diversion;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diversion);
        Button button_cancel=(Button)findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        TextView titleView=(TextView)findViewById(R.id.ab_title);
        String number=diversion.getNumber();
        // The title names the diverted number only when it differs from the user's own SIP user;
        // for the user's own line the generic title is used.
        if (!number.equals(AppState.sipUser)) {
            titleView.setText(getString(R.string.ab_title2, AppState.formatPhoneNumber(diversion.getNumber())));
        } else {
            titleView.setText(getString(R.string.ab_title1));
        }
        final Spinner spinner=(Spinner)findViewById(R.id.voicemail_message);
        AppState my_app=AppState.getInstance(getApplicationContext());
        if (my_app.announcementAdapter==null) {
            // The adapter is kept on the application state while this screen lives and dropped in
            // onDestroy; it reads main.appState.announcements live on every call, so its contents
            // follow that list rather than a copy.
            my_app.announcementAdapter = new ArrayAdapter(this, R.layout.spinner_item, main.appState.announcements) {
                @Override
                public String getItem(int i) {
                    // Each override guards positions beyond the current list size, returning an
                    // empty name, an empty view or id 0 instead of indexing out of range.
                    if (i>main.appState.announcements.size()-1) return "";
                    return main.appState.announcements.get(i).getName();
                }

                @Override
                public int getCount() {
                    return main.appState.announcements.size();
                }

                @Override
                public View getDropDownView(int position, View recycle, ViewGroup container) {
                    // A new TextView is made on every call, and the recycled view passed in is
                    // ignored.
                    TextView item = new TextView(container.getContext());
                    if (position>main.appState.announcements.size()-1) {
                        item.setText("");
                        return item;
                    }
                    item.setText(main.appState.announcements.get(position).getName());
                    return item;
                }

                @Override
                public long getItemId(int position) {
                    if (position>main.appState.announcements.size()-1) return 0;
                    // These ids are what the mode listener compares against the stored greeting
                    // id.
                    return main.appState.announcements.get(position).getId();
                }

                @Override
                public View getView(int position, View recycle, ViewGroup container) {
                    TextView item = new TextView(container.getContext());
                    if (position>main.appState.announcements.size()-1) {
                        item.setText("");
                        return item;
                    }
                    item.setText(main.appState.announcements.get(position).getName());
                    return item;
                }
            };
        }
        spinner.setAdapter(my_app.announcementAdapter);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.diversion_mode);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RelativeLayout mrl1=(RelativeLayout)findViewById(R.id.forward_layout_mrl1);
                RelativeLayout routeLayout=(RelativeLayout)findViewById(R.id.forward_layout_route);
                RelativeLayout rateLayout=(RelativeLayout)findViewById(R.id.forward_layout_rate);
                TextView cc=(TextView)findViewById(R.id.cc);
                EditText editText=(EditText)findViewById(R.id.edittext_forward_route);
                Spinner duration = (Spinner) findViewById(R.id.duration);
                int durationIndex=0;
                // A greeting is only selected when the adapter has entries; an empty stored
                // greeting id picks position 0.
                if (spinner.getAdapter()!=null && !spinner.getAdapter().isEmpty() && spinner.getAdapter().getCount() > 0) {
                    if (diversion.getGreetingId().equals("")) spinner.setSelection(0);
                    else {
                        int greetingId = 0;
                        // An unparsable greeting id leaves greetingId at 0, which selects the first
                        // announcement whose id is 0, or position 0 if none matches.
                        try {greetingId = Integer.parseInt(diversion.getGreetingId());} catch (Exception e) {
                        }
                        // Linear search by item id. When nothing matches, ii ends equal to the
                        // count, fails the range check and falls back to position 0. Example: ids
                        // 3, 7, 9 with stored id 7 stop at ii 1.
                        int ii = 0;
                        while (ii < spinner.getAdapter().getCount() && spinner.getAdapter().getItemId(ii) != greetingId)
                            ii++;
                        if (ii > -1 && ii < spinner.getAdapter().getCount()) spinner.setSelection(ii);
                        else spinner.setSelection(0);
                    }
                }
                try {durationIndex = Integer.parseInt(diversion.getTimeout());} catch (Exception e) {
                }
                // The stored timeout maps to a spinner position in steps of 5: "20" gives 20/5-1 =
                // 3, and "7" gives 1-1 = 0 because the integer division happens before rounding.
                // An empty or unparsable timeout leaves 0 and gives -1, so position 2 is used when
                // the spinner has more than two entries.
                durationIndex = Math.round(durationIndex / 5) - 1;
                if (durationIndex > -1 && durationIndex < duration.getAdapter().getCount())
                    duration.setSelection(durationIndex);
                else if (duration.getAdapter().getCount() > 2) duration.setSelection(2);
                String number=diversion.getNumber();
                // The extra layout is shown only for the user's own number, and only in a mode
                // other than nothing.
                if (number.equals(AppState.sipUser) && R.id.radioButton_nothing != checkedId)
                    mrl1.setVisibility(View.VISIBLE);
                else mrl1.setVisibility(View.INVISIBLE);
                // Nothing hides both input layouts and closes the keyboard; any failure of the
                // hide call is ignored.
                if (R.id.radioButton_nothing==checkedId) {
                    rateLayout.setVisibility(View.INVISIBLE);
                    routeLayout.setVisibility(View.INVISIBLE);
                    try {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                } else if (R.id.radioButton_sipuri==checkedId) {
                    rateLayout.setVisibility(View.INVISIBLE);
                    routeLayout.setVisibility(View.VISIBLE);
                    // The route mode shares one EditText with the email mode, switching it to
                    // phone input and loading the stored route.
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    editText.setText(diversion.getRoute());
                    cc.setText(getString(R.string.destination));
                } else if (R.id.radioButton_voicemail==checkedId) {
                    // Voicemail needs no text entry, so only the rate layout is shown and the
                    // keyboard is closed.
                    rateLayout.setVisibility(View.VISIBLE);
                    routeLayout.setVisibility(View.INVISIBLE);
                    try {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                } else if (R.id.radioButton_new2==checkedId) {
                    // The email mode is the only one that shows both layouts at once.
                    rateLayout.setVisibility(View.VISIBLE);
                    routeLayout.setVisibility(View.VISIBLE);
                    cc.setText(getString(R.string.email));
                    // Text with the email variation, unlike the phone type set for the route mode.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    editText.setText(diversion.getEmail());
                }
            }
        });
        // A non-empty route wins over the stored mode. Otherwise mode "2" selects email and "3"
        // selects voicemail, and anything else, including an empty mode, selects nothing.
        if (!diversion.getRoute().equals("")) radioGroup.check(R.id.radioButton_sipuri);
        else {
            if (diversion.getMode().equals("2")) radioGroup.check(R.id.radioButton_new2);
            else if (diversion.getMode().equals("3")) radioGroup.check(R.id.radioButton_voicemail);
            else radioGroup.check(R.id.radioButton_nothing);
        }
        // Capture button clicks
        Button button_OK=(Button)findViewById(R.id.button_ok);
        button_OK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RelativeLayout mrl1=(RelativeLayout)findViewById(R.id.forward_layout_mrl1);
                RelativeLayout routeLayout=(RelativeLayout)findViewById(R.id.forward_layout_route);
                RelativeLayout rateLayout=(RelativeLayout)findViewById(R.id.forward_layout_rate);
                TextView cc=(TextView)findViewById(R.id.cc);
                EditText editText=(EditText)findViewById(R.id.edittext_forward_route);
                Spinner greetingSpinner = (Spinner) findViewById(R.id.voicemail_message);
                RadioGroup radioGroup = (RadioGroup) findViewById(R.id.diversion_mode);
                Spinner duration = (Spinner) findViewById(R.id.duration);
                String announcement="";
                // With an empty spinner the selected position is -1 and the greeting stays empty.
                // Otherwise the position indexes main.appState.announcements directly, which lines
                // up with the spinner because the adapter reads that same list.
                int i=greetingSpinner.getSelectedItemPosition();
                if (i>-1) {
                    announcement=Integer.toString(main.appState.announcements.get(i).getId());
                }
                String message=null;

                // Each mode sends the same function with a different dp_overwrite value from 0 to
                // 3 and only the fields that mode uses; nothing sends route and timeout as empty
                // values.
                int cmd=radioGroup.getCheckedRadioButtonId();
                if (cmd==R.id.radioButton_nothing) {
                    message="set_diversion_new2" +
                            "&user=" + AppState.sipUser +
                            "&number=" + diversion.getNumber() +
                            "&route=" +
                            "&dp_overwrite="+0+
                            "&timeout=";
                } else if (cmd==R.id.radioButton_sipuri) {
                    message="set_diversion_new2" +
                            "&user=" + AppState.sipUser +
                            "&number=" + diversion.getNumber() +
                            "&route=" + Uri.encode(editText.getText().toString().replace(" ","")) +
                            "&dp_overwrite="+1+
                            "&timeout=" + duration.getSelectedItem().toString();
                } else if (cmd==R.id.radioButton_new2) {
                    message="set_diversion_new2" +
                            "&user=" + AppState.sipUser +
                            "&number=" + diversion.getNumber() +
                            "&email=" + Uri.encode(editText.getText().toString().replace(" ","")) +
                            "&dp_overwrite="+2+
                            "&vm_greeting="+announcement+
                            "&timeout=" + duration.getSelectedItem().toString();
                } else if (cmd==R.id.radioButton_voicemail) {
                    message="set_diversion_new2" +
                            "&user=" + AppState.sipUser +
                            "&number=" + diversion.getNumber() +
                            "&dp_overwrite="+3+
                            "&vm_greeting="+announcement+
                            "&timeout=" + duration.getSelectedItem().toString();
                }
                // When no button is checked the message stays null and nothing is sent, but the
                // screen still closes. The request goes to the configured host with the stored SIP
                // credentials.
                if (message!=null) new DataLoader(getApplicationContext(), AppState.sipUser, AppState.sipPassword, main.appState, 0, 7).execute(new String[]{"https://" + AppState.host + "/cti.php?function=" + message});
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // the adapter holds this screen; the next one makes its own
        AppState.getInstance(getApplicationContext()).announcementAdapter = null;
        super.onDestroy();
    }
}
