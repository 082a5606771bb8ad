/*
 * Builds the app's main screen. onCreate registers a receiver for the refresh and loader_error
 * actions, loads the shared AppState singleton, and wires a seven-page ViewPager whose adapter
 * hands out fragments created once in onCreate. Selecting a page saves it as lastTab, retitles the
 * custom action bar and swaps the six tab button images; when recordingEnabled is set, it also
 * reloads that page's data. The list adapters for calls, diversions, pendingRecents, cached
 * numbers and callerCache are stored in AppState and built only when null, so later onCreate calls
 * reuse them. Startup then restores the last tab, passes the launch intent to handleCallIntent and
 * registers a night-mode preference listener that recreates the activity.
 */
package ch.talnedor.wwmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.s_2;
import androidx.viewpager.widget.ViewPager;
import data.Account2;
import data.Contact;
import data.DetailEntry;
import data.DiversionEntry;
import data.LegendItem;
import java.util.TimerTask;

/**
 * Main activity hosting the tabbed view pager and the list adapters shown in its pages.
 */
public class main extends AppCompatActivity implements Handler.Callback, InitCallback {

	/**
	 * Reads the seven fragment fields below each time a page is requested, so it returns whatever
	 * instance each field holds at that moment.
	 */
	MainPagerAdapter mSectionsPagerAdapter;

	/**
	 * These back pager positions 0 to 6 in this order: firstFragment, currentFragment,
	 * contactsFragment, buddyFragment, contactsFragment2, callsFragment, aboutFragment. Each is
	 * created once in onCreate.
	 */
	private Fragment firstFragment;
	private Fragment currentFragment;
	private Fragment contactsFragment;
	private Fragment buddyFragment;
	private Fragment callsFragment;
	private Fragment aboutFragment;
	private Fragment contactsFragment2;

	public static int callCount;
	/**
	 * Marks the call history row whose date line is shown, and whose arrow is shown when
	 * callListMode is not 0. The starting value -1 matches no row, so all dates start hidden.
	 */
	static int lastSpinnerPosition = -1;
	/**
	 * While false, onCreate reloads buddies and sets up the group spinner. Being static, its value
	 * outlives a single activity instance.
	 */
	private static boolean groupSpinnerReady;

	static int presenceState;
	/**
	 * Static copy of the AppState singleton, assigned in onCreate and read by every adapter's
	 * getView callback.
	 */
	static AppState appState;
	static AlertDialog activeDialog;

	private RefreshReceiver refreshReceiver;
	private x.a_2 broadcastManager;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
	 * variable would let the listener be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	private TimerTask timerTask = null;

	/**
	 * Maps pager positions to the prebuilt fragments, with the page count fixed at seven.
	 */
	public class MainPagerAdapter extends s_2 {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the same fragment object for a given position on every call, after recording the
		 * position in currentPage. Positions outside 0 to 6 fall through to a new HistoryFragment
		 * numbered position + 1, so 7 gives HistoryFragment.newInstance(8).
		 */
		@Override
		public Fragment m(int position) {
			currentPage = position;
			// getItem is called to instantiate the fragment for the given page.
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
			}
			// Should not happen
			return HistoryFragment.newInstance(position + 1);
		}

