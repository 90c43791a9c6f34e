/*
 * Lets the user give a title and description to the routes stored on the device and post them,
 * with their points, to a server. The upload button first checks that there is at least one route
 * record and that each has at least one point, then that both text fields are filled, and only
 * then calls generateUploadJson. That method reads the route and point tables on the calling
 * thread, builds the JSON and hands it to an AsyncTask, which posts it through sendJson and
 * reports back on the UI thread through sendError or sendSuccess. Each message goes through
 * showAlert, whose OK button closes the activity. The appId read in onCreate filters route records
 * when the route table version is above 1.
 */
package com.beldario.appid1012.map_module.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.FormEncodingBuilder;
import com.google.gson.Gson;
import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.database.RoutePointsTable;
import com.beldario.appid1012.database.RouteTable;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UploadRouteActivity extends SubActivity {
	final String LOG_TAG = "UploadRouteActivity";
	/**
	 * Codes passed to showAlert to pick its message text; the 0 and 1 returned by sendJson are
	 * mapped onto these in onPostExecute.
	 */
	final int ALERT_CODE_EMPTY = 0;
	final int ALERT_CODE_SEND_ERROR = 1;
	final int ALERT_CODE_SEND_SUCCESS = 2;
	final int ALERT_CODE_SEND_NO_DAYS_OR_POINTS = 3;
	
	/**
	 * Filled in onCreate and used as the app_id argument when selecting route records.
	 */
	String appId = "";
	
	EditText title;
	EditText description;
	Button uploadButton;
	
	@Override
	public void setActionBarTitle() {

	}

	@Override
	public void setTag() {
		// Assigns the inherited TAG field, so the base class logs under this activity's name.
		TAG = LOG_TAG;
	}
	
	/**
	 * Builds a map whose "points" entry holds one array of point server ids per route record, in
	 * my_order order, so two records with points a,b and c serialize as "points":[["a","b"],["c"]]
	 * beside "title" and "description". HashMap key order is not fixed, so the JSON keys may come
	 * out in any order.
	 */
	final void generateUploadJson(){
		//generate route info
		HashMap<String, Object> infoRoot = new HashMap<String, Object>();
		infoRoot.put("title", title.getText().toString());
		infoRoot.put("description", description.getText().toString());

		//generate array of points id
		ArrayList<String[]> pointsRoot = new ArrayList<String[]>();
		
		//для каждого дня нам нужны айдишники
		SparseArray<HashMap<String, String>> guides;
		RouteTable routeTable = new RouteTable(UploadRouteActivity.this);
		//when we get App version to 2 && point selected by app_id
		if(routeTable.getVersion() > 1) 
			guides = routeTable.select(new String[]{"id"}, "app_id=?", new String[]{appId});
		//else app_id don't exists
		else
			guides = routeTable.select(new String[]{"id"});
		// The route table is closed before the points table is opened, so only one of them is open
		// at a time.
		routeTable.closeDatabase();
		
		RoutePointsTable routePointsTable = new RoutePointsTable(UploadRouteActivity.this);
		// SparseArray.get(i) looks up by key, not by position, so this loop reads the rows keyed 0
		// to size-1.
		for(int i=0; i<guides.size(); i++){
			// that selectRoute point depending on the day ordered by route settings
			SparseArray<HashMap<String, String>> points = routePointsTable.select(new String[]{"server_id"}, "map_id=?", new String[]{guides.get(i).get("id")}, "my_order ASC");
			
			// Sized to the query result, so a record with no points would add an empty array
			// rather than being skipped.
			String[] serverIds = new String[points.size()];
			for(int j=0; j<points.size(); j++){
				serverIds[j] = points.get(j).get("server_id");
			}
			pointsRoot.add(serverIds);
		}
		infoRoot.put("points", pointsRoot);
		routePointsTable.closeDatabase();
		
		//generate json
		final String json = new Gson().toJson(infoRoot);
		
		// The post blocks on the network, so it runs on a background thread; json is final so the
		// anonymous task can capture it.
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... params) {
				//send json
				try{
					return sendJson(json);
				}
				catch(IOException ex){
					// An IOException yields the same code as a non-2xx response, so both show the
					// network error dialog.
					return 1;
				}
			}
			
			@Override
		    protected void onPostExecute(Integer result) {
				// sendJson only returns 0 or 1, so each upload ends in exactly one of these
				// dialogs.
				if(result == 1)
					sendError();
				else if(result == 0)
					sendSuccess();
			}
		}.execute();
	}
	
	final boolean isFieldsEmpty(){
		// Only an exactly empty string counts as missing, so a field holding just spaces passes.
		if(title.getText().toString().equals("") || description.getText().toString().equals("") ){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when at least one route record exists and every record has at least one
	 * point; with three records holding 2, 0 and 5 points it returns false at the second. The
	 * early return closes the points table before leaving.
	 */
	final boolean isHaveDaysOrPointsInGuide(){
		boolean result = false;
		
		SparseArray<HashMap<String, String>> guides;
		RouteTable routeTable = new RouteTable(UploadRouteActivity.this);
		//when we get App version to 2 && point selected by app_id
		if(routeTable.getVersion() > 1) 
			guides = routeTable.select(new String[]{"id"}, "app_id=?", new String[]{appId});
		//else app_id don't exists
		else
			guides = routeTable.select(new String[]{"id"});
		routeTable.closeDatabase();
		
		if(guides.size() > 0){
			RoutePointsTable routePointsTable = new RoutePointsTable(UploadRouteActivity.this);
			for(int i=0; i<guides.size(); i++){
				SparseArray<HashMap<String, String>> points = routePointsTable.select(new String[]{"id"}, "map_id=?", new String[]{guides.get(i).get("id")});
				if(points.size() == 0) {
					routePointsTable.closeDatabase();
					return result;
				}
			}
			routePointsTable.closeDatabase();
			result = true;
		}
		return result;
	}

	final void sendError(){
		showAlert(ALERT_CODE_SEND_ERROR);
	}
	
	/**
	 * Posts the JSON as the form field "json" to a URL whose path carries the device's default
	 * language code. Returns 0 for a 2xx response and 1 otherwise; network failures are thrown as
	 * IOException to the caller.
	 */
	final int sendJson(String json) throws IOException {
		// Отправка данных на сервер
		OkHttpClient client = new OkHttpClient();
		RequestBody body = new FormEncodingBuilder()
				.add("json", json)
				.build();

		String urlStr = "http://routes.example/gid/api/saveNewRouter/lang/" + Locale.getDefault().getLanguage() + "/appId/1012";

		Response resp = client.newCall(new Request.Builder().url(urlStr).post(body).build()).execute();
	
		resp.body();
		
		if (!resp.isSuccessful()) {
			return 1;
		}
		else
			return 0;
	}
	
	final void sendSuccess(){
		showAlert(ALERT_CODE_SEND_SUCCESS);
	}
	
	final void showAlert(int code){
		// An unknown code leaves the message empty, but the dialog is still shown.
		String msg = "";
		if(code == ALERT_CODE_EMPTY)
			msg = getString(R.string.all_fields_required);
		else if(code == ALERT_CODE_SEND_SUCCESS)
			msg = getString(R.string.default_thank_you);
		else if(code == ALERT_CODE_SEND_ERROR)
			msg = getString(R.string.network_error);
		else if(code == ALERT_CODE_SEND_NO_DAYS_OR_POINTS)
			msg = getString(R.string.route_has_empty_days);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(UploadRouteActivity.this);
	    builder.setMessage(msg);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {            	
            	// OK finishes the activity for every code, including the validation messages.
            	finish();
            }
        });
	    builder.show();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //get application id
        appId = new Settings().getAppId(UploadRouteActivity.this);
        
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.route_upload, null, false);
        // The inflated form becomes the first child of the inherited mDrawer container.
        mDrawer.addView(view, 0);
        
        //ru description
        TextView description = (TextView) findViewById(R.id.route_upload_ru_description);
        // The extra description text is shown only when the device language is Russian.
        if(Locale.getDefault().getLanguage().equals("ru"))
        	description.setVisibility(View.VISIBLE);
        else
        	description.setVisibility(View.GONE);
        
        //title
        title = (EditText) findViewById(R.id.route_upload_title);
        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // On the keyboard's Done action the keyboard is hidden and true marks the event as
                // handled; other actions return false and keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	View view = UploadRouteActivity.this.getCurrentFocus();
                    if (view != null) {  
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    handled = true;
                }

                return handled;
            }
        });
        
        //description
        this.description = (EditText) findViewById(R.id.route_upload_description);
        // Same Done handling as the title field.
        this.description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	View view = UploadRouteActivity.this.getCurrentFocus();
                    if (view != null) {  
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    handled = true;
                }

                return handled;
            }
        });
        
        //upload
        uploadButton = (Button) findViewById(R.id.route_upload);
        // The button takes the stored title colour.
        uploadButton.setBackgroundColor(new TitleColorStore(UploadRouteActivity.this).getTitleColor());
        uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Route contents are checked before the text fields, so empty routes are reported
				// even when the fields are blank.
				if(!isHaveDaysOrPointsInGuide()){
					showAlert(ALERT_CODE_SEND_NO_DAYS_OR_POINTS);
				}
				else if(isFieldsEmpty()){
					showAlert(ALERT_CODE_EMPTY);
				}
				else{
					// The event is sent before the upload starts, so it is recorded whether or not
					// the post succeeds.
					sendEvent("route activity", "upload", "upload press = " + getPackageName());
					generateUploadJson();
				}
			}
		});
    }
}
