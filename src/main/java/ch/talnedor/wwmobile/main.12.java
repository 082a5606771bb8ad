/*
 * Main activity of the app, with its nested fragment that builds the contact list screen: a list
 * of filtered buddies, a group spinner, a search box and presence controls. All data lives in the
 * shared static appState/AppState objects; the fragment only wires views to them and calls back
 * into dialing, applyFilter or DataLoader requests against cti.php on AppState.host. Both spinners
 * only act on selections that follow a touch, which sets appState.isBusy, so selections made by
 * code or layout are ignored. The chosen group id is kept in the "uiPrefs" preferences and
 * restored each time the view is created.
 */
package ch.talnedor.wwmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class main extends AppCompatActivity implements Handler.Callback, InitCallback {
	public static int stateCode;
	static AppState appState;
	static int callCount = 0;
	static String contactFilter = "";
	static int listMode = 0;
	static String filterText="";
	static int lastTab = 0;
	/**
	 * Holds the chosen presence state for the validity dialog's button listener, because the local
	 * importance is assigned more than once and so cannot be captured by the anonymous class.
	 */
	static int presenceState;
	private static int activeCounter = 0;
	private final MainHandler handler = new MainHandler(this);

    private Fragment callsFragment;

	/**
	 * Builds the list screen; it keeps no state of its own beyond listView and reads everything
	 * from appState, so a recreated view shows the same filter, search text and group.
	 */
	public static class ListFragment extends Fragment {
		ListView listView;
		/**
		 * The result of n() is cast to main, so this fragment must sit in a main activity or the
		 * pull-to-refresh throws ClassCastException.
		 */
		SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				((main) n()).loadPresence(true);
			}
		};

		public static ListFragment newInstance() {
			return new ListFragment();
		}

		@Override
		public View onCreateView(LayoutInflater layoutInflater_, ViewGroup body, Bundle savedInstanceState) {
			View bodyView = layoutInflater_.inflate(R.layout.list, body, false);
			listView = bodyView.findViewById(R.id.listView);
			TextView textView = (TextView) bodyView.findViewById(R.id.textView);
			textView.setText(getString(R.string.pullday, AppState.buddyRefreshTs));

			//LONG CLICK SETTING
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long position) {
					if (AppState.useVoip == 0 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
						AlertDialog.Builder alertDialog_ = new AlertDialog.Builder(n());
						alertDialog_.create();
						alertDialog_.setMessage(getString(R.string.dial_number,
								((BuddyList.CallEntry) appState.filteredBuddies.get(index)).getDisplayName()));

						alertDialog_.setCancelable(false);
						// The number is stored in AppState.lastMessage because the dialog buttons
						// run later and read it from there; pendingNumber is cleared at the same
						// time.
						AppState.lastMessage = ((BuddyList.CallEntry) appState.filteredBuddies.get(index)).getNumber();
						AppState.pendingNumber = "";
						alertDialog_.setPositiveButton("Callthrough", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The callthrough dial only happens when ensureCallPermissionFor
								// returns true; otherwise nothing is dialed from this button.
								if(ensureCallPermissionFor(n()))appState.dialNumber(AppState.lastMessage, AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, n());
							}
						});
						alertDialog_.setNeutralButton("VoIP", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppState.mainActivity.placeVoipCall(AppState.lastMessage);
							}
						});
						alertDialog_.setNegativeButton(S(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						alertDialog_.show();
					} else if (AppState.useVoip==2 && AppState.ctNumber != null && !AppState.ctNumber.equals("")) {
						AppState.lastMessage = ((BuddyList.CallEntry) appState.filteredBuddies.get(index)).getNumber();
						AppState.pendingNumber = "";
						if(ensureCallPermissionFor(n()))appState.dialNumber(AppState.lastMessage, AppState.sipUser, AppState.sipPassword, AppState.host, AppState.ctNumber, n());
					}
					else {
						AppState.lastMessage = ((BuddyList.CallEntry) appState.filteredBuddies.get(index)).getNumber();
						AppState.pendingNumber = "";
						AppState.mainActivity.placeVoipCall(AppState.lastMessage);
					}
					// Returning false reports the long press as not consumed.
					return false;
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long position) {
					if (view == null) return;
					// The fourth argument, the row id, is used as the index into filteredBuddies,
					// so this relies on the adapter's ids being equal to list positions.
					String num = ((BuddyList.CallEntry) appState.filteredBuddies.get((int) position)).getNumber();
					AppState.mainActivity.dialNumber(num, true, false, ((BuddyList.CallEntry) appState.filteredBuddies.get((int) position)).getDisplayName());
				}
			});
			listView.setAdapter(appState.groupAdapter);

			Spinner spinner = (Spinner) bodyView.findViewById(R.id.goodChoice);

			appState.contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(appState.contactAdapter);

            //restore last choice
            try {
                // Looks up the saved group id, 0 if none, and selects the spinner row whose group
                // has that id. For example, a saved id of 12 on the item at index 3 gives
                // setSelection(3, false) and a refilter. This runs before the selection listener
                // is attached, and any exception leaves the default row.
                SharedPreferences pref = t().getSharedPreferences("uiPrefs", Context.MODE_PRIVATE);
                int savedId = pref.getInt("selected_group_id", 0);

                for(int i = 0; i < appState.contactAdapter.getCount(); i++) {
                    BuddyList.BuddyGroup group = (BuddyList.BuddyGroup) appState.contactAdapter.getItem(i);
                    if(group.getId() == savedId) {
                        if(spinner.getAdapter().getCount()>i){
                            spinner.setSelection(i, false);
                            applyFilter(true);
                        }
                        break;
                    }
                }
            } catch(Exception e) {
                // keep the default selection
            }

			//spinner
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Ignores selections that did not follow a touch, and clears the flag so the
					// next selection made by code is ignored as well.
					if (!appState.isBusy) return;
					appState.isBusy = false;
					if (view == null) return;
					Spinner spinner = view.getRootView().findViewById(R.id.goodChoice);
					if (spinner != null) {
						int selectedItem_ = spinner.getSelectedItemPosition();
						// The group is read from AppState.buddyGroupList at the spinner position,
						// which assumes that list is in the same order as contactAdapter.
						int actual_id_ = ((BuddyList.BuddyGroup) AppState.buddyGroupList.get(selectedItem_)).getId();

						// Writes to the same "uiPrefs" key that the restore step above reads, so
						// the choice survives the next onCreateView.
						SharedPreferences pref = wwmobile.getInstance().getSharedPreferences("uiPrefs", Context.MODE_PRIVATE);
						pref.edit().putInt("selected_group_id", actual_id_).apply();

						applyFilter(true);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Marks that the user is touching the spinner; returning false lets the
					// spinner still open normally.
					appState.isBusy=true;
					return false;
				}
			});

			final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) bodyView.findViewById(R.id.swipe_refresh_layout);
			swipeRefreshLayout.setOnRefreshListener(refreshListener);

			//search text
			EditText searchText = (EditText) bodyView.findViewById(R.id.searchText);
			// The previous search text is restored before the watcher is added, so restoring it
			// does not cause an extra filter pass.
			searchText.setText(appState.displayName);
			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke stores the text in appState.displayName and refilters, so
					// the search survives the view being rebuilt.
					appState.displayName = s.toString();
					applyFilter(true);
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			// With no restored search text the search field and its close button start hidden; a
			// non-empty restored search stays visible.
			if (searchText.getText().toString().equals("")) {
				searchText.setVisibility(View.GONE);
				ImageButton closeSearchButton = (ImageButton) bodyView.findViewById(R.id.closeSearchButton);
				closeSearchButton.setVisibility(View.GONE);
				searchText.setVisibility(View.GONE);
			}


			ImageButton searchButton = (ImageButton) bodyView.findViewById(R.id.searchButton);
			// Toggles the search row. Hiding it also clears the text, which fires the watcher and
			// refilters with an empty search, and closes the keyboard. Showing it focuses the
			// field and asks for the keyboard.
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					View top = view.getRootView();
					ImageButton imageClearButton = (ImageButton) top.findViewById(R.id.closeSearchButton);
					EditText searchText = (EditText) top.findViewById(R.id.searchText);
					if (searchText.getVisibility() == View.VISIBLE) {
						imageClearButton.setVisibility(View.GONE);
						searchText.setVisibility(View.GONE);
						searchText.setText("");
						InputMethodManager imm = (InputMethodManager) view.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					} else {
						imageClearButton.setVisibility(View.VISIBLE);
						searchText.setVisibility(View.VISIBLE);
						searchText.requestFocus();
						InputMethodManager imm = (InputMethodManager) view.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});

			ImageButton closeSearchButton = (ImageButton) bodyView.findViewById(R.id.closeSearchButton);
			// Same as the hide branch of the search button: clearing the text through the watcher
			// resets the filter.
			closeSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					View top = view.getRootView();
					ImageButton imageClearButton = (ImageButton) top.findViewById(R.id.closeSearchButton);
					imageClearButton.setVisibility(View.GONE);
					EditText searchText = (EditText) top.findViewById(R.id.searchText);
					searchText.setVisibility(View.GONE);
					searchText.setText("");
					InputMethodManager imm = (InputMethodManager) view.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			});

			TextView presenceLabel = (TextView) bodyView.findViewById(R.id.presenceTextView);
			if(presenceLabel!=null){
				presenceLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Asks for a free-text presence note, prefilled with
						// AppState.lastErrorText when set; on yes the text is URL-encoded with
						// Uri.encode and sent as new_info.
						AlertDialog.Builder alert = new AlertDialog.Builder(n());
						alert.setTitle(V(R.string.updatePresence));
						final EditText input = new EditText(n());
						input.setInputType(1); // InputType.TYPE_CLASS_TEXT
						if (AppState.lastErrorText != null) input.setText(AppState.lastErrorText);
						else input.setText("");
						alert.setView(input);
						alert.setCancelable(true);
						alert.setPositiveButton(S(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String value_=input.getText().toString();
								DataLoader dataLoader_=new DataLoader(n(),AppState.sipUser,AppState.sipPassword,appState,0,82);
								dataLoader_.execute("https://"+ AppState.host+"/cti.php?function=set_presence&new_info="+Uri.encode(value_));
							}
						});
						alert.setNegativeButton(S(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
						AlertDialog dialog = alert.create();
						dialog.show();
					}
				});
			}
			Spinner stateSpinner = (Spinner) bodyView.findViewById(R.id.spinnerState);
			if (stateSpinner != null) {
				stateSpinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						appState.isBusy = true;
						return false;
					}
				});

				// The listener is removed before setting the selection from AppState.missedTotal,
				// so restoring the shown state does not send a presence change.
				stateSpinner.setOnItemSelectedListener(null);
				// Maps the state to a row only when the adapter has more than 6 items: 0 goes to
				// row 0, 7 to row 1, and -1 to 5 to value plus 1, so 3 gives row 4. Other values
				// leave the selection unchanged.
				if (stateSpinner.getAdapter().getCount()>6){
					if (AppState.missedTotal==0)stateSpinner.setSelection(0,false);
					else if (AppState.missedTotal==7)stateSpinner.setSelection(1,false);
					else if (AppState.missedTotal<6 && AppState.missedTotal>-2)
						stateSpinner.setSelection(AppState.missedTotal + 1,false);
				}

				stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (!appState.isBusy) return;
						if (view == null) return;
						appState.isBusy = false;
						// Inverse of the mapping above: row 0 gives 0, row 1 gives 7, and row 2 or
						// higher gives pos minus 1, so row 4 gives 3.
						int importance = -1;
						if(pos==1)importance=7;
						else if(pos>0)importance=pos-1;
						else importance=0;
						// When appState.searchQuery contains ",volatiletime," the user is first
						// asked for a validity; otherwise the new state is sent at once with no
						// validity parameter.
						if (appState.searchQuery.contains(",volatiletime,")) {
							AlertDialog.Builder alert = new AlertDialog.Builder(n());
							alert.setTitle(R.string.expirationdate);
							alert.setMessage(R.string.expirationmsg);
							final EditText input = new EditText(n());
							input.setInputType(1); // InputType.TYPE_CLASS_TEXT
							input.setText("0");
							alert.setView(input);
							presenceState = importance;
							alert.setCancelable(false);
							alert.setNegativeButton(S(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
								}
							});
							alert.setPositiveButton(S(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									// A negative result from parseDuration shows an error and
									// sends nothing; the field starts at "0", so an unchanged
									// entry sends validity=0.
									int duration = parseDuration(input.getText().toString());
									if (duration < 0) {
										AlertDialog alertDialog = new AlertDialog.Builder(n()).create();
										alertDialog.setMessage(S(R.string.expirationerror));
										alertDialog.setCancelable(true);
										alertDialog.show();
									} else {
										DataLoader dataLoader_ = new DataLoader(n(), AppState.sipUser, AppState.sipPassword, appState, 0, 77);
										// Uses the static presenceState, not importance, because
										// this listener runs after the outer method has returned.
										String arg = "https://" + AppState.host + "/cti.php?function=set_presence&new_state=" + Integer.toString(presenceState) + "&validity=" + Integer.toString(duration);
										dataLoader_.execute(arg);
									}
								}
							});
							AlertDialog dialog = alert.create();
							dialog.show();
						} else {
							DataLoader dataLoader_ = new DataLoader(n(), AppState.sipUser, AppState.sipPassword, appState, 0, 77);
							String arg = "https://" + AppState.host + "/cti.php?function=set_presence&new_state=" + Integer.toString(importance);
							dataLoader_.execute(arg);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			return bodyView;
		}
	}

}
