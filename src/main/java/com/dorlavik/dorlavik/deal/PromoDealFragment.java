/*
 * Shows a paged, pull-to-refresh list of promo deals that it fetches as JSON from the API server.
 * Loading starts only once the fragment is both started and visible to the user. isStarted and
 * isVisible track this through onStart, onDestroyView and setUserVisibleHint. loadDeal then resets
 * paging and launches a getListDealAsyncTask, which posts the session, member, language and a row
 * range on a background thread. Its onPostExecute appends the returned deals to the shared
 * list_deal_json_response, binds the adapter on page 1 and installs a scroll listener that asks
 * for the next page near the end. The loading flag stops that listener from starting a second
 * request while one is pending, and HTTP failures raise a retry dialog.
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

/**
 * Nothing is fetched until the host has called setUserVisibleHint(true) and onStart has run,
 * because isVisible and isStarted both start false.
 */
public class PromoDealFragment extends Fragment {

    // Declare necessary variable
    Helper helper;
    DataBaseHelper db_helper;
    /**
     * Application context taken in onAttach; used for the Toast shown when the API returns an
     * error code.
     */
    Context appContext;
    /**
     * Hosting activity, used for the helpers, adapter, dialog and login redirect; set in onAttach,
     * so it is null before attach.
     */
    Activity appActivity;
    /**
     * Rebuilt for each non-200 response in onPostExecute.
     */
    AlertDialog.Builder builder;

    // Declare main UI
    RecyclerView listdeal_recyclerview;
    ImageView nodata_imageview;
    ProgressBar main_progressbar;
    /**
     * main_progressbar is not bound from the layout and is set only through setProgressBar, so
     * every use checks it for null.
     */
    SwipeRefreshLayout listdeal_swiprefreshlayout;

    // Declare adapter for recyclerview
    MerchantRecyclerViewAdapter list_deal_adapter;
    /**
     * Created anew in each loadDeal and attached to the recycler on page 1; the scroll listener
     * reads item counts and the last visible position from it.
     */
    LinearLayoutManager deal_recyclerview_linearlayoutmanager;

    // Declare necessary variable
    Integer page, amount_show_item, limit_start, limit_end;
    /**
     * Copied from Helper in loadDeal and sent with every request.
     */
    String session_id, member_id;
    String[] userdata;
    /**
     * Accumulates deals across pages. The adapter is built on this same list, so appending and
     * then notifying updates the view. loadDeal and refresh replace it with a new list.
     */
    ArrayList<JSONObject> list_deal_json_response;
    /**
     * The most recent request; it is cancelled before a refresh, before a new loadDeal request and
     * in onDestroy.
     */
    getListDealAsyncTask get_list_deal_task;
    /**
     * scroll_bottom records whether the last scroll met the near-end test. is_more_item_available
     * turns false when a page reports count 0, which stops paging until a page with results loads
     * again.
     */
    Boolean scroll_bottom, is_more_item_available;

    /**
     * Lets the host share a progress bar, which is shown when a request starts and hidden in
     * onPostExecute.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.main_progressbar = progressBar;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public PromoDealFragment() {

    }

    /**
     * The host calls this when the fragment's visibility to the user changes. When the fragment
     * becomes visible after onStart, loading is cleared first so that loadDeal is not skipped
     * because of a leftover flag.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isStarted && isVisible) {
            loading = false;
            loadDeal();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() is already set once super.onAttach returns, so both fields are usable from
        // here on.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers the case where the fragment was made visible before it started; the load then
        // begins here.
        isStarted = true;
        if (isStarted && isVisible) {
            loadDeal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing isStarted stops a later setUserVisibleHint from loading into a destroyed view
        // until onStart runs again.
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not run onPostExecute, so no UI is touched after destruction.
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
    }

    /**
     * Only binds views; the listeners and the adapter are set up later in loadDeal and
     * onPostExecute.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout_view = inflater.inflate(R.layout.fragment_deal_promo, container, false);

        // Bind UI
        nodata_imageview = (ImageView)layout_view.findViewById(R.id.nodata_imageview);
        listdeal_recyclerview = (RecyclerView)layout_view.findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout)layout_view.findViewById(R.id.listdeal_swiprefreshlayout);

        return layout_view;
    }

    /**
     * Converts the 1-based page into an inclusive row range for the server. With amount_show_item
     * 10, page 1 gives 0..9 and page 3 gives 20..29. page and amount_show_item must be set first,
     * as loadDeal does, or unboxing the null Integers throws.
     */
    void getLimitStartEnd() {
        limit_start = (page - 1) * amount_show_item;;
        limit_end = (limit_start + amount_show_item) - 1;
    }

