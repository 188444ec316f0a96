/*
 * Shows a paged list of the member's deals whose redeem status is "approved", fetched from the API
 * server with OkHttp and displayed in a RecyclerView. A load starts only once the fragment is both
 * started and visible in its tab; loadDeal resets the state, getLimitStartEnd turns the page
 * number into a row range, and getListDealAsyncTask posts the request off the main thread. Its
 * onPostExecute flattens the deals of each returned transaction into lists that the adapter
 * shares. A scroll listener requests the next page near the end of the list, and swipe-to-refresh
 * starts over at page 1. The shared loading flag keeps scrolling from starting a second request
 * while one is pending.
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

public class MyDealUsedFragment extends Fragment {
    // Fragment properties
    Activity appActivity; Context appContext;

    // Fragment view properties
    ImageView nodata_imageview; RecyclerView listdeal_recyclerview; SwipeRefreshLayout listdeal_swiprefreshlayout; ProgressBar main_progressbar;

    /**
     * The three counters are refreshed on every scroll event and are only read inside the scroll
     * listener.
     */
    LinearLayoutManager deal_recyclerview_linearlayoutmanager; ListMyDealRecyclerViewAdapter list_deal_adapter; int totalItemCount, lastVisibleItem, visibleItemCount;
    /**
     * loading is true while a request is pending, and onPostExecute clears it. visibleThreshold =
     * 5 asks for the next page once the last visible row is within five rows of the end of the
     * list.
     */
    Boolean loading = false, scroll_bottom; int visibleThreshold = 5;

    // Helper properties
    Helper helper; DataBaseHelper db_helper; AlertDialog.Builder builder;

    // Application properties
    Integer page, amount_show_item, filter_checked_index, limit_start, limit_end; String session_id; String redeem_status;
    /**
     * The two ArrayLists are handed to the adapter by reference on page 1, so later pages append
     * to them in place. userdata[0] is sent as member_id.
     */
    String[] userdata, list_deal_status; ArrayList<JSONObject> list_deal_json_response; ArrayList<String> list_code_transaction; Boolean more_item_available;

    // AsyncTask
    getListDealAsyncTask get_list_deal_task;

    /**
     * Optional. Some paths null-check main_progressbar, but the scroll listener and the retry
     * button call it directly.
     */
    public void setProgressBar(ProgressBar progress_bar){
        main_progressbar = progress_bar;
    }

    // define variable for load fragment (SwipeTabLayout)
    Boolean isStarted = false; Boolean isVisible = false;
    /**
     * Loading waits until the fragment is both started and shown in its tab. loading is cleared
     * first so that a request left pending, whose result was dropped while the tab was hidden,
     * cannot block a new load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if(this.isStarted && isVisible){
            loading = false;
            loadDeal();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        appActivity = getActivity();
        // Toasts use this application context, while dialogs and intents use the activity.
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart(){
        super.onStart();
        // This covers the case where the tab became visible before onStart ran. Here loading is
        // not reset, so loadDeal starts nothing if a request is still marked pending.
        isStarted = true; // do when after fragment onStart
        if(this.isStarted && isVisible){
            loadDeal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the view is gone, a later visibility change no longer triggers loadDeal and its
        // view access.
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) means AsyncTask skips onPostExecute for a task that is still running, so a
        // late result never touches this fragment.
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deal_mydeal_used_unsued, container, false);
        nodata_imageview = (ImageView) view.findViewById(R.id.nodata_imageview);
        listdeal_recyclerview = (RecyclerView) view.findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout) view.findViewById(R.id.listdeal_swiprefreshlayout);
        return view;
    }

    /**
     * Call only after onCreateView, because it uses listdeal_recyclerview and the swipe layout.
     * All paging state is reset to page 1 with empty lists, and the adapter is detached, so the
     * first result builds a new one.
     */
    void loadDeal(){
        // instantiate the Helper
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);

        // get the userdata
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        // initialisation application data
        page = 1; amount_show_item = 10; more_item_available = true;
        filter_checked_index = 0; redeem_status = "approved";
        list_deal_json_response = new ArrayList<>();
        list_code_transaction = new ArrayList<>();
        list_deal_status = new String[3];

        // reset the list adapter
        listdeal_recyclerview.setAdapter(null); list_deal_adapter = null;

        // set listener to the swipe reload list deal
        listdeal_swiprefreshlayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // New list objects are created instead of clearing the old ones, so the old
                    // adapter keeps its data until the page-1 result replaces it with a new
                    // adapter.
                    page = 1; list_deal_json_response = new ArrayList<>(); list_code_transaction = new ArrayList<>();
                    getLimitStartEnd();
                    listdeal_swiprefreshlayout.setRefreshing(true);
                    if(null != main_progressbar){
                        main_progressbar.setVisibility(View.VISIBLE);
                    }
                    // Any pending task is cancelled before the new one starts, so an older page
                    // cannot append into the fresh lists.
                    if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                    loading = true;
                    get_list_deal_task = new getListDealAsyncTask();
                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        );

        // recyclerview layout manager
        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        // load list deal process
        if(loading == false){
            // The range is computed from page 1 before the task reads limit_start and limit_end in
            // the background.
            getLimitStartEnd();
            listdeal_swiprefreshlayout.setRefreshing(true);
            if(null != main_progressbar){
                main_progressbar.setVisibility(View.VISIBLE);
            }
            if (get_list_deal_task != null) get_list_deal_task.cancel(true);
            get_list_deal_task = new getListDealAsyncTask();
            get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // loading ends up true whether or not a request was started here, and only onPostExecute,
        // or setUserVisibleHint, sets it back to false.
        loading = true; // loading is true
    }

    void getLimitStartEnd(){
        // Inclusive row range for the current page. With 10 items per page, page 1 gives 0..9 and
        // page 3 gives start (3-1)*10 = 20 and end 20+10-1 = 29.
        limit_start = (page-1)*(amount_show_item);
        limit_end = ((limit_start+amount_show_item)-1);
    }

    // async task for getting the list deal
    class getListDealAsyncTask extends AsyncTask<String, Void, String> {
        // call the okhttp library variable
        OkHttpClient client; FormBody.Builder form_builder; Response response; int response_code; String response_string;
        JSONObject response_json; String error_message; CertificatePinner certificate_pinner; CertificatePinner.Builder certificate_pinner_builder; String[] pinner;

        // additional asynctask variable
        String url_api_server, auth_id, action;

        /**
         * The params are not used. Session, member, language and limits are read from the
         * fragment's fields when the task runs, so they must be set before executeOnExecutor.
         */
        @Override
        protected String doInBackground(String... params){
            // set additional asynctask variable value
            url_api_server = ""; auth_id = ""; action = "MemberGetDeals";

            // check if the connection will be https or http
            if( ConfigApp.secure_connection == true ){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            // check if https then client connection will be proceed
            if( ConfigApp.secure_connection == true ) {
                OkHttpClient.Builder okhttp_builder = new OkHttpClient.Builder();
                client = okhttp_builder.build();
            }else{
                client = new OkHttpClient();
            }

            // check if it in production environment
            if( ConfigApp.production_environment == true ) {
                url_api_server+= ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server+= ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            // Final URL is scheme + configured server base for the environment + "MemberGetDeals".
            url_api_server+=action;

            // set the request parameter
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            // Always "approved", as set in loadDeal.
            form_builder.add("redeem_status", redeem_status);
            FormBody formBody = form_builder.build();

            // set the okhttp request
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            // execute the request
            try {
                // This runs synchronously on the pool thread. Status and body are stored in fields
                // and read later by onPostExecute on the main thread.
                response = client.newCall(request).execute();
                response_code = response.code();
                // string() reads the whole body once and consumes it.
                response_string = response.body().string();

                if(ConfigApp.production_environment == false)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException ex) {
                // When the call throws, response_code keeps its default 0 and response_string
                // stays null, so onPostExecute goes to the error dialog and shows code 0 with the
                // no-connection message.
                ex.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            // If the tab is hidden when the result arrives, nothing is applied and loading stays
            // true. The next setUserVisibleHint(true) clears it and reloads from page 1.
            if( isVisible ) {
                // hide the progress bar
                if(null != main_progressbar)
                    main_progressbar.setVisibility(View.GONE);
                // dismiss the refresh progress bar
                listdeal_swiprefreshlayout.setRefreshing(false);

                loading = false;

                // Only HTTP 200 is parsed. Any other status, including 0 from a failed call, goes
                // to the retry dialog.
                if (response_code == 200) { // response code 200 = ok, so do this below code
                    try {
                        response_json = new JSONObject(response_string);

                        // check the error status
                        if (response_json.getString("err_code").equals("0")) {
                            JSONArray data_array = response_json.getJSONArray("data");
                            // Each element of data wraps a "transaction" object. Its code is
                            // appended once, and its deals are appended one by one. Example: two
                            // transactions with 3 and 1 deals add 2 codes and 4 deal rows.
                            for (int a = 0; a < data_array.length(); a++) {
                                JSONObject transaction_obj = data_array.getJSONObject(a);
                                transaction_obj = transaction_obj.getJSONObject("transaction");
                                list_code_transaction.add(transaction_obj.getString("code"));
                                JSONArray list_deal_obj_array = transaction_obj.getJSONArray("deals");
                                for (int i = 0; i < list_deal_obj_array.length(); i++) {
                                    JSONObject item_deal = list_deal_obj_array.getJSONObject(i);
                                    list_deal_json_response.add(item_deal);
                                }
                            }

                            // check if the array not empty
                            if (data_array.length() > 0) {

                                // check if in first page
                                if (page == 1) {
                                    // Page 1 builds the adapter and attaches the layout manager.
                                    // Later pages reuse the adapter and only notify it.
                                    list_deal_adapter = new ListMyDealRecyclerViewAdapter(appActivity, list_code_transaction, list_deal_json_response);
                                    listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);
                                    listdeal_recyclerview.setAdapter(list_deal_adapter);
                                    list_deal_adapter.notifyDataSetChanged();

                                    // set the recyclerview listener
                                    listdeal_recyclerview.clearOnScrollListeners();
                                    // The old listeners are cleared first, so each page-1 load
                                    // leaves exactly one scroll listener.
                                    listdeal_recyclerview.addOnScrollListener(
                                        new RecyclerView.OnScrollListener() {
                                            @Override
                                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                super.onScrolled(recyclerView, dx, dy);

                                                visibleItemCount = listdeal_recyclerview.getChildCount();
                                                totalItemCount = deal_recyclerview_linearlayoutmanager.getItemCount();
                                                lastVisibleItem = deal_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();

                                                // The request fires only on downward scrolling with
                                                // no request pending. Example: 10 rows loaded and
                                                // last visible position 5 gives 10 <= 5+5, so the
                                                // next page is requested.
                                                if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && dy > 0) {
                                                    scroll_bottom = true;
                                                } else {
                                                    scroll_bottom = false;
                                                }

                                                // if scroll bottom and more item available is true
                                                if (scroll_bottom && more_item_available) {
                                                    // set the page and request parameter
                                                    page++;
                                                    // page is incremented before the range is
                                                    // recomputed, so page 2 asks for rows 10..19.
                                                    getLimitStartEnd();

                                                    // call the async task
                                                    main_progressbar.setVisibility(View.VISIBLE);
                                                    listdeal_swiprefreshlayout.setRefreshing(true);
                                                    get_list_deal_task = new getListDealAsyncTask();
                                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                    // set the loading to true
                                                    loading = true;
                                                }
                                            }
                                        }
                                    );
                                } else {
                                    if (null != list_deal_adapter) {
                                        // A page can add several deals, because deals are
                                        // flattened out of transactions, so the whole data set is
                                        // announced as changed. The adapter holds the same list
                                        // objects, so it sees every appended row.
                                        list_deal_adapter.notifyDataSetChanged();
                                    }
                                }

                                // A page with at least one transaction keeps paging enabled. An
                                // empty data array stops further scroll requests until loadDeal or
                                // a refresh resets it.
                                more_item_available = true; // set the more item available to true
                            } else {
                                more_item_available = false; // if list deal empty set the more item available to false
                            }
                        } else {
                            // Any err_code other than "0" shows the server's err_message. The
                            // lists and paging flags are left unchanged.
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            // check if the error code is session
                            if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                // The intent is built before finishAffinity closes the activity
                                // stack. The stored user data is removed before LoginActivity is
                                // started.
                                Intent login_intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();

                                // remove the user data and session id
                                helper.forceDeleteUserData();

                                // start the LoginActivity
                                startActivity(login_intent);
                            }
                        }

                        // check if the list deal array is empty
                        if (list_deal_json_response.size() == 0) {
                            // The empty-state image depends on the total rows gathered so far, not
                            // on this page alone, so an empty later page keeps the list shown.
                            nodata_imageview.setVisibility(View.VISIBLE);
                            listdeal_recyclerview.setVisibility(View.GONE);
                        } else {
                            nodata_imageview.setVisibility(View.GONE);
                            listdeal_recyclerview.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or missing keys end the parse here. Rows added before the
                        // failure stay in the lists, and the visibility toggles above are skipped.
                        e.printStackTrace();
                    }

                } else {
                    // set the error message
                    error_message = "";
                    // 500 and 404 get their own messages. Every other status, including 0 from a
                    // failed request, gets the no-connection text, and each message ends with the
                    // numeric code.
                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }

                    // build the alert dialog
                    builder = new AlertDialog.Builder(appActivity).
                            setTitle(R.string.app_name).
                            setMessage(error_message).
                            setCancelable(false).
                            setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                // Retry reruns the same page with the existing limit_start and
                                // limit_end, because nothing is recomputed here.
                                public void onClick(DialogInterface dialog, int id) {
                                    main_progressbar.setVisibility(View.VISIBLE);
                                    listdeal_swiprefreshlayout.setRefreshing(false);
                                    get_list_deal_task = new getListDealAsyncTask();
                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    loading = true;
                                }
                            }).
                            setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // page is stepped back so the next scroll increments it to the
                                    // same page again and requests the rows that failed. loading
                                    // is already false, so scrolling can trigger again.
                                    if(page > 1){
                                        page--;
                                    }
                                    dialog.cancel();
                                }
                            });

                    // The dialog is only shown while the activity is not finishing.
                    if (!appActivity.isFinishing())
                        builder.show(); // show the alert dialog
                }
            }
        }
    }
}
