/*
 * Shows the user's expired deals as a paged list. When the fragment is both started and visible,
 * loadDeal resets the paging state and runs an AsyncTask that posts a form to the MemberGetDeals
 * endpoint, asking for ten deals at a time with redeem status "expired". onPostExecute flattens
 * each returned transaction's deals into shared lists that back the RecyclerView adapter. On page
 * 1 it builds the adapter and a scroll listener that loads more pages; on later pages it only
 * notifies the adapter. The page, limit, loading and moreItemAvailable fields are shared by
 * loadDeal, the refresh and scroll listeners and the task, so getLimitStartEnd must run after page
 * changes and before a task starts.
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

public class MyDealExpiredFragment extends Fragment {

    /**
     * Both are set in onAttach; appContext is used only for the error Toast.
     */
    Activity appActivity;
    Context appContext;
    Helper helper;
    String sessionId;
    String[] userData;

    DataBaseHelper db_helper;

    /**
     * Flat list of every deal object from all loaded pages, handed to the adapter by reference;
     * listCodeTransaction gets one code per transaction, so the two lists can differ in length.
     */
    ArrayList<JSONObject> listDealJsonResponse;
    ArrayList<String> listCodeTransaction;
    /**
     * Sent as redeem_status on every request; loadDeal sets it to "expired".
     */
    String redeemStatus;
    /**
     * page is 1-based and amountShowItem is the page size; limitStart and limitEnd are the
     * inclusive item range sent to the server.
     */
    Integer page,amountShowItem,limitStart,limitEnd, filterCheckedIndex;
    /**
     * moreItemAvailable turns false when a page returns no data, which stops the scroll listener
     * from asking for more.
     */
    Boolean moreItemAvailable, scrollBottom;
    /**
     * The most recently started task; it is cancelled before a refresh or reload starts and in
     * onDestroy.
     */
    getListDealAsyncTask getListDealTask;
    ListMyDealRecyclerViewAdapter listDealAdapter;
    AlertDialog.Builder builder;

    LinearLayoutManager dealRecycleViewLinearLayoutManager;

    String[] listDealStatus;

    /**
     * Supplied by the parent through setProgressBar and may be null, so every use checks it first.
     */
    ProgressBar mainProgressBar;

    ImageView noDataImageView;

    RecyclerView listDealRecycleView;
    SwipeRefreshLayout listDealSwipeRefreshLayout;

    int totalItemCount, lastVisibleItem;

    /**
     * True while a request is in flight; it blocks scroll paging and the initial request in
     * loadDeal, and onPostExecute clears it.
     */
    Boolean loading = false;
    int visibleItemCount;
    /**
     * Paging starts when the last visible item is within this many rows of the end; with 10 items,
     * a last visible index of 5 triggers because 10 <= 5 + 5.
     */
    int visibleThreshold = 5;

    /**
     * loadDeal runs only once both flags are true; onStart and setUserVisibleHint can arrive in
     * either order, so each one checks both.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;

    public void setProgressBar(ProgressBar progressBar){
        this.mainProgressBar = progressBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() is non-null once onAttach has run, so the activity and its application
        // context are cached here.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart(){
        super.onStart();
        isStarted = true;
        // Covers the case where the visibility hint arrived before the fragment was started.
        if(isStarted && isVisible){
                loadDeal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing isStarted stops setUserVisibleHint from reloading while no view exists.
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a pending response
        // no longer touches the destroyed views.
        if (getListDealTask != null) getListDealTask.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_mydeal_used_unsued, container, false);

        noDataImageView = (ImageView) view.findViewById(R.id.nodata_imageview);

        listDealRecycleView = (RecyclerView) view.findViewById(R.id.listdeal_recyclerview);
        listDealSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listdeal_swiprefreshlayout);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if(isStarted && isVisible){
                // Resets loading so loadDeal starts a fresh page-1 request even if an earlier
                // request is still marked in flight.
                loading = false;
                loadDeal();
        }
    }

    /**
     * Resets the paging state and lists, clears the list view, installs the pull-to-refresh
     * listener, and starts the page-1 request unless one is already marked as loading.
     */
    void loadDeal(){
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);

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

        // Detaching the adapter empties the list until the page-1 response builds a new adapter
        // around the new lists.
        listDealRecycleView.setAdapter(null);
        listDealAdapter = null;

        listDealSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1 with new lists; the old adapter keeps the old list
                // references until the page-1 response replaces it.
                page = 1;
                listDealJsonResponse = new ArrayList<>();
                listCodeTransaction = new ArrayList<>();

                getLimitStartEnd();

                listDealSwipeRefreshLayout.setRefreshing(true);
                if(mainProgressBar != null) {
                    mainProgressBar.setVisibility(View.VISIBLE);
                }
                if (getListDealTask != null) getListDealTask.cancel(true);
                loading = true;
                getListDealTask = new getListDealAsyncTask();
                getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Created here but attached to the RecyclerView only when page 1 returns at least one
        // transaction.
        dealRecycleViewLinearLayoutManager = new LinearLayoutManager(appActivity);
        dealRecycleViewLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        if(!loading) {
            getLimitStartEnd();
            listDealSwipeRefreshLayout.setRefreshing(true);
            if(mainProgressBar != null) {
                mainProgressBar.setVisibility(View.VISIBLE);
            }
            if (getListDealTask != null) getListDealTask.cancel(true);
            getListDealTask = new getListDealAsyncTask();
            getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Set after the check, so a second loadDeal call made before the response arrives does not
        // start a duplicate request.
        loading = true;
    }

    /**
     * Turns the page into an inclusive range: page 1 gives 0..9, and page 3 gives 20..29.
     */
    void getLimitStartEnd(){
        limitStart = (page-1)*amountShowItem;
        limitEnd = (limitStart + amountShowItem)-1;
    }

    /**
     * Builds the client and request in the background from the fragment's shared fields; its
     * result string is ignored, and onPostExecute works from responseCode and responseString.
     */
    class getListDealAsyncTask extends AsyncTask<String, Void, String> {

        String urlApiServer;
        CertificatePinner certificatePinner;
        CertificatePinner.Builder certificatePinnerBuilder;
        Response response;
        String[] pinner;
        String authId, action;
        int responseCode;
        String responseString;
        FormBody.Builder formBuilder;
        OkHttpClient client;
        JSONObject responseJson;
        String errorMessage;

        @Override
        protected String doInBackground(String... params) {

            // The URL is the scheme, then the configured server address for the environment, then
            // the action name.
            urlApiServer = "";
            authId = "";
            action = "MemberGetDeals";

            if(ConfigApp.secure_connection){
                urlApiServer += "https://";
            }else{
                urlApiServer += "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }
            else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                urlApiServer += ConfigApp.url_api_server_production;
                authId = ConfigApp.auth_id_production;
            }
            else{
                urlApiServer += ConfigApp.url_api_server_development;
                authId = ConfigApp.auth_id_development;
            }

            urlApiServer += action;

            formBuilder = new FormBody.Builder();
            // userData[0] is sent as member_id, and the limits come from the last getLimitStartEnd
            // call.
            formBuilder.add("session_id",sessionId);
            formBuilder.add("lang",helper.getLanguage());
            formBuilder.add("member_id",userData[0]);
            formBuilder.add("limit_start",String.valueOf(limitStart));
            formBuilder.add("limit_end",String.valueOf(limitEnd));
            formBuilder.add("redeem_status",redeemStatus);

            FormBody requestBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url(urlApiServer)
                    .post(requestBody)
                    .build();

            // Each task is a new instance, so if the call throws IOException responseCode stays 0
            // and onPostExecute takes the error branch with the no-connection message and code 0.
            try {
                response = client.newCall(request).execute();

                responseCode = response.code();
                // The body can be read only once, so it is stored as a string for onPostExecute.
                responseString = response.body().string();

                if(!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag,responseString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // If the tab is hidden when the response arrives, all of this is skipped, including
            // hiding progress and clearing loading; the next setUserVisibleHint(true) resets
            // loading and reloads.
            if(isVisible) {
                if (mainProgressBar != null) {
                    mainProgressBar.setVisibility(View.GONE);
                }
                listDealSwipeRefreshLayout.setRefreshing(false);
                loading = false;

                // Only HTTP 200 is parsed; any other code goes to the dialog branch below.
                if (responseCode == 200) {
                    try {
                        responseJson = new JSONObject(responseString);

                        // err_code "0" means success; data then holds objects whose "transaction"
                        // has a "code" and a "deals" array.
                        if (responseJson.getString("err_code").equals("0")) {
                            JSONArray arrayData;
                            arrayData = responseJson.getJSONArray("data");

                            // For example, two transactions with 3 and 1 deals add 2 codes and 4
                            // deal objects to the shared lists.
                            for (int i = 0; i < arrayData.length(); i++) {
                                JSONObject objectDate = arrayData.getJSONObject(i);
                                JSONObject objectInformationTransaction = objectDate.getJSONObject("transaction");

                                listCodeTransaction.add(objectInformationTransaction.getString("code"));

                                JSONArray arrayDeal = objectInformationTransaction.getJSONArray("deals");

                                for (int j = 0; j < arrayDeal.length(); j++) {
                                    listDealJsonResponse.add(arrayDeal.getJSONObject(j));
                                }
                            }

                            if(arrayData.length() > 0){

                                // The scroll listener is added only when page 1 loads; each
                                // refresh or reload that reaches page 1 replaces the one before.
                                if(page == 1) {
                                    // The adapter keeps references to both lists, so later pages
                                    // only append to them and notify.
                                    listDealAdapter = new ListMyDealRecyclerViewAdapter(appActivity,
                                            listCodeTransaction, listDealJsonResponse);
                                    listDealRecycleView.setLayoutManager(dealRecycleViewLinearLayoutManager);
                                    listDealRecycleView.setAdapter(listDealAdapter);
                                    listDealAdapter.notifyDataSetChanged();
                                    listDealRecycleView.clearOnScrollListeners();
                                    listDealRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);

                                            // Recomputed on every scroll event from the
                                            // RecyclerView and its layout manager.
                                            visibleItemCount = listDealRecycleView.getChildCount();
                                            totalItemCount = dealRecycleViewLinearLayoutManager.getItemCount();
                                            lastVisibleItem = dealRecycleViewLinearLayoutManager.findLastVisibleItemPosition();
                                            // Only downward scrolls (dy > 0) count; with 20 items
                                            // and last visible index 15, 20 <= 15 + 5 triggers the
                                            // next page.
                                            if (!loading
                                                    && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && (dy > 0)){
                                                //Do pagination.. i.e. fetch new data
                                                scrollBottom = true;
                                                if(scrollBottom && moreItemAvailable){
                                                    // page 2 gives limits 10..19; loading is set
                                                    // afterwards so further scroll events wait for this
                                                    // response.
                                                    page++;
                                                    getLimitStartEnd();
                                                    if(mainProgressBar != null) {
                                                        mainProgressBar.setVisibility(View.VISIBLE);
                                                    }
                                                    listDealSwipeRefreshLayout.setRefreshing(true);
                                                    getListDealTask = new getListDealAsyncTask();
                                                    getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    loading = true;
                                                }
                                            }
                                            else {
                                                scrollBottom = false;
                                            }
                                        }
                                    });
                                }
                                else {
                                    if(listDealAdapter != null) {
                                        // Signals the whole data set as changed, since the page
                                        // may add several deals.
                                        listDealAdapter.notifyDataSetChanged();
                                    }
                                }
                                // Any non-empty page keeps paging on, and an empty page turns it
                                // off until loadDeal resets the flag.
                                moreItemAvailable = true;
                            }
                            else {
                                moreItemAvailable = false;
                            }
                        }
                        else {
                            // On a server-side error the server's own message is shown as a Toast.
                            Toast.makeText(appContext, responseJson.getString("err_message"), Toast.LENGTH_LONG).show();

                            // Code "2399" clears the stored user data, finishes every activity in
                            // this task's affinity and opens the login screen.
                            if(responseJson.getString("err_code").equalsIgnoreCase("2399")){
                                Intent intent = new Intent(appActivity,LoginActivity.class);
                                appActivity.finishAffinity();
                                helper.forceDeleteUserData();
                                startActivity(intent);
                            }
                        }

                        // The empty-state image appears whenever no deals have built up, including
                        // after a server error on page 1.
                        if(listDealJsonResponse.size() == 0){
                            noDataImageView.setVisibility(View.VISIBLE);
                            listDealRecycleView.setVisibility(View.GONE);
                        }
                        else {
                            noDataImageView.setVisibility(View.GONE);
                            listDealRecycleView.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (JSONException e) {
                        // Parse errors are only printed, and progress has already been hidden
                        // above.
                        e.printStackTrace();
                    }
                }
                else {
                    // Each message is a localized text followed by the HTTP code; 500 and 404 get
                    // specific texts, and any other code, including 0 after an IOException, gets
                    // the no-connection text.
                    errorMessage = "";
                    if(responseCode == 500)
                        errorMessage = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(responseCode) + ")";
                    else if(responseCode == 404)
                        errorMessage = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(responseCode) + ")";
                    else {
                        errorMessage = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(responseCode) + ")";
                    }

                    // The dialog is not cancelable, so the user must choose retry or cancel.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry re-sends the same page with the limits unchanged, so
                                    // the page that failed is requested again.
                                    if(mainProgressBar != null) {
                                        mainProgressBar.setVisibility(View.VISIBLE);
                                    }

                                    listDealSwipeRefreshLayout.setRefreshing(false);
                                    getListDealTask = new getListDealAsyncTask();
                                    getListDealTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    loading = true;
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel steps the page back without recomputing the limits;
                                    // if page 3 failed, page becomes 2 and the next scroll goes
                                    // back to page 3 with limits 20..29.
                                    if(page > 1) {
                                        page--;
                                    }
                                    dialog.cancel();
                                }
                            });

                    // Showing a dialog on a finishing activity is skipped.
                    if(!appActivity.isFinishing()){
                        builder.show();
                    }
                }
            }
        }
    }
}
