/*
 * Shows the member's balance history for a date range as a paged list, with the current balance
 * above it. loadHistory runs only once the fragment is both started and visible, whichever of
 * onStart and setUserVisibleHint comes second. It resets the paging state and the parallel row
 * lists, sets both dates to today, wires the date pickers and the search button, and starts two
 * background tasks. One task posts to MemberBalanceHistory and the other to MemberGetProfile. Each
 * history page is appended to the lists in onPostExecute, and on page one the list gets an adapter
 * and click and scroll listeners. The scroll listener, the search button, the retry dialog and the
 * tasks all share page, limit_start, limit_end, is_loading, previousTotal and is_not_found.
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

import com.dorlavik.dorlavik.BalanceDetailActivity;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.TransactionDetailActivity;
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

public class HistoryBalanceFragment extends Fragment {

    /**
     * Both are set in onAttach. appContext is the application context, which is used for Helper,
     * toasts and the adapter, while appActivity is used for dialogs and starting activities.
     */
    Activity appActivity;
    Context appContext;

    /**
     * This is given by the host through setProgressBar and may stay null, so every use checks for
     * null first.
     */
    ProgressBar history_progressbar;
    ListView history_listview;
    Button search_btn;
    ImageView nodata_imageview;
    LinearLayout merchant_linearlayout;
    TextView start_date_label, end_date_label, balance_textview;
    /**
     * Hold today's day and month as two-digit strings, and the month name that
     * Helper.getMonthInIndonesia returns for the two-digit month.
     */
    String date_now = "", month_now = "", month_idn = "";
    Calendar today_calendar;
    DatePickerDialog startdate_dialogpicker, enddate_dialogpicker;

    /**
     * These are "yyyy-MM-dd" strings sent as start_date and end_date. The date pickers rewrite
     * them, and loadHistory resets both to today.
     */
    String start_date, end_date;
    /**
     * The scroll listener asks for the next page once the last loaded row is within this many rows
     * of the visible window.
     */
    Integer visibleThreshold = 5;
    /**
     * page is one-based and amount_show_item is rows per page. limit_start and limit_end form the
     * inclusive row range sent to the server, and previousTotal is the list's item count when the
     * last page arrived.
     */
    Integer page, amount_show_item, limit_start, limit_end, previousTotal = 0;
    /**
     * is_loading is true while a history page request is outstanding. is_not_found is set once a
     * page comes back empty. isStarted and isVisible together decide when loadHistory runs.
     */
    Boolean is_loading = false, is_not_found = false, isStarted = false, isVisible = false;

    SimpleDateFormat spf;
    Double balance;

    BalanceAdapter balance_adapter;
    /**
     * These are parallel lists, one entry per history row, so index i in every list is the same
     * row and all must be appended together. list_history_date holds "" for rows that repeat the
     * previous day, while list_history_date_balance keeps the date for every row.
     */
    ArrayList<String> list_history_balance_in, list_history_balance_out, list_history_balance_total,
            list_history_date, list_history_module, list_history_transaction_code,
            list_history_reference_code, list_history_remark, list_history_date_balance, list_history_time,
            list_balance_description;
    /**
     * balance_date is the formatted date of the row being parsed, and balance_date2 is scratch for
     * the earlier date it is compared with.
     */
    String balance_date2, balance_date;

    /**
     * These are kept so that onDestroy can cancel both, and so loadHistory and the search button
     * can cancel an earlier history request.
     */
    getMemberProfileAsyncTask get_member_profile_task;
    listMemberBalanceAsyncTask list_member_balance_task;

    Helper helper;
    /**
     * Element 0 is sent as member_id in both requests.
     */
    String[] userdata;
    String session_id;
    SharedPreferences shared_preferences;
    AlertDialog.Builder builder;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public HistoryBalanceFragment(){

    }

    /**
     * This records visibility and loads when the fragment is already started. is_loading is
     * cleared first so loadHistory always starts a fresh history request.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        isVisible = isVisibleToUser;

        if(isStarted && isVisible) {
            is_loading = false;
            loadHistory();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * getActivity is only usable once attached, so both context fields are captured here before
     * any loading can happen.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    /**
     * This is optional and can be called at any time. Until it is called, loading runs without a
     * progress indicator.
     */
    public void setProgressBar(ProgressBar mProgressBar){
        history_progressbar = mProgressBar;
    }

    @Override
    public void onStart() {
        super.onStart();

        isStarted = true;

        if(isStarted && isVisible) {
            is_loading = false;
            loadHistory();
        }
    }

    /**
     * Clearing the flag stops a visibility change while stopped from starting a load. The next
     * onStart reloads if the fragment is still visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Cancelling with interrupt means neither task's onPostExecute runs after the fragment is
     * gone, because AsyncTask calls onCancelled instead.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(get_member_profile_task != null){ get_member_profile_task.cancel(true); }
        if(list_member_balance_task != null){ list_member_balance_task.cancel(true); }
    }

    /**
     * Only the views are looked up here. Listeners and data are attached in loadHistory, since it
     * runs on each start-and-visible transition.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_balance, container, false);

        history_listview = rootView.findViewById(R.id.history_listview);
        search_btn = rootView.findViewById(R.id.search_btn);
        end_date_label = rootView.findViewById(R.id.end_date_label);
        start_date_label = rootView.findViewById(R.id.start_date_label);
        nodata_imageview = rootView.findViewById(R.id.nodata_imageview);
        merchant_linearlayout = rootView.findViewById(R.id.merchant_linearlayout);
        balance_textview = rootView.findViewById(R.id.balance_textview);

        return rootView;
    }

    /**
     * This writes "0" under "set_index" in the "history_fragment_view_index" preferences each time
     * the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        shared_preferences = appActivity.getSharedPreferences("history_fragment_view_index", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_preferences.edit();
        editor.putString("set_index", "0");
        editor.commit();
        editor.apply();
    }

    /**
     * Each call rebuilds everything from scratch: new lists, no adapter, dates reset to today, new
     * pickers, and new requests for page one and for the profile.
     */
    void loadHistory(){
        helper = new Helper(appContext);
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        // Page 1 with 10 rows per page gives the range 0 to 9 once getLimitStartEnd runs.
        page = 1;
        amount_show_item = 10;
        is_not_found = false;
        previousTotal = 0;
        // cancel(false) lets a running request finish in the background, but its onPostExecute is
        // skipped, so its rows never land in the new lists.
        if(list_member_balance_task != null){ list_member_balance_task.cancel(false); }

        list_balance_description = new ArrayList<String>();
        list_history_balance_in = new ArrayList<String>();
        list_history_balance_out = new ArrayList<String>();
        list_history_balance_total = new ArrayList<String>();
        list_history_date = new ArrayList<String>();
        list_history_module = new ArrayList<String>();
        list_history_transaction_code = new ArrayList<String>();
        list_history_reference_code = new ArrayList<String>();
        list_history_remark = new ArrayList<String>();
        list_history_date_balance = new ArrayList<String>();
        list_history_time = new ArrayList<String>();

        // This drops the old rows from the screen until the first page of the new load arrives.
        balance_adapter = null;
        history_listview.setAdapter(null);

        today_calendar = Calendar.getInstance();
        // Nothing here shows this layout again.
        merchant_linearlayout.setVisibility(View.GONE);

        // Calendar gives the day unpadded, so day 7 becomes "07". Calendar.MONTH is zero-based, so
        // MONTH 2 becomes "03".
        if(today_calendar.get(Calendar.DAY_OF_MONTH) < 10){
            date_now =  "0" + String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));
        }else{
            date_now =  String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));
        }

        if((today_calendar.get(Calendar.MONTH) + 1) < 10){
            month_now = "0" + String.valueOf((today_calendar.get(Calendar.MONTH))+1);
        }else{
            month_now = String.valueOf((today_calendar.get(Calendar.MONTH))+1);
        }

        month_idn = helper.getMonthInIndonesia(month_now);
        // Both ends start at today, so the first request covers a single day.
        start_date = today_calendar.get(Calendar.YEAR) + "-" + month_now + "-" + date_now;
        end_date = today_calendar.get(Calendar.YEAR) + "-" + month_now + "-" + date_now;
        start_date_label.setText(date_now + " " + month_idn + " " + today_calendar.get(Calendar.YEAR));
        end_date_label.setText(date_now + " " + month_idn + " " + today_calendar.get(Calendar.YEAR));

        // This picker opens on today. It only rewrites start_date and its label, and the new range
        // is fetched when the search button is pressed.
        startdate_dialogpicker = new DatePickerDialog(appActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String in_month, in_day;

                if(dayOfMonth < 10){
                    in_day = "0" + String.valueOf(dayOfMonth);
                }else{
                    in_day = String.valueOf(dayOfMonth);
                }

                if((monthOfYear + 1) < 10){
                    in_month = "0" + String.valueOf((monthOfYear + 1 ));
                }else{
                    in_month = String.valueOf(monthOfYear + 1);
                }

                start_date = String.valueOf(year) + "-" + in_month + "-" + in_day;

                month_idn = helper.getMonthInIndonesia(in_month);
                start_date_label.setText( in_day + " " + month_idn + " " + String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR),
                today_calendar.get(Calendar.MONTH),
                today_calendar.get(Calendar.DAY_OF_MONTH));

        // This mirrors the start picker for end_date and its label, and it does not trigger a
        // reload either.
        enddate_dialogpicker = new DatePickerDialog(appActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String in_month, in_day;

                if(dayOfMonth < 10){
                    in_day = "0" + String.valueOf(dayOfMonth);
                }else{
                    in_day = String.valueOf(dayOfMonth);
                }

                if((monthOfYear + 1) < 10){
                    in_month = "0" + String.valueOf((monthOfYear + 1 ));
                }else{
                    in_month = String.valueOf(monthOfYear + 1);
                }

                end_date = String.valueOf(year) + "-" + in_month + "-" + in_day;

                month_idn = helper.getMonthInIndonesia(in_month);
                end_date_label.setText( in_day + " " + month_idn + " " + String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR),
                today_calendar.get(Calendar.MONTH),
                today_calendar.get(Calendar.DAY_OF_MONTH));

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

        // This is shared by both tasks, and whichever finishes first hides it.
        if(history_progressbar != null){
            history_progressbar.setVisibility(View.VISIBLE);
        }

        // Both callers clear is_loading just before calling loadHistory, so this branch runs on
        // every call.
        if(!is_loading) {
            getLimitStartEnd();

            list_member_balance_task = new listMemberBalanceAsyncTask();
            list_member_balance_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Marking a request outstanding is what lets the scroll listener's first call after page
        // one arrives advance page to 2.
        is_loading = true;
        // The profile request runs on each load, independently of the history request, and fills
        // balance_textview.
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Searching reuses the dates picked in the dialogs. It is re-registered on each
        // loadHistory, replacing the earlier listener.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(history_progressbar != null){
                    history_progressbar.setVisibility(View.VISIBLE);
                }

                // Starts again from page one on emptied lists, as loadHistory does, but keeps the
                // picked dates.
                page = 1;
                is_not_found = false;
                previousTotal = 0;
                for (ArrayList<String> list : Arrays.asList(list_balance_description, list_history_balance_in, list_history_balance_out,
                        list_history_balance_total, list_history_date, list_history_module, list_history_transaction_code,
                        list_history_reference_code, list_history_remark, list_history_date_balance, list_history_time)) list.clear();
                balance_adapter = null;
                history_listview.setAdapter(null);
                // This must run after page is reset, because the new task reads limit_start and
                // limit_end on its background thread.
                getLimitStartEnd();

                // Interrupting the old request keeps its late rows from being appended to the
                // lists that were just cleared.
                if (list_member_balance_task != null) list_member_balance_task.cancel(true);
                list_member_balance_task = new listMemberBalanceAsyncTask();
                list_member_balance_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                is_loading = true;
            }
        });
    }

    /**
     * The range is inclusive. For example, page 3 with 10 rows gives limit_start 20 and limit_end
     * 29. It must run whenever page changes and before a task starts.
     */
    void getLimitStartEnd(){
        limit_start = (page - 1) * amount_show_item;
        limit_end = limit_start + amount_show_item - 1;
    }

    /**
     * Posts session, language, member id, the row range and the dates to MemberBalanceHistory. It
     * appends the returned rows to the fragment's parallel lists.
     */
    class listMemberBalanceAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * action is appended to the base URL, so this task calls the MemberBalanceHistory
         * endpoint.
         */
        String url_api_server, auth_id, action, error_message;
        FormBody.Builder form_builder;

        OkHttpClient client;
        Response response;
        /**
         * This stays 0 when the call throws, and onPostExecute then takes the error branch with
         * the last, generic message.
         */
        int response_code;
        String response_string;
        JSONObject response_json;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberBalanceHistory";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder okhttp_builder = new OkHttpClient.Builder();
                client = okhttp_builder.build();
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

            form_builder = new FormBody.Builder();
            // These fragment fields are read here on the background thread, so the request uses
            // whatever range and dates are set when the task runs.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("start_date", start_date);
            form_builder.add("end_date", end_date);

            FormBody request_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                // The call is synchronous, which is allowed because doInBackground runs off the
                // main thread. Any IOException is only printed.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw response body is logged only outside production.
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result string is not read by onPostExecute, which uses the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // While the fragment is not visible the page is dropped, including rows and error
            // dialogs. Becoming visible again runs loadHistory, which starts over from page one.
            if(isVisible) {
                if (history_progressbar != null) {
                    history_progressbar.setVisibility(View.GONE);
                }

                if (response_code == 200) {
                    try {
                        response_json = new JSONObject(response_string);

                        // err_code "0" means success. Any other code shows err_message as a toast,
                        // and no rows are added.
                        if (response_json.getString("err_code").equals("0")) {
                            JSONArray json_data = response_json.getJSONObject("data")
                                    .getJSONArray("balance_history");

                            if (json_data.length() > 0) {
                                for (int i = 0; i < json_data.length(); i++) {
                                    JSONObject json_object = json_data.getJSONObject(i);

                                    try {
                                        // The server date is expected as "yyyy-MM-dd HH:mm:ss". It
                                        // is split into a "dd MMM yyyy" date for grouping and an
                                        // "HH:mm:ss" time, for example a row at 14:05:09 gets time
                                        // "14:05:09". The month abbreviation follows the default
                                        // locale.
                                        balance_date = json_object.getString("date");

                                        spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date getdate = spf.parse(balance_date);
                                        spf = new SimpleDateFormat("dd MMM yyyy");
                                        balance_date = spf.format(getdate);

                                        spf = new SimpleDateFormat("HH:mm:ss");
                                        list_history_time.add(spf.format(getdate));

                                        // Only the first entry of each day shows its date
                                        if(list_history_date.size() > 0){
                                            // This walks back to the nearest non-empty date and
                                            // compares against it. For example, three rows on one
                                            // day and one on the next give [D1, "", "", D2].
                                            for(int l = (list_history_date.size() - 1); l >= 0; l--){
                                                balance_date2 = list_history_date.get(l);
                                                if(!balance_date2.equalsIgnoreCase("")){
                                                    if(balance_date.equalsIgnoreCase(balance_date2)){
                                                        list_history_date.add("");
                                                    }else{
                                                        list_history_date.add(balance_date);
                                                    }
                                                    break;
                                                }
                                            }
                                        }else{
                                            list_history_date.add(balance_date);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        list_history_date.add(balance_date);
                                        list_history_time.add("");
                                    }

                                    // A missing key throws JSONException to the outer catch, which
                                    // leaves the rest of the page unread.
                                    list_history_balance_in.add(json_object.getString("saldo_in"));
                                    list_history_balance_out.add(json_object.getString("saldo_out"));
                                    list_history_balance_total.add(json_object.getString("saldo_after"));
                                    list_balance_description.add(json_object.getString("description"));
                                    list_history_module.add(json_object.getString("module"));
                                    list_history_transaction_code.add(json_object.getString("transaction_code"));
                                    list_history_reference_code.add(json_object.getString("reference_code"));
                                    list_history_remark.add(json_object.getString("remark"));
                                    // This is the date as shown, kept for every row even where
                                    // list_history_date holds "", and it is passed to the detail
                                    // screen.
                                    list_history_date_balance.add(balance_date);
                                }
                            } else {
                                // An empty page means there is no more history. It stops the
                                // scroll listener from asking for further pages until loadHistory
                                // or a search resets the flag.
                                is_not_found = true;
                            }

                            // Only page one builds the adapter and its listeners. Later pages have
                            // already appended to the same list fields, so they only call
                            // notifyDataSetChanged.
                            if (list_history_balance_in.size() > 0) {
                                if (page == 1) {
                                    balance_adapter = new BalanceAdapter(appContext, list_history_balance_in,
                                            list_history_balance_out, list_history_balance_total,
                                            list_balance_description, list_history_date, list_history_time,
                                            list_history_module);
                                    history_listview.setAdapter(balance_adapter);
                                    balance_adapter.notifyDataSetChanged();
                                    // position indexes the parallel lists. A row with a
                                    // transaction code opens TransactionDetailActivity, and also
                                    // passes mode "manual" when the module is "transaction". A row
                                    // without a code opens BalanceDetailActivity only when its
                                    // module is "balance manual", and any other row does nothing.
                                    history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            if(!list_history_transaction_code.get(position).equalsIgnoreCase("")) {
                                                Intent intent = new Intent(appActivity, TransactionDetailActivity.class);

                                                if(list_history_module.get(position).toLowerCase().equalsIgnoreCase("transaction")){
                                                    intent.putExtra("mode", "manual");
                                                }

                                                intent.putExtra("code", list_history_transaction_code.get(position));
                                                appActivity.startActivity(intent);
                                            }else{
                                                if(list_history_module.get(position).equalsIgnoreCase("balance manual")){
                                                    Intent intent = new Intent(appActivity, BalanceDetailActivity.class);
                                                    intent.putExtra("type", "HistoryBalance");
                                                    intent.putExtra("description", list_balance_description.get(position));
                                                    intent.putExtra("module", list_history_module.get(position));
                                                    intent.putExtra("date", list_history_date_balance.get(position));
                                                    intent.putExtra("time", list_history_time.get(position));
                                                    intent.putExtra("reference_code", list_history_reference_code.get(position));
                                                    intent.putExtra("remark", list_history_remark.get(position));
                                                    intent.putExtra("saldo_in", list_history_balance_in.get(position));
                                                    intent.putExtra("saldo_out", list_history_balance_out.get(position));
                                                    appActivity.startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                    // onScroll works in two steps. First, a grown item count while
                                    // is_loading is true means the page arrived, so page and the
                                    // range advance. Second, when not loading, within
                                    // visibleThreshold rows of the end, and not past the last
                                    // page, it fetches the next range.
                                    history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                                        }

                                        @Override
                                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                            // For example, page one's 10 rows arrive:
                                            // previousTotal becomes 10, page becomes 2, and the
                                            // range becomes 10 to 19.
                                            if (is_loading && (totalItemCount > previousTotal)) {
                                                is_loading = false;
                                                previousTotal = totalItemCount;
                                                page++;
                                                getLimitStartEnd();
                                            }

                                            // With 10 rows, 8 visible and the first at 0, we get
                                            // 10 - 8 = 2, which is at most 0 + 5, so page 2 is
                                            // requested at once.
                                            if (!is_loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) && !is_not_found) {
                                                list_member_balance_task = new listMemberBalanceAsyncTask();
                                                list_member_balance_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                is_loading = true;
                                            }
                                        }
                                    });
                                } else {
                                    balance_adapter.notifyDataSetChanged();
                                }
                            }

                            // The empty-state image replaces the list whenever no rows have been
                            // loaded, including after a search that returns nothing.
                            if (list_history_balance_in.size() > 0) {
                                history_listview.setVisibility(View.VISIBLE);
                                nodata_imageview.setVisibility(View.GONE);
                            } else {
                                history_listview.setVisibility(View.GONE);
                                nodata_imageview.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The message is chosen by status: 500 and 404 each have their own, and every
                    // other code, including 0 from a failed call, gets the last one. The code is
                    // appended in parentheses.
                    error_message = "";

                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }

                    // The dialog cannot be dismissed by tapping outside it. Retry refetches the
                    // same range, because page and the limits were not advanced.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (history_progressbar != null) {
                                        history_progressbar.setVisibility(View.VISIBLE);
                                    }

                                    is_loading = true;
                                    list_member_balance_task = new listMemberBalanceAsyncTask();
                                    list_member_balance_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // Showing a dialog on a finishing activity would fail, so the dialog is
                    // skipped then.
                    if (!appActivity.isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * This fetches the member profile from MemberGetProfile with the session, language and member
     * id, using the same URL building as the history task, and fills balance_textview with the
     * formatted balance.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, auth_id, action, error_message;
        FormBody.Builder form_builder;

        OkHttpClient client;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder okhttp_builder = new OkHttpClient.Builder();
                client = okhttp_builder.build();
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

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            // Only three fields are sent, so the server returns the profile without any date or
            // row range.
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            FormBody request_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // On IOException the code stays 0 and the body stays null, which leads to the
                // generic error dialog below.
                response_string = response.body().string();

                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        /**
         * Unlike the history task, this runs whether or not the fragment is visible.
         */
        @Override
        protected void onPostExecute(String result) {

            if(history_progressbar != null){
                history_progressbar.setVisibility(View.GONE);
            }

            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);

                    if(response_json.getString("err_code").equals("0")){
                        JSONObject json_data = response_json.getJSONObject("data");
                        // The pattern groups digits and keeps at most two decimals. For example,
                        // 1234567.5 becomes "1,234,567.5" where the default locale groups with
                        // commas.
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
                        balance = Double.parseDouble(json_data.getString("balance"));

                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " +
                                helper.getCurrency() + " " + formatter.format(balance));

                    }else{
                        Toast.makeText(appActivity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // For err_code "2399", after the toast the task clears every activity in
                        // the task, deletes the stored user data, and opens LoginActivity.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            Intent intent = new Intent(appActivity, LoginActivity.class);

                            // finishAffinity runs before startActivity, and the fragment's
                            // startActivity still launches LoginActivity as a new task entry.
                            appActivity.finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                error_message = "";

                // These are the same status-to-message rules as in the history task: 500, 404, and
                // a generic message for everything else, including 0.
                if(response_code == 500){
                    error_message =  Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))
                            + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404){
                    error_message =  Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))
                            + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else{
                    error_message =  Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))
                            + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(appActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            // Retry only restarts the profile request. History paging is left as
                            // it is.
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

                // The dialog is only shown while the activity is not finishing, for example not
                // during the logout above.
                if(!appActivity.isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
