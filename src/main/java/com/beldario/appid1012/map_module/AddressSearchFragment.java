/*
 * Searches addresses for a SearchActivity, either offline in local SQLite tables or online through
 * the Yandex or Bing geocoders, and shows the hits in one ListView. onCreateView wires the views,
 * and each text change longer than three characters starts a search in the mode picked by the two
 * radio buttons. Offline searches run in an AsyncTask. It uses the full-text virtual table when
 * present and otherwise a LIKE search on the address or markers table, then drops results whose
 * query is no longer current. Online searches only send the request; parseBingAddress and
 * parseYandexRequest fill addressItems, and setAddressAdapter shows them. myTextQuery is the
 * shared state: the text watcher sets it and every search reads it.
 */
package com.beldario.appid1012.map_module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.appid1012.R;
import com.beldario.appid1012.database.AddressTable;
import com.beldario.appid1012.database.AddressVirtualTable;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.database.VersionTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.BingKeys;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.map_module.search.AddressItem;
import com.beldario.appid1012.network.address_search.BingResultParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

public class AddressSearchFragment extends Fragment
{
	Logger log = Helper.getMyLog(AddressSearchFragment.class.getName());
	final String LOG_TAG = "AddressSearchFragment";
	/**
	 * Passed as the LIMIT argument of every offline select, so each query returns at most 250
	 * rows.
	 */
	final String SEARCH_BY_NAME_LIMIT = "250";

	SearchActivity searchActivity;
	View fragmentView;
	EditText editText;
	ListView listView;
	TextView hintView;
	ProgressBar loader;
	/**
	 * Latest text in the search field. The TextWatcher writes it; both search paths, the
	 * stale-result check and the online result adapter read it.
	 */
	String myTextQuery;
	/**
	 * The sqlite version read from the version table. As a field it keeps the last value read and
	 * stays 0 until a version row is found; that value sends the search down the msa_address LIKE
	 * route.
	 */
	int currentVersion;

	LinearLayout typeChooser;
	RadioButton offlineRadio, onlineRadio;

	AddressSearchAnimation addressSearchAnimation;

	LinearLayout toolbar;

	// results of the online search
	ArrayList<AddressItem> addressItems;

