/*
 * Shows a merchant-specific reward history screen. On creation it reads the session and member
 * data, sets both date labels to today, and starts two background requests in parallel. One
 * request fetches a page of reward history entries; the other fetches the member profile, whose
 * reward balance for the given merchant_id fills the header. History rows are parsed into parallel
 * lists that the adapter shares, so later pages are appended to those same lists and only need a
 * notify. A scroll listener drives paging through page, limit_start and limit_end, guarded by
 * is_loading and is_not_found, and any non-200 reply shows a retry dialog.
 */
package com.dorlavik.dorlavik.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.RewardDetailActivity;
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in package-visible fields that the inner AsyncTask classes and the
 * listeners read and write directly, so they all share one copy of the lists and paging values.
 */
public class DetailRewardActivity extends MSAppCompatActivity {
    /**
     * page is one-based and amount_show_item is the page size. previousTotal is the item count the
     * scroll listener last saw, and visibleThreshold is how close to the end a new page is
     * requested. limit_start and limit_end are the inclusive row range sent to the server, derived
     * by getLimitStartEnd.
     */
    Integer page, amount_show_item, previousTotal = 0, visibleThreshold = 5, limit_start, limit_end;
    SharedPreferences shared_preferences;
    Helper helper;
    /**
     * start_date and end_date hold yyyy-MM-dd strings set from today and from the pickers.
     * balance_date and balance_date2 are scratch values used while grouping rows by day.
     * merchant_id comes from the launching intent and is used by both requests.
     */
    String session_id, date_now = "", month_now = "", balance_date, balance_date2, start_date, end_date, month_idn = "", merchant_id;
    String[] userdata;
    AlertDialog.Builder builder;
    listMemberRewardAsyncTask list_member_reward_task;
    getMemberProfileAsyncTask get_member_profile_task;
    SimpleDateFormat spf;
    DatePickerDialog startdate_dialogpicker, enddate_dialogpicker;
    Calendar today_calendar;
    Bundle extras;
    Toolbar main_toolbar;
    Button search_btn;
    TextView start_date_label, end_date_label, balance_textview, titleToolbar;
    /**
     * Reward balance taken from the profile reply; it stays null until an entry with a matching
     * merchant_id is found.
     */
    Integer reward;

    ImageView nodata_imageview;
    ListView history_listview;
    /**
     * Parallel lists: index i of each list describes the same history entry. The adapter and the
     * item click handler both index them by list position, so every entry must add exactly one
     * value to each list.
     */
    ArrayList<String> list_history_balance_in, list_history_balance_out, list_history_balance_total, list_history_time, list_history_date_balance, list_history_date, list_balance_description, list_history_module, list_history_type, list_history_reference_code, list_history_remark, list_history_transaction_code;
    DetailRewardAdapterAdapter balance_adapter;

    /**
     * is_loading is true while a page request is outstanding and not yet consumed by the scroll
     * listener. is_not_found becomes true once a page comes back empty, and from then on it blocks
     * further paging requests.
     */
    Boolean is_loading = false, is_not_found = false;

    ProgressBar history_progressbar;

    Activity appActivity;