    /**
     * Resets to page 1 with a page size of 10, installs the pull-to-refresh handler and starts the
     * first request. It recreates Helper on each call, so the session and member id come from the
     * currently stored user.
     */
    void loadDeal() {
        // Define necessary object
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);

        // Set value to necessary variable
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        // The first element of the user data array is taken as the member id.
        member_id = userdata[0];
        page = 1;
        amount_show_item = 10;
        list_deal_json_response = new ArrayList<JSONObject>();

        // Load list of deal
        listdeal_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 1 with an empty list, so onPostExecute rebuilds the
                // adapter instead of appending.
                page = 1;
                list_deal_json_response = new ArrayList<JSONObject>();
                getLimitStartEnd();
                listdeal_swiprefreshlayout.setRefreshing(true);
                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.VISIBLE);
                }
                // Cancelling the old task keeps its results from landing in the new list.
                if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                // Set so that the scroll listener starts no page request while the refresh runs.
                loading = true;
                get_list_deal_task = new getListDealAsyncTask();
                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
            }
        });

        // Initialize the recyclerview linearlayoutmanager
        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        // Start with an empty list of deals
        list_deal_json_response = new ArrayList<JSONObject>();

        // Make sure the value is false
        if (!loading) {
            // Get value of limit_start & limit_end
            getLimitStartEnd();

            // Display loading progressbar
            listdeal_swiprefreshlayout.setRefreshing(true);
            if (main_progressbar != null) {
                main_progressbar.setVisibility(View.VISIBLE);
            }

            // Get list of deal
            if (get_list_deal_task != null) get_list_deal_task.cancel(true);
            get_list_deal_task = new getListDealAsyncTask();
            get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
        }
    }

    /**
     * One request for the current page. Each instance reads page, limit_start, limit_end and
     * list_deal_json_response from the fragment when it runs, so these must be set before execute.
     * AsyncTask instances are single-use, so every request and retry creates a new one.
     */
    class getListDealAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server = "";
        String auth_id = "";
        String action = "";
        FormBody.Builder form_builder;
        Response response;
        String response_string;
        JSONObject response_json;
        /**
         * Stays 0 when the call throws IOException. onPostExecute then takes the generic
         * connection-error branch and shows code 0.
         */
        int response_code;
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String error_message;
        String[] pinner;

        /**
         * Runs off the main thread. It only performs the HTTP call and stores the status and body
         * in fields for onPostExecute; its return value is never read.
         */
        @Override
        protected String doInBackground(String... params) {
            // Define the URL API Server based on secure connection & environment configuration
            url_api_server = "";
            auth_id = "";
            action = "GetDeals";

            // The scheme comes from secure_connection, the host path from the environment, and the
            // action name is appended last.
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                // Use the platform's default certificate and hostname verification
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

            // Add POST request parameter to Builder
            form_builder = new FormBody.Builder();
            // Sends the inclusive range from getLimitStartEnd along with the fixed flag
            // is_promo=1.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", member_id);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("is_promo", "1");
            FormBody post_body = form_builder.build();

            // Build the request
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(post_body)
                    .build();
            try {
                // Send HTTP Post
                response = client.newCall(request).execute();
                response_code = response.code();
                // OkHttp's string() reads the whole body and closes it.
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

        /**
         * Runs on the main thread with the fields set by doInBackground. loading is cleared first,
         * so the scroll listener can request again whatever the outcome. Nothing else happens
         * unless the fragment is visible.
         */
        @Override
        protected void onPostExecute(String result) {
            loading = false;
            // Check to make sure the UI is displayed
            if (isVisible) {
                // Hide UI
                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.GONE);
                }
                listdeal_swiprefreshlayout.setRefreshing(false);

                // Check for a successful HTTP response
                if (response_code == 200) {
                    // Get all values from json
                    try {
                        // Define response into json
                        response_json = new JSONObject(response_string);

                        // Check error code from response
                        if (response_json.getString("err_code").equals("0")) {
                            // Get value of respond data
                            JSONObject data_json = response_json.getJSONObject("data");
                            // Expects err_code "0", data.count and data.deals. A missing key
                            // throws JSONException, which skips the rest of the handling,
                            // including the empty-state switch.
                            JSONArray deals_array = data_json.getJSONArray("deals");

                            // Check data existence
                            if (!data_json.getString("count").equalsIgnoreCase("0")) {
                                // Insert each list of deal from array into system instance
                                for (int var_list_deal = 0; var_list_deal < deals_array.length(); var_list_deal++) {
                                    list_deal_json_response.add(deals_array.getJSONObject(var_list_deal));
                                }

                                // Add value to the adapter of each deal
                                if (page == 1) {
                                    // On page 1 a new adapter is bound to the list, and a fresh
                                    // scroll listener replaces any earlier one, so only one
                                    // listener drives paging.
                                    list_deal_adapter = new MerchantRecyclerViewAdapter(appActivity, list_deal_json_response);
                                    listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);
                                    listdeal_recyclerview.setAdapter(list_deal_adapter);
                                    list_deal_adapter.notifyDataSetChanged();

                                    // Load current status of the listdeal recyclerview
                                    listdeal_recyclerview.clearOnScrollListeners();
                                    listdeal_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);
                                            // Near-end test: with 10 items and last visible
                                            // position 5, 10 <= 5 + 5 holds, so a downward scroll
                                            // (dy > 0) asks for the next page.
                                            visibleItemCount = listdeal_recyclerview.getChildCount();
                                            totalItemCount = deal_recyclerview_linearlayoutmanager.getItemCount();
                                            lastVisibleItem = deal_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();

                                            if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && dy > 0) {
                                                scroll_bottom = true;

                                                // Check to update the page
                                                if (scroll_bottom & is_more_item_available) {
                                                    // Going to page 2 gives rows 10..19.
                                                    page++;
                                                    // Get value of limit_start & limit_end
                                                    getLimitStartEnd();

                                                    // Get list of deal
                                                    if (main_progressbar != null) {
                                                        main_progressbar.setVisibility(View.VISIBLE);
                                                    }
                                                    listdeal_swiprefreshlayout.setRefreshing(true);
                                                    get_list_deal_task = new getListDealAsyncTask();
                                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});

                                                    // Set after the task starts; until onPostExecute
                                                    // clears it, further scroll events start no request.
                                                    loading = true;
                                                }
                                            } else {
                                                scroll_bottom = false;
                                            }
                                        }
                                    });
                                } else {
                                    // With 20 rows after appending 10, the inserted range starts
                                    // at 10 and spans 10 rows.
                                    if (list_deal_adapter != null) {
                                        // The new rows were appended at the end of the list.
                                        list_deal_adapter.notifyItemRangeInserted(list_deal_json_response.size() - deals_array.length(), deals_array.length());
                                    }
                                }

                                // A non-zero count keeps paging enabled; a count of 0 stops the
                                // scroll listener from asking for more.
                                is_more_item_available = true;
                            } else {
                                is_more_item_available = false;
                            }
                        } else {
                            // Any non-zero err_code shows the server's err_message.
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            // For err_code 2399, finishAffinity closes this activity and those
                            // below it in the task, the stored user data is wiped, and
                            // LoginActivity is started.
                            if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                Intent intent_login = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();

                                helper.forceDeleteUserData();
                                startActivity(intent_login);
                            }
                        }

                        // Runs after both success and error codes and switches between the
                        // empty-state image and the list.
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
                    // Create necessary variable
                    error_message = "";

                    // Each message is the localized text followed by the localized error code
                    // label and the status code in parentheses.
                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }

                    // The dialog cannot be dismissed by back or an outside touch. Retry reruns the
                    // same page and range, and Cancel only closes the dialog.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry shows the progress bar but turns the swipe spinner
                                    // off.
                                    if (main_progressbar != null) {
                                        main_progressbar.setVisibility(View.VISIBLE);
                                    }
                                    listdeal_swiprefreshlayout.setRefreshing(false);

                                    get_list_deal_task = new getListDealAsyncTask();
                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    // The dialog is skipped when the activity is finishing.
                    if (!appActivity.isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * These fields are used by the scroll listener. loading is set only when a later page is
     * requested, and is cleared when a request completes and in setUserVisibleHint.
     */
    Boolean loading = false;
    int previousTotal = 0;
    /**
     * These three are written by the scroll listener on every scroll.
     */
    int visibleItemCount;
    int totalItemCount;
    int lastVisibleItem;
    /**
     * The number of rows before the end at which a downward scroll triggers the next page.
     */
    int visibleThreshold = 5;

    /**
     * Both must be true for setUserVisibleHint or onStart to start a load.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;
}
