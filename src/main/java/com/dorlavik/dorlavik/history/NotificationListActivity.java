/*
 * Shows the member's notification history for a chosen date range as a paged list that loads more
 * rows on scroll, and opens a matching screen when a row is tapped. onCreate wires the views and
 * date pickers, starts a profile request, empties the local push queue table and broadcasts the
 * new count. onResume resets paging and starts the first page request. The list task posts the
 * date range and a row window to the server, appends parsed rows to parallel lists shared with the
 * adapter, and the scroll listener requests later pages until one comes back empty. The search
 * button restarts the same flow from page one with the picked dates.
 */
package com.dorlavik.dorlavik.history;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.BalanceDetailActivity;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.MainActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.TopupDetailActivity;
import com.dorlavik.dorlavik.TransactionDetailActivity;
import com.dorlavik.dorlavik.ViewerActivity;
import com.dorlavik.dorlavik.WithdrawDetailActivity;
import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.merchant.MerchantActivity;
import com.dorlavik.dorlavik.point.PointActivity;
import com.dorlavik.dorlavik.point.TransactionDetailGiftActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all list, paging and date state in fields shared by the lifecycle methods, both inner
 * tasks and the listeners. The tasks read session_id, userdata, the limits and the dates on a
 * worker thread in doInBackground, and change shared state only in onPostExecute on the main
 * thread.
 */
public class NotificationListActivity extends MSAppCompatActivity {

    /**
     * The latest notification page request. It is replaced on every fetch, and the search button
     * cancels the running one before it starts a new one.
     */
    listMemberPointAsyncTask list_member_point_task;
    /**
     * The profile request started in onCreate. The retry button of its error dialog replaces it.
     */
    getMemberProfileAsyncTask get_member_profile_task;

    LocalBroadcastManager broadcaster;
    Helper helper;
    DataBaseHelper dbHelper;
    SQLiteDatabase db;
    /**
     * The row object being read in the current parse loop of onPostExecute; it is reused for each
     * row of a page.
     */
    JSONObject notification_list;
    Toolbar main_toolbar;
    Bundle extras;

    TextView balance_textview, titleToolbar;
    LinearLayout balance_linearlayout;

    /**
     * date_now and month_now hold today's day and month as two-digit strings. month_idn holds the
     * month name from the helper and is overwritten by both pickers whenever they set their
     * labels.
     */
    String date_now = "", month_now = "", month_idn = "";
    Calendar today_calendar;

    DatePickerDialog startdate_dialogpicker, enddate_dialogpicker;
    Button search_btn;

    AlertDialog.Builder builder;

    /**
     * Zero-based, inclusive row window sent to the server. getLimitStartEnd derives it from page
     * and amount_show_item.
     */
    Integer limit_start;
    Integer limit_end;
    /**
     * One-based page number. onResume and the search button set it to 1, and the scroll listener
     * advances it once a page has arrived.
     */
    Integer page;
    Integer amount_show_item;
    /**
     * Rows left below the visible area at which the scroll listener requests the next page.
     */
    Integer visibleThreshold = 5;
    /**
     * The item count the scroll listener saw when the last page arrived. A larger count means the
     * pending page has been added to the list.
     */
    Integer previousTotal = 0;
    /**
     * is_loading is true from the start of a request until the scroll listener sees the list grow,
     * and it blocks further scroll fetches meanwhile. is_not_found is set once a page returns no
     * rows, and it stops scroll fetches until onResume or the search button resets it.
     */
    Boolean is_loading = false, is_not_found = false;
    SimpleDateFormat spf;

    /**
     * Push count read after the queue table is emptied, then sent out in the local broadcast.
     */
    int push_notif_count;
    String merchant_id, session_id, start_date, end_date, topup_id;
    String[] userdata;
    /**
     * balance_date holds the formatted day of the row being parsed. balance_date2 holds the most
     * recent non-empty day already stored, and the two are compared to group rows by day.
     */
    String balance_date, balance_date2, dynamicKey;
    TextView start_date_label, end_date_label;
    Double point;
    ViewPager viewPager;
    ImageView nodata_imageview;
    ListView history_listview;
    /**
     * One entry per row at the same index. list_title, list_message, list_history_date,
     * list_history_time and list_typeNotif are handed to the adapter and rebuilt in onResume.
     * list_valueNotif, list_topupId, list_page and list_titlePushNotif are created once in
     * onCreate and are only appended to.
     */
    ArrayList<String> list_history_date, list_history_time, list_title, list_message, list_typeNotif,list_value,list_valueNotif,list_topupId,list_page,list_deadId,list_titlePushNotif;
    NotificationListAdapter balance_adapter;
    ProgressBar history_progressbar;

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
        balance_linearlayout = (LinearLayout) findViewById(R.id.balance_linearlayout);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        helper = new Helper(getApplicationContext());
        dbHelper = new DataBaseHelper(getApplicationContext());

