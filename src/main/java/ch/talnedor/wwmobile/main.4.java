package ch.talnedor.wwmobile;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.io.UnsupportedEncodingException;

public class main extends AppCompatActivity implements Handler.Callback, InitCallback {
    static AppState        appState;
    public static int      status;

    private Fragment          contactsFragment;
    private Fragment          buddyFragment;

    static int                editIndex   = 0;
    static int                dialLimit   = 0;
    static AlertDialog        activeDialog = null;
    static int                presenceState = 0;
    private static boolean    groupSpinnerReady = false;
    private static int        activeCounter = 0;
    private static String     cachedToken   = null;

    // Handler callback
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 16: {
                // The encoded settings are quoted fields separated by semicolons:
                // user, password, host, callthrough number, PIN
                try {
                    byte[] decodedFilter = Base64.decode(AppState.searchFilterStatic, Base64.DEFAULT);
                    String filter = new String(decodedFilter, "UTF-8");
                    String[] parts = filter.split(";(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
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
                            TextView tv = findViewById(R.id.e_host);
                            if (tv != null) tv.setText(AppState.host);
                            tv = findViewById(R.id.e_userid);
                            if (tv != null) tv.setText(AppState.sipUser);
                            tv = findViewById(R.id.e_password);
                            if (tv != null) tv.setText(AppState.sipPassword);
                            tv = findViewById(R.id.e_call_number);
                            if (tv != null) tv.setText(AppState.ctNumber);
                            tv = findViewById(R.id.e_pin);
                            if (tv != null) tv.setText(AppState.pin);
                            appState.isFiltered = false;
                            AppState.deleteCertificates();
                            AppState.synchronizeDone = "0";
                            new DataLoader(this, AppState.sipUser, AppState.sipPassword,
                                    appState, 0, 6).execute(
                                    new String[]{"https://" + AppState.host + "/cti.php?function=get_contacts&want_ts=1"});
                            refreshAllData(true);
                            appState.scrollPosition = 1;
                            sendPushToken();
                            wwmobile.pendingCall = true;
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
                placeVoipCall(AppState.lastMessage);
                return true;
            case 18:
                return true;
            case 19:
                if (AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
                    if (ensureCallPermission()) {
                        AppState.callActive = false;
                        appState.dialNumber(AppState.lastMessage, AppState.sipUser, AppState.sipPassword,
                                AppState.host, AppState.ctNumber, this);
                    }
                } else {
                    placeVoipCall(AppState.lastMessage);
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
    public void dialNumber(String dialNumber, Boolean bool, boolean bool2, String displayName) {
        String promptNumber = dialNumber;
        boolean displayNamePresent = false;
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
                        appState.groupCache.clear();
                        appState.recentAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        try {
            if ((promptNumber.length() <= 3 || !promptNumber.substring(0, 4).equals("*221"))
                    && (promptNumber.length() <= 1 || !promptNumber.substring(0, 2).equals("9*"))) {
                SharedPreferences prefsDl = wwmobile.getInstance().getSharedPreferences("_", 0);
                prefsDl.edit().putString("last_dialled", promptNumber).apply();
            }
        } catch (Exception err) {}

        String dialPayload = new String();
        if (bool2) {
            for (int index = 0; index < promptNumber.length(); index = index + 1) {
                char digit = promptNumber.charAt(index);
                if (digit == '+')          dialPayload = dialPayload.concat("00");
                else if (digit > '/' && digit < ':') dialPayload = dialPayload.concat(promptNumber.substring(index, index + 1));
                else if (digit == '*' || digit == '#' || digit == ',') dialPayload = dialPayload.concat(promptNumber.substring(index, index + 1));
                if (digit == '(')         displayNamePresent = true;
            }
            // Drop the bracketed trunk zero after the country codes 49, 41 and 43
            if (displayNamePresent && dialPayload.charAt(0) == '0' && dialPayload.charAt(1) == '0'
                    && dialPayload.charAt(4) == '0' && (dialPayload.substring(2, 4).equals("49")
                    || dialPayload.substring(2, 4).equals("41") || dialPayload.substring(2, 4).equals("43"))) {
                dialPayload = dialPayload.substring(0, 4) + dialPayload.substring(5);
            }
        } else {
            dialPayload = dialNumber;
        }
        if (!displayName.equals("")) promptNumber = displayName;

        AlertDialog.Builder dialogPrompt;

        if (AppState.useVoip != 0 && bool.booleanValue()) {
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
                            AppState.lastMessage = finalDialNum;
                            AppState.pendingNumber = "";
                            appState.dialNumber(AppState.lastMessage,
                                    AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, AppState.mainActivity);
                        }
                    } else {
                        AppState.lastMessage = finalDialNum;
                        AppState.pendingNumber = "";
                        AppState.mainActivity.placeVoipCall(AppState.lastMessage);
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
            AppState.lastMessage = dialPayload;
            AppState.pendingNumber = "";
            dialogPrompt.setPositiveButton("Callthrough", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    int i = status;
                    if (ensureCallPermissionFor(AppState.mainActivity)) {
                        AppState.callActive = false;
                        appState.dialNumber(AppState.lastMessage, AppState.sipUser,
                                AppState.sipPassword, AppState.host, AppState.ctNumber, AppState.mainActivity);
                    }
                }
            });
            dialogPrompt.setNeutralButton("VoIP", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    main mainActivity = AppState.mainActivity;
                    int i = status;
                    mainActivity.placeVoipCall(AppState.lastMessage);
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
                AppState.lastMessage = dialPayload;
                AppState.pendingNumber = "";
                appState.dialNumber(AppState.lastMessage,
                        AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, AppState.mainActivity);
            }
        } else {
            AppState.lastMessage = dialPayload;
            AppState.pendingNumber = "";
            AppState.mainActivity.placeVoipCall(AppState.lastMessage);
        }
    }

    // Asks for missing account settings one at a time, then offers to synchronise the contacts
    public void ensureConfigured(final boolean bool, final boolean bool2) {
        if (!bool || editIndex != 0 || (AppState.host.equals("demo.telephony.example") && !AppState.ready) ||
                AppState.sipUser.equals("") || AppState.sipPassword.equals("") ||
                AppState.host.equals("")) {
            String userTagPrompt = getString(R.string.phone_number)+":";
            String userNumber = getString(R.string.user_id)+":";
            String userPassword = getString(R.string.password)+":";
            String callNumberPrompt = getString(R.string.call_number)+":";
            String servicePinPrompt = getString(R.string.pin)+":";
            final String[] configValues = new String[5];
            final String[] promptTexts = new String[]{userTagPrompt, userNumber, userPassword, callNumberPrompt, servicePinPrompt};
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
                    AppState.sipUser = AppState.defaultUserTag;
                    AppState.sipPassword = AppState.encryptionKey;
                    AppState.host = AppState.defaultServer;
                    AppState.pin = AppState.serviceCode;
                    AppState.ctNumber = AppState.serverNumber;
                    AppState.ready = true;
                    editIndex = 0;
                    AppState.synchronizeDone = "0";
                    ensureConfigured(true, true);
                }
            });
            AlertDialog configInputPrompt = configDialog.create();
            configInputPrompt.getWindow().setSoftInputMode(5);
            configInputPrompt.show();
        } else if (!AppState.synchronizeDone.equals("1")) {
            wwmobile.pendingCall = true;
            AppState.deleteCertificates();
            AlertDialog.Builder syncDialog = new AlertDialog.Builder(this);
            syncDialog.create();
            syncDialog.setMessage(getString(R.string.synchronize_message));
            syncDialog.setCancelable(false);
            syncDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    appState.isFiltered = false;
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
            refreshAllData(bool2);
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
            editNumber.dispatchKeyEvent(new KeyEvent(0, 0L, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }


    public void onBuddyMenuClick(View v) {
        ViewPager viewPager = findViewById(R.id.mainPager);
        if (viewPager != null) viewPager.setCurrentItem(3,false);
    }

    public void onContactMenuClick(View v) {
        ViewPager viewPager = findViewById(R.id.mainPager);
        if (viewPager != null) viewPager.setCurrentItem(1,false);
    }
}
