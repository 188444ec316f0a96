/*
 * Lets a signed-in member buy a chosen quantity of a deal and pay with balance, reward points or
 * both. onCreate reads the deal from the intent extras, shows it and starts
 * getMemberProfileAsyncTask. Until that task finishes, is_loading blocks the pay button. Only a
 * successful profile load fills balance and reward and attaches the spinner listener that picks
 * the payment type. The quantity buttons keep qty and the amount string in step, and the pay
 * button checks funds for the chosen type, asks for confirmation and opens SecurityCodeActivity
 * with request code 1. onActivityResult then runs paymentAsyncTask, which posts the transaction
 * and on success returns the quantity to the caller and closes.
 */
package com.dorlavik.dorlavik.deal;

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
import com.dorlavik.dorlavik.helper.DecimalDigitsInputFilter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields that the anonymous listeners and the two inner AsyncTask
 * classes read and write directly, so a value set in one step becomes the input of the next.
 */
public class DealPayActivity extends MSAppCompatActivity {

    // Untuk Spinner
    ArrayList<String> list_payment_option;
    /**
     * Item positions of this spinner map to payment types in the listener attached after the
     * profile loads: 0 is balance, 1 is reward and 2 is both.
     */
    Spinner payment_option_spinner;
    /**
     * Holds BALANCE, REWARD or BOTH. It is sent as payment_type and compared case-insensitively by
     * the pay button and the payment task.
     */
    String selected_payment_type;
    /**
     * Number of units being bought. The quantity buttons keep it between 1 and max_qty, and it is
     * sent as qty.
     */
    int qty = 1;
    /**
     * Upper bound for qty, parsed from the stok extra in onCreate.
     */
    int max_qty;

    /**
     * Used only for display. Separators follow the default locale and at most two fraction digits
     * are shown, so 30000.0 prints as 30,000 and 1234.5 as 1,234.5 in an English locale.
     */
    DecimalFormat formatter;

    // Komponen UI
    ImageView deal_imageview;
    TextView deal_textview;
    ProgressBar deal_progressbar;
    Button pay_btn;
    TextView amount_textview;
    EditText edtNote;
    TextView balance_textview;
    TextView rewardTextView;
    TextView qty_textview;
    LinearLayout layout_remove_qty;
    LinearLayout layout_add_qty;
    LinearLayout layout_reward;
    TextInputLayout reward_use_input;

    // Variable Data & Flag
    Boolean is_loading;
    /**
     * Shared by every dialog on this screen, including those built in the tasks. Each use replaces
     * it before show is called.
     */
    AlertDialog.Builder builder;
    Bundle extras;
    String deal_id;
    String deal_name;
    String deal_image;
    String merchant_id;
    /**
     * Total to pay as a string. It starts as the per-unit price and becomes String.valueOf(qty *
     * price) after any quantity change, so it can end in .0 (for example 30000.0). It is parsed
     * for the fund checks and sent as nominal.
     */
    String amount;
    String reward_use, stok;
    String note;
    /**
     * Per-unit price, copied from the same extra as amount and never changed. Totals are always
     * recomputed from it, not from amount.
     */
    String price;
    /**
     * PIN returned by SecurityCodeActivity and sent as pin_code. It stays set, so a payment retry
     * resends the same value.
     */
    String security_code;
    /**
     * Boxed values that stay null until the profile task succeeds. The pay-button checks unbox
     * balance and reward, which is why that button first checks is_loading. total_price is set
     * only by the quantity buttons.
     */
    Double balance, reward, total_price;
    /**
     * Only element 0 is used here, sent as member_id in both requests.
     */
    String[] userdata;
    String session_id;
    LinearLayout module_reward;
    EditText reward_use_edittext;
    Helper helper;
    Toolbar main_toolbar;
    TextView titleToolbar;

