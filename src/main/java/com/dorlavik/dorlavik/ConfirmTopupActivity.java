/*
 * Lets a member confirm the bank transfer made for a pending top-up. onCreate reads the top-up
 * details from the launching intent's extras and shows them. It then starts loadListBankAsyncTask,
 * which fetches the sender banks from the server and fills the spinner whose listener sets
 * sender_bank. Pressing send checks the sender name and bank, asks for confirmation, and runs
 * topupAsyncTask. That task posts the form values copied into activity fields and, when err_code
 * is "0", returns RESULT_OK with page "confirm_topup" and closes. Both network tasks build their
 * URL from ConfigApp, treat a failed call as response code 0, and offer a retry dialog for any
 * code other than 200.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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

import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.math.BigDecimal;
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
 * The fields are shared between the UI thread and the two tasks. The send handler fills
 * selected_id_bank, amount_confirm, account_holder and detail just before topupAsyncTask reads
 * them in doInBackground. sender_bank stays null until a bank is picked in the spinner set up by
 * loadListBankAsyncTask.
 */
public class ConfirmTopupActivity extends MSAppCompatActivity {
    TextView titleToolbar;
    Helper helper;
    Toolbar main_toolbar;
    DataBaseHelper dbHelper;
    SQLiteDatabase db;
    AlertDialog.Builder builder;
    String[] userdata;
    /**
     * topup_id and topup_code are copied from the extras "id_topup" and "topup_code"; topup_id is
     * sent to the server as topup_id.
     */
    String session_id, topup_code, topup_id;
    Bundle extras;
    String selected_id_bank, selected_name_bank, amount_confirm, amount, account_holder, detail, sender_bank;
    Spinner listbank_spinner;
    ArrayList<String> list_bank_name;
    EditText account_holder_edittext, detail_edittext;
    TextView no_rekening, atas_nama, bank_pengirim, topup_textview, amount_label, bank_label, account_bank_label, account_holder_label, bank_tujuan, berikut_ini_adalah, jumlah_transfer;
    Button send_btn;
    /**
     * Reset to false on every tap of the send button, so a failed check from an earlier tap does
     * not block a later one.
     */
    Boolean isError;
    loadListBankAsyncTask loadListBankTask;
    /**
     * Kept so the confirm dialog can refuse to start a second submission while one is still
     * pending or running.
     */
    topupAsyncTask topup_task;
    TextInputLayout account_holder_input, detail_edittext_input;
    ProgressBar confirm_progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_topup);

        helper = new Helper(this.getApplicationContext());
        dbHelper = new DataBaseHelper(this.getApplicationContext());
        userdata = helper.getUserData();
        // After starting LoginActivity this screen is closed and onCreate returns, so no view
        // below is bound.
        if (userdata == null) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Toast.makeText(getBaseContext(),
                    Language.getLanguage(getString(R.string.Akun_anda_telah_dinonaktifkan_Silahkan_kontak_support_untuk_bisa_menggunakan_akun_anda_kembali)),
                    Toast.LENGTH_SHORT).show();
            startActivity(intent);
            finish();
            return;
        }
        session_id = helper.getSessionId();

        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        listbank_spinner = (Spinner)findViewById(R.id.listbank_spinner);
        account_holder_edittext = (EditText)findViewById(R.id.account_holder_edittext);
        detail_edittext = (EditText)findViewById(R.id.detail_edittext);
        topup_textview = (TextView)findViewById(R.id.topup_textview);
        confirm_progressbar = (ProgressBar)findViewById(R.id.confirm_progressbar);

        amount_label = (TextView)findViewById(R.id.amount_label);
        bank_label = (TextView)findViewById(R.id.bank_label);
        account_bank_label = (TextView)findViewById(R.id.account_bank_label);
        account_holder_label = (TextView)findViewById(R.id.account_holder_label);
        berikut_ini_adalah = (TextView)findViewById(R.id.berikut_ini_adalah);
        jumlah_transfer = (TextView)findViewById(R.id.jumlah_transfer);
        bank_tujuan = (TextView)findViewById(R.id.bank_tujuan);
        no_rekening = (TextView)findViewById(R.id.no_rekening);
        atas_nama = (TextView)findViewById(R.id.atas_nama);
        bank_pengirim = (TextView)findViewById(R.id.bank_pengirim);
        account_holder_input = (TextInputLayout)findViewById(R.id.account_holder_input);
        detail_edittext_input = (TextInputLayout)findViewById(R.id.detail_edittext_input);

        send_btn = (Button)findViewById(R.id.send_btn);
        // getExtras is dereferenced without a check, so the launching intent must carry extras,
        // and "amount_confirm" and "amount" must parse as numbers or parseDouble throws here.
        extras = getIntent().getExtras();
        topup_id = extras.getString("id_topup");

        // The pattern groups digits by three and keeps at most two decimals. In a locale with
        // comma grouping, "1500000" shows as 1,500,000 and "1234.5" as 1,234.5; other locales use
        // their own separators.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
        amount_label.setText(formatter.format(Double.parseDouble(extras.getString("amount_confirm"))));

        bank_label.setText(extras.getString("selected_name_bank"));
        account_bank_label.setText(extras.getString("selected_account_bank"));
        account_holder_label.setText(extras.getString("selected_account_holder_bank"));
        topup_code = extras.getString("topup_code");
        // Going through BigDecimal.toPlainString avoids the exponent form that Double.toString
        // gives large values. For example, "15000000" parses to 1.5E7 and is sent as 15000000,
        // while "150000" becomes "150000.0".
        amount = new BigDecimal(String.valueOf(Double.parseDouble(extras.getString("amount")))).toPlainString();

        // This listener writes selected_name_bank from the activity's list_bank_name. When
        // loadListBankAsyncTask succeeds it installs its own listener on the same spinner, and
        // that listener replaces this one.
        listbank_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                selected_name_bank = list_bank_name.get(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        main_toolbar.setTitle("");
        titleToolbar.setText(Language.getLanguage(getString(R.string.Konfirmasi_Top_Up)));
        berikut_ini_adalah.setText(Language.getLanguage(getString(R.string.Berikut_ini_adalah_data_konfirmasi_topup_anda_silakan_melakukan_transfer_dan_konfirmasi_dengan_mengisi_form_dibawah_ini)));
        jumlah_transfer.setText(Language.getLanguage(getString(R.string.Jumlah_Transfer)));
        bank_tujuan.setText(Language.getLanguage(getString(R.string.Bank_Tujuan)));
        no_rekening.setText(Language.getLanguage(getString(R.string.No_Rekening)));
        atas_nama.setText(Language.getLanguage(getString(R.string.Atas_Nama)));
        bank_pengirim.setText(Language.getLanguage(getString(R.string.Bank_Pengirim)));
        account_holder_input.setHint(Language.getLanguage(getString(R.string.Nama_Pengirim)));
        detail_edittext_input.setHint(Language.getLanguage(getString(R.string.Detail_Konfirmasi)));
        send_btn.setText(Language.getLanguage(getString(R.string.kirim)).toUpperCase());
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isError = false;
                // These values are read at tap time. The task therefore sends the text that was on
                // screen when send was pressed, not what is typed while the dialog is open.
                selected_id_bank = extras.getString("selected_id_bank");
                amount_confirm = extras.getString("amount_confirm");
                account_holder = account_holder_edittext.getText().toString();
                detail = detail_edittext.getText().toString();

                // The sender name and a sender bank are required. A name of blanks counts as
                // empty, and the detail text may be left empty.
                if (account_holder.trim().equalsIgnoreCase("")) {
                    isError = true;
                    account_holder_edittext.setError(Language.getLanguage(getString(R.string.Kolom_nama_pengirim_harus_diisi)));
                }
                // sender_bank is only set by the listener installed after the bank list loads, so
                // tapping send before that shows this toast. Both errors can be shown at once.
                if (sender_bank == null) {
                    isError = true;
                    Toast.makeText(getBaseContext(),
                            Language.getLanguage(getString(R.string.Maaf_anda_belum_memilih_Bank)),
                            Toast.LENGTH_SHORT).show();
                }

                if (!isError) {
                    // The dialog cannot be dismissed by tapping outside it, so the user must
                    // answer yes or no.
                    builder = new AlertDialog.Builder(ConfirmTopupActivity.this);
                    builder.setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_dengan_data_yang_anda_isikan)))
                            .setTitle(R.string.app_name)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // A previous submission that is still pending or
                                            // running makes this tap do nothing. A finished task
                                            // is replaced by a new one, because an AsyncTask
                                            // instance can only run once.
                                            if (topup_task != null && topup_task.getStatus() != AsyncTask.Status.FINISHED) {
                                                return;
                                            }
                                            // Shown here and hidden in
                                            // topupAsyncTask.onPostExecute, whatever the outcome
                                            // of the request.
                                            confirm_progressbar.setVisibility(View.VISIBLE);
                                            topup_task = new topupAsyncTask();
                                            topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    })
                            .setNegativeButton(Language.getLanguage(getString(R.string.tidak)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });





        // The toolbar's up arrow set up here is handled in onOptionsItemSelected as a back press.
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // userdata is always non-null at this point because of the early return above. The first
        // load runs on the serial executor, while retries from showRetryDialog use the thread
        // pool.
        if (userdata!=null) {
            loadListBankTask = new loadListBankAsyncTask();
            loadListBankTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }


    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        // Only the home (up) item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the sender banks and binds them to the spinner. Its own list_bank_id and
     * list_bank_name fields hide the activity's list_bank_name, so the spinner listener it
     * installs reads the task's list, not the activity's.
     */
    class loadListBankAsyncTask extends AsyncTask<String, Void, String> {

        OkHttpClient client;
        Response response;
        int response_code;
        JSONObject response_json;
        String response_string;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String url_api_server, auth_id, action, error_message;
        String[] pinner;
        ArrayList<String> list_bank_id, list_bank_name;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "GetBankList";

            if (ConfigApp.secure_connection)
            {
                url_api_server = "https://";
            }
            else
            {
                url_api_server = "http://";
            }

            // Both branches produce an OkHttpClient with default settings.
            if (ConfigApp.secure_connection) {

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

            // Only the session and the language are sent for the bank list.
            FormBody formBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            // On an IOException, response_code stays 0 and response_string stays null, so
            // onPostExecute takes the non-200 branch and shows the no-connection message with code
            // 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw response body is logged only outside production.
                if (!ConfigApp.production_environment)
                {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            // onPostExecute ignores this value; the outcome is carried in response_code and
            // response_string.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a 200 response is parsed. Any other code, including 0 from a failed call, leads
            // to the retry dialog below.
            if (response_code == 200)
            {
                try {
                    response_json = new JSONObject(response_string);


                    // err_code is compared as the string "0"; any other value is treated as a
                    // server-side error.
                    if (response_json.getString("err_code").equals("0"))
                    {
                        JSONArray data_list_bank = response_json
                                .getJSONObject("data")
                                .getJSONArray("bank");
                        // list_bank_id and list_bank_name are filled in step, so the same index
                        // gives a bank's id and its name.
                        list_bank_id = new ArrayList<>();
                        list_bank_name = new ArrayList<>();


                        for (int i=0; i<data_list_bank.length(); i++)
                        {
                            JSONObject object = data_list_bank.getJSONObject(i);
                            list_bank_id.add(object.getString("bank_id"));
                            list_bank_name.add(object.getString("bank"));
                        }
                        // The adapter wraps the task's list_bank_name, and the spinner shows names
                        // only.
                        final ArrayAdapter adapter = new ArrayAdapter(ConfirmTopupActivity.this, android.R.layout.simple_list_item_1, list_bank_name);
                        listbank_spinner.setAdapter(adapter);
                        // This listener replaces the one set in onCreate. It stores the selected
                        // bank name in the activity's sender_bank, which unlocks the send check.
                        listbank_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {

                                sender_bank = list_bank_name.get(position);

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        adapter.notifyDataSetChanged();

                    }
                    else
                    {
                        // The server's err_message is shown as given, without translation.
                        Toast.makeText(getBaseContext(),
                                response_json.getString("err_message"),
                                Toast.LENGTH_SHORT).show();

                        // For err_code 2399, the login screen is started, every activity in this
                        // task is finished, and the stored user data is deleted.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            Intent intent = new Intent(ConfirmTopupActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRetryDialog(Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)));
                }
            }
            else
            {
                // The message is the translated text for the code, then ". (", the error_code
                // label, " : ", and the number. For example, a failed call gives the no-connection
                // text ending in " : 0)", and a 404 gives the page-not-found text ending in " :
                // 404)".
                error_message = "";
                if (response_code == 500)
                {
                    error_message =
                            Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) +
                                    ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else if (response_code == 404)
                {
                    error_message =
                            Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) +
                                    ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else
                {
                    error_message =  Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) +
                            ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                showRetryDialog(error_message);
            }

        }

        /**
         * Retry starts a new task instance, because a finished AsyncTask cannot be run again;
         * cancel closes the screen. The dialog cannot be dismissed any other way.
         */
        void showRetryDialog(String message)
        {
            builder = new AlertDialog.Builder(ConfirmTopupActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new loadListBankAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            // The dialog is not shown when the activity is already finishing, for example after
            // the user has left the screen.
            if (!ConfirmTopupActivity.this.isFinishing())
            {
                builder.show();
            }
        }
    }
    /**
     * Fills the activity's own list_bank_name with a fixed list of bank names and binds it to the
     * spinner, with no network call and no change to the spinner listener.
     */
    class loadListBankKAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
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

            final ArrayAdapter adapter = new ArrayAdapter(ConfirmTopupActivity.this, android.R.layout.simple_list_item_1, list_bank_name);
            listbank_spinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Submits the transfer confirmation. It reads the activity fields set by the send handler, so
     * it must only be started from that handler or from its own retry dialog.
     */
    class topupAsyncTask extends AsyncTask<String, Void, String> {

        OkHttpClient client;
        Response response;
        int response_code;
        JSONObject response_json;
        String response_string;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String url_api_server, auth_id, action, error_message;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberTopupConfirm";

            if (ConfigApp.secure_connection)
            {
                url_api_server = "https://";
            }
            else
            {
                url_api_server = "http://";
            }

            // As in the bank list task, both branches yield a default OkHttpClient.
            if (ConfigApp.secure_connection) {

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

            // userdata[0] is sent as member_id. sender_bank is non-null here because the send
            // handler refuses to start the task without it. Every other value was set in the
            // handler before the dialog appeared.
            FormBody formBody = new FormBody.Builder()
                    .add("session_id", session_id)
                .add("lang", helper.getLanguage())
                .add("member_id", userdata[0])
                .add("account_holder", account_holder)
                .add("nominal_confirm", amount_confirm)
                .add("nominal", amount)
                .add("topup_id", topup_id)
                .add("detail", detail)
                .add("bank_id", selected_id_bank)
                .add("sender_bank", sender_bank)
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            // A failed call leaves response_code at 0, which onPostExecute reports with the
            // no-connection message.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (!ConfigApp.production_environment)
                {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // The progress bar is hidden first, so it also disappears on error and before any
            // retry shows it again.
            confirm_progressbar.setVisibility(View.GONE);

            if (response_code == 200)
            {
                try {
                    response_json = new JSONObject(response_string);


                    if (response_json.getString("err_code").equals("0"))
                    {

                        Toast.makeText(getBaseContext(),
                                Language.getLanguage(getString(R.string.Terima_kasih_atas_konfirmasi_anda_staff_kami_akan_segera_memverifikasi_top_up_anda)),
                                Toast.LENGTH_SHORT).show();

                        // The caller receives RESULT_OK with the extra "page" set to
                        // "confirm_topup"; nothing else is returned.
                        Intent intent = new Intent();
                        intent.putExtra("page", "confirm_topup");
                        ConfirmTopupActivity.this.setResult(Activity.RESULT_OK, intent);
                        ConfirmTopupActivity.this.finish();

                    }
                    else
                    {
                        Toast.makeText(getBaseContext(),
                                response_json.getString("err_message"),
                                Toast.LENGTH_LONG).show();

                        // For err_code 2399, the handling matches the bank list task, but the
                        // steps run in a different order: activities are finished and user data
                        // deleted before the login screen is started.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(),
                            Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)),
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                error_message = "";
                if (response_code == 500)
                {
                    error_message =
                            Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) +
                                    ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else if (response_code == 404)
                {
                    error_message =
                            Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) +
                                    ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else
                {
                    error_message =  Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) +
                            ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                // Retry shows the progress bar again and runs a new task with the same field
                // values, since the send handler is not re-run. Cancel closes the screen without
                // setting a result.
                builder = new AlertDialog.Builder(ConfirmTopupActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirm_progressbar.setVisibility(View.VISIBLE);
                                topup_task = new ConfirmTopupActivity.topupAsyncTask();
                                topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                // As with the bank list dialog, nothing is shown once the activity is finishing.
                if (!ConfirmTopupActivity.this.isFinishing())
                {
                    builder.show();
                }
            }

        }
    }

}
