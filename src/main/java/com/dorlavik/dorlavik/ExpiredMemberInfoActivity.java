/*
 * Shows one HTML page in a WebView. The page comes from a developer address, from HTML passed in
 * the intent, or from the server's GetCmsPage action with page_type "expired_member". onCreate
 * picks the source from the extras, sets up the WebView and toolbar, and for the server case
 * starts loadContentAsyncTask on the thread pool. That task posts the session id and language,
 * then back on the main thread loads the first "data" element's "content", shows a toast, or shows
 * a retry dialog. The progress bar is hidden by the page-finished callback, by a 200 response, or
 * by cancelling the dialog.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpiredMemberInfoActivity extends AppCompatActivity {

    WebView viewer_webview;
    Bundle extras;
    String mode, title, content, session_id, deal_id, merchant_id, url_content, key_loaded;
    Toolbar main_toolbar;
    Helper helper;
    ProgressBar viewer_progressbar;
    loadContentAsyncTask load_content_task;
    TextView titleToolbar;
    Button redirect_button;
    String[] userdata;
    AlertDialog.Builder builder;
    Boolean is_developer;
    /**
     * Set true in onCreate and cleared only when the WebView reports a finished page.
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
        titleToolbar = (TextView)findViewById(R.id.txt_toolbar);
        isLoading = true;

        // onPageFinished fires for every load, including loadData content, so this is what hides
        // the progress bar after HTML from either source has rendered.
        viewer_webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                viewer_progressbar.setVisibility(View.GONE);
                isLoading = false;
            }
        });

        // Passing true also drops disk-cached files, so each time the activity opens, remote pages
        // and resources are fetched again.
        viewer_webview.clearCache(true);
        WebSettings webViewSettings = viewer_webview.getSettings();
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSupportMultipleWindows(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSettings.setLoadsImagesAutomatically(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setLoadWithOverviewMode(true);

        // The developer flag wins over url_content, which wins over content. With no extras, or
        // with url_content set, content stays null and the last branch below fetches the page from
        // the server.
        if(extras != null){
            mode = "viewer";

            if(extras.getBoolean("developer",  false)){
                is_developer = true;
            }else if(!extras.getString("url_content", "").equalsIgnoreCase("")){
                url_content = "GetCmsPage";
                key_loaded = "expired_member";
            }else{
                content = extras.getString("content");
            }

            title = extras.getString("title");
        }

        // Only the remote cases show the progress bar up front; inline HTML renders without
        // waiting on the network.
        if(is_developer){
            viewer_progressbar.setVisibility(View.VISIBLE);
            viewer_webview.loadUrl("http://developer.example");
            viewer_webview.setWebChromeClient(new WebChromeClient());
        }else if(content != null){
            viewer_webview.loadData(content,"text/html", "UTF-8");
            viewer_webview.setWebChromeClient(new WebChromeClient());
        }else{
            viewer_progressbar.setVisibility(View.VISIBLE);
            load_content_task = new loadContentAsyncTask();
            // The first load runs on the thread pool, while retries from the dialog use
            // SERIAL_EXECUTOR.
            load_content_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        titleToolbar.setText(title);
        // The platform title is blanked so only the custom txt_toolbar view shows the title.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The response fields are written by doInBackground and read by onPostExecute. If the call
     * throws IOException, response_code stays 0, so the error branch runs with the
     * tidak_ada_koneksi_internet message and "(… : 0)".
     */
    class loadContentAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        String url_api_server;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        Response response;
        int response_code;
        JSONObject response_json;
        String response_string, action, error_message, auth_id;

        @Override
        protected String doInBackground(String... user) {
            url_api_server = "";
            auth_id = "";

            action = "GetCmsPage";

            // Only the scheme and the client depend on secure_connection; both branches build an
            // OkHttpClient with default settings.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
                client = client_builder.build();
            }else {
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            FormBody body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("page_type", "expired_member")
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {
                // execute() blocks, which is allowed because this runs off the main thread.
                // body().string() reads the whole body and closes it.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is not used; onPostExecute works from the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only 200 parses the body. A 200 whose JSON is malformed, or lacks "err_code" or
            // "data", is logged and a dialog offers to retry.
            if(response_code == 200){
                viewer_progressbar.setVisibility(View.GONE);
                try {
                    response_json = new JSONObject(response_string);
                    // err_code "0" means success. Any other code only shows err_message as a
                    // toast, with no retry dialog, and the progress bar is already hidden.
                    if(response_json.getString("err_code").equals("0")){
                        JSONArray data_json_array = response_json.getJSONArray("data");
                        // Only the first element of "data" is used; an empty array throws a
                        // JSONException and the retry dialog is shown.
                        JSONObject data_json = data_json_array.getJSONObject(0);

                        viewer_webview.loadData(data_json.getString("content"),"text/html", "UTF-8");
                    }else{
                        Toast.makeText(getBaseContext(),
                                response_json.getString("err_message"),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRetryDialog(Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)));
                }
            }else{
                error_message = "";

                // The message is built as text, then ". (", the error_code label, " : " and the
                // code. For example, a 404 gives the halaman_tidak_ditemukan text followed by "(…
                // : 404)". Codes other than 500 and 404 fall to the last branch.
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }

                showRetryDialog(error_message);
            }
        }

        /**
         * The dialog cannot be dismissed by tapping outside it, so the user must choose. Retry
         * creates a fresh task because an AsyncTask instance can execute only once. Cancel just
         * hides the progress bar and leaves the WebView empty.
         */
        void showRetryDialog(String message){
            builder = new AlertDialog.Builder(ExpiredMemberInfoActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewer_progressbar.setVisibility(View.VISIBLE);
                            load_content_task = new loadContentAsyncTask();
                            load_content_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    })
                    .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewer_progressbar.setVisibility(View.GONE);
                        }
                    });

            // Skips the dialog when the activity is already closing, so a late response does not
            // attach a window to a finishing activity.
            if (!isFinishing()) {
                builder.show();
            }
        }
    }
}
