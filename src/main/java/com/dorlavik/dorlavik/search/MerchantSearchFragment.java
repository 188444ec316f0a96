/*
 * Shows a paged, swipe-refreshable list of merchants matching a search keyword, fetched by posting
 * a form to a remote API. loadDeal resets paging and starts getListMerchantAsyncTask, which builds
 * the URL and form from ConfigApp, the stored session data and the limit fields computed by
 * getLimitStartEnd, then makes the call on a background thread. onPostExecute parses the JSON on
 * the UI thread and appends merchants to the shared list. On the first page it also installs the
 * adapter and a scroll listener, which bumps page and starts the next request when the user nears
 * the end of the list. setProgressBar must be called before loadDeal, because the progress bar is
 * used there without a null check.
 */
package com.dorlavik.dorlavik.search;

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
import com.dorlavik.dorlavik.merchant.MerchantRecyclerViewAdapter;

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

public class MerchantSearchFragment extends Fragment {

    /**
     * The task currently running or last started; it is cancelled before most new requests and in
     * onDestroy.
     */
    getListMerchantAsyncTask get_list_merchant_task;
    Context appContext;
    Activity appActivity;
    AlertDialog.Builder builder;
    Helper helper;
    DataBaseHelper db_helper;
    /**
     * Filled from Helper.getUserData in loadDeal; only element 0 is read, as the member id.
     */
    String[] userdata;
    String member_id, keyword;
    String session_id;
    LinearLayoutManager merchant_recyclerview_linearlayoutmanager;
    RecyclerView listmerchant_recyclerview;
    SwipeRefreshLayout listmerchant_swiprefreshlayout;
    Boolean scroll_bottom;
    /**
     * page is 1-based and amount_show_item is the page size; limit_start and limit_end are the
     * inclusive row range derived from them by getLimitStartEnd.
     */
    Integer page, amount_show_item, limit_start, limit_end;
    MerchantRecyclerViewAdapter list_merchant_adapter;
    ImageView nodata_imageview;
    ProgressBar search_progressbar;
    /**
     * Accumulates every merchant object received across pages; the adapter is built over this same
     * list, so appending to it and notifying the adapter is how new pages appear.
     */
    ArrayList<JSONObject> list_merchant_branch_json_response;
    /**
     * loading blocks the scroll listener from firing another request while one is in flight.
     * is_more_item_available is true after a page that had merchants and false after one with
     * none, which stops further paging.
     */
    Boolean loading = false, is_more_item_available;
    /**
     * visibleThreshold is how many rows from the end the user may be before the next page is
     * requested.
     */
    int visibleItemCount, totalItemCount, previousTotal = 0, lastVisibleItem, visibleThreshold = 5;
    Boolean isStarted = false;
    Boolean isVisible = false;

    /**
     * The progress bar is owned by the caller; this fragment only toggles its visibility.
     */
    public void setProgressBar(ProgressBar spinnerSearch) {
        search_progressbar = spinnerSearch;
    }

