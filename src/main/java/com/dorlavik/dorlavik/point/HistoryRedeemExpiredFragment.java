/*
 * Shows a paged, pull-to-refresh list of the member's expired redeemed gifts, fetched by POSTing
 * to the MemberGetRedeemGift action of the configured API server. The fragment starts a reload
 * only once it is both started and visible to the user; loadDeal then resets the paging state and
 * launches a background task for page 1. Each task's onPostExecute appends the returned
 * transaction codes and deals to two shared lists and either creates the adapter (page 1) or
 * notifies it (later pages). Scrolling near the end, swiping to refresh and the retry button of
 * the error dialog each start a new task. The shared flag loading keeps two fetches from being
 * started by scrolling at once.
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

/**
 * Fragment for the expired tab; the hosting code must call setProgressBar, and several paths touch
 * mainProgressBar without a null check.
 */
public class HistoryRedeemExpiredFragment extends Fragment {

    Activity appActivity;
    Context appContext;
    ImageView noDataImageView;
    RecyclerView listDealRecycleView;
    AlertDialog.Builder builder;
    /**
     * Latest fetch task; an AsyncTask runs only once, so every fetch creates a new instance and
     * stores it here so it can be cancelled.
     */
    getListDealAsyncTask getListDealTask;
    LinearLayoutManager dealRecycleViewLinearLayoutManager;
    /**
     * True while a fetch is in flight; onPostExecute clears it only when the fragment is visible,
     * so a result that lands while hidden leaves it set until setUserVisibleHint clears it.
     */
    Boolean loading = false;
    /**
     * Number of rows from the end at which the next page is requested while scrolling down.
     */
    int visibleItemCount, totalItemCount, visibleThreshold = 5,
            lastVisibleItem;
    Boolean scrollBottom;
    Boolean isStarted = false, isVisible = false;
    ListHistoryRedeemGiftRecyclerViewAdapter listDealAdapter;
    /**
     * Flattened list of every deal from every transaction, while listCodeTransaction holds one
     * code per transaction, so the two lists can differ in length.
     */
    ArrayList<JSONObject> listDealJsonResponse;
    ArrayList<String> listCodeTransaction;
    Helper helper;
    String[] listDealStatus, userData;
    String sessionId;
    /**
     * page is 1-based; limitStart and limitEnd are derived from page and amountShowItem by
     * getLimitStartEnd before each request.
     */
    Integer filterCheckedIndex, page, amountShowItem, limitStart, limitEnd;
    /**
     * Becomes false once a page returns no transactions, which is what stops further
     * scroll-triggered requests.
     */
    Boolean moreItemAvailable;
    DataBaseHelper dbHelper;
    SwipeRefreshLayout listDealSwipeRefreshLayout;
    SharedPreferences sharedPreferences;
    ProgressBar mainProgressBar;
    String redeemStatus;

    public void setProgressBar(ProgressBar progressBar){
        mainProgressBar = progressBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context is captured here because the background task and its dialogs use appActivity and
        // appContext after the view is built.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // Covers the case where the tab was made visible before the fragment started;
        // setUserVisibleHint covers the other order.
        if (isStarted && isVisible) {
            loadDeal();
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
        // Cancelling means onPostExecute will not run for this task, so a finished request cannot
        // touch a destroyed view.
        if (getListDealTask != null) {
            getListDealTask.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_mydeal_used_unsued, container, false);
        noDataImageView = (ImageView) view.findViewById(R.id.nodata_imageview);
        listDealRecycleView = (RecyclerView) view.findViewById(R.id.listdeal_recyclerview);
        listDealSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listdeal_swiprefreshlayout);
        Log.d("onCreate: ", HistoryRedeemExpiredFragment.class.getName());
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Cancel without interrupting; AsyncTask still skips onPostExecute for the cancelled task,
        // so its result is not appended to the lists loadDeal is about to recreate. Clearing
        // loading lets loadDeal start the new fetch.
        if(isStarted && isVisible){
            if (getListDealTask != null) {
                getListDealTask.cancel(false);
            }
            loading = false;
            loadDeal();
        }
    }


