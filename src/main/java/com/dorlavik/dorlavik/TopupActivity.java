/*
 * Lets a signed-in member request a balance top-up, either by bank transfer to one of the banks
 * fetched from the server or by online payment. onCreate checks for user data, wires the views and
 * starts loadListBankAsyncTask, whose result fills four parallel bank lists and the spinner. The
 * continue button then checks the amount and runs checkTopupRequestAsyncTask, which posts the
 * request and, on success, opens TopupDetailActivity with request code 1. When that screen returns
 * RESULT_OK with page confirm_topup, onActivityResult stores a history tab index and closes this
 * screen with its own result. Both tasks read shared activity fields (session_id, amount,
 * selected_id_bank, is_online_payment) and build the server URL the same way.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.DecimalDigitsInputFilter;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupActivity extends MSAppCompatActivity {

    /**
     * Holds the latest bank-list task; the retry button replaces it with a new instance, because
     * an AsyncTask can be executed only once.
     */
    loadListBankAsyncTask load_list_bank_task;

    /**
     * Parallel lists filled together from the server's bank array, so index i in each describes
     * the same bank and a spinner position maps straight into list_bank_id. They stay null until a
     * load succeeds, which the continue button checks.
     */
    ArrayList<String> list_bank_id;
    ArrayList<String> list_bank_name;
    ArrayList<String> list_bank_account;
    ArrayList<String> list_bank_account_holder;

    String topup_code;
    /**
     * Display forms of the request's created timestamp, set by checkTopupRequestAsyncTask just
     * before the detail screen opens.
     */
    String topup_date;
    String topup_time;

    EditText amount_edittext;
    Spinner listbank_spinner;
    Toolbar main_toolbar;

    TextView titleToolbar;
    TextView topup_textview;
    TextInputLayout amount_edittext_input;

    ProgressBar topup_progressbar;

    Button continue_btn;

    AlertDialog.Builder builder;

    /**
     * Bank id chosen in the spinner, parsed from list_bank_id; it stays 0 until onItemSelected
     * runs, and is sent as bank_id and passed on as org_bank_id.
     */
    int selected_id_bank;

    Helper helper;

    String[] userdata;

    /**
     * session_id is read once in onCreate; amount is set by the click handler before the request
     * task starts and is then read on the worker thread.
     */
    String session_id;
    String amount;

    checkTopupRequestAsyncTask check_topup_request_task;

    LinearLayout bank_layout, payment_type_layout;

    RadioButton bank_radiobutton, midtrans_radiobutton;

    SharedPreferences shared_preferences;
    /**
     * One field reused for three patterns in turn; SimpleDateFormat uses the default locale, so
     * the month abbreviation follows the device language.
     */
    SimpleDateFormat spf;
    SQLiteDatabase db;
    DataBaseHelper dbHelper;

    TextView banktujuantv, tipe_pembayaran_label;

    private boolean isDone=true;
    /**
     * Payment choice kept as a pair: bank_transfer goes with 0, midtrans with 1. Both are
     * overwritten from the radio buttons on every click, so these initial values only decide which
     * radio starts checked.
     */
    String payment_type="bank_transfer";
    String is_online_payment="0";
    String amount_confirm;
    String id_topup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);
        helper = new Helper(getApplicationContext());
        dbHelper = new DataBaseHelper(getApplicationContext());
        session_id = helper.getSessionId();
        // userdata[0] is later sent as member_id with every top-up request.
        userdata = helper.getUserData();
        // Without user data, the login screen is started with CLEAR_TOP and this screen closes
        // without running the rest of onCreate.
        if(userdata==null){
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Akun_anda_telah_dinonaktifkan_Silahkan_kontak_support_untuk_bisa_menggunakan_akun_anda_kembali)), Toast.LENGTH_SHORT).show();
            startActivity(intent);
            finish();
            return;
        }

        continue_btn = (Button) findViewById(R.id.continue_btn);
        amount_edittext = (EditText) findViewById(R.id.amount_edittext);
        listbank_spinner = (Spinner) findViewById(R.id.listbank_spinner);
        topup_textview = (TextView) findViewById(R.id.topup_textview);
        topup_progressbar = (ProgressBar) findViewById(R.id.topup_progressbar);

        bank_layout = (LinearLayout) findViewById(R.id.bank_layout);
        payment_type_layout = (LinearLayout) findViewById(R.id.payment_type_layout);

        bank_radiobutton = (RadioButton) findViewById(R.id.bank_radiobutton);
        midtrans_radiobutton = (RadioButton) findViewById(R.id.midtrans_radiobutton);

        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        // Bank loading starts before the labels are set; its result arrives later on the UI
        // thread, so nothing below waits for it.
        load_list_bank_task = new loadListBankAsyncTask();
        load_list_bank_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        banktujuantv = (TextView) findViewById(R.id.banktujuantv);
        tipe_pembayaran_label = (TextView) findViewById(R.id.tipe_pembayaran_label);
        amount_edittext_input = (TextInputLayout) findViewById(R.id.amount_edittext_input);

        continue_btn.setText(Language.getLanguage(getString(R.string.lanjutkan)).toUpperCase());
        banktujuantv.setText(Language.getLanguage(getString(R.string.Bank_Tujuan)));
        tipe_pembayaran_label.setText(Language.getLanguage(getString(R.string.Pilih_metode_pembayaran)));
        bank_radiobutton.setText(Language.getLanguage(getString(R.string.Transfer)));
        midtrans_radiobutton.setText(Language.getLanguage(getString(R.string.Online_payment)));
        amount_edittext_input.setHint(Language.getLanguage(getString(R.string.Jumlah_Top_Up)));
        // setFilters replaces any filters declared in the layout with a single
        // DecimalDigitsInputFilter built with 2.
        amount_edittext.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(2)});
        // Html.fromHtml lets this translated string carry markup.
        topup_textview.setText(Html.fromHtml(Language.getLanguage(getString(R.string.Silakan_memilih_salah_satu_bank_yang_tersedia_dibawah_ini_untuk_melakukan_topup))));

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar.setText(Language.getLanguage(getString(R.string.Top_Up)));
        // Empty toolbar title so only titleToolbar's text shows; the up arrow is handled in
        // onOptionsItemSelected.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // payment_type still holds its initial bank_transfer here, so the bank radio always starts
        // checked.
        if(payment_type.equalsIgnoreCase("bank_transfer")){
            bank_radiobutton.setChecked(true);
            midtrans_radiobutton.setChecked(false);
        } else {
            bank_radiobutton.setChecked(false);
            midtrans_radiobutton.setChecked(true);
        }

        // The payment-type row and both radio listeners are set only when
        // helper.isHaveOnlinePayment() returns true; otherwise the bank radio stays checked and
        // every click takes the transfer path.
        if(helper.isHaveOnlinePayment()) {
            payment_type_layout.setVisibility(View.VISIBLE);
            // The two listeners mirror each other: checking the bank radio shows bank_layout,
            // checking the online radio hides it.
            bank_radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        bank_layout.setVisibility(View.VISIBLE);
                    } else {
                        bank_layout.setVisibility(View.GONE);
                    }
                }
            });

            midtrans_radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        bank_layout.setVisibility(View.GONE);
                    } else {
                        bank_layout.setVisibility(View.VISIBLE);
                    }

                }
            });

        }

        continue_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                // The choice is read from the radios at click time, so the payment pair is right
                // even when no listeners were attached.
                if (bank_radiobutton.isChecked()) {
                    payment_type = "bank_transfer";
                    is_online_payment = "0";
                } else {
                    payment_type = "midtrans";
                    is_online_payment = "1";
                }

                // While list_bank_id is null (load pending or failed) nothing is sent for either
                // payment type, but the toast appears only for transfer; an empty loaded list
                // blocks transfer only, and online payment goes on.
                if(list_bank_id == null || (list_bank_id.size() == 0 && payment_type.equalsIgnoreCase("bank_transfer"))){
                    if(is_online_payment.equalsIgnoreCase("0")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage( getString(R.string.Maaf_anda_belum_memilih_Bank)), Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    // Only blank or whitespace input is rejected; the text is stored and sent as
                    // typed, without trimming.
                    amount = amount_edittext.getText().toString();
                    if(amount.trim().equalsIgnoreCase("")){
                        amount_edittext.setError(Language.getLanguage( getString(R.string.Kolom_jumlah_top_up_harus_diisi)));
                    }
                    else {
                        // amount is assigned before execute so the worker sends the current value;
                        // the progress bar stays visible and the button disabled until the task's
                        // onPostExecute.
                        topup_progressbar.setVisibility(View.VISIBLE);
                        check_topup_request_task = new checkTopupRequestAsyncTask();
                        check_topup_request_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        continue_btn.setEnabled(false);
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves like the back key; other items go to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one used to open TopupDetailActivity; any other result code
        // or page value leaves this screen open.
        if(requestCode == 1){
            if (resultCode == Activity.RESULT_OK) {
                if(data.getStringExtra("page").equalsIgnoreCase("confirm_topup")) {
                    // Stores set_index 2 under history_fragment_view_index for the history screen
                    // to read; commit writes synchronously, so the value is saved before finish
                    // runs.
                    shared_preferences = getSharedPreferences("history_fragment_view_index", 0);
                    SharedPreferences.Editor editor_history_fragment_spref = shared_preferences.edit();
                    editor_history_fragment_spref.putString("set_index", "2");
                    editor_history_fragment_spref.commit();
                    editor_history_fragment_spref.apply();

                    // Hands page history_topup back to the caller with RESULT_OK, then closes this
                    // screen.
                    Intent returnIntentTopUp = new Intent();
                    returnIntentTopUp.putExtra("page", "history_topup");
                    setResult(Activity.RESULT_OK, returnIntentTopUp);
                    finish();

                }
            }
        }
    }

    /**
     * Fetches the available banks with the session id and language and fills the bank lists and
     * spinner; started from onCreate and again from the retry button of its own error dialog.
     */
    class loadListBankAsyncTask extends AsyncTask<String, Void, String> {

        JSONObject response_json;
        /**
         * Stays 0 when the request throws, which onPostExecute then reports as a failed
         * connection.
         */
        int response_code;
        String error_message;
        String url_api_server = "";
        String auth_id = "";
        String action = "GetBank";
        OkHttpClient client;
        Response response;
        String response_string;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String pinner[];

        @Override
        protected String doInBackground(String... strings) {

                if (ConfigApp.secure_connection) {
                    url_api_server = "https://";
                } else {
                    url_api_server = "http://";
                }

                // Both branches produce an OkHttpClient with default settings.
                if (ConfigApp.secure_connection) {
                    OkHttpClient.Builder builder_new = new OkHttpClient.Builder();
                    client = builder_new.build();
                } else {
                    client = new OkHttpClient();
                }

                if (ConfigApp.production_environment) {
                    url_api_server = url_api_server + ConfigApp.url_api_server_production;
                    auth_id = ConfigApp.auth_id_production;
                } else {
                    url_api_server = url_api_server + ConfigApp.url_api_server_development;
                    auth_id = ConfigApp.auth_id_development;
                }

                url_api_server = url_api_server + action;

                // Form body carries only session_id and lang for this call.
                RequestBody formBody = new FormBody.Builder()
                        .add("session_id", session_id)
                        .add("lang", helper.getLanguage())
                        .build();

                Request request_topup = new Request.Builder()
                        .url(url_api_server)
                        .post(formBody)
                        .build();

                // execute blocks this worker thread, and body().string() reads the whole body
                // once. On IOException response_code stays 0 and response_string stays null, so
                // onPostExecute goes to its final error branch.
                try {
                    response = client.newCall(request_topup).execute();
                    response_code = response.code();
                    response_string = response.body().string();

                    // Raw response bodies are logged only outside the production environment.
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
            // HTTP 200 alone is not success: the JSON must also carry err_code 0, otherwise the
            // server's err_message is shown.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json_data = response_json.getJSONObject("data");
                        JSONArray json_array_bank = json_data.getJSONArray("bank");

                        // Fresh lists on every successful load, so a later retry replaces the data
                        // instead of appending to it.
                        list_bank_id = new ArrayList<String>();
                        list_bank_name = new ArrayList<String>();
                        list_bank_account = new ArrayList<String>();
                        list_bank_account_holder = new ArrayList<String>();

                        // Each bank entry must have all four keys; a missing one makes getString
                        // throw JSONException, which is only printed below, so the spinner gets no
                        // adapter.
                        for(int i =0 ; i < json_array_bank.length(); i++) {
                            JSONObject json_object_bank = json_array_bank.getJSONObject(i);

                            list_bank_id.add(json_object_bank.getString("bank_id"));
                            list_bank_name.add(json_object_bank.getString("bank"));
                            list_bank_account.add(json_object_bank.getString("account_number"));
                            list_bank_account_holder.add(json_object_bank.getString("account_holder"));

                        }

                        ArrayAdapter arrayAdapter = new ArrayAdapter(TopupActivity.this,android.R.layout.simple_list_item_1, list_bank_name);
                        listbank_spinner.setAdapter(arrayAdapter);
                        listbank_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                // Integer.parseInt requires each bank_id to be a numeric string.
                                selected_id_bank = Integer.parseInt(list_bank_id.get(position));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        arrayAdapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_SHORT).show();

                        // err_code 2399 opens the login screen, finishes every activity sharing
                        // this task's affinity and then deletes the stored user data.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(TopupActivity.this, LoginActivity.class));
                            TopupActivity.this.finishAffinity();

                            helper.forceDeleteUserData();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Message picked by status: 500 and 404 get their own text, every other code,
                // including 0 after a network exception, gets the third; each ends with the error
                // code label and the number, e.g. ". (" + label + " : 0)".
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Not cancelable, so the user must pick retry, which starts a new load task, or
                // cancel, which closes this screen.
                builder = new AlertDialog.Builder(TopupActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                load_list_bank_task = new loadListBankAsyncTask();
                                load_list_bank_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                // Skips showing the dialog when the activity is already closing.
                if(!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Sends the top-up request with the amount and payment choice and, on success, opens
     * TopupDetailActivity with the server's data; started from the continue button and from the
     * retry button of its own error dialog.
     */
    class checkTopupRequestAsyncTask extends AsyncTask<String, Void, String> {

        JSONObject response_json;
        /**
         * Stays 0 when the request throws, which onPostExecute reports through its final error
         * branch.
         */
        int response_code;
        String error_message;
        String url_api_server = "";
        String auth_id = "";
        String action = "CheckRequestTopup";
        OkHttpClient client;
        Response response;
        RequestBody requestBody;
        String response_string;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String pinner[];

        @Override
        protected String doInBackground(String... strings) {

                // Same URL and client building as the bank-list task, with CheckRequestTopup as
                // the action.
                if (ConfigApp.secure_connection) {
                    url_api_server = "https://";
                } else {
                    url_api_server = "http://";
                }

                if (ConfigApp.secure_connection) {
                    OkHttpClient.Builder builder_new = new OkHttpClient.Builder();
                    client = builder_new.build();
                } else {
                    client = new OkHttpClient();
                }

                if (ConfigApp.production_environment) {
                    url_api_server = url_api_server + ConfigApp.url_api_server_production;
                    auth_id = ConfigApp.auth_id_production;
                } else {
                    url_api_server = url_api_server + ConfigApp.url_api_server_development;
                    auth_id = ConfigApp.auth_id_development;
                }

                url_api_server = url_api_server + (action);

                // Reads the is_online_payment field set on click: only the transfer form carries
                // bank_id, while both forms send session_id, lang, nominal, the flag and
                // member_id.
                if (is_online_payment.equalsIgnoreCase("0")) {
                    requestBody = new FormBody.Builder()
                            .add("session_id", session_id)
                            .add("lang", helper.getLanguage())
                            .add("nominal", amount)
                            .add("is_online_payment", is_online_payment)
                            .add("bank_id", String.valueOf(selected_id_bank))
                            .add("member_id", userdata[0])
                            .build();
                } else {
                    requestBody = new FormBody.Builder()
                            .add("session_id", session_id)
                            .add("lang", helper.getLanguage())
                            .add("nominal", amount)
                            .add("is_online_payment", is_online_payment)
                            .add("member_id", userdata[0])
                            .build();
                }

                Request request = new Request.Builder()
                        .url(url_api_server)
                        .post(requestBody)
                        .build();

                // Same blocking call and single read of the body as in the bank-list task; an
                // IOException leaves response_code at 0.
                try {
                    response = client.newCall(request).execute();
                    response_code = response.code();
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
            // Progress and button are restored first, so every outcome, success or error, leaves
            // the form usable again.
            topup_progressbar.setVisibility(View.GONE);
            continue_btn.setEnabled(true);

            if (response_code == 200) {
                // The keyboard is closed for any 200 response, before err_code is checked.
                helper.dismissKeyboard(amount_edittext);
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_json = response_json.getJSONObject("data");


                        // created is parsed as yyyy-MM-dd HH:mm:ss and split into a day, short
                        // month name and year for date and HH:mm:ss for time. On ParseException
                        // topup_date keeps the raw created string and topup_time keeps its
                        // previous value, null on the first request.
                        try{
                            topup_date = data_json.getString("created");
                            spf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date newDate=spf.parse(topup_date);

                            spf=new SimpleDateFormat("dd MMM yyyy");
                            topup_date = spf.format(newDate);

                            spf=new SimpleDateFormat("HH:mm:ss");
                            topup_time = spf.format(newDate);

                        }catch(ParseException e){
                            e.printStackTrace();
                        }

                        // This local shadows the field: the detail screen receives the server's
                        // value, and the field set on click is left unchanged.
                        String is_online_payment = data_json.getString("is_online_payment");
                        String wait_online_payment = data_json.getString("wait_online_payment");
                        // optString returns an empty string for a missing key, so these values are
                        // optional; the getString calls below make topup_id, topup_code, nominal,
                        // nominal_total, bank_name, acc_no and acc_name required, and a missing
                        // one ends in the JSONException handler.
                        String unique_code2 = data_json.optString("digit_random");
                        String detail_confirm = "";
                        String is_detail_confirm = "0";
                        String nominal_total = data_json.optString("nominal_total");
                        String description_popup = data_json.optString("description");
                        String is_request_topup = "1";
                        String is_already_topup = data_json.optString("is_already_topup");

                        // Besides server data, the intent carries fixed values: status topup,
                        // PENDING as description and remark, reason "-", an empty detail_confirm
                        // with is_detail_confirm 0, and is_request_topup 1.
                        Intent confirm_intent = new Intent(getBaseContext(), TopupDetailActivity.class);
                        confirm_intent.putExtra("status", "topup");
                        confirm_intent.putExtra("type", true);
                        confirm_intent.putExtra("topup_id",data_json.getString("topup_id"));
                        confirm_intent.putExtra("reference_code", data_json.getString("topup_code"));
                        confirm_intent.putExtra("module", "Top Up");
                        confirm_intent.putExtra("saldo_in", data_json.getString("nominal"));
                        confirm_intent.putExtra("amountNominal", data_json.getString("nominal_total"));
                        confirm_intent.putExtra("amount_confirm", data_json.getString("nominal_total"));
                        confirm_intent.putExtra("description", "PENDING");
                        confirm_intent.putExtra("date", topup_date);
                        confirm_intent.putExtra("time", topup_time);
                        confirm_intent.putExtra("remark", "PENDING");
                        confirm_intent.putExtra("reason", "-");
                        // Sent for both payment types, so with online payment this carries
                        // whatever bank was last selected, or 0.
                        confirm_intent.putExtra("org_bank_id", String.valueOf(selected_id_bank));
                        confirm_intent.putExtra("bank_name", data_json.getString("bank_name"));
                        confirm_intent.putExtra("acc_no", data_json.getString("acc_no"));
                        confirm_intent.putExtra("acc_name", data_json.getString("acc_name"));

                        confirm_intent.putExtra("is_online_payment", is_online_payment);
                        confirm_intent.putExtra("wait_online_payment", wait_online_payment);
                        confirm_intent.putExtra("unique_code", unique_code2);
                        confirm_intent.putExtra("detail_confirm", detail_confirm);
                        confirm_intent.putExtra("is_detail_confirm", is_detail_confirm);
                        confirm_intent.putExtra("nominal_total", nominal_total);
                        confirm_intent.putExtra("description_popup", description_popup);
                        confirm_intent.putExtra("is_request_topup", is_request_topup);
                        confirm_intent.putExtra("is_already_topup", is_already_topup);
                        confirm_intent.putExtra("nominal_real", data_json.optString("nominal_real"));
                        // Request code 1 is the one onActivityResult checks before closing this
                        // screen.
                        startActivityForResult(confirm_intent, 1);

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_SHORT).show();

                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(TopupActivity.this, LoginActivity.class));
                            TopupActivity.this.finishAffinity();

                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    // Any JSON error, including a missing required key, shows the server error
                    // message instead of opening the detail screen.
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Same status-to-message mapping as the bank-list task: 500, 404, then every other
                // code including 0.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(TopupActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry must disable the button and show progress again, because
                                // onPostExecute restored both before this dialog appeared.
                                continue_btn.setEnabled(false);
                                topup_progressbar.setVisibility(View.VISIBLE);
                                check_topup_request_task = new checkTopupRequestAsyncTask();
                                check_topup_request_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes the top-up screen without a result.
                                finish();
                            }
                        });

                // The dialog is shown only while the activity is not finishing.
                if(!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
