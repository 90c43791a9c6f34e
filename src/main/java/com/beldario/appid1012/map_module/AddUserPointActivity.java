/*
 * Edits the name and description of a stored user point. It reads the row whose id arrives as the
 * "id" intent extra from UserTable and pre-fills two text fields. On Add it writes both fields
 * back to that row and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED without
 * touching the table. Each database use opens its own UserTable and closes it right after its
 * single query or update, so no connection is held between callbacks.
 */
package com.beldario.appid1012.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid1012.R;
import com.beldario.appid1012.database.DbManager;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.helper.SubActivity;

import java.util.HashMap;

public class AddUserPointActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_add_user_point);
        loadLeftMenu();

        // Captured as final so the Add handler updates exactly the row that was loaded here.
        final String id = getIntent().getStringExtra("id");

        final EditText name = (EditText)findViewById(R.id.map_add_user_point_name_edittext);
        // Returns true only for IME_ACTION_DONE, after hiding the keyboard; other actions return
        // false so their default handling still runs.
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Same Done handling as the name field.
        final EditText description = (EditText)findViewById(R.id.map_add_user_point_description_edittext);
        description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            handled = true;
                        }
                        return handled;
                    }
                });

        Button add = (Button)findViewById(R.id.map_add_user_point_add);
        Button cancel = (Button)findViewById(R.id.map_add_user_point_cancel);

        // The read happens after both fields are found because its result is written straight into
        // them; the table is closed at once because the Add handler opens its own instance.
        UserTable db = new UserTable(AddUserPointActivity.this);
        SparseArray<HashMap<String, String>> dbRecord = db.
                select(new String[]{"name","description"},"id=?", new String[]{id});
        db.closeDatabase();

        // With no matching row, both fields keep the text the layout gives them.
        if (dbRecord.size() > 0){
            // Only the entry stored under key 0 is read; any other entries are ignored.
            HashMap<String, String> pointMap = dbRecord.get(0);
            name.setText(pointMap.get("name"));
            description.setText(pointMap.get("description"));
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("contact page", "edit point button", "press");

                // Writes the current text of both fields, even if unchanged or empty, to the row
                // selected by id. The table is closed before setResult so the caller gets
                // RESULT_OK only after the update call has returned.
                DbManager db = new UserTable(AddUserPointActivity.this);
                ContentValues cv = new ContentValues();
                cv.put("name", name.getText().toString());
                cv.put("description", description.getText().toString());
                db.update(cv, "id=?", new String[]{id});
                db.closeDatabase();

                setResult(RESULT_OK);
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the caller that nothing was saved.
                setResult(RESULT_CANCELED);
                sendEvent("contact page", "cancel point button", "press");
                finish();
            }
        });
    }

    @Override
    public void setTag() {
        TAG = "AddUserPointActivity";
    }

    @Override
    public void setActionBarTitle() {

    }
}
