/*
 * Shows a paged, searchable list of deal records for one category: each request posts the current
 * page window, category, member, session and keyword to the server and appends the returned rows
 * to the list the adapter displays. onResume, pull-to-refresh and the search key all reset to page
 * 1 with a new empty list and start a new background task. The scroll listener then asks for the
 * next page near the end of the list. The fields page, limit_start, limit_end, keyword, loading
 * and more_item_available are shared between the UI callbacks and the task, which reads them when
 * it runs.
 */
package com.dorlavik.dorlavik.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.ArrayList;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDealActivity extends MSAppCompatActivity {

    Helper helper;
    String[] userdata;
    String session_id, keyword, member_id, deal_category_id;
    /**
     * page is 1-based; limit_start and limit_end are the inclusive, zero-based row window sent to
     * the server, always recomputed from page and amount_show_item by getLimitStartEnd.
     */
    Integer page, amount_show_item, limit_start, limit_end;
    /**
     * loading is true while a request is in flight, so the scroll listener will not start another.
     * more_item_available records whether the last successful answer had any rows.
     */
    Boolean more_item_available, loading = false, scroll_bottom;
    /**
     * The next page is requested once the last visible position comes within visibleThreshold rows
     * of the end of the list.
     */
    int lastVisibleItem, visibleItemCount, totalItemCount,
            visibleThreshold = 5;

    //Toolbar
    Toolbar main_toolbar;
    TextView titleToolbar;

    ImageView nodata_imageview;
    SwipeRefreshLayout listdeal_swiprefreshlayout;
    ProgressBar listdeal_progressbar;
    EditText search_edittext;
    Bundle extras;

    RecyclerView listdeal_recyclerview;
    ListDealRecyclerViewAdapter list_deal_adapter;
    /**
     * This is the same list instance the adapter reads. Later pages are appended to it in place,
     * and a reset swaps in a new list, which page 1 then gives to a new adapter.
     */
    ArrayList<JSONObject> list_deal_json_response;
    LinearLayoutManager deal_recyclerview_linearlayoutmanager;

    /**
     * Only the latest task is kept. Refresh, search and resume cancel it before replacing it.
     */
    getListDealAsyncTask get_list_deal_task;

    AlertDialog.Builder builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listdeal);

        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        nodata_imageview = (ImageView) findViewById(R.id.nodata_imageview);
        listdeal_progressbar = (ProgressBar) findViewById(R.id.listdeal_progressbar);
        listdeal_recyclerview = (RecyclerView) findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout) findViewById(R.id.listdeal_swiprefreshlayout);
        search_edittext = (EditText) findViewById(R.id.search_edittext);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        // The member id is the first element of the stored user data and is sent with every
        // request.
        member_id = userdata[0];

        //Set Language
        titleToolbar.setText(Language.getLanguage(getString(R.string.Daftar_Deal)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        search_edittext.setHint(Language.getLanguage(getString(R.string.Kata_pencarian)));

        // Page size: page 1 covers rows 0..9, page 2 covers rows 10..19, and so on.
        amount_show_item = 10;
        keyword = "";
        list_deal_json_response = new ArrayList<>();

        extras = getIntent().getExtras();
        // The category id must be in the launching intent's extras and is posted unchanged with
        // every request.
        deal_category_id = extras.getString("deal_category_id");

        listdeal_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A cancelled AsyncTask does not get onPostExecute, so an older answer cannot
                // append rows to the fresh list created below.
                if(get_list_deal_task != null) {
                    get_list_deal_task.cancel(true);
                }
                loading = true;
                keyword = search_edittext.getText().toString();
                page = 1;
                // Starting with an empty list makes the page-1 branch of onPostExecute build a new
                // adapter over it.
                list_deal_json_response = new ArrayList<JSONObject>();

                getLimitStartEnd();

                listdeal_swiprefreshlayout.setRefreshing(true);
                listdeal_progressbar.setVisibility(View.VISIBLE);

                get_list_deal_task = new getListDealAsyncTask();
                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a new search. Other editor actions fall
                // through and return false.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    keyword = search_edittext.getText().toString();
                    page = 1;
                    list_deal_json_response = new ArrayList<JSONObject>();

                    getLimitStartEnd();

                    listdeal_swiprefreshlayout.setRefreshing(true);
                    listdeal_progressbar.setVisibility(View.VISIBLE);

                    if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                    loading = true;
                    get_list_deal_task = new getListDealAsyncTask();
                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    return true;
                }
                return false;
            }
        });

    }

    /**
     * For example, page 3 gives limit_start = 2 * 10 = 20 and limit_end = 20 + 10 - 1 = 29. It
     * must run after every change to page and before a task starts, because the task reads these
     * fields.
     */
    void getLimitStartEnd(){
        limit_start = (page - 1) * amount_show_item;
        limit_end = (limit_start + amount_show_item) - 1;
    }

    @Override
    public void onResume(){

        super.onResume();
        // Each return to the screen reloads from page 1, discards earlier rows and detaches the
        // adapter, so the list stays empty until the first answer arrives.
        page = 1;

        getLimitStartEnd();

        list_deal_json_response = new ArrayList<JSONObject>();
        // A new layout manager is made here but is attached only in the page-1 branch of
        // onPostExecute.
        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(this);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        list_deal_adapter = null;
        listdeal_recyclerview.setAdapter(null);

        listdeal_swiprefreshlayout.setRefreshing(true);
        listdeal_progressbar.setVisibility(View.VISIBLE);

        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
        get_list_deal_task = new getListDealAsyncTask();
        get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    class getListDealAsyncTask extends AsyncTask <String, Void, String> {

        /**
         * response_code stays 0 if the call throws, and onPostExecute treats 0 like any other
         * non-200 code.
         */
        int response_code;
        String response_string, error_message;
        JSONObject response_json;

        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String url_api_server, auth_id, action, pinner[];
        FormBody.Builder form_builder;
        Response response;

        /**
         * Runs on a pool thread. It reads session_id, keyword, limit_start, limit_end and the
         * other outer fields at run time, so callers set them before calling executeOnExecutor.
         * The returned string is ignored.
         */
        @Override
        protected String doInBackground(String... params) {

            url_api_server = "";
            auth_id = "";
            action = "GetDeals";

            //Check the connection is secure or not
            if(ConfigApp.secure_connection) {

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

            if(ConfigApp.production_environment){

                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;

            }else{

                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;

            }

            // The final URL is the scheme, then the environment's host, then the action name
            // "GetDeals".
            url_api_server += action;

            form_builder = new FormBody.Builder();

            // All values are form fields. The limits are sent as decimal strings, for example "10"
            // and "19" for page 2.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("deal_category_id", deal_category_id);
            form_builder.add("member_id", member_id);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("keyword", keyword);

            FormBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();

            try{

                // This is a blocking call on the worker thread. On IOException, response_string
                // stays null and response_code stays 0.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw body is logged only outside production.
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            }catch(IOException ex){

              ex.printStackTrace();

            }

            return "Executed";

        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread. Clearing loading lets the scroll listener request another
            // page.
            loading = false;

            listdeal_progressbar.setVisibility(View.GONE);
            listdeal_swiprefreshlayout.setRefreshing(false);

            if(response_code == 200){

                //No HTTP Connection Error
                try {

                    response_json = new JSONObject(response_string);

                    // Only err_code "0" counts as success. Any other code shows err_message as a
                    // toast.
                    if(response_json.getString("err_code").equals("0")) {

                        JSONObject data = response_json.getJSONObject("data");
                        JSONArray deals = data.getJSONArray("deals");

                        // Whether rows exist is decided from the "count" field, not from the
                        // length of the deals array.
                        if (!data.getString("count").equalsIgnoreCase("0")) {

                            for (int i = 0; i < deals.length(); i++) {

                                list_deal_json_response.add(deals.getJSONObject(i));

                            }

                            // On page 1 the list was just replaced, so a new adapter is built over
                            // it. On later pages the existing adapter is told about the appended
                            // rows.
                            if(page == 1) {

                                list_deal_adapter = new ListDealRecyclerViewAdapter(ListDealActivity.this, list_deal_json_response);

                                listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);
                                listdeal_recyclerview.setAdapter(list_deal_adapter);

                                // The listener is replaced each time page 1 loads, for example on
                                // every resume or refresh.
                                listdeal_recyclerview.clearOnScrollListeners();
                                listdeal_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {

                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        super.onScrolled(recyclerView, dx, dy);

                                        visibleItemCount = listdeal_recyclerview.getChildCount();
                                        totalItemCount = deal_recyclerview_linearlayoutmanager.getItemCount();
                                        lastVisibleItem = deal_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();

                                        // For example, with 20 items loaded and the last visible
                                        // position 16, 20 <= 16 + 5 holds, so a downward scroll
                                        // (dy > 0) triggers the next page.
                                        if (!loading
                                                && (totalItemCount <= (lastVisibleItem + visibleThreshold))
                                                && dy > 0) {

                                            scroll_bottom = true;

                                            // more_item_available is false after an empty page,
                                            // which stops any further paging until the next reset.
                                            if (scroll_bottom && more_item_available) {

                                                page++;

                                                getLimitStartEnd();

                                                listdeal_progressbar.setVisibility(View.VISIBLE);
                                                listdeal_swiprefreshlayout.setRefreshing(true);

                                                get_list_deal_task = new getListDealAsyncTask();
                                                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                // The flag is set after execution starts, but this
                                                // is still the UI thread, so onPostExecute cannot
                                                // run before this line.
                                                loading = true;
                                            }

                                        }else{
                                            scroll_bottom = false;
                                        }
                                    }

                                });

                            }else{

                                if(list_deal_adapter != null) {
                                    // Notifies the adapter of the new page's rows from its first position.
                                    list_deal_adapter.notifyItemRangeInserted(limit_start, deals.length());
                                }

                            }

                            more_item_available = true;

                        }else{

                            // An empty page stops paging but keeps the rows already shown.
                            more_item_available = false;

                        }

                    }else{

                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // For this error code the user is logged out: finishAffinity closes this
                        // task's activities, the stored user data is deleted, and the login screen
                        // is started.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){

                            Intent logout = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(logout);

                        }

                    }

                    // Chooses between the empty-state image and the list from the rows gathered so
                    // far, so an empty later page still leaves earlier rows visible.
                    if(list_deal_json_response.size() == 0){
                        nodata_imageview.setVisibility(View.VISIBLE);
                        listdeal_recyclerview.setVisibility(View.GONE);
                    }else{
                        nodata_imageview.setVisibility(View.GONE);
                        listdeal_recyclerview.setVisibility(View.VISIBLE);
                    }

                }catch (JSONException ex){

                    ex.printStackTrace();

                }

            }else{

                //Got HTTP Connection Error
                error_message = "";

                // 500 and 404 get their own messages. Every other code, including 0 after a failed
                // call, gets the no-connection message. Each message is followed by the numeric
                // code.
                if (response_code == 500) {

                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                } else if (response_code == 404) {

                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                } else {

                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                }

                builder = new AlertDialog.Builder(ListDealActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The retry reuses the current page, keyword and window, and the
                                // list is left as is, so its rows are appended after those already
                                // loaded.
                                listdeal_progressbar.setVisibility(View.VISIBLE);
                                listdeal_swiprefreshlayout.setRefreshing(false);

                                get_list_deal_task = new getListDealAsyncTask();
                                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                loading = true;

                            }

                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling steps page back so a later scroll asks for the same
                                // page again. For example, a failed page 3 returns to page 2 with
                                // window 10..19, and the next scroll moves it to 3 again.
                                if(page > 1) {
                                    page--;
                                    getLimitStartEnd();
                                }
                                dialog.cancel();
                            }
                        });

                // The dialog is skipped if the activity is already finishing.
                if (!ListDealActivity.this.isFinishing()) {

                    builder.show();

                }

            }

        }

    }

}
