/*
 * Shows the details of one redeemed gift transaction, identified by the "code" extra of the
 * launching Intent. onCreate binds the views, sets their labels through Language, hides rows that
 * this screen never fills, then starts loadTransactionDetailAsyncTask. The task posts session_id,
 * lang and code to the GetTransactionRedeemGift action on a background thread and keeps the HTTP
 * status and body in its own fields. onPostExecute then reads those fields on the UI thread and
 * either fills the views from the JSON or shows an error dialog whose retry button starts a fresh
 * task. helper, session_id and transaction_code are set in onCreate before the first task starts,
 * and every task reads them.
 */
package com.dorlavik.dorlavik.point;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailGiftActivity extends MSAppCompatActivity {
    Helper helper;
    TextView code_textview, otp_textview, total_textview, reward_textview, balance_textview, bonus_reward_textview, redeem_expired_textview;
    TextView status_textview;
    TextView deal_title_textview;
    TextView merchant_branch_count_textview, payment_textview, datetime_textview;
    TextView datetime_tv, pembayaran_tv, metode_bayar_tv, total_pembayaran_tv, saldo_tv, penggunaan_reward_tv, bonus_reward_tv, valid_hingga_tv, lihat_semua_lokasi_tv;
    ImageView deal_imageview;
    /**
     * Always points at the most recently started task, because a retry replaces it with a new
     * instance.
     */
    loadTransactionDetailAsyncTask load_transaction_detail_task;

    LinearLayout payment_linearlayout, total_linearlayout, balance_linearlayout, reward_linearlayout, bonus_reward_linearlayout;
    LinearLayout harga_linearlayout, jumlah_linearlayout, promo_linearlayout, datetime_linearlayout, redeem_place_layout;

    AlertDialog.Builder builder;
    Bundle extras;
    String transaction_code, session_id;
    ProgressBar detail_progressbar;
    Toolbar main_toolbar;
    TextView titleToolbar;
    /**
     * Reused for two patterns: it first parses the server's expiry timestamp, then is replaced by
     * the display pattern that formats it.
     */
    SimpleDateFormat spf;
    String exp_date, exp_time;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_detail);

        helper = new Helper(getApplicationContext());
        // Read once when the activity is created, so a retry from the error dialog sends the same
        // session id.
        session_id = helper.getSessionId();
        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);
        deal_imageview = (ImageView) findViewById(R.id.deal_imageview);
        deal_title_textview = (TextView) findViewById(R.id.deal_title_textview);
        code_textview = (TextView) findViewById(R.id.code_textview);
        otp_textview = (TextView) findViewById(R.id.otp_textview);
        redeem_expired_textview = (TextView) findViewById(R.id.redeem_expired_textview);

        payment_linearlayout = (LinearLayout) findViewById(R.id.payment_linearlayout);
        total_linearlayout = (LinearLayout) findViewById(R.id.total_linearlayout);
        balance_linearlayout = (LinearLayout) findViewById(R.id.balance_linearlayout);
        reward_linearlayout = (LinearLayout) findViewById(R.id.reward_linearlayout);
        bonus_reward_linearlayout = (LinearLayout) findViewById(R.id.bonus_reward_linearlayout);
        redeem_place_layout = (LinearLayout) findViewById(R.id.redeem_place_layout);

        harga_linearlayout = (LinearLayout) findViewById(R.id.harga_linearlayout);
        jumlah_linearlayout = (LinearLayout) findViewById(R.id.jumlah_linearlayout);
        promo_linearlayout = (LinearLayout) findViewById(R.id.promo_linearlayout);
        datetime_linearlayout = (LinearLayout) findViewById(R.id.datetime_linearlayout);

        // These rows are hidden before any data arrives, and nothing later in this class makes
        // them visible again.
        promo_linearlayout.setVisibility(View.GONE);
        harga_linearlayout.setVisibility(View.GONE);
        jumlah_linearlayout.setVisibility(View.GONE);
        redeem_place_layout.setVisibility(View.GONE);




        payment_textview = (TextView) findViewById(R.id.payment_textview);
        total_textview = (TextView) findViewById(R.id.total_textview);
        balance_textview = (TextView) findViewById(R.id.balance_textview);
        reward_textview = (TextView) findViewById(R.id.reward_textview);
        bonus_reward_textview = (TextView) findViewById(R.id.bonus_reward_textview);
        status_textview = (TextView) findViewById(R.id.status_textview);
        datetime_tv = (TextView) findViewById(R.id.datetime_tv);
        datetime_textview = (TextView) findViewById(R.id.datetime_textview);

        pembayaran_tv = (TextView) findViewById(R.id.pembayaran_tv);
        metode_bayar_tv = (TextView) findViewById(R.id.metode_bayar_tv);
        total_pembayaran_tv = (TextView) findViewById(R.id.total_pembayaran_tv);
        saldo_tv = (TextView) findViewById(R.id.saldo_tv);
        penggunaan_reward_tv = (TextView) findViewById(R.id.penggunaan_reward_tv);
        bonus_reward_tv = (TextView) findViewById(R.id.bonus_reward_tv);
        valid_hingga_tv = (TextView) findViewById(R.id.valid_hingga_tv);
        merchant_branch_count_textview = (TextView) findViewById(R.id.merchant_branch_count_textview);
        lihat_semua_lokasi_tv = (TextView) findViewById(R.id.lihat_semua_lokasi_tv);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        extras = getIntent().getExtras();
        // The launching Intent must carry a "code" string. It is posted to the server and also
        // shown in code_textview after a successful load.
        transaction_code = extras.getString("code");

        pembayaran_tv.setText(Language.getLanguage(getString(R.string.Pembayaran)).toUpperCase());
        metode_bayar_tv.setText(Language.getLanguage(getString(R.string.Metode_Bayar)));
        total_pembayaran_tv.setText(Language.getLanguage(getString(R.string.Total_Pembayaran)));
        saldo_tv.setText(Language.getLanguage(getString(R.string.Saldo)));
        penggunaan_reward_tv.setText(Language.getLanguage(getString(R.string.Penggunaan_Reward)));
        bonus_reward_tv.setText(Language.getLanguage(getString(R.string.Bonus_Reward)));
        valid_hingga_tv.setText(Language.getLanguage(getString(R.string.Valid_Hingga)));
        merchant_branch_count_textview.setText(Language.getLanguage(getString(R.string.Deal_dapat_diredeem_di_lokasi_berikut)));
        lihat_semua_lokasi_tv.setText(Language.getLanguage(getString(R.string.Lihat_semua_lokasi)));


        // The toolbar shows the Loading label until a successful response replaces it with the
        // gift's gift_name.
        titleToolbar.setText(Language.getLanguage(getString(R.string.Loading)));
        // The Toolbar's own title is cleared so that only the text in titleToolbar appears.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        detail_progressbar.setVisibility(View.VISIBLE);

        // THREAD_POOL_EXECUTOR lets this load run in parallel rather than waiting behind other
        // AsyncTasks on the default serial executor.
        load_transaction_detail_task = new loadTransactionDetailAsyncTask();
        load_transaction_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The Up arrow enabled in onCreate acts the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * An inner, non-static class, so it reads and writes the activity's views and fields directly.
     * The String result is a fixed marker, and the real outcome travels through response_code and
     * response_string.
     */
    class loadTransactionDetailAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server = "";
        String auth_id = "";
        String action = "";
        String error_message;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        OkHttpClient client;
        JSONObject response_json;
        Response response;
        int response_code;
        String response_string;

        @Override
        protected String doInBackground(String... strings){
            url_api_server = "";
            auth_id = "";
            action = "GetTransactionRedeemGift";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection){
                // Uses the platform's default certificate and hostname verification
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            // The environment flag picks both the server path and auth_id together, so the two
            // always come from the same environment.
            if (ConfigApp.production_environment){
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            FormBody requestBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("code", transaction_code)
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(requestBody)
                    .build();

            try {
                // execute() is a blocking call, which is acceptable here because doInBackground
                // runs off the UI thread.
                response = client.newCall(request).execute();
                response_code = response.code();

                // The body is read whatever the status, so error responses are also logged when
                // the build is not in production.
                response_string = response.body().string();
                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            // The progress bar is hidden first, whatever the outcome, before the success path or
            // the error dialog.
            detail_progressbar.setVisibility(View.GONE);

            // Only a 200 response has its body parsed. Every other status, including 0 after a
            // network failure, goes to the retry dialog.
            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);

                    // err_code is compared as a string, and only "0" counts as success. Any other
                    // value shows err_message instead.
                    if (response_json.getString("err_code").equals("0")){
                        // The expected shape is data.transaction.deals, and only the first deal is
                        // read. A missing key or an empty deals array throws a JSONException,
                        // which the catch below only prints, leaving the Loading title and any
                        // unfilled views as they were.
                        JSONObject transaction_detail_json = response_json.getJSONObject("data").getJSONObject("transaction");
                        JSONArray deals_array = transaction_detail_json.getJSONArray("deals");
                        JSONObject deal_json = deals_array.getJSONObject(0);

                        // The date row is shown only for a non-null, non-empty string. Both JSON
                        // null and "" hide it.
                        if (!transaction_detail_json.isNull("date")){
                            if (transaction_detail_json.getString("date").isEmpty()){
                                datetime_linearlayout.setVisibility(View.GONE);
                            }else{
                                datetime_linearlayout.setVisibility(View.VISIBLE);
                                datetime_textview.setText(transaction_detail_json.getString("date"));
                            }
                        }else{
                            datetime_linearlayout.setVisibility(View.GONE);
                        }


                        // The code shown is the one from the Intent, not a value from the
                        // response.
                        code_textview.setText(Language.getLanguage(getString(R.string.Kode_transaksi)).toUpperCase() + " : " + transaction_code);
                        // Groups by thousands and keeps at most two decimals. For example, a
                        // total_point of "1234567.891" becomes "1,234,567.89 pts" and "1000"
                        // becomes "1,000 pts".
                        DecimalFormat df = new DecimalFormat("#,###,###,###.##");

                        payment_textview.setText(Language.getLanguage(getString(R.string.Poin)).toUpperCase());
                        main_toolbar.setTitle("");
                        titleToolbar.setText(deal_json.getString("gift_name"));

                        // An empty deal_otp hides the OTP line entirely instead of showing an
                        // empty label.
                        if (!deal_json.getString("deal_otp").equalsIgnoreCase("")){
                            otp_textview.setText(Language.getLanguage(getString(R.string.Kode_Otp))+ " : " + deal_json.getString("deal_otp"));

                        }else{
                            otp_textview.setVisibility(View.GONE);
                        }

                        total_textview.setText(df.format(Double.parseDouble(transaction_detail_json.getString("total_point"))) + " pts");

                        // Gift transactions are paid in points only, so the balance, reward and
                        // bonus rows are always hidden here.
                        balance_linearlayout.setVisibility(View.GONE);
                        reward_linearlayout.setVisibility(View.GONE);
                        bonus_reward_linearlayout.setVisibility(View.GONE);

                        deal_title_textview.setText(deal_json.getString("gift_name"));
                        // Glide loads the image from file_path asynchronously, so the rest of this
                        // method does not wait for it.
                        Glide.with(getBaseContext())
                                .load(deal_json.getString("file_path"))
                                .into(deal_imageview);

                        // Only expired, pending and approved are matched, ignoring case. Any other
                        // status leaves status_textview with whatever text and background the
                        // layout gave it.
                        if(deal_json.getString("redeem_status").equalsIgnoreCase("expired")){
                            status_textview.setText(Language.getLanguage(getString(R.string.Expired)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#c0392b"));
                        } else if(deal_json.getString("redeem_status").equalsIgnoreCase("pending")){
                            status_textview.setText(Language.getLanguage(getString(R.string.Belum_Terpakai)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#27ae60"));
                        } else if(deal_json.getString("redeem_status").equalsIgnoreCase("approved")){
                            status_textview.setText(Language.getLanguage(getString(R.string.Terpakai)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#c0392b"));
                        }

                        // exp_redeem must match "yyyy-MM-dd HH:mm:ss". It is re-rendered as "dd
                        // MMM yyyy", so only the date part is shown. A mismatch throws a
                        // ParseException, caught below, which leaves redeem_expired_textview unset
                        // while the views filled above keep their values.
                        exp_date = deal_json.getString("exp_redeem");
                        spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date newDate = spf.parse(exp_date);

                        // No locale is passed, so the month abbreviation follows the device's
                        // default locale.
                        spf= new SimpleDateFormat("dd MMM yyyy");
                        exp_date = spf.format(newDate);

                        exp_time = deal_json.getString("exp_redeem_time");
                        redeem_expired_textview.setText(exp_date);

                    } else {
                        // The server's err_message is shown for every non-zero err_code, before
                        // the special handling below.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // For err_code "2399", LoginActivity is opened, finishAffinity closes this
                        // task's activities, and helper.forceDeleteUserData clears the stored user
                        // data.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(TransactionDetailGiftActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // The message depends on the status: 500 and 404 get their own texts, and anything
                // else, including 0, gets the no-connection text. Each ends with the numeric code,
                // for example a 503 appends "(" + error_code label + " : 503)".
                error_message = "";
                if (response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) +". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : "+String.valueOf(response_code)+")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) +". ("+Language.getLanguage(getString(R.string.error_code))
                            +" : "+String.valueOf(response_code)+")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))
                            +" : "+String.valueOf(response_code)+")";
                }
                // Not cancelable, so the user must choose retry or close. Tapping outside the
                // dialog or pressing back does not dismiss it.
                builder = new android.support.v7.app.AlertDialog.Builder(TransactionDetailGiftActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                detail_progressbar.setVisibility(View.VISIBLE);
                                // A new task instance is created because an AsyncTask can execute
                                // only once. The field is replaced so that it tracks the new load.
                                load_transaction_detail_task = new loadTransactionDetailAsyncTask();
                                load_transaction_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with the negative button also closes this
                                // activity.
                                finish();
                            }
                        });
                // The dialog is shown only while the activity is not finishing, so no window is
                // attached to an activity that is going away.
                if(!TransactionDetailGiftActivity.this.isFinishing()){
                    builder.show();
                }
            }
        }
    }
}
