/*
 * Screen for redeeming a gift with loyalty points. onCreate reads the gift and its price from the
 * launching intent, fills the views and starts getMemberProfileAsyncTask to fetch the member's
 * point balance. The pay button compares that balance with the price and shows a confirmation
 * dialog, which opens SecurityCodeActivity; onActivityResult then takes the returned code and
 * starts paymentAsyncTask to post the redemption. Both tasks read and write activity fields
 * (balance, is_loading, selected_payment_type, security_code) on the UI thread in onPostExecute,
 * and an err_code of 2399 from either request clears stored user data and returns to
 * LoginActivity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.SecurityCodeActivity;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftPayActivity extends MSAppCompatActivity {
    /**
     * Filled from Helper.getUserData(); element 0 is sent as member_id by both requests.
     */
    String[] userdata;
    Helper helper;
    String session_id;
    paymentAsyncTask payment_task;
    getMemberProfileAsyncTask get_member_profile_task;
    AlertDialog.Builder builder;
    LinearLayout module_reward;
    ProgressBar gift_progressbar;
    ImageView gift_imageview;
    TextView gift_textview,point_textview,amount_textview,pilih_metode_pembayaran,titleToolbar;
    Spinner payment_option_spinner;
    Button pay_btn;
    Toolbar main_toolbar;
    DecimalFormat formatter;
    EditText reward_use_edittext;
    /**
     * True from the start of a profile request until its onPostExecute runs; the pay button
     * ignores taps while it is true.
     */
    Boolean is_loading;
    ArrayList<String> list_payment_option;

    /**
     * amount arrives as a String extra and is parsed with Double.parseDouble in onCreate and in
     * the click handler, so it must be numeric or a NumberFormatException is thrown; the payment
     * request sends it unparsed as point_use.
     */
    String gift_id,gift_name,gift_image,merchant_id,amount,reward_use,selected_payment_type,security_code;
    /**
     * balance stays null until a profile response with err_code "0" assigns it, and the click
     * handler depends on that null to refuse taps.
     */
    Double balance,reward;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_pay);

        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        // Groups thousands and keeps at most two decimals, so 1234567.5 formats as "1,234,567.5"
        // and 1500.0 as "1,500" (separators follow the default locale's symbols).
        formatter = new DecimalFormat("#,###,###,###.##");

        gift_imageview = (ImageView) findViewById(R.id.gift_imageview);
        gift_textview = (TextView) findViewById(R.id.gift_textview);
        point_textview = (TextView) findViewById(R.id.point_textview);
        amount_textview = (TextView) findViewById(R.id.amount_textview);
        pilih_metode_pembayaran = (TextView) findViewById(R.id.pilih_metode_pembayaran);
        payment_option_spinner = (Spinner) findViewById(R.id.payment_option_spinner);
        gift_progressbar = (ProgressBar) findViewById(R.id.gift_progressbar);
        pay_btn = (Button) findViewById(R.id.pay_btn);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        module_reward = (LinearLayout) findViewById(R.id.module_reward);
        reward_use_edittext = (EditText) findViewById(R.id.reward_use);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        // The launching intent must carry extras; getExtras() returns null otherwise and the
        // getString calls below throw.
        extras = getIntent().getExtras();
        gift_id = extras.getString("gift_id");
        gift_name = extras.getString("gift_name");
        gift_image = extras.getString("gift_image");
        merchant_id = extras.getString("merchant_id");

        pay_btn.setText(Language.getLanguage(Language.getLanguage(
                getString(R.string.Redeem))).toUpperCase());

        pilih_metode_pembayaran.setText(Language.getLanguage(getString(R.string.Pilih_metode_pembayaran)));

        amount = extras.getString("amount");

        // With amount "2500" the label ends in ": 2,500 pts".
        amount_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Pembayaran))+" : "+formatter.format(Double.parseDouble(amount))+" pts");

        titleToolbar.setText(gift_name);
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Glide is only asked to load when an image address was passed; otherwise the ImageView
        // keeps its layout default.
        if(gift_image != null && !gift_image.equalsIgnoreCase("")){
            Glide.with(getBaseContext()).load(gift_image).into(gift_imageview);
        }

        gift_textview.setText(gift_name);

        // The spinner offers a single entry at position 0, which the listener set after a
        // successful profile load maps to payment type "POIN".
        list_payment_option = new ArrayList<>();
        list_payment_option.add("Point");
        ArrayAdapter adapter =
                new ArrayAdapter(this, android.R.layout.simple_list_item_1, list_payment_option);
        payment_option_spinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The default payment type is set before the profile request so the click handler never
        // sees a null selected_payment_type.
        gift_progressbar.setVisibility(View.VISIBLE);
        selected_payment_type = "POIN";
        is_loading = true;
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the profile request is running or before a balance has
                // been loaded, so balance has been assigned before it is compared.
                if(!is_loading && balance != null){
                    // Only the "POIN" type has a handler; any other value makes the tap do
                    // nothing.
                    if(selected_payment_type.equalsIgnoreCase("POIN")){
                        // Equal values pass: with balance 2500.0 and amount "2500" the dialog
                        // opens, with balance 1000.0 the insufficient-points toast is shown
                        // instead.
                        if(balance < Double.parseDouble(amount)){
                            Toast.makeText(getBaseContext(),Language.getLanguage(getString(R.string.Jumlah_Point_tidak_mencukupi)),Toast.LENGTH_LONG).show();
                        }
                        else{
                            builder = new AlertDialog.Builder(GiftPayActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_penukaran_gift_ini)))
                                    .setCancelable(false)
                                    .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(getBaseContext(),SecurityCodeActivity.class);
                                            // Request code 1 is what onActivityResult checks to
                                            // recognise the security-code result.
                                            startActivityForResult(intent, 1);
                                        }
                                    })
                                    .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            // The dialog is skipped when the activity is already finishing, since
                            // it could not be attached to a window that is going away.
                            if(! isFinishing())
                                builder.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The toolbar's up arrow (enabled in onCreate) behaves like the back key.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For request 1, a cancelled security-code screen closes this screen as well; RESULT_OK must
     * come with an Intent holding "security_code", which is stored for paymentAsyncTask to send.
     * The pay button is disabled before the task starts so a second redemption cannot be submitted
     * while the first is in flight.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            if (resultCode == RESULT_OK) {
                security_code = data.getStringExtra("security_code");
                gift_progressbar.setVisibility(View.VISIBLE);
                pay_btn.setEnabled(false);
                payment_task = new paymentAsyncTask();
                payment_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Fetches the member profile to get the point balance. doInBackground performs the blocking
     * HTTP call and only stores the response code and body in fields; onPostExecute reads those
     * fields on the UI thread. The "Executed" return value is not used.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server = "";
        String auth_id = "";
        String action = "";
        OkHttpClient client;
        Response response;
        FormBody.Builder form_builder;
        int response_code;
        String response_string;
        JSONObject response_json;
        String error_message;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            action = "MemberGetProfile";

            // The URL is plain concatenation of scheme, configured base and action name with no
            // separator added, so the configured base must already end in whatever the path needs.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
                client = new OkHttpClient.Builder().build();
            }
            else{
                url_api_server = "http://";
                client = new OkHttpClient();
            }
            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

            form_builder = new FormBody.Builder();
            // Form fields are the session id, the helper's language and the member id from
            // userdata[0].
            form_builder.add("session_id",session_id);
            form_builder.add("lang",helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            FormBody form_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // When execute() throws an IOException, response_code keeps its default 0 and
            // response_string stays null, so onPostExecute falls into the non-200 branch and shows
            // the no-connection message with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body is read here on the background thread because reading it blocks on the
                // network and it can be consumed only once.
                response_string = response.body().string();

                // Raw responses are logged only outside the production environment.
                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            gift_progressbar.setVisibility(View.GONE);
            // Clearing is_loading here, before the response is checked, lets the pay button act
            // again even when the profile failed to load; the click handler then ignores taps
            // until balance is set by a successful response.
            is_loading = false;

            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject jsonObject = response_json.getJSONObject("data");
                        // A have_point other than "1" is treated as zero points, so any positive
                        // price then fails the balance check.
                        if(jsonObject.getString("have_point").equalsIgnoreCase("1")) {
                            balance = Double.parseDouble(jsonObject.getString("balance_point"));
                        }
                        else{
                            balance = 0.0;
                        }
                        if(reward == null) reward = 0.0;

                        gift_textview.setText(gift_name);
                        point_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Point_Anda))+" : "+formatter.format(balance)+" pts");

                        // The listener is attached only after balance has been assigned, so
                        // formatting it in onItemSelected never sees null.
                        payment_option_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if(position == 0){
                                    module_reward.setVisibility(View.GONE);
                                    selected_payment_type = "POIN";
                                    point_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Point_Anda))+" : "+formatter.format(balance)+" pts");
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                    else{
                        // A non-zero err_code shows the server's message and closes the screen.
                        // For 2399, finishAffinity also closes the activities beneath this one in
                        // the task, stored user data is deleted and the login screen is started.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        finish();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                                Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                                finishAffinity();
                                helper.forceDeleteUserData();
                                startActivity(intent);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key (err_code, data, have_point, balance_point)
                    // ends up here: a generic server-error toast, then the screen closes.
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else{
                // Codes 500 and 404 get their own messages; every other code, including 0 from a
                // failed call, gets the no-connection message. Each message ends with the numeric
                // code, e.g. "... (<error_code label> : 503)".
                error_message = "";
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code) + ")";
                }
                else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code) + ")";
                }
                else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code) + ")";
                }
                builder = new AlertDialog.Builder(GiftPayActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                gift_progressbar.setVisibility(View.VISIBLE);
                                is_loading = true;
                                // A fresh task object is created because an AsyncTask instance can
                                // be executed only once.
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling the retry dialog closes the screen, since no balance
                                // is available to pay with.
                                finish();
                            }
                        });
                if(! isFinishing())
                    builder.show();
            }
        }
    }

    /**
     * Posts the redemption and reports its outcome. Like the profile task, doInBackground only
     * stores the response code and body, and onPostExecute acts on them on the UI thread.
     */
    class paymentAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server = "";
        String auth_id = "";
        String action = "";
        OkHttpClient client;
        Response response;
        FormBody.Builder form_builder;
        int response_code;
        String response_string;
        JSONObject response_json;
        String error_message;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            action = "TransactionRedeemGift";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
                client = new OkHttpClient.Builder().build();
            }
            else{
                url_api_server = "http://";
                client = new OkHttpClient();
            }
            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id",session_id);
            form_builder.add("lang",helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("gift_id", gift_id);
            // security_code is the value stored by onActivityResult; it must be set before this
            // task runs, which onActivityResult ensures by assigning it first.
            form_builder.add("pin_code", security_code);
            form_builder.add("point_use", amount);
            form_builder.add("payment_type", selected_payment_type);

            FormBody form_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // A failed call leaves response_code at 0, which onPostExecute reports through the
            // no-connection dialog.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            gift_progressbar.setVisibility(View.GONE);

            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);
                    if(response_json.getString("err_code").equals("0")) {
                        // On success the payment code is read from data.transaction.code and shown
                        // in the toast; RESULT_OK is set before finish() so the activity that
                        // started this one receives it.
                        JSONObject jsonObject = response_json.getJSONObject("data").getJSONObject("transaction");
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Pembayaran_telah_berhasil_dilakukan_dengan_kode_pembayaran))+" "+jsonObject.getString("code"), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else{
                        // A server-side rejection re-enables the pay button so the member can try
                        // again from the confirmation step.
                        pay_btn.setEnabled(true);
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // For err_code 2399 the stored user data is deleted before the login
                        // screen starts, and finishAffinity closes the other activities in the
                        // task.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            helper.forceDeleteUserData();
                            Intent intent = new Intent(getBaseContext(),LoginActivity.class);
                            finishAffinity();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                // Same code-to-message mapping as the profile task; the code is appended to the
                // message.
                error_message = "";
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code) + ")";
                }
                else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code) + ")";
                }
                else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code) + ")";
                }
                builder = new AlertDialog.Builder(GiftPayActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            // Retrying re-sends the stored security_code and the same form fields;
                            // the pay button stays disabled while the retry runs.
                            public void onClick(DialogInterface dialog, int id) {
                                gift_progressbar.setVisibility(View.VISIBLE);
                                payment_task = new paymentAsyncTask();
                                payment_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling re-enables the pay button and keeps the screen open,
                                // unlike the profile task's cancel, which closes it.
                                pay_btn.setEnabled(true);
                                dialog.cancel();
                            }
                        });
                if(! isFinishing())
                    builder.show();
            }
        }
    }
}
