/*
 * Builds the settings screen of the app: a nested fragment inflates a layout, fills text fields,
 * spinners and switches from static AppState values, and attaches listeners that write the user's
 * changes back to AppState and persist them with AppState.saveSettings. Spinner listeners act only
 * after a touch has armed the shared appState.isIncoming flag, so selections made while the screen
 * is being filled never trigger a save. Other controls open system screens for battery
 * optimization and background data, reload contacts from the configured host through DataLoader,
 * or wipe the local call and buddy tables along with cached files. The fragment reaches shared
 * state through the static main.appState reference, so that object has to exist before the view is
 * built.
 */
package ch.talnedor.wwmobile;
import broadcast.LocalBroadcaster;
import data.Account2;
import data.BuddyDatabase;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Locale;

/**
 * Activity that also serves as a Handler.Callback and InitCallback; its fields are static, so
 * every instance and the nested fragment read and write the same values.
 */
public class main extends AppCompatActivity implements Handler.Callback, InitCallback {
    /**
     * Shared state object that the fragment's listeners dereference directly (isIncoming,
     * missedAdapter, isFiltered, selectedGroupId, historyCache); a null value here makes the first
     * spinner callback throw.
     */
    static AppState appState;
    static int listMode = 0;
    static boolean enabledFlag = true;
    static int presenceState;
    public static int callCount = 0;
    private static int activeCounter = 0;


