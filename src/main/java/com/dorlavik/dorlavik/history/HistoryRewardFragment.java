/*
 * Shows a member's reward history as a paged list between two picked dates, plus the member's
 * reward total, both fetched from the server by form-encoded POST. Loading starts only once the
 * fragment is both started and visible; loadHistory then resets all paging state to a one-day
 * range of today and starts two tasks in parallel, one for a page of history rows and one for the
 * profile's reward total. History rows are stored in seven parallel lists that onPostExecute
 * appends to and the adapter reads. A scroll listener requests the next page as the list nears its
 * end, coordinated through the loading, previousTotal and not_found flags. A failed request offers
 * a retry dialog, and err_code 2399 clears the stored user data and opens LoginActivity.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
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

/**
 * Its fields are shared by the fragment, its view listeners and both inner tasks; the tasks read
 * them in doInBackground on a pool thread and write them in onPostExecute on the UI thread.
 */
public class HistoryRewardFragment extends Fragment {
    SharedPreferences shared_preferences;

    Spinner merchant_spinner;
    LinearLayout merchant_linearlayout;
    TextView start_date_label;
    ImageView nodata_imageview;
    TextView balance_textview;
    TextView end_date_label;
    Button search_btn;
    ListView history_listview;
    DatePickerDialog startdate_dialogpicker;
    DatePickerDialog enddate_dialogpicker;
    ProgressBar history_progressbar;
    /**
     * These lists, with date_history_array and time_history_array, are parallel: index i in each
     * describes the same history row, so every row appends exactly one entry to all seven.
     */
    ArrayList<String> get_balance_in;
    ArrayList<String> get_balance_out;
    ArrayList<String> get_balance_total;
    ArrayList<String> get_balance_description;
    ArrayList<String> get_balance_module;
    DetailRewardAdapterAdapter balance_adapter;
    ArrayList<String> date_history_array;
    ArrayList<String> time_history_array;
    ArrayList<String> merchant_name_array;
    ArrayList<String> merchant_id_array;
    AlertDialog.Builder builder;
    String merchant_id="";
    /**
     * start_date and end_date hold yyyy-MM-dd strings sent to the server as they are, while the
     * labels show the same day with the month name from helper.getMonthInIndonesia.
     */
    String start_date="";
    String end_date="";
    String date_now="";
    String month_now="";
    String month_idn="";

    //getmember
    getMemberProfileAsyncTask getMemberProfileTask;

    Activity app_activity;
    Context app_context;
    Helper helper;
    Calendar todayCalendar;
    String[] user_data;
    String session_id;
    /**
     * Inclusive row range of the page to request, derived from page and amount_show_item by
     * getLimitStartEnd.
     */
    Integer limit_start;
    Integer limit_end;
    Integer page;
    Integer amount_show_item;
    listMemberRewardAsyncTask listMemberRewardTask;
    /**
     * The next page is fetched once the last visible row is within this many rows of the list's
     * end.
     */
    Integer visibleThreshold = 5;
    /**
     * Item count the list had when the previous page was counted; a total above it tells onScroll
     * that a new page has arrived.
     */
    Integer previousTotal = 0;
    /**
     * True from the moment a history request starts until onScroll sees its rows appear, which
     * stops overlapping page requests.
     */
    Boolean loading = false;
    /**
     * Set when the server returns an empty page; it blocks further scroll fetches until
     * loadHistory or a search clears it.
     */
    Boolean not_found = false;
    SimpleDateFormat sdf;
    String balance_date;
    String balance_date2;
    Double reward;
    /**
     * History loads only when both flags are true, whichever of onStart or setUserVisibleHint
     * makes that happen last.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if(isStarted && isVisible){
            loading = false;
            loadHistory();

        }
    }

    @Override
    public void onAttach(Context context) {
        // Caches the activity and application context before any view exists, because onCreateView
        // and the tasks use them.
        super.onAttach(context);
        app_activity = getActivity();
        app_context = app_activity.getApplicationContext();

        // Stores "1" under set_index in this preferences file on every attach, written
        // synchronously by commit.
        shared_preferences = app_activity.getSharedPreferences("history_fragment_view_index", 0);
        SharedPreferences.Editor editor = shared_preferences.edit();
        editor.putString("set_index", "1");
        editor.commit();
        editor.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted=true;
        if(isStarted && isVisible){
            loading = false;
            loadHistory();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted=false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getMemberProfileTask != null) getMemberProfileTask.cancel(true);
        if (listMemberRewardTask != null) listMemberRewardTask.cancel(true);
    }

    /**
     * The progress bar is supplied from outside and is optional; every use checks it for null.
     */
    public void setProgressBar(ProgressBar progressbar)
    {
        history_progressbar=progressbar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_balance, container, false);