    /**
     * References to the latest task instances. A retry replaces them with new instances because an
     * AsyncTask can be executed only once.
     */
    getMemberProfileAsyncTask get_member_profile_task;
    paymentAsyncTask payment_task;
    TextView quantity;
    TextView pilih_metode_pembayaran,txtNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_pay);
        // Helper supplies the stored session, user data, language, currency and merchant type used
        // for the display and both requests.
        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        formatter = new DecimalFormat("#,###,###,###.##");

        deal_imageview = findViewById(R.id.deal_imageview);
        deal_textview = findViewById(R.id.deal_textview);
        balance_textview = findViewById(R.id.balance_textview);
        amount_textview = findViewById(R.id.amount_textview);
        payment_option_spinner = findViewById(R.id.payment_option_spinner);
        deal_progressbar = findViewById(R.id.deal_progressbar);
        pay_btn = findViewById(R.id.pay_btn);
        main_toolbar = findViewById(R.id.main_toolbar);
        module_reward = findViewById(R.id.module_reward);
        reward_use_edittext = findViewById(R.id.reward_use);
        rewardTextView = findViewById(R.id.reward_textview);
        qty_textview = findViewById(R.id.qty_textview);
        layout_remove_qty = findViewById(R.id.layout_remove_qty);
        layout_add_qty = findViewById(R.id.layout_add_qty);
        quantity = findViewById(R.id.quantity);
        pilih_metode_pembayaran = findViewById(R.id.pilih_metode_pembayaran);
        txtNote = findViewById(R.id.txtNote);
        edtNote = findViewById(R.id.edtNote);
        layout_reward = findViewById(R.id.layout_reward);
        reward_use_input = findViewById(R.id.reward_use_input);

        titleToolbar = findViewById(R.id.txt_toolbar);

        // The launching intent must carry extras. getExtras returns null otherwise, and the reads
        // below would then throw.
        extras = getIntent().getExtras();
        deal_id = extras.getString("deal_id");
        deal_name = extras.getString("deal_name");
        deal_image = extras.getString("deal_image");
        merchant_id = extras.getString("merchant_id");
        stok = extras.getString("stok");
        // stok must be a decimal integer string. Integer.parseInt throws on null or on any other
        // text, which aborts onCreate.
        max_qty = Integer.parseInt(stok);
        // amount and price start from the same extra: amount tracks the running total and price
        // keeps the unit price.
        amount = extras.getString("amount");
        price = extras.getString("amount");

        quantity.setText(Language.getLanguage(getString(R.string.Kuantitas)));
        // Shows the total for the starting qty of 1, so the amount extra must parse as a double
        // here.
        amount_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Pembayaran)) + " : " + helper.getCurrency() + " " + formatter.format(Double.parseDouble(amount)));
        pilih_metode_pembayaran.setText(Language.getLanguage(getString(R.string.Pilih_metode_pembayaran)));
        pay_btn.setText(Language.getLanguage(getString(R.string.Bayar)));
        txtNote.setText(Language.getLanguage(getString(R.string.note)));
        reward_use_input.setHint(Language.getLanguage(getString(R.string.Nominal_Reward_Yang_Digunakan)));

        titleToolbar.setText(extras.getString("deal_name"));
        // The empty toolbar title leaves the deal name to titleToolbar alone.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Glide loads the image only when a non-empty URL was passed; otherwise the layout's own
        // content stays.
        if(deal_image != null && !deal_image.equalsIgnoreCase("")) {
            Glide.with(getBaseContext())
                    .load(deal_image)
                    .into(deal_imageview);
        }

        reward_use_edittext.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(2)});

        deal_textview.setText(deal_name);

        // The order of these three labels is what the spinner listener relies on. Positions 0, 1
        // and 2 become BALANCE, REWARD and BOTH, so inserting or reordering entries changes which
        // payment type is sent.
        list_payment_option = new ArrayList<>();
        list_payment_option.add(Language.getLanguage(getString(R.string.Saldo)));
        list_payment_option.add(Language.getLanguage(getString(R.string.Reward)));
        list_payment_option.add(Language.getLanguage(getString(R.string.Saldo)) + " & " + Language.getLanguage(getString(R.string.Reward)));
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                list_payment_option);
        payment_option_spinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Execute Get Member Profile Async Task
        deal_progressbar.setVisibility(View.VISIBLE);
        // Defaults to BALANCE because the listener that updates it is attached only after the
        // profile has loaded.
        selected_payment_type = "BALANCE";
        // Stays true until the profile task's onPostExecute, so pay taps made before balance and
        // reward exist are ignored.
        is_loading = true;
        get_member_profile_task = new getMemberProfileAsyncTask();
        // The thread-pool executor runs this request alongside other AsyncTasks instead of
        // queueing it on the default serial executor.
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        layout_add_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Increments are capped at max_qty, and nothing is shown once the cap is reached.
                // Example: price 15000 and qty going from 1 to 2 gives total_price 30000.0 and
                // amount "30000.0".
                if (qty < max_qty) {
                    qty = qty + 1;
                    qty_textview.setText(String.valueOf(qty));

                    total_price = qty * Double.parseDouble(price);
                    amount = String.valueOf(total_price);
                    amount_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Pembayaran)) + " : " + helper.getCurrency() + formatter.format(total_price));
                }
            }
        });

        layout_remove_qty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // qty never drops below 1. At 1 a toast reports the minimum instead.
                if (qty > 1) {
                    qty = qty - 1;
                    qty_textview.setText(String.valueOf(qty));

                    // Recomputed from the unit price, so going from 3 to 2 at price 15000 sets
                    // amount back to "30000.0".
                    total_price = qty * Double.parseDouble(price);
                    amount = String.valueOf(total_price);
                    amount_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Pembayaran)) + " : " + helper.getCurrency() + formatter.format(total_price));
                } else {
                    Toast.makeText(DealPayActivity.this, Language.getLanguage(getString(R.string.Stok_minimal)) + " 1", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Set OnClickListener on Pay Button
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the profile loads, since balance and reward are still
                // null and unboxing them in the checks below would throw.
                if (!is_loading){

                    // The note is captured at tap time, and the payment task sends this captured
                    // value.
                    note = edtNote.getText().toString();
                    // Each branch only checks funds and asks for confirmation. The payment itself
                    // starts in onActivityResult after the security code is entered.
                    if (selected_payment_type.equalsIgnoreCase("BALANCE")) {
                        // jika saldo kurang dari yang dibayar
                        if (balance < Double.parseDouble(amount)) {
                            // A balance below the total, for example 20000 against an amount of
                            // 30000.0, stops here with a toast and no dialog.
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_saldo_tidak_mencukupi)), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Confirmation Dialog Payment
                            builder = new AlertDialog.Builder(DealPayActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembelian_deal_ini)))
                                    .setCancelable(false)
                                    .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Navigate to Input Security Code
                                            Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                            // Request code 1 is the one onActivityResult handles.
                                            // The confirmation dialog is non-cancelable, so only
                                            // Yes or No closes it.
                                            startActivityForResult(i, 1);
                                        }
                                    })
                                    .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            // Skipped when the activity is already finishing, since Android can
                            // refuse to show a dialog for a finishing window.
                            if (!isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                    else if (selected_payment_type.equalsIgnoreCase("REWARD")) {
                        // jika reward kurang dari yang dibayar
                        if (reward < Double.parseDouble(amount)) {
                            // The reward-only path compares the whole total with reward.
                            // reward_use is neither read nor sent for this type.
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_reward_tidak_mencukupi)), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Confirmation Dialog Payment
                            builder = new AlertDialog.Builder(DealPayActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembelian_deal_ini)))
                                    .setCancelable(false)
                                    .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Navigate to Input Security Code
                                            Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                            startActivityForResult(i, 1);
                                        }
                                    })
                                    .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            if (!isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                    else {
                        // Reward amount entered for the combined payment. The checks below run in
                        // order, and the first one that fails shows its toast.
                        reward_use = reward_use_edittext.getText().toString();
                        // The empty check must come before parsing, because Double.parseDouble("")
                        // throws NumberFormatException.
                        if(reward_use.equalsIgnoreCase("")) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Jumlah_Reward_Harus_Diisi)), Toast.LENGTH_LONG).show();
                        }
                        // jika nominal reward sebesar 0
                        else if (Double.parseDouble(reward_use) == 0) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Nominal_pembayaran_harus_lebih_besar_dari_nol)), Toast.LENGTH_LONG).show();
                        }
                        // jika reward yang dipoint oleh user melebihi total memiliki point reward
                        else if(Double.parseDouble(reward_use) > reward) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_reward_tidak_mencukupi)), Toast.LENGTH_LONG).show();
                        }
                        // jika saldo + reward yang dimasukkan user kurang dari amount
                        else if ((Double.parseDouble(reward_use) + balance) < Double.parseDouble(amount)) {
                            // Example: with reward 5000, balance 20000 and amount 30000.0, a
                            // reward_use of 5000 passes the reward check, but 25000 is below
                            // 30000.0, so this toast shows. A reward_use of 8000 would already
                            // fail the reward check.
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_saldo_reward_tidak_mencukupi)), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Clear Error
                            amount_textview.setError(null);

                            // Confirmation Dialog Payment
                            builder = new AlertDialog.Builder(DealPayActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembelian_deal_ini)))
                                    .setCancelable(false)
                                    .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Navigate to Input Security Code
                                            Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                            // Same request code as the other branches. reward_use
                                            // keeps the value checked above and is sent only for
                                            // this payment type.
                                            startActivityForResult(i, 1);
                                        }
                                    })
                                    .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            if (!isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the security-code request is handled. Cancelling the code entry closes this screen
        // entirely instead of returning to the form.
        if(requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else if (resultCode == RESULT_OK) {
                // Input is locked before the task starts. The button is turned back on only by a
                // server error, an unreadable response or by Cancel in the retry dialog.
                security_code = data.getStringExtra("security_code");

                deal_progressbar.setVisibility(View.VISIBLE);
                pay_btn.setEnabled(false);
                edtNote.setEnabled(false);
                payment_task = new paymentAsyncTask();
                // When the task runs, it reads amount, qty, note, reward_use,
                // selected_payment_type and security_code from the activity fields.
                payment_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    // Get Member Profile Async Task Class
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Per-task request state. response_code keeps its default of 0 when the call throws, and
         * onPostExecute then treats it as a failed request.
         */
        OkHttpClient client;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String url_api_server;
        String auth_id;
        String action;
        FormBody.Builder form_builder;
        String error_message;
        String[] pinner;

        @Override
        protected String doInBackground(String... strings) {
            // The URL is the scheme, plus the configured base for the environment, plus the action
            // name. The action is appended directly, with no separator added here.
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            // Check if secure connection is enabled
            if(ConfigApp.secure_connection) {
                url_api_server = "https://";
            }
            else {
                url_api_server = "http://";
            }
            if(ConfigApp.secure_connection) {
                // Initialize Okhttp Client for HTTPS with default certificate validation
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }
            else {
                // Initialize Okhttp Client for plain HTTP
                client = new OkHttpClient();
            }

            // Set Url API Address
            if(ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            // Set Form Request
            form_builder = new FormBody.Builder();
            // The profile request carries only session, language and member id. The data object in
            // the reply supplies balance and reward.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            FormBody post_data = form_builder.build();

            // Set Request
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(post_data)
                    .build();

            try {
                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread.
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body is read fully into a string before the background work returns, and
                // onPostExecute parses it.
                response_string = response.body().string();
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                // On an I/O failure response_code stays 0, so onPostExecute shows the
                // no-connection message with error code 0.
                e.printStackTrace();
            }

            // The return value is not used. Results reach onPostExecute through the task's fields,
            // which AsyncTask makes visible on the main thread.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Loading ends on every outcome, including failures.
            deal_progressbar.setVisibility(View.GONE);
            is_loading = false;

            // Handle Response Code 200 => Http Status Code OK
            if(response_code == 200) {
                try {
                    // A 200 status with an unparsable body, or a missing "err_code" or "data",
                    // lands in the JSONException catch, which closes this screen because nothing
                    // can be paid without the profile.
                    response_json = new JSONObject(response_string);

                    // If response err_code == 0, it means request return without error
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject response_data = response_json.getJSONObject("data");

                        // For the CLM merchant type, reward comes from the entry in the reward
                        // array whose merchant_id matches this deal's merchant. If several match,
                        // the last one wins; if none match, reward keeps its previous value, which
                        // is null on the first load.
                        if (helper.getTypeMerchant().equalsIgnoreCase("CLM")) {
                            JSONArray merchant_data = response_data.getJSONArray("reward");
                            if (merchant_data.length() > 0 ){
                                for (int i = 0; i < merchant_data.length(); i++) {
                                    JSONObject data_json = merchant_data.getJSONObject(i);
                                    if (data_json.getString("merchant_id").equalsIgnoreCase(merchant_id)) {
                                        reward = data_json.getDouble("balance_reward");
                                    }
                                }
                            }
                        }
                        else {
                            // Get Response Data reward
                            reward = response_data.getDouble("reward");
                        }

                        // balance response data
                        balance = Double.parseDouble(response_data.getString("balance"));

                        // Covers the CLM case with no matching merchant, so the later checks and
                        // formatter calls get 0 instead of null.
                        if (reward == null) {
                            reward = 0.0;
                        }

                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " + formatter.format(balance));

                        // Attached only after a successful profile load, so the spinner cannot
                        // change the payment type before balance and reward exist. Positions
                        // follow the list built in onCreate.
                        payment_option_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                // Balance and reward-only hide the reward input. Only BOTH shows
                                // it, together with the separate reward line.
                                if (i == 0) {
                                    module_reward.setVisibility(View.GONE);
                                    layout_reward.setVisibility(View.GONE);
                                    selected_payment_type = "BALANCE";
                                    balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " "+formatter.format(balance));
                                }
                                else if (i == 1) {
                                    module_reward.setVisibility(View.GONE);
                                    layout_reward.setVisibility(View.GONE);
                                    selected_payment_type = "REWARD";
                                    // Reward is shown without the currency prefix, unlike balance.
                                    balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda)) + " : " + formatter.format(reward));
                                }
                                else {
                                    module_reward.setVisibility(View.VISIBLE);
                                    layout_reward.setVisibility(View.VISIBLE);
                                    selected_payment_type = "BOTH";
                                    balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " + formatter.format(balance));
                                    rewardTextView.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda)) + " : " + formatter.format(reward));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                    else {
                        // If err_code is not zero, it means request return error
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Error code 2399: clear user data and return to login
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            // finishAffinity closes this activity and those beneath it in the same
                            // task before login starts, so back does not lead into them.
                            helper.forceDeleteUserData();
                            Intent i = new Intent(getBaseContext(), LoginActivity.class);
                            finishAffinity();
                            startActivity(i);
                        }
                        else {
                            // Any other server error closes the screen, because payment needs the
                            // profile.
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else {
                // Throw Error Message
                error_message = "";
                // Status 500 and 404 get their own messages. Every other non-200 code, including 0
                // from a failed call, is reported as no internet connection.
                if(response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else if(response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(DealPayActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            // Retry starts a fresh task instance and sets is_loading again, so pay
                            // stays blocked until it finishes.
                            public void onClick(DialogInterface dialog, int id) {
                                deal_progressbar.setVisibility(View.VISIBLE);

                                // Get Member Profile Async Task
                                is_loading = true;
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Without a profile nothing can be paid, so Cancel leaves the
                                // screen.
                                finish();
                            }
                        });
                if(!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    // Payment Async Task Class
    class paymentAsyncTask extends AsyncTask<String, Void, String> {

        OkHttpClient client;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String url_api_server;
        String auth_id;
        String action;
        FormBody.Builder form_builder;
        String error_message;
        String[] pinner;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            // The URL and client are set up the same way as in the profile task, but with the
            // TransactionDeal action.
            action = "TransactionDeal";

            // Check if secure connection is enabled
            if(ConfigApp.secure_connection) {
                url_api_server = "https://";
            }
            else {
                url_api_server = "http://";
            }
            if(ConfigApp.secure_connection) {
                // Initialize Okhttp Client for HTTPS with default certificate validation
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }
            else {
                // Initialize Okhttp Client for plain HTTP
                client = new OkHttpClient();
            }

            // Set Url API Address
            if(ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            // Set Form Request
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // Every value comes from activity fields set earlier: security_code from
            // onActivityResult, amount and qty from the quantity buttons, and note from the pay
            // tap.
            form_builder.add("member_id", userdata[0]);
            form_builder.add("deal_id", deal_id);
            form_builder.add("pin_code", security_code);
            // Sent as the total string, for example "15000" for one unit taken straight from the
            // extra, or "30000.0" after a quantity change.
            form_builder.add("nominal", amount);
            form_builder.add("payment_type", selected_payment_type);
            form_builder.add("qty", String.valueOf(qty));
            // Matches BOTH case-insensitively. reward_use is validated and sent only for the
            // combined payment.
            if (selected_payment_type.equalsIgnoreCase("both")) {
                form_builder.add("reward_use", reward_use);
            }
            form_builder.add("note", note);
            FormBody post_data = form_builder.build();

            // Set Request
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(post_data)
                    .build();

            try {
                // A blocking call, run off the main thread.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                // On failure response_code stays 0, so onPostExecute reports no connection with
                // code 0.
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // is_loading is not touched here. During payment, input is held off by disabling the
            // pay button and the note field instead.
            deal_progressbar.setVisibility(View.GONE);

            // Handle Response Code 200 => Http Status Code OK
            if(response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    // If response err_code == 0, it means request return without error
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject response_data = response_json.getJSONObject("data");
                        // The code field of the transaction object is appended to the success
                        // toast.
                        JSONObject transaction = response_data.getJSONObject("transaction");

                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Pembayaran_telah_berhasil_dilakukan_dengan_kode_pembayaran)) + " " + transaction.getString("code"), Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        // The caller receives the purchased quantity as jumlah, read back from
                        // qty_textview, which the quantity buttons keep in step with qty. parseInt
                        // throws if that text is not an integer.
                        intent.putExtra("jumlah", Integer.parseInt(qty_textview.getText().toString()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        // If err_code is not zero, it means request return error
                        pay_btn.setEnabled(true);
                        edtNote.setEnabled(true);
                        // The server's own message is shown unchanged. Input was re-enabled just
                        // above so the member can adjust the order and try again.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Error code 2399: clear user data and return to login
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            // Here finishAffinity runs before the stored user data is deleted, the
                            // opposite order from the profile task. Both paths end at login.
                            Intent i = new Intent(DealPayActivity.this, LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Input is re-enabled even though the server answered 200, since no
                    // transaction code could be read from the reply.
                    pay_btn.setEnabled(true);
                    edtNote.setEnabled(true);
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Throw Error Message
                error_message = "";
                // Messages are chosen the same way as in the profile task: 500, then 404, then
                // anything else, including 0.
                if(response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else if(response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+ ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(DealPayActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            // Retry resubmits the same PIN, amount, qty and note, since those
                            // fields are unchanged. Pay and note stay disabled in the meantime.
                            public void onClick(DialogInterface dialog, int id) {
                                deal_progressbar.setVisibility(View.VISIBLE);

                                // Execute Payment Async Task
                                payment_task = new paymentAsyncTask();
                                payment_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            // Cancel keeps the screen open and returns to the form with input
                            // re-enabled, unlike the profile task's Cancel, which closes it.
                            public void onClick(DialogInterface dialog, int id) {
                                // Enable Pay Button
                                pay_btn.setEnabled(true);
                                edtNote.setEnabled(true);
                                dialog.cancel();
                            }
                        });
                if(!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
