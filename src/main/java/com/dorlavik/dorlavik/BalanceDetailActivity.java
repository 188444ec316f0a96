/*
 * Shows the details of one balance movement, taken either from the values passed in the starting
 * intent or from the server when the screen is opened from a notification. onCreate binds the
 * views, sets localized labels and resets a shared "set_index" preference to "0". A "notification"
 * type starts loadBalanceDetailAsyncTask; any other type fills the views straight from the intent.
 * The task posts the ref_id to the balance history endpoint on a background thread. onPostExecute
 * then fills the same views on the UI thread, or shows a toast or a retry dialog.
 */
package com.dorlavik.dorlavik;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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

/**
 * Both display paths write into the same TextViews, so the layout looks the same whichever path
 * fills it.
 */
public class BalanceDetailActivity extends MSAppCompatActivity {
    /**
     * Formatted date and time strings, filled only by the notification path. Each activity
     * instance gets new lists, so the first entry added is the one shown.
     */
    ArrayList<String> list_history_time, list_history_date;
    TextView dari ,no_referensi, module_detail, module_description, module_description_detail, module_textview, module_referensi, module_date, module_from;
    TextView keterangan;
    TextView tanggal_waktu, titleToolbar, balance_textview;
    /**
     * Most of these hold intent extras. amount, balance_date and balance_date2 are working values
     * reused while the screen is filled.
     */
    String date, time, module, session_id, type, ref_id, reference_code, balance_in, balance_out, description, amount, remark, balance_date, balance_date2;
    /**
     * Created once in onCreate and shared by both display paths.
     */
    DecimalFormat formatter;
    Bundle extras;
    Helper helper;
    String[] userdata;
    ProgressBar detail_progressbar;
    SharedPreferences shared_preferences;
    Double balance;
    /**
     * Replaced with a new task on each retry, since an AsyncTask instance can only be executed
     * once.
     */
    loadBalanceDetailAsyncTask load_balance_detail_task;
    Toolbar main_toolbar;
    /**
     * Reassigned to three patterns in turn, so it is only valid for the step that last set it.
     */
    SimpleDateFormat spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_detail);

        // The session id and user data are read once here. userdata[0] is sent later as member_id,
        // so the task relies on this having run first.
        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        no_referensi = (TextView) findViewById(R.id.no_referensi);
        tanggal_waktu = (TextView) findViewById(R.id.tanggal_waktu);
        dari = (TextView) findViewById(R.id.dari);
        keterangan = (TextView) findViewById(R.id.keterangan);
        module_detail = (TextView) findViewById(R.id.module_detail);
        module_description = (TextView) findViewById(R.id.module_description);
        module_description_detail = (TextView) findViewById(R.id.module_description_detail);
        module_textview = (TextView) findViewById(R.id.module_textview);
        module_referensi = (TextView) findViewById(R.id.module_referensi);
        module_date = (TextView) findViewById(R.id.module_date);
        module_from = (TextView) findViewById(R.id.module_from);
        balance_textview = (TextView) findViewById(R.id.balance_textview);

        // Labels are passed through Language.getLanguage, so the text follows the app's chosen
        // language rather than only the string resources.
        no_referensi.setText(Language.getLanguage(getString(R.string.No_Referensi)));
        tanggal_waktu.setText(Language.getLanguage(getString(R.string.Tanggal_dan_Waktu)));
        dari.setText(Language.getLanguage(getString(R.string.Dari)));
        keterangan.setText(Language.getLanguage(getString(R.string.Keterangan)));
        module_detail.setText(Language.getLanguage(getString(R.string.Detail)));

        // Resets the stored index to "0" whenever this screen opens; the key is shared with other
        // screens through the preference file name.
        shared_preferences = getSharedPreferences("history_fragment_view_index", Context.MODE_PRIVATE);
        SharedPreferences.Editor shared_preference_editor = shared_preferences.edit();
        shared_preference_editor.putString("set_index", "0");
        shared_preference_editor.commit();
        shared_preference_editor.apply();

        list_history_time = new ArrayList<String>();
        list_history_date = new ArrayList<String>();

        // getExtras and each getString are used without null checks, so the starting intent must
        // carry "type", and every non-notification intent must also carry "saldo_in" and
        // "saldo_out".
        extras = getIntent().getExtras();
        type = extras.getString("type");
        ref_id = extras.getString("ref_id");
        description = extras.getString("description");
        module = extras.getString("module");
        date = extras.getString("date");
        time = extras.getString("time");
        reference_code = extras.getString("reference_code");
        balance_in = extras.getString("saldo_in");
        balance_out = extras.getString("saldo_out");
        remark = extras.getString("remark");

        // The toolbar reads "loading" until a path sets the module name. It stays that way if the
        // server returns an empty history.
        titleToolbar.setText(Language.getLanguage(getString(R.string.loading)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Groups by thousands and keeps at most two decimals, e.g. 1500000 gives "1,500,000" and
        // 1234.567 gives "1,234.57".
        formatter = new DecimalFormat("#,###,###,###.##");
        detail_progressbar.setVisibility(View.VISIBLE);

        // The type check ignores case, so "Notification" also takes the network path; every other
        // value skips the request and hides the spinner at once.
        if (type.equalsIgnoreCase("notification")) {
            load_balance_detail_task = new loadBalanceDetailAsyncTask();
            load_balance_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            detail_progressbar.setVisibility(View.GONE);

            module_description.setText(module+" "+reference_code);
            module_description_detail.setText(remark);
            module_textview.setText(module);
            module_referensi.setText(reference_code);
            module_date.setText(date+" "+time);
            module_from.setText(module);
            // Zero is tested as text, so only an exact "0" counts as empty. For example, saldo_in
            // "0" with saldo_out "25000" shows "- <currency> 25,000" in red. saldo_in "1500000"
            // shows "+ <currency> 1,500,000" in green, whatever saldo_out holds.
            if (balance_in.equalsIgnoreCase("0")) {
                if (balance_out.equalsIgnoreCase("0")) {
                    amount = helper.getCurrency()+" 0";
                    balance_textview.setTextColor(Color.parseColor("#27ae60"));
                } else {
                    balance = Double.parseDouble(balance_out);
                    amount = formatter.format(balance);
                    amount = "- "+helper.getCurrency()+" "+amount;
                    balance_textview.setTextColor(Color.parseColor("#d32f2f"));
                }
            } else {
                balance = Double.parseDouble(balance_in);
                amount = formatter.format(balance);
                amount = "+ "+helper.getCurrency()+" "+amount;
                balance_textview.setTextColor(Color.parseColor("#27ae60"));
            }
            balance_textview.setText(amount);

            // The title is set through the custom toolbar TextView, and the Toolbar title is kept
            // empty so the two don't both show.
            titleToolbar.setText(module);
            main_toolbar.setTitle("");
        }
    }

    /**
     * The home (up) arrow enabled in onCreate acts like the back button; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The network work runs in doInBackground and the UI work in onPostExecute. The fields written
     * in the first are read in the second, so one instance covers exactly one request.
     */
    class loadBalanceDetailAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        FormBody.Builder form_builder;
        Response response;
        OkHttpClient client;
        /**
         * Stays 0 when the request throws, which later sends the result to the generic
         * connection-error message.
         */
        int response_code;
        String response_string, error_message, url_api_server, auth_id, action;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        /**
         * Builds the endpoint from scheme + host + action, posts the form synchronously with
         * OkHttp and stores the code and body for onPostExecute. The returned "Executed" string is
         * not used.
         */
        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberBalanceHistory";

            // The scheme is chosen first so the host path from ConfigApp can be appended to it.
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            // Both branches build an OkHttpClient with default settings.
            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            // Production and development differ in host and auth id; the action name is appended
            // after the host in both cases.
            if (ConfigApp.production_environment) {
                url_api_server = url_api_server+ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server+ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server+action;

            // The form carries the session, language, member id and the ref_id from the intent.
            // The server picks the history entry from these.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("ref_id", ref_id);
            FormBody formBody = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            // On IOException the body stays null and the code stays 0, so onPostExecute shows the
            // connection-error dialog with "error code : 0".
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                // The raw response body is logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        /**
         * Runs on the UI thread after doInBackground and first hides the spinner in every outcome.
         */
        @Override
        protected void onPostExecute(String result) {
            detail_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // The server reports success with err_code "0" inside an HTTP 200. Any other
                    // err_code shows the server's err_message as a toast and leaves the views
                    // unfilled.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject object_data = response_json.getJSONObject("data");

                        JSONArray array_balance_history = object_data.getJSONArray("balance_history");
                        // Only the first history entry is used; an empty array leaves the screen
                        // blank.
                        if (array_balance_history.length() > 0) {
                            JSONObject object_balance_history = array_balance_history.getJSONObject(0);

                            try {
                                balance_date = object_balance_history.getString("date");

                                // The server date is parsed as "yyyy-MM-dd HH:mm:ss" and split
                                // into a display date "dd MMM yyyy" and a time "HH:mm:ss".
                                spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date newDate = spf.parse(balance_date);
                                spf = new SimpleDateFormat("dd MMM yyyy");
                                balance_date = spf.format(newDate);

                                spf = new SimpleDateFormat("HH:mm:ss");
                                list_history_time.add(spf.format(newDate));

                                // Walks back to the most recent non-empty date. A repeat of that
                                // date adds "" so equal dates show once, and a new date adds the
                                // date itself. If every stored entry is "", the loop adds nothing.
                                if (list_history_date.size() > 0) {
                                    for (int icount = list_history_date.size() - 1; icount >= 0; icount--) {
                                        balance_date2 = list_history_date.get(icount);
                                        if (!balance_date2.equalsIgnoreCase("")) {
                                            if (balance_date.equalsIgnoreCase(balance_date2)) {
                                                list_history_date.add("");
                                                break;
                                            } else {
                                                list_history_date.add(balance_date);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    list_history_date.add(balance_date);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                list_history_date.add(balance_date);
                                list_history_time.add("");
                            }

                            titleToolbar.setText(object_balance_history.getString("module"));
                            main_toolbar.setTitle("");
                            module_description.setText(object_balance_history.getString("module")+" "+object_balance_history.getString("reference_code"));
                            module_description_detail.setText(object_balance_history.getString("remark"));
                            module_textview.setText(object_balance_history.getString("module"));
                            module_referensi.setText(object_balance_history.getString("reference_code"));
                            // Index 0 is read because the lists start empty for each activity
                            // instance and this block adds the first entry. If parsing threw
                            // ParseException above, the raw date text and an empty time were added.
                            module_date.setText(list_history_date.get(0)+" "+list_history_time.get(0));
                            module_from.setText(object_balance_history.getString("module"));
                            // A positive saldo_in is shown as "+" plus the formatted value;
                            // otherwise saldo_out is shown with "-", so a zero saldo_out shows
                            // "-0". Unlike the intent path, this path adds no currency and sets no
                            // color.
                            if (Double.parseDouble(object_balance_history.getString("saldo_in")) > 0) {
                                balance = Double.parseDouble(object_balance_history.getString("saldo_in"));
                                amount = formatter.format(balance);
                                amount = "+"+amount;
                            } else {
                                balance = Double.parseDouble(object_balance_history.getString("saldo_out"));
                                amount = formatter.format(balance);
                                amount = "-"+amount;
                            }
                            balance_textview.setText(amount);
                        }
                    } else {
                        Toast.makeText(BalanceDetailActivity.this, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BalanceDetailActivity.this, Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            } else {
                // The message is chosen by status code: 500 is a server error, 404 is page not
                // found, and any other code, including 0, is treated as no connection. The code is
                // appended in brackets.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }
                // The dialog can't be cancelled, so the user must either retry or leave the
                // screen.
                AlertDialog.Builder dialog = new AlertDialog.Builder(BalanceDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry shows the spinner again and runs a fresh task instance
                                // with the same ref_id and session.
                                detail_progressbar.setVisibility(View.VISIBLE);
                                load_balance_detail_task = new loadBalanceDetailAsyncTask();
                                load_balance_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // Showing a dialog for an activity that is already finishing would fail to attach
                // a window, so it is skipped.
                if (!isFinishing()){
                    dialog.show();
                }
            }
        }
    }
}