        // Read once per creation. userdata[0] is sent as member_id by both requests, so the stored
        // user data must have at least one element.
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        today_calendar = Calendar.getInstance();

        extras = getIntent().getExtras();
        merchant_id = "";

        // The balance block stays hidden, although the profile task still writes the point total
        // into balance_textview inside it.
        balance_linearlayout.setVisibility(View.GONE);

        //get today date
        if (today_calendar.get(Calendar.DATE) < 10)
            date_now = "0" + String.valueOf(today_calendar.get(Calendar.DATE));
        else
            date_now = String.valueOf(today_calendar.get(Calendar.DATE));

        // Calendar.MONTH is zero-based, so one is added before padding. Month index 2 gives "03",
        // just as day 7 gave "07" above.
        if ((today_calendar.get(Calendar.MONTH) + 1) < 10)
            month_now = "0" + String.valueOf((today_calendar.get(Calendar.MONTH) + 1));
        else
            month_now = String.valueOf(today_calendar.get(Calendar.MONTH) + 1);

        // The helper receives the two-digit month string, the same form the pickers pass it.
        month_idn = helper.getMonthInIndonesia(month_now);

        // Both ends of the range default to today in year-month-day form with zero-padded parts,
        // so the first request covers only the current day.
        start_date = today_calendar.get(Calendar.YEAR) + "-" + month_now + "-" + date_now;
        end_date = today_calendar.get(Calendar.YEAR) + "-" + month_now + "-" + date_now;
        // The labels show the padded day, the helper's month name and the four-digit year, while
        // the request fields keep the numeric form.
        start_date_label.setText(date_now + " " + month_idn + " " + today_calendar.get(Calendar.YEAR));
        end_date_label.setText(date_now + " " + month_idn + " " + today_calendar.get(Calendar.YEAR));

        titleToolbar.setText(Language.getLanguage(getString(R.string.Notifikasi)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The picker stores the chosen date in start_date in the same yyyy-MM-dd form used for
        // today. The notification request sends the start and end dates.
        startdate_dialogpicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                //update start date label
                String start_date_string;
                // Same zero-padding as for today. dayOfMonth 5 gives "05", and the zero-based
                // monthOfYear 11 gives "12".
                if (dayOfMonth < 10)
                    start_date_string = "0" + String.valueOf(dayOfMonth);
                else
                    start_date_string = String.valueOf(dayOfMonth);

                String start_month_string;
                if ((monthOfYear + 1) < 10)
                    start_month_string = "0" + String.valueOf(monthOfYear + 1);
                else
                    start_month_string = String.valueOf(monthOfYear + 1);

                // Only start_date and its label change here. The new date is used by the next
                // request, whether that comes from the search button, a later onResume or a scroll
                // fetch.
                start_date = String.valueOf(year) + "-" + start_month_string + "-" + start_date_string;
                // Overwrites the shared month_idn, which the end picker also writes.
                month_idn = helper.getMonthInIndonesia(start_month_string);
                start_date_label.setText(start_date_string + " " + month_idn + " " + String.valueOf(year));

            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DATE));

        // Mirrors the start picker but writes end_date and end_date_label, and it opens on today's
        // date.
        enddate_dialogpicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                //update end date label
                String end_date_string;
                if (dayOfMonth < 10)
                    end_date_string = "0" + String.valueOf(dayOfMonth);
                else
                    end_date_string = String.valueOf(dayOfMonth);

                String end_month_string;
                if ((monthOfYear + 1) < 10)
                    end_month_string = "0" + String.valueOf(monthOfYear + 1);
                else
                    end_month_string = String.valueOf(monthOfYear + 1);

