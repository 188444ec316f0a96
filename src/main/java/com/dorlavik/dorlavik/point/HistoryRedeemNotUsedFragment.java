/*
 * Shows the member's pending redeemed gifts as a paged list. Loading starts only once the fragment
 * is both started and visible: loadDeal resets the paging state and runs getListDealAsyncTask,
 * which posts the session, language, member id, a row range and the status to the server's
 * MemberGetRedeemGift action. onPostExecute flattens each returned transaction's deals into two
 * lists that the adapter holds by reference. It builds the adapter on page 1 and only notifies it
 * on later pages. A scroll listener near the bottom and pull-to-refresh start further requests,
 * and getLimitStartEnd must run after every change to page so the posted range matches it.
 */
package com.dorlavik.dorlavik.point;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;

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

public class HistoryRedeemNotUsedFragment extends Fragment {

    /**
     * Supplied from outside through setProgressBar; every use checks it for null, so the fragment
     * works without one.
     */
    ProgressBar main_progressbar;

    public void setProgressBar(ProgressBar progress_bar){
        main_progressbar = progress_bar;
    }

    /**
     * Loading needs both flags, and setUserVisibleHint and onStart can arrive in either order, so
     * each of them tests both before calling loadDeal.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (isStarted && isVisible) {
            // Clearing loading here lets loadDeal fetch again each time the page becomes visible,
            // even if a task whose result was dropped while hidden left the flag set.
            loading = false;
            loadDeal();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    Context appContext;
    Activity appActivity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // appActivity is used for helpers, preferences, dialogs and navigation; appContext is only
        // used for the error Toast.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;

        // Unlike setUserVisibleHint, this path leaves loading as it is, so restarting while a
        // request is still marked loading does not start a second one.
        if (isStarted && isVisible) {
            loadDeal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With isStarted false, a visibility change does not reload until onStart runs again.
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) means the AsyncTask will not call onPostExecute, so no views are touched
        // after the fragment is gone.
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
    }

    DataBaseHelper db_helper;
    Helper helper;
    SharedPreferences sharedPreferences;
    SwipeRefreshLayout listdeal_swiprefreshlayout;
    RecyclerView listdeal_recyclerview;
    ImageView nodata_imageview;
    LinearLayoutManager deal_recyclerview_linearlayoutmanager;
    /**
     * redeem_status is set to "pending" in loadDeal and sent as the server-side filter.
     */
    String session_id, redeem_status;
    String[] userdata, list_deal_status;
    /**
     * page is 1-based and amount_show_item is the page size; limit_start and limit_end are always
     * derived from them by getLimitStartEnd.
     */
    Integer page, amount_show_item, limit_start, limit_end, filter_checked_index;
    /**
     * One entry per deal, while list_code_transaction holds one code per transaction, so the two
     * lists can differ in length when a transaction has zero or several deals.
     */
    ArrayList<JSONObject> list_deal_json_response;
    ArrayList<String> list_code_transaction;
    ListHistoryRedeemGiftRecyclerViewAdapter list_deal_adapter;
    AlertDialog.Builder builder;
    /**
     * Becomes false once a page returns no transactions, which stops the scroll listener from
     * requesting more.
     */
    Boolean more_item_available;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_deal_mydeal_used_unsued, viewGroup, false);

        nodata_imageview = (ImageView) view.findViewById(R.id.nodata_imageview);
        listdeal_recyclerview = (RecyclerView) view.findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout) view.findViewById(R.id.listdeal_swiprefreshlayout);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume stores "0" under set_index_redeem in the history_redeem_view_index
        // preferences.
        sharedPreferences = appActivity.getSharedPreferences("history_redeem_view_index", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("set_index_redeem", "0");
        editor.commit();
        editor.apply();
    }

    // Initialize data value
    void loadDeal(){
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);
        // userdata[0] is sent as member_id, so the stored user data must be present before a
        // request runs.
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        page = 1;
        amount_show_item = 10;
        more_item_available = true;
        filter_checked_index = 0;
        redeem_status = "pending";
        list_deal_json_response = new ArrayList<JSONObject>();
        list_code_transaction = new ArrayList<String>();
        list_deal_status = new String[3];
        // Detaching the old adapter keeps stale rows from showing while the first page loads.
        listdeal_recyclerview.setAdapter(null);
        list_deal_adapter = null;

        // Refresh list deal
        listdeal_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                list_deal_json_response = new ArrayList<JSONObject>();
                list_code_transaction = new ArrayList<String>();
                getLimitStartEnd();
                listdeal_swiprefreshlayout.setRefreshing(true);
                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.VISIBLE);
                }
                if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                loading = true;
                get_list_deal_task = new getListDealAsyncTask();
                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Initialize list deal
        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
        // Skips the fetch when a previous request is still marked loading; in both cases loading
        // is left true afterwards.
        if(!loading){
            getLimitStartEnd();
            listdeal_swiprefreshlayout.setRefreshing(true);
            if (main_progressbar != null) {
                main_progressbar.setVisibility(View.VISIBLE);
            }
            if (get_list_deal_task != null) get_list_deal_task.cancel(true);
            get_list_deal_task = new getListDealAsyncTask();
            get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        loading = true;

    }

    Boolean scroll_bottom;
    Boolean loading = false;
    int visibleItemCount, totalItemCount, lastVisibleItem;
    /**
     * The next page is requested once the last visible row is within this many rows of the end of
     * the list.
     */
    int visibleThreshold = 5;

    getListDealAsyncTask get_list_deal_task;
    /**
     * doInBackground does the network call on a pool thread and onPostExecute updates the views on
     * the main thread; both read and write the fragment's fields.
     */
    class getListDealAsyncTask extends AsyncTask<String, Void, String>{

        int response_code;
        String url_api_server, action, auth_id, error_message;
        String response_string;
        JSONObject response_json;
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        FormBody.Builder form_builder;
        Response response;
        String[] pinner;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetRedeemGift";

            // Choose URL scheme
            if(ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection) {
                OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
                client = client_builder.build();
            } else {
                client = new OkHttpClient();
            }

            // URL API
            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

            // Send Post
            form_builder = new FormBody.Builder();
            // The limit values come from the last getLimitStartEnd call, so each caller runs it
            // before executing the task.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("redeem_status", redeem_status);
            FormBody requestBody = form_builder.build();

            Request request = new Request.Builder()
                .url(url_api_server)
                .post(requestBody)
                .build();

            // On an IOException response_code stays at its default 0 and response_string stays
            // null, so onPostExecute takes the non-200 branch and shows the no-connection message
            // with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body is read into a string here, off the main thread, and parsed later in
                // onPostExecute.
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
        protected void onPostExecute(String s) {
            // Results that arrive while the fragment is hidden are dropped and loading stays true;
            // setUserVisibleHint clears it when the page is shown again.
            if(isVisible) {
                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.GONE);
                }
                listdeal_swiprefreshlayout.setRefreshing(false);
                loading = false;

                // Load data
                if(response_code == 200){
                    try {
                        response_json = new JSONObject(response_string);
                        // An err_code of "0" marks success; data is an array of items, each
                        // holding a transaction object with a code and a deals array.
                        if(response_json.getString("err_code").equals("0")){
                            JSONArray json_data = response_json.getJSONArray("data");
                            JSONArray json_data2;
                            JSONObject json_data4, json_data5;
                            // For example, two transactions with 2 and 1 deals append 2 codes and
                            // 3 deals to the shared lists.
                            for(int x = 0; x < json_data.length(); x++){
                                json_data4 = json_data.getJSONObject(x).getJSONObject("transaction");
                                list_code_transaction.add(json_data4.getString("code"));
                                json_data5 = json_data4;
                                json_data2 = json_data5.getJSONArray("deals");
                                for(int y = 0; y < json_data2.length(); y++){
                                    list_deal_json_response.add(json_data2.getJSONObject(y));
                                }
                            }
                            // An empty data array marks the end of the list; any non-empty page
                            // keeps paging on.
                            if(json_data.length() > 0){
                                // Page 1, whether from loadDeal or a refresh, gets a new adapter
                                // over the current lists.
                                if(page == 1){
                                    list_deal_adapter = new ListHistoryRedeemGiftRecyclerViewAdapter(appActivity, list_code_transaction, list_deal_json_response);
                                    listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);

                                    listdeal_recyclerview.setAdapter(list_deal_adapter);
                                    list_deal_adapter.notifyDataSetChanged();

                                    // Add "add list" on scroll at the bottom listener
                                    listdeal_recyclerview.clearOnScrollListeners();
                                    listdeal_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);
                                            visibleItemCount = listdeal_recyclerview.getChildCount();
                                            totalItemCount = deal_recyclerview_linearlayoutmanager.getItemCount();
                                            lastVisibleItem = deal_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();

                                            // Example: with 10 rows loaded and row 5 the last
                                            // visible, 10 <= 5 + 5 holds, so scrolling down (dy >
                                            // 0) while not loading asks for more.
                                            if(!loading && totalItemCount <= (lastVisibleItem + visibleThreshold) && dy > 0) {
                                                scroll_bottom = true;
                                                if(scroll_bottom && more_item_available){
                                                    // Going from page 1 to page 2 makes getLimitStartEnd
                                                    // request rows 10 to 19.
                                                    page += 1;
                                                    getLimitStartEnd();
                                                    if (main_progressbar != null) {
                                                        main_progressbar.setVisibility(View.VISIBLE);
                                                    }
                                                    listdeal_swiprefreshlayout.setRefreshing(true);
                                                    get_list_deal_task = new getListDealAsyncTask();
                                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    loading = true;
                                                }
                                            } else {
                                                scroll_bottom = false;
                                            }
                                        }
                                    });
                                } else {
                                    if(list_deal_adapter != null){
                                        // The adapter got the same list objects that are appended
                                        // to here, so the new rows are already in it. A page can
                                        // add several deals, so the whole data set is announced
                                        // as changed.
                                        list_deal_adapter.notifyDataSetChanged();
                                    }
                                }
                                more_item_available = true;
                            } else {
                                more_item_available = false;
                            }
                        } else {
                            // Any other err_code shows the server's err_message.
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                            // Force Logout
                            if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                                helper.forceDeleteUserData();
                                Intent intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                startActivity(intent);
                            }
                        }

                        // The empty-state image depends on all deals gathered so far, not on the
                        // last page, so an empty later page keeps the list visible.
                        if(list_deal_json_response.size() == 0){
                            nodata_imageview.setVisibility(View.VISIBLE);
                            listdeal_recyclerview.setVisibility(View.GONE);
                        } else {
                            nodata_imageview.setVisibility(View.GONE);
                            listdeal_recyclerview.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only logged, and the spinners were already hidden
                        // above.
                        e.printStackTrace();
                    }
                } else {
                    // 500 and 404 get their own messages; every other code, including 0 from a
                    // failed connection, gets the no-connection text, and each message ends with
                    // the code.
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
                            // Retry resends the same page and range, since neither is changed
                            // here.
                            public void onClick(DialogInterface dialog, int which) {
                                // Show loading progress bar
                                if (main_progressbar != null) {
                                    main_progressbar.setVisibility(View.VISIBLE);
                                }
                                listdeal_swiprefreshlayout.setRefreshing(false);
                                // Run get list more deal task
                                get_list_deal_task = new getListDealAsyncTask();
                                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                loading = true;
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel steps page back (page 1 stays 1), so the next bottom
                                // scroll raises it again and asks for the failed page once more.
                                if (page > 1) {
                                    page--;
                                }
                                dialog.cancel();
                            }
                        });
                    // Check activity not finished before showing AlertDialog
                    if(!appActivity.isFinishing()){
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Gives a zero-based inclusive row range: page 1 gives 0 to 9 and page 3 gives 20 to 29 with
     * the page size of 10 set in loadDeal.
     */
    void getLimitStartEnd(){
        limit_start = (page - 1) * amount_show_item;
        limit_end = (limit_start + amount_show_item) - 1;
    }
}
