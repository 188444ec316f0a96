/*
 * Shows a member's point history between two picked dates, plus the current point balance.
 * onCreate sets both date bounds to today and wires the date pickers. It then starts two
 * independent background requests: one for page 1 of the history and one for the profile. The
 * history task appends each server row to a set of parallel lists that PointAdapter reads
 * directly. A scroll listener uses page, previousTotal, is_loading and is_not_found to fetch later
 * pages as the list nears its end. The search button resets that paging state and starts again
 * from page 1 with the picked dates.
 */
package com.dorlavik.dorlavik.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

public class DetailPointActivity extends MSAppCompatActivity {
    Bundle extras;
    Activity appActivity;
    Helper helper;
    String session_id;
    /**
     * Element 0 of this array is sent as member_id by both requests, so it must be filled before
     * either task runs.
     */
    String[] userdata;
    /**
     * Set to an empty string in onCreate and sent unchanged as the merchant_id form field of every
     * history request.
     */
    String merchant_id;
    AlertDialog.Builder builder;
    Toolbar main_toolbar;
    TextView titleToolbar, balance_textview;

    Button search_btn;
    TextView end_date_label, start_date_label;
    ImageView nodata_imageview;
    /**
     * Zero-padded two-digit day and month strings for today, used to build the yyyy-MM-dd request
     * dates and the labels.
     */
    String date_now = "";
    String month_now = "";
    /**
     * Month name from helper.getMonthInIndonesia; either date picker overwrites it with the month
     * it last set.
     */
    String month_idn = "";

    //start date
    Calendar today_calendar;
    /**
     * Request date bounds in yyyy-MM-dd form; the pickers change them, but only a new task run
     * sends them to the server.
     */
    String start_date, end_date;
    DatePickerDialog startdate_dialogpicker;

    //end date
    DatePickerDialog enddate_dialogpicker;

    //pagination
    ListView history_listview;
    /**
     * Zero-based, inclusive row window for the next history request, always derived from page by
     * getLimitStartEnd.
     */
    Integer limit_start, limit_end;
    /**
     * page starts at 1 and moves forward only in the scroll listener; amount_show_item is the page
     * size, 10.
     */
    Integer page, amount_show_item;
    ProgressBar history_progressbar;

    //pagination list detail balance
    ArrayList<String> list_history_date, list_history_time, list_history_balance_in, list_history_balance_out, list_history_transaction_code, list_history_module;
    ArrayList<String> list_history_date_balance, list_history_balance_total, list_history_type, list_history_remark, list_history_reference_code;
    /**
     * Scratch values for the date grouping in onPostExecute: the formatted date of the current row
     * and the earlier label it is compared with.
     */
    String balance_date, balance_date2;
    SimpleDateFormat spf;
    /**
     * Built only when page 1 arrives; later pages reuse it because it holds the same list objects
     * that keep growing.
     */
    PointAdapter balance_adapter;
    ArrayList<String> list_balance_description;

    //autoscroll pagination
    Integer visibleThreshold = 5, previousTotal = 0;
    /**
     * is_loading is true from the moment a history request starts until onScroll sees the item
     * count grow; is_not_found becomes true on an empty page and stops further loading.
     */
    Boolean is_loading = false, is_not_found=false;

