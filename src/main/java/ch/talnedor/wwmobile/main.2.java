/*
 * Runs the main screen of a calling and presence app and gathers its helpers for a contact list
 * backed by the shared AppState. checkPermissionPrompts walks through missing notification,
 * battery-optimisation and full-screen-intent grants and shows one of them at a time on a single
 * button. applyFilter rebuilds the visible list from all buddies, and the adapter made by
 * createContactAdapter sorts it and draws each row with its name, presence text and icons.
 * registerForPush gets or reuses a push token before it queues registration. startCall2 picks how
 * to dial the fixed code "*221": through callthrough, through VoIP, or by asking the user.
 */
package ch.talnedor.wwmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Locale;

/**
 * Implements Handler.Callback and InitCallback, so instances are handed to code that calls back
 * into them. The static fields below are shared by every instance and by the static helpers.
 */
public class main extends AppCompatActivity implements Handler.Callback, InitCallback {
    /**
     * Shared state read by the static applyFilter and by the adapter. It must be set before either
     * of them runs, or they throw a NullPointerException.
     */
    static AppState appState;
    private static int activeCounter;
    static int presenceState;
    static int dialLimit;
    private x.a_2 lbm;
    /**
     * Holds the lowercased display name from the last applyFilter run. It is empty when there is
     * no display name, and then every entry matches.
     */
    static String filterText = "";
    public static int callCount;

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
                final boolean hasGDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                        .POST_NOTIFICATIONS);
                if (hasGDialog) {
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
        if (appState.groupAdapter == null) return;

        // Turning notification off stops each clear/add from refreshing the list on its own. The
        // single notify at the end sorts and redraws once.
        appState.groupAdapter.setNotifyOnChange(false);
        appState.filteredBuddies.clear();

        // The filter comes from appState.displayName, not from a parameter. A null name clears the
        // filter.
        if (appState.displayName != null) {
            filterText = appState.displayName.toLowerCase(Locale.getDefault());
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
                selectedGroupId = wwmobile.getInstance().getSharedPreferences("uiPrefs", 0).getInt("selected_group_id", 0);
            } catch (Exception e) {
                selectedGroupId = 0;
            }
        }

        for (int i = 0; i < appState.allBuddies.size(); i++) {
            Models.CallEntry entry = appState.allBuddies.get(i);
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
        appState.groupAdapter.setNotifyOnChange(true);
        appState.groupAdapter.notifyDataSetChanged();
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
        // A null context leaves appState.groupAdapter unset, and applyFilter keeps returning
        // early.
        if (context == null) {
            return;
        }

        // The row layout is R.layout.message. The base adapter writes each entry's toString into
        // R.id.name, and getView then replaces that text.
        appState.groupAdapter = new ArrayAdapter<Models.CallEntry>(context, R.layout.message, R.id.name,
                appState.filteredBuddies) {
            @Override
            public void notifyDataSetChanged() {
                // ArrayAdapter.sort calls notifyDataSetChanged itself while notification is on.
                // That call would land back in this override and recurse, so notification is
                // switched off for the sort.
                this.setNotifyOnChange(false);
                // sort the data
                this.sort(new Models.ContactComparator());

                // re-enable change notification and notify the list
                this.setNotifyOnChange(true);
                // The parent implementation alone tells the list about the change, once the items
                // are sorted by Models.ContactComparator.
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
                        presenceString = getContext().getString(2131689513);
                        presenceFont = "_avail";
                        break;
                    case 2:
                        presenceString = getContext().getString(2131689515);
                        presenceFont = "_away";
                        break;
                    case 3:
                        presenceString = getContext().getString(2131689659);
                        presenceFont = "_away";
                        break;
                    case 4:
                        presenceString = getContext().getString(2131689660);
                        presenceFont = "_away";
                        break;
                    case 5:
                        presenceString = getContext().getString(2131689647);
                        presenceFont = "_dnd";
                        break;
                    case 6:
                        presenceString = getContext().getString(2131689592);
                        presenceFont = "_offline";
                        break;
                    case 7:
                        presenceString = getContext().getString(2131689614);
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
                            icon.setImageResource(2131230940);
                            break;
                        case 0:
                            icon.setImageResource(2131230942);
                            break;
                        case 1:
                            icon.setImageResource(2131230941);
                            break;
                        case 2:
                            icon.setImageResource(2131230923);
                            break;
                        case 3:
                            icon.setImageResource(2131230929);
                            break;
                        case 4:
                            icon.setImageResource(2131230937);
                            break;
                        case 5:
                            icon.setImageResource(2131230939);
                            break;
                        case 6:
                            icon.setImageResource(R.drawable.roomi5);
                            break;
                        case 7:
                            icon.setImageResource(2131230944);
                            break;
                        default:
                            icon.setImageResource(2131230940);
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

            // An empty value from MyGcmListenerService.getToken is the case that starts a fetch.
            // getToken must not return null, or equals throws.
            if (MyGcmListenerService.getToken(this).equals("")) {
                FirebaseMessaging.o().r().c(new u0.d_2() {
                    @Override
                    public void a(u0.i_2 task) {
                        // When the task reports failure, nothing is stored or queued, and the next
                        // call to this method tries again.
                        if (!task.m()) {
                            Log.w("wwmobil", "Fetching FCM registration token failed");
                            return;
                        }
                        // Get new FCM registration token
                        String token = (String) task.i();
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
                            FirebaseMessaging.o().I("wwmobile").c(new u0.d_2() {
                                @Override
                                public void a(u0.i_2 task) {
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
     * Every path sets AppState.lastMessage to "*221". The choice of route depends on defCall,
     * AppState.useVoip and whether a callthrough number (ctNumber) is set. ensureCallPermission
     * must return true for any callthrough dial to go ahead during this call.
     */
    public void startCall2(int defCall, Activity activity) {
        // defCall 1 with a non-empty ctNumber dials at once via appState.dialNumber, with
        // main.this as the context. pendingNumber is not cleared on this path.
        if (defCall == 1 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
            AppState.lastMessage = "*221";
            if (ensureCallPermission()) {
                appState.dialNumber(AppState.lastMessage, AppState.sipUser,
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
                AppState.lastMessage = "*221";
                AppState.pendingNumber = "";
                // R.string.pstxt is formatted with "*221" as its argument. The dialog can't be
                // cancelled, so one of its three buttons must close it.
                AlertDialog dialog = b.setMessage(getString(R.string.pstxt, "*221")).setCancelable(false)
                        .setPositiveButton("Callthrough", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (ensureCallPermission()) {
                                    appState.dialNumber(AppState.lastMessage, AppState.sipUser,
                                            AppState.sipPassword,
                                            AppState.host, AppState.ctNumber, activity);
                                }
                            }
                        })
                        .setNeutralButton("VoIP", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Reads lastMessage when the button is tapped, not when the dialog
                                // is built. A change to it in between changes what is dialled.
                                placeVoipCall(AppState.lastMessage + AppState.pin);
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
                    AppState.lastMessage = "*221";
                    AppState.pendingNumber = "";
                    if (ensureCallPermission()) {
                        appState.dialNumber(AppState.lastMessage, AppState.sipUser,
                                AppState.sipPassword,
                                AppState.host, AppState.ctNumber, main.this);
                    }
                } else {
                    // Used when ctNumber is null or empty, or when useVoip is neither 0 nor 2. The
                    // call goes by VoIP to "*221" followed by the PIN, with no permission check.
                    AppState.lastMessage = "*221";
                    AppState.pendingNumber = "";
                    placeVoipCall(AppState.lastMessage + AppState.pin);
                }
            }
        }
    }
}
