/*
 * Loads the URL from the "url" extra into a JavaScript-enabled WebView. The client shows the
 * progress bar while each page loads and copies the page title into the header. onBackPressed
 * steps through the WebView's history before leaving the screen.
 */
package com.torlarix.loadtime;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the server's payment page, whose address comes in the "url" extra.
 */
public class PaymentWebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        webView = findViewById(R.id.webView);
        ProgressBar webLoading = findViewById(R.id.webLoading);
        TextView wvTitle = findViewById(R.id.wvTitle);
        ImageView wvBack = findViewById(R.id.wvBack);

        // The back arrow goes through onBackPressed, so it follows the same history rule as the
        // system back button.
        wvBack.setOnClickListener(v -> onBackPressed());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webLoading.setVisibility(View.GONE);
                // A page with no title leaves the header showing the previous one.
                if (view.getTitle() != null && !view.getTitle().isEmpty()) wvTitle.setText(view.getTitle());
            }
        });

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // পেমেন্ট পেজের ভেতরে আগের পেজ থাকলে সেখানে ফেরা, নইলে স্ক্রিন বন্ধ
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
