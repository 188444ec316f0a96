/*
 * Shows the places where a deal can be redeemed. It reads the merchant, deal, name and picture
 * from the launching intent's extras and shows the deal header, then posts a form request to the
 * server's GetProductVendorBranch action on every resume. The AsyncTask makes the network call off
 * the main thread and keeps the status code and body in its own fields. onPostExecute runs on the
 * main thread, parses that JSON into the activity's list and hands the list to
 * RedeemPlaceRecyclerViewAdapter. A non-200 status opens a dialog whose retry button starts a
 * fresh task.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPlaceActivity extends MSAppCompatActivity {
    Toolbar main_toolbar;
    ProgressBar listdeal_progressbar;
    RecyclerView list_redeem_place_recyclerview;
    /**
     * session_id comes from Helper and the other four come from the intent extras. merchant_id and
     * product_id go into the request form, while deal_name and deal_picture fill the header.
     */
    String session_id, merchant_id, product_id, deal_name, deal_picture;
    Helper helper;
    /**
     * Holds the rows from the latest response. The task appends to this list and the adapter reads
     * the same object, so onResume starts a new list before each fetch.
     */
    ArrayList<JSONObject> list_redeem_place_json_response;
    LinearLayoutManager redeem_place_recyclerview_linearlayoutmanager;
    RedeemPlaceRecyclerViewAdapter list_redeem_place_adapter;
    CircleImageView deal_logo;
    TextView titleToolbar, deal_name_textview, location_count_textview;
    Context appContext;
    Activity appActivity;
    ImageView nodata_imageview;
    AlertDialog.Builder builder;
    getRedeemPlaceAsyncTask get_redeem_place_task;
    Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_place);
        appContext = this;
        appActivity = this;

        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();

        main_toolbar = findViewById(R.id.main_toolbar);
        listdeal_progressbar = findViewById(R.id.listdeal_progressbar);
        list_redeem_place_recyclerview = findViewById(R.id.recyclerview_reedem_place);
        deal_logo = findViewById(R.id.deal_logo);
        deal_name_textview = findViewById(R.id.deal_name_textview);
        location_count_textview = findViewById(R.id.location_count_textview);
        nodata_imageview = findViewById(R.id.nodata_imageview);
        titleToolbar = findViewById(R.id.txt_toolbar);

        // The launching intent must carry extras, because they are read without a check. The key
        // deal_id is what fills product_id.
        extras = this.getIntent().getExtras();

        merchant_id = extras.getString("merchant_id");
        product_id = extras.getString("deal_id");
        deal_name = extras.getString("deal_name");
        deal_picture = extras.getString("deal_picture");

        deal_name_textview.setText(deal_name);
        Glide.with(getBaseContext())
                .load(deal_picture)
                .into(deal_logo);
        titleToolbar.setText(Language.getLanguage(this.getString(R.string.Redeem_Deal)));
        // The visible title is the custom txt_toolbar view, so the toolbar's own title is blanked
        // to keep it from showing twice.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // Shows the up arrow; its taps arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen comes back to the foreground, so the data is fetched again
        // then. The list, layout manager and adapter are rebuilt first because onPostExecute only
        // appends rows and would otherwise repeat the previous ones.
        if (get_redeem_place_task != null) {
            get_redeem_place_task.cancel(false);
        }
        list_redeem_place_json_response = new ArrayList<JSONObject>();
        redeem_place_recyclerview_linearlayoutmanager = new LinearLayoutManager(this);
        redeem_place_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
        list_redeem_place_adapter = null;
        list_redeem_place_recyclerview.setAdapter(null);

        listdeal_progressbar.setVisibility(View.VISIBLE);

        // An AsyncTask instance can execute only once, so each fetch gets a new one. The thread
        // pool executor runs it beside other tasks instead of queueing it on the serial executor.
        get_redeem_place_task = new getRedeemPlaceAsyncTask();
        get_redeem_place_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back and returns to the screen that opened this one.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class getRedeemPlaceAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Per-run state: doInBackground fills response_code and response_string, and onPostExecute
         * reads them afterwards, since AsyncTask runs the two in that order. response_code stays 0
         * if the call throws.
         */
        String url_api_server;
        String auth_id;
        String action;
        OkHttpClient client;
        FormBody.Builder form_builder;
        int response_code;
        Response response;
        String response_string;
        JSONObject response_json;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String error_message;

        @Override
        protected String doInBackground(String... args) {
            url_api_server = "";
            auth_id = "";
            action = "GetProductVendorBranch";
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            }
            else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                // Relies on the platform's default certificate and hostname checks
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }
            else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("merchant_id", merchant_id);
            form_builder.add("product_id", product_id);

            FormBody request_body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

            try {
                // execute blocks this background thread until the reply arrives. On an
                // IOException, response_code stays 0 and response_string stays null, which lands
                // in the last error message in onPostExecute.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw responses are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // The returned string is never read; onPostExecute works from the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only HTTP 200 is parsed. Any other status, including 0 from a failed call, goes to
            // the error dialog below.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // err_code "0" marks success at the application level on top of the HTTP 200.
                    // Any other code shows the server's err_message as a toast.
                    if (response_json.getString("err_code").equals("0")) {

                        JSONObject data_jsonobject = response_json.getJSONObject("data");
                        JSONArray data_array = data_jsonobject.getJSONArray("product_vendor_branch");

                        // total_count is compared as a string, so "0" skips filling the list while
                        // the label still shows the count. For example, total_count "3" with three
                        // array items adds three rows and shows the localized label followed by "
                        // : 3".
                        if (!data_jsonobject.getString("total_count").equalsIgnoreCase("0")) {
                            for (int i = 0; i < data_array.length(); i++) {
                                list_redeem_place_json_response.add(data_array.getJSONObject(i));
                            }

                            location_count_textview.setText(Language.getLanguage(getString(R.string.Jumlah_lokasi)) + " : " + data_jsonobject.getString("total_count"));
                            // The adapter keeps a reference to the list filled above, and
                            // notifyDataSetChanged makes the RecyclerView draw every row.
                            list_redeem_place_adapter = new RedeemPlaceRecyclerViewAdapter(RedeemPlaceActivity.this, list_redeem_place_json_response);
                            list_redeem_place_recyclerview.setLayoutManager(redeem_place_recyclerview_linearlayoutmanager);
                            list_redeem_place_recyclerview.setAdapter(list_redeem_place_adapter);
                            list_redeem_place_adapter.notifyDataSetChanged();
                            listdeal_progressbar.setVisibility(View.GONE);
                        }
                        else {
                            location_count_textview.setText(Language.getLanguage(getString(R.string.Jumlah_lokasi)) + " : " + data_jsonobject.getString("total_count"));
                            listdeal_progressbar.setVisibility(View.GONE);
                        }
                    }
                    else {
                        listdeal_progressbar.setVisibility(View.GONE);
                        Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }

                    // This check runs after both the success branch and the err_code branch. An
                    // empty list, from a zero count or a server error, therefore hides the list
                    // and shows the no-data image.
                    if (list_redeem_place_json_response.size() == 0) {
                        nodata_imageview.setVisibility(View.VISIBLE);
                        list_redeem_place_recyclerview.setVisibility(View.GONE);
                    }
                    else {
                        nodata_imageview.setVisibility(View.GONE);
                        list_redeem_place_recyclerview.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    listdeal_progressbar.setVisibility(View.GONE);
                    nodata_imageview.setVisibility(View.VISIBLE);
                    list_redeem_place_recyclerview.setVisibility(View.GONE);
                    Toast.makeText(appContext, Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }
            else {
                error_message = "";

                // 500 and 404 each get their own text, and every other code gets
                // R.string.tidak_ada_koneksi_internet. Each message ends with the code, so a 503
                // reads as that last text, then ". (", the error_code label, " : 503)".
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be cancelled, so the user must pick retry or the negative
                // button. Retry shows the progress bar and starts a new task on the same list,
                // which is still empty because nothing is added after a non-200 reply.
                builder = new AlertDialog.Builder(appActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                listdeal_progressbar.setVisibility(View.VISIBLE);
                                get_redeem_place_task = new getRedeemPlaceAsyncTask();
                                get_redeem_place_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // A dialog cannot be shown for an activity whose window is going away, so it is
                // skipped while the activity is finishing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
