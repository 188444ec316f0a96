/*
 * Shows the signed-in member's referrals. onCreate sets up today's date labels and the toolbar,
 * then starts one background task that posts the session id, language and member id to the
 * MemberGetReferral endpoint. The task's main-thread callback fills three parallel lists from the
 * JSON data array and hands them to ReferralListAdapter. Depending on the response, it instead
 * shows an empty-state image, a toast, or a retry dialog. The lists, flags and progress bar are
 * activity state shared with the task, and each retry builds a new task because an AsyncTask
 * instance can execute only once.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralListActivity extends MSAppCompatActivity {

    Activity appActivity;
    Helper helper;

    /**
     * Filled from Helper.getUserData(); element 0 is sent as member_id, so the array must hold at
     * least one value before the task runs.
     */
    String[] userdata;

    Toolbar main_toolbar;
    ListView history_listview;
    ProgressBar history_progressbar;

    LinearLayout balance_linearlayout;
    TextView titleToolbar;

    Integer amount_show_item,point;
    String date_now = "";
    String month_now = "";
    Integer page;

    String session_id,merchant_id;

    /**
     * Parallel lists: index i in each one describes the same referral, so they are always appended
     * together in onPostExecute.
     */
    ArrayList<String> list_member_id;
    ArrayList<String> list_name;
    ArrayList<String> list_phone;

    /**
     * Holds the most recently started task; the retry button replaces it with a fresh instance.
     */
    memberGetReferralAsyncTask member_get_referral_task;
    AlertDialog.Builder builder;
    ReferralListAdapter balance_adapter;
    Button search_btn;

    Calendar today_calendar;
    TextView start_date_label,end_date_label;
    Bundle extras;
    ImageView nodata_imageview;
    String month_idn = "";
    String start_date,end_date;

    /**
     * is_not_found becomes true when the server answers with an empty data array; is_loading is
     * set when a request starts.
     */
    Boolean is_loading = false;
    Boolean is_not_found = false;
    Integer limit_end,limit_start, previousTotal =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_reward);


        history_listview = (ListView) findViewById(R.id.history_listview);
        history_progressbar = (ProgressBar) findViewById(R.id.history_progressbar);
        search_btn = (Button) findViewById(R.id.search_btn);
        end_date_label = (TextView) findViewById(R.id.end_date_label);
        start_date_label = (TextView) findViewById(R.id.start_date_label);
        nodata_imageview = (ImageView)findViewById(R.id.nodata_imageview);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        balance_linearlayout = (LinearLayout) findViewById(R.id.balance_linearlayout);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);


        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        today_calendar = Calendar.getInstance();

        extras = getIntent().getExtras();
        merchant_id = "";

        // The balance section of this layout is not used on this screen, so it is hidden.
        balance_linearlayout.setVisibility(View.GONE);

        page = 1;
        amount_show_item = 10;
        is_not_found=false;
        is_loading =false;
        previousTotal = 0;

        // Zero-pads the day so both the label and the year-month-day string use two digits: day 7
        // becomes "07", day 23 stays "23".
        if(today_calendar.get(Calendar.DATE)<10){
            date_now = "0"+String.valueOf(today_calendar.get(Calendar.DATE));
        }
        else{
            date_now = String.valueOf(today_calendar.get(Calendar.DATE));
        }


        // Calendar.MONTH is zero-based, so one is added before padding: March is 2 internally,
        // giving "03".
        if(today_calendar.get(Calendar.MONTH)+1<10){
            month_now = "0"+String.valueOf(today_calendar.get(Calendar.MONTH)+1);
        }
        else{
            month_now = String.valueOf(today_calendar.get(Calendar.MONTH)+1);
        }

        month_idn = helper.getMonthInIndonesia(month_now);

        // Start and end both default to today in year-month-day form with padded parts, while the
        // labels show day, the month text from Helper, and year.
        start_date =  today_calendar.get(Calendar.YEAR)+"-"+month_now+"-"+date_now;
        end_date =  today_calendar.get(Calendar.YEAR)+"-"+month_now+"-"+date_now;
        start_date_label.setText(date_now+" "+month_idn+" "+today_calendar.get(Calendar.YEAR));
        end_date_label.setText(date_now+" "+month_idn+" "+today_calendar.get(Calendar.YEAR));

        titleToolbar.setText(Language.getLanguage(getString(R.string.My_Referral)));
        // The toolbar's own title is blanked so only the translated text in txt_toolbar is shown.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // setSupportActionBar must run first or getSupportActionBar would have no toolbar to
        // return; the up arrow this enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        history_progressbar.setVisibility(View.VISIBLE);

        list_phone = new ArrayList<>();
        list_member_id = new ArrayList<>();
        list_name = new ArrayList<>();



        history_progressbar.setVisibility(View.VISIBLE);
        member_get_referral_task = new memberGetReferralAsyncTask();
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queueing
        // it on the serial default executor.
        member_get_referral_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        is_loading = true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow reports android.R.id.home and is treated as a back press; any other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Fetches the referral list on a background thread and updates views in onPostExecute, which
     * runs on the main thread. The response travels between the two methods through the fields
     * below, not through the String result.
     */
    class memberGetReferralAsyncTask extends AsyncTask<String, Void, String> {

        OkHttpClient client;
        String auth_id = "", url_api_server = "", action = "";
        Response response;

        int response_code;
        String response_string;
        JSONObject response_json;
        String error_message;

        FormBody.Builder form_builder;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetReferral";

            // The scheme comes first; the base URL from ConfigApp is appended to it below.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }
            else {
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){


                final OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();

            }
            else {

                client = new OkHttpClient();
            }

            // The environment flag picks both the base URL and the auth id together, so the two
            // always match one environment.
            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            form_builder = new FormBody.Builder();

            // The server identifies the member by session and member id; lang lets it localize
            // err_message.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            FormBody body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {
                // execute() blocks this background thread until the reply arrives. On an
                // IOException, response_code keeps its default 0 and response_string stays null,
                // so onPostExecute takes the error branch.
                response = client.newCall(request).execute();
                response_code = response.code();
                // string() reads the whole body at once, which also releases the response.
                response_string = response.body().string();

                // The raw body is logged only outside production.
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is ignored; onPostExecute reads the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // The progress bar is hidden first so it disappears in every outcome, success or
            // error.
            history_progressbar.setVisibility(View.GONE);

            if(response_code==200) {
                try {
                    response_json = new JSONObject(response_string);

                    // err_code "0" means success; any other value shows the server's err_message
                    // as a toast. A missing key throws JSONException, handled below.
                    if(response_json.getString("err_code").equals("0")){

                        JSONArray data = response_json.getJSONArray("data");

                        if(data.length()>0){

                            // Items are appended to the activity's existing lists rather than
                            // replacing them.
                            for(int i=0; i<data.length();i++){
                                JSONObject data_obj = data.getJSONObject(i);

                                list_member_id.add(data_obj.getString("member_id"));
                                list_name.add(data_obj.getString("name"));
                                list_phone.add(data_obj.getString("phone"));

                            }

                        }
                        else{
                            is_not_found = true;
                        }


                        // A new adapter is built over the same list objects each time a reply
                        // succeeds; it is set only when there is at least one item.
                        if(list_member_id.size()>0) {
                            balance_adapter = new ReferralListAdapter(getBaseContext(), list_member_id,list_name,list_phone);

                            history_listview.setAdapter(balance_adapter);
                            balance_adapter.notifyDataSetChanged();

                        }

                        // Exactly one of the list or the no-data image is visible after a
                        // successful reply.
                        if(list_member_id.size()>0){
                            history_listview.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);
                        }
                        else{
                            history_listview.setVisibility(View.GONE);
                            nodata_imageview.setVisibility(View.VISIBLE);
                        }

                    }
                    else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON or a missing field ends here with a generic server-error
                    // toast.
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }
            else{
                error_message = "";

                // The message depends on the code: 500 is a server error, 404 page not found, and
                // anything else, including 0 after a failed connection, is reported as no
                // internet. Each message ends with the code, for example "… (code label : 503)".
                if(response_code==500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }
                else if(response_code==404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }
                else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }

                // The dialog cannot be dismissed by tapping outside it, so the user must choose
                // retry or cancel.
                builder = new AlertDialog.Builder(ReferralListActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Retry restores the spinner and starts a new task instance, since
                                // this one has already run.
                                history_progressbar.setVisibility(View.VISIBLE);
                                is_loading = true;
                                member_get_referral_task = new memberGetReferralAsyncTask();
                                member_get_referral_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Showing a dialog for an activity that is finishing can fail with a window error,
                // so it is skipped then.
                if(!ReferralListActivity.this.isFinishing())
                {
                    builder.show();
                }

            }
        }
    }


}
