/*
 * Shows the member's point balance, with three rows that open the gift list, the redeem history
 * and the point history. Each time the screen resumes, a background task posts the session id,
 * language and member id to the MemberGetProfile action, and its onPostExecute, on the UI thread,
 * writes the formatted balance or reports the failure. The task keeps the response code and body
 * in its own fields between the two phases. Server-side errors show a toast, and one error code
 * also forces a logout. HTTP failures show a dialog whose retry starts a fresh task.
 */
package com.dorlavik.dorlavik.point;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.history.DetailPointActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session id and user data are read once in onCreate and reused by every fetch, so a fetch always
 * uses the values held when the screen was created.
 */
public class PointActivity extends MSAppCompatActivity {
    Helper helper;
    Toolbar main_toolbar;
    TextView titleToolbar, gift_redeem_textview, redeem_history_textview, point_history_textview, summary_poin_textview;
    LinearLayout layout_gift_redeem, layout_redeem_history, layout_point_history;

    ProgressBar detail_progressbar;
    String session_id;
    double balance_point;
    /**
     * Only element 0 is used here, and it is sent as member_id.
     */
    String[] userdata;

    /**
     * Holds the most recent fetch; retry replaces it with a new instance.
     */
    getMemberProfileAsyncTask get_member_profile_task;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        layout_gift_redeem = (LinearLayout) findViewById(R.id.layout_gift_redeem);
        layout_redeem_history = (LinearLayout) findViewById(R.id.layout_redeem_history);
        layout_point_history = (LinearLayout) findViewById(R.id.layout_point_history);

        summary_poin_textview = (TextView) findViewById(R.id.summary_poin_textview);
        gift_redeem_textview = (TextView) findViewById(R.id.gift_redeem);
        redeem_history_textview = (TextView) findViewById(R.id.redeem_history);
        point_history_textview = (TextView) findViewById(R.id.point_history);

        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        // Show the ProgressBar
        detail_progressbar.setVisibility(View.VISIBLE);

        titleToolbar.setText(Language.getLanguage(getString(R.string.poin_saya)));

        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gift_redeem_textview.setText(Language.getLanguage(getString(R.string.Gift_Redeem)));
        redeem_history_textview.setText(Language.getLanguage(getString(R.string.Redeem_History)));
        point_history_textview.setText(Language.getLanguage(getString(R.string.Point_History)));

        // Any non-null "page" extra jumps straight to the point history on top of this screen, so
        // pressing back lands here and the resume fetch still runs.
        if (getIntent().getStringExtra("page") != null) {
            Intent point_page = new Intent(getBaseContext(), DetailPointActivity.class);
            startActivity(point_page);
        }

        // Open the gift list
        layout_gift_redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent gift_activity = new Intent(getBaseContext(), ListGiftActivity.class);
                startActivity(gift_activity);
            }
        });

        // Open the redeem history
        layout_redeem_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent redeem_history_activity = new Intent(getBaseContext(), HistoryRedeemActivity.class);
                startActivity(redeem_history_activity);
            }
        });

        // Open the point history
        layout_point_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent point_history_activity = new Intent(getBaseContext(), DetailPointActivity.class);
                startActivity(point_history_activity);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new task is built on every resume because an AsyncTask can execute only once, and this
        // also refreshes the balance after returning from any child screen. The thread pool
        // executor lets it run alongside other tasks instead of queuing on the serial executor.
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class, so it reads the activity's session_id, userdata and helper and writes
     * balance_point and the views. response_code starts at 0 in each new instance, and it stays 0
     * if the call fails.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, auth_id, action, error_message, response_string;
        String[] pinner;
        OkHttpClient client;
        okhttp3.CertificatePinner certificate_pinner;
        okhttp3.CertificatePinner.Builder certificate_pinner_builder;
        Response response;
        FormBody.Builder form_builder;
        JSONObject response_json;
        int response_code;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            // The same flag also selects the client below, so the scheme and client always match.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }
            if(ConfigApp.secure_connection){
                // Uses the platform's default certificate and hostname checks
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }else{
                client = new OkHttpClient();
            }

            // Production and development use separate base URLs.
            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            // Form encoding yields session_id=…&lang=…&member_id=… as the POST body.
            FormBody request_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                // This is a blocking call, which is allowed because doInBackground runs off the UI
                // thread.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw body is logged only outside production.
                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                // On an IOException, response_code stays 0, so onPostExecute takes the error
                // branch with the no-connection message and code 0.
                e.printStackTrace();
            }

            // The return value is ignored, and onPostExecute reads the task's fields instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // Hide the ProgressBar
            detail_progressbar.setVisibility(View.GONE);
            // Only an HTTP 200 body is parsed, and success is the string "0" in err_code. If an
            // expected key is missing, the JSONException is caught and only printed, so the
            // summary text stays unchanged.
            if(response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_json = response_json.getJSONObject("data");
                        // With at most two fraction digits and grouping by three, 12500.5 becomes
                        // "12,500.5" and 300 becomes "300". The grouping and decimal symbols come
                        // from the default locale.
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
                        balance_point = Double.parseDouble(data_json.getString("balance_point"));
                        summary_poin_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Point_Anda))
                                + " : " + formatter.format(balance_point) + " pts");
                    } else {
                        // Every non-zero err_code shows the server's err_message first.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // For code 2399, this activity and those below it in the task are
                        // finished, stored user data is wiped, and then the login screen starts.
                        // The intent uses the application context, so it does not depend on this
                        // activity.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent login_page = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();

                            helper.forceDeleteUserData();

                            startActivity(login_page);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                error_message = "";
                // 500 and 404 get their own messages. Every other code, including 0 from a failed
                // call, gets the no-connection text, with the numeric code appended in every case.
                if(response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if( response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog is not cancelable, so the user must choose retry or cancel.
                builder  = new AlertDialog.Builder(PointActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){

                                // Show the ProgressBar
                                detail_progressbar.setVisibility(View.VISIBLE);
                                // Retry repeats the onResume start, with a fresh task, while the
                                // dialog itself closes on the click.
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){

                                // Canceling the dialog
                                dialog.cancel();

                            }
                        });

                // A dialog needs a live activity window, so it is skipped if the activity is
                // finishing when the task completes.
                if (!isFinishing()){
                    builder.show();
                }
            }


        }
    }
}
