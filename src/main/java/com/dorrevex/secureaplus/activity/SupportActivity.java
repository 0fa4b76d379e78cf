/*
 * Shows the support page named by the support_url string in a WebView, below the themed toolbar.
 * The toolbar's up arrow closes the screen.
 */
package com.dorrevex.secureaplus.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

/**
 * The vendor's support page in a WebView; its links open inside it.
 */
public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_support);
        setTitle(R.string.title_activity_support);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists only after setSupportActionBar; the null check guards the up-arrow
        // setup.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        // The client is set before loadUrl, so it already handles the first page and every link
        // after it.
        webView.setWebViewClient(new SupportWebViewClient(this));
        webView.loadUrl(getString(R.string.support_url));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to the one below it, rather than opening a parent
            // activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
