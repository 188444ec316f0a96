/*
 * Shows the logged-in member's top-up history for a chosen date range as a paged list, and fetches
 * the member profile alongside it. Loading starts through loadHistory once the fragment is both
 * started and visible; it resets paging state and the row lists, then runs two AsyncTasks that
 * POST form data to the configured server and handle the replies on the main thread. The history
 * task appends each accepted row to a set of parallel string lists, which TopupAdapter, the row
 * click handler and the scroll listener all share by index; the scroll listener requests further
 * pages. Server err_code 2399 sends the user back to LoginActivity, and HTTP failures show a retry
 * dialog.
 */
package com.dorlavik.dorlavik.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.dorlavik.dorlavik.TopupDetailActivity;
import com.dorlavik.dorlavik.helper.Helper;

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

public class HistoryTopupFragment extends Fragment {

    /**
     * appContext is the application context taken in onAttach and is used for Helper, the adapter
     * and the history toasts. appActivity is used wherever an activity is needed: dialogs,
     * intents, shared preferences and finishAffinity.
     */
    Context appContext;
    Activity appActivity;

    /**
     * Kept so that a reload, a new search or onDestroy can cancel the running task. An AsyncTask
     * cancelled before it finishes calls onCancelled instead of onPostExecute, so a stale page is
     * never appended to the lists.
     */
    listMemberTopupAsyncTask list_member_topup_task;
    getMemberProfileAsyncTask get_member_profile_task;

    /**
     * isStarted follows onStart and onStop, and isVisible follows setUserVisibleHint. History
     * loads only when both are true, whichever of the two callbacks sets the second one.
     */
    Boolean isStarted = false, isVisible = false;

    Helper helper;
    SimpleDateFormat spf;

    String session_id;
    String[] userdata;
    /**
     * start_date and end_date are sent as yyyy-MM-dd with a zero-padded month and day. month_idn
     * is shared by both pickers and only holds the month text for the label set last.
     */
    String start_date, end_date, date_now="", month_now="", month_idn="";

    DatePickerDialog startdate_dialogpicker, enddate_dialogpicker;

    ListView history_listview;
    ProgressBar history_progressbar;
    TextView start_date_label, end_date_label, balance_textview;
    ImageView nodata_imageview;
    LinearLayout merchant_linearlayout;
    Button search_btn;

    Calendar today_calendar;
    SharedPreferences shared_preferences;

    Double balance;

    /**
     * page is 1-based and amount_show_item is the page size; getLimitStartEnd turns them into the
     * row range limit_start to limit_end that is sent with each history request.
     */
    Integer amount_show_item, page, limit_start, limit_end;
    /**
     * previousTotal is the list row count recorded when the last page arrived. visibleThreshold is
     * how many rows from the end the user may be before the next page is requested.
     */
    Integer visibleThreshold = 5, previousTotal = 0;
    /**
     * is_loading is true from the moment a page request starts until onScroll sees the row count
     * grow. is_not_found is set once a page comes back empty, and it stops further paging until
     * the next reset.
     */
    Boolean is_loading = false, is_not_found = false;

    /**
     * Parallel lists with one entry per shown top-up row: index i in every list belongs to the
     * same row, and the adapter and the click handler rely on that. Each accepted row must add
     * exactly one entry to each list. list_topup_date holds the date only where a new day group
     * starts and "" otherwise, while list_topup_date_all holds the date for every row.
     */
    ArrayList<String> list_topup_nominal, list_topup_date, list_history_time, list_topup_date_all, list_history_time_all, list_topup_status_confirm, list_topup_code, list_reason, list_topup_id, list_is_online_payment, list_wait_online_payment, list_org_bank_id, list_bank_name,
            list_acc_no, list_acc_name, list_topup_nominal_confirm, list_unique_code, list_detailconfirm_code, list_nominal_total, list_payment_from, list_description_popup, list_is_already_topup,
            nominal_real;
    TopupAdapter balance_adapter;
    // Declare alertdialog builder
    AlertDialog.Builder builder;