                // end_date keeps the same year-month-day form as start_date, because both are
                // posted side by side.
                end_date = String.valueOf(year) + "-" + end_month_string + "-" + end_date_string;
                month_idn = helper.getMonthInIndonesia(end_month_string);
                end_date_label.setText(end_date_string + " " + month_idn + " " + String.valueOf(year));

            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DATE));

        // Both pickers are built once in onCreate, and tapping a label only shows the existing
        // dialog.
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

        // Shown until a task's onPostExecute hides it. The profile and list tasks both hide it, so
        // the first of them to finish clears it.
        history_progressbar.setVisibility(View.VISIBLE);

        // These four lists and list_valueNotif are created only here, not in onResume, so their
        // contents build up across resumes and searches.
        list_topupId = new ArrayList<String>();
        list_page = new ArrayList<String>();
        list_deadId = new ArrayList<String>();
        list_titlePushNotif = new ArrayList<String>();
        list_valueNotif = new ArrayList<String>();

        //get the member profile from async task
        is_loading = true;
        // Runs on the thread pool executor, so it proceeds in parallel with the list request from
        // onResume and neither waits for the other.
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The new range is applied only when this button is pressed, never when a picker closes.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                history_progressbar.setVisibility(View.VISIBLE);

                // Starts again from page one on emptied lists, as onResume does, with the picked
                // dates.
                page = 1;
                // Resets is_not_found so that scroll fetches work again for the new range, and
                // sets is_loading so that the scroll listener waits for page one to arrive.
                is_not_found = false;
                is_loading = true;
                previousTotal = 0;
                // Clears the adapter's lists in place rather than replacing them, then detaches
                // the adapter so that the page-one response attaches a fresh one with new
                // listeners.
                for (ArrayList<String> list : Arrays.asList(list_title, list_message, list_history_date, list_history_time, list_typeNotif)) list.clear();
                history_listview.setAdapter(null);
                // page is 1 here, so the window becomes 0 to amount_show_item - 1, which is 0 to 9
                // with the value of 10 set in onResume.
                getLimitStartEnd();

                //get the notification data from async task
                if (list_member_point_task != null) list_member_point_task.cancel(true);
                // cancel(true) keeps the old task's onPostExecute from running, so rows from the
                // old range are never appended to the lists just cleared.
                list_member_point_task = new listMemberPointAsyncTask();
                list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        /*
        clear push_notif_queue
         */
        dbHelper.openDataBase();
        // The queue table is opened, emptied and closed here. A null where clause makes delete
        // remove every row of pushnotif_queue.
        db = dbHelper.getWritableDatabase();
        db.delete("pushnotif_queue", null, null);
        dbHelper.close();

        // Read after the delete, so that the broadcast count reflects the emptied queue.
        push_notif_count = helper.getTotalPushNotification();

        broadcaster = LocalBroadcastManager.getInstance(this);

        // Local broadcast with the action "push_notif" and the count as a String extra. Only
        // receivers registered with LocalBroadcastManager in this app process get it.
        Intent intent = new Intent("push_notif");
        intent.putExtra("push_notif_count", String.valueOf(push_notif_count));
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs after onCreate and again each time the screen returns to the foreground. Each time it
     * reloads page one with the current start_date and end_date, which keep any dates picked
     * earlier.
     */
    @Override
    protected void onResume() {
        super.onResume();

        history_progressbar.setVisibility(View.VISIBLE);
        // These five lists are new objects on every resume. The adapter still attached holds the
        // old ones until the page-one response builds a new adapter on these.
        list_title = new ArrayList<String>();
        list_message = new ArrayList<String>();
        list_history_date = new ArrayList<String>();
        list_history_time = new ArrayList<String>();
        list_typeNotif = new ArrayList<String>();

        page = 1;
        // Ten rows per page. It is set only here, so getLimitStartEnd needs onResume to have run
        // first.
        amount_show_item = 10;
        is_not_found = false;
        is_loading = true;
        previousTotal = 0;

        // With page 1 and 10 rows per page, the window is rows 0 to 9.
        getLimitStartEnd();

        list_member_point_task = new listMemberPointAsyncTask();
        list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The toolbar's up arrow behaves like the back button, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inclusive window: page 3 with 10 rows gives limit_start 20 and limit_end 29. page and
     * amount_show_item must be non-null, because unboxing a null Integer throws a
     * NullPointerException.
     */
    void getLimitStartEnd() {
        limit_start = (page - 1) * amount_show_item;
        limit_end = (limit_start) + amount_show_item - 1;
    }

    /**
     * Fetches one page of notification history. doInBackground only performs the HTTP call and
     * stores the status and body in fields, and onPostExecute parses them on the main thread,
     * appends rows and installs the list listeners.
     */
    class listMemberPointAsyncTask extends AsyncTask<String, Void, String> {

        String error_message;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String url_api_server;
        String auth_id;
        String action;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        String[] pinner;

        JSONObject response_json;
        JSONObject dataPushJsonObject;


        /**
         * Builds the URL from a scheme, the configured base address and the action name, then
         * posts a form with the session, language, member, row window and date range.
         */
        @Override
        protected String doInBackground(String... arg0) {

            url_api_server = "";
            auth_id = "";
            action = "MemberNotificationHistory";

            // ConfigApp.secure_connection chooses between the HTTPS and HTTP schemes.
            if (ConfigApp.secure_connection)
                url_api_server = "https://";
            else
                url_api_server = "http://";

            // Both branches produce an OkHttpClient with default settings.
            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            // ConfigApp.production_environment selects the base address and auth_id used for
            // production or for development.
            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            // The action name is appended with no separator, so the configured base address has to
            // supply any trailing slash.
            url_api_server += action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            // The limits and dates are read from the activity fields when the worker thread runs,
            // so later changes made before this point also go into the request.
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("start_date", start_date);
            form_builder.add("end_date", end_date);

            FormBody request_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            // On an IOException, response_code stays 0 and response_string stays null.
            // onPostExecute then reports the failure through the no-connection message with code
            // 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body is read fully into a string here, on the worker thread, because
                // onPostExecute parses it on the main thread.
                response_string = response.body().string();
                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned string carries no information, since onPostExecute decides from
            // response_code and response_string.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Hides the spinner first, so it also goes away on errors.
            history_progressbar.setVisibility(View.GONE);

            // Any status other than 200, including 0 from a failed call, goes to the error dialog
            // branch at the end.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject (response_string);

                    // err_code "0" means success. Any other code shows err_message in a toast, and
                    // the value checked below also logs the user out.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONArray json_array = response_json.getJSONArray("data");

                        // An empty data array marks the end of the history. is_not_found stops
                        // scroll fetches, and the rows already shown stay.
                        if(json_array.length() > 0){
                            for (int i = 0; i < json_array.length(); i++) {
                                // A row that lacks date, title or message throws a JSONException.
                                // The outer catch then abandons the rest of the page, after the
                                // earlier rows have already been appended.
                                notification_list = json_array.getJSONObject(i);
                                try {
                                    balance_date = notification_list.getString("date");

                                    // The server's "yyyy-MM-dd HH:mm:ss" text becomes a day, month
                                    // abbreviation and year string plus a separate "HH:mm:ss"
                                    // time. MMM uses the device's default locale.
                                    spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date newDate = spf.parse(balance_date);
                                    spf = new SimpleDateFormat("dd MMM yyyy");
                                    balance_date = spf.format(newDate);
                                    spf = new SimpleDateFormat("HH:mm:ss");
                                    list_history_time.add(spf.format(newDate));

                                    // Groups rows by day. The loop walks back to the most recent
                                    // non-empty date, and when the day matches it stores ""
                                    // instead. Three rows from one day followed by one from the
                                    // next give the dates D1, "", "", D2, so only the first row of
                                    // each day carries a date.
                                    if (list_history_date.size() > 0) {
                                        // The walk runs across page boundaries, so the first row
                                        // of a new page is compared with the last dated row of the
                                        // previous page.
                                        for (int index_for = (list_history_date.size() - 1); index_for >= 0; index_for--) {
                                            balance_date2 = list_history_date.get(index_for);
                                            if (!balance_date2
                                                    .equalsIgnoreCase("")) {
                                                // check if the date is already exist
                                                if (balance_date
                                                        .equalsIgnoreCase(balance_date2)) {
                                                    list_history_date.add("");
                                                } else {
                                                    list_history_date.add(balance_date);
                                                }
                                                // The break stops at the nearest non-empty date, so
                                                // each row is compared only with the latest day
                                                // header, not with the older ones.
                                                break;
                                            }
                                        }
                                    } else {
                                        list_history_date.add(balance_date);
                                    }
                                } catch (ParseException e) {
                                    // On a parse failure, blank date and time strings are added.
                                    // The time had not been added yet, so each of the two lists
                                    // still gets one entry for the row.
                                    e.printStackTrace();
                                    list_history_date.add("");
                                    list_history_time.add("");
                                }

                                // Title and message are required. Both getString calls throw if
                                // the key is missing.
                                list_title.add(notification_list.getString("title"));
                                list_message.add(notification_list.getString("message"));

                                // optJSONObject returns null when dataPush is missing or is not an
                                // object, and both cases are treated as having no payload.
                                dataPushJsonObject = notification_list.optJSONObject("dataPush");
                                final Iterator<String> key = dataPushJsonObject != null ? dataPushJsonObject.keys() : null;

                                // list_typeNotif stores the whole payload as JSON text for the
                                // click handler to parse again, and list_valueNotif stores its
                                // first key. A missing or empty payload stores "" in both.
                                if(dataPushJsonObject != null && dataPushJsonObject.length() > 0){
                                    list_typeNotif.add(dataPushJsonObject.toString()); //get value json_object page from push object
                                    list_valueNotif.add(key.next());
                                }else {
                                    list_typeNotif.add("");
                                    list_valueNotif.add("");
                                }

                                // At most one of the three lists gets a value for each row,
                                // checked in the order topup_id, then deal_id, then title.
                                // optString with no default also returns "" for a missing deal_id.
                                if (dataPushJsonObject != null){
                                    String json_object_topupId = dataPushJsonObject.optString("topup_id","");
                                    String json_object_deal = dataPushJsonObject.optString("deal_id");
                                    String json_object_pushtitle = dataPushJsonObject.optString("title","");

                                    /**
                                     * make sure json object value is not empty
                                     */

                                    if(!json_object_topupId.equalsIgnoreCase("")){
                                        list_topupId.add(dataPushJsonObject.getString("topup_id"));
                                        // topup_id keeps only the value from the last row that had
                                        // one.
                                        topup_id = dataPushJsonObject.optString("topup_id","");
                                    }else if (!json_object_deal.equalsIgnoreCase("")){
                                        list_page.add(dataPushJsonObject.getString("deal_id"));
                                    }else if(!json_object_pushtitle.equalsIgnoreCase("")){
                                        list_titlePushNotif.add(dataPushJsonObject.getString("title"));
                                    }
                                }

                            }
                        }else{
                            is_not_found = true;
                        }

                        // On page 1, a new adapter is built on the current lists and the click and
                        // scroll listeners are installed. Later pages only notify the adapter,
                        // because it holds the same list objects that were just appended to.
                        if(list_title.size() > 0) {
                            if (page == 1) {
                                balance_adapter = new NotificationListAdapter(getBaseContext(), list_title,
                                        list_message, list_history_date, list_history_time, list_typeNotif);
                                history_listview.setAdapter(balance_adapter);
                                balance_adapter.notifyDataSetChanged();

                                // Opens a screen from the stored push payload of the tapped row.
                                history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // position indexes list_typeNotif, which receives one
                                        // entry for every row that is fully parsed, in the same
                                        // order as list_title.
                                        String pushNotif = list_typeNotif.get(position);

                                        // An empty string marks a row that had no payload, and
                                        // tapping such a row does nothing.
                                        if(!pushNotif.isEmpty()){
                                            try {
                                                JSONObject pushObject = new JSONObject(pushNotif);

                                                // Each branch needs type to be "notification",
                                                // compared without case, and a matching page value.
                                                // getString throws when a key is missing, and the
                                                // catch below then swallows the error, so a payload
                                                // that lacks a key needed by its branch opens
                                                // nothing.
                                                if (pushObject.getString("type").equalsIgnoreCase("notification")
                                                        &&pushObject.getString("page").equalsIgnoreCase("Topup")) {
                                                    startActivity(new Intent(NotificationListActivity.this, TopupDetailActivity.class)
                                                            .putExtra("topup_id", pushObject.getString("topup_id"))
                                                            .putExtra("is_detail_confirm", "1")
                                                            .putExtra("is_request_topup", "0")
                                                            .putExtra("status", "notification"));
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        && (pushObject.getString("page").equalsIgnoreCase("TransactionManual"))) {
                                                    // TransactionManual: a PENDING status opens the
                                                    // confirmation screen, any other status opens the
                                                    // manual transaction detail, and a payload with no
                                                    // status opens nothing.
                                                    if (pushObject.has("transaction_status")) {
                                                        if (pushObject.getString("transaction_status")
                                                                .equalsIgnoreCase("PENDING")) {
                                                            // transaction_id, transaction_code, merchant_id and
                                                            // nominal are required. The branch id and name fall
                                                            // back to "" when they are missing or JSON null,
                                                            // because isNull is true in both cases.
                                                            startActivity(new Intent(NotificationListActivity.this, NotificationConfirmActivity.class)
                                                                    .putExtra("transaction_id",pushObject.getString("transaction_id"))
                                                                    .putExtra("code",pushObject.getString("transaction_code"))
                                                                    .putExtra("merchant_id",pushObject.getString("merchant_id"))
                                                                    .putExtra("merchant_branch_id",(pushObject.isNull("merchant_branch_id") ? "" : pushObject.getString("merchant_branch_id")))
                                                                    .putExtra("merchant_name",(pushObject.isNull("merchant_name") ? "" : pushObject.getString("merchant_name")))
                                                                    .putExtra("nominal",pushObject.getString("nominal")));
                                                        }else{
                                                            // Opened in "manual" mode with the transaction code
                                                            // for every status other than PENDING.
                                                            startActivity(new Intent(NotificationListActivity.this, TransactionDetailActivity.class)
                                                                    .putExtra("mode", "manual")
                                                                    .putExtra("code", pushObject.getString("transaction_code")));

                                                        }
                                                    }
                                                }
                                                else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        && (pushObject.getString("page").equalsIgnoreCase("Withdraw"))) {
                                                    // The withdraw detail receives member_withdraw_code
                                                    // as withdraw_id, together with the "notification"
                                                    // status.
                                                    startActivity(new Intent(NotificationListActivity.this, WithdrawDetailActivity.class)
                                                            .putExtra("withdraw_id", ""+pushObject.getString("member_withdraw_code"))
                                                            .putExtra("status","notification"));
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        && (pushObject.getString("page").equalsIgnoreCase("GeneralWebView"))) {
                                                    // The payload url is handed to the system viewer
                                                    // through an ACTION_VIEW intent.
                                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(""+pushObject.getString("url")));
                                                    startActivity(i);

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("TransactionGift"))){
                                                    Intent intent = new Intent(NotificationListActivity.this, TransactionDetailGiftActivity.class);
                                                    intent.putExtra("code",""+pushObject.getString("transaction_code"));
                                                    startActivity(intent);

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("MerchantDetail"))){
                                                    startActivity(new Intent(NotificationListActivity.this, MerchantActivity.class)
                                                            .putExtra("merchant_id", pushObject.getString("merchant_id")));

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("DealDetail")) && !pushObject.getString("deal_id").equalsIgnoreCase("")){
                                                    // DealDetail opens only when deal_id is non-empty.
                                                    // An empty deal_id falls through the remaining
                                                    // checks, none of which match this page, so nothing
                                                    // opens.
                                                    startActivity(new Intent(NotificationListActivity.this, DealDetailActivity.class)
                                                            .putExtra("deal_id", pushObject.getString("deal_id")));

                                                } else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("OrderDetail"))) {
                                                    startActivity(new Intent(NotificationListActivity.this, TransactionDetailActivity.class)
                                                            .putExtra("code", "" + pushObject.getString("transaction_code")));

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("home"))){
                                                    // The "home" page returns to the main screen with
                                                    // FLAG_ACTIVITY_CLEAR_TOP and is_authenticated set
                                                    // to true.
                                                    Intent intent = new Intent(NotificationListActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("is_authenticated", true);
                                                    startActivity(intent);

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        && (pushObject.getString("page").equalsIgnoreCase("TransactionDeal"))) {
                                                    // TransactionDeal opens the same deal screen as
                                                    // DealDetail, but with no check for an empty
                                                    // deal_id.
                                                    startActivity(new Intent(NotificationListActivity.this, DealDetailActivity.class)
                                                            .putExtra("deal_id", pushObject.getString("deal_id")));

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        && (pushObject.getString("page").equalsIgnoreCase("TransactionCounter"))) {
                                                    // TransactionCounter opens the transaction detail in
                                                    // "manual" mode, like the non-pending
                                                    // TransactionManual case.
                                                    Intent intent = new Intent(NotificationListActivity.this, TransactionDetailActivity.class);
                                                    intent.putExtra("mode", "manual");
                                                    intent.putExtra("code", pushObject.getString("transaction_code"));
                                                    startActivity(intent);

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification")
                                                        &&(pushObject.getString("page").equalsIgnoreCase("MyDealNotUsed")))) {
                                                    // MyDealNotUsed, MyDealUsed and MyDealExpired all
                                                    // open the transaction detail with only the
                                                    // transaction code and no mode extra.
                                                    Intent intent = new Intent(NotificationListActivity.this, TransactionDetailActivity.class);
                                                    intent.putExtra("code", pushObject.getString("transaction_code"));
                                                    startActivity(intent);

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("MyDealUsed"))) {
                                                    Intent intent = new Intent(NotificationListActivity.this, TransactionDetailActivity.class);
                                                    intent.putExtra("code", pushObject.getString("transaction_code"));
                                                    startActivity(intent);

                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("MyDealExpired"))) {
                                                    Intent intent = new Intent(NotificationListActivity.this, TransactionDetailActivity.class);
                                                    intent.putExtra("code", pushObject.getString("transaction_code"));
                                                    startActivity(intent);
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("RewardDetail"))) {
                                                    // RewardDetail returns to the main screen with type
                                                    // "RewardDetail", while LoyaltyPointDetail below
                                                    // sends type "notification".
                                                    Intent intent = new Intent(NotificationListActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("type","RewardDetail");
                                                    intent.putExtra("is_authenticated", true);
                                                    startActivity(intent);
                                                }
                                                else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("LoyaltyPointDetail"))) {
                                                    Intent intent = new Intent(NotificationListActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("type","notification");
                                                    intent.putExtra("is_authenticated", true);
                                                    startActivity(intent);
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification")
                                                        &&(pushObject.getString("page").equalsIgnoreCase("BalanceManualMember")))) {
                                                    // BalanceManualMember opens the balance detail for
                                                    // the payload's ref_id.
                                                    Intent intent = new Intent(NotificationListActivity.this, BalanceDetailActivity.class);
                                                    intent.putExtra("type","notification");
                                                    intent.putExtra("ref_id",pushObject.getString("ref_id"));
                                                    startActivity(intent);
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        && (pushObject.getString("page").equalsIgnoreCase("MemberTransfer"))) {
                                                    // MemberTransfer, MemberTransferDest and
                                                    // MerchantTransferMember all build the same
                                                    // main-screen intent with type
                                                    // "notification_transfer".
                                                    Intent intent = new Intent(NotificationListActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("type","notification_transfer");
                                                    intent.putExtra("is_authenticated", true);
                                                    startActivity(intent);

                                                } else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("MemberTransferDest"))) {
                                                    Intent intent = new Intent(NotificationListActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("type","notification_transfer");
                                                    intent.putExtra("is_authenticated", true);
                                                    startActivity(intent);
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification")
                                                        &&(pushObject.getString("page").equalsIgnoreCase("MerchantTransferMember")))) {
                                                    Intent intent = new Intent(NotificationListActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("type","notification_transfer");
                                                    intent.putExtra("is_authenticated", true);
                                                    startActivity(intent);
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("News"))) {
                                                    // News opens the viewer in "news" mode, with the
                                                    // payload message as its content and the payload
                                                    // title as its title.
                                                    Intent intent = new Intent(NotificationListActivity.this, ViewerActivity.class);
                                                    intent.putExtra("mode", "news");

                                                    // A News payload without action_type opens the
                                                    // news screen without the action extras.
                                                    if(pushObject.has("action_type")){
                                                        intent.putExtra("action_type", pushObject.getString("action_type"));
                                                        // action_id comes from deal_id for a "deal" action
                                                        // and from vendor_id for a "merchant" action. Any
                                                        // other action_type passes only action_type.
                                                        if(pushObject.getString("action_type").equalsIgnoreCase("deal")) intent.putExtra("action_id", pushObject.getString("deal_id"));
                                                        if(pushObject.getString("action_type").equalsIgnoreCase("merchant")) intent.putExtra("action_id", pushObject.getString("vendor_id"));

                                                    }

                                                    // message and title are required, so a News payload
                                                    // without them opens nothing.
                                                    intent.putExtra("content", pushObject.getString("message"));
                                                    intent.putExtra("title", pushObject.getString("title"));
                                                    startActivity(intent);
                                                } else if ((pushObject.getString("type").equalsIgnoreCase("notification"))
                                                        &&(pushObject.getString("page").equalsIgnoreCase("MemberTransactionRedeemGift"))) {
                                                    // The gift redeem detail uses the
                                                    // transactionGift_code key, not transaction_code.
                                                    Intent intent = new Intent(NotificationListActivity.this, TransactionDetailGiftActivity.class);
                                                    intent.putExtra("type","notification");
                                                    intent.putExtra("code", pushObject.getString("transactionGift_code"));
                                                    startActivity(intent);
                                                }else if ((pushObject.getString("type").equalsIgnoreCase("notification")
                                                        &&(pushObject.getString("page").equalsIgnoreCase("PointDetail")))) {
                                                    // Opens the point screen with the page extra set to
                                                    // "1".
                                                    Intent intent = new Intent(NotificationListActivity.this, PointActivity.class);
                                                    intent.putExtra("page", "1");
                                                    startActivity(intent);
                                                }

                                            } catch (JSONException e) {
                                                // Any JSON error here, from parsing the stored text
                                                // or from a missing key, is printed and leaves the
                                                // user on this screen.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                // Endless loading. Example: after page one returns 10 rows,
                                // totalItemCount 10 is greater than previousTotal 0, so loading
                                // ends, previousTotal becomes 10, page becomes 2 and the window
                                // becomes 10 to 19.
                                history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {

                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // The list growing past previousTotal is taken as the sign
                                        // that the pending page has arrived. A page with no rows
                                        // never grows it, but is_not_found then stops further
                                        // fetches anyway.
                                        if (is_loading) {
                                            if (totalItemCount > previousTotal) {
                                                is_loading = false;
                                                previousTotal = totalItemCount;
                                                page++;
                                                getLimitStartEnd();
                                            }
                                        }
                                        // Fetches when the rows hidden below the view are at most
                                        // firstVisibleItem + 5. With 10 rows, 6 visible and the
                                        // first at 0, 4 <= 5 holds, so page two is requested right
                                        // after page one is shown.
                                        if (!is_loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
                                                && !is_not_found) {
                                            list_member_point_task = new listMemberPointAsyncTask();
                                            list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            // is_loading is set after the task starts, but before
                                            // any other scroll callback can run on the main
                                            // thread, so only one fetch goes out per page.
                                            is_loading = true;
                                        }
                                    }


                                });
                            } else {
                                // Later pages were appended to the lists the adapter already
                                // holds, so a notify is enough.
                                balance_adapter.notifyDataSetChanged();
                            }
                        }

                        // Shows the no-data image only when there are no rows at all. An empty
                        // later page leaves the list visible.
                        if(list_title.size() > 0) {
                            history_listview.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);

                        }else{
                            history_listview.setVisibility(View.GONE);
                            nodata_imageview.setVisibility(View.VISIBLE);

                        }

                    } else {

                        // The toast shows the server's err_message. Code "2399" also opens the
                        // login screen, finishes every activity in the task and deletes the stored
                        // user data.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        //force logout
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(NotificationListActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The message depends on the status: 500 and 404 have their own texts, and any
                // other value, including 0 from a failed call, gets the no-connection text. All
                // three append the code, as in "(... : 500)".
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
                // The dialog can be closed only with its buttons. Retry resends the request and
                // cancel just dismisses it.
                builder = new AlertDialog.Builder(NotificationListActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry reuses the current limit_start and limit_end, so it
                                // asks again for the same page rather than the next one.
                                history_progressbar.setVisibility(View.VISIBLE);
                                is_loading = true;
                                list_member_point_task = new listMemberPointAsyncTask();
                                list_member_point_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                // The dialog is not shown if the activity is already finishing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Fetches the member profile with the same request pattern as the list task, sending only
     * session, language and member id. It writes the formatted point total to balance_textview.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {

        String error_message;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String url_api_server;
        String auth_id;
        String action;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        String[] pinner;

        JSONObject response_json;

        @Override
        protected String doInBackground(String... arg0) {

            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            if (ConfigApp.secure_connection)
                url_api_server = "https://";
            else
                url_api_server = "http://";

            if (ConfigApp.secure_connection) {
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

            // No row window or dates are sent, only the session, language and member id.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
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
                response_string = response.body().string();
                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        /**
         * Hides the shared progress bar, even while the list request may still be running.
         */
        @Override
        protected void onPostExecute(String result) {

            history_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject (response_string);

                    // err_code "0" means success, and data is then read as an object.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_profile = response_json.getJSONObject("data");
                        // The pattern groups digits by three and shows at most two decimals.
                        // balance_point 1234567 becomes "1,234,567 pts", with no decimal part for
                        // a whole number.
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

                        // getInt reads balance_point as an int, so a fractional value from the
                        // server is truncated before it is widened to a double.
                        point = (double) data_profile.getInt("balance_point");
                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Point_Anda)) + " : " + formatter.format(point) + " pts");


                    } else {

                        // The same handling as in the list task: a toast, and for code "2399" the
                        // login screen, finishAffinity and deletion of the user data.
                        Toast.makeText(NotificationListActivity.this, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        //force logout
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(NotificationListActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The same status-to-message mapping as in the list task.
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
                // The retry button reruns only the profile request and leaves the list state
                // untouched.
                builder = new AlertDialog.Builder(NotificationListActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                history_progressbar.setVisibility(View.VISIBLE);
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                // The dialog is not shown if the activity is already finishing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
