/*
 * Shows a payment page in a WebView under a toolbar and returns to the calling screen once the
 * page reaches a callback address. onCreate reads a page address and a type label from the
 * launching intent, sets up the toolbar and WebView, and starts the load. The WebViewClient hides
 * the progress bar when a page finishes. When the finished address contains one of two callback
 * paths, it sets RESULT_OK with extra page = "confirm_topup" and finishes. Leaving with back also
 * returns that result, but only when the type is "sprint".
 */
package com.dorlavik.dorlavik.ipay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

public class WebViewIpayActivity extends MSAppCompatActivity {
    Toolbar main_toolbar;
    ProgressBar viewer_progressbar;
    WebView viewer_webview;
    TextView titleToolbar;
    String url;
    String protocol;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view_ipay);

        // The "url" extra is the page loaded below. The "type" extra is read only by onBackPressed
        // and is never shown in the toolbar.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("type");

    viewer_webview = (WebView) findViewById(R.id.viewer_webview);

    main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);

  viewer_progressbar = (ProgressBar)findViewById(R.id.viewer_progressbar);
  // The bar stays visible until the first onPageFinished hides it. Nothing shows it again, so
  // later navigations inside the page run without it.
  viewer_progressbar.setVisibility(View.VISIBLE);

  titleToolbar = (TextView)findViewById(R.id.txt_toolbar);
  titleToolbar.setText(Language.getLanguage(getString(R.string.Online_payment)));



  main_toolbar.setTitle("");
  setSupportActionBar(main_toolbar);
  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  getSupportActionBar().setDisplayShowHomeEnabled(true);

    // Passing true also clears disk files, so the payment page is fetched fresh rather than from
    // an earlier session's cache.
    viewer_webview.clearCache(true);
    WebSettings webSettings = viewer_webview.getSettings();
    webSettings.setBuiltInZoomControls(false);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSupportMultipleWindows(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLoadWithOverviewMode(true);

    // Both clients are attached in this same main-thread call, before any load callback can run,
    // so the client below still receives onPageFinished for this first load.
    viewer_webview.loadUrl(url);
    viewer_webview.setWebChromeClient(new WebChromeClient());
    viewer_webview.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        viewer_progressbar.setVisibility(View.GONE);
        if(!ConfigApp.production_environment) {
          Log.d(ConfigApp.application_tag, url);
        }

        if(ConfigApp.secure_connection) {
          protocol = "https://";
        }
        else {
          protocol = "http://";
        }

        // Matching is by substring, so an address counts even when it carries extra path or query
        // text. Both branches return the same result: -1 is Activity.RESULT_OK, and the caller
        // sees page = "confirm_topup".
        if(url.contains("/pg/ipaycallback/")){
          Intent intent = new Intent();
          intent.putExtra("page", "confirm_topup");
          setResult(-1, intent);
          WebViewIpayActivity.this.finish();
        }else if(url.contains("/pg/senangPayCallback")){
          Intent intent = new Intent();
          intent.putExtra("page", "confirm_topup");
          setResult(-1, intent);
          WebViewIpayActivity.this.finish();
        }



      }
    });
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed(){
        //to use for sprint link only
        if(title.toLowerCase().equalsIgnoreCase("sprint")) {
            Intent intent = new Intent();
            intent.putExtra("page", "confirm_topup");
            setResult(-1, intent);
        }
        super.onBackPressed();
    }
}