		/**
		 * Must stay in step with the branches in m, where each of positions 0 to 6 is backed by
		 * one field.
		 */
		@Override
		public int c() {
			// Show 7 total pages.
			return 7;
		}
	}

	// Extra height in pixels added below the "new" label of a call list row
	private static int activeCounter;

	/**
	 * Set to true only after onCreate has registered the refresh receiver.
	 */
	private boolean created = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Row height in pixels is 66 density-independent units scaled by display density: density
		// 2.0 gives 132, and density 2.625 gives round(173.25) = 173.
		AppState.listRowHeight = Math.round(getResources().getDisplayMetrics().density * 66.0F);
		// The no-argument Handler binds to the looper of the thread running onCreate, which is the
		// main thread, so the receiver's work is posted back there. The filter accepts both the
		// refresh and loader_error actions.
		refreshReceiver = new RefreshReceiver(new Handler());
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("ch.talnedor.wwmobile.task.refresh");
	    intentFilter.addAction("ch.talnedor.wwmobile.task.loader_error");
	    broadcastManager = x.a_2.b(this);
	    broadcastManager.c(refreshReceiver, intentFilter);

	  	created = true;

		// The singleton is fetched before anything reads appState. recordingEnabled is forced off
		// here, so page selections made during setup skip their reload calls, which all check this
		// flag.
		appState = AppState.getInstance(this);
		AppState.recordingEnabled = false;
		AppState.mainActivity = this;
		// The layout must be set before the pager lookup below. setDisplayOptions replaces all
		// display flags, so the action bar shows only the custom view.
		setContentView(2131492894);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(2131492914);

		// Asks for microphone access when it is not yet granted. Request code 1 identifies the
		// answer in the permission result callback, and onCreate continues without waiting for the
		// user.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO },
					1);
		}
		if (AppState.warningShown.equals("1") == false) {
			AppState.warningShown = "1";
		}

		mSectionsPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		// Pager setup is skipped entirely when the layout has no pager view; the later tab restore
		// also checks for null.
		if (mViewPager != null) {
			mViewPager = (ViewPager) findViewById(R.id.pager);
			// With seven pages, a limit of 6 keeps every page alive on both sides of the current
			// one, so no page fragment is destroyed while swiping.
			mViewPager.setOffscreenPageLimit(6);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float f, int j) {}
				@Override
				public void onPageScrollStateChanged(int i) {}
				@Override
				public void onPageSelected(int i) {
					// Closes the soft keyboard of whichever view has focus, so it does not stay
					// open over the new page.
					final View current = getCurrentFocus();
					if (current != null) {
						InputMethodManager in = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(current.getWindowToken(),
								0);
					}

					TextView titleText = (TextView) main.this
							.findViewById(2131296491);
					// Each case sets the title and gives exactly one of the six buttons an image
					// different from the one the other cases assign it, which marks the active
					// tab. Page 6 leaves all six at their common images.
					switch (i) {
						case 0:
							// Each case first stores the page as lastTab and calls saveUiSettings,
							// so the next onCreate can restore it.
							AppState.lastTab = 0;
							AppState.saveUiSettings();
							((ImageButton) main.this
									.findViewById(2131296351))
											.setImageResource(
													2131230851);
							titleText.setText(getString(2131689571));
							((ImageButton) main.this
									.findViewById(2131296350))
											.setImageResource(
													2131230847);
							((ImageButton) main.this
									.findViewById(2131296354))
											.setImageResource(
													2131230860);
							((ImageButton) main.this
									.findViewById(2131296348))
											.setImageResource(
													2131230816);
							((ImageButton) main.this
									.findViewById(2131296355))
											.setImageResource(
													2131230889);
							((ImageButton) main.this
									.findViewById(2131296352))
											.setImageResource(
													2131230853);
							// Pages 0 and 1 both refresh token info, and only once
							// recordingEnabled is true.
							if (AppState.recordingEnabled) {
								refreshTokenInfo();
							}
							break;
						case 1:
							AppState.lastTab = 1;
							AppState.saveUiSettings();
							titleText.setText(getString(2131689558));
							((ImageButton) main.this
									.findViewById(2131296351))
											.setImageResource(
													2131230850);
							((ImageButton) main.this
									.findViewById(2131296350))
											.setImageResource(
													2131230848);
							((ImageButton) main.this
									.findViewById(2131296354))
											.setImageResource(
													2131230860);
							((ImageButton) main.this
									.findViewById(2131296348))
											.setImageResource(
													2131230816);
							((ImageButton) main.this
									.findViewById(2131296355))
											.setImageResource(
													2131230889);
							((ImageButton) main.this
									.findViewById(2131296352))
											.setImageResource(
													2131230853);
							if (AppState.recordingEnabled) {
								refreshTokenInfo();
							}
							break;
						case 2:
							AppState.lastTab = 2;
							AppState.saveUiSettings();
							titleText.setText(getString(2131689523));
							((ImageButton) main.this
									.findViewById(2131296351))
											.setImageResource(
													2131230850);
							((ImageButton) main.this
									.findViewById(2131296350))
											.setImageResource(
													2131230847);
							((ImageButton) main.this
									.findViewById(2131296354))
											.setImageResource(
													2131230861);
							((ImageButton) main.this
									.findViewById(2131296348))
											.setImageResource(
													2131230816);
							((ImageButton) main.this
									.findViewById(2131296355))
											.setImageResource(
													2131230889);
							((ImageButton) main.this
									.findViewById(2131296352))
											.setImageResource(
													2131230853);
							// Pages 2 to 5 each reload their own data (call log, presence,
							// override controls, diversions) under the same recordingEnabled
							// guard.
							if (AppState.recordingEnabled) {
								loadCallLog(false);
							}
							break;
						case 3:
							AppState.lastTab = 3;
							AppState.saveUiSettings();
							titleText.setText(getString(2131689520));
							((ImageButton) main.this
									.findViewById(2131296351))
											.setImageResource(
													2131230850);
							((ImageButton) main.this
									.findViewById(2131296350))
											.setImageResource(
													2131230847);
							((ImageButton) main.this
									.findViewById(2131296354))
											.setImageResource(
													2131230860);
							((ImageButton) main.this
									.findViewById(2131296348))
											.setImageResource(
													2131230817);
							((ImageButton) main.this
									.findViewById(2131296355))
											.setImageResource(
													2131230889);
							((ImageButton) main.this
									.findViewById(2131296352))
											.setImageResource(
													2131230853);
							if (AppState.recordingEnabled) {
								loadPresence(false);
							}
							break;
						case 4:
							AppState.lastTab = 4;
							AppState.saveUiSettings();
							titleText.setText(getString(2131689666));
							((ImageButton) main.this
									.findViewById(2131296351))
											.setImageResource(
													2131230850);
							((ImageButton) main.this
									.findViewById(2131296350))
											.setImageResource(
													2131230847);
							((ImageButton) main.this
									.findViewById(2131296354))
											.setImageResource(
													2131230860);
							((ImageButton) main.this
									.findViewById(2131296348))
											.setImageResource(
													2131230816);
							((ImageButton) main.this
									.findViewById(2131296355))
											.setImageResource(
													2131230888);
							((ImageButton) main.this
									.findViewById(2131296352))
											.setImageResource(
													2131230853);
							if (AppState.recordingEnabled) {
								loadOverrideControls(false);
							}
							break;
						case 5:
							AppState.lastTab = 5;
							AppState.saveUiSettings();
							titleText.setText(getString(2131689574));
							((ImageButton) main.this
									.findViewById(2131296351))
											.setImageResource(
													2131230850);
							((ImageButton) main.this
									.findViewById(2131296350))
											.setImageResource(
													2131230847);
							((ImageButton) main.this
									.findViewById(2131296354))
											.setImageResource(
													2131230860);
							((ImageButton) main.this
									.findViewById(2131296348))
											.setImageResource(
													2131230816);
							((ImageButton) main.this
									.findViewById(2131296355))
											.setImageResource(
													2131230889);
							((ImageButton) main.this
									.findViewById(2131296352))
											.setImageResource(
													2131230854);
							if (AppState.recordingEnabled) {
								loadDiversions(false);
							}
							break;
						case 6:
							AppState.lastTab = 6;
							AppState.saveUiSettings();
							((ImageButton) main.this
									.findViewById(2131296351))
											.setImageResource(
													2131230850);
							titleText.setText(getString(2131689695));
							((ImageButton) main.this
									.findViewById(2131296350))
											.setImageResource(
													2131230847);
							((ImageButton) main.this
									.findViewById(2131296354))
											.setImageResource(
													2131230860);
							((ImageButton) main.this
									.findViewById(2131296348))
											.setImageResource(
													2131230816);
							((ImageButton) main.this
									.findViewById(2131296355))
											.setImageResource(
													2131230889);
							((ImageButton) main.this
									.findViewById(2131296352))
											.setImageResource(
													2131230853);
							// Page 6 calls setupSwitches without checking recordingEnabled, so it
							// runs even during startup.
							setupSwitches();
							break;
					}
				}
			});
		}

		// One instance per page, stored in the fields that m reads. The field names differ from
		// the fragment types: currentFragment holds a ContactsFragment, contactsFragment a
		// HistoryFragment and buddyFragment a ListFragment.
		firstFragment = DialpadFragment.newInstance();
		currentFragment = ContactsFragment.newInstance();
		contactsFragment = HistoryFragment.newInstance(1);
		callsFragment = CallsFragment.newInstance();
		contactsFragment2 = ContactsFragment2.newInstance();
		aboutFragment = AboutFragment.newInstance();
		buddyFragment = ListFragment.newInstance();

		// Everything in this block, including the nested creation of the other adapters, runs only
		// on a pass that finds callHistoryAdapter null; adapters already stored in appState are
		// reused.
		if (appState.callHistoryAdapter == null) {
			// The adapter is given appState.allCalls as its list, and getView also indexes that
			// same list directly, so rows stay in step while the field refers to the same list.
			appState.callHistoryAdapter = new ArrayAdapter<ContactInfo>(this, 2131492898, 2131296365, appState.allCalls) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Computed on the first row drawn and then cached: 4 dp converted to pixels,
					// which is 8 at density 2.0. Because the field is static, later adapter
					// instances reuse the value.
					if (activeCounter == 0) {
						activeCounter = Math.round(
								TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										4,
										getResources()
												.getDisplayMetrics()));
					}
					View view = super.getView(position, convertView, parent);
					TextView name = (TextView) view.findViewById(2131296365);
					TextView number = (TextView) view.findViewById(2131296363);
					TextView date = (TextView) view.findViewById(2131296364);
					TextView newInfo = (TextView) view.findViewById(2131296417);
					int blackColor = ContextCompat.getColor(
							parent.getContext(),
							2131099690);
					int greyColor = ContextCompat.getColor(
							parent.getContext(),
							2131099749);

					// Positions past the end of allCalls return the inflated row unfilled instead
					// of throwing.
					if (position > appState.allCalls.size() - 1) {
						return view;
					}

					String nm = appState.allCalls.get(position).e();
					Spannable sb = new SpannableString(nm);
					sb.setSpan(new ForegroundColorSpan(blackColor), 0,
							nm.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					name.setText(sb);

					// When the entry's c() is true, the label gets height line height plus
					// activeCounter, e.g. 40 + 8 = 48 px. Otherwise it is emptied, hidden and
					// given height 0 so the row collapses. Both branches set text, visibility and
					// height because convertView rows are recycled.
					if (appState.allCalls.get(position).c()==true) {
						String nw = getString(2131689707);
						Spannable newSpannable = new SpannableString(nw);
						newSpannable.setSpan(new ForegroundColorSpan(blackColor), 0, nw.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						newInfo.setText(newSpannable);
						newInfo.setVisibility(View.VISIBLE);
						newInfo.setHeight(newInfo.getLineHeight()+activeCounter);
					}
					else {
						newInfo.setText("");
						newInfo.setVisibility(View.INVISIBLE);
						newInfo.setHeight(0);
					}

					String num = appState.allCalls.get(position).d();
					Spannable spb = new SpannableString(num);
					spb.setSpan(new ForegroundColorSpan(greyColor), 0,
							num.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					number.setText(spb);
					String info = appState.allCalls.get(position)
							.f();
					Spannable spc = new SpannableString(info);
					spc.setSpan(new ForegroundColorSpan(blackColor), 0,
							info.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					// When the marker string occurs in info, everything from its first occurrence
					// to the end gets the sans-serif typeface. A marker at index 12 in a
					// 20-character string restyles characters 12 to 19.
					int n = info.indexOf(wwmobile.getInstance().getString(2131689504));
					if (n>-1) {
						spc.setSpan(new TypefaceSpan("sans-serif"), n, info.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
					date.setText(spc);

					boolean showArrow = false;

					// Only the row at lastSpinnerPosition shows its date, and showArrow is set for
					// that row only when callListMode is not 0.
					if (position == lastSpinnerPosition) {
						if (AppState.callListMode != 0) {
							showArrow = true;
						}
						date.setVisibility(View.VISIBLE);
					} else {
						date.setVisibility(View.GONE);
					}

					ImageView type = (ImageView) view
							.findViewById(2131296472);
					// The icon is chosen by j(): 10, 11, 12 and 13 each pick an image, and any
					// other value reuses the image for 12.
					switch (appState.allCalls.get(position)
							.j()) {
					case 10:
						type.setImageResource(2131230921);
						break;
					case 11:
						type.setImageResource(
								2131230931);
						break;
					case 12:
						type.setImageResource(
								2131230945);
						break;
					case 13:
						type.setImageResource(
								2131230935);
						break;
					default:
						type.setImageResource(
								2131230945);
						break;
					}

					// In callListMode 0, every row shows the arrow view with whatever image it
					// already has. In other modes, only the lastSpinnerPosition row shows it with
					// a fixed image; other rows hide it but keep its space.
					ImageView expandArrow = (ImageView) view.findViewById(2131296409);
					if (expandArrow != null) {
						if (AppState.callListMode != 0) {
							if (showArrow) {
								expandArrow.setImageResource(2131230874);
								expandArrow.setVisibility(View.VISIBLE);
							} else {
								expandArrow.setVisibility(View.INVISIBLE);
							}
						} else {
							expandArrow.setVisibility(View.VISIBLE);
						}
					}
					return view;
				}
			};
			// groupAdapter is created here when missing because the groupSpinnerReady block below
			// calls methods on it.
			if (appState.groupAdapter == null) {
				createContactAdapter(this);
			}
			if (appState.recentAdapter == null) {
				setContactAdapter(this);
			}
			if (appState.missedAdapter == null) {
				// An empty recentNumbers list gets one default Account2, so the spinner built from
				// it always has an entry. That entry gets c(true) and d set to a string resource.
				if (AppState.recentNumbers.size() ==0) {
					Account2 defaultAccount = new Account2();
					defaultAccount.c(true);
					defaultAccount.d(wwmobile.getInstance().getString(2131689579));
					AppState.recentNumbers.add(defaultAccount);
				}
				// One layout draws the closed spinner, and setDropDownViewResource supplies the
				// layout for the open list.
				appState.missedAdapter = new ArrayAdapter<Account2>(
						this, 2131492939, AppState.recentNumbers);
				appState.missedAdapter
						.setDropDownViewResource(2131492938);
			}
			// Change notifications are paused while loadBuddies and setupBuddyGroupSpinner modify
			// the data, then a single notifyDataSetChanged redraws once instead of after every
			// change.
			if (groupSpinnerReady == false) {
				appState.groupAdapter.setNotifyOnChange(false);
				appState.loadBuddies();
				setupBuddyGroupSpinner(this);
				appState.groupAdapter.setNotifyOnChange(true);
				appState.groupAdapter.notifyDataSetChanged();
			}
			// Rows show the number from d() in grey, replaced by a fixed string when it equals
			// AppState.sipUser and otherwise passed through formatPhoneNumber. The a() value goes
			// in black in the second text view.
			if (appState.diversionAdapter == null) {
				appState.diversionAdapter = new ArrayAdapter<DiversionEntry>(this,
						2131492902, 2131296420, appState.contactCache) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(2131296420);
						TextView number = (TextView) view
								.findViewById(2131296419);
						if (position > appState.contactCache.size() - 1) {
							return view;
						}

						String nm;
						String num = appState.contactCache.get(position)
								.d();
						String time = appState.contactCache.get(position)
								.a();
						if (num.equals(AppState.sipUser)) {
							nm = main.this.getString(2131689623);
						} else {
							nm = AppState.formatPhoneNumber(num);
						}

						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								2131099749);
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new ForegroundColorSpan(greyColor), 0,
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						name.setText(spb);

						int blackColor = ContextCompat.getColor(
								parent.getContext(),
								2131099690);
						Spannable spc = new SpannableString(time);
						spc.setSpan(new ForegroundColorSpan(blackColor), 0,
								time.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						number.setText(spc);
						return view;
					}
				};
			}
			if (appState.codecAdapter == null) {
				// Rows list pendingRecents: b() as grey text, plus an icon chosen by c(), where 0,
				// 1 and 2 pick images and any other value falls back to the image for 0.
				appState.codecAdapter = new ArrayAdapter<LegendItem>(this,
						2131492931, 2131296513, appState.pendingRecents) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(2131296513);
						ImageView icon = (ImageView) view
								.findViewById(2131296511);
						if (position > appState.pendingRecents.size() - 1) {
							return view;
						}

						String nm = appState.pendingRecents.get(position)
								.b();
						int type = appState.pendingRecents.get(position)
								.c();

						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								2131099749);
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new ForegroundColorSpan(greyColor), 0,
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						name.setText(spb);

						switch (type){
						case 0:
							icon.setImageResource(2131230930);
							break;
						case 1:
							icon.setImageResource(
									2131230933);
							break;
						case 2:
							icon.setImageResource(2131230934);
							break;
						default:
							icon.setImageResource(2131230930);
							break;
						}
						return view;
					}
				};
			}
			if (appState.statusAdapter == null) {
				appState.statusAdapter = new ArrayAdapter<Contact>(this,
						2131492933, 2131296392, appState.cachedNumbers) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(2131296392);
						TextView number = (TextView) view
								.findViewById(2131296387);
						ImageView light = (ImageView) view
								.findViewById(2131296415);
						if (position > appState.cachedNumbers.size() - 1) {
							return view;
						}

						// A g() of 0 picks one light image, and any other value picks the other.
						if (appState.cachedNumbers.get(position).g() == 0) {
							light.setImageResource(2131230816);
						} else {
							light.setImageResource(2131230847);
						}

						String prf = appState.cachedNumbers.get(position).c();
						String nam = appState.cachedNumbers.get(position).h();
						String cp = appState.cachedNumbers.get(position).a();
						String nm;
						String num;
						if (prf.equals("")) prf="";
						// Builds the display name from prefix and name joined by a space, or from
						// whichever one is non-empty. cp becomes the second line, or the name
						// itself when both are empty. Prefix X, name Y and cp 100 give name "X Y"
						// with number "100"; empty prefix and name with cp 100 give name "100" and
						// no number line.
						if (nam.equals("") == false) {
							if (prf.equals("")) {
								nm = nam;
							}
							else {
								nm = prf.concat(" " + nam);
							}
						}
						else {
							nm=prf;
						}
						if (cp.equals("") == false) {
							if (nm.equals("")) {
								nm = cp;
								num = "";
							}
							else {
								num = cp;
							}
						}
						else {
							num = "";
						}

						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								2131099749);
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new ForegroundColorSpan(greyColor), 0,
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						name.setText(spb);

						// An empty number makes the line GONE, so the row shrinks to the name
						// alone.
						if (num.equals("") == false) {
							int blackColor = ContextCompat.getColor(
									parent.getContext(),
									2131099690);
							Spannable spc = new SpannableString(num);
							spc.setSpan(new ForegroundColorSpan(blackColor), 0,
									num.length(),
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							number.setText(spc);
							number.setVisibility(View.VISIBLE);
						} else {
							number.setVisibility(View.GONE);
						}
						return view;
					}
				};
			}
			if (appState.deviceAdapter == null) {
				appState.deviceAdapter = new ArrayAdapter<DetailEntry>(this,
						2131492932, 2131296549, appState.callerCache) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						TextView name = (TextView) view
								.findViewById(2131296549);
						TextView extra = (TextView) view
								.findViewById(2131296552);
						String nm;
						// Position 0 is a header row: it shows b() in the name view, hides the
						// extra view and returns before the bounds check.
						if (position == 0) {
							name.setVisibility(View.VISIBLE);
							name.setText(appState.callerCache.get(
									position).b());
							extra.setVisibility(View.GONE);
							return view;
						}
						// Every other row hides the name view and shows the extra view. Both
						// visibilities are set each time because rows are recycled.
						name.setVisibility(View.GONE);
						extra.setVisibility(View.VISIBLE);

						if (position > appState.callerCache.size() - 1) {
							return view;
						}
						// c() selects the format string: 1 and 2 each pick one, and any other
						// value picks a third. Each receives the line separator followed by the
						// formatted a() number as its argument.
						int action = appState.callerCache.get(position)
								.c();
						if (action == 1) {
							nm = main.this
									.getString(2131689673,
											System.getProperty("line.separator") + AppState.formatPhoneNumber(  appState.callerCache
													.get(position).a()));
						} else if (action == 2) {
							nm = main.this
									.getString(2131689651,
											System.getProperty("line.separator") + AppState.formatPhoneNumber( appState.callerCache
													.get(position).a()));
						} else {
							nm = main.this
									.getString(2131689639,
											System.getProperty("line.separator") + AppState.formatPhoneNumber( appState.callerCache
													.get(position).a()));
						}

						int blackColor = ContextCompat.getColor(
								parent.getContext(),
								2131099690);
						int greyColor = ContextCompat.getColor(
								parent.getContext(),
								2131099749);
						// The text is split at the first line separator: the part before it is
						// drawn at 0.8 size in black, and the separator onward in grey. With a
						// 10-character label, the spans cover 0 to 10 and 10 to the end. This
						// relies on nm containing the separator.
						Spannable spb = new SpannableString(nm);
						spb.setSpan(new RelativeSizeSpan(0.8f), 0,
								nm.indexOf(System.getProperty("line.separator")),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						spb.setSpan(new ForegroundColorSpan(blackColor), 0,
								nm.indexOf(System.getProperty("line.separator")),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						spb.setSpan(new ForegroundColorSpan(greyColor),
								nm.indexOf(System.getProperty("line.separator")),
								nm.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						extra.setText(spb);
						return view;
					}
				};
			}
		}

		// When scrollPosition is 0, onCreate takes the full startup path: it checks the stored
		// credentials, restores the saved tab, then handles the launch intent.
		if (appState.scrollPosition == 0 && AppState.warningShown.equals("1")) {
			// When not ready and host equals that literal, host, sipUser, ctNumber, pin and
			// sipPassword are all emptied.
			if (AppState.ready == false && AppState.host.equals("test-server.example")) {
				AppState.host = "";
				AppState.sipUser = "";
				AppState.ctNumber = "";
				AppState.pin = "";
				AppState.sipPassword = "";
			}
			AppState.loadUiSettings();
			final int lastTab = AppState.lastTab;
			// Only tabs 1 to 5 are restored, without animation. A lastTab of 6 or more leaves the
			// pager where it is, and 0 or below selects page 0 with the default smooth scroll.
			if (lastTab > 0) {
				if (lastTab < 6 && mViewPager != null) {
					mViewPager.setCurrentItem(lastTab, false);
				}
			} else {
				if (mViewPager != null) {
					mViewPager.setCurrentItem(0);

				}
			}
			final Intent i = getIntent();
			// ensureConfigured's second argument is the negation of handleCallIntent's result:
			// true gives (true, false), and false gives (true, true).
			boolean result=handleCallIntent(i);
			if (result) {
				ensureConfigured(true,false);
			}
			else {
				ensureConfigured(true,true);
			}
		}
		else if (AppState.warningShown.equals("1")) {
			AppState.recordingEnabled = true;
			AppState.autoStart = true;
			handleCallIntent(getIntent());
			Intent ii = new Intent("ch.talnedor.wwmobile.task.refresh");
			ii.putExtra("cat", "token_info");
			ii.putExtra("msg", "");
			try {
				x.a_2.b(wwmobile.getInstance()).d(ii);
			} catch(Exception e) {}
		}

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.d("wwmobile", "Shared Prefs " + key);
				// Only the night_mode key acts. It reads the mode from the "_" file, falling back
				// to following the system, applies it as the default and recreates the activity so
				// the theme takes effect.
				if (key.equals("night_mode")) {
					final SharedPreferences prefs20 = main.this.getSharedPreferences("_", 0);
					AppCompatDelegate.setDefaultNightMode(prefs20.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
					main.this.recreate();
				}
			}
		};
		// Registered on the same "_" preferences file that the listener reads.
		SharedPreferences prefs = getSharedPreferences("_",0);
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

		// Push registration and permission prompts run last, after either startup path.
		registerForPush();
		checkPermissionPrompts();
		Log.e("main", "onCreate done");
	}
}