    //get profile
    getMemberProfileAsyncTask get_member_profile_task;
    /**
     * Balance parsed from the profile's balance_point string.
     */
    double point;
    LinearLayout balance_linearlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_reward);

        //Detail Init
        history_listview = (ListView) findViewById(R.id.history_listview);
        history_progressbar = (ProgressBar) findViewById(R.id.history_progressbar);
        search_btn = (Button) findViewById(R.id.search_btn);
        end_date_label = (TextView) findViewById(R.id.end_date_label);
        start_date_label = (TextView) findViewById(R.id.start_date_label);
        nodata_imageview = (ImageView) findViewById(R.id.nodata_imageview);
        balance_textview = (TextView) findViewById(R.id.balance_textview);
        balance_linearlayout = (LinearLayout) findViewById(R.id.balance_linearlayout);

        //toolbar init
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);


        // Session id and user data are read once here and reused by every request the tasks build.
        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        today_calendar = Calendar.getInstance();

        extras = getIntent().getExtras();

        // Paging state starts fresh: page 1, 10 rows per page, nothing loading, nothing counted
        // yet.
        merchant_id = "";
        page = 1;
        amount_show_item = 10;
        is_not_found = false;
        is_loading = false;
        previousTotal = 0;

        // Pads the day to two digits, so 7 becomes "07" and 23 stays "23".
        if (today_calendar.get(Calendar.DAY_OF_MONTH) < 10) date_now = "0" + String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));
        else date_now = String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));


        // Calendar.MONTH is zero-based, so January (0) becomes "01" after adding 1 and padding.
        if ((today_calendar.get(Calendar.MONTH) + 1) < 10) month_now = "0" + String.valueOf((today_calendar.get(Calendar.MONTH) + 1));
        else month_now = String.valueOf((today_calendar.get(Calendar.MONTH) + 1));

        month_idn = helper.getMonthInIndonesia(month_now);

        // Both bounds default to today, so the first load asks only for today's rows.
        start_date = today_calendar.get(Calendar.YEAR) +"-" +month_now +"-"+ date_now;
        end_date = today_calendar.get(Calendar.YEAR) +"-" +month_now +"-"+ date_now;

        // Labels read as day, month name, year, while the request keeps the yyyy-MM-dd form.
        start_date_label.setText(date_now +" " +month_idn +" "+today_calendar.get(Calendar.YEAR));
        end_date_label.setText(date_now +" " +month_idn +" "+today_calendar.get(Calendar.YEAR));

        //Toolbar
        titleToolbar.setText(Language.getLanguage(getString(R.string.Point_History)));
        // The visible title comes from txt_toolbar, so the toolbar's own title is left empty.
        main_toolbar.setTitle("");

        setSupportActionBar(main_toolbar);
        // The up arrow this enables is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //generate date picker
        startdate_dialogpicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            // Handles a date picked for the start bound.
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // DatePicker months are zero-based like Calendar, so the month is shifted by 1 and
                // padded the same way as in onCreate.
                String day, month;
                if (dayOfMonth < 10) day = "0" + String.valueOf(dayOfMonth);
                else day = String.valueOf(dayOfMonth);

                if ((monthOfYear + 1) < 10) month = "0" + String.valueOf((monthOfYear+1));
                else month = String.valueOf((monthOfYear + 1));


                // Only the stored bound and its label change here; the search button sends the new
                // value.
                start_date = String.valueOf(year) +"-" +month +"-"+ day;
                month_idn = helper.getMonthInIndonesia(month);
                start_date_label.setText(day +" " +month_idn +" "+String.valueOf(year));
            }
        },today_calendar.get(Calendar.YEAR),today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DAY_OF_MONTH));

        // Mirrors the start picker for end_date; both pickers open on today's date.
        enddate_dialogpicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String day, month;
                if (dayOfMonth < 10) day = "0" + String.valueOf(dayOfMonth);
                else day = String.valueOf(dayOfMonth);

                if ((monthOfYear + 1) < 10) month = "0" + String.valueOf((monthOfYear+1));
                else month = String.valueOf((monthOfYear + 1));

                end_date = String.valueOf(year) +"-" +month +"-"+ day;
                month_idn = helper.getMonthInIndonesia(month);
                end_date_label.setText(day +" " +month_idn +" "+String.valueOf(year));
            }
        },today_calendar.get(Calendar.YEAR),today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DAY_OF_MONTH));

        // Tapping either date label opens its picker.
        start_date_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startdate_dialogpicker.show();
            }
        });

        end_date_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enddate_dialogpicker.show();
            }
        });

        // The progress bar stays visible until a task's onPostExecute hides it.
        history_progressbar.setVisibility(View.VISIBLE);
        // All lists must exist before the first task runs, because onPostExecute appends to them.
        list_balance_description = new ArrayList<String>();
        list_history_balance_in = new ArrayList<String>();
        list_history_balance_out = new ArrayList<String>();
        list_history_balance_total = new ArrayList<String>();
        list_history_date = new ArrayList<String>();
        list_history_module = new ArrayList<String>();
        list_history_transaction_code = new ArrayList<String>();
        list_history_time = new ArrayList<String>();
        list_history_date_balance = new ArrayList<String>();
        list_history_type = new ArrayList<String>();
        list_history_remark = new ArrayList<String>();
        list_history_reference_code = new ArrayList<String>();

        // For page 1 this gives limit_start 0 and limit_end 9.
        getLimitStartEnd();
        list_member_point_task = new listMemberPointAsyncTask();
        list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Marked as loading so the first onScroll after page 1 arrives counts those rows and
        // advances page.
        is_loading = true;

        // The profile request runs in parallel with the history request and does not touch the
        // paging state.
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                history_progressbar.setVisibility(View.VISIBLE);

                // Search starts again from page one on emptied lists, as onCreate does, with the
                // picked start_date and end_date.
                page = 1;
                is_not_found = false;
                previousTotal = 0;
                for (ArrayList<String> list : Arrays.asList(list_balance_description, list_history_balance_in, list_history_balance_out,
                        list_history_balance_total, list_history_date, list_history_module, list_history_transaction_code, list_history_time,
                        list_history_date_balance, list_history_type, list_history_remark, list_history_reference_code)) list.clear();
                // Clearing the adapter makes the next page-1 result build a new adapter and
                // install a fresh scroll listener.
                balance_adapter = null;
                history_listview.setAdapter(null);
                getLimitStartEnd();
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale
                // in-flight page is not appended to the emptied lists.
                if (list_member_point_task != null) list_member_point_task.cancel(true);
                list_member_point_task = new listMemberPointAsyncTask();
                list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                is_loading = true;
            }
        });
    }

    /**
     * The toolbar home arrow behaves like the back button; other items go to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps page to an inclusive window: page 3 gives limit_start (3-1)*10 = 20 and limit_end
     * 20+10-1 = 29.
     */
    void getLimitStartEnd() {
        limit_start = (page - 1) * amount_show_item;
        limit_end = (limit_start + amount_show_item) - 1;
    }

    /**
     * Holds the latest history task so the search button can cancel it before starting over.
     */
    listMemberPointAsyncTask list_member_point_task;
    /**
     * Fetches one page of point history for the current limit window and dates. The rows are
     * appended to the shared lists, and the list view and empty-state image are updated.
     */
    class listMemberPointAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server;
        String auth_id;
        String action;

        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        String error_message;

        @Override
        protected String doInBackground(String... postdata) {
            url_api_server = "";
            auth_id = "";
            // The action name is appended to the base URL to form the endpoint.
            action = "MemberPointHistory";

            // The scheme depends on ConfigApp.secure_connection.
            if (ConfigApp.secure_connection) url_api_server = "https://";
            else url_api_server = "http://";

            // Both branches build a default OkHttp client.
            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder okhttpclient_builder = new OkHttpClient.Builder();

                client = okhttpclient_builder.build();
            } else {
                client = new OkHttpClient();
            }

            // The environment flag picks the base host.
            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            // The limits go as decimal strings, e.g. "0" and "9" for page 1.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("start_date", start_date);
            form_builder.add("end_date", end_date);
            form_builder.add("merchant_id", merchant_id);

            RequestBody formBody = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            // Runs synchronously on the background thread. On IOException, response_code stays 0,
            // so onPostExecute takes the error branch and shows the no-connection message with
            // code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body can be read only once, so it is kept as a string for onPostExecute.
                response_string = response.body().string();

                // Raw responses are logged only outside production.
                if (!ConfigApp.production_environment) Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result string is not used by onPostExecute; all outcomes are read from the
            // task's fields.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden first so that every outcome below leaves the bar hidden.
            history_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    JSONArray balance_array;
                    JSONObject balance_object, data_object;
                    response_json = new JSONObject(response_string);
                    // err_code "0" means success; any other code shows err_message as a toast.
                    if (response_json.getString("err_code").equals("0")) {
                        data_object = response_json.getJSONObject("data");
                        balance_array = data_object.getJSONArray("balance_history");

                        // An empty page sets is_not_found, which stops the scroll listener from
                        // asking for more.
                        if (balance_array.length() > 0) {
                            for (int i=0;i<balance_array.length();i++) {
                                balance_object = balance_array.getJSONObject(i);

                                //add date
                                try {
                                    // The server date "yyyy-MM-dd HH:mm:ss" is split into a
                                    // display date "dd MMM yyyy" and a time "HH:mm:ss" kept in
                                    // list_history_time.
                                    balance_date = balance_object.getString("date");
                                    spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date newDate = spf.parse(balance_date);
                                    spf = new SimpleDateFormat("dd MMM yyyy");
                                    balance_date = spf.format(newDate);

                                    spf = new SimpleDateFormat("HH:mm:ss");
                                    list_history_time.add(spf.format(newDate));

                                    // Walks back to the nearest non-empty date label, across
                                    // earlier pages too. A row on the same day adds "", so only
                                    // the first row of each day carries a date: same day, same
                                    // day, next day gives label, "", label.
                                    if (list_history_date.size() > 0) {
                                        for (int x = list_history_date.size() - 1; x >= 0; x--) {
                                            balance_date2 = list_history_date.get(x);
                                            if (!balance_date2.equalsIgnoreCase("")) {
                                                if (balance_date.equalsIgnoreCase(balance_date2)) {
                                                    list_history_date.add("");
                                                } else {
                                                    list_history_date.add(balance_date);
                                                }
                                                break;
                                            }
                                        }
                                    } else {
                                        list_history_date.add(balance_date);
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    list_history_time.add("");
                                    list_history_date.add(balance_date);
                                }

                                //add amount (detail) transaction
                                list_history_balance_in.add(balance_object.getString("saldo_in"));
                                list_history_balance_out.add(balance_object.getString("saldo_out"));
                                list_history_balance_total.add(balance_object.getString("saldo_after"));
                                list_balance_description.add(balance_object.getString("description"));

                                //add detail transaction
                                list_history_module.add(balance_object.getString("module"));
                                list_history_type.add(balance_object.getString("type"));
                                list_history_reference_code.add(balance_object.getString("reference_code"));
                                list_history_remark.add(balance_object.getString("remark"));
                                // Unlike list_history_date, this list keeps the formatted date for
                                // every row.
                                list_history_date_balance.add(balance_date);
                            }
                        } else is_not_found=true;

                        // Only page 1 creates the adapter. It is given seven of the lists; the
                        // type, remark, reference code and per-row date lists are filled but not
                        // passed.
                        if (list_history_balance_in.size() > 0) {
                            if (page == 1) {
                                balance_adapter = new PointAdapter(getBaseContext(),
                                        list_history_balance_in,list_history_balance_out, list_history_balance_total,
                                        list_balance_description,list_history_date, list_history_time, list_history_module);

                                history_listview.setAdapter(balance_adapter);
                                balance_adapter.notifyDataSetChanged();

                                // The listener is installed only with a new adapter, so after a
                                // search it is replaced rather than stacked.
                                history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView absListView, int i) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                                        // i is the first visible position, i1 the visible count
                                        // and i2 the total items. A pending load counts as
                                        // finished once the total grows past previousTotal. After
                                        // page 1 with 10 rows, previousTotal becomes 10, page
                                        // becomes 2 and the window becomes 10..19.
                                        if (is_loading) {
                                            if (i2 > previousTotal) {
                                                is_loading = false;
                                                previousTotal = i2;
                                                page++;
                                                getLimitStartEnd();
                                            }
                                        }

                                        // Loads more when the rows not yet shown, i2 - i1, are no
                                        // more than i + 5. With 20 rows, 6 visible and the first
                                        // at 9: 14 <= 14, so page 3 is fetched.
                                        if (!is_loading && (i2 - i1) <= (i + visibleThreshold) && !is_not_found) {
                                            //on load more transaction
                                            list_member_point_task = new listMemberPointAsyncTask();
                                            list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            is_loading = true;
                                        }

                                    }
                                });
                            } else {
                                // Later pages were appended to the same list objects, so a notify
                                // is enough.
                                balance_adapter.notifyDataSetChanged();
                            }
                        }

                        // The empty-state image is shown only when no rows have been collected
                        // from any page.
                        if (list_history_balance_in.size() > 0) {
                            history_listview.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);
                        } else {
                            history_listview.setVisibility(View.GONE);
                            nodata_imageview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // On err_code 2399 the app opens the login screen, closes this task's
                        // activities and deletes the stored user data.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(DetailPointActivity.this, LoginActivity.class));

                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // 500 and 404 get their own messages. Every other code, including 0 after a failed
                // call, gets the no-connection message, each with the code appended.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be dismissed by tapping outside it. Retry reruns the same
                // request, because page and the limits only advance in onScroll.
                builder = new AlertDialog.Builder(DetailPointActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                history_progressbar.setVisibility(View.VISIBLE);
                                is_loading = true;
                                list_member_point_task = new listMemberPointAsyncTask();
                                list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                // The dialog is skipped if the activity is already finishing, since it cannot be
                // shown over a closing window.
                if (!DetailPointActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Fetches the member profile and, on success, shows balance_point in the balance row. It
     * builds its request the same way as the history task.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server;
        String auth_id;
        String action;

        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        String error_message;

        @Override
        protected String doInBackground(String... postdata) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            if (ConfigApp.secure_connection) url_api_server = "https://";
            else url_api_server = "http://";

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder okhttpclient_builder = new OkHttpClient.Builder();

                client = okhttpclient_builder.build();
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

            // Only session, language and member id are sent; no dates or limits.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            RequestBody formBody = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (!ConfigApp.production_environment) Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // This task shares the same progress bar as the history task.
            history_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    JSONObject data_object;
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        data_object = response_json.getJSONObject("data");
                        // Formats with comma grouping in the default locale's symbols and at most
                        // two decimals, without trailing zeros; 12345.5 becomes "12,345.5" where
                        // the comma is the grouping sign.
                        DecimalFormat decimalFormat = new DecimalFormat("#,###,###,###.##");

                        // fails with JSONException when reward is missing (a list only for CLM, else a number)
                        data_object.get("reward");

                        // balance_point arrives as a string and is parsed to a double before
                        // formatting.
                        point = Double.parseDouble(data_object.getString("balance_point"));
                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Point_Anda)) +" : "+decimalFormat.format(point)+" pts");

                        // The balance row becomes visible only after a successful profile
                        // response.
                        balance_linearlayout.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(DetailPointActivity.this, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Same err_code 2399 handling as the history task, except that it finishes
                        // and deletes the user data before starting the login screen.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent login_intent = new Intent(getApplicationContext(), LoginActivity.class);

                            finishAffinity();
                            helper.forceDeleteUserData();

                            startActivity(login_intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry here reruns only the profile request and leaves the history paging
                // untouched.
                builder = new AlertDialog.Builder(DetailPointActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                history_progressbar.setVisibility(View.VISIBLE);

                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                if (!DetailPointActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
