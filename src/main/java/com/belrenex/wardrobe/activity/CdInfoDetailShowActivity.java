/*
 * Shows the web page from the "url" extra in a WebView, with the "title" extra shortened into the
 * header. JavaScript is on, mixed content is blocked from API 21, SSL errors cancel the load, and
 * link clicks stay in this WebView. The chrome client hides the progress bar at 100. Long-pressing
 * an image offers to save it through SDFileHelper on a new thread, and handler posts the toast
 * back. The save tip hides itself after five seconds.
 */
package com.belrenex.wardrobe.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.utils.SDFileHelper;

public class CdInfoDetailShowActivity extends AppCompatActivity {

    private WebView webView;
    private LinearLayout progressLayout;
    private TextView titleText;
    private TextView progressText;
    private TextView saveImageTips;

    /**
     * Created on the UI thread, so runnables posted from the save thread and the delayed tip hide
     * run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cd_info_detail_show);
        progressLayout = findViewById(R.id.cdProgressLinear);
        View cdDetailBackBtn = findViewById(R.id.cdDetailBackBtn);
        cdDetailBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CdInfoDetailShowActivity.this.finish();
            }
        });
        titleText = findViewById(R.id.cdDetailTitle);
        progressText = findViewById(R.id.cdProgressText);
        saveImageTips = findViewById(R.id.saveImageTips);

        Intent intent = getIntent();
        String 	detailInfoUrl = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        // Titles longer than 11 characters become their first 10 plus "...". For example, a
        // 15-character title shows 10 characters and the ellipsis; one of exactly 11 is kept
        // whole.
        if(title != null && title.length() > 11){
            title = title.substring(0,10) + "...";
        }
        titleText.setText(title);
        webView = findViewById(R.id.cdInfoDetailWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i("appdev","set mode");
            // With NEVER_ALLOW, a secure page will not load insecure subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.loadUrl(detailInfoUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling aborts the load on any certificate error instead of continuing.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, so the bar shows during any load and disappears
                // only when a page finishes.
                if(newProgress == 100){
                    progressLayout.setVisibility(View.GONE);
                }else{
                    progressLayout.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final WebView.HitTestResult result = webView.getHitTestResult();
                // Only plain images and linked images show the save dialog; other hits return
                // false so the WebView's normal long-press handling proceeds.
                if(result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    AlertDialog.Builder builder = new AlertDialog.Builder(CdInfoDetailShowActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("保存图片到本地");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For these hit types getExtra holds the image URL that is handed to
                            // SDFileHelper.
                            final String imageUrl = result.getExtra();
                            Log.i("appdev",imageUrl);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The save runs off the UI thread, and the success toast is
                                    // posted once saveImageToGallery returns, whatever its
                                    // outcome.
                                    SDFileHelper fileHelper = new SDFileHelper(CdInfoDetailShowActivity.this);
                                    fileHelper.saveImageToGallery(imageUrl);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CdInfoDetailShowActivity.this,"图片保存成功",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                    return true;
                }
                return false;
            }
        });
        // Hides the save tip 5000 ms after the screen is created.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveImageTips.setVisibility(View.GONE);
            }
        },5000);
    }

}
