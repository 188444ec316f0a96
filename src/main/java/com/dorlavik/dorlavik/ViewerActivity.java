/*
 * Shows HTML or a web page in a WebView and, for news items tied to a merchant or deal, offers a
 * button that opens that merchant or deal. onCreate reads the launch extras, picks inline content,
 * a direct URL or a server fetch, and wires the toolbar and button. Two AsyncTask inner classes
 * post a form to the API off the UI thread, keep the reply in their own fields, and act on it in
 * onPostExecute. Both treat err_code 2399 by sending the user to LoginActivity, and turn non-200
 * statuses into a retry dialog.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.merchant.MerchantActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerActivity extends MSAppCompatActivity {

    Helper helper;
    /**
     * Read once in onCreate; index 0 is sent as member_id in the deal-detail request.
     */
    String[] userdata;
    Bundle extras;
    WebView viewer_webview;
    /**
     * Becomes true only when the "developer" extra is true, and in that case neither content nor
     * url_content is read from the extras.
     */
    Boolean is_developer;
    ProgressBar viewer_progressbar;
    Button redirect_button;
    /**
     * merchant_id and deal_id come from the "action_id" extra of news items; merchant_id is
     * checked first when choosing the button's label and target.
     */
    String deal_id, merchant_id, title, content, mode;
    String session_id;
    /**
     * url_content is a path appended to the API base URL by loadContentAsyncTask, and key_loaded
     * names the field of the reply's data object that holds the HTML to show.
     */
    String url_content, key_loaded;
    Toolbar main_toolbar;
    TextView titleToolbar;
    loadDealDetailAsyncTask load_detail_task;
    loadContentAsyncTask load_content_task;
    AlertDialog.Builder builder;
    /**
     * True from just before the first load until the WebViewClient reports a finished page.
     */
    Boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();

        extras = getIntent().getExtras();
        is_developer = false;
        session_id = helper.getSessionId();

        viewer_webview = (WebView) findViewById(R.id.viewer_webview);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        viewer_progressbar = (ProgressBar) findViewById(R.id.viewer_progressbar);
        redirect_button = (Button) findViewById(R.id.redirect_button);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        // This label is replaced further down once merchant_id is known.
        redirect_button.setText(Language.getLanguage(getString(R.string.Lihat_Selengkapnya)));

        isLoading = true;
        // Hides the progress bar whenever a page finishes, which covers both loadData and loadUrl
        // calls.
        viewer_webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Page loading has completed
                viewer_progressbar.setVisibility(View.GONE);
                isLoading = false;
            }
        });
        // Passing true also clears cached files on disk, so linked resources are fetched again.
        viewer_webview.clearCache(true);
        WebSettings webSettings = viewer_webview.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        // Extras are read in priority order: the developer flag, then a non-empty url_content,
        // then inline content; only one of these paths fills its fields, while title is read in
        // every case.
        if (extras != null) {
            mode = extras.getString("mode");
            if (extras.getBoolean("developer", false)) {
                is_developer = true;
            } else if( !extras.getString("url_content", "").equalsIgnoreCase("") ) {
                url_content = extras.getString("url_content");
                key_loaded = extras.getString("key_loaded");
            } else {
                content = extras.getString("content");
            }
            title = extras.getString("title");
        }

        // "news" shows inline content and may expose the redirect button, "url" loads a page
        // straight from the "url" extra, and any other mode shows inline content or fetches it
        // from the server.
        if( mode.equalsIgnoreCase("news") ) {

            viewer_progressbar.setVisibility(View.VISIBLE);

            // action_type decides where the redirect button leads; matching ignores case, so
            // "Merchant" and "merchant" both count.
            if( extras.getString("action_type") != null ) {
                // merchant and merchant_branch are handled alike: both store action_id as
                // merchant_id.
                if( extras.getString("action_type").equalsIgnoreCase("merchant") || extras.getString("action_type").equalsIgnoreCase("merchant_branch") ) {
                    if( content != null ) {
                        viewer_webview.loadData(content, "text/html", "UTF-8");
                        viewer_webview.setWebChromeClient(new WebChromeClient());
                    }
                    merchant_id = extras.getString("action_id");
                    redirect_button.setVisibility(View.VISIBLE);
                } else if( extras.getString("action_type").equalsIgnoreCase("deal") ) {
                    if( content != null ) {
                        viewer_webview.loadData(content, "text/html", "UTF-8");
                        viewer_webview.setWebChromeClient(new WebChromeClient());
                    }
                    deal_id = extras.getString("action_id");
                    redirect_button.setVisibility(View.VISIBLE);
                } else {
                    if( content != null ) {
                        viewer_webview.loadData(content, "text/html", "UTF-8");
                        viewer_webview.setWebChromeClient(new WebChromeClient());

                    } else {
                        // Nothing will load, so onPageFinished never fires; the bar is hidden here
                        // instead.
                        viewer_progressbar.setVisibility(View.GONE);
                    }
                }
            } else {
                if( content != null ) {
                    viewer_webview.loadData(content, "text/html", "UTF-8");
                    viewer_webview.setWebChromeClient(new WebChromeClient());
                } else {
                    viewer_progressbar.setVisibility(View.GONE);
                }
                // News without an action_type has no target, so the button is hidden.
                redirect_button.setVisibility(View.GONE);
            }

        } else if( mode.equalsIgnoreCase("url") ) {
            viewer_progressbar.setVisibility(View.VISIBLE);
            viewer_webview.loadUrl(extras.getString("url"));
            viewer_webview.setWebChromeClient(new WebChromeClient());
        } else {

            // Neither merchant_id nor deal_id is ever set in this mode, so the button stays
            // hidden.
            redirect_button.setVisibility(View.GONE);
            if (content != null) {
                viewer_webview.loadData(content, "text/html", "UTF-8");
                viewer_webview.setWebChromeClient(new WebChromeClient());
            } else {
                // No inline HTML, so it is fetched from the url_content path; the task loads the
                // reply into the WebView.
                viewer_progressbar.setVisibility(View.VISIBLE);
                load_content_task = new loadContentAsyncTask();
                load_content_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // The title goes in a custom TextView; the toolbar's own title is blanked below so it is
        // not drawn twice.
        titleToolbar.setText(title);



        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);

        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Runs after the mode branches, so merchant_id is set only for merchant news items; every
        // other case gets the deal label.
        if (merchant_id != null) {
            redirect_button.setText(Language.getLanguage(getString(R.string.Detail_Merchant)));
        } else {
            redirect_button.setText(Language.getLanguage(getString(R.string.Detail_Deal)));
        }

        redirect_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A merchant opens directly by id; a deal first needs its full record, so the task
                // fetches it and opens DealDetailActivity from onPostExecute.
                if (merchant_id != null) {
                    Intent i = new Intent(getBaseContext(), MerchantActivity.class);
                    i.putExtra("merchant_id", merchant_id);
                    startActivity(i);
                } else {
                    viewer_progressbar.setVisibility(View.VISIBLE);
                    load_detail_task = new loadDealDetailAsyncTask();
                    load_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up acts like back, returning to whichever screen launched this one.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the full record for deal_id and opens DealDetailActivity with its fields as extras.
     * Reply state lives in fields because doInBackground runs on a worker thread and onPostExecute
     * reads the same instance on the UI thread. Every run needs a new instance, since an AsyncTask
     * can execute only once.
     */
    class loadDealDetailAsyncTask extends AsyncTask<String, Void, String> {
        String[] pinner;
        String url_api_server, auth_id, action;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        OkHttpClient client;
        Response response;
        int response_code;
        String response_string, error_message;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... params) {

            url_api_server = "";
            auth_id = "";
            action = "GetDealDetail";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
                client = client_builder.build();
            } else {
                client = new OkHttpClient();
            }


            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // deal_id is the one taken from the news item's action_id, and member_id is the first
            // entry of the stored user data.
            FormBody request_body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("deal_id", deal_id)
                    .add("member_id", userdata[0])
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                // A blocking call, which is allowed here because doInBackground runs off the UI
                // thread.
                response = client.newCall(request).execute();

                // If the call throws, response_code keeps its default of 0, and onPostExecute then
                // shows the tidak_ada_koneksi_internet message ending in " : 0)".
                response_code = response.code();
                response_string = response.body().string();
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is not read; onPostExecute works from the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Only 200 counts as success; the body's err_code then decides between opening the
            // deal and showing err_message.
            if (response_code == 200) {
                viewer_progressbar.setVisibility(View.GONE);
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_json = response_json.getJSONObject("data");
                        JSONObject deal_array = data_json.getJSONObject("deal");
                        JSONObject merchant_array = data_json.getJSONObject("merchant");
                        // A missing field in deal or merchant throws JSONException and ends in a
                        // toast instead of opening the screen.
                        try {

                            Intent intent = new Intent(ViewerActivity.this, DealDetailActivity.class);

                            intent.putExtra("deal_id", deal_array.getString("deal_id"));
                            intent.putExtra("merchant_id", deal_array.getString("merchant_id"));
                            intent.putExtra("deal_reward", merchant_array.getString("reward"));
                            intent.putExtra("merchant_name", merchant_array.getString("merchant_display_name"));
                            intent.putExtra("deal_title", deal_array.getString("deal_name"));
                            intent.putExtra("deal_price", deal_array.getString("price"));
                            intent.putExtra("deal_price_before", deal_array.getString("price_before"));
                            intent.putExtra("deal_promo", deal_array.getString("promo"));
                            intent.putExtra("deal_stock", deal_array.getString("stock"));
                            intent.putExtra("deal_description", deal_array.getString("description"));
                            intent.putExtra("deal_picture", deal_array.getString("image_url"));
                            intent.putExtra("deal_terms_condition", deal_array.getString("terms_condition"));
                            intent.putExtra("deal_expired_date", deal_array.getString("expired_date"));
                            intent.putExtra("deal_expired_time", deal_array.getString("exp_time"));
                            intent.putExtra("is_wishlist", deal_array.getString("is_wishlist"));
                            // optString returns an empty string when status_deal is absent, so
                            // only this field may be missing without aborting the intent.
                            intent.putExtra("deal_expired_status", deal_array.optString("status_deal"));
                            // getInt accepts a number or a numeric string and the value is passed
                            // on as text, so 25 becomes "25"; a non-numeric value throws and takes
                            // the toast path.
                            intent.putExtra("point_get", String.valueOf(deal_array.getInt("point_get")));

                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The server's own err_message is shown as it arrives.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // On err_code 2399 the login screen starts, this activity and those below
                        // it in the task with the same affinity are finished, and the stored user
                        // data is deleted, in that order.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(ViewerActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            } else {
                // 500 and 404 get their own messages; any other status, including 0 after a failed
                // call, gets the tidak_ada_koneksi_internet text, each ending with the code, e.g.
                // " : 404)".
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                // Not cancelable, so back or an outside touch cannot dismiss it; the user must
                // pick retry or cancel, and cancel only hides the progress bar.
                builder = new AlertDialog.Builder(ViewerActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                viewer_progressbar.setVisibility(View.VISIBLE);
                                load_detail_task = new loadDealDetailAsyncTask();
                                // Retry starts a fresh task on the serial executor, while the
                                // first run used the thread pool.
                                load_detail_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                viewer_progressbar.setVisibility(View.GONE);
                            }
                        });

                // Showing a dialog for an activity that is finishing can fail, for example when
                // the user left while the request was running.
                if (!ViewerActivity.this.isFinishing()) {

                    //show dialog
                    builder.show();

                }
            }

            return;
        }

    }

    /**
     * Fetches HTML from the url_content path and loads the reply field named by key_loaded into
     * the WebView. It shares the threading, URL building and error handling of
     * loadDealDetailAsyncTask and differs only in action path, form fields and what success does.
     */
    class loadContentAsyncTask extends AsyncTask<String, Void, String> {
        String[] pinner;
        String url_api_server, auth_id, action;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        OkHttpClient client;
        Response response;
        int response_code;
        String response_string, error_message;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... params) {

            url_api_server = "";
            auth_id = "";
            action = url_content;

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
                client = client_builder.build();
            } else {
                client = new OkHttpClient();
            }


            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // Only session and language are posted, unlike the deal request, which also carries
            // deal_id and member_id.
            FormBody request_body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                response = client.newCall(request).execute();

                response_code = response.code();
                // As with the deal task, a thrown call leaves response_code at 0 and
                // response_string unset.
                response_string = response.body().string();
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // The bar is hidden here; the WebViewClient hides it again when the loaded HTML
            // finishes.
            if (response_code == 200) {
                viewer_progressbar.setVisibility(View.GONE);
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_json = response_json.getJSONObject("data");
                        // If key_loaded names a field the reply lacks, getString throws and the
                        // generic toast below is shown.
                        viewer_webview.loadData(data_json.getString(key_loaded), "text/html", "UTF-8");
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Same 2399 handling as the deal task: login screen, finishAffinity, then
                        // deletion of stored user data.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(ViewerActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            } else {
                // Same status-to-message mapping as the deal task, with the code appended to each
                // message.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                builder = new AlertDialog.Builder(ViewerActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                viewer_progressbar.setVisibility(View.VISIBLE);
                                load_content_task = new loadContentAsyncTask();
                                // A new task is built because the old instance has already run; it
                                // uses the serial executor.
                                load_content_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                viewer_progressbar.setVisibility(View.GONE);
                            }
                        });

                // Skips the dialog when the activity is finishing, as in the deal task.
                if (!ViewerActivity.this.isFinishing()) {

                    //show dialog
                    builder.show();

                }
            }

            return;
        }

    }
}
