/*
 * Lets a signed-in member pay a merchant or merchant branch from balance, reward or both. It loads
 * the member profile on start, checks the typed amount against what is available, asks for
 * confirmation and then a security code, and finally posts the payment. onCreate starts
 * getMemberProfileAsyncTask, whose success handler fills balance and reward and wires the
 * payment-type spinner. The pay button opens SecurityCodeActivity with request code 1, and
 * onActivityResult then starts paymentAsyncTask. The UI thread writes amount, reward_split,
 * selected_payment_type, note and security_code, and the background payment request reads them, so
 * they must all be set before that task starts.
 */
package com.dorlavik.dorlavik.merchant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.dorlavik.dorlavik.helper.DecimalDigitsInputFilter;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantPayActivity extends MSAppCompatActivity{

    Toolbar main_toolbar;
    Bundle extras;
    /**
     * Array from Helper.getUserData(); only index 0 is read here, and both requests send it as
     * member_id.
     */
    String[] userdata;
    /**
     * Session token sent as session_id in both the profile and the payment request.
     */
    String session_id;
    Helper helper;

    CircleImageView merchant_imageview;
    TextView merchant_textview;

    Button pay_btn;
    TextView pilih_metode_pembayaran;

    String merchant_id;
    String merchant_branch_id;
    String merchant_name;
    String merchant_branch_name;
    String merchant_image;

    /**
     * Filled from the SecurityCodeActivity result extra "security_code" and sent as pin_code; a
     * retry after a failed payment reuses it without asking again.
     */
    String security_code;
    /**
     * Raw text of amount_edittext, captured on the pay click and sent unchanged as nominal, so a
     * value such as "12.50" reaches the server as typed.
     */
    String amount;
    /**
     * Sent as reward_use. Spinner positions 0 and 1 reset it to "0", and the third option sets it
     * from reward_edittext on the pay click.
     */
    String reward_split = "0";
    /**
     * Null until the profile request succeeds. The pay listener compares against it only after
     * is_loading is false.
     */
    Double balance;
    /**
     * Taken from the profile response and forced to 0 when no value was found, so later
     * comparisons and formatting get a number.
     */
    Double reward;
    /**
     * Holds "BALANCE", "REWARD" or "BOTH". It starts as "BALANCE", is changed only by the spinner
     * listener, and is sent as payment_type.
     */
    String selected_payment_type;
    String note;

    /**
     * Groups thousands with commas and shows at most two decimals, e.g. 1234567.5 is shown as
     * "1,234,567.5" and 50000.0 as "50,000".
     */
    DecimalFormat formatter;
    ProgressBar merchant_progressbar;

    /**
     * Check Is Loading Value
     */
    Boolean is_loading;

    /**
     * Alert Dialog
     */
    AlertDialog.Builder builder;

    /**
     * View Pay Layout
     */
    TextInputLayout amount_pembayaran_inputlayout;
    /**
     * Shows the balance line for spinner positions 0 and 2, and the reward line for position 1.
     */
    TextView balance_textview;
    EditText amount_edittext;

    /**
     * Visible only while the third spinner option is selected, together with reward_layout.
     */
    LinearLayout list_reward_layout;
    TextInputLayout reward_layout;
    TextView rewardTextView;
    EditText reward_edittext;
    Spinner payment_option_spinner;
    EditText noteEditText;
    TextView noteLabelTextView;

    /**
     * Spinner Payment Option
     */
    ArrayList<String> list_payment_option;

    /**
     * Toolbar View
     */
    TextView titleToolbar;

    /**
     * ASYNCTASK
     */
    paymentAsyncTask payment_task;
    /**
     * Also recreated by the retry button of the profile error dialog.
     */
    getMemberProfileAsyncTask get_member_profile_task;

    /**
     * Binds views, reads merchant data from the launching intent, builds the spinner and starts
     * the profile load before the pay button can do anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_pay);

        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        formatter = new DecimalFormat("#,###,###,###.##");

        merchant_imageview = (CircleImageView) findViewById(R.id.merchant_imageview);
        merchant_textview = (TextView) findViewById(R.id.merchant_textview);

        amount_pembayaran_inputlayout = (TextInputLayout) findViewById(R.id.amount_pembayaran_inputlayout);
        balance_textview = (TextView) findViewById(R.id.balance_textview);
        pilih_metode_pembayaran = (TextView) findViewById(R.id.pilih_metode_pembayaran);
        amount_edittext = (EditText) findViewById(R.id.amount_edittext);
        reward_layout = (TextInputLayout) findViewById(R.id.reward_layout);
        reward_edittext = (EditText) findViewById(R.id.reward_edittext);
        payment_option_spinner = (Spinner) findViewById(R.id.payment_option_spinner);

        merchant_progressbar = (ProgressBar) findViewById(R.id.merchant_progressbar);

        pay_btn = (Button) findViewById(R.id.pay_btn);

        noteLabelTextView = (TextView) findViewById(R.id.txtNoteMerchant);
        noteEditText = (EditText) findViewById(R.id.edtNote);

        list_reward_layout = (LinearLayout) findViewById(R.id.list_reward_layout);
        rewardTextView = (TextView) findViewById(R.id.reward_textview);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        /**
         * Get Intent
         */
        extras = getIntent().getExtras();
        // The launching intent must carry extras; merchant_branch_id and merchant_image may be
        // absent, which changes the shown name and the payment form.
        merchant_id = extras.getString("merchant_id");
        merchant_branch_id = extras.getString("merchant_branch_id");
        merchant_name = extras.getString("merchant_name");
        merchant_branch_name = extras.getString("merchant_branch_name");
        merchant_image = extras.getString("merchant_image");

        // ADD TOOLBAR
        titleToolbar.setText(extras.getString("merchant_name"));
        // The toolbar's own title is blanked because titleToolbar, a separate TextView, already
        // shows the merchant name.
        main_toolbar.setTitle("");
        pay_btn.setText(Language.getLanguage(getString(R.string.Bayar)).toUpperCase());
        // Both the amount and the reward inputs get the same DecimalDigitsInputFilter with
        // argument 2.
        amount_edittext.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(2)});
        reward_edittext.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(2)});
        amount_pembayaran_inputlayout.setHint(Language.getLanguage(getString(R.string.Jumlah_Pembayaran)));
        reward_layout.setHint(Language.getLanguage(getString(R.string.Jumlah_reward)));
        pilih_metode_pembayaran.setText(Language.getLanguage(getString(R.string.Pilih_metode_pembayaran)));
        noteLabelTextView.setText(Language.getLanguage(getString(R.string.note)));

        // The toolbar must be installed first, or getSupportActionBar() on the next lines has no
        // action bar to configure the up arrow on.
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // An image is loaded only for a non-null, non-empty URL; otherwise the view keeps its
        // layout default.
        if(merchant_image != null && !merchant_image.equalsIgnoreCase("")){
            Glide.with(getBaseContext()).load(merchant_image).into(merchant_imageview);
        }
        // A branch id switches the shown name to the branch name; the same null test decides
        // whether merchant_branch_id goes into the payment form.
        if(merchant_branch_id != null){
            merchant_textview.setText(merchant_branch_name);
        } else {
            merchant_textview.setText(merchant_name);
        }

        // Order matters: the spinner listener maps position 0 to BALANCE, 1 to REWARD and 2 to
        // BOTH.
        list_payment_option = new ArrayList<String>();
        list_payment_option.add(Language.getLanguage(getString(R.string.Saldo)));
        list_payment_option.add(Language.getLanguage(getString(R.string.Reward)));
        list_payment_option.add(Language.getLanguage(getString(R.string.Saldo_Reward)));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_payment_option);
        payment_option_spinner.setAdapter(dataAdapter);
        dataAdapter.notifyDataSetChanged();

        merchant_progressbar.setVisibility(View.VISIBLE);

        // Set before the task starts, so pay clicks are ignored until onPostExecute clears
        // is_loading.
        selected_payment_type = "BALANCE";
        is_loading = true;
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        pay_btn.setOnClickListener(new View.OnClickListener() {
            // Validates per payment type and, when the amount fits, shows a confirmation whose
            // positive button opens SecurityCodeActivity. Nothing is sent from here.
            @Override
            public void onClick(View v) {
                if(!is_loading){
                    // Read now, and again after the security code returns, so the value actually
                    // sent is the one present at that later point.
                    note = noteEditText.getText().toString();
                    // BALANCE checks run in order: empty text, a zero amount, then the amount
                    // compared with balance. With balance 50000, "60000" gets an error and "45000"
                    // gets the confirmation dialog.
                    if(selected_payment_type.equalsIgnoreCase("BALANCE"))
                    {
                        amount = amount_edittext.getText().toString();
                        if(amount.equalsIgnoreCase("")){
                            amount_edittext.setError(Language.getLanguage(getString(R.string.Nominal_pembayaran_harus_diisi)));
                        } else {
                            // A zero amount, however it is written, is caught here; anything else
                            // goes on to the numeric comparison.
                            if(Double.parseDouble(amount) == 0){
                                amount_edittext.setError(Language.getLanguage(getString(R.string.Nominal_pembayaran_harus_lebih_besar_dari_nol)));
                            } else {
                                if(balance < Double.parseDouble(amount)){
                                    amount_edittext.setError(Language.getLanguage(getString(R.string.Maaf_saldo_tidak_mencukupi)));
                                } else {
                                    // The dialog cannot be dismissed by touching outside it, so
                                    // the user must pick yes or no. Yes starts request code 1,
                                    // which onActivityResult handles.
                                    builder = new AlertDialog.Builder(MerchantPayActivity.this)
                                            .setTitle(R.string.app_name)
                                            .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembayaran_di_merchant_ini)))
                                            .setCancelable(false)
                                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                                    startActivityForResult(i, 1);

                                                }
                                            })
                                            .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    // Showing a dialog on an activity that is finishing would fail
                                    // with a bad window token, so the dialog is skipped then.
                                    if(!isFinishing()){
                                        builder.show();
                                    }
                                }
                            }
                        }
                    }
                    else if(selected_payment_type.equalsIgnoreCase("REWARD")) {
                        // Same steps as the BALANCE branch, but the amount is compared with reward
                        // and the reward error text is used.
                        amount = amount_edittext.getText().toString();
                        if(amount.equalsIgnoreCase("")){
                            amount_edittext.setError(Language.getLanguage(getString(R.string.Nominal_pembayaran_harus_diisi)));
                        } else {
                            if(Double.parseDouble(amount) == 0){
                                amount_edittext.setError(Language.getLanguage(getString(R.string.Nominal_pembayaran_harus_lebih_besar_dari_nol)));
                            } else {
                                if(reward < Double.parseDouble(amount)){
                                    amount_edittext.setError(Language.getLanguage(getString(R.string.Maaf_reward_tidak_mencukupi)));
                                } else {
                                    // Identical confirmation flow to the BALANCE branch; both lead
                                    // to the same request code 1.
                                    builder = new AlertDialog.Builder(MerchantPayActivity.this)
                                            .setTitle(R.string.app_name)
                                            .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembayaran_di_merchant_ini)))
                                            .setCancelable(false)
                                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                                    startActivityForResult(i, 1);

                                                }
                                            })
                                            .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    if(!isFinishing()){
                                        builder.show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Third option: both fields must be non-empty, then only the sum of reward
                        // and balance is tested. With balance 30000 and reward 5000, an amount of
                        // "34000" passes because 35000 is not less than 34000.
                        reward_split = reward_edittext.getText().toString();
                        amount = amount_edittext.getText().toString();
                        if(amount.equalsIgnoreCase("")){
                            amount_edittext.setError(Language.getLanguage(getString(R.string.Nominal_pembayaran_harus_diisi)));
                        } else {
                            if(reward_split.equalsIgnoreCase("")){
                                reward_edittext.setError(Language.getLanguage(getString(R.string.Jumlah_Reward_Harus_Diisi)));
                            } else {
                                if((reward + balance) < Double.parseDouble(amount)){
                                    amount_edittext.setError(Language.getLanguage(getString(R.string.Maaf_saldo_reward_tidak_mencukupi)));
                                } else {
                                    // Clears any error left on the amount field by an earlier
                                    // failed attempt before confirming.
                                    amount_edittext.setError(null);
                                    builder = new AlertDialog.Builder(MerchantPayActivity.this)
                                            .setTitle(R.string.app_name)
                                            .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembayaran_di_merchant_ini)))
                                            .setCancelable(false)
                                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                                    startActivityForResult(i, 1);

                                                }
                                            })
                                            .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    if(!isFinishing()){
                                        builder.show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 1:

                if(resultCode == Activity.RESULT_CANCELED){
                    finish();
                } else {
                    switch (resultCode) {
                        case Activity.RESULT_OK:

                            // With RESULT_OK the returned intent must be non-null and carry
                            // "security_code", which the payment task sends as pin_code.
                            security_code = data.getStringExtra("security_code");
                            merchant_progressbar.setVisibility(View.VISIBLE);
                            note = noteEditText.getText().toString();
                            // Disabling the pay button and note field blocks a second submission
                            // while the request runs. They are re-enabled on a server error or
                            // when the retry dialog is cancelled.
                            pay_btn.setEnabled(false);
                            noteEditText.setEnabled(false);

                            payment_task = new paymentAsyncTask();
                            payment_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            break;
                    }
                }

                break;
        }
    }

    /**
     * Posts session, language and member id to the MemberGetProfile action. onPostExecute then
     * stores balance and reward, installs the spinner listener, or shows an error and offers a
     * retry.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String>{

        String url_api_server = "";
        String auth_id = "";
        String action = "";
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        OkHttpClient client;

        FormBody.Builder form_builder;

        JSONObject response_json;
        Response response;

        /**
         * Stays 0 when the call throws, which sends onPostExecute to its generic error dialog
         * showing code 0.
         */
        int response_code;
        String response_string;

        String error_message;

        @Override
        protected String doInBackground(String... params) {

            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            // ConfigApp.secure_connection picks the URL scheme here and the client setup just
            // below.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                // Default certificate and hostname checks apply
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();

            } else {

                client = new OkHttpClient();

            }

            if(ConfigApp.production_environment)
            {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else
            {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // Form-encoded POST body; helper.getLanguage() is sent as lang so server messages
            // match the app language.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {

                // Blocking call on the background thread. An IOException is only printed, leaving
                // response_code at 0 and response_string null.
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body can be read only once, so it is kept as a string for parsing in
                // onPostExecute.
                response_string = response.body().string();

                // Raw responses are logged only outside production.
                if(!ConfigApp.production_environment){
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

            is_loading = false;
            merchant_progressbar.setVisibility(View.GONE);

            if(response_code == 200){

                try {

                    response_json = new JSONObject(response_string);
                    // err_code "0" means success; any other code shows err_message and leaves the
                    // screen.
                    if(response_json.getString("err_code").equals("0")){
                        // Set Balance
                        JSONObject data_json = response_json.getJSONObject("data");
                        // Balance arrives as a string and is parsed; a non-numeric value throws
                        // NumberFormatException, which the JSONException handler below does not
                        // catch.
                        balance = Double.parseDouble(data_json.getString("balance"));
                        // Get Reward
                        if(helper.getTypeMerchant().equalsIgnoreCase("CLM")){
                            JSONArray reward_json_array = data_json.getJSONArray("reward");
                            if(reward_json_array.length() > 0){
                                for (int i = 0; i < reward_json_array.length(); i++) {
                                    JSONObject reward_json = reward_json_array.getJSONObject(i);
                                    if(reward_json.getString("merchant_id").equalsIgnoreCase(merchant_id)){
                                        reward = reward_json.getDouble("balance_reward");
                                    }
                                }
                            }
                        }else{
                            // Other merchant types read a single numeric "reward" field from data.
                            reward = data_json.getDouble("reward");
                        }
                        // Covers the CLM case with no matching entry, so reward becomes 0 rather
                        // than null.
                        if(reward == null){
                            reward = 0D;
                        }

                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " +formatter.format(balance));

                        // Installed only after a successful load, so the spinner cannot change
                        // selected_payment_type before balance and reward exist.
                        payment_option_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                // Positions follow the list built in onCreate: 0 balance only, 1
                                // reward only, 2 both.
                                if(position == 0)
                                {
                                    selected_payment_type = "BALANCE";
                                    balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " +formatter.format(balance));
                                    reward_layout.setVisibility(View.GONE);
                                    list_reward_layout.setVisibility(View.GONE);
                                    // Resetting to "0" stops a reward amount typed under the third
                                    // option from being sent with a balance-only payment.
                                    reward_split = "0";
                                }
                                else if(position == 1)
                                {
                                    // Same reset for reward-only payments; the full amount is
                                    // checked against reward instead.
                                    reward_split = "0";
                                    selected_payment_type = "REWARD";
                                    balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda)) + " "  +formatter.format(reward));
                                    reward_layout.setVisibility(View.GONE);
                                    list_reward_layout.setVisibility(View.GONE);
                                }
                                else
                                {
                                    // Shows both totals and the reward input; the pay listener
                                    // then reads reward_split from that input.
                                    selected_payment_type = "BOTH";
                                    list_reward_layout.setVisibility(View.VISIBLE);
                                    balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " + formatter.format(balance));
                                    rewardTextView.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda)) + " : " + formatter.format(reward));
                                    reward_layout.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                    } else {

                        // Failure path: the error text comes from the server. err_code "2399"
                        // finishes every activity in the task, deletes stored user data and opens
                        // LoginActivity; any other code closes this screen.
                        noteEditText.setEnabled(true);
                        pay_btn.setEnabled(true);
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            // The task's activities are finished before the login screen is
                            // started, so back cannot return to this flow.
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(i);
                        } else {
                            finish();
                        }

                    }

                } catch (JSONException e) {
                    // A malformed body is printed and the screen closes, since balance may not
                    // have been loaded.
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                    finish();
                }

            } else {
                // Non-200 codes pick a message: 500 and 404 have their own texts, and anything
                // else, including 0 from a failed call, uses tidak_ada_koneksi_internet. Each ends
                // with the code, e.g. ". (… : 0)".
                error_message = "";

                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if(response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry sets is_loading again and runs a fresh task, because an AsyncTask instance
                // can execute only once; cancel closes the screen.
                builder = new AlertDialog.Builder(MerchantPayActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                merchant_progressbar.setVisibility(View.VISIBLE);
                                is_loading = true;
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }

        }
    }

    /**
     * Posts the payment to the TransactionQR action using the fields collected on the UI thread.
     * On success it shows the transaction code and closes; on failure it re-enables the form or
     * offers a retry.
     */
    class paymentAsyncTask extends AsyncTask<String, Void, String>{

        String url_api_server = "";
        String auth_id = "";
        String action = "";
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        OkHttpClient client;

        FormBody.Builder form_builder;

        JSONObject response_json;
        Response response;

        /**
         * As in the profile task, 0 here means the call threw and no response arrived.
         */
        int response_code;
        String response_string;

        String error_message;

        @Override
        protected String doInBackground(String... params) {

            url_api_server = "";
            auth_id = "";
            action = "TransactionQR";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                // Default certificate and hostname checks apply
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();

            } else {

                client = new OkHttpClient();

            }

            if(ConfigApp.production_environment)
            {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else
            {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            // Sent only when the launching intent supplied a branch id, matching the name shown in
            // onCreate.
            form_builder.add("merchant_id", merchant_id);
            if(merchant_branch_id != null){
                form_builder.add("merchant_branch_id", merchant_branch_id);
            }
            // pin_code, nominal, reward_use, payment_type and note come from fields set before the
            // task started; with the balance or reward option reward_use is "0".
            form_builder.add("pin_code", security_code);
            form_builder.add("nominal", amount);
            form_builder.add("reward_use", reward_split);
            form_builder.add("payment_type", selected_payment_type);
            form_builder.add("note", note);
            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {

                // Blocking call; an IOException leaves response_code at 0, which leads to the
                // retry dialog.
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

            merchant_progressbar.setVisibility(View.GONE);

            if(response_code == 200){

                try {

                    response_json = new JSONObject(response_string);
                    // Success requires data.transaction.code; the code is appended to the
                    // confirmation toast before this screen closes.
                    if(response_json.getString("err_code").equals("0")){

                        JSONObject data_json = response_json.getJSONObject("data");
                        JSONObject transaction_json = data_json.getJSONObject("transaction");
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Pembayaran_telah_berhasil_dilakukan_dengan_kode_pembayaran)) + " " + transaction_json.getString("code"), Toast.LENGTH_LONG).show();
                        finish();

                    } else {

                        // A server-side refusal re-enables the form so the user can correct and
                        // resubmit. Only err_code "2399" leaves the screen, by forcing the login
                        // flow; other codes keep the user here.
                        noteEditText.setEnabled(true);
                        pay_btn.setEnabled(true);
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(i);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    noteEditText.setEnabled(true);
                    pay_btn.setEnabled(true);
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }

            } else {
                // Same status-to-message mapping as the profile task, including code 0 for a
                // request that never completed.
                error_message = "";

                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if(response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry sends a new task with the same stored amount, type, note and security
                // code, without a new confirmation or code entry. The form stays disabled until
                // the result or until cancel is chosen.
                builder = new AlertDialog.Builder(MerchantPayActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.coba_lagi), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                merchant_progressbar.setVisibility(View.VISIBLE);
                                payment_task = new paymentAsyncTask();
                                payment_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(getString(R.string.batal), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel gives control back to the user by re-enabling the inputs
                                // that onActivityResult disabled.
                                noteEditText.setEnabled(true);
                                pay_btn.setEnabled(true);
                                dialog.cancel();
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }

        }
    }

}