    // region Activity Event Handlers
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_reward);


        history_listview = (ListView) findViewById(R.id.history_listview);
        history_progressbar = (ProgressBar) findViewById(R.id.history_progressbar);
        search_btn = (Button) findViewById(R.id.search_btn);
        end_date_label = (TextView) findViewById(R.id.end_date_label);
        start_date_label = (TextView) findViewById(R.id.start_date_label);

        nodata_imageview = (ImageView) findViewById(R.id.nodata_imageview);

        balance_textview = (TextView) findViewById(R.id.balance_textview);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);


        // Records set_index as "1" in the private preferences file each time this screen is
        // created; commit writes it synchronously.
        shared_preferences = getSharedPreferences("history_fragment_view_index", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editing = shared_preferences.edit();
        editing.putString("set_index", "1");
        editing.commit();
        editing.apply();

        helper = new Helper(getApplicationContext());
        // The session id and user data are read once here and reused by every request; userdata[0]
        // is sent as member_id.
        session_id = helper.getSessionId();

        // get user data
        userdata = helper.getUserData();

        // get date now
        today_calendar = Calendar.getInstance();




        // get extras intent
        extras = getIntent().getExtras();
        // The launching intent must carry extras with merchant_id, since getExtras is read
        // directly and the value feeds both requests.
        merchant_id = extras.getString("merchant_id");



        // set variables as default value
        page = 1;
        // Paging starts at page 1 with 10 rows per page.
        amount_show_item = 10;
        is_not_found = false;
        is_loading = false;
        previousTotal = 0;


        // Check for date fill zero
        if (today_calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            date_now = "0" + String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            date_now = String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));
        }

        // Check for date fill zero
        if (today_calendar.get(Calendar.MONTH) + 1 < 10) {
            month_now = "0" + String.valueOf(today_calendar.get(Calendar.MONTH) + 1);
        } else {
            month_now = String.valueOf(today_calendar.get(Calendar.MONTH) + 1);
        }

        // replace month english to indonesia
        month_idn = helper.getMonthInIndonesia(month_now);


        // set default tanggal
        start_date = today_calendar.get(Calendar.YEAR) + "-" + month_now + "-" + date_now;
        // Both ends of the range default to today in yyyy-MM-dd form, and the labels show the same
        // day as day, month name and year.
        end_date = today_calendar.get(Calendar.YEAR) + "-" + month_now + "-" + date_now;

        start_date_label.setText(date_now + " " + month_idn + " " + today_calendar.get(Calendar.YEAR));
        end_date_label.setText(date_now + " " + month_idn + " " + today_calendar.get(Calendar.YEAR));

        // The toolbar title comes from the string resource passed through Language.getLanguage,
        // the same way every user-facing text on this screen is built.
        titleToolbar.setText(Language.getLanguage(getString(R.string.Histori_Reward)));

        // Set ActionBar
        main_toolbar.setTitle("");
        // The support action bar is used only for the up arrow; its own title is cleared so only
        // the custom txt_toolbar text shows.
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The start picker opens on today. Choosing a date rewrites start_date and the start label
        // with the same padding rules as onCreate, so month index 0 and day 5 in year Y give
        // Y-01-05.
        startdate_dialogpicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String s_day = "", s_month = "";


                // Check for date fill zero
                if (dayOfMonth < 10) {
                    s_day = "0" + String.valueOf(dayOfMonth);
                } else {
                    s_day = String.valueOf(dayOfMonth);
                }


                // Check for date fill zero
                if (monthOfYear + 1 < 10) {
                    s_month = "0" + String.valueOf(monthOfYear + 1);
                } else {
                    s_month = String.valueOf(monthOfYear + 1);
                }


                // set tanggal bedasarkan date picker
                start_date = String.valueOf(year) + "-" + s_month + "-" + s_day;

                // replace month english to indonesia
                month_idn = helper.getMonthInIndonesia(s_month);

                start_date_label.setText(s_day + " " + month_idn + " " + String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DAY_OF_MONTH));


        // The end picker mirrors the start picker but writes end_date and end_date_label. Both
        // listeners share month_idn, which ends up holding whichever month was picked last.
        enddate_dialogpicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String s_day = "", s_month = "";

                // Check for date fill zero
                if (dayOfMonth < 10) {
                    s_day = "0" + String.valueOf(dayOfMonth);
                } else {
                    s_day = String.valueOf(dayOfMonth);
                }


                // Check for date fill zero
                if (monthOfYear + 1 < 10) {
                    s_month = "0" + String.valueOf(monthOfYear + 1);
                } else {
                    s_month = String.valueOf(monthOfYear + 1);
                }


                // set tanggal bedasarkan date picker
                end_date = String.valueOf(year) + "-" + s_month + "-" + s_day;

                // replace month english to indonesia
                month_idn = helper.getMonthInIndonesia(s_month);

                end_date_label.setText(s_day + " " + month_idn + " " + String.valueOf(year));


            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DAY_OF_MONTH));


        // Tapping either label opens its picker; each dialog is built once in onCreate and reused
        // for every tap.
        start_date_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startdate_dialogpicker.show();
            }
        });

        end_date_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enddate_dialogpicker.show();
            }
        });

        // show progress bar first time load
        history_progressbar.setVisibility(View.VISIBLE);

        // The lists must exist before the first task starts, because onPostExecute appends to them
        // and the adapter is built on them.
        list_balance_description = new ArrayList<>();
        list_history_balance_in = new ArrayList<>();
        list_history_balance_out = new ArrayList<>();
        list_history_balance_total = new ArrayList<>();
        list_history_date = new ArrayList<>();
        list_history_module = new ArrayList<>();
        list_history_transaction_code = new ArrayList<>();
        list_history_time = new ArrayList<>();
        list_history_date_balance = new ArrayList<>();
        list_history_type = new ArrayList<>();
        list_history_remark = new ArrayList<>();
        list_history_reference_code = new ArrayList<>();
        // Computes the first range, rows 0 to 9, before the first request reads it.
        getLimitStartEnd();

        list_member_reward_task = new listMemberRewardAsyncTask();
        // Both requests run on the thread pool executor, so they proceed in parallel rather than
        // one after another.
        list_member_reward_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // is_loading is set so that the scroll listener, once attached, treats the first growth of
        // the list as this load finishing and moves page forward.
        is_loading = true;
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Search starts the history again from page one on emptied lists, as above, with the
        // picked dates.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                history_progressbar.setVisibility(View.VISIBLE);
                page = 1;
                is_not_found = false;
                previousTotal = 0;
                if (list_member_reward_task != null) list_member_reward_task.cancel(true);
                for (ArrayList<String> list : Arrays.asList(list_balance_description, list_history_balance_in, list_history_balance_out,
                        list_history_balance_total, list_history_date, list_history_module, list_history_transaction_code, list_history_time,
                        list_history_date_balance, list_history_type, list_history_remark, list_history_reference_code)) list.clear();
                balance_adapter = null;
                history_listview.setAdapter(null);
                getLimitStartEnd();
                list_member_reward_task = new listMemberRewardAsyncTask();
                list_member_reward_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                is_loading = true;
            }
        });

    }
    // endregion Activity Event Handlers


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow (android.R.id.home) acts as the back button; other items go to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }


    // region Get Limit Start And Limit End
    void getLimitStartEnd() {
        // Turns the one-based page into an inclusive row range: with 10 rows per page, page 1
        // gives 0 to 9 and page 3 gives 20 to 29.
        limit_start = (page - 1) * amount_show_item;
        limit_end = limit_start + amount_show_item - 1;
    }
    // endregion Get Limit Start And Limit End




    // region Asynchronous Get List Member Reward Task
    class listMemberRewardAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Each instance serves one request, so a new task is created for every page, search or
         * retry, since an AsyncTask runs only once. Response state is kept in fields so
         * onPostExecute can read what doInBackground stored.
         */
        Response response;
        OkHttpClient client;
        FormBody.Builder form_builder;
        JSONObject response_json;
        int response_code;
        String url_api_server, action, response_string, error_message, auth_id;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";




            // The endpoint name is appended to the base URL only after the scheme and the
            // environment host are chosen.
            action = "MemberRewardHistory";

            //region Secure Connect
            if (ConfigApp.secure_connection) {
                // The URL scheme depends only on ConfigApp.secure_connection.
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }
            //endregion Secure Connect

            //region HTTP Client
            if (ConfigApp.secure_connection) {
                final OkHttpClient.Builder client_builder = new OkHttpClient.Builder();

                client = client_builder.build();
            } else {
                client = new OkHttpClient();
            }

            //endregion HTTP Client

            // region Get VAR From ConfigApp
            if (ConfigApp.production_environment) {
                // Host and auth_id come from either the production or the development pair in
                // ConfigApp.
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            // endregion Get VAR From ConfigApp
            // region Set Parameter URL
            url_api_server += action;
            // endregion Set Parameter URL

            form_builder = new FormBody.Builder();
            // Form values are read from the activity fields when the background thread runs, so
            // limit_start and limit_end reflect the page as of this call, and the dates the picked
            // ones.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("start_date", start_date);
            form_builder.add("end_date", end_date);
            form_builder.add("merchant_id", merchant_id);

            FormBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();
            try {
                // execute blocks this background thread. On IOException, response_code keeps its
                // default of 0, which onPostExecute reports with the generic connection message.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw replies are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // onPostExecute ignores this return value and reads the fields instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so views and the shared lists are changed here without
            // locking.
            history_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // err_code "0" means success; any other code goes to the toast branch below.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        JSONArray balance_history = data.getJSONArray("balance_history");


                        // An empty page sets is_not_found, which stops the scroll listener from
                        // requesting more pages.
                        if (balance_history.length() > 0) {
                            for (int i = 0; i < balance_history.length(); i++) {
                                JSONObject balance_history_detail = balance_history.getJSONObject(i);

                                try {
                                    balance_date = balance_history_detail.getString("date");

                                    // The server date is parsed as yyyy-MM-dd HH:mm:ss, then split
                                    // into a display date (dd MMM yyyy) and a time (HH:mm:ss),
                                    // both from the same parsed Date.
                                    spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    Date date_tmp = spf.parse(balance_date);

                                    spf = new SimpleDateFormat("dd MMM yyyy");
                                    balance_date = spf.format(date_tmp);

                                    spf = new SimpleDateFormat("HH:mm:ss");
                                    list_history_time.add(spf.format(date_tmp));

                                    // show the date only on the first entry of each day
                                    if (list_history_date.size() > 0) {
                                        // The backward scan skips blank entries to find the most
                                        // recent date actually shown. For rows on days A, A, B the
                                        // list becomes A, blank, B, and the very first row always
                                        // gets its date.
                                        for (int j = list_history_date.size() - 1; j >= 0; j--) {
                                            balance_date2 = list_history_date.get(j);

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

                                // Each getString throws JSONException if its key is missing, and
                                // the outer catch then abandons the rest of the page.
                                list_history_balance_in.add(balance_history_detail.getString("saldo_in"));
                                list_history_balance_out.add(balance_history_detail.getString("saldo_out"));
                                list_history_balance_total.add(balance_history_detail.getString("saldo_after"));
                                list_balance_description.add(balance_history_detail.getString("description"));
                                list_history_module.add(balance_history_detail.getString("module"));
                                list_history_type.add(balance_history_detail.getString("type"));
                                list_history_reference_code.add(balance_history_detail.getString("reference_code"));
                                list_history_remark.add(balance_history_detail.getString("remark"));
                                // Keeps the formatted date for every row, blank in the list or
                                // not, so the detail screen always receives a date.
                                list_history_date_balance.add(balance_date);
                            }
                        } else {
                            is_not_found = true;
                        }

                        if (list_history_balance_in.size() > 0) {
                            // The adapter and listeners are set up only for page 1. Later pages
                            // are appended to the same lists the adapter holds, so
                            // notifyDataSetChanged is enough.
                            if (page == 1) {
                                balance_adapter = new DetailRewardAdapterAdapter(getBaseContext(), list_history_balance_in, list_history_balance_out, list_history_balance_total, list_balance_description, list_history_date, list_history_time, list_history_module);
                                history_listview.setAdapter(balance_adapter);
                                balance_adapter.notifyDataSetChanged();
                                history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Only entries of type balance_manual open the detail
                                        // screen, and taps on other rows do nothing. position
                                        // indexes the parallel lists directly.
                                        if (list_history_type.get(position).equals("balance_manual")){
                                            Intent detail_intent = new Intent(DetailRewardActivity.this, RewardDetailActivity.class);
                                            detail_intent.putExtra("description", list_balance_description.get(position));
                                            detail_intent.putExtra("type", "reward");
                                            detail_intent.putExtra("module", list_history_module.get(position));
                                            detail_intent.putExtra("date", list_history_date_balance.get(position));
                                            detail_intent.putExtra("reference_code", list_history_reference_code.get(position));
                                            detail_intent.putExtra("remark", list_history_remark.get(position));
                                            detail_intent.putExtra("saldo_in", list_history_balance_in.get(position));
                                            detail_intent.putExtra("saldo_out", list_history_balance_out.get(position));
                                            startActivity(detail_intent);
                                        }
                                    }
                                });
                                history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        // While a load is pending, an item count larger than the
                                        // last one seen means that page has arrived. Loading then
                                        // clears, the count is saved, and page and the row range
                                        // advance for the next request.
                                        if (is_loading) {
                                            if (totalItemCount > previousTotal) {
                                                is_loading = false;
                                                previousTotal = totalItemCount;
                                                page++;
                                                getLimitStartEnd();
                                            }
                                        }

                                        // Requests the next page once the rows below the visible
                                        // ones are within visibleThreshold of the first visible
                                        // row. For example, 10 items, 6 visible and first at 0
                                        // give 4 <= 5, which triggers a load; is_not_found blocks
                                        // this after an empty page.
                                        if (!is_loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                                            if (is_not_found == false) {
                                                list_member_reward_task = new listMemberRewardAsyncTask();
                                                list_member_reward_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                is_loading = true;
                                            }
                                        }
                                    }
                                });
                            } else {
                                balance_adapter.notifyDataSetChanged();
                            }
                        }

                        // Chooses between the list and the empty image from all rows collected so
                        // far, not from this page alone.
                        if (list_history_balance_in.size() > 0) {
                            history_listview.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);
                        } else {
                            history_listview.setVisibility(View.GONE);
                            nodata_imageview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // region Session Expired
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent login_intent = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(login_intent);
                        }
                        // endregion Session Expired
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Maps the status to a message: 500 and 404 have their own texts, and anything
                // else, including 0 from a failed call, uses the no-connection text. Each message
                // ends with the numeric code.
                error_message = "";

                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be dismissed by back or an outside tap. Retry starts a fresh
                // task with is_loading set, and cancel just closes the dialog.
                builder = new AlertDialog.Builder(DetailRewardActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int sub_id) {
                                history_progressbar.setVisibility(View.VISIBLE);
                                is_loading = true;
                                list_member_reward_task = new listMemberRewardAsyncTask();
                                list_member_reward_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Avoids showing a dialog over an activity that is already closing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
    // endregion Asynchronous Get List Member Reward Task



    // region Asynchronous Get Member Profile Task
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Follows the same request flow as the history task but calls MemberGetProfile with only
         * session, language and member id, and uses the reply to fill the reward balance label.
         */
        Response response;
        OkHttpClient client;
        FormBody.Builder form_builder;
        JSONObject response_json;
        int response_code;
        String url_api_server, action, response_string, error_message, auth_id;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";



            action = "MemberGetProfile";

            //region Secure Connect
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }
            //endregion Secure Connect

            //region HTTP Client
            if (ConfigApp.secure_connection) {
                final OkHttpClient.Builder client_builder = new OkHttpClient.Builder();

                client = client_builder.build();
            } else {
                client = new OkHttpClient();
            }

            //endregion HTTP Client

            // region Get VAR From ConfigApp
            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            // endregion Get VAR From ConfigApp
            // region Set Parameter URL
            url_api_server += action;
            // endregion Set Parameter URL

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            FormBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();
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
        protected void onPostExecute(String s) {
            history_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        // The pattern groups digits in threes and shows up to two decimals; for
                        // example, 1234567 formats as 1,234,567 under an English locale.
                        DecimalFormat decimal = new DecimalFormat("#,###,###,###.##");


                        JSONArray reward_info = data.getJSONArray("reward");
                        if (reward_info.length() > 0) {
                            for (int i = 0; i < reward_info.length(); i++) {
                                JSONObject reward_info_detail = reward_info.getJSONObject(i);
                                // Merchant ids are compared ignoring case, and if several entries
                                // match, the last one wins.
                                if (reward_info_detail.getString("merchant_id").equalsIgnoreCase(merchant_id)) {
                                    reward = reward_info_detail.getInt("balance_reward");
                                }
                            }
                        }

                        // The label is written on a successful reply once reward has been set,
                        // using reward as it was last set.
                        if (reward != null) balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda))+" : "
                                + decimal.format(reward));

                    } else {
                        Toast.makeText(DetailRewardActivity.this, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // region Session Expired
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent login_intent = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(login_intent);
                        }
                        // endregion Session Expired
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";

                if (response_code == 500) {
                    // Uses the same status-to-message mapping as the history task, so a failed
                    // call with code 0 shows the no-connection text.
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(DetailRewardActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            // Retry reruns only the profile request; unlike the history retry, it
                            // leaves is_loading unchanged.
                            public void onClick(DialogInterface dialog, int id) {
                                history_progressbar.setVisibility(View.VISIBLE);
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // As in the history task, the dialog is not shown over an activity that is already
                // closing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
    // endregion Asynchronous Get Member Profile Task
}
