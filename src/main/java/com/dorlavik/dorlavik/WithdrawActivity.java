/*
 * Runs a withdrawal form that sends part of a signed-in member's balance to a bank account.
 * onCreate binds the views and starts two background tasks in parallel: loadListBankAsyncTask
 * fills the bank spinner, and getMemberProfileAsyncTask fetches the balance that the form is
 * checked against. The continue button checks the fields, the balance and a minimum amount, asks
 * for confirmation, then opens SecurityCodeActivity with request code 1. onActivityResult takes
 * the returned code and starts withdrawAsyncTask. That task posts the activity fields captured at
 * click time and, on success, stores a history tab index and finishes with RESULT_OK.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends MSAppCompatActivity {
    private boolean isDone = true;

    Toolbar main_toolbar;
    TextView titleToolbar;

    ProgressBar withdraw_progressbar;
    EditText account_edittext, amount_edittext, account_holder_edittext;
    Spinner listbank_spinner;
    Button continue_btn;
    TextView balance_textview, penarikan_dana_tv, banktujuantv;


    /**
     * session_id is read once from Helper in onCreate and sent with both requests; security_code
     * stays null until onActivityResult receives RESULT_OK from the security screen.
     */
    String session_id, security_code;
    /**
     * Set by the spinner listener to the chosen bank name string, which is exactly what
     * withdrawAsyncTask posts as "bank".
     */
    String selected_bank;
    /**
     * Filled from the edit texts on each continue click and read later by withdrawAsyncTask, so
     * the request carries the values from the last click, not whatever the fields hold when the
     * task runs.
     */
    String account_number, account_holder, amount;

    Helper helper;
    /**
     * Only index 0 is used here; it is posted as member_id in both the profile and withdraw
     * requests.
     */
    String[] userdata;

    TextInputLayout namaRekeningTextInputLayout, nomorRekeningTextInputLayout, amountTextInputLayout;

    /**
     * Starts at 0.00 and is replaced only when the profile request returns err_code "0", so until
     * then the button's balance check rejects every amount.
     */
    Double balance;

    /**
     * Collects the result of the three empty-field checks; it is reset at the start of each click
     * so errors from an earlier click do not block a later one.
     */
    Boolean is_error;

    SharedPreferences shared_preferences;

    ArrayList<String> list_bank_name;

    /**
     * A task field is replaced with a new instance on every retry, because an AsyncTask object can
     * be executed only once.
     */
    loadListBankAsyncTask load_list_bank_task;

    /**
     * Shared by the confirmation dialog and both tasks' error dialogs; each use builds a fresh
     * builder before showing it.
     */
    AlertDialog.Builder builder;

    getMemberProfileAsyncTask get_member_profile_task;

    withdrawAsyncTask withdraw_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_withdraw);

        helper = new Helper(getApplicationContext());
        // userdata and session_id are loaded before any task starts, because both background tasks
        // read them when they build their form bodies.
        userdata = helper.getUserData();

        session_id = helper.getSessionId();

        balance = 0.00;

        is_error = false;

        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        listbank_spinner = (Spinner) findViewById(R.id.listbank_spinner);
        account_edittext = (EditText) findViewById(R.id.account_edittext);
        account_holder_edittext = (EditText) findViewById(R.id.account_holder_edittext);
        amount_edittext = (EditText) findViewById(R.id.amount_edittext);
        continue_btn = (Button) findViewById(R.id.continue_btn);
        withdraw_progressbar = (ProgressBar) findViewById(R.id.withdraw_progressbar);
        balance_textview = (TextView) findViewById(R.id.balance_textview);
        penarikan_dana_tv = (TextView) findViewById(R.id.penarikan_dana_tv);
        banktujuantv = (TextView) findViewById(R.id.banktujuantv);
        // The filter is installed before any text is entered, so every value typed into the amount
        // field passes through it before the click handler parses it.
        amount_edittext.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});


        namaRekeningTextInputLayout = (TextInputLayout) findViewById(R.id.name_withdraw_label);
        nomorRekeningTextInputLayout = (TextInputLayout) findViewById(R.id.nomor_rekening_label);
        amountTextInputLayout = (TextInputLayout) findViewById(R.id.amount_label);

        // Each visible label passes its resource string to Language.getLanguage and shows the
        // returned text rather than the resource itself.
        continue_btn.setText(Language.getLanguage(getString(R.string.lanjutkan)));
        amountTextInputLayout.setHint(Language.getLanguage(getString(R.string.Jumlah_Withdraw)));
        namaRekeningTextInputLayout.setHint(Language.getLanguage(getString(R.string.Nama_Pemilik_Rekening)));
        nomorRekeningTextInputLayout.setHint(Language.getLanguage(getString(R.string.No_Rekening)));
        banktujuantv.setText(Language.getLanguage(getString(R.string.Bank_Tujuan)));
        penarikan_dana_tv.setText(Language.getLanguage(getString(R.string.Penarikan_dana_ke_rekening_BCA_Mandiri_BRI_BNI_dan_CIMB_Niaga_maksimal_1_x_24_jam_di_hari_kerja_Sedangkan_penarikan_dana_selain_rekening_tujuan_yang_disebutkan_maksimal_2_x_24_jam_di_hari_kerja)));



        load_list_bank_task = new loadListBankAsyncTask();
        // THREAD_POOL_EXECUTOR lets the bank list and the profile request run at the same time
        // instead of queuing on AsyncTask's default serial executor.
        load_list_bank_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The progress bar is hidden again only by getMemberProfileAsyncTask.onPostExecute,
        // whatever the response.
        withdraw_progressbar.setVisibility(View.VISIBLE);

        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        titleToolbar.setText(Language.getLanguage(getString(R.string.Tarik_Saldo)));
        setSupportActionBar(main_toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                is_error = false;
                account_number = account_edittext.getText().toString();
                account_holder = account_holder_edittext.getText().toString();
                amount = amount_edittext.getText().toString();

                // The three checks are independent ifs, so every empty field gets its own error on
                // the same click; a field holding only spaces is not equal to "" and passes.
                if (account_number.equalsIgnoreCase(""))
                {
                    account_edittext.setError(Language.getLanguage(getString(R.string.Kolom_nomor_rekening_tidak_boleh_kosong)));
                    is_error = true;
                }

                if (account_holder.equalsIgnoreCase(""))
                {
                    account_holder_edittext.setError(Language.getLanguage(getString(R.string.Kolom_nama_pemilik_rekening_tidak_boleh_kosong)));
                    is_error = true;
                }

                if (amount.equalsIgnoreCase(""))
                {
                    amount_edittext.setError(Language.getLanguage(getString(R.string.Kolom_jumlah_penarikan_tidak_boleh_kosong)));
                    is_error = true;
                }

                // Only when all three fields are non-empty is the amount parsed and compared.
                if (is_error == false)
                {
                    // The amount may equal the balance but not exceed it, and a zero balance fails
                    // even for a matching amount. For example, with a balance of 150000, "150000"
                    // passes and "200000" shows the insufficient-balance error on the amount
                    // field.
                    if (Double.parseDouble(amount) <= balance && (balance > 0))
                    {
                        // The pattern groups digits in threes and shows at most two fraction
                        // digits with the default locale's symbols, e.g. 1234567.5 becomes
                        // 1,234,567.5 in an English locale.
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

                        // The amount is compared against the integer part of the minimum, while
                        // the toast prints the full minimum. With a minimum of 50000.5, an amount
                        // of 50000 is not below 50000 and passes on to the confirmation dialog.
                        if (Double.parseDouble(amount) < helper.getMinWithDraw().intValue())
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_jumlah_penarikan_harus_lebih_dari)) + " " + helper.getCurrency() + " " + formatter.format(helper.getMinWithDraw()), Toast.LENGTH_SHORT).show();
                        else
                        {
                            // The dialog cannot be dismissed by back or an outside tap, so the
                            // user must choose yes or cancel.
                            builder = new AlertDialog.Builder(WithdrawActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_dengan_data_yang_anda_isikan)))
                                    .setCancelable(false)
                                    .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent security_code = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                            // Request code 1 is the only code onActivityResult
                                            // acts on; the withdrawal itself starts only after
                                            // that screen returns.
                                            startActivityForResult(security_code, 1);
                                        }
                                    })
                                    .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            // Showing a dialog on an activity that is already finishing would
                            // attach it to a window being torn down, so it is shown only while the
                            // activity is still live.
                            if (!isFinishing())
                                builder.show();
                        }
                    }
                    else
                    {
                        amount_edittext.setError(Language.getLanguage(getString(R.string.Maaf_saldo_tidak_mencukupi)));
                    }
                }
            }
        });

        listbank_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // list_bank_name is filled before the adapter is set, so a spinner position is the
                // same index in this list. The spinner selects position 0 once the adapter is set,
                // so the first bank becomes the default.
                selected_bank = list_bank_name.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button instead of navigating to a parent
        // activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1){
            // Cancelling on the security code screen closes the whole withdrawal screen, not just
            // the dialog, so the form data is discarded.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else if (resultCode == RESULT_OK) {
                // On RESULT_OK the returned intent is expected to carry the "security_code" extra
                // that becomes pin_code in the request.
                security_code = data.getStringExtra("security_code");

                withdraw_progressbar.setVisibility(View.VISIBLE);
                // Disabling continue stops a second submission while the request is in flight.
                // Success finishes the activity, so the button is only re-enabled on the failure
                // paths in withdrawAsyncTask.
                continue_btn.setEnabled(false);

                withdraw_task = new withdrawAsyncTask();
                withdraw_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    class loadListBankAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // No work is done off the main thread; the list is built in onPostExecute on the UI
            // thread.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // A fixed list of bank names, in spinner order; the chosen entry's text is sent to the
            // server as is.
            list_bank_name = new ArrayList<>();
            list_bank_name.add("BCA");
            list_bank_name.add("Mandiri");
            list_bank_name.add("Permata");
            list_bank_name.add("Maybank");
            list_bank_name.add("BRI");
            list_bank_name.add("BNI");
            list_bank_name.add("CIMB Niaga");
            list_bank_name.add("Ekonomi");
            list_bank_name.add("Danamon");
            list_bank_name.add("OCBC NISP");
            list_bank_name.add("Panin");
            list_bank_name.add("UOB");
            list_bank_name.add("BTN");
            list_bank_name.add("Sahabat Sampoerna");
            list_bank_name.add("Mega");
            list_bank_name.add("Mestika");
            list_bank_name.add("Rabobank");
            list_bank_name.add("Chinatrust Indonesia");
            list_bank_name.add("Commonwealth");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(WithdrawActivity.this, android.R.layout.simple_list_item_1, list_bank_name);
            // notifyDataSetChanged is called after setAdapter, on an adapter whose list is already
            // complete.
            listbank_spinner.setAdapter(dataAdapter);

            dataAdapter.notifyDataSetChanged();
        }
    }

    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, auth_id;
        Response response;
        int response_code;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String response_string, action, error_message;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... strings) {
            // Both fields are reset on every run before the URL is assembled from ConfigApp flags.
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            /* set url server */
            if (ConfigApp.secure_connection)
            {
                url_api_server = "https://";
            }
            else
            {
                url_api_server = "http://";
            }

            // The secure branch builds a client from a default builder with no extra settings.
            if (ConfigApp.secure_connection)
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }
            else
            {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment)
            {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else
            {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;


            form_builder = new FormBody.Builder();
            // The profile request needs only the session, the language and the member id.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            FormBody request_body = form_builder.build();

            //create Request
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            // If execute throws IOException, response_code stays 0 and response_string stays null,
            // so onPostExecute takes the non-200 branch and shows the no-connection message with
            // code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // body().string() reads the whole body into memory and closes it, so it can be
                // read only once; the string is kept for onPostExecute.
                response_string = response.body().string();
                // Raw responses are logged only outside the production environment.
                if (ConfigApp.production_environment == false)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar started in onCreate or by a retry is hidden before any branch runs.
            withdraw_progressbar.setVisibility(View.GONE);

            if (response_code == 200)
            {
                //response 200
                //request sukses
                try {
                    response_json = new JSONObject(response_string);

                    // err_code "0" is the only success value; any other code shows the server's
                    // err_message.
                    if (response_json.getString("err_code").equals("0"))
                    {
                        JSONObject data = response_json.getJSONObject("data");

                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

                        // The balance arrives as a string and is parsed twice, once to store for
                        // the click check and once to format for display.
                        balance = Double.parseDouble(data.getString("balance"));

                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " " + helper.getCurrency() + " " + formatter.format(Double.parseDouble(data.getString("balance"))));
                    }
                    else
                    {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // err_code "2399" sends the user back to login: finishAffinity closes this
                        // activity and those below it in the task, and the stored user data is
                        // deleted before the login screen starts.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            Intent intent = new Intent(WithdrawActivity.this,LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed or null body lands here and shows a generic server error;
                    // balance keeps its previous value.
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                //response selain 200
                //fail..
                error_message = "";

                // The message depends on the status: 500 gets the server-error text, 404 the
                // not-found text, and anything else the no-connection text. Each message ends with
                // the code, e.g. "(… : 503)"; a failed connection shows code 0.
                if (response_code == 500)
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else if (response_code == 404)
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";


                builder = new AlertDialog.Builder(WithdrawActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                withdraw_progressbar.setVisibility(View.VISIBLE);

                                // Retry re-shows the progress bar and runs a new profile task,
                                // because the finished instance cannot be executed again.
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling leaves balance at its last value, 0.00 if no profile
                                // ever loaded, so every later withdrawal attempt fails the balance
                                // check.
                                dialog.cancel();
                            }
                        });
                if (!isFinishing())
                    builder.show();
            }

        }
    }

    class withdrawAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, auth_id;
        Response response;
        int response_code;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String response_string, action, error_message;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            // Same URL assembly as the profile task but with the MemberWithdraw action.
            action = "MemberWithdraw";

            /* set url server */
            if (ConfigApp.secure_connection)
            {
                url_api_server = "https://";
            }
            else
            {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection)
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }
            else
            {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment)
            {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else
            {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            // pin_code comes from the security code screen; bank, account fields and nominal are
            // the values captured on the last continue click, with nominal sent as the raw text
            // typed by the user.
            form_builder.add("pin_code", security_code);
            form_builder.add("bank", selected_bank);
            form_builder.add("account_number", account_number);
            form_builder.add("account_holder", account_holder);
            form_builder.add("nominal", amount);

            FormBody request_body = form_builder.build();

            //create Request
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // As in the profile task, an IOException leaves response_code at 0 and routes to
                // the no-connection dialog.
                response_string = response.body().string();
                if (ConfigApp.production_environment == false)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden on every outcome; continue stays disabled unless a
            // failure branch below re-enables it.
            withdraw_progressbar.setVisibility(View.GONE);

            if (response_code == 200)
            {
                //response 200
                //request sukses
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0"))
                    {
                        // A success toast only confirms that the server accepted the request.
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Permintaan_penarikan_saldo_anda_telah_kami_terima_kami_akan_memberitahu_apabila_permintaan_anda_telah_selesai_diproses)), Toast.LENGTH_LONG).show();

                        // Index 3 (the Tarik tab) in this preferences file tells the history screen which
                        // tab to open after a successful withdrawal.
                        shared_preferences = getSharedPreferences("history_fragment_view_index", 0);
                        SharedPreferences.Editor editor = shared_preferences.edit();
                        editor.putString("set_index", "3");
                        editor.commit();
                        editor.apply();

                        // The result intent carries "page" = "history_withdraw" for the
                        // onActivityResult of the activity that started this one.
                        Intent intent = new Intent();
                        intent.putExtra("page", "history_withdraw");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else
                    {
                        // A server-side rejection re-enables continue so the user can correct the
                        // form and submit again.
                        continue_btn.setEnabled(true);
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        if (response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            // Here the login screen is started before finishAffinity closes the
                            // current task stack, and the user data is deleted last.
                            Intent intent = new Intent(WithdrawActivity.this,LoginActivity.class);
                            startActivity(intent);
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure also re-enables continue, since the activity stays open.
                    continue_btn.setEnabled(true);
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                //response selain 200
                //fail..
                error_message = "";

                // The status code picks the same three messages as in the profile task.
                if (response_code == 500)
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else if (response_code == 404)
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";


                builder = new AlertDialog.Builder(WithdrawActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry keeps continue disabled and posts the same captured fields
                                // and security code again in a new task instance.
                                withdraw_progressbar.setVisibility(View.VISIBLE);

                                withdraw_task = new withdrawAsyncTask();
                                withdraw_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling the retry also re-enables the button after a failed
                                // request.
                                continue_btn.setEnabled(true);
                                dialog.cancel();
                            }
                        });
                if (!isFinishing())
                    builder.show();
            }

        }
    }

}
