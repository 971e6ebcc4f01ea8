/*
 * Full-screen web view for a goods page. onCreate wires the back button to finish the activity,
 * turns on JavaScript and loads the URL passed in the "click_url" extra.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrenex.wardrobe.R;

/**
 * Shows the goods page named by the "click_url" extra.
 */
public class ShowTbUrlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_tb_url);
        findViewById(R.id.tbUrlBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = findViewById(R.id.tbUrlWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing each
        // link to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("click_url"));
    }
}
