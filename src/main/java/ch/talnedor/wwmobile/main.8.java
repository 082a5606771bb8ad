/*
 * Builds the app's main screen: a pager adapter that maps seven fixed positions to fragments held
 * by the activity, plus a dialpad fragment. The dialpad shrinks its keys once if the number field
 * lands off screen after the first layout. It formats typed digits as Swiss numbers and refreshes
 * a shared contact search list on every change. Choosing a result dials the contact directly or
 * through a number picker dialog. State moves between the pieces through static fields: appState
 * holds the search adapter and cache, AppState.mainActivity receives dial, call and backspace
 * requests, and activeDialog tracks the open picker.
 */
package ch.talnedor.wwmobile;
import data.RepeatTouchListener;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;
import androidx.fragment.app.s_2;
import data.Contact;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * The static fields below are shared with the nested DialpadFragment, which reads appState and
 * writes activeDialog directly, so they belong to the class rather than to any one activity
 * instance.
 */
public class main extends androidx.appcompat.app.c_2 implements Handler.Callback, InitCallback
{
    /**
     * Holds recentAdapter and groupCache, which back the dialpad's contact search list; the
     * dialpad dereferences it without a null check whenever the number text changes or a result is
     * clicked.
     */
    static AppState appState;
    static int state;
    /**
     * Written as a side effect of MainPagerAdapter.m, so it holds the last position the adapter
     * was asked for.
     */
    static int currentPage;
    static boolean firstStart = true;
    /**
     * Set just before the number picker dialog is shown; within this code it is cleared only by
     * that dialog's Cancel button.
     */
    static AlertDialog activeDialog;        // the currently shown dialog
    private Fragment firstFragment;
    private Fragment currentFragment;
    private Fragment contactsFragment;
    private Fragment buddyFragment;
    private Fragment callsFragment;
    private Fragment aboutFragment;
    private Fragment contactsFragment2;
    private TimerTask timerTask = null;

    // ViewPager adapter
    public class MainPagerAdapter extends s_2 {
        public MainPagerAdapter(n_2 fm) {
            super(fm);
        }

        /**
         * c always reports 7 pages, matching positions 0 to 6, each of which m maps to a stored
         * fragment field.
         */
        @Override
        public int c() {
            return 7;
        }

        /**
         * m returns the stored instance for each position: 0 firstFragment, 1 currentFragment, 2
         * contactsFragment, 3 buddyFragment, 4 contactsFragment2, 5 callsFragment, 6
         * aboutFragment, so a position always yields the same object. It also records the position
         * in currentPage before returning.
         */
        @Override
        public Fragment m(int position) {
            currentPage = position;
            if (position == 0) {
                return firstFragment;
            } else if (position == 1) {
                return currentFragment;
            } else if (position == 2) {
                return contactsFragment;
            } else if (position == 3) {
                return buddyFragment;
            } else if (position == 4) {
                return contactsFragment2;
            } else if (position == 5) {
                return callsFragment;
            } else if (position == 6) {
                return aboutFragment;
            } else {
                return HistoryFragment.newInstance(position + 1);
            }
        }

    }

    /**
     * A keypad screen: a number field fed by on-screen keys, a contact search list driven by that
     * field, backspace and call buttons, and a one-time shrink of the layout for short screens.
     */
    public static class DialpadFragment extends Fragment {

        private boolean layoutDone = false;

        /**
         * Treats a view as visible only when 0 < getY() <= the system display height in pixels;
         * getY is in the parent's coordinates. For example, Y 2100 on a 1920-pixel-tall display
         * gives false, and so does Y exactly 0. A null view gives false, while any exception gives
         * true, so the caller skips resizing.
         */
        public static boolean isOnScreen(View view) {
            if (view == null) return false;
            try {
                float viewY = view.getY();
                boolean isOnScreen = viewY <= view.getResources().getSystem().getDisplayMetrics().heightPixels && view.getY() > 0.f;
                return isOnScreen;
            } catch (Exception ex) {
                return true;
            }
        }

        public static DialpadFragment newInstance() {
            DialpadFragment fragment = new DialpadFragment();
            return fragment;
        }

