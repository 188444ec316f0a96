/*
 * Shows the member's reward point balance per merchant in a RecyclerView, loading it once the
 * fragment is both started and visible in its ViewPager. loadHistory starts a profile request
 * whose reward array fills five parallel lists. Then one detail request per merchant writes a
 * picture URL and a branch count at that merchant's index. A Handler runnable polls every second
 * and builds the adapter only when the count of finished detail requests equals the number of
 * merchants.
 */
package com.dorlavik.dorlavik.history;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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

public class HistoryPointFragment extends Fragment{
    // DECLARATION
    Helper helper;
    /**
     * Set in onAttach from the hosting activity; Helper and the detail-task toasts use this
     * application context.
     */
    Context appContext;
    Activity appActivity;
    RecyclerView history_recyclerview;
    PointMerchantRecyclerViewAdapter merchant_adapter;
    LinearLayoutManager history_merchant_linearlayoutmanager;
    /**
     * Parallel lists indexed by merchant position: entry i of each list describes the same
     * merchant. Picture and location start as empty strings and are filled by detail tasks. Each
     * successful profile load replaces all five with new list objects.
     */
    ArrayList<String> list_merchant_id, list_merchant_name, list_total_point, list_merchant_picture, list_total_location;
    AlertDialog.Builder builder;
    String session_id;
    String[] userdata;
    ImageView nodata_imageview;
    ProgressBar history_progressbar;
    /**
     * Handler and runnable for the completion poll; loadHistory creates both anew on every load.
     */
    Handler check_data_merchant_handler;
    Runnable check_data_merchant_runnable;
    /**
     * Number of detail requests that succeeded for the current lists, compared with
     * list_merchant_id.size() by the poll. Failed detail requests do not raise it, so the list
     * stays unbuilt until a retry succeeds.
     */
    int ctr_download_data_merchant;
    ViewPager main_viewpager;
    /**
     * is_loading blocks a second loadHistory while a profile request is pending; the profile
     * task's onPostExecute clears it. isStarted and isVisible follow onStart/onStop and
     * setUserVisibleHint, and a load starts only when both are true.
     */
    Boolean is_loading = false;
    Boolean isStarted = false;
    Boolean isVisible = false;
    getMemberProfileAsyncTask get_member_profile_task;
    getMerchantDetailAsyncTask get_merchant_detail_task;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint may arrive before or after onStart; whichever of the two comes second finds
        // both flags true and starts the load.
        isVisible = isVisibleToUser;
        if(isStarted && isVisible && !is_loading){
            loadHistory();
            // Setting the flag after loadHistory returns is enough: the task's onPostExecute runs
            // later on the main thread, so it cannot clear the flag before this line.
            is_loading = true;
        }
    }

    public void setViewPager(ViewPager main_viewpager){
        this.main_viewpager = main_viewpager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        appActivity = this.getActivity();
        appContext = appActivity.getApplicationContext();
    }

    /**
     * The host supplies the progress bar; every use checks for null, so the fragment also runs
     * without one.
     */
    public void setProgressBar(ProgressBar history_progressbar){
        this.history_progressbar = history_progressbar;
    }

    @Override
    public void onStart(){
        super.onStart();
        isStarted = true;
        if(isStarted && isVisible && !is_loading){
            loadHistory();
            is_loading = true;
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Clearing isStarted keeps later visibility changes from starting a load while stopped; a
        // request already running keeps going.
        isStarted = false;
    }

    @Override
    public void onDestroy(){
        // Stops the pending poll and cancels the held profile and detail tasks; AsyncTask runs
        // onCancelled instead of onPostExecute for a cancelled task, so those tasks do not update
        // views afterwards.
        if(check_data_merchant_handler != null){
            check_data_merchant_handler.removeCallbacks(check_data_merchant_runnable);
        }
        if(get_member_profile_task != null){
            get_member_profile_task.cancel(true);
        }
        if(get_merchant_detail_task != null){
            get_merchant_detail_task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Only the list and the no-data image are looked up here; loads can use them because
        // onStart, which a load needs, comes after onCreateView.
        View v = inflater.inflate(R.layout.fragment_history_merchant, container, false);
        history_recyclerview = (RecyclerView)v.findViewById(R.id.history_recyclerview);
        nodata_imageview = (ImageView)v.findViewById(R.id.nodata_imageview);
        return v;
    }

    /**
     * Order matters: helper, session_id and userdata must be set before the profile task starts,
     * because its doInBackground reads them on a worker thread. The handler and runnable are
     * assigned after executeOnExecutor, which works because the runnable is first posted from
     * onPostExecute, on the main thread, after this method has returned.
     */
    void loadHistory(){
        if(check_data_merchant_handler != null){
            // Drops a poll still queued from an earlier load before the runnable field is
            // replaced.
            check_data_merchant_handler.removeCallbacks(check_data_merchant_runnable);
        }
        helper = new Helper(appContext);
        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        ctr_download_data_merchant = 0;
        if(history_progressbar != null){
            history_progressbar.setVisibility(View.VISIBLE);
        }
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        history_merchant_linearlayoutmanager = new LinearLayoutManager(appActivity);
        history_merchant_linearlayoutmanager.setOrientation(RecyclerView.VERTICAL);
        check_data_merchant_handler = new Handler();
        // POLL UNTIL EVERY MERCHANT DETAIL HAS BEEN DOWNLOADED, THEN SHOW THE LIST
        check_data_merchant_runnable = new Runnable() {
            public void run() {
                // With three merchants the runnable reposts itself every 1000 ms while the counter
                // reads 0, 1 or 2; on the first tick after it reaches 3 it builds the adapter from
                // the filled lists and stops.
                if(ctr_download_data_merchant == list_merchant_id.size()){
                    merchant_adapter = new com.dorlavik.dorlavik.history.PointMerchantRecyclerViewAdapter(appActivity, list_merchant_id, list_merchant_name, list_total_location, list_merchant_picture, list_total_point);
                    history_recyclerview.setLayoutManager(history_merchant_linearlayoutmanager);
                    history_recyclerview.setAdapter(merchant_adapter);
                    merchant_adapter.notifyDataSetChanged();
                    // Ends polling; this branch queues no further run.
                    check_data_merchant_handler.removeCallbacks(check_data_merchant_runnable);
                }else{
                    check_data_merchant_handler.postDelayed(check_data_merchant_runnable, 1000);
                }
            }
        };
    }

    // ASYNCTASK TO GET ANGGOTA PROFILE
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute. On an IOException response_code
         * stays 0 and response_string stays null.
         */
        String response_string, error_message, action, auth_id, url_api_server;
        Response response;
        JSONObject response_json;
        int response_code;
        String[] pinner;
        FormBody.Builder form_builder;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        OkHttpClient client;

        @Override
        protected String doInBackground(String... params) {
            // The URL is scheme + configured base + action name, so the base must end where the
            // action name can be appended directly.
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";
            // APPEND HTTP TO API SERVER URL
            if(ConfigApp.secure_connection == true){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }
            // Both branches build a client with OkHttp's default settings.
            if(ConfigApp.secure_connection == true) {
                // DEFAULT CERTIFICATE AND HOSTNAME VERIFICATION
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
                client = okHttpClientBuilder.build();
            }else {
                client = new OkHttpClient();
            }
            if(ConfigApp.production_environment == true){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;
            // INITIALIZE FORM BUILDER
            form_builder = new FormBody.Builder();
            // ADD DATA FORM BUILDER
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // userdata[0] is sent as member_id, so the array from Helper.getUserData must have at
            // least one element.
            form_builder.add("member_id", userdata[0]);
            // BUILD FORM BUILDER
            FormBody requestBody = form_builder.build();
            // BUILD HTTP REQUEST
            Request request = new Request.Builder().url(url_api_server).post(requestBody).build();
            try {
                // execute() blocks this worker thread until the response arrives; body().string()
                // reads the whole body.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                if(ConfigApp.production_environment == false){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Progress is hidden and is_loading cleared before the result is examined, so every
            // outcome, errors included, lets the next visible start load again.
            if(history_progressbar != null){
                history_progressbar.setVisibility(View.GONE);
            }
            is_loading = false;
            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);
                    // A 200 reply with a non-zero err_code shows the server's err_message as a
                    // toast. err_code 2399 additionally finishes the activity stack, deletes
                    // stored user data and opens LoginActivity.
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        //SET VALUE TO ARRAYLIST
                        list_merchant_id = new ArrayList<>();
                        list_merchant_name = new ArrayList<>();
                        list_merchant_picture = new ArrayList<>();
                        list_total_point = new ArrayList<>();
                        list_total_location = new ArrayList<>();
                        ctr_download_data_merchant = 0;
                        JSONArray reward = data.getJSONArray("reward");
                        // Each reward entry must have merchant_id, merchant_display_name and
                        // balance_reward. A missing key throws JSONException, caught below,
                        // leaving the lists partly filled and no poll posted.
                        for (int i = 0; i < reward.length(); i++) {
                            JSONObject reward_detail = reward.getJSONObject(i) ;
                            list_merchant_id.add(reward_detail.getString("merchant_id"));
                            list_merchant_name.add(reward_detail.getString("merchant_display_name"));
                            list_total_point.add(reward_detail.getString("balance_reward"));
                            // Placeholders make every index exist, so detail tasks can call
                            // set(index) in any completion order.
                            list_merchant_picture.add("");
                            list_total_location.add("");
                        }
                        if(list_merchant_id.size() > 0){
                            nodata_imageview.setVisibility(View.GONE);
                            history_recyclerview.setVisibility(View.VISIBLE);
                            // Polling starts before the detail tasks, so the first tick sees a
                            // count of 0. The tasks run in parallel on the thread pool and each
                            // writes only its own index.
                            check_data_merchant_handler.post(check_data_merchant_runnable);
                            // DOWNLOAD DETAIL FOR EACH MERCHANT ID
                            for(int i = 0; i < list_merchant_id.size(); i++){
                                get_merchant_detail_task = new getMerchantDetailAsyncTask(i, list_merchant_id.get(i));
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }else{
                            // With no rewards the poll is never posted and only the no-data image
                            // shows.
                            nodata_imageview.setVisibility(View.VISIBLE);
                            history_recyclerview.setVisibility(View.GONE);
                        }
                    }else{
                        Toast.makeText(appActivity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            Intent intent = new Intent(appActivity, LoginActivity.class);
                            appActivity.finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // Any non-200 code, including 0 after a network failure, picks one of three
                // messages by code and appends the code. For example, 404 gives the second
                // message, then ". (", the error-code label, " : 404)".
                error_message = "";
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                // Retry shows progress and re-runs only the profile request; on success that
                // rebuilds all lists and restarts the detail downloads. Cancel just closes the
                // dialog.
                builder = new AlertDialog.Builder(appActivity).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(history_progressbar != null){
                            history_progressbar.setVisibility(View.VISIBLE);
                        }
                        get_member_profile_task = new getMemberProfileAsyncTask();
                        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // When the activity is finishing, no dialog is shown and the failed result is
                // dropped without a retry.
                if(!appActivity.isFinishing()){
                    builder.show();
                }
            }
        }
    }

    // ASYNCTASK TO GET MERCHANT DETAIL
    class getMerchantDetailAsyncTask extends AsyncTask<String, Void, String> {
        String response_string, error_message, action, auth_id, url_api_server;
        String merchant_id;
        JSONObject response_json;
        Response response;
        int response_code;
        /**
         * Position in the parallel lists that this task writes to.
         */
        Integer index_position;
        /**
         * The field initializer runs at construction, so this captures the list object that was
         * current when the task was created.
         */
        ArrayList<String> owner_list = list_merchant_id;
        String[] pinner;
        FormBody.Builder form_builder;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        OkHttpClient client;

        /**
         * index_position must be valid in the lists captured by owner_list; retries reuse the same
         * index and merchant id.
         */
        public getMerchantDetailAsyncTask(Integer index_position, String merchant_id){
            this.merchant_id = merchant_id;
            this.index_position = index_position;
        }

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "GetMerchantDetail";
            // APPEND HTTP TO API SERVER URL
            if(ConfigApp.secure_connection == true){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }
            if(ConfigApp.secure_connection == true) {
                // DEFAULT CERTIFICATE AND HOSTNAME VERIFICATION
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
                client = okHttpClientBuilder.build();
            }else {
                client = new OkHttpClient();
            }
            if(ConfigApp.production_environment == true){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;
            // INITIALIZE FORM BUILDER
            form_builder = new FormBody.Builder();
            // ADD DATA FORM BUILDER
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("merchant_id", merchant_id);
            // BUILD FORM BUILDER
            FormBody requestBody = form_builder.build();
            // BUILD HTTP REQUEST
            Request request = new Request.Builder().url(url_api_server).post(requestBody).build();
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                if(ConfigApp.production_environment == false){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Reference comparison, not equals: a task from a load whose lists have since been
            // replaced returns here. It leaves the new lists and counter untouched, so the count
            // cannot pass the new size.
            if(owner_list != list_merchant_id){
                return;
            }
            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        // image_url is used only when it is present, not null and not empty;
                        // otherwise the "" placeholder stays.
                        if(!data.isNull("image_url") && !data.getString("image_url").equalsIgnoreCase("")){
                            list_merchant_picture.set(index_position, data.getString("image_url"));
                        }
                        // The location value is the length of merchant_branch as text; for
                        // example, two branches store "2".
                        list_total_location.set(index_position, String.valueOf(data.getJSONArray("merchant_branch").length()));
                        // Raised last, and only when both writes succeeded; a JSONException before
                        // this point leaves the count short, and polling continues.
                        ctr_download_data_merchant += 1;
                    }else{
                        Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            // err_code 2399 gets the same handling as in the profile task, except
                            // that LoginActivity is started before the stack is finished.
                            startActivity(new Intent(appContext, LoginActivity.class));
                            appActivity.finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                error_message = "";
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                // Each failing merchant raises its own dialog, each carrying its own index and
                // merchant id.
                builder = new AlertDialog.Builder(appActivity).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry task captures owner_list when it is created here, from
                        // whichever lists are current at that moment.
                        get_merchant_detail_task = new getMerchantDetailAsyncTask(index_position, merchant_id);
                        get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                if(!appActivity.isFinishing()){
                    builder.show();
                }
            }
        }
    }
}