	/**
	 * Any nonzero status shows a dialog: OK only closes it, while try again calls
	 * searchByAddressOnline with the current myTextQuery. A zero status does nothing, and the
	 * object is only logged.
	 */
	public void loadResults(Object object, int status)
	{
		Log.d(LOG_TAG, "object= " + object);
		if (status != 0)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(searchActivity);
			alertDialog.setMessage(getResources().getString(R.string.start_no_internet_connection));
			alertDialog.setPositiveButton(getResources().getString(R.string.default_ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
			alertDialog.setNegativeButton(getResources().getString(R.string.default_try_again),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							searchByAddressOnline();
						}
					});
			alertDialog.show();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.d(LOG_TAG, "onAttach");
		// The cast requires the host activity to be a SearchActivity. Every later step uses
		// searchActivity for resources, analytics, databases and location.
		searchActivity = (SearchActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//PARSE POINT FOR ANALYTICS	

		searchActivity.sendEvent("search", "address search", "loads");

		// A view kept from an earlier call still belongs to its old parent and must be detached
		// before the fragment returns a view again.
		if (fragmentView != null)
		{
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null)
				parent.removeView(fragmentView);
		}
		try
		{
			fragmentView = inflater.inflate(R.layout.search_by_address, container, false);
		}
		catch (InflateException e)
		{
			/* inflation failed, keep the previous view */
		}

		// When inflation failed and no earlier view exists, nothing is wired and null is returned.
		if (fragmentView != null)
		{
			editText = (EditText) fragmentView.findViewById(R.id.search_by_address_edit_text);

			listView = (ListView) fragmentView.findViewById(R.id.search_by_address_listview);

			hintView = (TextView) fragmentView.findViewById(R.id.search_by_address_hint);

			loader = (ProgressBar) fragmentView.findViewById(R.id.search_by_address_loader);

			offlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_offline_radio);

			onlineRadio = (RadioButton) fragmentView.findViewById(R.id.search_by_address_online_radio);

			// Online mode starts highlighted; which radio is checked at first comes from the
			// layout, since neither is set here.
			onlineRadio.setBackgroundColor(getResources().getColor(R.color.Lavender));

			offlineRadio.setText(getString(R.string.default_offline));

			// The two click listeners keep the buttons exclusive by hand. Each checks its own
			// button, unchecks the other and moves the Lavender highlight, so
			// offlineRadio.isChecked alone decides the search mode.
			offlineRadio.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					searchActivity.sendEvent("search", "address search", "offline check");
					onlineRadio.setChecked(false);
					offlineRadio.setBackgroundColor(getResources().getColor(
							R.color.Lavender));
					onlineRadio.setBackgroundColor(Color.WHITE);
					offlineRadio.setChecked(true);
				}
			});

			onlineRadio.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					searchActivity.sendEvent("search", "address search", "online check");
					onlineRadio.setChecked(true);
					onlineRadio.setBackgroundColor(getResources()
							.getColor(R.color.Lavender));
					offlineRadio.setBackgroundColor(Color.WHITE);
					offlineRadio.setChecked(false);
				}
			});

			typeChooser = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_choose_type);

			// The animation gets the type chooser and the list; focus changes on the text field
			// call slideDown on it.
			addressSearchAnimation = new AddressSearchAnimation(searchActivity,
					typeChooser, listView);

			toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_by_address_toolbar);
			// The toolbar takes its background from TitleColorStore rather than from the layout.
			TitleColorStore titleColorStore = new TitleColorStore(searchActivity);
			toolbar.setBackgroundColor(titleColorStore.getTitleColor());

			// load history search results
			{
				// get results from db
				DbManager dbManager = new UserTable(searchActivity);
				// Before any typing the list shows history: UserTable rows with user_point equal
				// to 1, newest id first. The table is closed right after the select.
				SparseArray<HashMap<String, String>> historyResults = dbManager.select(new String[] { "name", "latitude", "longitude", "server_id" }, "user_point=?", new String[] { "1" }, null, null, "id DESC", null);
				dbManager.closeDatabase();
				// set adapter to listview
				SearchByAddressHistoryAdapter adapter = new SearchByAddressHistoryAdapter(searchActivity, historyResults, searchActivity.myLocationManager);
				listView.setAdapter(adapter);
			}

			editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView editText, int actionId,
						KeyEvent event)
				{
					boolean handled = false;
					// Only the Done action is consumed: the keyboard is hidden and true is
					// returned. Other actions return false and keep their default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						InputMethodManager inputManager = (InputMethodManager) searchActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(searchActivity.getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
						handled = true;
					}
					return handled;
				}
			});

			editText.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Runs on focus gain and focus loss alike, as long as the field is focusable
					// in touch mode.
					if (editText.isFocusableInTouchMode())
					{
						addressSearchAnimation.slideDown();
					}
				}
			});

			editText.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before,
						int count)
				{
					myTextQuery = s.toString();

					// The analytics event fires each time the text becomes exactly six characters
					// long. Typing past six sends it once, and deleting back to six sends it
					// again.
					if (myTextQuery.length() == 6)
						searchActivity.sendEvent("search", "address search by name", myTextQuery);

					// No search runs for up to three characters. From four on, each keystroke
					// starts a new search, so several can be in flight at once.
					if (myTextQuery.length() > 3)
					{
						if (offlineRadio.isChecked())
							searchByAddressOffline();
						else
							searchByAddressOnline();
					}
				}
			});
		}

		return fragmentView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		searchActivity.hideSoftKeyboard();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs on the UI thread; the database work happens in doInBackground and the list is updated
	 * in onPostExecute.
	 */
	final void searchByAddressOffline()
	{
		Log.d(LOG_TAG, "Start search by address offline");
		// the words typed now: the field changes while the task runs
		final String query = myTextQuery;

		@SuppressLint("NewApi")
		AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> asyncTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>()
		{
			@Override
			protected SparseArray<HashMap<String, String>> doInBackground(Void... params)
			{
				// use the virtual table if it exists
				SparseArray<HashMap<String, String>> result;
				// This helper only tests for and queries the full-text table; the fallback opens
				// its own table helpers. It is closed after either branch.
				AddressVirtualTable dbManager = new AddressVirtualTable(searchActivity, searchActivity.mainDbFileName);
				if (dbManager.isTableExistsWithoutCreating())
				{
					Log.d(LOG_TAG, "Virtual table exist");
					result = searchByAddressOfflineVirtualTableExisting(query, dbManager);
				}
				else
				{
					Log.d(LOG_TAG, "Virtual table NOT exist");
					result = searchAddressOfflineWithoutVirtualTable(query);
				}

				dbManager.closeDatabase();

				return result;
			}

			@Override
			protected void onPostExecute(SparseArray<HashMap<String, String>> result)
			{
				// The check compares text, not tasks. A result for text the user has deleted and
				// typed back in is still shown.
				loader.setVisibility(View.GONE);
				// a search for words typed before the last ones shows nothing
				if (!query.equals(myTextQuery))
					return;
				MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
				MapHelper mapHelper = new MapHelper(myPreferencesManager);
				if (result != null && result.size() > 0)
				{
					// Rows from the address table or the virtual table carry msa_address, while
					// markers rows do not, so the first row decides which adapter fits. Both
					// adapters get the rows sorted by mapHelper against the current location.
					if (result.get(0).get("msa_address") != null)
					{
						Log.d(LOG_TAG, "result.size() = " + result.size());
						SearchAddressOwnTableAdapter adapter = new SearchAddressOwnTableAdapter(searchActivity, mapHelper.sortData(searchActivity.myLocationManager.getLocation(), result));
						listView.setAdapter(adapter);
					}
					else
					{
						SearchAddressOfflineAdapter adapter = new SearchAddressOfflineAdapter(searchActivity, mapHelper.sortData(searchActivity.myLocationManager.getLocation(), result));
						listView.setAdapter(adapter);
					}
				}
				else
				{
					// A null result or no rows clears the list; the hint stays hidden because
					// onPreExecute hid it.
					setError();
				}
			}

			@Override
			protected void onPreExecute()
			{
				if (hintView != null)
					hintView.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
			}
		};
		// From HONEYCOMB on, execute() would queue tasks on one serial executor, so the thread
		// pool lets overlapping searches run side by side.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		else
			asyncTask.execute();
	}

	// adress search if we have own address table 
	final SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable(String query)
	{
		// delete spaces replacing to _ and uppercase first letter for offline table search
		String newQuery = "";
		String firstUpperQuery = "";
		// Example: "Main Street" gives newQuery "main_street" and firstUpperQuery "Main_street";
		// both serve as contains patterns in the fallback searches below.
		newQuery = query.toLowerCase().replace(" ", "_");
		// Guards substring(0, 1), which would throw on an empty string.
		if (!newQuery.equals(""))
		{
			firstUpperQuery = newQuery.substring(0, 1).toUpperCase() + newQuery.substring(1);
			firstUpperQuery = firstUpperQuery.replace(" ", "_");
			Log.d(LOG_TAG, "newQuery= " + firstUpperQuery);
		}

		SparseArray<HashMap<String, String>> result;

		VersionTable versionTableDb = new VersionTable(searchActivity, searchActivity.mainDbFileName);

		if (versionTableDb.isTableExists())
		{
			SparseArray<HashMap<String, String>> versionRows = versionTableDb.select(new String[] { "sqlite" });
			if (versionRows != null && versionRows.size() != 0)
				currentVersion = Integer.valueOf(versionRows.get(0).get("sqlite"));
		}

		versionTableDb.closeDatabase();

		MarkersTable markersTable = new MarkersTable(searchActivity, searchActivity.mainDbFileName);

		AddressTable addressTable = new AddressTable(searchActivity, searchActivity.mainDbFileName);

		// There are three routes. An address table with version 5 or more gets a word-based search
		// on msa_search, and an older or unknown version gets a contains search on msa_address.
		// Without an address table, the address column of the markers table is searched.
		if (addressTable.isTableExists())
		{
			// if we have other version then 5 or less then  we use like
			if (currentVersion >= 5)
			{
				// Hyphens are removed and the text is lowercased. Each listed word is replaced by
				// a space only when it has a space on both sides, so such a word at the very start
				// or end of the query is kept.
				String tempQuery = query.toLowerCase().replace("-", "").replace(" проспект ", " ")
						.replace(" улица ", " ").replace(" набережная ", " ").replace(" набережная ", " ").replace(" аллея ", " ")
						.replace(" бульвар ", " ").replace(" дорога ", " ").replace(" линия ", " ")
						.replace(" луч ", " ").replace(" переулок ", " ").replace(" площадь ", " ")
						.replace(" проезд ", " ").replace(" разъезд ", " ").replace(" ряд ", " ")
						.replace(" территория ", " ").replace(" тракт ", " ").replace(" тупик ", " ")
						.replace(" шоссе ", " ").replace(" alley ", " ").replace(" lane ", " ")
						.replace(" road ", " ").replace(" avenue ", " ").replace(" street ", " ")
						.replace(" straße ", " ").replace(" calle ", " ").replace(" rua ", " ")
						.replace(" rue ", " ");

				ArrayList<String> queryByWords = new ArrayList<String>();

				char[] chars = tempQuery.toCharArray();
				String nextWord = "";

				// Splits tempQuery on spaces, where a space ends the current word only when that
				// word is not empty. Example: "main st 5" gives main, st and 5.
				for (char c : chars)
				{
					if (c == ' ')
					{
						Log.d(LOG_TAG, "tempQuery= " + nextWord);
						if (!nextWord.equals(""))
						{
							queryByWords.add(nextWord);
							nextWord = "";
							continue;
						}
					}
					nextWord += c;
				}

				if (!nextWord.equals(""))
				{
					queryByWords.add(nextWord);
				}

				String[] tableColumns = new String[] { "latitude", "longitude", "msa_address" };

				/* СТРОИМ ПОИСК В ЗАВИСИМОСТИ ОТ КОЛИЧЕСТВА СЛОВ В ЗАПРОСЕ */

				if (queryByWords.size() == 1)
				{
					// With one word the field must first end with it: "%main" matches text ending
					// in main. Only if that finds nothing does "%main%" allow text after it.
					Log.d(LOG_TAG, "One word in query");
					result = addressTable.select(tableColumns,
							"msa_search LIKE ?", new String[] { "%" + queryByWords.get(0) },
							null, null, null, SEARCH_BY_NAME_LIMIT);
					// if nothing found, search for the word anywhere in the field
					if (result.size() == 0)
					{
						result = addressTable.select(tableColumns,
								"msa_search LIKE ?", new String[] { "%" + queryByWords.get(0) + "%" },
								null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else if (queryByWords.size() == 2)
				{
					// Two words are joined with no separator in both orders and matched at the end
					// of msa_search. For example, main and park give "%mainpark" and "%parkmain";
					// the retry adds a trailing % to each.
					Log.d(LOG_TAG, "Two words in query");
					result = addressTable.select(tableColumns,
							"msa_search LIKE ? OR msa_search LIKE ?",
							new String[] {
									"%" + queryByWords.get(0) + queryByWords.get(1),
									"%" + queryByWords.get(1) + queryByWords.get(0) },
							null, null, null,
							SEARCH_BY_NAME_LIMIT);
					// if searching return 0 as result change search to collect all combinations of words
					if (result.size() == 0)
					{
						result = addressTable.select(tableColumns,
								"msa_search LIKE ? OR msa_search LIKE ?",
								new String[] { "%" + queryByWords.get(0) + queryByWords.get(1) + "%", "%" + queryByWords.get(1) + queryByWords.get(0) + "%" },
								null, null, null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else if (queryByWords.size() == 3)
				{
					// Three words give all six orders (3! = 6), each joined without separators.
					// The retry again adds a trailing % to each pattern.
					Log.d(LOG_TAG, "Three words in query");
					result = addressTable.select(tableColumns,
							"msa_search LIKE ? OR "
									+ "msa_search LIKE ? OR "
									+ "msa_search LIKE ? OR "
									+ "msa_search LIKE ? OR "
									+ "msa_search LIKE ?OR "
									+ "msa_search LIKE ?",
							new String[] {
									"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2),
									"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0),
									"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2),
									"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1),
									"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0),
									"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) },
							null, null, null,
							SEARCH_BY_NAME_LIMIT);
					// if searching return 0 as result change search to collect all combinations of words
					if (result.size() == 0)
					{

						result = addressTable.select(tableColumns,
								"msa_search LIKE ? OR "
										+ "msa_search LIKE ? OR "
										+ "msa_search LIKE ? OR "
										+ "msa_search LIKE ? OR "
										+ "msa_search LIKE ?OR "
										+ "msa_search LIKE ?",
								new String[] {
										"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + "%",
										"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + "%",
										"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + "%",
										"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + "%",
										"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + "%",
										"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + "%" },
								null, null,
								null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else if (queryByWords.size() == 4)
				{
					// Four words also use six patterns in one query and, if none match, a second
					// set of six.
					result = addressTable.select(tableColumns,
							"msa_search LIKE ? OR "
									+ "msa_search LIKE ? OR "
									+ "msa_search LIKE ? OR "
									+ "msa_search LIKE ? OR "
									+ "msa_search LIKE ?OR "
									+ "msa_search LIKE ?",
							new String[] {
									"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(3),
									"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(3),
									"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(3),
									"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(3),
									"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(3),
									"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) },
							null, null, null,
							SEARCH_BY_NAME_LIMIT);
					// if searching return 0 as result change search to collect all combinations of words
					if (result.size() == 0)
					{
						result = addressTable.select(tableColumns,
								"msa_search LIKE ? OR "
										+ "msa_search LIKE ? OR "
										+ "msa_search LIKE ? OR "
										+ "msa_search LIKE ? OR "
										+ "msa_search LIKE ?OR "
										+ "msa_search LIKE ?",
								new String[] {
										"%" + queryByWords.get(0) + queryByWords.get(1) + queryByWords.get(2) + "%",
										"%" + queryByWords.get(2) + queryByWords.get(1) + queryByWords.get(0) + "%" + queryByWords.get(3),
										"%" + queryByWords.get(1) + queryByWords.get(0) + queryByWords.get(2) + "%" + queryByWords.get(3),
										"%" + queryByWords.get(0) + queryByWords.get(2) + queryByWords.get(1) + "%" + queryByWords.get(3),
										"%" + queryByWords.get(1) + queryByWords.get(2) + queryByWords.get(0) + "%" + queryByWords.get(3),
										"%" + queryByWords.get(2) + queryByWords.get(0) + queryByWords.get(1) + "%" + queryByWords.get(3) },
								null,
								null, null, SEARCH_BY_NAME_LIMIT);
					}
				}
				else
				{
					// Zero words, or five and more, fall back to a contains match on the whole
					// lowercased query with underscores and on its capitalized form.
					result = addressTable.select(tableColumns,
							"msa_search LIKE ? OR "
									+ "msa_search LIKE ?",
							new String[] { "%" + newQuery + "%", "%" + firstUpperQuery + "%" }, null, null, null,
							SEARCH_BY_NAME_LIMIT);
				}
			}
			else
			{
				// Below version 5 the search runs on msa_address rather than msa_search, with the
				// same two contains patterns.
				String[] tableColumns = new String[] { "latitude", "longitude", "msa_address" };
				result = addressTable.select(tableColumns,
						"msa_address LIKE ? OR "
								+ "msa_address LIKE ?",
						new String[] { "%" + newQuery + "%", "%" + firstUpperQuery + "%" }, null,
						null, null, SEARCH_BY_NAME_LIMIT);
			}
		}
		else
		{
			// Rows from the markers table lack msa_address, which is how onPostExecute picks
			// SearchAddressOfflineAdapter for them.
			String[] tableColumns = new String[] { "latitude",
					"longitude", "name",
					"icon_url", "server_id",
					"more_info_url", "favorite",
					"id", "map_id", "map_name",
					"address" };
			result = markersTable.select(tableColumns,
					"address LIKE ? OR "
							+ "address LIKE ?",
					new String[] { "%" + newQuery + "%", "%" + firstUpperQuery + "%" }, null, null, null,
					SEARCH_BY_NAME_LIMIT);
		}

		// Both helpers are closed here whichever branch ran, since both were created before the
		// branches.
		addressTable.closeDatabase();
		markersTable.closeDatabase();

		return result;
	}

	// search in sqlite with virtual table
	final SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(String query, AddressVirtualTable dbManager)
	{
		// make list of all words in query
		ArrayList<String> queryByWords = separateQueryByWords(query);

		Log.d(LOG_TAG, "queryByWords= " + queryByWords);

		// The words are built into one MATCH argument, each followed by * so the full-text match
		// takes it as a prefix. The selected columns match the address table search, so
		// onPostExecute treats both results alike.
		String[] queryValues = new String[] { queryByWords.get(0) + "*" };
		for (int i = 1; i < queryByWords.size(); i++)
			queryValues[0] = " " + queryValues[0] + queryByWords.get(i) + "*";

		Log.d(LOG_TAG, "queryValues= " + queryValues[0]);

		return dbManager.select(new String[] { "latitude", "longitude", "msa_address" }, "msa_search MATCH ?", queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
	}

	// split the query into words on spaces
	private ArrayList<String> separateQueryByWords(String query)
	{
		ArrayList<String> queryByWords = new ArrayList<String>();

		char[] chars = query.toCharArray();
		String nextWord = "";

		for (char c : chars)
		{
			// A space closes a nonempty word; a space met while the word is still empty is kept as
			// a character of the next word.
			if (c == ' ' && !nextWord.equals(""))
			{
				queryByWords.add(nextWord);
				nextWord = "";
			}
			else
				nextWord += c;
		}

		if (!nextWord.equals(""))
			queryByWords.add(nextWord);

		return queryByWords;
	}



	private void setAddressAdapter()
	{
		// The adapter gets myTextQuery as it stands when the response arrives, not as it was when
		// the request was sent.
		if (addressItems != null && addressItems.size() > 0)
		{
			hintView.setVisibility(View.GONE);
			// set adapter
			SearchByAddressAdapter adapter = new SearchByAddressAdapter(searchActivity, addressItems, myTextQuery, null, searchActivity.myLocationManager);
			listView.setAdapter(adapter);
		}
		else
		{
			// A null or empty list clears the list and shows the hint.
			listView.setAdapter(null);
			hintView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used by the offline search when no rows come back; unlike setAddressAdapter it leaves the
	 * hint as it is.
	 */
	final void setError()
	{
		listView.setAdapter(null);
	}

	protected void searchByAddressOnline()
	{
		MyPreferencesManager myPreferencesManager = new MyPreferencesManager(searchActivity);
		String myLatCenter = myPreferencesManager.loadStringPreferences("latitude_center");
		String myLngCenter = myPreferencesManager.loadStringPreferences("longitude_center");
		// search with yandex if the default start language is ru and the device language is ru or en, otherwise use bing
		String prefLang = Locale.getDefault().getLanguage();
		String startFirstLang = myPreferencesManager.loadStringPreferences("start_default_language");

		// Yandex is used only when the saved start language is ru and the device language is ru or
		// en; every other case goes to Bing.
		if (startFirstLang.equals("ru") && (prefLang.equals("ru") || prefLang.equals("en")))
		{
			// create the yandex lang mode based on local locale in this case ru_RU or en_US
			String yandexLang = prefLang.equals("ru") ? "ru_RU" : "en_US";

			String encodedTextQuery = null;
			try
			{
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run; if it did, the search would end silently.
				encodedTextQuery = URLEncoder.encode(myTextQuery, "utf-8");
			}
			catch (UnsupportedEncodingException e1)
			{
				return;
			}

			MyTaskGet yandexGeocode = new MyTaskGet(searchActivity, "AddressSearchFragment_Yandex");
			// URL to get whole JSON-object 
			String path = "http://geocode-maps.yandex.ru/1.x/?geocode=" + encodedTextQuery + "&format=json&ll=" + myLngCenter + "," + myLatCenter + "&spn=5,5&lang=" + yandexLang + "&results=2";
			yandexGeocode.execute(path);
		}
		else
		{
			// append the app name to the query
			String geocoderQuery = myTextQuery + " " + getString(R.string.app_name);

			String encodedTextQuery = null;

			try
			{
				encodedTextQuery = URLEncoder.encode(geocoderQuery, "utf-8");
			}
			catch (UnsupportedEncodingException e1)
			{
				return;
			}

			MyTaskGet bingGeocode = new MyTaskGet(searchActivity, "AddressSearchFragment_Bing");
			// Bing takes userLocation as latitude,longitude, the reverse of the Yandex order
			// above. maxResults is 2 and culture is the device language.
			String path = "http://dev.virtualearth.net/REST/v1/Locations/?query=" + encodedTextQuery + "&key=" + BingKeys.getKey() + "&userLocation=" + myLatCenter + "," + myLngCenter + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2";
			bingGeocode.execute(path);
		}
	}

	/**
	 * A null download leaves addressItems and the list untouched. Otherwise BingResultParser
	 * builds the items, and setAddressAdapter shows them or the hint.
	 */
	public void parseBingAddress(String MyDownloadedText)
	{
		if (MyDownloadedText != null)
		{
			// parse Bing address
			BingResultParser bingResultParser = new BingResultParser();
			addressItems = bingResultParser.parseBingAddress(MyDownloadedText);
			setAddressAdapter();
		}
	}

	/**
	 * Walks response, GeoObjectCollection, featureMember and then each GeoObject, skipping any
	 * level that is missing. addressItems is replaced only when featureMember is present;
	 * otherwise the previous items stay and setAddressAdapter shows them again.
	 */
	public void parseYandexRequest(String MyDownloadedText)
	{
		if (MyDownloadedText != null)
		{
			JsonParser jsonParser = new JsonParser();
			JsonObject jsonObject = jsonParser.parse(MyDownloadedText).getAsJsonObject();

			if (jsonObject != null)
			{
				Log.d(LOG_TAG, "json= " + jsonObject);
				JsonObject response = jsonObject.getAsJsonObject("response");
				if (response != null)
				{
					JsonObject geoObjectCollection = response.getAsJsonObject("GeoObjectCollection");
					if (geoObjectCollection != null)
					{
						JsonArray featureMember = geoObjectCollection.getAsJsonArray("featureMember");
						if (featureMember != null)
						{
							addressItems = new ArrayList<AddressItem>();
							for (int i = 0; i < featureMember.size(); i++)
							{
								JsonObject feature = featureMember.get(i).getAsJsonObject();
								if (feature != null)
								{
									JsonObject geoObject = feature.getAsJsonObject("GeoObject");
									if (geoObject != null)
									{
										// An item is added for every GeoObject, even when its
										// address or point is missing; those fields are then left
										// unset.
										AddressItem addressItem = new AddressItem();
										JsonObject metaDataProperty = geoObject.getAsJsonObject("metaDataProperty");
										if (metaDataProperty != null)
										{
											JsonObject geocoderMetaData = metaDataProperty.getAsJsonObject("GeocoderMetaData");
											if (geocoderMetaData != null)
											{
												addressItem.setAddress(geocoderMetaData.get("text").getAsString());
											}
										}

										JsonObject point = geoObject.getAsJsonObject("Point");
										if (point != null)
										{
											// pos holds longitude then latitude, separated by a
											// space. Characters before the first space go to
											// longitude and all later non-space characters to
											// latitude. Example: "37.62 55.75" gives longitude
											// 37.62 and latitude 55.75.
											String pos = point.get("pos").getAsString();
											if (pos != null)
											{
												String longitudeString = "";
												String latitudeString = "";

												boolean haveSpace = false;
												for (int p = 0; p < pos.length(); p++)
												{
													char myChar = pos.charAt(p);
													if (myChar == ' ')
														haveSpace = true;
													else
													{
														if (!haveSpace)
															longitudeString += myChar;
														else
															latitudeString += myChar;
													}
												}
												Log.d(LOG_TAG, "longitudeString= " + longitudeString);
												Log.d(LOG_TAG, "latitudeString= " + latitudeString);
												// A part that fails to parse, including an empty
												// one, leaves its coordinate at 0.
												double latitude = 0;
												try
												{
													latitude = Double.parseDouble(latitudeString);
												}
												catch (NumberFormatException ex)
												{
												}
												double longitude = 0;
												try
												{
													longitude = Double.parseDouble(longitudeString);
												}
												catch (NumberFormatException ex)
												{
												}
												addressItem.setLatitude(latitude);
												addressItem.setLongitude(longitude);
											}
										}
										addressItems.add(addressItem);
									}
								}
							}
						}
					}
				}
			}
			// Runs after any non-null download, even when the JSON path was missing.
			setAddressAdapter();
		}
	}

}
