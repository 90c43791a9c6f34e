/*
 * Inflates the page layout into the drawer that SubActivity provides and loads the "url" extra
 * into a WebView. The loader spins until a page finishes, or is hidden at once when there is no
 * url to load.
 */
package com.beldario.appid1012.web_module;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.SubActivity;

/**
 * Shows the page of the "url" extra (IntentChooser type "webview"); SubActivity titles it from the
 * "title" extra. Links open inside the same view.
 */
public class WebActivity extends SubActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout root's own layout parameters are not applied; addView at
        // index 0 puts the page first among the drawer's children, ahead of what SubActivity
        // added.
        View contentView = inflater.inflate(R.layout.web_activity, null, false);
        mDrawer.addView(contentView, 0);

        final ProgressBar loader = (ProgressBar) findViewById(R.id.web_activity_loader);
        WebView webView = (WebView) findViewById(R.id.web_activity_webview);
        // Any WebViewClient keeps followed links in this view; onPageFinished fires for later
        // pages too, but the loader is only ever hidden.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra("url");
        // A missing or empty extra loads nothing, and then no onPageFinished would come to hide
        // the loader.
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        } else {
            loader.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
        }
    }

    @Override
    public void setTag() {
        TAG = "WebActivity";
    }
}