        merchant_spinner=(Spinner) view.findViewById(R.id.merchant_spinner);
        history_listview=(ListView) view.findViewById(R.id.history_listview);
        search_btn=(Button)view.findViewById(R.id.search_btn);
        end_date_label=(TextView)view.findViewById(R.id.end_date_label);
        start_date_label=(TextView)view.findViewById(R.id.start_date_label);
        nodata_imageview=(ImageView)view.findViewById(R.id.nodata_imageview);
        merchant_linearlayout=(LinearLayout)view.findViewById(R.id.merchant_linearlayout);
        balance_textview=(TextView)view.findViewById(R.id.balance_textview);

        helper=new Helper(app_context);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resets the paging state, the row lists and both date ranges to today, then wires the
     * pickers, spinner and search button and requests the first page and the profile.
     */
    void loadHistory()
    {
        session_id=helper.getSessionId();
        user_data = helper.getUserData();

        // The merchant row is shown only when getTypeMerchant equals "CLM", ignoring case.
        if(helper.getTypeMerchant().equalsIgnoreCase("CLM"))
        {
            merchant_linearlayout.setVisibility(View.VISIBLE);
        }else{
            merchant_linearlayout.setVisibility(View.GONE);
        }

        merchant_id="0";
        page=1;
        amount_show_item=10;
        not_found=false;
        loading=false;
        previousTotal=0;
        get_balance_description=new ArrayList<String>();
        get_balance_in=new ArrayList<String>();
        get_balance_out=new ArrayList<String>();
        get_balance_total=new ArrayList<String>();
        date_history_array=new ArrayList<String>();
        time_history_array=new ArrayList<String>();
        get_balance_module=new ArrayList<String>();
        // Dropping the adapter lets the next page-1 result build a new adapter over the new lists
        // and install its scroll listener.
        balance_adapter=null;
        history_listview.setAdapter(null);

        todayCalendar = Calendar.getInstance();
        // Day and month are zero-padded to two digits, so day 7 becomes "07"; Calendar.MONTH
        // counts from 0, so January's 0 becomes "01".
        if(todayCalendar.get(Calendar.DATE)< 10)
        {
            date_now ="0"+String.valueOf(todayCalendar.get(Calendar.DATE));
        }else{
            date_now=String.valueOf(todayCalendar.get(Calendar.DATE));
        }
        if(todayCalendar.get(Calendar.MONTH) + 1< 10)
        {
            month_now="0"+String.valueOf(todayCalendar.get(Calendar.MONTH) + 1);
        }else
        {
            month_now=String.valueOf(todayCalendar.get(Calendar.MONTH) + 1);
        }
        month_idn=helper.getMonthInIndonesia(month_now);

        // Both ends are today, so the first request covers a single day.
        start_date =(todayCalendar.get(Calendar.YEAR))+"-"+month_now+"-"+date_now;
        end_date=(todayCalendar.get(Calendar.YEAR))+"-"+month_now+"-"+date_now;

        start_date_label.setText(date_now+" "+month_idn+" "+todayCalendar.get(Calendar.YEAR));
        end_date_label.setText(date_now+" "+month_idn+" "+todayCalendar.get(Calendar.YEAR));

        // The picker pads the chosen day and 0-based month the same way, so monthOfYear 11 gives
        // "12". Picking only stores the date and relabels; nothing is fetched until search is
        // pressed.
        startdate_dialogpicker = new DatePickerDialog(app_activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int yearOfYear, int monthOfYear, int dayOfMonth) {
                String date_string="";
                String month_string="";
                if(dayOfMonth< 10)
                {
                    date_string="0"+String.valueOf(dayOfMonth);
                }else{
                    date_string=String.valueOf(dayOfMonth);
                }
                if((monthOfYear+1)< 10)
                {
                    month_string="0"+String.valueOf((monthOfYear+1));
                }else{
                    month_string=String.valueOf(monthOfYear+1);
                }
                start_date=String.valueOf(yearOfYear)+"-"+month_string+"-"+date_string;
                month_idn=helper.getMonthInIndonesia(month_string);
                start_date_label.setText(date_string+" "+month_idn+" "+String.valueOf(yearOfYear));
            }
        }, todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DATE));

        // Mirrors the start picker for end_date and its label.
        enddate_dialogpicker = new DatePickerDialog(app_activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int yearOfYear, int monthOfYear, int dayOfMonth) {
                String date_string="";
                String month_string="";
                if(dayOfMonth< 10)
                {
                    date_string="0"+String.valueOf(dayOfMonth);
                }else{
                    date_string=String.valueOf(dayOfMonth);
                }
                if((monthOfYear+1)< 10)
                {
                    month_string="0"+String.valueOf((monthOfYear+1));
                }else{
                    month_string=String.valueOf(monthOfYear+1);
                }
                end_date=String.valueOf(yearOfYear)+"-"+month_string+"-"+date_string;
                month_idn=helper.getMonthInIndonesia(month_string);
                end_date_label.setText(date_string+" "+month_idn+" "+String.valueOf(yearOfYear));
            }
        }, todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DATE));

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
        // The progress bar shows until one of the two tasks hides it in onPostExecute.
        if(history_progressbar!=null){
            history_progressbar.setVisibility(View.VISIBLE);
        }
        {
            // loading was cleared just above, so the first page is always requested here; with
            // page 1 and 10 items the range is 0 to 9.
            if(!loading)
            {
                getLimitStartEnd();
                listMemberRewardTask = new listMemberRewardAsyncTask();
                listMemberRewardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

            }
            // Marking loading lets onScroll recognise the first page's arrival as the list grows
            // past previousTotal of 0.
            loading=true;
            // The profile request runs in parallel with the history request, and whichever
            // finishes first hides the progress bar.
            getMemberProfileTask=new getMemberProfileAsyncTask();
            getMemberProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[0]);

            merchant_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Maps the spinner position to the matching entry of merchant_id_array, so
                    // both lists must share the same order.
                    merchant_id=merchant_id_array.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // A search starts again from page one on emptied lists, as loadHistory does, but keeps
            // the picked dates.
            search_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(history_progressbar!=null) {
                        history_progressbar.setVisibility(View.VISIBLE);
                    }
                    page=1;
                    not_found=false;
                    previousTotal=0;
                    for(ArrayList<String> list : Arrays.asList(get_balance_description, get_balance_in, get_balance_out, get_balance_total,
                            date_history_array, time_history_array, get_balance_module)) list.clear();
                    balance_adapter=null;
                    history_listview.setAdapter(null);
                    getLimitStartEnd();
                    // Cancelling a task still in flight keeps its onPostExecute from appending a
                    // stale page to the lists just emptied.
                    if (listMemberRewardTask != null) listMemberRewardTask.cancel(true);
                    listMemberRewardTask = new listMemberRewardAsyncTask();
                    listMemberRewardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    // As in loadHistory, loading stays true until onScroll sees page 1 arrive.
                    loading=true;
                }
            });
        }
    }

    /**
     * Converts the 1-based page into a zero-based inclusive range, so page 3 with 10 items gives
     * limit_start 20 and limit_end 29.
     */
    void getLimitStartEnd()
    {
        limit_start=(page-1)*amount_show_item;
        limit_end=limit_start+amount_show_item-1;
    }

    /**
     * Fetches one page of reward history between limit_start and limit_end, dated start_date to
     * end_date, and appends it to the shared row lists. doInBackground only performs the request;
     * all parsing and view changes happen in onPostExecute on the UI thread.
     */
    class listMemberRewardAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Per-request state; each request uses a new task instance because an AsyncTask can be
         * executed only once.
         */
        String url_api_server = "";
        String auth_id = "";
        String action = "";
        String error_message = "";
        OkHttpClient client;
        int response_code;
        Response response;
        String response_string;
        JSONObject response_json;
        FormBody.Builder form_builder;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String... args)
        {
            url_api_server = "";
            auth_id = "";
            action = "MemberRewardHistory";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            // Both branches produce an OkHttpClient with default settings.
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
            // The values are read from the fragment's fields when the task runs, so limit_start
            // and limit_end must already be set by getLimitStartEnd.
            form_builder.add("session_id",session_id);
            form_builder.add("lang",helper.getLanguage());
            form_builder.add("member_id",user_data[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("start_date", start_date);
            form_builder.add("end_date", end_date);

            FormBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();
            // If execute or reading the body throws IOException, response_code keeps its default 0
            // and onPostExecute takes the error branch.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw replies are logged only outside production.
                if(!ConfigApp.production_environment)
                {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned string is not used by onPostExecute.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // When the fragment is hidden, the result is ignored entirely and not even the
            // progress bar is hidden.
            if (isVisible) {
                if(history_progressbar!=null) {
                    history_progressbar.setVisibility(View.GONE);
                }

                if(response_code == 200) {
                    try {

                        response_json = new JSONObject(response_string);
                        // err_code "0" is the only success value; any other code shows err_message
                        // as a toast.
                        if(response_json.getString("err_code").equals("0")) {
                            JSONArray response_history_array = response_json.getJSONObject("data").getJSONArray("balance_history");

                            if(response_history_array.length()>0)
                            {
                                for (int i = 0; i < response_history_array.length(); i++) {
                                    JSONObject history_object = response_history_array.getJSONObject(i);

                                    try {
                                        // Server dates in yyyy-MM-dd HH:mm:ss are split into a dd
                                        // MMM yyyy day, with month abbreviations from the default
                                        // locale, and an HH:mm:ss time.
                                        balance_date=history_object.getString("date");
                                        sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date convert_date=sdf.parse(balance_date);

                                        sdf=new SimpleDateFormat("dd MMM yyyy");
                                        balance_date=sdf.format(convert_date);
                                        sdf=new SimpleDateFormat("HH:mm:ss");
                                        time_history_array.add(sdf.format(convert_date));
                                        // Show the date only on the first entry of each day
                                        if(date_history_array.size()>0)
                                        {
                                            // Walks back to the most recent non-blank date and
                                            // compares days, so four rows from days A, A, A, B get
                                            // the labels A, "", "", B.
                                            for(int j=date_history_array.size()-1;j>=0;j--) {
                                                balance_date2 = date_history_array.get(j);
                                                if(!balance_date2.equalsIgnoreCase("")) {
                                                    if(balance_date.equalsIgnoreCase(balance_date2))
                                                    {
                                                        date_history_array.add("");
                                                    }else{
                                                        date_history_array.add(balance_date);
                                                    }
                                                    break;
                                                }
                                            }
                                        }else{
                                            date_history_array.add(balance_date);
                                        }
                                    } catch (java.text.ParseException e) {
                                        e.printStackTrace();
                                        date_history_array.add(balance_date);
                                        time_history_array.add("");
                                    }


                                    get_balance_in.add(history_object.getString("saldo_in"));
                                    get_balance_out.add(history_object.getString("saldo_out"));
                                    get_balance_total.add(history_object.getString("saldo_after"));
                                    get_balance_description.add(history_object.getString("description"));
                                    get_balance_module.add(history_object.getString("module"));

                                }
                            }else{
                                // An empty page means the server has no more rows, and this stops
                                // further scroll-triggered fetches until loadHistory or a search
                                // resets the flag.
                                not_found=true;
                            }

                            // Page 1 builds the adapter over the same list objects; later pages
                            // have appended to those lists, so notifying the existing adapter is
                            // enough.
                            if(get_balance_in.size() > 0)
                            {
                                // Set the Adapter
                                if(page==1) {
                                    balance_adapter = new DetailRewardAdapterAdapter(app_context, get_balance_in, get_balance_out, get_balance_total, get_balance_description, date_history_array, time_history_array,get_balance_module);
                                    history_listview.setAdapter(balance_adapter);
                                    balance_adapter.notifyDataSetChanged();

                                    // The listener is installed with each new adapter and drives
                                    // paging from then on.
                                    history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(AbsListView absListView, int i) {
                                        }

                                        @Override
                                        public void onScroll(AbsListView absListView, int firstVisibleItem,
                                                             int visibleItemCount, int totalItemCount) {

                                            // With previousTotal 0 and the first 10 rows shown,
                                            // totalItemCount 10 counts as page arrival: loading
                                            // clears, previousTotal becomes 10, page becomes 2 and
                                            // the range becomes 10 to 19.
                                            if(loading)
                                            {
                                                if (totalItemCount > previousTotal) {
                                                    loading=false;
                                                    previousTotal = totalItemCount;
                                                    page++;
                                                    getLimitStartEnd();
                                                }
                                            }

                                            // With 10 rows, 6 visible and the first visible at 0,
                                            // 10 minus 6 is 4, which is within 0 plus 5, so the
                                            // next page is requested unless an empty page already
                                            // set not_found.
                                            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !not_found) {
                                                listMemberRewardTask = new listMemberRewardAsyncTask();
                                                listMemberRewardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                                                loading=true;
                                            }
                                        }
                                    });
                                }else{
                                    balance_adapter.notifyDataSetChanged();
                                }
                            }
                            // The empty-data image replaces the list whenever no rows have been
                            // collected, including an empty first page.
                            if(get_balance_in.size() > 0)
                            {
                                history_listview.setVisibility(View.VISIBLE);
                                nodata_imageview.setVisibility(View.GONE);
                            }else{
                                history_listview.setVisibility(View.GONE);
                                nodata_imageview.setVisibility(View.VISIBLE);
                            }

                        }else{
                            // err_code 2399 clears the stored user data and replaces the whole
                            // task stack with LoginActivity.
                            Toast.makeText(app_context, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                            if(response_json.getString("err_code").equalsIgnoreCase("2399"))
                            {
                                startActivity(new Intent(app_context,LoginActivity.class));
                                app_activity.finishAffinity();
                                helper.forceDeleteUserData();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // The message text depends on the status: 500 and 404 have their own strings,
                    // and every other code, including 0 after an IOException, uses
                    // tidak_ada_koneksi_internet, followed by the code in brackets.
                    error_message = "";
                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }

                    // The dialog cannot be dismissed without choosing retry or cancel.
                    builder = new AlertDialog.Builder(app_activity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                // Retry repeats the same page, because page and the limits were
                                // not advanced for a failed request.
                                public void onClick(DialogInterface dialog, int which) {
                                    if(history_progressbar!=null) {
                                        history_progressbar.setVisibility(View.VISIBLE);
                                    }
                                    loading=true;
                                    listMemberRewardTask = new listMemberRewardAsyncTask();
                                    listMemberRewardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing loading allows a later scroll near the end to
                                    // request the same page again.
                                    loading=false;
                                    dialog.cancel();
                                }
                            });
                    // Showing a dialog for an activity that is finishing can fail, so it is
                    // skipped then.
                    if (!app_activity.isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }
    /**
     * Fetches the member profile and shows its reward value in balance_textview; it runs alongside
     * the history task and uses the same URL, error and retry handling.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server = "";
        String auth_id = "";
        String action = "";
        String error_message = "";
        OkHttpClient client;
        int response_code;
        Response response;
        String response_string;
        JSONObject response_json;
        FormBody.Builder form_builder;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;
        @Override
        protected String doInBackground(String... args)
        {
            url_api_server = "";
            auth_id = "";
            // The request sends only the session, language and member id.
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
            form_builder.add("session_id",session_id);
            form_builder.add("lang",helper.getLanguage());
            form_builder.add("member_id",user_data[0]);

            FormBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();
            try {

                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if(!ConfigApp.production_environment)
                {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Unlike the history task, this result is applied whether or not the fragment is
            // visible.
            if(history_progressbar!=null) {
                history_progressbar.setVisibility(View.GONE);
            }

            if(response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject data_json_array = response_json.getJSONObject("data");
                        // With a locale using comma grouping, a reward of 1234567.5 is shown as
                        // 1,234,567.5, with at most two decimals and none when the value is whole.
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
                        reward=Double.parseDouble(data_json_array.getString("reward"));
                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda))+" : "+formatter.format(reward));

                    }else{
                        Toast.makeText(app_activity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // On err_code 2399 the task stack is finished and the user data cleared
                        // before LoginActivity starts.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            Intent login_activity = new Intent(app_activity, LoginActivity.class);
                            app_activity.finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(login_activity);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                error_message="";
                if(response_code == 500)
                {
                    error_message=Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else if(response_code == 404)
                {
                    error_message=Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else{
                    error_message=Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }

                builder = new AlertDialog.Builder(app_activity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            // Retry starts a fresh profile task; the history list is not touched.
                            public void onClick(DialogInterface dialog, int id) {
                                if(history_progressbar!=null) {
                                    history_progressbar.setVisibility(View.VISIBLE);
                                }
                                getMemberProfileTask=new getMemberProfileAsyncTask();
                                getMemberProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[0]);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // The dialog is skipped while the activity is finishing.
                if(!app_activity.isFinishing()) {
                    builder.show();
                }
            }
        }
    }

}
