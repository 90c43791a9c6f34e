/*
 * Shows the host map activity's markers as a scrolling list and lets the user re-sort them by name
 * or by distance from the options menu. The fragment keeps no list data of its own: onAttach
 * stores the host as a SuperMapActivity, onCreateView puts the inflated ListView into the host's
 * lv field and asks the host to build the adapter, and sorting refreshes whichever adapter the
 * concrete host type holds. An empty-list tip, with an add button for route hosts, is shown or
 * hidden from the host's data.
 */
package com.beldario.appid1012.map_module;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;
import com.beldario.appid1012.map_module.route.AttractionsRouteMapActivity;
import com.beldario.appid1012.map_module.route.FavoriteRouteAdapter;
import com.beldario.appid1012.map_module.route.RouteMapActivity;

import java.lang.reflect.Field;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapListViewFragment extends Fragment {

    final String LOG_TAG = "MapListViewFragment";

    /**
     * Root view from the last onCreateView; checkNoItemsText looks up its tip layout here, so it
     * must not run before the first onCreateView.
     */
    View view;

    TextView noItemsInList;

    /**
     * Created in onCreateView from the host's switcher layout and null until then, which is why
     * onPause checks it.
     */
    private ListViewListener listViewListener;

    SuperMapActivity superMapActivity;

    @Override
    public void onAttach(Context c){
        super.onAttach(c);
        // The cast throws ClassCastException for any host that is not a SuperMapActivity; every
        // other method reaches the host through this field.
        superMapActivity = (SuperMapActivity)c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

        // Lets this fragment receive onOptionsItemSelected for the sort menu items.
        setHasOptionsMenu(true);

        // A view left from an earlier pass is taken out of its old parent before the field is
        // overwritten with a fresh inflation.
        if(view!=null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null){
                parent.removeView(view);
            }
        }

        //get our view
        view = inflater.inflate(R.layout.map_listview, container, false);

        noItemsInList = (TextView) view.findViewById(R.id.map_listView_no_user_markers_tip);

        // The ListView is stored on the host, not here, so the host's own code works on the same
        // list.
        superMapActivity.lv = (ListView) view.findViewById(R.id.map_listView);

        listViewListener = new ListViewListener(superMapActivity.switcherLayout);
        // The scroll listener works on the host's switcher layout; onPause asks it to put that
        // layout back.
        superMapActivity.lv.setOnScrollListener(listViewListener);

        // The host builds and sets the adapter from the current location; the two nulls are passed
        // as they stand.
        superMapActivity.setMyAdapter(superMapActivity.myLocationManager.getLocation(), null, null);

        // Runs after the adapter call so the tip reflects the host's data at that point.
        checkNoItemsText();

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears the support Fragment's private mChildFragmentManager field by reflection
            // after detaching. If the field does not exist or cannot be written, the checked
            // exception is rethrown as a RuntimeException and the app fails here.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Sort type is saved as an int preference, 1 for name and 0 for distance, matching the
        // convention noted on MarkersSorted.sortType. Each choice also logs an analytics event
        // before re-sorting; any other item goes to the default handling.
        switch (item.getItemId()) {

            case R.id.map_favorite_list_action_bar_sort_by_name:
                superMapActivity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 1);

                superMapActivity.sendEvent("map list", "sort", "sort by name");
                applySort();
                result = true;
                break;
            case R.id.map_favorite_list_action_bar_sort_by_distance:
                superMapActivity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 0);

                superMapActivity.sendEvent("map list", "sort", "sort by distance");
                applySort();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void applySort(){

        // The three type checks are independent ifs, not else-if; each refreshes the adapter of
        // that host type with data sorted against the current location, and a null adapter is
        // skipped.
        if (superMapActivity instanceof AttractionsRouteMapActivity) {

            FavoriteRouteAdapter adapter = ((AttractionsRouteMapActivity) superMapActivity).markersAdapter;

            if (adapter != null) {
                adapter.refreshListView(superMapActivity.mapHelper.sortData(superMapActivity.myLocationManager.getLocation(), superMapActivity.data));
            }
        }

        if (superMapActivity instanceof MapActivity) {

            MarkersAdapter adapter = ((MapActivity) superMapActivity).markersAdapter;

            if (adapter != null) {
                adapter.refreshListView(superMapActivity.mapHelper.sortData(superMapActivity.myLocationManager.getLocation(), superMapActivity.data));
            }
        }

        if (superMapActivity instanceof EasyMapActivity) {
            MarkersAdapter adapter = ((EasyMapActivity) superMapActivity).markersAdapter;

            if (adapter != null) {
                adapter.refreshListView(superMapActivity.mapHelper.sortData(superMapActivity.myLocationManager.getLocation(), superMapActivity.data));
            }

        }



        // Called for every host type, after any adapter refresh.
        superMapActivity.getAllMarkers();
    }


    /**
     * The tip shows when the host's data is null or empty and hides otherwise. Only route hosts
     * get the add button, tinted with the title color, which opens the host's dialog; their
     * Russian tip text is set only when the device language is ru, so other languages keep the
     * layout's text.
     */
    public void checkNoItemsText(){


        LinearLayout linearLayoutTip = (LinearLayout)view.findViewById(R.id.map_listview_tip_layout);

        if(superMapActivity.data!=null && superMapActivity.data.size()>0){
            linearLayoutTip.setVisibility(View.GONE);
        } else {
            linearLayoutTip.setVisibility(View.VISIBLE);

            if (superMapActivity instanceof RouteMapActivity) { //только для маршрутов

                Button addButton = (Button)view.findViewById(R.id.map_listview_add_button);
                //----  Get Title Color
                TitleColorStore titleColorStore = new TitleColorStore(superMapActivity);
                addButton.setBackgroundColor(titleColorStore.getTitleColor());

                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((RouteMapActivity)superMapActivity).showDialog();
                    }
                });

                String langCode = Locale.getDefault().getLanguage();
                if(langCode.equals("ru")){
                    noItemsInList.setText(
                            "Здесь Вы можете добавлять точки к Вашему маршруту и выставлять порядок их обхода. " +
                                    "Точки могут быть добавлены из каталога достопримечательностей или из Избранного. " +
                                    "Если Вы хотите добавить свою точку (например по координатам), сначала добавьте ее в Избранное. " +
                                    "Чтобы удалить добавленную точку, выполните длительное нажатие.");
                }
            }
        }


    }
    public void hideNoItemText(){
        // noItemsInList is null until onCreateView runs, so before that the call does nothing.
        if(noItemsInList!=null){
            noItemsInList.setVisibility(View.GONE);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // The listener exists only after onCreateView; on pause it puts the switcher layout back.
        if(listViewListener!=null){
            listViewListener.restoreSwitcherLayout();
        }
    }



}
