/*
 * Runs the map screen's incremental search and fills its result list. startSearch clears the
 * shared pointItems list and starts a chain in which each step appends its hits and then starts
 * the next. The steps are categories from MapList, markers by name, a typed coordinate pair, and
 * then addresses. Addresses are looked up online through the activity when there is a network and
 * the query has at least seven characters, and otherwise in the local address tables. The offline
 * chain, the history path started by startSearchNoQuery and parseAddressJson all end in
 * savePointsToDb, which rewrites EasySearchTable from pointItems and then calls searchFinished to
 * draw the rows; a tapped row is written to the history table and opened on the map.
 */
package com.beldario.appid1012.map_module.easymap;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.AddressTable;
import com.beldario.appid1012.database.AddressVirtualTable;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.EasySearchHistoryTable;
import com.beldario.appid1012.database.EasySearchTable;
import com.beldario.appid1012.database.MapList;
import com.beldario.appid1012.database.MarkersTable;
import com.beldario.appid1012.database.MarkersVirtualTable;
import com.beldario.appid1012.database.VersionTable;
import com.beldario.appid1012.map_module.search.AddressItem;
import com.beldario.appid1012.map_module.search.PointItem;
import com.beldario.appid1012.network.address_search.BingResultParser;
import com.beldario.appid1012.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class EasyMapSearchHelper {

    /**
     * The activity that owns the search UI. Every database helper here is built with it as the
     * Context, and results, navigation and the loader view all go through its fields and methods.
     */
    EasyMapActivity easyMapActivity;

    /**
     * Results of the running search. Each step of the chain appends to it, and startSearch,
     * startSearchNoQuery and setHistory clear it. savePointsToDb copies it into EasySearchTable;
     * setAdapter only checks that it is non-empty before reading the rows back from that table.
     */
    ArrayList<PointItem> pointItems = new ArrayList<PointItem>();
    /**
     * Also set by startSearchNoQuery, so the history path counts as a running search until
     * searchFinished resets it.
     */
    protected boolean isSearchInProgress = false;

    final String LOG_TAG = "EasyMapActivity";

    /**
     * Row limits are strings because they are passed as the LIMIT argument of select. The value 2
     * caps both offline address hits and category hits; 250 caps every name search and the
     * full-text address search.
     */
    final String OFFLINE_ADDRESS_LIMIT = "2";
    final String SEARCH_BY_NAME_LIMIT = "250";
    /**
     * Minimum query length for the online address lookup. A shorter query, such as a six-letter
     * street name, always uses the offline tables.
     */
    final int ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT = 7;
    /**
     * Schema version of the main database, read once in the constructor. It stays 0 when
     * VersionTable is missing or empty, and setHistory only queries MapList by type_id when it is
     * at least 7.
     */
    int currentVersion = 0;

    /**
     * Reads the version from the sqlite column of the first row. A non-numeric value makes
     * Integer.valueOf throw NumberFormatException out of the constructor. The VersionTable
     * connection is closed whether or not the table existed.
     */
    public EasyMapSearchHelper(EasyMapActivity easyMapActivity) {
        this.easyMapActivity = easyMapActivity;

        DbManager dbManager = new VersionTable(easyMapActivity, easyMapActivity.mainDbFileName);

        if(dbManager.isTableExists()) {
            SparseArray< HashMap<String, String> > versionRows = dbManager.select(new String[]{"sqlite"});

            if(versionRows != null && versionRows.size() != 0) {
                // Only the first row is read; a missing table or an empty result keeps the version
                // at 0.
                currentVersion = Integer.valueOf(versionRows.get(0).get("sqlite"));
            }
        }

        dbManager.closeDatabase();
    }

    // Builds lower, capitalized, upper and title case variants of the query
    private String[] getQueryValuesByWords(ArrayList<String> myQueries, boolean isVirtualTableExist) {
        // One word gives three variants and several words give four, because the title-case
        // variant equals the capitalized one when there is a single word. The list must be
        // non-empty and each word non-empty, since substring(0, 1) is taken on them. For "red
        // square": "red square", "Red square", "RED SQUARE", "Red Square".
        String [] queryValues = new String[myQueries.size() == 1 ? 3 : 4];

        for (int i = 0; i < queryValues.length; i++) {

            String variant = "";

            if(i == 0) {
                variant = myQueries.get(0).toLowerCase();

                for (int j = 1; j < myQueries.size(); j++) {
                    variant += " " + myQueries.get(j).toLowerCase();
                }
            }

            if(i == 1) {
                variant = myQueries.get(0).substring(0, 1).toUpperCase() + myQueries.get(0).substring(1).toLowerCase();

                for (int j = 1; j < myQueries.size(); j++) {
                    variant += " " + myQueries.get(j).toLowerCase();
                }
            }

            if(i == 2) {
                variant = myQueries.get(0).toUpperCase();

                for (int j = 1; j < myQueries.size(); j++) {
                    variant += " " + myQueries.get(j).toUpperCase();
                }
            }

            if(i == 3) {
                variant = myQueries.get(0).substring(0, 1).toUpperCase() + myQueries.get(0).substring(1).toLowerCase();

                for (int j = 1; j < myQueries.size(); j++) {
                    variant += " " + myQueries.get(j).substring(0, 1).toUpperCase() + myQueries.get(j).substring(1).toLowerCase();
                }
            }

            // Full-text values become quoted prefix phrases such as red square* inside double
            // quotes, and LIKE values become contains patterns such as %red square%.
            if (isVirtualTableExist) {
                queryValues[i] = "\"" + variant + "*\"";
            } else {
                queryValues[i] = "%" + variant + "%";
            }
        }

        String[] selectionArgs = queryValues;

        // Full-text search takes a single MATCH expression joined with OR
        if (isVirtualTableExist) {

            selectionArgs = new String[1];

            selectionArgs[0] = queryValues[0];

            for (int i = 1; i < queryValues.length; i++) {

                selectionArgs[0] += " OR " + queryValues[i];
            }
        }

        // Without a virtual table the caller builds one "name LIKE ?" per returned value, so the
        // array length sets the placeholder count.
        return selectionArgs;
    }

    /**
     * Counts the device as online whenever an active network exists, without checking its
     * connected state; startSearchByAddress uses this to choose the online lookup.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) easyMapActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null;

        return isConnected;
    }

    /**
     * Ends the search by showing a whole map instead of a single point: the search view closes,
     * the map id is set and all fragments refresh.
     */
    private void openCategoryAtMap(String mapId) {

        easyMapActivity.sendEvent("easy search", "finished search success", "open category = " + mapId);

        easyMapActivity.clearParameters();
        easyMapActivity.closeSearchView();

        easyMapActivity.setMapId(mapId);
        easyMapActivity.refreshAllPossibleFragments(true, true);
    }

    /**
     * Same steps as openCategoryAtMap, but selects one point by its server id.
     */
    private void openOnePointAtMap(String serverId) {

        easyMapActivity.sendEvent("easy search", "finished search success", "open point = " + serverId);

        easyMapActivity.clearParameters();
        easyMapActivity.closeSearchView();

        easyMapActivity.setFromSearchServerId(serverId);
        easyMapActivity.refreshAllPossibleFragments(true, true);
    }

    /**
     * Handles a tap on a result row. The row is added to EasySearchHistoryTable first, so
     * setHistory finds it for the next empty query; is_history is not part of that row. A
     * non-empty map id opens that map. Otherwise a point without a server id is first stored
     * through the activity's savePointInUserDb and opened by the id that call returns.
     */
    final void savePointInDb(String serverId, String name, String address, String latString, String lngString, String mapId) {

        ContentValues cv = new ContentValues();

        cv.put("name", name);
        cv.put("address", address);
        cv.put("server_id", serverId);
        cv.put("latitude", latString);
        cv.put("longitude", lngString);
        cv.put("map_id", mapId);

        EasySearchHistoryTable easySearchTableDb = new EasySearchHistoryTable(easyMapActivity);

        easySearchTableDb.createTableIfNotExists();
        easySearchTableDb.insert(cv);

        easySearchTableDb.closeDatabase();

        // A null or empty map id means the row is a point, not a map; savePointsToDb writes "" for
        // items that have none.
        if(mapId != null && !mapId.equals("")) {

            openCategoryAtMap(mapId);

        } else {

            String pointServerId;

            // Coordinate and geocoder results are saved with an empty server_id, so they take this
            // branch.
            if(serverId == null || serverId.equals("")) {

                pointServerId = easyMapActivity.savePointInUserDb(serverId, name, address, latString, lngString);
            } else {

                pointServerId = serverId;
            }

            openOnePointAtMap(pointServerId);
        }
    }

    /**
     * Offline address search used when AddressVirtualTable is absent. The query is matched against
     * AddressTable, or against the address column of MarkersTable when AddressTable is missing,
     * and at most two rows come back. newQuery and newQueryUp are only used when the split below
     * yields no words or more than four.
     */
    final SparseArray< HashMap<String, String> > searchAddressOfflineWithoutVirtualTable(String param) {

        String newQuery = param.toLowerCase().replace(" ", "_");
        String newQueryUp = "";

        if(!newQuery.equals("")) {

            newQueryUp = newQuery.substring(0, 1).toUpperCase() + newQuery.substring(1);
            newQueryUp = newQueryUp.replace(" ", "_");
            Log.d(LOG_TAG, "newQuery= " + newQueryUp);
        }

        SparseArray< HashMap<String, String> > sparseArray;
        int version = 0;

        // Reads the version again from VersionTable, the same way the constructor does, instead of
        // using currentVersion.
        DbManager dbManager = new VersionTable(easyMapActivity, easyMapActivity.mainDbFileName);

        if(dbManager.isTableExists()) {

            SparseArray< HashMap<String, String> > versionRows = dbManager.select(new String[]{"sqlite"});

            if(versionRows != null && versionRows.size() != 0) {

                version = Integer.valueOf(versionRows.get(0).get("sqlite"));
            }
        }

        dbManager.closeDatabase();

        DbManager markerTableDb = new MarkersTable(easyMapActivity, easyMapActivity.mainDbFileName);
        DbManager addressTableDb = new AddressTable(easyMapActivity, easyMapActivity.mainDbFileName);

        if (addressTableDb.isTableExists()) {

            // From version 5 on the search runs on msa_search. The query words are joined without
            // spaces, in several orders, and matched first as suffix patterns, then more loosely
            // if that finds nothing.
            if(version >= 5) {

                // Street type words are dropped so that only the street name is searched
                String streetQuery = param.toLowerCase().replace("-", "");
                // A type word is dropped only with a space on each side: "lenin street 5" becomes
                // "lenin 5", but a type word at the very start or end of the query stays. Hyphens
                // are removed before this.
                streetQuery = streetQuery.replace(" проспект ", " ");
                streetQuery = streetQuery.replace(" улица ", " ");
                streetQuery = streetQuery.replace(" набережная ", " ");
                streetQuery = streetQuery.replace(" набережная ", " ");
                streetQuery = streetQuery.replace(" аллея ", " ");
                streetQuery = streetQuery.replace(" бульвар ", " ");
                streetQuery = streetQuery.replace(" дорога ", " ");
                streetQuery = streetQuery.replace(" линия ", " ");
                streetQuery = streetQuery.replace(" луч ", " ");
                streetQuery = streetQuery.replace(" переулок ", " ");
                streetQuery = streetQuery.replace(" площадь ", " ");
                streetQuery = streetQuery.replace(" проезд ", " ");
                streetQuery = streetQuery.replace(" разъезд ", " ");
                streetQuery = streetQuery.replace(" ряд ", " ");
                streetQuery = streetQuery.replace(" территория ", " ");
                streetQuery = streetQuery.replace(" тракт ", " ");
                streetQuery = streetQuery.replace(" тупик ", " ");
                streetQuery = streetQuery.replace(" шоссе ", " ");

                streetQuery = streetQuery.replace(" alley ", " ");
                streetQuery = streetQuery.replace(" lane ", " ");
                streetQuery = streetQuery.replace(" road ", " ");
                streetQuery = streetQuery.replace(" avenue ", " ");
                streetQuery = streetQuery.replace(" street ", " ");
                streetQuery = streetQuery.replace(" straße ", " ");

                streetQuery = streetQuery.replace(" calle ", " ");

                streetQuery = streetQuery.replace(" rua ", " ");

                streetQuery = streetQuery.replace(" rue ", " ");

                ArrayList<String> myQueries = new ArrayList<String>();

                // Splits on spaces. A space met while the current word is empty is kept as a
                // character, so a leading space or a second space in a row starts the next word
                // with a space: "a  b" gives "a" and " b".
                char[] queryLetters = streetQuery.toCharArray();

                String word = "";

                for (char letter : queryLetters) {

                    if(letter == ' ') {

                        Log.d(LOG_TAG, "tempQuery= " + word);

                        if(!word.equals("")) {
                            myQueries.add(word);

                            word = "";

                            continue;
                        }
                    }

                    word += letter;
                }

                if(!word.equals("")) {
                    myQueries.add(word);
                }

                if (myQueries.size() == 1) {

                    Log.d(LOG_TAG, "One word in query");
                    Log.d(LOG_TAG, "myQueries.get(0)= " + myQueries.get(0));

                    // Tries a suffix match first, so a msa_search value ending in the word wins;
                    // only when that finds nothing may the word appear anywhere.
                    sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (sparseArray.size() == 0) {

                        sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + "%"},
                                null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }

                } else if (myQueries.size() == 2) {

                    Log.d(LOG_TAG, "Two words in query");

                    // Both word orders are tried, joined without a separator. "lenin 5" looks for
                    // values ending in lenin5 or 5lenin, then, if there are none, for values
                    // containing either.
                    sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1), "%" + myQueries.get(1) + myQueries.get(0)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (sparseArray.size() == 0) {

                        sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ? OR msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + "%", "%" + myQueries.get(1) + myQueries.get(0) + "%"},
                                null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }

                } else if (myQueries.size() == 3) {

                    Log.d(LOG_TAG, "Three words in query");

                    // All six orders of the three words are tried, first as suffix patterns and
                    // then with a trailing % in the fallback.
                    sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR "
                                    + "msa_search LIKE ?" + "OR msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2), "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2), "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0), "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (sparseArray.size() == 0) {

                        sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR "
                                        + "msa_search LIKE ?" + "OR msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%", "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%", "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%", "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%"},
                                null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }

                } else if (myQueries.size() == 4) {

                    // Four words: orderings of the first three words are combined with the fourth,
                    // first as suffix patterns, then in a looser fallback.
                    sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR "
                                    + "msa_search LIKE ?" + "OR msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + myQueries.get(3), "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + myQueries.get(3), "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + myQueries.get(3), "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (sparseArray.size() == 0) {

                        sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                                "msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR msa_search LIKE ? OR "
                                        + "msa_search LIKE ?" + "OR msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%", "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%" + myQueries.get(3),
                                        "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%" + myQueries.get(3), "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%" + myQueries.get(3),
                                        "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%" + myQueries.get(3), "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%" + myQueries.get(3)},
                                null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }

                } else {

                    // With no words or more than four, the whole lowered query is matched, once as
                    // is and once with its first letter upper-cased. Spaces became underscores,
                    // which LIKE reads as any single character: "a b c d e" becomes %a_b_c_d_e%.
                    sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                            "msa_search LIKE ? OR msa_search LIKE ?",
                            new String[]{"%" + newQuery + "%", "%" + newQueryUp + "%"},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);
                }

            } else {

                // Before version 5 the raw parameter is matched against msa_address.
                sparseArray = addressTableDb.select(new String[]{"latitude", "longitude", "msa_address"},
                        "msa_address LIKE ? OR msa_address LIKE ?",
                        new String[]{"%" + param + "%"},
                        null, null, null, OFFLINE_ADDRESS_LIMIT);
            }

        } else {

            // Without AddressTable, markers are searched by their address column; these rows carry
            // name and address but no msa_address.
            sparseArray = markerTableDb.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                            "more_info_url", "favorite", "id", "map_id", "map_name", "address"},
                    "address LIKE ? OR address LIKE ?",
                    new String[]{"%" + param + "%"},
                    null, null, null, OFFLINE_ADDRESS_LIMIT);
        }

        // Both helpers are closed on every path, even though only one of them was queried.
        addressTableDb.closeDatabase();
        markerTableDb.closeDatabase();

        return sparseArray;
    }

    /**
     * Offline address step, the last step of the chain when the online lookup is not used. The
     * database work runs in doInBackground. onPostExecute runs on the UI thread, appends to
     * pointItems and then calls savePointsToDb(false), which leads to searchFinished.
     */
    private void searchByAddressOffline(String query) {

        Log.d(LOG_TAG, "Start search by address offline");

        AsyncTask<Void, Void, SparseArray< HashMap<String, String> >> asyncTask = new AsyncTask<Void, Void, SparseArray< HashMap<String, String> >>() {

            @Override
            protected SparseArray< HashMap<String, String> > doInBackground(Void... params) {

                SparseArray< HashMap<String, String> > sparseArray = null;

                // The full-text table is used when it already exists, and the LIKE search above
                // runs otherwise. The virtual-table helper is closed in both cases.
                AddressVirtualTable addressVirtualTableDb = new AddressVirtualTable(easyMapActivity, easyMapActivity.mainDbFileName);

                if(addressVirtualTableDb.isTableExistsWithoutCreating()) {

                    sparseArray = searchByAddressOfflineVirtualTableExisting(query, addressVirtualTableDb);

                } else {

                    sparseArray = searchAddressOfflineWithoutVirtualTable(query);
                }

                addressVirtualTableDb.closeDatabase();

                return sparseArray;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> sparseArray) {

                // Appends to pointItems, which already holds the category, name and coordinate
                // hits of this search.
                if(sparseArray != null && sparseArray.size() > 0) {

                    for (int i = 0; i < sparseArray.size(); i++) {

                        PointItem pointItem = new PointItem();

                        HashMap<String, String> hashMap = sparseArray.get(i);

                        // Rows from the MarkersTable fallback have a name. AddressTable rows only
                        // have msa_address, which then serves as the name too.
                        if(hashMap.get("name") != null && !hashMap.get("name").equals("")) {
                            pointItem.setName(hashMap.get("name"));
                        } else {
                            pointItem.setName(hashMap.get("msa_address"));
                        }

                        // A value that does not parse leaves the coordinate at 0, and
                        // savePointsToDb stores that 0 as well.
                        double lat = 0;
                        try {
                            lat = Double.parseDouble(hashMap.get("latitude"));
                        } catch (NumberFormatException e) {

                        }
                        pointItem.setLatitude(lat);

                        double lng = 0;
                        try {
                            lng = Double.parseDouble(hashMap.get("longitude"));
                        } catch (NumberFormatException e) {

                        }
                        pointItem.setLongitude(lng);

                        pointItem.setServerId(hashMap.get("server_id"));
                        pointItem.setAddress(hashMap.get("msa_address"));

                        pointItems.add(pointItem);
                    }
                }

                savePointsToDb(false);
            }
        };

        // From Honeycomb on, execute runs tasks one at a time on a shared serial executor; the
        // thread pool lets this task run beside others. Every task in this class is started the
        // same way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Full-text prefix search on msa_search of AddressVirtualTable. A single word w becomes the
     * MATCH value w*, which matches any indexed token starting with w, and up to 250 rows come
     * back. The query must not be empty, because get(0) is read without a check.
     */
    final SparseArray< HashMap<String, String> > searchByAddressOfflineVirtualTableExisting(String query, AddressVirtualTable addressVirtualTableDb) {

        ArrayList<String> queryByWords = separateQueryByWords(query);

        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        String[] queryValues = new String[1];

        queryValues[0] = queryByWords.get(0) + "*";

        for (int i = 1; i < queryByWords.size(); i++) {
            queryValues[0] = " " + queryValues[0] + queryByWords.get(i) + "*";
        }

        Log.d(LOG_TAG, "queryValues= " + queryValues[0]);

        return addressVirtualTableDb.select(
                new String[]{"latitude", "longitude", "msa_address"},
                "msa_search MATCH ?",
                queryValues,
                null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * First step of the chain. Up to two MapList rows whose map_name contains the query, either as
     * typed or with its first letter upper-cased, are added as items that carry only a map id and
     * a name. onPostExecute then starts searchByName with the same query.
     */
    private void searchByCategories(String query) {

        Log.d(LOG_TAG, "Start search categories");

        AsyncTask<Void, Void, SparseArray< HashMap<String, String> >> asyncTask = new AsyncTask<Void, Void, SparseArray< HashMap<String, String> >>() {

            @Override
            protected SparseArray< HashMap<String, String> > doInBackground(Void... params) {

                String capitalizedQuery = "";

                if (!query.equals("")) {

                    capitalizedQuery = query.substring(0, 1).toUpperCase() + query.substring(1);
                }

                SparseArray< HashMap<String, String> > sparseArray = new SparseArray< HashMap<String, String> >();

                MapList mapListTableDb = new MapList(easyMapActivity, easyMapActivity.mainDbFileName);

                if(mapListTableDb.isTableExists()) {

                    // If MapList is missing, the empty SparseArray created above is returned, so
                    // the chain still continues.
                    sparseArray = mapListTableDb.select(new String[]{"map_name", "map_id"},
                            "map_name LIKE ? OR map_name LIKE ?",
                            new String[]{"%" + capitalizedQuery + "%", "%" + query + "%"},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);
                }

                mapListTableDb.closeDatabase();

                return sparseArray;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> sparseArray) {

                if(sparseArray != null && sparseArray.size() > 0) {

                    for (int i = 0; i < sparseArray.size(); i++) {

                        PointItem pointItem = new PointItem();

                        HashMap<String, String> hashMap = sparseArray.get(i);

                        // Category items have no coordinates or server id, so savePointsToDb
                        // stores 0 and "" for them. setAdapter shows them with the layers icon
                        // because their map_id is set.
                        pointItem.setMapId(hashMap.get("map_id"));
                        pointItem.setName(hashMap.get("map_name"));

                        pointItems.add(pointItem);
                    }
                }

                // The next step starts only after this one has appended its items, so results keep
                // the order categories, names, coordinates, addresses.
                searchByName(query);
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Third step, run synchronously on the UI thread from the onPostExecute of searchByName.
     * Commas become dots so that decimal commas parse. The text before the first space is the
     * latitude, and everything from that space on is the longitude, which parseDouble reads after
     * trimming the space. "59,93 30,31" adds a point at 59.93, 30.31, while a query without a
     * space leaves the longitude empty and adds nothing. Either way the address step follows.
     */
    final void searchByCoordinates(String query) {

        String latString = "";
        String longString = "";

        String dottedQuery = query.replaceAll(",", ".");

        char[] queryLetters = dottedQuery.toCharArray();
        boolean isLatCompleted = false;

        for (char letter : queryLetters) {

            if(letter == ' ') {
                isLatCompleted = true;
            }

            if(!isLatCompleted) {

                latString += letter;

            } else {

                longString += letter;
            }
        }

        // -1 marks a value that did not parse, so a coordinate equal to exactly -1 also adds no
        // point.
        double lat = -1;
        double lng = -1;

        try {
            lat = Double.parseDouble(latString);
        } catch (NumberFormatException e) {

        }

        try {
            lng = Double.parseDouble(longString);
        } catch (NumberFormatException e) {

        }

        if(lat != -1 && lng != -1) {

            PointItem pointItem = new PointItem();
            pointItem.setLatitude(lat);
            pointItem.setLongitude(lng);

            // The coordinate item has no name, address or server id, so its row is labelled
            // "lat,lng". Tapping it stores a user point through savePointInUserDb.
            pointItems.add(pointItem);
        }

        startSearchByAddress(query);
    }

    /**
     * Second step. Picks the search method by table and locale, appends the named markers to
     * pointItems and then calls searchByCoordinates.
     */
    final void searchByName(String query) {

        Log.d(LOG_TAG, "Start search by name");

        AsyncTask<Void, Void, SparseArray< HashMap<String, String> >> asyncTask = new AsyncTask<Void, Void, SparseArray< HashMap<String, String> >>() {

            @Override
            protected SparseArray< HashMap<String, String> > doInBackground(Void... params) {

                SparseArray< HashMap<String, String> > sparseArray;

                MarkersVirtualTable markersVirtualTableDb = new MarkersVirtualTable(easyMapActivity, easyMapActivity.mainDbFileName);

                if(markersVirtualTableDb.isTableExistsWithoutCreating()) {

                    // For these languages the plain prefix MATCH is used; all other languages get
                    // the case-variant MATCH built by getQueryValuesByWords.
                    String locale = Locale.getDefault().getLanguage();

                    if (locale.equals("en") || locale.equals("de") || locale.equals("es") || locale.equals("fr")
                            || locale.equals("pt") || locale.equals("it")) {

                        sparseArray = searchByNameWithVirtualTableAngloSaks(query, markersVirtualTableDb);

                    } else {

                        sparseArray = searchByNameWithVirtualTable(query, markersVirtualTableDb);
                    }

                } else {

                    // Without the full-text table, MarkersTable is opened only for this query and
                    // closed right after.
                    MarkersTable markerTableDb = new MarkersTable(easyMapActivity, easyMapActivity.mainDbFileName);

                    sparseArray = searchByNameNoVirtualTable(query, markerTableDb);

                    markerTableDb.closeDatabase();
                }

                markersVirtualTableDb.closeDatabase();

                return sparseArray;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> sparseArray) {

                if(sparseArray != null && sparseArray.size() > 0) {

                    for (int i = 0; i < sparseArray.size(); i++) {

                        PointItem pointItem = new PointItem();

                        HashMap<String, String> hashMap = sparseArray.get(i);

                        // Name rows carry no address, so these items are saved with an empty
                        // address.
                        pointItem.setName(hashMap.get("name"));

                        double lat = 0;
                        try {
                            lat = Double.parseDouble(hashMap.get("latitude"));
                        } catch (NumberFormatException e) {

                        }
                        pointItem.setLatitude(lat);

                        double lng = 0;
                        try {
                            lng = Double.parseDouble(hashMap.get("longitude"));
                        } catch (NumberFormatException e) {

                        }
                        pointItem.setLongitude(lng);

                        pointItem.setServerId(hashMap.get("server_id"));

                        pointItems.add(pointItem);
                    }
                }

                searchByCoordinates(query);
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * LIKE search on MarkersTable with one "name LIKE ?" per case variant, joined with OR: three
     * placeholders for one word, four for several. "red square" matches names containing any of
     * "red square", "Red square", "RED SQUARE" or "Red Square".
     */
    final SparseArray< HashMap<String, String> > searchByNameNoVirtualTable(String query, MarkersTable markerTableDb) {

        Log.d(LOG_TAG, "Search by name. No virtual table");

        String[] projection = {"latitude", "longitude", "name", "server_id"};

        ArrayList<String> queryByWords = separateQueryByWords(query);

        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        String[] queryValues = getQueryValuesByWords(queryByWords, false);

        for (String queryValue: queryValues) {
            Log.d(LOG_TAG, "queryValues= " + queryValue);
        }

        String keyQuery = "name LIKE ?";

        // Adds one placeholder for each variant after the first, so the count matches the length
        // of queryValues.
        for (int i = 1; i < queryValues.length; i++) {

            keyQuery += " OR name LIKE ?";
        }

        Log.d(LOG_TAG, "keyQuery= " + keyQuery);

        return markerTableDb.select(projection,
                keyQuery,
                queryValues,
                null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Full-text variant. getQueryValuesByWords combines the case variants into one MATCH argument
     * joined with OR, each variant a quoted phrase ending in a prefix star.
     */
    final SparseArray< HashMap<String, String> > searchByNameWithVirtualTable(String query, MarkersVirtualTable markersVirtualTableDb) {

        Log.d(LOG_TAG, "Search by name. Virtual table existing");

        String[] projection = {"latitude", "longitude", "name", "server_id"};

        ArrayList<String> queryByWords = separateQueryByWords(query);

        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        String[] queryValues = getQueryValuesByWords(queryByWords, true);

        for (String queryValue: queryValues) {
            Log.d(LOG_TAG, "queryValues= " + queryValue);
        }

        return markersVirtualTableDb.select(projection,
                "name MATCH ?",
                queryValues,
                null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Full-text variant for the listed languages, with no case variants, only the words with a
     * prefix star: the one-word query cafe becomes cafe*. The query must not be empty, because
     * get(0) is read without a check.
     */
    final SparseArray< HashMap<String, String> > searchByNameWithVirtualTableAngloSaks(String query, MarkersVirtualTable markersVirtualTableDb) {

        Log.d(LOG_TAG, "Search by name for anglosaks. Virtual table existing");

        String[] projection = {"latitude", "longitude", "name", "server_id"};

        ArrayList<String> queryByWords = separateQueryByWords(query);

        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        String[] queryValues = new String[1];

        queryValues[0] = queryByWords.get(0) + "*";

        for (int i = 1; i < queryByWords.size(); i++) {
            queryValues[0] = " " + queryValues[0] + queryByWords.get(i) + "*";
        }

        Log.d(LOG_TAG, "queryValues= " + queryValues[0]);

        return markersVirtualTableDb.select(projection,
                "name MATCH ?",
                queryValues,
                null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Splits the query on spaces and never adds an empty word. A space met while the current word
     * is empty is added to the word instead, so " ab" gives " ab" and "a  b" gives "a" and " b".
     * An empty query gives an empty list, which getQueryValuesByWords and the prefix-MATCH
     * builders cannot take.
     */
    private ArrayList<String> separateQueryByWords(String query) {

        ArrayList<String> myQueries = new ArrayList<String>();

        char[] queryLetters = query.toCharArray();

        String word = "";

        for (char letter : queryLetters) {

            if(letter == ' ' && !word.equals("")) {

                myQueries.add(word);

                word = "";
            } else {

                word += letter;
            }
        }

        if(!word.equals("")) {
            myQueries.add(word);
        }

        return myQueries;
    }

    /**
     * Draws the rows from EasySearchTable into searchResultsContainer, unless the search view has
     * been closed in the meantime. pointItems is only checked for being non-empty, and the rows
     * shown are read back from the table in insertion order. Tapping a row calls savePointInDb
     * with that row's values.
     */
    private void setAdapter() {

        Log.d(LOG_TAG, "setAdapter");

        if (!easyMapActivity.easyMapToolbarSearch.isSearchClosed) {

            easyMapActivity.searchResultsContainer.removeAllViews();
            easyMapActivity.searchResultsContainer.setVisibility(View.VISIBLE);

            LayoutInflater layoutInflater = LayoutInflater.from(easyMapActivity);

            if (pointItems != null && pointItems.size() > 0) {

                // Show only as many rows as fit on the screen
                DisplayMetrics displayMetrics = easyMapActivity.getResources().getDisplayMetrics();
                // The height is taken in dp minus 50, with 60 dp per row: 1920 px at density 3
                // gives 640 - 50 = 590 dp, so 9 rows.
                int containerHeight = (int) (displayMetrics.heightPixels / displayMetrics.density - 50);
                int maxItemsCount = containerHeight / 60;

                EasySearchTable easySearchTable = new EasySearchTable(easyMapActivity);

                SparseArray<HashMap<String, String>> sparseArray = easySearchTable.select(easySearchTable.ALL_COLUMNS, "_id ASC");

                easySearchTable.closeDatabase();

                int iterationsCount = sparseArray.size();

                if (iterationsCount > maxItemsCount) {

                    iterationsCount = maxItemsCount;
                }

                for (int i = 0; i < iterationsCount; i++) {

                    // Inflating with attachToRoot false gives the row the container's layout
                    // params without adding it; addView below adds it.
                    View convertView = layoutInflater.inflate(R.layout.action_bar_search, easyMapActivity.searchResultsContainer, false);
                    TextView searchItemTv = (TextView) convertView.findViewById(R.id.action_bar_search_tv);
                    ImageView searchItemIcon = (ImageView) convertView.findViewById(R.id.action_bar_search_icon);

                    HashMap<String, String> hashMapPoint = sparseArray.get(i);

                    final String mapId = hashMapPoint.get("map_id");
                    final String name = hashMapPoint.get("name");
                    final String address = hashMapPoint.get("address");
                    final String latString = hashMapPoint.get("latitude");
                    final String lngString = hashMapPoint.get("longitude");
                    final String serverId = hashMapPoint.get("server_id");

                    // savePointsToDb writes every column, using "" for missing text, so the equals
                    // calls below do not meet null for rows it wrote.
                    String isHistory = hashMapPoint.get("is_history");

                    Log.d(LOG_TAG, "isHistory= " + isHistory);

                    // History rows get the history icon, other rows without a map id get the place
                    // icon, and map rows get the layers icon.
                    if(isHistory.equals("1")) {

                        searchItemIcon.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_history_grey600_24dp));
                    } else {

                        if(mapId.equals("")) {

                            searchItemIcon.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_place_grey600_24dp));
                        } else {

                            searchItemIcon.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_layers_grey600_24dp));
                        }
                    }

                    // The label falls back from name to address to "lat,lng", because coordinate
                    // items have neither name nor address.
                    if (!name.equals("")) {

                        searchItemTv.setText(name);

                    } else if (!address.equals("")) {

                        searchItemTv.setText(address);

                    } else {

                        searchItemTv.setText(latString + "," + lngString);
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            savePointInDb(serverId, name, address, latString, lngString, mapId);
                        }
                    });

                    easyMapActivity.searchResultsContainer.addView(convertView);
                }

            } else {

                Log.d(LOG_TAG, "No results");
            }
        }
    }

    /**
     * Fills the list for an empty query. History rows come newest first, and up to two of them
     * become items marked as history. These are saved through savePointsToDb(false), which ends in
     * searchFinished.
     */
    private void setHistory() {

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> asyncTask = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {

                EasySearchHistoryTable easySearchTableDb = new EasySearchHistoryTable(easyMapActivity);

                easySearchTableDb.createTableIfNotExists();

                // Newest entries come first, since rows are ordered by _id descending.
                SparseArray<HashMap<String, String>> sparseArray = easySearchTableDb.select(easySearchTableDb.ALL_COLUMNS, "_id DESC");

                easySearchTableDb.closeDatabase();

                // Without history, suggest maps of the types 4 and 19
                if(sparseArray.size() == 0) {

                    MapList mapListDb = new MapList(easyMapActivity, easyMapActivity.mainDbFileName);

                    if (currentVersion >= 7) {

                        sparseArray = mapListDb.select(new String[]{"map_id", "map_name"}, "type_id=? OR type_id=?", new String[]{"4", "19"});

                        for (int i = 0; i < sparseArray.size(); i++) {

                            HashMap<String, String> hashItem = sparseArray.get(i);

                            // Copies map_name into name, the key that onPostExecute reads for the
                            // label.
                            hashItem.put("name", hashItem.get("map_name"));

                            sparseArray.append(i, hashItem);
                        }
                    }
                }

                return sparseArray;
            }

            @Override
            protected void onPostExecute(SparseArray< HashMap<String, String> > sparseArray) {

                // Clears the list again here on the UI thread, so only the items below end up in
                // it.
                pointItems.clear();

                if(sparseArray != null && sparseArray.size() > 0) {

                    // At most two items: five history rows give 2, a single row gives 1.
                    int iterationsCount = 2;

                    if(sparseArray.size() < 2) {

                        iterationsCount = sparseArray.size();
                    }

                    for (int i = 0; i < iterationsCount; i++) {

                        PointItem pointItem = new PointItem();

                        HashMap<String, String> hashItem = sparseArray.get(i);

                        Log.d(LOG_TAG, "item= " + hashItem);

                        pointItem.setName(hashItem.get("name"));

                        String latString = hashItem.get("latitude");

                        // Map suggestion rows have no coordinates, server id or address, hence the
                        // null checks. They are still marked as history below, so they get the
                        // history icon.
                        if(latString != null) {

                            double lat = 0;
                            try {
                                lat = Double.parseDouble(latString);
                            } catch (NumberFormatException e) {

                            }
                            pointItem.setLatitude(lat);
                        }

                        String lngString = hashItem.get("longitude");

                        if(lngString != null) {

                            double lng = 0;
                            try {
                                lng = Double.parseDouble(hashItem.get("longitude"));
                            } catch (NumberFormatException e) {

                            }
                            pointItem.setLongitude(lng);
                        }

                        if(hashItem.get("server_id") != null) {

                            pointItem.setServerId(hashItem.get("server_id"));
                        }

                        if(hashItem.get("map_id") != null) {

                            pointItem.setMapId(hashItem.get("map_id"));
                        }

                        if(hashItem.get("address") != null) {

                            pointItem.setAddress(hashItem.get("address"));
                        }

                        pointItem.setHistory(true);

                        pointItems.add(pointItem);
                    }
                }

                savePointsToDb(false);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * The online lookup needs a network and at least seven characters: "nevsky 2" (8) goes online
     * when connected, while "nevsky" (6) always stays offline.
     */
    private void startSearchByAddress(String query) {

        if(isNetworkConnected() && query.length() >= ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT) {

            easyMapActivity.searchByAddress(query);
        } else {

            searchByAddressOffline(query);
        }
    }

    /**
     * Calls delete() on EasySearchTable when the table exists, then closes it. It runs on the
     * calling thread, which is the UI thread when savePointsToDb is called from an onPostExecute.
     */
    protected void clearDatabase() {

        EasySearchTable easySearchTableDb = new EasySearchTable(easyMapActivity);

        if(easySearchTableDb.isTableExists()) {

            easySearchTableDb.delete();
        }

        easySearchTableDb.closeDatabase();
    }

    /**
     * Turns a geocoder response into address items: geoCoderType 1 uses the Bing parser, any other
     * value the Yandex parser. Each address becomes both the name and the address of its item,
     * zero coordinates are left unset, and the list is reversed before it is appended to
     * pointItems. A null result or an empty parse adds nothing, but savePointsToDb(false) still
     * runs so the search finishes.
     */
    public void parseAddressJson(final String result, final int geoCoderType) {

        AsyncTask<Void, Void, ArrayList<PointItem>> asyncTask = new AsyncTask<Void, Void, ArrayList<PointItem>>() {
            @Override
            protected ArrayList<PointItem> doInBackground(Void... params) {

                ArrayList<PointItem> items = null;

                if(result != null) {

                    ArrayList<AddressItem> addressItems = null;

                    if (geoCoderType == 1) {

                        addressItems = new BingResultParser().parseBingAddress(result);
                    } else {

                        addressItems = new YandexResultParser().parseYandexAddress(result);
                    }

                    if (addressItems != null && addressItems.size() > 0) {

                        items = new ArrayList<>();

                        for (AddressItem item : addressItems) {

                            PointItem pointItem = new PointItem();

                            Double lat = item.getLatitude();

                            if (lat != 0) {
                                pointItem.setLatitude(lat);
                            }

                            Double lng = item.getLongitude();

                            if (lng != 0) {
                                pointItem.setLongitude(lng);
                            }

                            if (item.getAddress() != null) {
                                pointItem.setAddress(item.getAddress());
                                pointItem.setName(item.getAddress());
                            }

                            items.add(pointItem);
                        }

                        // Reversing puts the parser's last item first, so it is the first of these
                        // address items written and shown.
                        Collections.reverse(items);
                    } else {

                        Log.d(LOG_TAG, "Parser is null");
                    }
                }

                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<PointItem> pointItems) {

                // The parameter shadows the field, so the field is reached through
                // EasyMapSearchHelper.this.
                if (pointItems != null) {

                    for (PointItem item : pointItems) {

                        EasyMapSearchHelper.this.pointItems.add(item);
                    }
                }

                savePointsToDb(false);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Writes the current pointItems into EasySearchTable and then hands over to the next stage.
     * clearDatabase runs synchronously before the background insert starts. With true, the
     * activity's searchPressFromKeyboard runs afterwards instead of searchFinished; every call in
     * this class passes false.
     */
    protected void savePointsToDb(boolean isSearchPressFromKeyboard) {

        Log.d(LOG_TAG, "savePointsToDb");

        clearDatabase();

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // createTableIfNotExists lets the first search run before the table exists.
                EasySearchTable easySearchTableDb = new EasySearchTable(easyMapActivity);

                easySearchTableDb.createTableIfNotExists();

                try {
                    easySearchTableDb.beginTransaction();

                    // Iterates the shared field on the background thread, so pointItems has to
                    // stay unchanged until onPostExecute runs.
                    for (PointItem pointItem : pointItems) {

                        ContentValues cv = new ContentValues();

                        // Null text and ids become "", so setAdapter can compare and display every
                        // column without null checks.
                        if (pointItem.getName() != null) {

                            cv.put("name", pointItem.getName());
                        } else {

                            cv.put("name", "");
                        }
                        if (pointItem.getAddress() != null) {

                            cv.put("address", pointItem.getAddress());
                        } else {

                            cv.put("address", "");
                        }
                        if (pointItem.getServerId() != null) {

                            Log.d(LOG_TAG, "");

                            cv.put("server_id", pointItem.getServerId());
                        } else {

                            cv.put("server_id", "");
                        }
                        // Both branches store the latitude; 0 also stands for a coordinate that
                        // was never set or did not parse.
                        if (pointItem.getLatitude() != 0) {

                            cv.put("latitude", pointItem.getLatitude());
                        } else {

                            cv.put("latitude", 0);
                        }
                        if (pointItem.getLongitude() != 0) {

                            cv.put("longitude", pointItem.getLongitude());
                        } else {

                            cv.put("longitude", 0);
                        }
                        if(pointItem.getMapId() != null) {
                            cv.put("map_id", pointItem.getMapId());
                        } else {

                            cv.put("map_id", "");
                        }

                        // is_history decides whether setAdapter shows the history icon.
                        cv.put("is_history", pointItem.getHistory());

                        easySearchTableDb.insert(cv);

                        cv.clear();
                    }

                    // Reached only when every insert succeeded. If one throws, the finally block
                    // still ends the transaction and the exception leaves doInBackground.
                    easySearchTableDb.setTransactionSuccessful();
                } finally {
                    if (easySearchTableDb.inTransaction()) {
                        easySearchTableDb.endTransaction();
                    }
                }

                easySearchTableDb.closeDatabase();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if(isSearchPressFromKeyboard) {

                    easyMapActivity.searchPressFromKeyboard();
                } else {

                    searchFinished();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Last stage of every path. Hides the loader, clears the old rows and releases
     * isSearchInProgress before deciding what comes next.
     */
    protected void searchFinished() {

        Log.d(LOG_TAG, "searchFinished");

        easyMapActivity.easyMapToolbarSearch.loader.setVisibility(View.GONE);

        easyMapActivity.searchResultsContainer.removeAllViews();

        isSearchInProgress = false;

        // A query typed while the previous search was running is started now
        if (easyMapActivity.pendingQuery != null) {

            Log.d(LOG_TAG, "New query= " + easyMapActivity.pendingQuery);

            // startSearch runs before setAdapter below and clears pointItems, so with a pending
            // query setAdapter sees an empty list and draws no rows. The pending search draws its
            // own rows when it finishes.
            startSearch(easyMapActivity.pendingQuery);
            easyMapActivity.pendingQuery = null;
        }

        setAdapter();
    }

    /**
     * Entry point for a typed query. sendEvent fires only when the query is exactly five
     * characters long. pointItems is cleared before searchByCategories, so the chain starts from
     * an empty list.
     */
    protected void startSearch(String query) {

        if(query.length() == 5) {

            easyMapActivity.sendEvent("easy search", "start search", query);
        }

        // Set before the chain starts and cleared only in searchFinished. While it is true, a new
        // query is kept in the activity's pendingQuery and run when the current search finishes.
        isSearchInProgress = true;

        easyMapActivity.easyMapToolbarSearch.loader.setVisibility(View.VISIBLE);

        easyMapActivity.isGetMarkersFromSearch = false;

        pointItems.clear();

        searchByCategories(query);
    }

    /**
     * Entry point for an empty query. It uses the same setup as startSearch, but setHistory fills
     * the list from history instead of running the chain.
     */
    protected void startSearchNoQuery() {

        isSearchInProgress = true;

        easyMapActivity.easyMapToolbarSearch.loader.setVisibility(View.VISIBLE);

        easyMapActivity.isGetMarkersFromSearch = false;

        pointItems.clear();

        setHistory();
    }
}
