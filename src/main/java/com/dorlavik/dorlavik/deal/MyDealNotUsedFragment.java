/*
 * Shows the member's deals whose redeem status is "pending" as a paged, pull-to-refresh list
 * fetched from the MemberGetDeals action of a remote API. Loading waits until the fragment is both
 * started and visible to the user. loadDeal then resets paging and launches getListDealAsyncTask,
 * which posts the session, member, language, item range and status in the background. Its
 * onPostExecute flattens each transaction's deals into shared lists, and on the first page it
 * builds the adapter and a scroll listener that asks for the next page near the end. The loading
 * flag is shared by the lifecycle callbacks, the refresh and scroll listeners and the task, and it
 * keeps scroll paging from starting a page while a request is running.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class MyDealNotUsedFragment extends Fragment {

    /**
     * appActivity is captured in onAttach, and appContext is its application context, which is
     * used for Toast messages.
     */
    Activity appActivity;
    Context appContext;

    /**
     * Recreated by every loadDeal call; the scroll listener reads the item count and the last
     * visible position from it.
     */
    LinearLayoutManager deal_recyclerview_linearlayoutmanager;
    /**
     * Scratch values that are overwritten on every scroll event.
     */
    int lastVisibleItem, totalItemCount, visibleItemCount;
    Boolean scroll_bottom;

    AlertDialog.Builder builder;
    /**
     * The most recently started request, if any; it is cancelled before a full reload and in
     * onDestroy.
     */
    getListDealAsyncTask get_list_deal_task;

    Helper helper;
    DataBaseHelper db_helper;
    /**
     * Element 0 is sent to the server as member_id.
     */
    String[] userdata;
    String session_id;

    /**
     * page starts at 1 and amount_show_item at 10; limit_start and limit_end are derived from them
     * by getLimitStartEnd before each request.
     */
    Integer filter_checked_index, page, amount_show_item, limit_start, limit_end;
    /**
     * Becomes false when a page returns an empty data array, which stops scroll paging until the
     * next loadDeal or refresh.
     */
    Boolean more_item_available;
    String redeem_status;

    /**
     * These lists are handed to the adapter built on page 1, so later pages append into the same
     * lists and only need a notify.
     */
    ArrayList<JSONObject> list_deal_json_response;
    ArrayList<String> list_code_transaction;
    String[] list_deal_status;

    /**
     * loading is true while a request is running or about to start. visibleThreshold sets how
     * close to the end the last visible item must be to fetch the next page.
     */
    Boolean loading = false;
    int visibleThreshold = 5;

    ListMyDealRecyclerViewAdapter list_deal_adapter;

    ImageView nodata_imageview;
    ProgressBar main_progressbar;
    RecyclerView listdeal_recyclerview;
    SwipeRefreshLayout listdeal_swiprefreshlayout;

    /**
     * A load starts only when both flags are true, whichever of onStart or setUserVisibleHint sets
     * the second one.
     */
    Boolean isStarted = false, isVisible = false;

    /**
     * Optional: every use of main_progressbar checks for null, so without it only the swipe
     * indicator shows progress.
     */
    public void setProgressBar(ProgressBar pb){
        this.main_progressbar = pb;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        // loading is cleared first so that loadDeal starts a fresh request even if an earlier one
        // never reached its UI update.
        if (this.isStarted && this.isVisible) {
            loading = false;
            loadDeal();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The activity is captured here because the task and the dialogs use it, as do the helpers
     * created in loadDeal.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        appActivity = this.getActivity();
        appContext = appActivity.getApplicationContext();
    }

    /**
     * Covers the case where the fragment became visible before it was started.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.isStarted = true;

        if (this.isStarted && this.isVisible) {
            loadDeal();
        }
    }

    /**
     * Clearing isStarted keeps a later visibility change from loading until onStart runs again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isStarted = false;
    }

    /**
     * cancel(true) may interrupt the background thread of a running request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
    }

    /**
     * Only looks up the views; loadDeal sets the listeners, adapter and layout manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_deal_mydeal_used_unsued, container, false);

        nodata_imageview = (ImageView) rootview.findViewById(R.id.nodata_imageview);
        listdeal_recyclerview = (RecyclerView) rootview.findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout) rootview.findViewById(R.id.listdeal_swiprefreshlayout);

        return rootview;
    }

    /**
     * Resets all list state to page 1, detaches the old adapter so stale rows vanish, installs the
     * refresh listener and starts the first request unless loading is already true.
     */
    void loadDeal(){
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);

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

        listdeal_recyclerview.setAdapter(null);
        list_deal_adapter = null;

        // A pull-to-refresh restarts from page 1 with new lists and cancels any running request,
        // unlike scroll paging, which relies on the loading guard instead.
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

        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        // When loading is already true, no second request is made; loading is then set true in
        // either case.
        if (loading == false) {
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

    /**
     * Computes an inclusive item range from the page number: page 1 gives 0 to 9, and page 3 gives
     * 20 to 29.
     */
    void getLimitStartEnd(){
        limit_start = (page - 1) * amount_show_item;
        limit_end = limit_start + amount_show_item - 1;
    }

    /**
     * Performs the HTTP request on a pool thread and applies the result to the list on the main
     * thread; the outcome is kept in fields, not in the returned string.
     */
    class getListDealAsyncTask extends AsyncTask<String, Void, String> {

        String auth_id, url_api_server, action;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        String response_string;
        JSONObject response_json;
        int response_code;
        String error_message;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            // The URL is built as scheme, then the configured server address, then the action
            // name.
            url_api_server = "";
            auth_id = "";
            action = "MemberGetDeals";

            // ConfigApp.secure_connection chooses between https and http.
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            client = new OkHttpClient();

            // Append API link
            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            // The action is appended directly after the configured address, with no separator
            // added.
            url_api_server += action;

            // The server receives the range as limit_start and limit_end together with
            // redeem_status and the member data.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("redeem_status", redeem_status);

            FormBody form_body = form_builder.build();

            Request request = new Request.Builder().url(url_api_server).post(form_body).build();

            // On IOException response_code keeps its default of 0, so onPostExecute takes the
            // error branch and shows the no-connection message with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Response bodies are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // When the fragment is not visible, nothing is updated, not even loading;
            // setUserVisibleHint clears loading before the next loadDeal.
            if (isVisible) {

                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.GONE);
                }

                listdeal_swiprefreshlayout.setRefreshing(false);
                loading = false;

                // Success requires HTTP 200 and an err_code of "0" in the body.
                if (response_code == 200) {
                    try {
                        response_json = new JSONObject(response_string);

                        if (response_json.getString("err_code").equals("0")) {

                            JSONArray jsonArray = response_json.getJSONArray("data");
                            JSONObject jsonObject_temp;
                            JSONArray jsonarray_deal;

                            // Each data item holds a transaction with a code and a deals array.
                            // For example, two transactions with 2 and 3 deals add 2 codes and 5
                            // deal objects.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject_temp = jsonArray.getJSONObject(i).getJSONObject("transaction");
                                list_code_transaction.add(jsonObject_temp.getString("code"));

                                jsonarray_deal = jsonObject_temp.getJSONArray("deals");
                                for (int j = 0; j < jsonarray_deal.length(); j++) {

                                    list_deal_json_response.add(jsonarray_deal.getJSONObject(j));

                                }
                            }

                            // An empty data array means there are no more pages.
                            if (jsonArray.length() > 0) {
                                // Only page 1 creates the adapter and layout manager;
                                // clearOnScrollListeners keeps reloads from stacking duplicate
                                // listeners.
                                if (page == 1) {
                                    list_deal_adapter = new ListMyDealRecyclerViewAdapter(appActivity, list_code_transaction, list_deal_json_response);
                                    listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);
                                    listdeal_recyclerview.setAdapter(list_deal_adapter);
                                    list_deal_adapter.notifyDataSetChanged();

                                    listdeal_recyclerview.clearOnScrollListeners();
                                    listdeal_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {

                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int pos_x, int pos_y) {
                                            super.onScrolled(recyclerView, pos_x, pos_y);

                                            visibleItemCount = listdeal_recyclerview.getChildCount();
                                            totalItemCount = deal_recyclerview_linearlayoutmanager.getItemCount();
                                            lastVisibleItem = deal_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();

                                            // Fires only when no request is running, the user
                                            // scrolls downward and the last visible item is within
                                            // visibleThreshold of the end. For example, with 10
                                            // items and the last visible position at 5, 10 <= 5 +
                                            // 5 triggers a load.
                                            if (loading == false && totalItemCount <= (lastVisibleItem + visibleThreshold) && pos_y > 0) {
                                                scroll_bottom = true;

                                                if (scroll_bottom == true && more_item_available == true) {

                                                    // Moving to page 2 turns the range into 10 to 19.
                                                    page++;
                                                    getLimitStartEnd();

                                                    if (main_progressbar != null) {
                                                        main_progressbar.setVisibility(View.VISIBLE);
                                                    }

                                                    listdeal_swiprefreshlayout.setRefreshing(true);

                                                    // No cancel here: the loading check above already
                                                    // keeps a second page request from starting.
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
                                    if (list_deal_adapter != null) {
                                        // A page can add several deals, flattened out of
                                        // transactions, so the whole data set is announced as
                                        // changed.
                                        list_deal_adapter.notifyDataSetChanged();
                                    }
                                }

                                more_item_available = true;
                            } else {
                                more_item_available = false;
                            }

                        } else {

                            // Shows the server's own err_message for any non-zero err_code.
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            // If Not Logged In
                            if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                Intent intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                helper.forceDeleteUserData();
                                startActivity(intent);
                            }

                        }

                        // The no-data image depends on the accumulated list, so rows from earlier
                        // pages stay visible after a failed or empty later page.
                        if (list_deal_json_response.size() == 0) {
                            nodata_imageview.setVisibility(View.VISIBLE);
                            listdeal_recyclerview.setVisibility(View.GONE);
                        } else {
                            nodata_imageview.setVisibility(View.GONE);
                            listdeal_recyclerview.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Each message joins a localized text with the localized label for the error
                    // code and the HTTP code itself, for example code 404 or code 0 after a
                    // network failure.
                    error_message = "";

                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }

                    // The dialog cannot be dismissed by the back key; the retry button repeats the
                    // same page, and the cancel button steps the page back.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message).setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (main_progressbar != null) {
                                        main_progressbar.setVisibility(View.VISIBLE);
                                    }

                                    // On retry, the progress bar is shown but the swipe indicator
                                    // stays off.
                                    listdeal_swiprefreshlayout.setRefreshing(false);
                                    get_list_deal_task = new getListDealAsyncTask();
                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    loading = true;
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // After page 3 fails, page is still 3; stepping back to 2
                                    // means the next scroll's page++ requests page 3 again instead
                                    // of skipping it.
                                    if (page > 1) {
                                        page--;
                                    }
                                    dialog.cancel();
                                }
                            });

                    // The dialog is skipped while the activity is finishing.
                    if (appActivity.isFinishing() == false) {
                        builder.show();
                    }
                }
            }
        }
    }

}