    private Fragment firstFragment;
    private Fragment buddyFragment;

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
                    // edited value goes to confirmSettingsChange together with the result of t().
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) t().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        confirmSettingsChange(v, t());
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
                        confirmSettingsChange(v, t());
                    }
                }
            };


            // Host, SIP user, SIP password, ct number and pin are each loaded from AppState and
            // given both listeners; none of these fields writes AppState directly, all saving goes
            // through confirmSettingsChange.
            TextView et = root.findViewById(R.id.host);
            int hh = main.callCount;
            String h = AppState.host;
            et.setText(h);
            et.setOnEditorActionListener(onEditorActionListener);
            et.setOnFocusChangeListener(onFocusChangeListener);

            TextView et2 = root.findViewById(R.id.sipuser);
            h = AppState.sipUser;
            et2.setText(h);
            et2.setOnEditorActionListener(onEditorActionListener);
            et2.setOnFocusChangeListener(onFocusChangeListener);

            TextView et3 = root.findViewById(R.id.sippassword);
            h = AppState.sipPassword;
            et3.setText(h);
            et3.setOnEditorActionListener(onEditorActionListener);
            et3.setOnFocusChangeListener(onFocusChangeListener);

            TextView et4 = root.findViewById(R.id.ctnumber);
            h = AppState.ctNumber;
            et4.setText(h);
            et4.setOnEditorActionListener(onEditorActionListener);
            et4.setOnFocusChangeListener(onFocusChangeListener);

            TextView et5 = root.findViewById(R.id.pin);
            h = AppState.pin;
            et5.setText(h);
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
            // touch has set appState.isIncoming, and clears the flag at once so one touch allows
            // exactly one save.
            AdapterView.OnItemSelectedListener audioSpinnerListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View v, int position, long id) {
                    if (!appState.isIncoming) return;
                    appState.isIncoming = false;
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
                    wwmobile.debugMode = true;
                    // Persists the new backend right away; the wwmobile flag set just before is a
                    // static field of that class and is not read here.
                    AppState.saveSettings(t());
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
                    appState.isIncoming = true;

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
                    if (!appState.isIncoming) return;
                    appState.isIncoming = false;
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
                    wwmobile.ringing = true;
                    AppState.saveSettings(t());
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };

            View.OnTouchListener touchListener1 = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.isIncoming = true;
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
                int mode = t().getSharedPreferences("_", Context.MODE_PRIVATE).getInt("night_mode", -1);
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
                    if (!appState.isIncoming) return;
                    appState.isIncoming = false;
                    if (v == null) return;
                    Spinner sp = root.findViewById(R.id.spinner_night_mode);
                    // Writes the choice with apply(), which queues the disk write asynchronously;
                    // this listener only stores the value and does not switch the current theme
                    // itself.
                    if (sp.getSelectedItemPosition() == 0)
                        t().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt("night_mode", -1).apply();
                    else if (sp.getSelectedItemPosition() == 1) {
                        t().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt("night_mode", AppCompatDelegate.MODE_NIGHT_YES).apply();

                    } else if (sp.getSelectedItemPosition() == 2) {
                        t().getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt("night_mode", AppCompatDelegate.MODE_NIGHT_NO).apply();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };

            View.OnTouchListener touchListener3 = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.isIncoming = true;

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
                public void onCheckedChanged(CompoundButton compoundButton, boolean useCtMode) {
                    Switch sw = (Switch) root.findViewById(R.id.usePhoneDatabase);
                    if (sw.isChecked()) {
                        int hh1 = main.callCount;
                        // useData is stored as the string "1" or "0", while reconnectSound just
                        // below is stored as the int 1 or 0.
                        AppState.useData = "1";
                    } else {
                        int hh1 = main.callCount;
                        AppState.useData = "0";
                    }
                    Switch sw2 = root.findViewById(R.id.useReconnectSound);
                    if (sw2.isChecked()) {
                        AppState.reconnectSound = 1;
                    } else AppState.reconnectSound = 0;
                    AppState.saveSettings(t());
                }
            };

            // Shared by the TLS, TLS 1.3 only and small bandwidth switches; each call reads all
            // three back and saves them together, whichever one changed.
            CompoundButton.OnCheckedChangeListener tlsCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean useCtMode) {
                    Switch sw = (Switch) root.findViewById(R.id.usetls);
                    if (sw.isChecked()) {
                        int hh1 = main.callCount;
                        AppState.tlsEnable = 1;
                    } else {
                        int hh1 = main.callCount;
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

                    AppState.saveSettings(t());
                    // Sets a static flag on wwmobile after the settings are saved; this listener
                    // does not read it back.
                    wwmobile.pendingCall = true;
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
                    if (!appState.isIncoming) return;
                    appState.isIncoming = false;
                    if (v == null) return;
                    // Any spinner other than the identity spinner takes this branch, and then both
                    // the outgoing and the incoming spinners are read back whichever one the user
                    // changed.
                    if (!parent.equals(root.findViewById(R.id.spinner_voip_identity))) {
                        Spinner sp = root.findViewById(R.id.spinner_voip_outgoing);
                        // Position 2 stores mode 2 and position 0 stores mode 0, both after
                        // ensureCallPermissionFor(n()); any other position stores 1 and skips that
                        // call.
                        if (sp.getSelectedItemPosition() == 2) {
                            ensureCallPermissionFor(n());
                            AppState.useVoip = 2;
                        } else {
                            if (sp.getSelectedItemPosition() == 0) {
                                ensureCallPermissionFor(n());
                                AppState.useVoip = 0;
                            } else AppState.useVoip = 1;
                        }
                        Log.d("use_voip", "set outgoing to " + Integer.toString(AppState.useVoip));

                        // Same mapping for incoming calls, e.g. position 0 →
                        // ensureCallPermissionFor, then useVoipIncoming = 0.
                        Spinner spInc = root.findViewById(R.id.spinner_voip_incoming);
                        if (spInc.getSelectedItemPosition() == 2) {
                            ensureCallPermissionFor(n());
                            AppState.useVoipIncoming = 2;
                        } else {
                            if (spInc.getSelectedItemPosition() == 0) {
                                ensureCallPermissionFor(n());
                                AppState.useVoipIncoming = 0;
                            } else AppState.useVoipIncoming = 1;
                        }
                        Log.d("use_voip", "set incoming to " + Integer.toString(AppState.useVoipIncoming));
                    } else {
                        // The identity branch attaches missedAdapter only when the spinner has no
                        // adapter yet and recent numbers exist, then takes the signalling number
                        // from the recentNumbers entry at the selected position.
                        try {
                            Spinner spId = root.findViewById(R.id.spinner_voip_identity);
                            if (spId != null) {
                                if (AppState.recentNumbers.size() > 0 && appState.missedAdapter != null) {
                                    if (spId.getAdapter() == null) {
                                        spId.setAdapter(appState.missedAdapter);
                                    }
                                    if (position < AppState.recentNumbers.size() - 1 && position >= 0) {
                                        AppState.signallingNumber = ((Account2) AppState.recentNumbers.get(position)).getNumber();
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
                                LocalBroadcaster.getInstance(wwmobile.getInstance()).sendBroadcast(intent);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // Runs for both branches, so settings are saved after every accepted selection
                    // on any of the three spinners.
                    AppState.saveSettings(t());
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    appState.isIncoming = true;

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
                    int hh1 = main.callCount;
                    if (obj.equals(AppState.signallingNumber)) {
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
            int hh2 = main.callCount;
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
                    AppState.saveSettings(t());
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
                        dialogBuilder.setMessage(S(R.string.echo_warning));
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
                        int hh1 = main.callCount;
                        AppState.echoCanceller = "1";
                    } else {
                        int hh1 = main.callCount;
                        AppState.echoCanceller = "0";
                    }

                    AppState.saveSettings(t());
                    wwmobile.muted = true;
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
                        int hh1 = main.callCount;
                        AppState.vibrate = "1";
                    } else {
                        int hh1 = main.callCount;
                        AppState.vibrate = "0";
                    }

                    AppState.saveSettings(t());
                }
            });

            Switch switchBatteryOptimizations = root.findViewById(R.id.switchBatteryOptimizations);
            // Clears any listener before the checked state is set from the system, so reflecting
            // the current state cannot open the dialogs below.
            switchBatteryOptimizations.setOnCheckedChangeListener(null);
            String packageName = t().getPackageName();
            PowerManager pm = (PowerManager) t().getSystemService(Context.POWER_SERVICE);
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
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(t());
                        AlertDialog alertDialog = dialogBuilder.create();
                        dialogBuilder.setMessage(S(R.string.remove_battery_optimizations));
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + t().getPackageName()));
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
                        dialogBuilder.setMessage(S(R.string.no_restrict_battery_optimizations));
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
            ConnectivityManager manager = (ConnectivityManager) t().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The switch is usable only while the system restricts background data; in every other
            // status it is greyed out and gets no listener.
            if (manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {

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
                            dialogBuilder.setMessage(S(R.string.no_restrict_background_data));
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
            // missedAdapter and the saved number is searched again, this time by comparing each
            // Account2's number.
            Spinner sp2 = root.findViewById(R.id.spinner_voip_identity);
            try {
                if (sp2 != null) sp2.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                if (AppState.recentNumbers.size() > 1 && appState.missedAdapter != null) {
                    sp2.setAdapter(appState.missedAdapter);

                    boolean found = false;
                    for (int i = 0; i < sp2.getAdapter().getCount(); i++) {
                        Account2 na = (Account2) sp2.getItemAtPosition(i);
                        if (na.getNumber().equals(AppState.signallingNumber)) {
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

                    main.appState.isFiltered = false;

                    DataLoader dl = new DataLoader(n().getApplicationContext(), AppState.sipUser, AppState.sipPassword, appState, 0, 6);
                    dl.execute("https://" + url1 + "/cti.php?function=get_contacts&want_ts=1");

                }
            });

            // Clears all locally cached data in one tap, with no confirmation before it starts.
            actionButton = root.findViewById(R.id.btnDeleteCache);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CallDatabase db1 = CallDatabase.getInstance(n());
                    SQLiteDatabase sqObj = db1.getWritableDatabase();

                    // Both call tables are emptied before VACUUM, which rebuilds the database file
                    // so the freed pages go back to the file system; the handle is then given back
                    // through closeDatabase.
                    sqObj.execSQL("DELETE FROM call_history");
                    sqObj.execSQL("DELETE FROM call_tasks");
                    sqObj.execSQL("VACUUM");
                    db1.closeDatabase(sqObj);

                    BuddyDatabase bdb = BuddyDatabase.getInstance(n());
                    sqObj = bdb.getWritableDatabase();

                    // The buddy list lives in a separate database and is cleared and vacuumed the
                    // same way.
                    sqObj.execSQL("DELETE FROM buddylist");

                    sqObj.execSQL("VACUUM");
                    bdb.closeDatabase(sqObj);

                    int hh1 = main.callCount;
                    // Resets the stored timestamps and group selection and empties the in-memory
                    // history cache, so no old state stays behind the now empty tables.
                    AppState.callsTs = "";

                    AppState.callsTsUid = "";
                    appState.selectedGroupId = "";

                    appState.historyCache.clear();

                    // Saves so the cleared timestamps are persisted, passing
                    // wwmobile.getInstance() as the context.
                    AppState.saveSettings(wwmobile.getInstance());
                    // Deletes only files whose paths end in .png or .csum, compared in lower case
                    // under Locale.ROOT so e.g. "A.PNG" matches; other files in the files
                    // directory are kept and a failed delete is ignored.
                    File[] list = n().getFilesDir().listFiles();
                    for (File aFile : list) {

                        String dd = aFile.getAbsolutePath();
                        if (dd.toLowerCase(Locale.ROOT).endsWith(".png") || aFile.getAbsolutePath().toLowerCase(Locale.ROOT).endsWith(".csum"))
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

    }

}
