/*
 * Shows the details of a single withdrawal: amount, status, bank account and whether the transfer
 * has been made. The record reaches the screen in one of two ways. If the "status" extra equals
 * "notification", only a withdraw id is known, so a background task posts it to the
 * MemberWithdrawHistory action, copies the returned fields into the activity's shared string
 * fields and then calls showWithDraw. Otherwise every field comes from the intent extras and
 * showWithDraw runs at once. showWithDraw only renders what those fields hold, so they must all be
 * filled before it is called.
 */
package com.dorlavik.dorlavik;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawDetailActivity extends MSAppCompatActivity {
    Button btn_cancel_topup, btn_confirm_topup;
    LinearLayout layout_confirmation;
    /**
     * The withdrawal record lives in these fields, written either from intent extras or from the
     * server JSON. showWithDraw dereferences is_paid, balance_in, note and remark without null
     * checks, so each must be non-null by the time it runs.
     */
    String note,session_id, description, module, date, time, bank_name, acc_no, acc_name, reference_code, amount, balance_in, balance_in_confirm, balance_out, remark, reason, balance_date2, org_bank_id, member_withdraw_id, is_paid;
    /**
     * Holds one entry per parsed history item: the formatted day when it differs from the last
     * non-empty entry, otherwise "".
     */
    ArrayList<String> list_withdraw_date;
    AlertDialog.Builder builder;
    String[] userdata;
    Toolbar main_toolbar;
    /**
     * The amount last shown, parsed from balance_in or balance_out in showWithDraw.
     */
    Double balance;
    TextView txtInfoBankTransfer, txtLabelBank,txtLabelNoRek,txtLabelPemilik,txtStatusTransfer,txtTrasnfer, txtbankName,txtNoRek,txtPemilik,module_nominal, titleToolbar, statustv, keterangantv, nominal_tv, tanggaldanwaktutv, kodewithdraw_tv, module_detail, module_description, module_description_detail, module_textview, module_referensi, module_date, balance_textview,reason_detail;
    ProgressBar detail_progressbar;
    Bundle extras;
    Helper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);
        helper = new Helper(getApplicationContext());
        // userdata[0] is later sent as member_id, and session_id goes into the same request.
        session_id = helper.getSessionId();
        userdata  = helper.getUserData();

        detail_progressbar  = (ProgressBar) findViewById(R.id.detail_progressbar);
        main_toolbar        = (Toolbar) findViewById(R.id.main_toolbar);
        btn_cancel_topup    = (Button) findViewById(R.id.btn_cancel_topup);
        btn_confirm_topup   = (Button) findViewById(R.id.btn_confirm_topup);
        layout_confirmation = (LinearLayout) findViewById(R.id.layout_confirmation);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        nominal_tv  = (TextView) findViewById(R.id.nominal_tv);
        module_detail   = (TextView) findViewById(R.id.module_detail);
        kodewithdraw_tv = (TextView) findViewById(R.id.kodewithdraw_tv);
        tanggaldanwaktutv   = (TextView) findViewById(R.id.tanggaldanwaktutv);
        statustv    = (TextView) findViewById(R.id.statustv);
        keterangantv    = (TextView) findViewById(R.id.keterangantv);

        txtInfoBankTransfer =(TextView)findViewById(R.id.txtInfoBankTransfer);
        txtLabelBank = (TextView)findViewById(R.id.txtLabelbank);
        txtbankName = (TextView)findViewById(R.id.bank_name_textview);
        txtLabelNoRek = (TextView)findViewById(R.id.txtLabelNoRekening);
        txtNoRek = (TextView)findViewById(R.id.acc_no_textview);
        txtLabelPemilik = (TextView)findViewById(R.id.txtLabelPemilik);
        txtPemilik = (TextView)findViewById(R.id.acc_name_textview);
        txtStatusTransfer = (TextView)findViewById(R.id.txtStatusTransfer);
        txtTrasnfer = (TextView)findViewById(R.id.txtTrasnfer);

        // Every label is passed through Language.getLanguage, so the shown text follows the app's
        // chosen language rather than only the resource locale.
        txtInfoBankTransfer.setText(Language.getLanguage(getString(R.string.Info_Bank_Transfer)));
        txtLabelBank.setText(Language.getLanguage(getString(R.string.nama_bank))+" : ");
        txtLabelNoRek.setText(Language.getLanguage(getString(R.string.No_Rekening))+" : ");
        txtLabelPemilik.setText(Language.getLanguage(getString(R.string.Nama_Pemilik_Rekening))+" : ");
        txtStatusTransfer.setText(Language.getLanguage(getString(R.string.Status_Transfer)));

        keterangantv.setText(Language.getLanguage(getString(R.string.Keterangan)));
        statustv.setText(Language.getLanguage(getString(R.string.Status)));
        nominal_tv.setText(Language.getLanguage(getString(R.string.Nominal)));
        tanggaldanwaktutv.setText(Language.getLanguage(getString(R.string.Tanggal_dan_Waktu)));
        kodewithdraw_tv.setText(Language.getLanguage(getString(R.string.Kode_Withdraw)));
        module_detail.setText(Language.getLanguage(getString(R.string.Detail)));
        list_withdraw_date = new ArrayList<>();

        // Extras must be present and must carry "status", because the next branch calls
        // equalsIgnoreCase on it directly.
        extras = getIntent().getExtras();

        // The progress bar stays visible until showWithDraw, or the task's onPostExecute, hides
        // it.
        detail_progressbar.setVisibility(View.VISIBLE);

        if (extras.getString("status").equalsIgnoreCase("notification")) {
            member_withdraw_id  = extras.getString("withdraw_id");
            // The task is kept in a field so that the retry button in the error dialog can replace
            // it with a fresh instance.
            withDrawHistoryTask = new withDrawHistoryTask();
            withDrawHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            description         = extras.getString("description");
            module              = extras.getString("module");
            date                = extras.getString("date");
            time                = extras.getString("time");
            reference_code      = extras.getString("reference_code");

            balance_in              = extras.getString("saldo_in");
            balance_in_confirm              = extras.getString("amount_confirm");
            balance_out             = extras.getString("saldo_out");
            remark                  = extras.getString("remark");
            reason  = extras.getString("reason");
            org_bank_id         = extras.getString("org_bank_id");
            userdata            = helper.getUserData();
            bank_name           = extras.getString("bank_name");
            acc_no              = extras.getString("acc_no");
            acc_name            = extras.getString("acc_name");
            is_paid = extras.getString("is_paid");
            note = extras.getString("note");
            // All data is already at hand on this path, so the screen is filled synchronously
            // inside onCreate.
            showWithDraw();
        }

        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    /**
     * Shared SimpleDateFormat, reassigned three times per item by the task to parse the server
     * timestamp and format it again.
     */
    SimpleDateFormat spf;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the current field values into the views and picks the signed amount and the status
     * color. It is reached from onCreate or from the task's onPostExecute, so it always runs on
     * the main thread.
     */
    @SuppressLint("SetTextI18n")
    private void showWithDraw() {
        module_description          = (TextView) findViewById(R.id.module_description);
        module_description_detail   = (TextView) findViewById(R.id.module_description_detail);
        module_textview             = (TextView) findViewById(R.id.module_textview);
        module_referensi            = (TextView) findViewById(R.id.module_referensi);
        module_date                 = (TextView) findViewById(R.id.module_date);
        module_nominal              = (TextView) findViewById(R.id.module_nominal);
        balance_textview            = (TextView) findViewById(R.id.balance_textview);
        reason_detail               = (TextView) findViewById(R.id.reason_detail);

        detail_progressbar.setVisibility(View.GONE);

        titleToolbar.setText(module);

        // The built-in toolbar title is blanked; the module name is shown in the custom
        // titleToolbar view instead.
        main_toolbar.setTitle("");
        module_description.setText(reference_code);
        module_description_detail.setText(remark);
        module_textview.setText(module);
        module_referensi.setText(reference_code);
        module_date.setText(date+" "+time);
        // Groups thousands and keeps at most two fraction digits, using the default locale's
        // symbols. In an English locale, 1500000.5 becomes "1,500,000.5" and 2000 becomes "2,000".
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

        txtbankName.setText(bank_name);
        txtNoRek.setText(acc_no);
        txtPemilik.setText(acc_name);

        // Only the string "1" (case-insensitive) counts as paid; any other value shows the
        // not-yet-transferred label.
        if(is_paid.equalsIgnoreCase("1")){
            txtTrasnfer.setText(Language.getLanguage(getString(R.string.Sudah_Transfer)));
        }else{
            txtTrasnfer.setText(Language.getLanguage(getString(R.string.Belum_Transfer)));
        }

        // A positive incoming amount is shown as it is; otherwise the outgoing amount is shown
        // with a leading minus. For example, saldo_in "0" and saldo_out "50000" give "-50,000". A
        // non-numeric string makes parseDouble throw.
        if (Double.parseDouble(balance_in) > 0) {
            balance = Double.parseDouble(balance_in);
            amount  = formatter.format(balance);
        } else {
            balance = Double.parseDouble(balance_out);
            amount  = formatter.format(balance);
            amount  = "-"+amount;
        }

        // The currency prefix comes from Helper, separated from the amount by one space.
        module_nominal.setText(helper.getCurrency() + " " + amount);

        // An empty note is replaced with "-" so that the reason view never appears blank.
        if(note.equalsIgnoreCase("")){
            note = "-";
        }
        reason_detail.setText(note);

        // The status text gets one color for "rejected", another for "pending", and a third for
        // every other remark, all compared case-insensitively.
        if(remark.equalsIgnoreCase("rejected")){
            module_description_detail.setTextColor(Color.parseColor("#ff0021"));
        }else if(remark.equalsIgnoreCase("pending")){
            module_description_detail.setTextColor(Color.parseColor("#ffce00"));
        }else{
            module_description_detail.setTextColor(Color.parseColor("#27ae60"));
        }
    }

    withDrawHistoryTask withDrawHistoryTask;

    /**
     * Fetches the withdrawal history for member_withdraw_id off the main thread. doInBackground
     * only performs the HTTP call and stores the code and body in fields; onPostExecute parses
     * them on the main thread and writes the activity's shared fields before calling showWithDraw.
     */
    class withDrawHistoryTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        Response response;
        String response_string;
        FormBody.Builder form_builder;
        String url_api_server, auth_id, action, error_message;
        int response_code;
        JSONObject response_json;
        OkHttpClient.Builder builderClient;
        @Override
        protected String doInBackground(String... params) {
            // The URL is built as scheme, then host for the chosen environment, then the action
            // name appended directly.
            url_api_server  = "";
            auth_id         = "";
            action          = "MemberWithdrawHistory";

            // The scheme is https when ConfigApp.secure_connection is set, and http otherwise.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;
            form_builder    = new FormBody.Builder();
            // The request is a form POST with the session, language, member id and withdrawal
            // code; member_withdraw_id comes from the notification extras.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("member_withdraw_code",member_withdraw_id);

            FormBody form_body   = form_builder.build();
            Request request         = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // execute() blocks, which is acceptable here because this runs on the executor thread.
            // The body can be read only once, so it is stored in response_string for
            // onPostExecute.
            try {
                response        = client.newCall(request).execute();
                response_code   = response.code();
                response_string = response.body().string();

                // The raw response is logged only outside production.
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The return value is ignored; the results travel through the task's fields instead.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The progress bar is hidden before any outcome, so neither the success path nor the
            // error path has to hide it again.
            detail_progressbar.setVisibility(View.GONE);

            // Only HTTP 200 bodies are parsed; every other code, including 0, leads to the retry
            // dialog below.
            if (response_code == 200) {
                try {
                    response_json   = new JSONObject(response_string);

                    // An err_code of "0" means success; any other value carries a server message
                    // in err_message.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONArray array_list_topup  = response_json.getJSONObject("data").getJSONArray("withdraw_history");

                        // Every item overwrites the same fields, so when the array holds several
                        // entries the last one is what showWithDraw displays.
                        if (array_list_topup.length() > 0) {
                            for (int i = 0; i < array_list_topup.length(); i++) {
                                JSONObject object       = array_list_topup.getJSONObject(i);
                                description             = object.getString("status_process");
                                module                  = "Withdraw";

                                try {
                                    date = object.getString("date");
                                    // The server timestamp in "yyyy-MM-dd HH:mm:ss" is split into
                                    // a "dd MMM yyyy" day string and an "HH:mm:ss" time string,
                                    // both using the device's default locale and time zone.
                                    spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date topupreal = spf.parse(date);

                                    spf = new SimpleDateFormat("dd MMM yyyy");
                                    date = spf.format(topupreal);

                                    spf = new SimpleDateFormat("HH:mm:ss");
                                    time = "" + spf.format(topupreal);

                                    // Record the date only when it differs from the last recorded one, otherwise an empty entry
                                    if (list_withdraw_date.size() > 0) {
                                        // The scan goes backwards to the last non-empty entry and
                                        // compares only against it. For days A, A, B, the list
                                        // becomes [A, "", B].
                                        for (int j = list_withdraw_date.size() - 1; j >= 0; j--) {
                                            balance_date2 = list_withdraw_date.get(j);

                                            if (!balance_date2.equalsIgnoreCase("")) {
                                                if (date.equalsIgnoreCase(balance_date2)) {
                                                    list_withdraw_date.add("");
                                                } else {
                                                    list_withdraw_date.add(date);
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        list_withdraw_date.add(date);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // getString throws JSONException when a key is missing. That ends
                                // the whole parse, showWithDraw is skipped, and the progress bar
                                // has already been hidden.
                                reference_code  = object.getString("code");
                                balance_in      = object.getString("amount");
                                balance_in_confirm      = object.getString("amount_transfered");
                                remark          = object.getString("status_process");
                                is_paid = object.getString("is_paid");
                                reason  = object.getString("reason");

                                bank_name           = object.getString("bank");
                                acc_no              = object.getString("bank_account");
                                acc_name            = object.getString("bank_holder");
                                note = object.getString("note");
                            }
                            showWithDraw();
                        }
                    } else {
                        // The server's own message is shown for any non-zero err_code.
                        Toast.makeText(WithdrawDetailActivity.this, "" + response_json.getString("err_message"), Toast.LENGTH_SHORT).show();
                        // For err_code 2399, the app opens LoginActivity, closes every activity in
                        // this task with finishAffinity and then deletes the stored user data.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(WithdrawDetailActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The dialog text depends on the code: one message for 500, another for 404, and a
                // connection message for everything else, including 0 after an IOException. Each
                // message ends with the numeric code.
                error_message = "";
                if (response_code == 500) {
                    error_message   = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". ("+ Language.getLanguage(getString(R.string.error_code)) +" : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message   = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". ("+ Language.getLanguage(getString(R.string.error_code)) +" : " + String.valueOf(response_code) + ")";
                } else {
                    error_message   = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". ("+ Language.getLanguage(getString(R.string.error_code)) +" : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be dismissed by touching outside it. Retry creates a new task,
                // because an AsyncTask instance may execute only once, and Cancel closes this
                // screen.
                builder = new AlertDialog.Builder(WithdrawDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                withDrawHistoryTask = new withDrawHistoryTask();
                                withDrawHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });

                // The dialog is skipped if the activity is already finishing, since showing it on
                // a closing window can fail.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