    /**
     * Resets all paging and list state to page 1 and starts a fetch unless one is already marked
     * as running; it ends with loading set true either way.
     */
    void loadDeal() {
        helper = new Helper(appActivity);
        dbHelper = new DataBaseHelper(appActivity);
        userData = helper.getUserData();
        sessionId = helper.getSessionId();
        page = 1;
        amountShowItem = 10;
        moreItemAvailable = true;
        filterCheckedIndex = 0;
        redeemStatus = "expired";
        listDealJsonResponse = new ArrayList<>();
        listCodeTransaction = new ArrayList<>();
        listDealStatus = new String[3];
        // Detaching the adapter removes rows from a previous load before the new page 1 arrives
        // with a fresh adapter.
        listDealRecycleView.setAdapter(null);
        listDealAdapter = null;

        // Records "2" under set_index_redeem in a private preferences file each time this tab
        // loads.
        sharedPreferences = appActivity.getSharedPreferences("history_redeem_view_index", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("set_index_redeem","2");
        editor.commit();
        editor.apply();

        // Swipe refresh restarts from page 1 with new lists; the old adapter keeps its old lists
        // until a non-empty page 1 replaces it.
        listDealSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                listDealJsonResponse = new ArrayList<>();
                listCodeTransaction = new ArrayList<>();
                getLimitStartEnd();
                listDealSwipeRefreshLayout.setRefreshing(true);
                mainProgressBar.setVisibility(View.VISIBLE);
                // Interrupting cancel so the old task's result cannot mix into the freshly created
                // lists.
                if (getListDealTask != null) getListDealTask.cancel(true);
                loading = true;
                getListDealTask = new getListDealAsyncTask();
                getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dealRecycleViewLinearLayoutManager = new LinearLayoutManager(appActivity);
        dealRecycleViewLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Only reached with loading false after setUserVisibleHint cleared it or on a first load;
        // otherwise the running fetch is left alone.
        if (loading == false) {
            getLimitStartEnd();
            listDealSwipeRefreshLayout.setRefreshing(true);
            if (mainProgressBar != null){
                mainProgressBar.setVisibility(View.VISIBLE);
            }
            getListDealTask = new getListDealAsyncTask();
            getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        loading = true;
    }

    // Zero-based, inclusive item range of the current page
    void getLimitStartEnd(){
        // With amountShowItem 10, page 1 gives 0 to 9 and page 3 gives 20 to 29.
        limitStart = (page - 1) * amountShowItem;
        limitEnd = limitStart + amountShowItem - 1;
    }

    /**
     * One request per instance; doInBackground only fills responseCode and responseString, and
     * onPostExecute on the main thread reads them and updates the shared fragment state.
     */
    class getListDealAsyncTask extends AsyncTask<String, Void, String> {

        OkHttpClient client;
        Response response;
        CertificatePinner.Builder certificatePinnerBuilder;
        CertificatePinner certificatePinner;
        String urlApiServer, authId, action, responseString, errorMessage;
        String[] pinner;
        FormBody.Builder formBuilder;
        int responseCode;
        JSONObject responseJson;

        @Override
        protected String doInBackground(String... params) {
            urlApiServer = "";
            authId = "";
            action = "MemberGetRedeemGift";

            // The secure flag picks only the URL scheme; both branches build a default
            // OkHttpClient.
            if (ConfigApp.secure_connection == true) {
                urlApiServer = "https://";
            } else {
                urlApiServer = "http://";
            }

            if (ConfigApp.secure_connection == true) {
                OkHttpClient.Builder b = new OkHttpClient.Builder();
                client = b.build();
            } else {
                client = new OkHttpClient();
            }

            // Production flag selects the server host and auth id; the action name is appended
            // last, giving scheme, host, then action.
            if (ConfigApp.production_environment == true) {
                urlApiServer += ConfigApp.url_api_server_production;
                authId = ConfigApp.auth_id_production;
            } else {
                urlApiServer += ConfigApp.url_api_server_development;
                authId = ConfigApp.auth_id_development;
            }
            urlApiServer += action;

            // Form fields sent with every page: session, language, member id, the inclusive item
            // range and the fixed status "expired".
            formBuilder = new FormBody.Builder();
            formBuilder.add("session_id", sessionId);
            formBuilder.add("lang", helper.getLanguage());
            formBuilder.add("member_id", userData[0]);
            formBuilder.add("limit_start", String.valueOf(limitStart));
            formBuilder.add("limit_end", String.valueOf(limitEnd));

            formBuilder.add("redeem_status", redeemStatus);
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder()
                    .url(urlApiServer)
                    .post(formBody)
                    .build();
            try {
                // Runs synchronously on the task's background thread; the whole body is read into
                // a string for parsing on the main thread.
                response = client.newCall(request).execute();
                responseCode = response.code();
                responseString = response.body().string();
                if (ConfigApp.production_environment == false) {
                    Log.d(ConfigApp.application_tag, responseString);
                }
            } catch (IOException e) {
                // A network failure is recorded as code 0, which later falls into the
                // no-connection message of the error dialog.
                responseCode = 0;
                e.printStackTrace();
            }
            // The return value is a constant; the real outcome travels through responseCode and
            // responseString.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Results arriving while the tab is hidden are dropped entirely, including the list
            // update and the loading reset.
            if (isVisible == true) {
                if (mainProgressBar != null){
                    mainProgressBar.setVisibility(View.GONE);
                }
                listDealSwipeRefreshLayout.setRefreshing(false);
                loading = false;
                // Any non-200 code, including 0 from a failed call, goes to the error dialog
                // branch below.
                if (responseCode == 200) {
                    try {
                        responseJson = new JSONObject(responseString);
                        // err_code "0" means success; any other value shows err_message and may
                        // force a logout.
                        if (responseJson.getString("err_code").equals("0")) {
                            JSONArray listJsonArray = responseJson.getJSONArray("data");
                            for (int i=0;i<listJsonArray.length();i++){
                                JSONObject listJson = listJsonArray.getJSONObject(i);
                                JSONObject transactionJson = listJson.getJSONObject("transaction");

                                // Each data entry holds a transaction whose code is stored once
                                // and whose deals array is appended item by item; a missing key
                                // throws JSONException and skips the rest of the update.
                                listCodeTransaction.add(transactionJson.getString("code"));
                                JSONArray dealArray = transactionJson.getJSONArray("deals");
                                for (int k=0;k<dealArray.length();k++){
                                    JSONObject dealJson = dealArray.getJSONObject(k);
                                    listDealJsonResponse.add(dealJson);
                                }
                            }

                            // Counts transactions, not deals, so a page of transactions with empty
                            // deal arrays still keeps paging enabled.
                            if (listJsonArray.length()>0) {
                                // Page 1 builds the adapter over the same list objects that later
                                // pages append to.
                                if (page == 1) {
                                    listDealAdapter = new ListHistoryRedeemGiftRecyclerViewAdapter(appActivity, listCodeTransaction, listDealJsonResponse);
                                    listDealRecycleView.setLayoutManager(dealRecycleViewLinearLayoutManager);
                                    listDealRecycleView.setAdapter(listDealAdapter);
                                    listDealAdapter.notifyDataSetChanged();
                                    // The scroll listener is added only when page 1 loads with
                                    // data, so each reload or refresh that returns a non-empty
                                    // first page replaces the listener added before.
                                    listDealRecycleView.clearOnScrollListeners();
                                    listDealRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);
                                            visibleItemCount = listDealRecycleView.getChildCount();
                                            totalItemCount = dealRecycleViewLinearLayoutManager.getItemCount();
                                            lastVisibleItem = dealRecycleViewLinearLayoutManager.findLastVisibleItemPosition();
                                            // Example: with 10 rows loaded and the last visible
                                            // row at position 5, 10 <= 5 + 5 holds, so scrolling
                                            // down requests page 2 if nothing is loading and more
                                            // items remain.
                                            if (loading == false && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && dy > 0) {
                                                scrollBottom = true;
                                                if (scrollBottom == true) {
                                                    if (moreItemAvailable == true) {
                                                        // page is advanced before the range is recomputed,
                                                        // so the next request asks for the following block
                                                        // of amountShowItem rows.
                                                        page++;
                                                        getLimitStartEnd();
                                                        mainProgressBar.setVisibility(View.VISIBLE);
                                                        listDealSwipeRefreshLayout.setRefreshing(true);
                                                        getListDealTask = new getListDealAsyncTask();
                                                        getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                        loading = true;
                                                    }
                                                }
                                            } else {
                                                scrollBottom = false;
                                            }
                                        }
                                    });
                                } else {
                                    if (listDealAdapter != null) {
                                        // The whole data set is signalled as changed, since the
                                        // page may add several deals; the adapter shares the same
                                        // list objects, so it already sees the appended rows.
                                        listDealAdapter.notifyDataSetChanged();
                                    }
                                }
                                // A page with fewer than amountShowItem transactions still leaves
                                // paging on, so one more request is made before an empty page
                                // turns it off.
                                moreItemAvailable = true;
                            } else {
                                moreItemAvailable = false;
                            }
                        } else {
                            // The server's message is shown for every non-zero err_code.
                            Toast.makeText(appContext, responseJson.getString("err_message"), Toast.LENGTH_LONG).show();
                            // For this code the stored user data is cleared and every activity in
                            // the task is finished before the login screen opens.
                            if (responseJson.getString("err_code").equalsIgnoreCase("2399")) {
                                helper.forceDeleteUserData();
                                Intent intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                startActivity(intent);
                            }
                        }

                        // The empty-state image is chosen by the total deal count across all
                        // loaded pages, so an empty later page leaves the list shown.
                        if (listDealJsonResponse.size() == 0) {
                            noDataImageView.setVisibility(View.VISIBLE);
                            listDealRecycleView.setVisibility(View.GONE);
                        } else {
                            noDataImageView.setVisibility(View.GONE);
                            listDealRecycleView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Builds a localized message for 500, 404 or anything else, always ending with
                    // the numeric code.
                    errorMessage = "";
                    if (responseCode == 500) {
                        errorMessage = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(responseCode) + ")";
                    } else if (responseCode == 404) {
                        errorMessage = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(responseCode) + ")";
                    } else {
                        errorMessage = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(responseCode) + ")";
                    }
                    // Non-cancelable dialog so the user must choose between retrying and giving
                    // up.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry reuses the current page and limitStart/limitEnd, so
                                    // the same range is requested again.
                                    mainProgressBar.setVisibility(View.VISIBLE);
                                    listDealSwipeRefreshLayout.setRefreshing(false);
                                    getListDealTask = new getListDealAsyncTask();
                                    getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    loading = true;
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Stepping page back lets the next scroll to the bottom
                                    // increment it to the failed page and request it again; page 1
                                    // is never decremented.
                                    if (page > 1) {
                                        page--;
                                    }
                                    dialog.cancel();
                                }
                            });
                    // Showing a dialog on a finishing activity would fail, so it is skipped then.
                    if (!appActivity.isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }
}