    /**
     * Sent as the keyword form field on every request, so it must be set before loadDeal runs.
     */
    public void setKeyword(String keyword_search)
    {
        keyword = keyword_search;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        // Reloads only when the fragment is both started and visible, so a page becoming visible
        // refreshes its results while an off-screen one does not fetch.
        if (isStarted) {
            if (isVisible) {
                loadDeal();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is captured here so loadDeal and the task can use it; the application
        // context is kept for Toasts and Intents, which do not need the activity.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop clears this flag again, so setUserVisibleHint triggers loads only between onStart
        // and onStop.
        isStarted = true;
        if (isStarted) {
            if (isVisible) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling means onPostExecute is not delivered for a request that finishes after the
        // fragment is destroyed.
        if (get_list_merchant_task != null) get_list_merchant_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_search_merchant, container, false);

        nodata_imageview = (ImageView)view.findViewById(R.id.nodata_imageview);
        listmerchant_recyclerview = (RecyclerView)view.findViewById(R.id.listmerchant_recyclerview);
        listmerchant_swiprefreshlayout = (SwipeRefreshLayout)view.findViewById(R.id.listmerchant_swiprefreshlayout);
        // loadDeal replaces this list before the first request, so this instance is only a
        // placeholder until then.
        list_merchant_branch_json_response = new ArrayList<JSONObject>();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from page 1, whether or not the fragment is the visible page.
        loadDeal();
    }

    /**
     * Resets paging to page 1 with an empty list and no adapter, wires the swipe-to-refresh
     * handler, then starts the first request.
     */
    public void loadDeal()
    {
        /** HELPER INIT */
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);

        /** USER DATA AND SESSION ID */
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        member_id = userdata[0];

        // SCROLL BOTTOM -> GET MORE LIST MERCHANT
        scroll_bottom = true;

        page = 1;
        amount_show_item = 10;
        // A fresh list and a null adapter make each load start from an empty result rather than
        // appending to the previous search.
        list_merchant_branch_json_response = new ArrayList<JSONObject>();
        list_merchant_adapter = null;
        listmerchant_recyclerview.setAdapter(null);

        // A swipe refresh repeats the page-1 reset and cancels any running task, so an older
        // response cannot append into the new list.
        listmerchant_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                list_merchant_branch_json_response = new ArrayList<JSONObject>();
                getLimitStartEnd();

                listmerchant_swiprefreshlayout.setRefreshing(true);
                search_progressbar.setVisibility(View.VISIBLE);

                if (get_list_merchant_task != null) get_list_merchant_task.cancel(true);
                // Set so the scroll listener cannot start a second request while the refresh is in
                // flight.
                loading = true;
                get_list_merchant_task = new getListMerchantAsyncTask();
                get_list_merchant_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Created fresh on each load but attached to the RecyclerView only in onPostExecute, when
        // a response arrives.
        merchant_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        merchant_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        // With page 1 and 10 items this yields limit_start 0 and limit_end 9.
        getLimitStartEnd();

        /** TRIGGER ASYNCTASK GET LIST MERCHANT */
        listmerchant_swiprefreshlayout.setRefreshing(true);
        search_progressbar.setVisibility(View.VISIBLE);

        // AsyncTask.cancel makes the old task report through onCancelled instead of onPostExecute,
        // so only this request's result reaches the list.
        if (get_list_merchant_task != null) get_list_merchant_task.cancel(true);
        get_list_merchant_task = new getListMerchantAsyncTask();
        get_list_merchant_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Converts the 1-based page into an inclusive row range, for example page 3 with 10 items:
     * page_parse 2, limit_start 20, limit_end 29.
     */
    void getLimitStartEnd()
    {
        int page_parse = page - 1;
        limit_start = page_parse * amount_show_item;
        limit_end = limit_start + amount_show_item - 1;
    }

    /**
     * Posts the search request off the UI thread and stores the status code and body in fields;
     * onPostExecute reads those fields rather than the returned string.
     */
    class getListMerchantAsyncTask extends AsyncTask<String, Void, String> {

        String response_string, error_message, action, auth_id, url_api_server;
        int response_code;
        Response response;
        OkHttpClient client;
        FormBody.Builder form_builder;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;
        JSONObject response_json;

        protected String doInBackground(String... arg0) {

            // The URL is the scheme, then the configured server string, then action, joined with
            // no separator, so the server string must carry its own trailing slash.
            url_api_server = "";
            auth_id = "";
            action = "GetDeals";

            if (ConfigApp.secure_connection) {
                url_api_server += "https://";
            } else {
                url_api_server += "http://";
            }

            if (ConfigApp.secure_connection) {

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();

            } else {
                client = new OkHttpClient();
            }

            // The production flag chooses both the server and the auth id; auth_id is set here but
            // not added to the form.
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
            form_builder.add("member_id", member_id);
            // The limits are sent as decimal strings; the first page sends 0 and 9.
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("keyword", keyword);

            FormBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            // If execute or reading the body throws IOException, response_code keeps its initial 0
            // and response_string stays null, so onPostExecute takes the non-200 branch.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // string reads the whole body into memory; it is logged only outside production.
                response_string = response.body().string();
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned value is ignored; the result travels through response_code and
            // response_string.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Results that arrive while the fragment is not the visible page are dropped without
            // touching the views.
            if (isVisible) {
                if (search_progressbar != null) {
                    search_progressbar.setVisibility(View.GONE);
                }
                listmerchant_swiprefreshlayout.setRefreshing(false);

                // loading is cleared only on a 200 response, which re-enables the scroll listener.
                if (response_code == 200) {
                    loading = false;
                    try {
                        response_json = new JSONObject(response_string);
                        // err_code is compared as a string; any value other than "0" shows
                        // err_message in a Toast.
                        if (response_json.getString("err_code").equals("0")) {
                            JSONObject data = response_json.getJSONObject("data").getJSONObject("merchants");
                            if (data != null) {
                                // Zero merchants installs an adapter over the current list, which
                                // is still empty on page 1, so the empty state below takes over.
                                if (data.getInt("total_merchant") == 0) {
                                    list_merchant_adapter = new MerchantRecyclerViewAdapter(appActivity, "search", list_merchant_branch_json_response);
                                    listmerchant_recyclerview.setLayoutManager(merchant_recyclerview_linearlayoutmanager);
                                    listmerchant_recyclerview.setAdapter(list_merchant_adapter);
                                }
                                if (data.getInt("total_merchant") > 0) {
                                    // New merchants are appended to the shared list before the
                                    // adapter is created or notified, so both first and later
                                    // pages read the same data.
                                    JSONArray dataArray = data.getJSONArray("merchant");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        list_merchant_branch_json_response.add(dataArray.getJSONObject(i));
                                    }
                                    // Only the first page builds the adapter and scroll listener;
                                    // later pages just notify the existing adapter.
                                    if (page == 1) {
                                        list_merchant_adapter = new MerchantRecyclerViewAdapter(appActivity, "search", list_merchant_branch_json_response);
                                        listmerchant_recyclerview.setLayoutManager(merchant_recyclerview_linearlayoutmanager);
                                        listmerchant_recyclerview.setAdapter(list_merchant_adapter);
                                        list_merchant_adapter.notifyDataSetChanged();
                                        // Removes the listener installed by a previous page-1
                                        // load, so repeated loads or refreshes do not stack
                                        // listeners that would each start a request.
                                        listmerchant_recyclerview.clearOnScrollListeners();
                                        listmerchant_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                            @Override
                                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                super.onScrolled(recyclerView, dx, dy);
                                                visibleItemCount = listmerchant_recyclerview.getChildCount();
                                                totalItemCount = merchant_recyclerview_linearlayoutmanager.getItemCount();
                                                lastVisibleItem = merchant_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();
                                                // Fires on a downward scroll once the last visible
                                                // row is within visibleThreshold of the end, for
                                                // example 20 items with row 15 visible gives 20 <=
                                                // 20.
                                                if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && dy > 0) {
                                                    // End of the list has been reached
                                                    // Do the loading here
                                                    scroll_bottom = true;
                                                    if (scroll_bottom) {
                                                        // Paging stops after a response with zero merchants
                                                        // has set this flag to false.
                                                        if (is_more_item_available) {
                                                            page++;
                                                            getLimitStartEnd();

                                                            /** TRIGGER ASYNCTASK GET LIST MERCHANT */
                                                            search_progressbar.setVisibility(View.VISIBLE);
                                                            listmerchant_swiprefreshlayout.setRefreshing(true);

                                                            get_list_merchant_task = new getListMerchantAsyncTask();
                                                            get_list_merchant_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                            // Set after the request starts so further scroll
                                                            // events skip until a response with code 200
                                                            // clears it.
                                                            loading = true;
                                                        }
                                                    }
                                                } else {
                                                    scroll_bottom = false;
                                                }
                                            }
                                        });
                                    } else {
                                        // For page 2 with 10 new rows the list holds 20, so rows
                                        // 10 to 19 are reported as inserted.
                                        if (list_merchant_adapter != null) {
                                            // Notifies the range of rows just appended at the end
                                            // of the list.
                                            list_merchant_adapter.notifyItemRangeInserted(list_merchant_branch_json_response.size() - dataArray.length(), dataArray.length());
                                        }
                                    }
                                    // Set only after a page that contained merchants, so the
                                    // listener keeps requesting until a page comes back empty.
                                    is_more_item_available = true;
                                } else {
                                    is_more_item_available = false;
                                }
                            } else {
                                is_more_item_available = false;
                            }
                        } else {
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            // For this error code the login screen is opened, every activity in
                            // the task is finished and stored user data is deleted.
                            if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                startActivity(new Intent(appContext, LoginActivity.class));
                                appActivity.finishAffinity();
                                helper.forceDeleteUserData();
                            }
                        }

                        // Runs after every parsed 200 response, including error codes, choosing
                        // between the empty-state image and the list.
                        if (list_merchant_branch_json_response.size() == 0) {
                            nodata_imageview.setVisibility(View.VISIBLE);
                            listmerchant_recyclerview.setVisibility(View.GONE);
                        } else {
                            nodata_imageview.setVisibility(View.GONE);
                            listmerchant_recyclerview.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 500 and 404 get their own messages; every other code, including the 0 left
                    // by a failed call, gets the third message, each followed by the numeric code.
                    error_message = "";
                    if (response_code == 500) {
                        error_message += Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message += Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message += Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }
                    // The dialog is not cancelable, so the user must choose Retry or Cancel.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            search_progressbar.setVisibility(View.VISIBLE);
                                            listmerchant_swiprefreshlayout.setRefreshing(false);

                                            // Retry reruns the same page with the same limit_start
                                            // and limit_end, since neither is recalculated here.
                                            get_list_merchant_task = new getListMerchantAsyncTask();
                                            get_list_merchant_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                            )
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    }
                            );

                    // Showing is skipped when the activity is finishing, because a dialog cannot
                    // attach to a window that is going away.
                    if (!appActivity.isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }
}
