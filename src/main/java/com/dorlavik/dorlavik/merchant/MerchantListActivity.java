/*
 * Fetches the merchants for the current session from the API and shows them in a list. onCreate
 * reads the session id and starts getMerchantAsyncTask on the thread-pool executor. The task shows
 * the toolbar spinner, POSTs the session id to the "GetMerchant" action off the UI thread, and
 * then, back on the UI thread, fills the list, shows the empty-state image, shows a toast, or
 * shows a retry dialog. The network result passes from doInBackground to onPostExecute through the
 * task's fields, not through the String result. Tapping a row opens MerchantActivity for that
 * merchant.
 */
package com.dorlavik.dorlavik.merchant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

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

public class MerchantListActivity extends MSAppCompatActivity{
    ListView listMerchant;
    Toolbar main_toolbar;
    ProgressBar merchant_progressbar;
    String session_id;
    TextView titleToolbar;
    AlertDialog.Builder builder;
    Helper helper;
    ImageView nodata_imageview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_list);

        main_toolbar = findViewById(R.id.main_toolbar);
        merchant_progressbar = findViewById(R.id.order_progressbar_toolbar);
        titleToolbar = findViewById(R.id.txt_toolbar);

        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        titleToolbar.setText(Language.getLanguage(getString(R.string.Daftar_Merchant)));
        setTitle("");

        helper = new Helper(getApplicationContext());
        // The session id is read once here, and every fetch, retries included, sends this same
        // value.
        session_id = helper.getSessionId();

        listMerchant = findViewById(R.id.listMerchant);
        nodata_imageview = findViewById(R.id.nodata_imageview);

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        new getMerchantAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * An AsyncTask instance can execute only once, which is why the retry button creates a new
     * instance rather than re-running this one.
     */
    class getMerchantAsyncTask extends AsyncTask<String, Void, String> {

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        OkHttpClient client;
        Response response;
        /**
         * Stays 0 when the request throws, which onPostExecute then handles as a non-200 failure.
         */
        int response_code;
        String response_string, url_api_server, action, error_message, auth_id;
        JSONObject response_json;
        String[] pinner;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            merchant_progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            url_api_server = "";
            auth_id = "";
            action = "GetMerchant";
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                // https request with the platform's default certificate and hostname checks
                OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
                client = okHttpBuilder.build();
            } else {
                //http request
                client = new OkHttpClient();
            }


            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            // The action name is appended directly, so the configured host value must already end
            // with the path separator the server expects.
            url_api_server = url_api_server + action;

            FormBody body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();
            try {
                // execute() blocks, which is allowed here because doInBackground runs on a worker
                // thread.
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body can be read only once, so it is kept in response_string for
                // onPostExecute to parse.
                response_string = response.body().string();

                // Raw responses are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned string is not used by onPostExecute, which reads the task's fields
            // instead.
            return "Executed";
        }


        @Override
        protected void onPostExecute(String result) {

            merchant_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // A 200 response can still carry an application error. Only err_code "0" is
                    // treated as success; any other code shows the server's err_message in a
                    // toast.
                    if (response_json.getString("err_code").equals("0")) {

                        // The array is final so the row click listener below can index into it by
                        // position. Its order must match the adapter's rows, which it does because
                        // the adapter wraps this same array.
                        final JSONArray merchant = response_json.getJSONObject("data").getJSONArray("merchant");
                        // An empty array hides the list and shows the no-data image instead.
                        if(merchant.length() > 0) {
                            listMerchant.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);
                            listMerchant.setAdapter(new MerchantListAdapter(getApplicationContext(), merchant));
                            listMerchant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    try {
                                        Intent merchant_intent = new Intent(getBaseContext(), MerchantActivity.class);
                                        merchant_intent.putExtra("merchant_id", merchant.getJSONObject(position).getString("merchant_id"));
                                        merchant_intent.putExtra("merchant_name", merchant.getJSONObject(position).getString("merchant_name"));
                                        startActivity(merchant_intent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }else{
                            nodata_imageview.setVisibility(View.VISIBLE);
                            listMerchant.setVisibility(View.GONE);
                        }

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    nodata_imageview.setVisibility(View.VISIBLE);
                    listMerchant.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }

            } else {
                //if error
                error_message = "";

                // Only 500 and 404 get their own text. Any other status, for example 401 or 503,
                // falls through to the "no internet connection" text, with the actual code
                // appended.
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) +
                            ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) +
                            ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) +
                            ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(MerchantListActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new getMerchantAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // Showing a dialog for an activity that is already finishing would fail because
                // its window is gone, so the dialog is skipped in that case.
                if (!isFinishing()) {
                    builder.show();
                }

            }
        }
    }
}