    /**
     * balance_date is the current row's date after reformatting. balance_date2 is the last
     * non-empty group date found by scanning list_topup_date backwards.
     */
    String balance_date, balance_date2;

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        this.isVisible = visible;
        // The pager may call this before onStart, so loading waits until isStarted is also true.
        // is_loading is cleared so that loadHistory always starts a fresh first-page request.
        if (this.isStarted && this.isVisible) {
            is_loading = false;
            loadHistory();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() is non-null during onAttach, so both references are set before any view or
        // load code runs.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    /**
     * The host supplies the progress bar and may never set one, so every use below checks it for
     * null.
     */
    public void setProgressBar(ProgressBar progressbar){
        this.history_progressbar = progressbar;
    }

    @Override
    public void onStart() {
        super.onStart(); // Always call the superclass method first
        this.isStarted = true;
        // Runs on every start, so returning to this screen resets the range to today and fetches
        // again from page one.
        if (this.isStarted && this.isVisible) {
            is_loading = false;
            loadHistory();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing isStarted keeps setUserVisibleHint from loading while the fragment is stopped.
        this.isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the background thread, so a blocking HTTP call can end
        // early. Neither task then runs onPostExecute against the destroyed view.
        if(list_member_topup_task != null){ list_member_topup_task.cancel(true); }
        if(get_member_profile_task != null){ get_member_profile_task.cancel(true); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myInflatedView = inflater.inflate(R.layout.fragment_history_balance, container, false);

        // These views are looked up on each view creation. loadHistory uses them, so it must not
        // run before onCreateView.
        history_listview = (ListView)myInflatedView.findViewById(R.id.history_listview);
        search_btn = (Button)myInflatedView.findViewById(R.id.search_btn);
        end_date_label = (TextView)myInflatedView.findViewById(R.id.end_date_label);
        start_date_label = (TextView)myInflatedView.findViewById(R.id.start_date_label);
        nodata_imageview = (ImageView)myInflatedView.findViewById(R.id.nodata_imageview);
        merchant_linearlayout = (LinearLayout)myInflatedView.findViewById(R.id.merchant_linearlayout);
        balance_textview = (TextView)myInflatedView.findViewById(R.id.balance_textview);

        return myInflatedView;
    }

    /**
     * Resets paging and every row list, defaults both dates to today, and wires the date pickers
     * and the search button. It then starts the first history page and the profile request. The
     * lists are replaced with new objects rather than cleared, and the adapter is dropped with
     * them; a new adapter is built when page one arrives.
     */
    void loadHistory() {
        helper = new Helper(appContext);

        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        page = 1;
        amount_show_item = 10;
        is_not_found = false;
        previousTotal = 0;
        // cancel(false) lets a running request finish its HTTP call, but it still keeps that
        // task's onPostExecute from appending to the lists that are about to be replaced.
        if(list_member_topup_task != null){ list_member_topup_task.cancel(false); }


        list_topup_status_confirm = new ArrayList<>();
        list_topup_nominal = new ArrayList<>();
        list_topup_date = new ArrayList<>();
        list_history_time = new ArrayList<>();
        list_history_time_all = new ArrayList<>();
        list_topup_date_all = new ArrayList<>();
        list_topup_code = new ArrayList<>();
        list_reason = new ArrayList<>();
        list_topup_id = new ArrayList<>();
        list_is_online_payment = new ArrayList<>();
        list_wait_online_payment = new ArrayList<>();
        list_org_bank_id = new ArrayList<>();
        list_bank_name = new ArrayList<>();
        list_acc_no = new ArrayList<>();
        list_acc_name = new ArrayList<>();
        list_topup_nominal_confirm = new ArrayList<>();
        list_unique_code = new ArrayList<>();
        list_detailconfirm_code = new ArrayList<>();
        list_nominal_total = new ArrayList<>();
        list_payment_from = new ArrayList<>();
        list_description_popup = new ArrayList<>();
        list_is_already_topup = new ArrayList<>();
        nominal_real = new ArrayList<>();

        // Detaching the adapter empties the list on screen at once. onPostExecute builds a new
        // adapter only for page one.
        balance_adapter = null;
        history_listview.setAdapter(null);

        // getting current date
        today_calendar = Calendar.getInstance();

        // save last index of fragment view to shared preferences
        shared_preferences = appActivity.getSharedPreferences("history_fragment_view_index", Context.MODE_PRIVATE);
        // Stores "2" under set_index in the history_fragment_view_index preferences each time this
        // history view loads.
        SharedPreferences.Editor editor = shared_preferences.edit();
        editor.putString("set_index", "2");
        editor.commit();
        editor.apply();

        // Set visibility linear layout merchant to hide
        merchant_linearlayout.setVisibility(View.GONE);


        // Zero-pads the day and month so the request date is always yyyy-MM-dd. Calendar.MONTH is
        // 0-based, hence the +1: day 5 with month index 2 gives "05" and "03".
        if(today_calendar.get(Calendar.DATE) < 10){
            date_now = "0"+String.valueOf(today_calendar.get(Calendar.DATE));
        }else{
            date_now = String.valueOf(today_calendar.get(Calendar.DATE));
        }

        if((today_calendar.get(Calendar.MONTH)+1) < 10){
            month_now = "0"+String.valueOf(today_calendar.get(Calendar.MONTH)+1);
        }else{
            month_now = String.valueOf(today_calendar.get(Calendar.MONTH)+1);
        }

        // get month in indonesia
        month_idn = helper.getMonthInIndonesia(month_now);

        // Both ends default to today, so the first request covers a single day until the user
        // picks other dates.
        start_date = String.valueOf(today_calendar.get(Calendar.YEAR))+"-"+month_now+"-"+date_now;
        end_date = String.valueOf(today_calendar.get(Calendar.YEAR))+"-"+month_now+"-"+date_now;
        start_date_label.setText(date_now+" "+month_idn+" "+String.valueOf(today_calendar.get(Calendar.YEAR)));
        end_date_label.setText(date_now+" "+month_idn+" "+String.valueOf(today_calendar.get(Calendar.YEAR)));

        // The picker opens on today's date. onDateSet only stores start_date and updates the
        // label; nothing is fetched until the search button is pressed.
        startdate_dialogpicker = new DatePickerDialog(appActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String date = "";
                String month_string = "";

                if(day < 10){
                    date = "0"+String.valueOf(day);
                }else{
                    date = String.valueOf(day);
                }

                // DatePicker months are 0-based too, so month 2 becomes "03" and month 11 becomes
                // "12".
                if((month+1) < 10){
                    month_string = "0"+String.valueOf(month+1);
                }else{
                    month_string = String.valueOf(month+1);
                }

                start_date = String.valueOf(year) + "-" + month_string + "-" + date;

                // get month in indonesia
                month_idn = helper.getMonthInIndonesia(month_string);

                start_date_label.setText(date+" "+month_idn+" "+String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DATE));

        // Mirrors the start picker but writes end_date and its label, and it also overwrites the
        // shared month_idn.
        enddate_dialogpicker = new DatePickerDialog(appActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String date = "";
                String month_string = "";

                if(day < 10){
                    date = "0"+String.valueOf(day);
                }else{
                    date = String.valueOf(day);
                }

                if((month+1) < 10){
                    month_string = "0"+String.valueOf(month+1);
                }else{
                    month_string = String.valueOf(month+1);
                }

                end_date = String.valueOf(year) + "-" + month_string + "-" + date;

                // get month in indonesia
                month_idn = helper.getMonthInIndonesia(month_string);

                end_date_label.setText(date+" "+month_idn+" "+String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DATE));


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

        // Hidden again by the onPostExecute of whichever task finishes.
        if(history_progressbar != null){
            history_progressbar.setVisibility(View.VISIBLE);
        }

        // Both callers of loadHistory clear is_loading first, so this branch runs: page 1 gives
        // limit_start 0 and limit_end 9.
        if(!is_loading){
            //pagination
            getLimitStartEnd();
            list_member_topup_task = new listMemberTopupAsyncTask();
            list_member_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // is_loading stays true until onScroll sees the first page's rows, which keeps the scroll
        // listener from requesting another page in the meantime.
        is_loading = true;

        // get member detail
        get_member_profile_task = new getMemberProfileAsyncTask();
        // Runs in parallel with the history task on the thread pool, so the two replies can arrive
        // in either order and either one can hide the progress bar.
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // The search starts again from page one on emptied lists, as above, but keeps the picked
        // dates.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(history_progressbar != null){
                    history_progressbar.setVisibility(View.VISIBLE);
                }
                page = 1;
                is_not_found = false;
                previousTotal = 0;
                // The lists are cleared in place rather than replaced, so these same objects are
                // the ones handed to the new adapter when page one of the new range arrives.
                for (ArrayList<String> list : Arrays.asList(list_topup_status_confirm, list_topup_nominal, list_topup_date, list_history_time,
                        list_history_time_all, list_topup_date_all, list_topup_code, list_reason, list_topup_id, list_is_online_payment,
                        list_wait_online_payment, list_org_bank_id, list_bank_name, list_acc_no, list_acc_name, list_topup_nominal_confirm,
                        list_unique_code, list_detailconfirm_code, list_nominal_total, list_payment_from, list_description_popup,
                        list_is_already_topup, nominal_real)) list.clear();
                balance_adapter = null;
                history_listview.setAdapter(null);
                getLimitStartEnd();
                // cancel(true) makes sure that a page still in flight for the old range is never
                // appended to the newly cleared lists.
                if (list_member_topup_task != null) list_member_topup_task.cancel(true);
                list_member_topup_task = new listMemberTopupAsyncTask();
                list_member_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                is_loading = true;
            }
        });

    }

