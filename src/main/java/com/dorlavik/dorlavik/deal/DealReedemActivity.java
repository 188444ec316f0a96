/*
 * Shows a deal's purchase summary built from intent extras, then submits the purchase once the
 * user has entered a PIN. onCreate reads the extras, fills the localized labels and amounts, and
 * picks which balance and reward rows to show from the payment type. Tapping the redeem layout
 * asks for confirmation, then opens SecurityCodeActivity with request code 1. onActivityResult
 * takes the returned code and starts the nested task, which posts to the TransactionQR endpoint on
 * a pool thread. The task reads the activity's session_id, userdata, security_code and
 * deal_id_qr_code, so these must be set before it runs.
 */
package com.dorlavik.dorlavik.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.MainActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.SecurityCodeActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DealReedemActivity extends MSAppCompatActivity {

    Helper helper;
    Toolbar main_toolbar;
    TextView titleToolbar, redeemLabel;
    ImageView redeemImageView;
    Bundle extras;
    AlertDialog.Builder builder;
    ProgressBar dealReedem_progressbar;
    /**
     * Filled with getDouble, which yields 0.0 when the key is absent, so a missing amount shows as
     * zero rather than failing.
     */
    Double reedemBalance,  total_payment;
    /**
     * security_code is assigned only in onActivityResult, just before the task starts, and is sent
     * as pin_code. exp_redeem is overwritten in onCreate with its reformatted display text.
     */
    String reedemName, mainToolbar, session_id, redeemImageString, deal_id_qr_code, exp_redeem, exp_redeem_time, security_code, paymentType, rewardUse, rewardBonus, qty, promo, price, date;
    TextView deal_title_textview, pembayaranLabelTextView, transcationCodeLabel, paymentTypeLabel, totalPaymentLabel, saldoLabel, penggunaanRewardLabel, bonusRewardLabel, valid_hingga_tv, datetime_tv;
    TextView payment_textview,total_textview, balance_textview, reward_textview, bonus_reward_textview,datetime_textview , jumlah_tv, jumlah_textview, promo_tv, promo_textview, harga_tv, harga_textview;
    LinearLayout datetime_linearlayout,balance_linearlayout, reward_linearlayout;
    TextView redeem_expired_textview;
    RelativeLayout redeemLayout;
    /**
     * Holds the most recent task. Retry creates a new instance because an AsyncTask can execute
     * only once.
     */
    getDealDetailAsyncTask getDealDetailAsyncTask;

    /**
     * Only element 0 is read; it is posted as member_id.
     */
    String[] userdata;
    DecimalFormat formatter;
    /**
     * The same field is reused, first to parse the expiry and then to format it.
     */
    SimpleDateFormat spf;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reedemdeal);

        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        extras = getIntent().getExtras();
        reedemName = extras.getString("redeem_name");
        redeemImageString = extras.getString("redeem_image");
        deal_id_qr_code = extras.getString("reedem_code");
        mainToolbar = extras.getString("reedem_toolbar");
        // reedemBalance and total_payment are the only amounts passed as doubles. promo and price
        // arrive as strings and are parsed further down.
        reedemBalance = extras.getDouble("redeem_balance");
        paymentType = extras.getString("payment_type");
        total_payment = extras.getDouble("total_payment");
        rewardUse = extras.getString("reward_use");
        rewardBonus = extras.getString("reward_get");
        exp_redeem = extras.getString("exp_redeem");
        exp_redeem_time = extras.getString("exp_redeem_time");
        qty = extras.getString("qty");
        promo = extras.getString("promo");
        price = extras.getString("price");
        date = extras.getString("date");

        dealReedem_progressbar = findViewById(R.id.merchant_progressbar);
        main_toolbar = findViewById(R.id.main_toolbar);
        redeemImageView = findViewById(R.id.merchant_imageview);
        redeemLayout = findViewById(R.id.reedem_layout);
        titleToolbar = findViewById(R.id.txt_toolbar);
        redeemLabel = findViewById(R.id.reedem_btn);

        deal_title_textview = findViewById(R.id.deal_title_textview);
        pembayaranLabelTextView = findViewById(R.id.pembayaran_tv);
        transcationCodeLabel = findViewById(R.id.code_textview);
        paymentTypeLabel = findViewById(R.id.metode_bayar_tv);
        totalPaymentLabel = findViewById(R.id.total_pembayaran_tv);
        saldoLabel = findViewById(R.id.saldo_tv);
        penggunaanRewardLabel = findViewById(R.id.penggunaan_reward_tv);
        bonusRewardLabel = findViewById(R.id.bonus_reward_tv);
        valid_hingga_tv = findViewById(R.id.valid_hingga_tv);
        datetime_tv = findViewById(R.id.datetime_tv);

        datetime_textview = findViewById(R.id.datetime_textview);
        balance_textview = findViewById(R.id.balance_textview);
        payment_textview = findViewById(R.id.payment_textview);
        total_textview = findViewById(R.id.total_textview);
        reward_textview = findViewById(R.id.reward_textview);
        bonus_reward_textview = findViewById(R.id.bonus_reward_textview);
        redeem_expired_textview = findViewById(R.id.redeem_expired_textview);

        reward_linearlayout = findViewById(R.id.reward_linearlayout);
        balance_linearlayout = findViewById(R.id.balance_linearlayout);
        datetime_linearlayout = findViewById(R.id.datetime_linearlayout);

        jumlah_tv = findViewById(R.id.jumlah_tv);
        jumlah_textview = findViewById(R.id.jumlah_textview);

        harga_tv = findViewById(R.id.harga_tv);
        harga_textview = findViewById(R.id.harga_textview);

        promo_tv = findViewById(R.id.promo_tv);
        promo_textview = findViewById(R.id.promo_textview);

        redeemLabel.setText(Language.getLanguage(getString(R.string.Reedem)));
        pembayaranLabelTextView.setText(Language.getLanguage(getString(R.string.Metode_Bayar)));
        // The transaction code shown here is the same "reedem_code" extra that the task later
        // posts as qr_code.
        transcationCodeLabel.setText(Language.getLanguage(getString(R.string.Kode_transaksi))+" : "+deal_id_qr_code);
        paymentTypeLabel.setText(Language.getLanguage(getString(R.string.Metode_Bayar)));
        totalPaymentLabel.setText(Language.getLanguage(getString(R.string.Total_Pembayaran)));
        saldoLabel.setText(Language.getLanguage(getString(R.string.Saldo)));
        penggunaanRewardLabel.setText(Language.getLanguage(getString(R.string.Penggunaan_Reward)));
        bonusRewardLabel.setText(Language.getLanguage(getString(R.string.Bonus_Reward)));
        valid_hingga_tv.setText(Language.getLanguage(getString(R.string.Valid_Hingga)));
        jumlah_tv.setText(Language.getLanguage(getString(R.string.jumlah)));
        promo_tv.setText(Language.getLanguage(getString(R.string.Promo)));
        harga_tv.setText(Language.getLanguage(getString(R.string.Harga)));
        datetime_tv.setText(Language.getLanguage(getString(R.string.Tanggal_dan_Waktu)));

        // Groups thousands with commas and keeps at most two fraction digits, with no trailing
        // zeros; for example, 1234567.5 becomes "1,234,567.5" and 50000.0 becomes "50,000".
        formatter = new DecimalFormat("#,###,###,###.##");
        titleToolbar.setText(mainToolbar);
        // The stock title is blanked because the custom titleToolbar TextView carries the caption
        // from the "reedem_toolbar" extra.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // Enables the up arrow, which onOptionsItemSelected maps to back navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The image loads only for a non-null, non-empty URL. Otherwise the ImageView keeps
        // whatever the layout gives it.
        if (redeemImageString != null) {
            if (!redeemImageString.equalsIgnoreCase("")) {
                Glide.with(this).load(redeemImageString).into(redeemImageView);
            }
        }
        deal_title_textview.setText(reedemName);
        // Matching ignores case. BALANCE shows only the balance row, REWARD only the reward row,
        // BOTH shows both, and any other value is shown in upper case with both rows hidden.
        // paymentType must not be null, since equalsIgnoreCase is called on it.
        if(paymentType.equalsIgnoreCase("BALANCE")){
            payment_textview.setText(Language.getLanguage(getString(R.string.Saldo)).toUpperCase());
            reward_linearlayout.setVisibility(View.GONE);
            balance_linearlayout.setVisibility(View.VISIBLE);

        }
        else if(paymentType.equalsIgnoreCase("REWARD")){
            payment_textview.setText(Language.getLanguage(getString(R.string.Reward)).toUpperCase());
            balance_linearlayout.setVisibility(View.GONE);
            reward_linearlayout.setVisibility(View.VISIBLE);

        }
        else if(paymentType.equalsIgnoreCase("BOTH")){
            payment_textview.setText(Language.getLanguage(getString(R.string.Saldo_Reward)).toUpperCase());
            balance_linearlayout.setVisibility(View.VISIBLE);
            reward_linearlayout.setVisibility(View.VISIBLE);
        }
        else{
            payment_textview.setText(paymentType.toUpperCase());
            balance_linearlayout.setVisibility(View.GONE);
            reward_linearlayout.setVisibility(View.GONE);
        }

        // Amounts are prefixed with helper.getCurrency() and a space; for example, a total of
        // 50000.0 shows as the currency text, then "50,000".
        total_textview.setText(helper.getCurrency() + " " + formatter.format(total_payment));
        balance_textview.setText(helper.getCurrency() + " " + formatter.format(reedemBalance));
        reward_textview.setText(rewardUse);
        bonus_reward_textview.setText(rewardBonus);
        jumlah_textview.setText(qty);
        // promo and price must hold numeric text, because Double.parseDouble throws on anything
        // else, including null.
        promo_textview.setText(helper.getCurrency()+" "+formatter.format(Double.parseDouble(promo)));
        harga_textview.setText(helper.getCurrency()+" "+formatter.format(Double.parseDouble(price)));

        // The date row appears only for a non-empty date and is hidden on any exception while it
        // is being set.
        try {
            if (date != null && !date.isEmpty()) {
                datetime_linearlayout.setVisibility(View.VISIBLE);
                datetime_textview.setText(date);
            }
            else{
                datetime_linearlayout.setVisibility(View.GONE);
            }
        }catch (Exception e){
            datetime_linearlayout.setVisibility(View.GONE);
        }

        // Converts the expiry from the "yyyy-MM-dd HH:mm:ss" form to "dd MMM yyyy", which drops
        // the time of day; the separate exp_redeem_time extra is appended instead. Month names
        // follow the device's default locale.
        if (exp_redeem != null && !exp_redeem.isEmpty()) {
            spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date newDate = null;
            try {
                newDate = spf.parse(exp_redeem);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            spf = new SimpleDateFormat("dd MMM yyyy");
            exp_redeem = spf.format(newDate);
            redeem_expired_textview.setText(exp_redeem + " " + exp_redeem_time);
        }
        // Starts the purchase flow: confirmation dialog, then the PIN screen, then the network
        // task via onActivityResult.
        redeemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on the first tap so repeated taps cannot queue several purchases.
                // onPostExecute enables it again when the server answers HTTP 200.
                redeemLayout.setEnabled(false);

                builder = new AlertDialog.Builder(DealReedemActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembelian_deal_ini)))
                        .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                // Request code 1 is the only one onActivityResult handles; the PIN
                                // screen must return RESULT_OK with a "security_code" extra.
                                startActivityForResult(intent, 1);
                            }


                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }


                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                redeemLayout.setEnabled(true);
                            }
                        });

                // The dialog is shown only while the activity is not finishing, because showing a
                // dialog on a finishing window can throw.
                if (!DealReedemActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the back button.
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Any result other than RESULT_OK for request 1 only enables the redeem layout again, so
        // the progress bar stays hidden.
        switch (requestCode) {
            case 1:
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    dealReedem_progressbar.setVisibility(View.VISIBLE);
                    security_code = returnedIntent.getStringExtra("security_code");
                    getDealDetailAsyncTask = new getDealDetailAsyncTask();
                    // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting
                    // behind other tasks on the default serial executor.
                    getDealDetailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    redeemLayout.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Performs the purchase call. doInBackground builds the request and stores the status code and
     * body in fields, and onPostExecute reads them on the UI thread. A single instance is never
     * run twice.
     */
    class getDealDetailAsyncTask extends AsyncTask<String, Void, String> {

        String[] pinner;

        OkHttpClient client;

        okhttp3.CertificatePinner.Builder certificate_pinner_builder;

        CertificatePinner certificate_pinner;

        String url_api_server, action, auth_id;
        FormBody formBody;
        Request request;
        Response response;
        /**
         * Stays 0 when the call throws an IOException, which sends onPostExecute to its final
         * branch and shows the no-connection message with code 0.
         */
        int response_code;
        String response_string, error_message;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... strings) {

            url_api_server = "";
            auth_id = "";
            action = "TransactionQR";

            //set url based on ConfigApp
            if(ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            // begin init okhttp builder
            if(ConfigApp.secure_connection) {
                // The secure branch builds its client from a builder with default settings.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            } else {
                client = new OkHttpClient();
            }
            // end init okhttp builder

            // set url and auth based on ConfigApp
            if (ConfigApp.production_environment) { // if production
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else { // if development
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

            // Five form fields: session, current language, member id from userdata[0], the entered
            // PIN, and the deal's QR code.
            formBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("member_id", userdata[0])
                    .add("pin_code", security_code)
                    .add("qr_code", deal_id_qr_code)
                    .build();

            request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            try {
                // execute() blocks until the response arrives, which is acceptable only because
                // this runs on a background thread.
                response = client.newCall(request).execute();

                response_code =  response.code();
                // string() reads the whole body into memory and closes it, so the body can be
                // consumed only once.
                response_string = response.body().string();

                //LOG PURPOSE
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // The progress bar is hidden on every outcome before the branches run.
            dealReedem_progressbar.setVisibility(View.GONE);
            if(response_code == 200) {
                try {
                    redeemLayout.setEnabled(true);
                    response_json = new JSONObject(response_string);
                    // An err_code of "0" means success, and any other value is shown to the user
                    // as the server's err_message. A missing key throws JSONException, which is
                    // only printed, so no message appears in that case.
                    if(response_json.getString("err_code").equalsIgnoreCase("0")) {
                        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity is brought
                        // forward and the activities above it are removed, this one included. The
                        // "is_authenticated" extra is passed as true.
                        Intent resultIntent = new Intent(DealReedemActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        resultIntent.putExtra("is_authenticated", true);
                        DealReedemActivity.this.startActivity(resultIntent);
                        // The success text comes straight from the string resource, without
                        // passing through Language.getLanguage as the other messages do.
                        Toast.makeText(DealReedemActivity.this, DealReedemActivity.this.getString(R.string.Status_Transaksi_Sucesss),Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DealReedemActivity.this,""+response_json.getString("err_message"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                error_message = "";
                // 500 gives the server-error text and 404 the page-not-found text. Every other
                // code gives the no-connection text, and that includes 0 from a failed call. Each
                // message ends with the localized error-code label and the number, for example "
                // (… : 503)".
                if(response_code==500) {
                    error_message = Language.getLanguage(DealReedemActivity.this.getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(DealReedemActivity.this.getString(R.string.error_code)) +" : "+String.valueOf(response_code)+")";
                } else if(response_code==404) {
                    error_message = Language.getLanguage(DealReedemActivity.this.getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(DealReedemActivity.this.getString(R.string.error_code)) +" : "+String.valueOf(response_code)+")";
                } else {
                    error_message = Language.getLanguage(DealReedemActivity.this.getString(R.string.tidak_ada_koneksi_internet))+". ("+ Language.getLanguage(DealReedemActivity.this.getString(R.string.error_code)) +" : "+String.valueOf(response_code)+")";
                }

                builder = new AlertDialog.Builder(DealReedemActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry reuses the stored security_code, so the PIN is not asked
                                // for again. A fresh task instance is needed because the finished
                                // one cannot be re-executed.
                                dealReedem_progressbar.setVisibility(View.VISIBLE);
                                getDealDetailAsyncTask = new getDealDetailAsyncTask();
                                getDealDetailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }


                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes this screen without any further request.
                                finish();
                            }


                        });

                if (!DealReedemActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
