/*
 * Shows the detail of one reward balance entry: the amount with a sign, its module, reference
 * code, date and remark, plus a toolbar title. The intent's "type" extra picks the source. For
 * "notification" an AsyncTask posts the session, member and reward ids to the MemberRewardHistory
 * API and fills the views from the reply on the UI thread. Any other type fills the same views
 * straight from the intent extras. Failed HTTP calls offer a retry dialog that starts a fresh
 * task, and one server error code sends the user back to login.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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

public class RewardDetailActivity extends MSAppCompatActivity {

    TextView noreferensi_tv, tanggaldanwaktu_tv, dari_tv, keterangan_tv, module_detail, module_description, module_description_detail, module_textview, module_referensi, module_date, module_from, balance_textview;
    /**
     * balance_in and balance_out hold numeric strings (extras "saldo_in"/"saldo_out", or the same
     * keys in the API reply), and amount holds the signed, formatted result shown in
     * balance_textview.
     */
    String session_id, type, date, merchant_id, module, description, reward_id, reference_code, balance_in, balance_out, balance_date, balance_date2, amount, remark;
    Bundle extras;
    Helper helper;
    String[] userdata;
    Toolbar main_toolbar;
    DecimalFormat formatter;
    /**
     * Filled only by the notification path. Each history entry adds its time to list_history_time,
     * and list_history_date gets either a date or "" when the date matches the last non-empty date
     * already stored.
     */
    ArrayList<String> list_history_time, list_history_date;
    SimpleDateFormat spf;
    Double balance;
    loadRewardDetailAsyncTask load_reward_detail_task;
    AlertDialog.Builder builder;
    ProgressBar detail_progressbar;
    /**
     * Paging inputs for the API request, turned into an inclusive index range by getLimitStartEnd.
     */
    Integer page, amount_show_item, limit_start, limit_end;
    TextView titleToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_detail);

        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        list_history_time = new ArrayList<>();
        list_history_date = new ArrayList<>();
        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        noreferensi_tv = (TextView) findViewById(R.id.noreferensi_tv);
        tanggaldanwaktu_tv = (TextView) findViewById(R.id.tanggaldanwaktu_tv);
        dari_tv = (TextView) findViewById(R.id.dari_tv);
        keterangan_tv = (TextView) findViewById(R.id.keterangan_tv);

        module_detail = (TextView) findViewById(R.id.module_detail);
        module_description = (TextView) findViewById(R.id.module_description);
        module_description_detail = (TextView) findViewById(R.id.module_description_detail);
        module_textview = (TextView) findViewById(R.id.module_textview);
        module_referensi = (TextView) findViewById(R.id.module_referensi);
        module_date = (TextView) findViewById(R.id.module_date);
        module_from = (TextView) findViewById(R.id.module_from);
        balance_textview = (TextView) findViewById(R.id.balance_textview);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        module_detail.setText(Language.getLanguage(getString(R.string.Detail)));
        keterangan_tv.setText(Language.getLanguage(getString(R.string.Keterangan)));
        dari_tv.setText(Language.getLanguage(getString(R.string.Dari)));
        tanggaldanwaktu_tv.setText(Language.getLanguage(getString(R.string.Tanggal_dan_Waktu)));
        noreferensi_tv.setText(Language.getLanguage(getString(R.string.No_Referensi)));

        // Every field below is read from the launching intent. type decides the branch further
        // down, and the rest are shown directly or sent to the API.
        extras = getIntent().getExtras();
        type = extras.getString("type");
        merchant_id = extras.getString("merchant_id");
        description = extras.getString("description");
        reward_id = extras.getString("reward_id");
        module = extras.getString("module");
        date = extras.getString("date");
        reference_code = extras.getString("reference_code");
        balance_in = extras.getString("saldo_in");
        balance_out = extras.getString("saldo_out");
        remark = extras.getString("remark");

        // Groups thousands with commas and keeps at most two decimals, so 1500 becomes "1,500" and
        // 2500.5 becomes "2,500.5".
        formatter = new DecimalFormat("#,###,###,###.##");
        page = 1;
        amount_show_item = 10;

        // Has to run after page and amount_show_item are set, because both feed the limit
        // arithmetic.
        getLimitStartEnd();

        // The toolbar shows a localized loading text until one of the branches below replaces it
        // with the module name.
        titleToolbar.setText(Language.getLanguage(getString(R.string.loading)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        detail_progressbar.setVisibility(View.VISIBLE);

        // For "notification" the data comes from the server and the views are filled later in
        // onPostExecute. For any other type the intent already holds everything, so the progress
        // bar is hidden as soon as the views are set.
        if (type.equalsIgnoreCase("notification")){
            load_reward_detail_task = new loadRewardDetailAsyncTask();
            load_reward_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }else{
            detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);

            module_description.setText(module + " " + reference_code);
            module_description_detail.setText(remark);
            module_textview.setText(module);
            module_referensi.setText(reference_code);
            module_date.setText(date);
            module_from.setText(module);

            // A positive incoming amount wins and is shown with "+". Otherwise the outgoing amount
            // is shown with "-". For example, saldo_in "0" and saldo_out "2500.5" give "-2,500.5".
            if (Double.parseDouble(balance_in)>0){
                balance = Double.parseDouble(balance_in);
                amount = formatter.format(balance);
                amount = "+"+amount;
            }else{
                balance = Double.parseDouble(balance_out);
                amount = formatter.format(balance);
                amount = "-"+amount;
            }
            balance_textview.setText(amount);

            titleToolbar.setText(module);
            main_toolbar.setTitle("");

            detail_progressbar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns a 1-based page into an inclusive index range. With page 1 and 10 items, limit_start is
     * 0 and limit_end is 9; page 2 gives 10 to 19.
     */
    void getLimitStartEnd(){
        limit_start = (page -1) * amount_show_item;
        limit_end = (limit_start + amount_show_item) - 1;
    }

    /**
     * Runs the network call off the UI thread and keeps the raw reply in its fields for
     * onPostExecute. A new instance is created for each attempt because an AsyncTask can run only
     * once.
     */
    class loadRewardDetailAsyncTask extends AsyncTask<String, Void, String>{
        OkHttpClient client;
        String url_api_server, auth_id, response_string, action, error_message;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... strings) {
            // The URL is built from a scheme chosen by ConfigApp.secure_connection, a host for the
            // production or development environment, and the action name appended last.
            url_api_server = "";
            auth_id = "";
            action = "MemberRewardHistory";

            if (ConfigApp.secure_connection){
                url_api_server = "https://";

                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }else{
                url_api_server = "http://";
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // The form carries the session, language, member id (first element of the stored user
            // data), the paging range and the reward id.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));

            // merchant_id is sent only when the intent supplied it. reward_id is always added.
            if(merchant_id != null) {
                form_builder.add("merchant_id", merchant_id);
            }
            form_builder.add("reward_id",reward_id);

            FormBody formBody = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            // On an IOException, response_code keeps its default of 0, so onPostExecute takes the
            // non-200 path and shows the no-connection message with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Log response
                if (!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // onPostExecute does not read this value. The outcome travels through response_code
            // and response_string.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // The progress bar is hidden before any branch runs, so it is gone whether the request
            // succeeded or failed.
            detail_progressbar.setVisibility(View.GONE);

            // Only a 200 reply is parsed as JSON. Any JSONException inside, such as a missing key,
            // shows a generic server-error toast.
            if (response_code == 200){
                try {
                    response_json = new JSONObject(response_string);

                    // err_code "0" means data.balance_history is read. Any other code shows the
                    // server's err_message.
                    if (response_json.getString("err_code").equals("0")){
                        JSONObject data_object = response_json.getJSONObject("data");
                        JSONArray data_array = data_object.getJSONArray("balance_history");

                        // Every entry writes to the same views, so when the array holds several
                        // entries the last one is what stays on screen. An empty array leaves the
                        // views as they were.
                        if (data_array.length()>0){
                            for (int i=0; i<data_array.length(); i++){
                                JSONObject object = data_array.getJSONObject(i);

                                try {
                                    // The date is reformatted from "yyyy-MM-dd HH:mm:ss" to "dd
                                    // MMM yyyy" for display, and the time part goes to
                                    // list_history_time.
                                    balance_date = object.getString("date");
                                    spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = spf.parse(balance_date);
                                    spf = new SimpleDateFormat("dd MMM yyyy");
                                    balance_date = spf.format(date);
                                    spf = new SimpleDateFormat("HH:mm:ss");
                                    list_history_time.add(spf.format(date));

                                    // Walks back to the most recent non-empty stored date and
                                    // stores "" when it matches, otherwise the new date. Entries
                                    // on days A, A, B give [A, "", B]. The first entry always
                                    // stores its date.
                                    if (list_history_date.size() > 0){
                                        // compare with the last non-empty date; repeated dates are stored as ""
                                        for (int j=(list_history_date.size()-1);j>=0; j--){
                                            balance_date2 = list_history_date.get(j);
                                            if (!balance_date2.equalsIgnoreCase("")){
                                                if (balance_date.equalsIgnoreCase(balance_date2)){
                                                    list_history_date.add("");
                                                    break;
                                                }else{
                                                    list_history_date.add(balance_date);
                                                    break;
                                                }
                                            }
                                        }
                                    }else{
                                        list_history_date.add(balance_date);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                module_description.setText(object.getString("module")+ " " + object.getString("reference_code"));
                                module_description_detail.setText(object.getString("remark"));
                                module_textview.setText(object.getString("module"));
                                module_referensi.setText(object.getString("reference_code"));
                                module_date.setText(balance_date);
                                module_from.setText(object.getString("module"));

                                // Overwrites the extras-based amounts with the entry's values and
                                // applies the same sign rule as onCreate.
                                balance_in = object.getString("saldo_in");
                                balance_out = object.getString("saldo_out");
                                if (Double.parseDouble(balance_in)>0){
                                    balance = Double.parseDouble(balance_in);
                                    amount = formatter.format(balance);
                                    amount = "+"+amount;
                                }else{
                                    balance = Double.parseDouble(balance_out);
                                    amount = formatter.format(balance);
                                    amount = "-"+amount;
                                }
                                titleToolbar.setText(object.getString("module"));
                                main_toolbar.setTitle("");
                                balance_textview.setText(amount);
                            }
                        }
                    }else{
                        // The server's err_message is shown for every non-zero code before the
                        // special case below is checked.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // For err_code "2399" the login screen is started, finishAffinity closes
                        // this task's activities, and the stored user data is then cleared.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(RewardDetailActivity.this, LoginActivity.class));
                            finishAffinity();

                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }else{
                // The dialog text depends on the status: 500 gets a server-error text, 404 gets a
                // page-not-found text, and any other code (including 0 after an IOException) gets
                // the no-internet text. Each one ends with "(<error code label> : <code>)".
                error_message = "";

                if (response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". " + "(" +Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else if (response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". " + "(" +Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". " + "(" +Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }

                // The dialog cannot be cancelled by touching outside or pressing back, so the user
                // has to pick retry or cancel.
                builder = new AlertDialog.Builder(RewardDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detail_progressbar.setVisibility(View.VISIBLE);

                                // Retry shows the progress bar again and runs a new task instance,
                                // which resends the same request with the current field values.
                                load_reward_detail_task = new loadRewardDetailAsyncTask();
                                load_reward_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                // The dialog is skipped when the activity is already finishing, because it would
                // have no live window to attach to.
                if (!isFinishing()){
                    builder.show();
                }
            }
        }
    }

}
