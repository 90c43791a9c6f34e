/*
 * Collects a name and an email address and sends them, with the app id and the device language, in
 * a background request. The Send button first checks that neither field is empty, then that the
 * email contains an @, and shows a dialog for whichever check fails. Only when both checks pass
 * does it pass the press to sendEvent and call sendRequest. The request runs in an AsyncTask whose
 * boolean result picks either the success dialog, whose OK closes the activity, or the
 * network-error dialog.
 */
package com.beldario.appid1012.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.FormEncodingBuilder;
import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.helper.SubActivity;

import java.io.IOException;
import java.util.Locale;

public class AddYourCompanyActivity extends SubActivity {

    final String LOG_TAG = "AddYourCompanyActivity";
    /**
     * Kept as fields because both the click handler and sendRequest read them.
     */
    EditText email;
    EditText nameEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.addyourcompany, null, false);
        // Inserting at index 0 puts this layout first in mDrawer's child order, so it is drawn
        // beneath any siblings already there.
        mDrawer.addView(contentView, 0);

        TitleColorStore titleColorStore = new TitleColorStore(this);

        email = (EditText)findViewById(R.id.addyourcompany_edittext);
        nameEditText = (EditText)findViewById(R.id.addyourcompany_name_et);
        Button send = (Button)findViewById(R.id.addyourcompany_send);
        send.setBackgroundColor(titleColorStore.getTitleColor());

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check runs first, so an empty email gives the all-fields-required
                // message, not the invalid-email one. Example: name "Ann" with email "" gives the
                // empty dialog; name "Ann" with "ann.mail" gives the invalid-email dialog.
                if (isFieldsEmpty()) {
                    showFieldsEmptyDialog();
                } else if (isEmailValid()) {
                    sendEvent("add your company", "send press", email.getText().toString());
                    sendRequest();
                } else showInvalidEmailDialog();
            }
        });
    }

    /**
     * Accepts any text that contains an @ character: "a@" passes and "a.b" fails. No other format
     * check is made.
     */
    final boolean isEmailValid() {
        return email.getText().toString().contains("@");
    }

    /**
     * Compares against "" exactly, so a field holding only spaces counts as filled.
     */
    final boolean isFieldsEmpty(){
        return (email.getText().toString().equals("")) || (nameEditText.getText().toString().equals(""));
    }

    final void sendRequest() {

        Settings settings = new Settings();
        // Read on the UI thread before the task starts; the anonymous task class captures it.
        String appId = settings.getAppId(AddYourCompanyActivity.this);

        // The field text is copied into final strings here so the background thread never reads
        // the EditText views.
        final String name = nameEditText.getText().toString();
        final String emailText = email.getText().toString();

        // doInBackground runs off the main thread and onPostExecute runs back on it, which is why
        // the dialogs are shown only from onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                final String url = "https://api.company.example/contactUs/api/contactSender";
                OkHttpClient client = new OkHttpClient();

                // Uses the values captured before the task started, plus the default locale's
                // language code (for example "en"), which is read on the background thread.
                RequestBody formBody = new FormEncodingBuilder()
                        .add("name", name)
                        .add("email", emailText)
                        .add("app_id", appId)
                        .add("lang", Locale.getDefault().getLanguage())
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                // An IOException from the exchange is turned into false, which onPostExecute shows
                // as the network-error dialog. Other exceptions are not caught by this block.
                try {
                    Response response = client.newCall(request).execute();
                    Log.d(LOG_TAG, "response.message() = "+response.message());

                    Log.d(LOG_TAG, "response.body() = "+response.body());
                    response.body().close();
                    // The logged values do not affect the outcome; only this returned value
                    // decides success.
                    return response.isSuccessful();
                } catch (IOException e) {
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) showSuccessDialog();
                else showNetworkError();
            }
        }.execute();

    }

    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    /**
     * The OK handlers here and in the next two dialogs do nothing beyond the default dismissal, so
     * the user stays on the form to correct the input or try again.
     */
    final void showFieldsEmptyDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.all_fields_required));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    final void showInvalidEmailDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Invalid email");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    final void showNetworkError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.network_error));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Only this dialog's OK calls finish, so the screen closes only after a successful send.
     */
    final void showSuccessDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.you_are_registered_check_your_email));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public void setActionBarTitle() {

    }
}
