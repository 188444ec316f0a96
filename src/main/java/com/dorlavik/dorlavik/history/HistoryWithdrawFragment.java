/*
 * Shows a member's withdrawal history as a paged list filtered by a start and end date, and
 * fetches the member's profile balance alongside it. Once the fragment is both started and
 * visible, setUserVisibleHint or onStart calls loadHistory. It resets the paging state and the
 * parallel row lists, sets both dates to today, wires the date pickers and the search button, and
 * starts listMemberWithdrawAsyncTask and getMemberProfileAsyncTask. The withdraw task posts the
 * current row range and dates, then on the UI thread appends each returned row to the parallel
 * lists. For the first page it installs the adapter, the click listener and a scroll listener. The
 * scroll listener advances page through getLimitStartEnd and starts the next task, coordinating
 * through the shared fields is_loading, previousTotal and is_not_found.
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
import com.dorlavik.dorlavik.WithdrawDetailActivity;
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

public class HistoryWithdrawFragment extends Fragment {

    // fragment main components
    Activity appActivity;
    /**
     * appActivity is captured in onAttach. appContext is its application context, which is used
     * for Helper, toasts and the adapter.
     */
    Context appContext;
    ListView history_listview;
    Button search_btn;
    TextView end_date_label, start_date_label;
    TextView balance_textview;
    ImageView nodata_imageview;
    LinearLayout merchant_linearlayout;
    /**
     * Not looked up in the layout; it is injected through setProgressBar, so it stays null until
     * the host sets it.
     */
    ProgressBar history_progressbar;

    /**
     * Built only when the first page returns at least one kept row; it is reset to null whenever
     * the history is reloaded or searched again.
     */
    WithdrawAdapter balance_adapter;

    // components variables
    String date_now = "", month_now = "", month_idn = "", start_date, end_date;
    /**
     * The scroll listener requests the next page once the rows hidden below the view number no
     * more than firstVisibleItem plus this value.
     */
    Integer visibleThreshold = 5;
    /**
     * page is 1-based and amount_show_item is the page size (10). limit_start and limit_end are
     * the inclusive row indices sent to the server. previousTotal is the list item count recorded
     * when the last page arrived.
     */
    Integer page, amount_show_item, limit_start, limit_end, previousTotal = 0;
    /**
     * is_loading marks a page request in flight so scrolling does not start another. is_not_found
     * is set once a page comes back empty, which ends scroll paging. isStarted and isVisible
     * together gate loadHistory.
     */
    Boolean is_loading = false, is_not_found = false, isStarted = false, isVisible = false;
    DatePickerDialog startdate_dialogpicker, enddate_dialogpicker;
    Calendar today_calendar;

    Double balance;
    SharedPreferences shared_preferences;
    SimpleDateFormat spf;

    /**
     * Parallel lists: the same index in each refers to one kept withdrawal row, and onPostExecute
     * grows them together. list_withdraw_date may hold blanks for grouping, while
     * list_withdraw_date_all holds every row's date.
     */
    ArrayList<String> list_history_time, list_withdraw_nominal, list_withdraw_status_confirm, list_withdraw_date,
            list_history_time_all, list_withdraw_date_all;
    ArrayList<String> list_withdraw_code, list_reason, list_withdraw_id, list_withdraw_is_paid, list_withdraw_note;
    ArrayList<String> list_org_bank_id, list_bank_name, list_acc_no, list_acc_name, list_withdraw_nominal_confirm;

    /**
     * Scratch values: balance_date is the current row's formatted date, and balance_date2 is an
     * earlier row's date being compared against it.
     */
    String balance_date, balance_date2;
    // user data and helpers
    Helper helper;

    String session_id;
    /**
     * Loaded from Helper in loadHistory; element 0 is sent as member_id by both tasks.
     */
    String[] userdata;

    // async task
    getMemberProfileAsyncTask get_member_profile_task;
    listMemberWithdrawAsyncTask list_member_withdraw_task;

    // alert dialog builder
    AlertDialog.Builder builder;

    /**
     * Called by the host when the fragment's visibility changes. Loading needs both isStarted and
     * isVisible, so whichever of this method and onStart comes second triggers loadHistory.
     * is_loading is cleared first so that loadHistory requests page one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (isStarted && isVisible) {
            is_loading = false;
            loadHistory();
        }
    }

    @Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
    }

    /**
     * Captures the activity and its application context before onCreateView runs; loadHistory and
     * both tasks use these fields.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    /**
     * Lets the host supply the progress bar shown during loading. Until it is called the field is
     * null, and most callers check for that before use.
     */
    public void setProgressBar(ProgressBar history_progressbar) {
        this.history_progressbar = history_progressbar;
    }

    @Override
    public void onStart() {
        super.onStart();

        isStarted = true;
        if (isStarted && isVisible) {
            is_loading = false;
            loadHistory();
        }
    }

    /**
     * With isStarted false, a later visibility change does not trigger a load while the fragment
     * is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Cancelling the tasks means their onPostExecute does not run against a destroyed fragment.
     * cancel(true) also interrupts a worker thread that is still blocked on the network.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (get_member_profile_task != null) { get_member_profile_task.cancel(true); }
        if (list_member_withdraw_task != null) { list_member_withdraw_task.cancel(true); }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
        View view = inflater.inflate(R.layout.fragment_history_balance, container, false);

        // configure fragment main components
        history_listview = (ListView) view.findViewById(R.id.history_listview);
        search_btn = (Button) view.findViewById(R.id.search_btn);
        end_date_label = (TextView) view.findViewById(R.id.end_date_label);
        start_date_label = (TextView) view.findViewById(R.id.start_date_label);
        nodata_imageview = (ImageView) view.findViewById(R.id.nodata_imageview);
        merchant_linearlayout = (LinearLayout) view.findViewById(R.id.merchant_linearlayout);

        balance_textview = (TextView) view.findViewById(R.id.balance_textview);


        return view;
    }

    /**
     * Runs every time the fragment becomes started and visible, so each reload starts again from
     * today's date and page one with fresh lists.
     */
    void loadHistory() {
        // configure helper
        helper = new Helper(appContext);
        // get user data
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        // configure init for paging, lists and calendar
        page = 1; amount_show_item = 10; is_not_found = false; previousTotal = 0;
        // cancel(false) lets a running request finish, but a cancelled AsyncTask skips
        // onPostExecute, so its rows are not appended to the new lists.
        if (list_member_withdraw_task != null) { list_member_withdraw_task.cancel(false); }
        list_withdraw_status_confirm = new ArrayList<>(); list_withdraw_nominal = new ArrayList<>();
        list_withdraw_date = new ArrayList<>(); list_history_time = new ArrayList<>(); list_history_time_all = new ArrayList<>();
        list_withdraw_date_all = new ArrayList<>(); list_withdraw_code = new ArrayList<>(); list_reason = new ArrayList<>();
        list_withdraw_id = new ArrayList<>(); list_withdraw_is_paid = new ArrayList<>(); list_withdraw_note = new ArrayList<>();
        list_org_bank_id = new ArrayList<>(); list_bank_name = new ArrayList<>(); list_acc_no = new ArrayList<>();
        list_acc_name = new ArrayList<>(); list_withdraw_nominal_confirm = new ArrayList<>();

        balance_adapter = null;
        // Setting a null adapter empties the visible list until the first page arrives.
        history_listview.setAdapter(balance_adapter);

        today_calendar = Calendar.getInstance();
        shared_preferences = appActivity.getSharedPreferences("history_fragment_view_index", 0);
        SharedPreferences.Editor preferences_editor = shared_preferences.edit();
        // Stores "3" under set_index in the history_fragment_view_index preferences.
        preferences_editor.putString("set_index", "3"); preferences_editor.commit();
        preferences_editor.apply();

        merchant_linearlayout.setVisibility(View.GONE);

        // Zero-pads the day to two digits, for example day 5 becomes "05".
        if (today_calendar.get(Calendar.DAY_OF_MONTH) < 10) { date_now = "0" + String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH)); }
        else { date_now = String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH)); }

        // Calendar.MONTH is 0-based, so 1 is added first. March is 2 + 1 = 3, which pads to "03".
        if (today_calendar.get(Calendar.MONTH) + 1 < 10) { month_now = "0" + String.valueOf(today_calendar.get(Calendar.MONTH) + 1); }
        else { month_now = String.valueOf(today_calendar.get(Calendar.MONTH) + 1); }
        month_idn = helper.getMonthInIndonesia(month_now);

        // Both dates start as today in year-MM-dd form, and that form is sent to the server as
        // start_date and end_date.
        start_date = String.valueOf(today_calendar.get(Calendar.YEAR)) + "-" + month_now + "-" + date_now;
        end_date = String.valueOf(today_calendar.get(Calendar.YEAR)) + "-" + month_now + "-" + date_now;
        // Labels show the padded day, the month name returned by helper.getMonthInIndonesia, and
        // the year.
        start_date_label.setText(date_now + " " + month_idn + " " + String.valueOf(today_calendar.get(Calendar.YEAR)));
        end_date_label.setText(date_now + " " + month_idn + " " + String.valueOf(today_calendar.get(Calendar.YEAR)));

        // The start picker opens on today. Its listener only updates start_date and its label;
        // nothing reloads until the search button is pressed.
        startdate_dialogpicker = new DatePickerDialog(appActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day_of_month) {
                String set_day_of_month = "", set_month = "";
                if (day_of_month < 10) { set_day_of_month = "0"+String.valueOf(day_of_month); }
                else { set_day_of_month = String.valueOf(day_of_month); }
                // The picker's month is 0-based like Calendar.MONTH, so it is padded after adding
                // 1.
                if ((month + 1) < 10) { set_month = "0"+String.valueOf((month + 1)); }
                else { set_month = String.valueOf((month + 1)); }

                start_date = String.valueOf(year) + "-" + set_month + "-" + set_day_of_month;
                month_idn = helper.getMonthInIndonesia(set_month);
                start_date_label.setText(set_day_of_month + " " + month_idn + " " + String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DAY_OF_MONTH));

        // Mirrors the start picker but writes end_date and the end label.
        enddate_dialogpicker = new DatePickerDialog(appActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day_of_month) {
                String set_day_of_month = "", set_month = "";
                if (day_of_month < 10) { set_day_of_month = "0"+String.valueOf(day_of_month); }
                else { set_day_of_month = String.valueOf(day_of_month); }
                if ((month + 1) < 10) { set_month = "0"+String.valueOf((month + 1)); }
                else { set_month = String.valueOf((month + 1)); }

                end_date = String.valueOf(year) + "-" + set_month + "-" + set_day_of_month;
                month_idn = helper.getMonthInIndonesia(set_month);
                end_date_label.setText(set_day_of_month + " " + month_idn + " " + String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DAY_OF_MONTH));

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

        // start history withdraw load
        if (history_progressbar != null) {
            history_progressbar.setVisibility(View.VISIBLE);
        }
        // Both callers clear is_loading before calling, so this path requests page one with limits
        // 0 to 9.
        if (!is_loading) {
            // get limit for load history start
            getLimitStartEnd();
            // start load history
            list_member_withdraw_task = new listMemberWithdrawAsyncTask();
            list_member_withdraw_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Marks page one as in flight. The scroll listener clears the flag when the item count
        // grows past previousTotal.
        is_loading = true;
        // The profile request runs in parallel with the history request on every load.
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // A search starts again from page one on emptied lists, as above, but keeps the picked
        // dates.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                history_progressbar.setVisibility(View.VISIBLE);
                page = 1;
                is_not_found = false;
                previousTotal = 0;
                for (ArrayList<String> list : Arrays.asList(list_withdraw_status_confirm, list_withdraw_nominal, list_withdraw_date,
                        list_history_time, list_history_time_all, list_withdraw_date_all, list_withdraw_code, list_reason, list_withdraw_id,
                        list_withdraw_is_paid, list_withdraw_note, list_org_bank_id, list_bank_name, list_acc_no, list_acc_name,
                        list_withdraw_nominal_confirm)) list.clear();
                balance_adapter = null;
                history_listview.setAdapter(null);
                getLimitStartEnd();
                // cancel(true) stops a request for the old dates from appending rows to the lists
                // that were just cleared.
                if (list_member_withdraw_task != null) list_member_withdraw_task.cancel(true);
                list_member_withdraw_task = new listMemberWithdrawAsyncTask();
                list_member_withdraw_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                is_loading = true;
            }
        });
    }

    /**
     * Turns page into an inclusive row range. Page 1 gives 0 to 9, and page 3 gives (3-1)*10 = 20
     * to 20+10-1 = 29.
     */
    void getLimitStartEnd() {
        limit_start = (page - 1) * amount_show_item;
        limit_end = (limit_start + amount_show_item) - 1;
    }

    /**
     * Posts the session, language, member id, row range and dates to MemberWithdrawHistory, then
     * appends the returned rows to the parallel lists on the UI thread.
     */
    class listMemberWithdrawAsyncTask extends AsyncTask<String, Void, String> {
        // async task variables
        OkHttpClient client;
        Response response;
        /**
         * Stays 0 if the call throws, which sends onPostExecute to its error branch.
         */
        int response_code;
        FormBody.Builder form_builder;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;
        JSONObject response_json;
        String response_string;
        String url_api_server = "", auth_id = "", action;
        String error_message;

        /**
         * Builds the URL from a scheme chosen by ConfigApp.secure_connection, the server chosen by
         * ConfigApp.production_environment, and the action name. It then posts the form and keeps
         * the status code and body for onPostExecute.
         */
        @Override
        protected String doInBackground(String... args0) {
            // configure async task variables
            url_api_server = ""; auth_id = ""; action = "MemberWithdrawHistory";

            if (ConfigApp.secure_connection) { url_api_server = "https://"; } else { url_api_server = "http://"; }

            if (ConfigApp.secure_connection) {
                // default certificate and hostname verification
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production; auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development; auth_id = ConfigApp.auth_id_development;
            }
            // The action name is appended directly to the configured server string, with no
            // separator added here.
            url_api_server += action;

            // The fields are read on the worker thread when the task runs, so the request uses
            // whatever page limits and dates are set at that moment.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("start_date", start_date);
            form_builder.add("end_date", end_date);
            FormBody body = form_builder.build();

            Request request = new Request.Builder().url(url_api_server).post(body).build();

            // On IOException, response_code stays 0 and response_string stays null. onPostExecute
            // then shows the third error message with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                // Raw responses are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return "Executed";
        }

        /**
         * Runs on the UI thread. If the fragment is no longer visible, the whole result is dropped
         * and the lists and progress bar are left unchanged.
         */
        @Override
        protected void onPostExecute(String result) {
            if (isVisible) {
                if (history_progressbar != null) {
                    history_progressbar.setVisibility(View.GONE);
                }
                if (response_code == 200) {
                    try {
                        response_json = new JSONObject(response_string);
                        // An err_code of "0" means success. Any other code shows the server's
                        // err_message as a toast and leaves the lists unchanged.
                        if (response_json.getString("err_code").equals("0")) {
                            JSONObject data_json = response_json.getJSONObject("data");
                            JSONArray transaction_history_json = data_json.getJSONArray("withdraw_history");

                            // An empty withdraw_history array sets is_not_found, so the scroll
                            // listener stops asking for more pages.
                            if (transaction_history_json.length() > 0) {
                                for (int i = 0; i < transaction_history_json.length(); i++) {
                                    JSONObject list_json = transaction_history_json.getJSONObject(i);

                                    // Rows whose status_process is "cancel", in any letter case,
                                    // are skipped entirely, and no list grows for them.
                                    if (!list_json.getString("status_process").equalsIgnoreCase("cancel")) {

                                        // Reparses the server's "yyyy-MM-dd HH:mm:ss" value into a
                                        // display date ("dd MMM yyyy") and a separate time
                                        // ("HH:mm:ss").
                                        try {
                                            balance_date = list_json.getString("date");
                                            spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date balance_date_local = spf.parse(balance_date);
                                            spf = new SimpleDateFormat("dd MMM yyyy");
                                            balance_date = spf.format(balance_date_local);
                                            spf = new SimpleDateFormat("HH:mm:ss");
                                            list_history_time.add(spf.format(balance_date_local));

                                            // Groups rows by day. It scans backward for the most
                                            // recent non-blank date and adds a blank if this row's
                                            // date matches it, so each day's date appears once per
                                            // run. Rows on one, one, one and then two days give
                                            // [d1, "", "", d2].
                                            if (list_withdraw_date.size() > 0) {
                                                for (int i1 = list_withdraw_date.size() - 1; i1 >= 0; i1--) {
                                                    balance_date2 = list_withdraw_date.get(i1);

                                                    if (!balance_date2.equalsIgnoreCase("")) {
                                                        if (balance_date.equalsIgnoreCase(balance_date2)) {
                                                            list_withdraw_date.add("");
                                                        } else {
                                                            list_withdraw_date.add(balance_date);
                                                        }
                                                        break;
                                                    }
                                                }
                                            } else {
                                                list_withdraw_date.add(balance_date);
                                            }
                                        } catch (ParseException pe) {
                                            pe.printStackTrace();
                                            list_withdraw_date.add(balance_date);
                                            list_history_time.add("");
                                        }

                                        // getString throws JSONException for a missing key. The
                                        // handler at the end catches it and ends processing of the
                                        // remaining rows in this page.
                                        list_withdraw_nominal.add(list_json.getString("amount"));
                                        list_withdraw_status_confirm.add(list_json.getString("status_process"));
                                        list_withdraw_is_paid.add(list_json.getString("is_paid"));
                                        list_withdraw_code.add(list_json.getString("code"));
                                        list_reason.add(list_json.getString("reason"));
                                        list_bank_name.add(list_json.getString("bank"));
                                        list_acc_no.add(list_json.getString("bank_account"));
                                        list_acc_name.add(list_json.getString("bank_holder"));
                                        list_withdraw_nominal_confirm.add(list_json.getString("amount_transfered"));
                                        list_withdraw_note.add(list_json.getString("note"));
                                        // Unlike list_withdraw_date, this list never holds
                                        // grouping blanks, so the detail screen always receives
                                        // the row's date.
                                        list_withdraw_date_all.add(balance_date);
                                    }
                                }
                            } else {
                                is_not_found = true;
                            }

                            // The first page creates the adapter and the listeners. Later pages
                            // only call notifyDataSetChanged on the existing adapter, because the
                            // lists were appended in place.
                            if (list_withdraw_nominal.size() > 0) {
                                if (page == 1) {
                                    balance_adapter = new WithdrawAdapter(appContext, list_withdraw_status_confirm, list_withdraw_nominal,
                                            list_withdraw_date, list_history_time, list_withdraw_code);
                                    history_listview.setAdapter(balance_adapter);
                                    balance_adapter.notifyDataSetChanged();

                                    // The clicked position indexes every parallel list. The status
                                    // is sent as both description and remark, and the amount is
                                    // sent as saldo_in.
                                    history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            Intent movepage = new Intent(appActivity, WithdrawDetailActivity.class);
                                            movepage.putExtra("status", "withdraw");
                                            movepage.putExtra("description", list_withdraw_status_confirm.get(i));
                                            movepage.putExtra("module", "Withdraw");
                                            movepage.putExtra("saldo_in", list_withdraw_nominal.get(i));
                                            movepage.putExtra("reference_code", list_withdraw_code.get(i));
                                            movepage.putExtra("date", list_withdraw_date_all.get(i));
                                            movepage.putExtra("time", list_history_time.get(i));
                                            movepage.putExtra("remark", list_withdraw_status_confirm.get(i));
                                            movepage.putExtra("reason", list_reason.get(i));
                                            movepage.putExtra("bank_name", list_bank_name.get(i));
                                            movepage.putExtra("acc_no", list_acc_no.get(i));
                                            movepage.putExtra("acc_name", list_acc_name.get(i));
                                            movepage.putExtra("amount_confirm", list_withdraw_nominal_confirm.get(i));
                                            movepage.putExtra("is_paid", list_withdraw_is_paid.get(i));
                                            movepage.putExtra("note", list_withdraw_note.get(i));
                                            appActivity.startActivity(movepage);
                                        }
                                    });

                                    // Paging works in two steps. While a request is in flight, a
                                    // growth in totalItemCount past previousTotal means the page
                                    // arrived, so the count is recorded, page is advanced and the
                                    // limits are recomputed. Then, if nothing is loading and the
                                    // end is near, the next page is fetched. For example, when
                                    // page one lands with 10 rows, 7 visible and first 0,
                                    // previousTotal becomes 10 and page becomes 2 with limits 10
                                    // to 19. Because 10 - 7 = 3 <= 0 + 5, page two is requested at
                                    // once.
                                    history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                                        }

                                        @Override
                                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                            if (is_loading) {
                                                if (totalItemCount > previousTotal) {
                                                    is_loading = false;
                                                    previousTotal = totalItemCount;
                                                    page++;
                                                    getLimitStartEnd();
                                                }
                                            }
                                            // is_not_found stops further requests once any page
                                            // has come back empty.
                                            if (!is_loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !is_not_found) {
                                                list_member_withdraw_task = new listMemberWithdrawAsyncTask();
                                                list_member_withdraw_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                is_loading = true;
                                            }
                                        }
                                    });
                                } else {
                                    balance_adapter.notifyDataSetChanged();
                                }
                            }
                            // Shows the no-data image instead of the list when no kept rows have
                            // accumulated.
                            if (list_withdraw_nominal.size() > 0) {
                                history_listview.setVisibility(View.VISIBLE);
                                nodata_imageview.setVisibility(View.GONE);
                            } else {
                                history_listview.setVisibility(View.GONE);
                                nodata_imageview.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                } else {
                    // Picks a message by status: 500 gets the server-error text, 404 gets the
                    // page-not-found text, and anything else, including 0 after a network failure,
                    // gets the no-connection text. Each message ends with the code.
                    error_message = "";

                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }

                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Retrying reruns the request with the current page limits and
                                    // dates, so the same page is fetched again.
                                    history_progressbar.setVisibility(View.VISIBLE);
                                    is_loading = true;
                                    list_member_withdraw_task = new listMemberWithdrawAsyncTask();
                                    list_member_withdraw_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });

                    // The dialog is shown only while the activity is not finishing.
                    if (!appActivity.isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Posts the session, language and member id to MemberGetProfile. On success it stores the
     * parsed balance in the balance field and hides balance_textview. Unlike the history task, it
     * updates the UI without checking isVisible.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        // async task variables
        OkHttpClient client;
        Response response;
        int response_code;
        FormBody.Builder form_builder;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;
        JSONObject response_json;
        String response_string;
        String url_api_server = "", auth_id = "", action;
        String error_message;

        @Override
        protected String doInBackground(String... args0) {
            // configure async task variables
            url_api_server = ""; auth_id = ""; action = "MemberGetProfile";

            if (ConfigApp.secure_connection) { url_api_server = "https://"; } else { url_api_server = "http://"; }

            if (ConfigApp.secure_connection) {
                // default certificate and hostname verification
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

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
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Both tasks hide the same progress bar, so whichever finishes first hides it.
            if (history_progressbar != null) {
                history_progressbar.setVisibility(View.GONE);
            }
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_json = response_json.getJSONObject("data");
                        DecimalFormat decimal_format = new DecimalFormat("#,###,###,###.##");
                        // The balance is received as a string and parsed into the balance field.
                        balance = Double.parseDouble(data_json.getString("balance"));

                        balance_textview.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(appActivity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // On err_code "2399", after the toast, the login screen is started,
                        // finishAffinity closes this activity's task stack and the stored user
                        // data is deleted.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(appContext, LoginActivity.class));
                            appActivity.finishAffinity();
                            // delete user data
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } else {
                error_message = "";

                // Uses the same status-to-message mapping as the history task: 500, then 404, then
                // anything else, including 0 after a network failure.
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(appActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retrying reruns only the profile request; the history list is
                                // left unchanged.
                                if (history_progressbar != null) {
                                    history_progressbar.setVisibility(View.VISIBLE);
                                }
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

                if (!appActivity.isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