        /**
         * Keeps the first two characters (the key symbol and the newline) at normal style and
         * draws the rest at 40% size. For example, "2\nABC" shows a full-size 2 above a small ABC.
         * s must have at least two characters, or setSpan throws IndexOutOfBoundsException.
         */
        private void setKeyLabel(Button btn, String s)
        {
            Spannable sb = new SpannableString(s);
            StyleSpan bStyle = new StyleSpan(Typeface.NORMAL);
            sb.setSpan(bStyle, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            RelativeSizeSpan bigSize = new RelativeSizeSpan(0.4f);
            sb.setSpan(bigSize, 2, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            btn.setText(sb);
        }

        /**
         * Compares Build.DEVICE with one literal device name. The result decides whether the
         * on-screen keys and keyboard button are hidden and whether the hardware call key is
         * hooked.
         */
        public boolean isSpecialDevice()
        {
            boolean isSpecial = Build.DEVICE.equals("CM17XA");
            return isSpecial;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.fragment_dialpad, container, false);

            // listen for layout changes, trigger resize if window is too large
            ViewTreeObserver vto = root.getViewTreeObserver();
            // The global layout listener fires on every layout pass, so the guards below limit the
            // work to the first pass where the root has a real height.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Ignore until root view already has a height
                    if (root.getHeight() == 0)
                        return;

                    // Called only once
                    if (layoutDone)
                        return;
                    // The flag is set before the visibility test, so the check and the shrink
                    // happen on at most one pass per fragment instance. If the field moves off
                    // screen in a later pass, nothing is adjusted.
                    layoutDone = true;

                    // check on first field
                    EditText tv = (EditText) root.findViewById(R.id.number);
                    Log.d("wwlayout", Integer.toString((int)tv.getY()));
                    boolean isOnScreen = isOnScreen(tv);
                    // When the number field is on screen, the inflated sizes are kept unchanged.
                    if (isOnScreen) return;

                    // resize button heights
                    TableLayout tl = (TableLayout)root.findViewById(R.id.keypad_table);
                    DisplayMetrics metr = M().getDisplayMetrics();
                    ViewGroup.LayoutParams lpTL = tl.getLayoutParams();
                    // Converts 70 dp to pixels and rounds down. For example, at density 2.0 this
                    // gives 140 px, and at 2.625 it gives 183.75, which becomes 183. The layout
                    // params object is changed in place.
                    lpTL.height = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metr));