    /**
     * Converts the 1-based page into an inclusive row range: with 10 rows per page, page 1 gives 0
     * to 9 and page 3 gives 20 to 29. It must run after page changes and before a task starts,
     * because the task reads limit_start and limit_end when it builds its form.
     */
    void getLimitStartEnd(){
        limit_start = (page - 1) * amount_show_item;
        limit_end = limit_start + amount_show_item - 1;
    }

    /**
     * Fetches one page of top-up history, dated start_date to end_date, in the background and
     * appends its rows to the parallel lists on the main thread.
     */
    class listMemberTopupAsyncTask extends AsyncTask<String, Void, String> {

        int response_code;
        JSONObject response_json;
        OkHttpClient client;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        Response response;
        String url_api_server = "", auth_id = "", action = "", error_message, response_string;
        FormBody.Builder form_builder;

        @Override
        protected String doInBackground(String... params) {
            // The endpoint URL is the scheme, then the configured base for production or
            // development, then this action name.
            action = "MemberTopUpHistory";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            form_builder = new FormBody.Builder();

            // session_id, userdata and the dates are fragment fields read on the background
            // thread. userdata[0] is sent as member_id, so the user data must have at least one
            // entry.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            // These are read when the task runs, so the range sent is whatever getLimitStartEnd
            // set last before execution.
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("start_date", start_date);
            form_builder.add("end_date", end_date);

            FormBody body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {
                // execute() blocks this background thread. On IOException, response_code stays 0
                // and response_string stays null, and onPostExecute then shows the retry dialog
                // with the tidak_ada_koneksi_internet text and code 0.
                response = client.newCall(request).execute();
                response_code = response.code();
                // string() reads the whole body at once. The log line below runs only outside
                // production.
                response_string = response.body().string();

                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Check if fragment is shown
            if (isVisible) {
                // Reached only while the fragment is visible; otherwise this page's rows are
                // discarded and the progress bar is left as it was.
                if(history_progressbar != null){
                    history_progressbar.setVisibility(View.GONE);
                }

                // Only HTTP 200 is parsed. Any other code, including 0 from a failed call, goes to
                // the dialog branch.
                if(response_code == 200) {
                    try {
                        response_json = new JSONObject(response_string);

                        // err_code "0" means success. Any other code comes with an err_message,
                        // which is shown as a toast below.
                        if (response_json.getString("err_code").equals("0")){
                            JSONObject data_json = response_json.getJSONObject("data");
                            JSONArray topup_json = data_json.getJSONArray("topup_history");

                            // An empty topup_history array sets is_not_found, which stops the
                            // scroll listener from asking for more pages.
                            if(topup_json.length() > 0) {
                                for(int i = 0; i < topup_json.length(); i++) {
                                    JSONObject list = topup_json.getJSONObject(i);
                                    // Rows whose status_confirm is "cancel", in any letter case,
                                    // are skipped entirely, so a page of 10 can add fewer rows.
                                    if (!list.getString("status_confirm").equalsIgnoreCase("cancel")){
                                        try {
                                            balance_date = list.getString("date");

                                            // The server date "yyyy-MM-dd HH:mm:ss" is split into
                                            // a display date "dd MMM yyyy", in the default locale,
                                            // and a time "HH:mm:ss".
                                            spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date newDate = spf.parse(balance_date);

                                            spf = new SimpleDateFormat("dd MMM yyyy");
                                            balance_date = spf.format(newDate);

                                            spf = new SimpleDateFormat("HH:mm:ss");
                                            String history_time = spf.format(newDate);

                                            // The time is added only after parsing succeeds. On
                                            // ParseException the catch adds an empty time instead,
                                            // so each list still gets exactly one entry.
                                            list_history_time.add(history_time);

                                            // Day-group rule: scan backwards to the nearest
                                            // non-empty date, and store "" when it equals this
                                            // row's date, so the date is shown only on the first
                                            // row of each day. For rows on days D1, D1, D2 this
                                            // stores D1, "", D2. The very first row always stores
                                            // its date.
                                            if(list_topup_date.size() > 0) {
                                                for (int j = list_topup_date.size() - 1; j >= 0; j--) {
                                                    balance_date2 = list_topup_date.get(j);
                                                    if (!balance_date2.equalsIgnoreCase("")) {
                                                        if (balance_date.equalsIgnoreCase(balance_date2)) {
                                                            list_topup_date.add("");
                                                        } else {
                                                            list_topup_date.add(balance_date);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }else{
                                                list_topup_date.add(balance_date);
                                            }

                                        } catch (ParseException e) {
                                            // On a parse failure, the row keeps the raw server
                                            // date string as its group date, and its time is left
                                            // empty.
                                            e.printStackTrace();
                                            list_topup_date.add(balance_date);
                                            list_history_time.add("");
                                        }

                                        // getString throws JSONException when a key is missing,
                                        // which ends parsing of this response in the outer catch.
                                        // The optString fields below fall back to "" instead.
                                        list_topup_nominal.add(list.getString("nominal"));

                                        list_topup_status_confirm.add(list.getString("status_confirm"));

                                        list_topup_code.add(list.getString("code"));
                                        list_reason.add(list.getString("reason"));
                                        list_topup_id.add(list.getString("topup_id"));
                                        list_is_online_payment.add(list.getString("is_online_payment"));
                                        list_wait_online_payment.add(list.getString("wait_online_payment"));
                                        list_org_bank_id.add(list.getString("org_bank_id"));
                                        list_bank_name.add(list.getString("bank"));
                                        list_acc_no.add(list.getString("acc_no"));
                                        list_acc_name.add(list.getString("acc_name"));
                                        // Both list_topup_nominal_confirm and list_nominal_total
                                        // come from nominal_total. The first read requires the
                                        // key, and the second one defaults to "".
                                        list_topup_nominal_confirm.add(list.getString("nominal_total"));
                                        list_unique_code.add(list.optString("digit_random"));
                                        list_detailconfirm_code.add(list.optString("detail"));
                                        list_nominal_total.add(list.optString("nominal_total"));
                                        list_payment_from.add(list.optString("payment_from"));
                                        list_description_popup.add(list.optString("description"));
                                        list_is_already_topup.add(list.optString("is_already_topup"));
                                        nominal_real.add(list.optString("nominal_real"));

                                        // Full date for every row, unlike list_topup_date. After a
                                        // parse failure it holds the raw server string.
                                        list_topup_date_all.add(balance_date);
                                    }
                                }
                            }else{
                                is_not_found = true;
                            }

                            // Page 1 builds the adapter and the click and scroll listeners. Later
                            // pages only notify the adapter, because it was given these same list
                            // objects and the new rows were appended to them.
                            if (list_topup_nominal.size() > 0) {
                                if (page == 1) {
                                    balance_adapter = new TopupAdapter(appContext, list_topup_status_confirm, list_topup_nominal, list_topup_date, list_history_time, list_topup_code, list_wait_online_payment, list_unique_code);
                                    history_listview.setAdapter(balance_adapter);
                                    balance_adapter.notifyDataSetChanged();

                                    history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Opens TopupDetailActivity with every field of the
                                            // tapped row, read at the same position from each
                                            // parallel list. status, module, is_detail_confirm and
                                            // is_request_topup are fixed values for every row, and
                                            // status_confirm is sent as both description and
                                            // remark.
                                            Intent intent = new Intent(appActivity, TopupDetailActivity.class);
                                            intent.putExtra("status", "topup");
                                            intent.putExtra("description", list_topup_status_confirm.get(position));
                                            intent.putExtra("module", "Top Up");
                                            intent.putExtra("saldo_in", list_topup_nominal.get(position));
                                            intent.putExtra("reference_code", list_topup_code.get(position));
                                            intent.putExtra("date", list_topup_date_all.get(position));
                                            intent.putExtra("time", list_history_time.get(position));
                                            intent.putExtra("remark", list_topup_status_confirm.get(position));
                                            intent.putExtra("reason", list_reason.get(position));
                                            intent.putExtra("topup_id", list_topup_id.get(position));
                                            intent.putExtra("is_online_payment", list_is_online_payment.get(position));
                                            intent.putExtra("wait_online_payment", list_wait_online_payment.get(position));
                                            intent.putExtra("org_bank_id", list_org_bank_id.get(position));
                                            intent.putExtra("bank_name", list_bank_name.get(position));
                                            intent.putExtra("acc_no", list_acc_no.get(position));
                                            intent.putExtra("acc_name", list_acc_name.get(position));
                                            intent.putExtra("amount_confirm", list_topup_nominal_confirm.get(position));
                                            intent.putExtra("unique_code", list_unique_code.get(position));
                                            intent.putExtra("detail_confirm", list_detailconfirm_code.get(position));
                                            intent.putExtra("is_detail_confirm", "1");
                                            intent.putExtra("amountNominal", list_nominal_total.get(position));
                                            intent.putExtra("payment_from", list_payment_from.get(position));
                                            intent.putExtra("description_popup", list_description_popup.get(position));
                                            intent.putExtra("is_request_topup", "0");
                                            intent.putExtra("is_already_topup", list_is_already_topup.get(position));
                                            intent.putExtra("nominal_real", nominal_real.get(position));

                                            appActivity.startActivity(intent);
                                        }
                                    });


                                    // Load the next page when the list is scrolled near its end
                                    history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(AbsListView absListView, int i) {

                                        }

                                        @Override
                                        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                            // A page has arrived when the row count grows past
                                            // previousTotal while is_loading is set. The flag is
                                            // then cleared, and page and the limits advance, ready
                                            // for the next request. For example, after page 1
                                            // arrives with 10 rows, 10 > 0, so page becomes 2 with
                                            // limits 10 to 19.
                                            if (is_loading) {
                                                if (totalItemCount > previousTotal) {
                                                    is_loading = false;
                                                    previousTotal = totalItemCount;

                                                    page++;

                                                    getLimitStartEnd();
                                                }
                                            }

                                            // Fetches when the user is within visibleThreshold
                                            // rows of the end. With 10 rows, 6 visible and the
                                            // first at 0, 10 - 6 = 4 <= 0 + 5, so page 2 is
                                            // requested at once without any scrolling. is_loading
                                            // is set right away so later scroll events do not
                                            // start a second request.
                                            if (!is_loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !is_not_found) {
                                                list_member_topup_task = new listMemberTopupAsyncTask();
                                                list_member_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                is_loading = true;
                                            }
                                        }
                                    });
                                }else{
                                    // Later pages only added rows to lists the adapter already
                                    // holds, so a refresh is enough.
                                    balance_adapter.notifyDataSetChanged();
                                }
                            }

                            // Visibility depends on the total number of rows, not just this page,
                            // so an empty later page keeps the list on screen.
                            if (list_topup_nominal.size() > 0) {
                                history_listview.setVisibility(View.VISIBLE);
                                nodata_imageview.setVisibility(View.GONE);
                            } else {
                                history_listview.setVisibility(View.GONE);
                                nodata_imageview.setVisibility(View.VISIBLE);
                            }
                        }else
                        {
                            // Shown for every non-zero err_code, including 2399 before the
                            // redirect below.
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            // For err_code 2399, this activity and those below it in the task with
                            // the same affinity are finished, stored user data is cleared through
                            // Helper, and LoginActivity is started.
                            if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                                Intent intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                helper.forceDeleteUserData();
                                startActivity(intent);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The message depends on the status: 500 and 404 have their own string
                    // resources, and every other code, including 0 from a failed call, uses
                    // tidak_ada_koneksi_internet. Each message ends with the code, such as "(... :
                    // 404)".
                    error_message = "";
                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                    }

                    // The dialog cannot be dismissed without choosing, so the user must pick retry
                    // or cancel. Retry sends the same page again with the current limits, since
                    // nothing was advanced. After cancel, is_loading stays true, so scrolling
                    // requests nothing more until the next loadHistory or search.
                    builder = new AlertDialog.Builder(appActivity).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if(history_progressbar != null){
                                        history_progressbar.setVisibility(View.VISIBLE);
                                    }

                                    is_loading = true;
                                    list_member_topup_task = new listMemberTopupAsyncTask();
                                    list_member_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // A dialog cannot be shown on the window of a finishing activity, so in that
                    // case it is skipped.
                    if(!appActivity.isFinishing()){
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Fetches the member profile using the same URL, client and error-handling scheme as the
     * history task. It posts only the session, the language and the member id, and on success it
     * stores the balance.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {

        int response_code;
        JSONObject response_json;
        OkHttpClient client;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        Response response;
        String url_api_server = "", auth_id = "", action = "", error_message, response_string;
        FormBody.Builder form_builder;

        @Override
        protected String doInBackground(String... params) {
            action = "MemberGetProfile";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            form_builder = new FormBody.Builder();

            // Same session and member fields as the history request, without paging or dates.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            FormBody body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Unlike the history task, this runs even when the fragment is not visible. It hides
            // the shared progress bar even if a history page is still loading.
            if(history_progressbar != null){
                history_progressbar.setVisibility(View.GONE);
            }

            if(response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject profile_json =  response_json.getJSONObject("data");
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

                        // The string field "balance" is parsed into the fragment's balance field.
                        balance = Double.parseDouble(profile_json.getString("balance"));

                        // The text view is hidden on success rather than filled with the balance.
                        balance_textview.setVisibility(View.GONE);

                    } else {
                        Toast.makeText(appActivity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Same handling as in the history task: the session ends and LoginActivity
                        // is started.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            Intent intent = new Intent(appActivity, LoginActivity.class);
                            appActivity.finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }

                // Retry runs only the profile request again; the history list is left untouched.
                builder = new AlertDialog.Builder(appActivity).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if(history_progressbar != null){
                                    history_progressbar.setVisibility(View.VISIBLE);
                                }

                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Skipped when the activity is finishing, as in the history task.
                if(!appActivity.isFinishing()){
                    builder.show();
                }
            }
        }
    }

}