                    // get text views and set smaller font size
                    TextView tv1 = (Button) root.findViewById(R.id.Button01); if (tv1 != null) tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // All twelve keys drop to 18 sp. Each lookup is null-checked, so a key missing
                    // from the layout is simply skipped.
                    TextView tv2 = (Button) root.findViewById(R.id.Button02); if (tv2 != null) tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv3 = (Button) root.findViewById(R.id.Button03); if (tv3 != null) tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv4 = (Button) root.findViewById(R.id.Button04); if (tv4 != null) tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv5 = (Button) root.findViewById(R.id.Button05); if (tv5 != null) tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv6 = (Button) root.findViewById(R.id.Button06); if (tv6 != null) tv6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv7 = (Button) root.findViewById(R.id.Button07); if (tv7 != null) tv7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv8 = (Button) root.findViewById(R.id.Button08); if (tv8 != null) tv8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv9 = (Button) root.findViewById(R.id.Button09); if (tv9 != null) tv9.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tva = (Button) root.findViewById(R.id.ButtonA);  if (tva != null) tva.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tv0 = (Button) root.findViewById(R.id.Button00); if (tv0 != null) tv0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    TextView tvb = (Button) root.findViewById(R.id.ButtonB);  if (tvb != null) tvb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // The voicemail label gets a smaller 12 sp, which it keeps beside the 18 sp
                    // keys.
                    TextView tvvm = (TextView) root.findViewById(R.id.buttonVM); if (tvvm != null) tvvm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    ImageButton ib = (ImageButton)root.findViewById(R.id.backspace); if (ib != null) {
                        ViewGroup.LayoutParams lp = ib.getLayoutParams();
                        // Backspace becomes 50 dp tall, and the call button below is forced to a
                        // 30 by 30 dp square.
                        lp.height = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, metr));
                    }
                    ImageButton icb = (ImageButton)root.findViewById(R.id.callButton); if (icb != null) {
                        ViewGroup.LayoutParams lp = icb.getLayoutParams();
                        lp.height = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metr));
                        lp.width = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metr));
                    }

                    // number field text size
                    TextView et = (EditText) root.findViewById(R.id.number); if (et != null) et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

                }
            });
            // This looks up the same field again, outside the layout listener, to attach the input
            // handling that is needed from the start.
            EditText et = (EditText)root.findViewById(R.id.number);
            if (et != null) {
                // The first watcher reformats the text as a Swiss number while typing, and the
                // second reacts after each change. Text passed to the contact search may therefore
                // contain formatting characters.
                et.addTextChangedListener(new PhoneNumberFormattingTextWatcher("CH"));
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
                    }

                    @Override
                    public void afterTextChanged(Editable et) {
                        // show or hide backspace
                        ImageButton ib = (ImageButton)root.findViewById(R.id.backspace);
                        if (ib != null) {
                            if (et.length() > 0) {
                                ib.setVisibility(View.VISIBLE);
                                // look up matching contacts for the typed number
                                if (AppState.mainActivity != null) {
                                    // Searches with the whole current text and whatever n()
                                    // returns; a null result leaves the cache empty.
                                    ArrayList resultsContact = AppState.mainActivity.findContacts(et.toString(), n());
                                    ListView lv = (ListView) root.findViewById(R.id.content_search_list);
                                    if (lv != null && main.appState.recentAdapter != null) {
                                        // Notifications are switched off while groupCache is
                                        // cleared and refilled, then re-enabled. A single
                                        // notifyDataSetChanged then redraws the list once with the
                                        // new results.
                                        main.appState.recentAdapter.setNotifyOnChange(false);
                                        // The search list is bound to recentAdapter on every
                                        // non-empty change, which ties the list rows to groupCache
                                        // positions used by the click handler.
                                        lv.setAdapter(main.appState.recentAdapter);
                                        main.appState.groupCache.clear();
                                        if (resultsContact != null)
                                        for (int i = 0 ; i < resultsContact.size(); i++)
                                            main.appState.groupCache.add((Contact)resultsContact.get(i));
                                        main.appState.recentAdapter.setNotifyOnChange(true);
                                        main.appState.recentAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // INVISIBLE keeps the button's space, so the layout does not
                                // shift. Clearing the cache empties the search list when the field
                                // is emptied.
                                ib.setVisibility(View.INVISIBLE);
                                if (main.appState.recentAdapter != null) {
                                    main.appState.recentAdapter.setNotifyOnChange(false);
                                    main.appState.groupCache.clear();
                                    main.appState.recentAdapter.setNotifyOnChange(true);
                                    main.appState.recentAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
                // disable system keyboard
                et.setShowSoftInputOnFocus(false);
            }

            if (isSpecialDevice()) {
                // The hardware call key is hooked only on the special device, where the on-screen
                // keys are hidden.
                et.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // start the call when the call key is released
                        if (!(keyCode == KeyEvent.KEYCODE_CALL &&
                                event.getAction() == KeyEvent.ACTION_UP)) return false;
                        // Only the release of the call key is consumed. Its key-down and every
                        // other key return false and keep their normal handling, such as typing
                        // into the field.
                        AppState.mainActivity.startCall(v);
                        return true;
                    }
                });
            }



            // contact search click handler
            ListView lv = (ListView)root.findViewById(R.id.content_search_list);

            // Clicking a search result dials the contact directly when exactly one number is set;
            // otherwise it opens a picker built from the contact's numbers.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> p1, View p2, int pos, long p4) {
                    // Positions past the end of groupCache are ignored; for example, with three
                    // cached contacts, pos 3 returns.
                    if (pos > main.appState.groupCache.size()-1) return;
                    Contact contact = (Contact) main.appState.groupCache.get(pos);
                    if (contact == null) return;

                    // Counts the non-empty numbers in the order home, work, mobile, so desnum ends
                    // as the last one found. With only a mobile number set, found is 1 and the
                    // stored, unformatted mobile number is dialed immediately.
                    String desnum = "";
                    int found = 0;
                    if (contact.getHomeNumber() != null && contact.getHomeNumber().length() > 0) {
                        found++;
                        desnum = contact.getHomeNumber();
                    }
                    if (contact.getWorkNumber() != null && contact.getWorkNumber().length() > 0) {
                        found++;
                        desnum = contact.getWorkNumber();
                    }
                    if (contact.getMobileNumber() != null && contact.getMobileNumber().length() > 0) {
                        found++;
                        desnum = contact.getMobileNumber();
                    }
                    if (found == 1) {
                        AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                        return;
                    }

                    // multiple numbers present, display selection menu
                    AlertDialog.Builder builder = new AlertDialog.Builder(n());
                    // Get the layout inflater
                    LayoutInflater inflater = n().getLayoutInflater();
                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    final View dv = inflater.inflate(R.layout.dialog_select_number, null);

                    // fill multi phone number dialog
                    TextView ct = (TextView)dv.findViewById(R.id.contact_name);
                    ct.setText(contact.getName());
                    TextView priv1 = (TextView)dv.findViewById(R.id.home_number_label);
                    TextView num1 = (TextView)dv.findViewById(R.id.home_number);
                    if (contact.getHomeNumber() != null && contact.getHomeNumber().length() >= 1) {
                        if (contact.getHomeNumber().length() < 5)
                            priv1.setText(S(R.string.home_number));
                        else
                            priv1.setText(S(R.string.home_numbers));
                        String num1s = contact.getHomeNumber();
                        // Numbers of three or more characters that start with "00" followed by a
                        // non-zero digit get the "00" replaced by "+". For example,
                        // "0041441234567" becomes "+41441234567" before formatting, while "000…"
                        // is left alone.
                        if (num1s.length() > 2) {
                            if (num1s.charAt(0) == '0' && num1s.charAt(1) == '0' && num1s.charAt(2) != '0')
                                num1s = "+" + num1s.substring(2);
                            String formatted1 = PhoneNumberUtils.formatNumber(num1s, "CH");
                            // formatNumber with region "CH" may return null, in which case the
                            // rewritten but unformatted text is kept.
                            if (formatted1 != null) num1s = formatted1;
                        }
                        num1.setText(num1s);
                        // A tap dials the text as displayed, so the formatted form with "+" and
                        // separators is passed to dialNumber, not the stored value.
                        num1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView)v;
                                String desnum = tv.getText().toString();
                                AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                                return;
                            }
                        });
                    } else {
                        priv1.setVisibility(View.GONE);
                        num1.setVisibility(View.GONE);
                    }
                    TextView priv2 = (TextView)dv.findViewById(R.id.work_number_label);
                    TextView num2 = (TextView)dv.findViewById(R.id.work_number);
                    // The work and mobile rows repeat the home row's rules: the row is hidden when
                    // empty, the "00" prefix is rewritten, the number is formatted for CH, and a
                    // tap dials the displayed text.
                    if (contact.getWorkNumber() != null && contact.getWorkNumber().length() >= 1) {
                        priv2.setText(S(R.string.work_number));
                        String num2s = contact.getWorkNumber();
                        if (num2s.length() > 2) {
                            if (num2s.charAt(0) == '0' && num2s.charAt(1) == '0' && num2s.charAt(2) != '0')
                                num2s = "+" + num2s.substring(2);
                            String formatted2 = PhoneNumberUtils.formatNumber(num2s,"CH");
                            if (formatted2 != null) num2s = formatted2;
                        }
                        num2.setText(num2s);
                        num2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView)v;
                                String desnum = tv.getText().toString();
                                AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                                return;
                            }
                        });
                    } else {
                        priv2.setVisibility(View.GONE);
                        num2.setVisibility(View.GONE);
                    }
                    TextView priv3 = (TextView)dv.findViewById(R.id.mobile_number_label);
                    TextView num3 = (TextView)dv.findViewById(R.id.mobile_number);
                    if (contact.getMobileNumber() != null && contact.getMobileNumber().length() >= 1) {
                        priv3.setText(S(R.string.mobile_number));
                        String num3s = contact.getMobileNumber();

                        if (num3s.length() > 2) {
                            if (num3s.charAt(0) == '0' && num3s.charAt(1) == '0' && num3s.charAt(2) != '0')
                                num3s = "+" + num3s.substring(2);
                            String formatted3 = PhoneNumberUtils.formatNumber(num3s,"CH");
                            if (formatted3 != null) num3s = formatted3;
                        }
                        num3.setText(num3s);
                        num3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView)v;
                                String desnum = tv.getText().toString();
                                AppState.mainActivity.dialNumber(desnum, Boolean.FALSE, true, "");
                                return;
                            }
                        });
                    } else {
                        priv3.setVisibility(View.GONE);
                        num3.setVisibility(View.GONE);
                    }

                    builder.setView(dv);
                    builder.setNegativeButton(S(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activeDialog = null;
                            return;
                        }
                    });
                    // Create the AlertDialog object
                    AlertDialog dialog = builder.create();

                    // The dialog cannot be cancelled, so the back key and outside touches leave it
                    // open; in this code only Cancel closes it and clears activeDialog.
                    dialog.setCancelable(false);

                    // register dialog as the active one
                    activeDialog = dialog;

                    dialog.show();
                }
            });

            Button b = (Button)root.findViewById(R.id.Button00);
            // A long press on the zero key enters "+", which the key's small secondary label
            // advertises.
            b.setOnLongClickListener(new View.OnLongClickListener(){
                public boolean onLongClick(View v){
                    // The tag is cast to String and must equal "0"; any other tag falls back to
                    // normal long-press handling.
                    if (!((String)v.getTag()).equals("0")) return false;
                    View rv = v.getRootView();
                    TextView tv = (TextView) rv.findViewById(R.id.number);
                    String number = tv.getText().toString();
                    // "+" is allowed only as the first character, so a long press on a non-empty
                    // field is not consumed.
                    if (number.length() > 0)
                        return false;
                    // Appending runs both text watchers, so formatting and the contact search
                    // happen as for a typed digit.
                    tv.append("+");
                    ImageButton ib = (ImageButton) rv.findViewById(R.id.backspace);
                    if (ib != null) ib.setVisibility(View.VISIBLE);
                    // Returning true consumes the long press, so it is not handled as an ordinary
                    // press as well.
                    return true;}});

            ImageButton imageButton = (ImageButton)root.findViewById(R.id.backspace);
            // RepeatTouchListener is given the two numbers and a click handler. Each time that
            // handler runs, it forwards to onBackspace, but only while AppState.mainActivity is
            // set.
            RepeatTouchListener repeatTouchListener = new RepeatTouchListener(400, 100, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (AppState.mainActivity !=  null) {
                        AppState.mainActivity.onBackspace(v);
                    }
                }
            });
            imageButton.setOnTouchListener(repeatTouchListener);

            // Read once here and used for all the key setup below.
            boolean isSpecialDevice = isSpecialDevice();

            // Every key gets a two-line label even when it is hidden. Keys without letters use a
            // blank second line, such as "1\n ", so the label still has the two characters
            // setKeyLabel styles separately.
            Button btn = (Button)root.findViewById(R.id.Button01);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"1\n ");
            }
            btn = (Button)root.findViewById(R.id.Button02);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"2\nABC");
            }
            btn = (Button)root.findViewById(R.id.Button03);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"3\nDEF");
            }
            btn = (Button)root.findViewById(R.id.Button04);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"4\nGHI");
            }
            btn = (Button)root.findViewById(R.id.Button05);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"5\nJKL");
            }
            btn = (Button)root.findViewById(R.id.Button06);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"6\nMNO");
            }
            btn = (Button)root.findViewById(R.id.Button07);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"7\nPQRS");
            }
            btn = (Button)root.findViewById(R.id.Button08);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"8\nTUV");
            }
            btn = (Button)root.findViewById(R.id.Button09);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"9\nWXYZ");
            }
            btn = (Button)root.findViewById(R.id.ButtonA);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"*\n ");
            }
            btn = (Button)root.findViewById(R.id.Button00);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"0\n+");
            }
            btn = (Button)root.findViewById(R.id.ButtonB);
            if (btn != null) {
                if (isSpecialDevice) btn.setVisibility(View.GONE);
                setKeyLabel(btn,"#\n ");
            }
            ImageButton callButton = (ImageButton)root.findViewById(R.id.callButton);
            // The call button always hands off to startCall2 with 0 and the result of n(); the
            // number itself is not read here.
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.mainActivity.startCall2(0, n());
                }
            });


            // On the special device the keyboard button is hidden too, leaving only the number
            // field, search list, backspace and call button on screen.
            if (isSpecialDevice) {
                ImageButton kb = (ImageButton)root.findViewById(R.id.keyboardButton);
                if (kb != null) kb.setVisibility(View.GONE);
            }

            // The listeners registered above capture root, so they look up views in the fragment's
            // own tree. The zero key's long-press handler instead searches from the window's root
            // view.
            return root;
        }
    }



}
