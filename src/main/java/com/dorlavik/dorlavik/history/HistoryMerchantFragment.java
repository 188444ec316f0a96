/*
 * Shows the member's reward balance per merchant as a list, loaded from the app's API server in
 * two stages. Once the fragment is both started and visible, loadHistory requests the member
 * profile, whose reward array fills five parallel lists; then one detail request per merchant
 * fills in that merchant's picture and branch count at the same index. A main-thread Handler polls
 * once a second and attaches the adapter only after every detail request has succeeded.
 * current_load_id tags each load, so detail responses and dialogs from an older load are ignored.
 * HTTP or connection failures show a dialog offering a retry or a cancel.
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

public class HistoryMerchantFragment extends Fragment {

    RecyclerView history_recyclerview;
    ImageView nodata_imageview;
    Activity appActivity;
    Context appContext;
    ProgressBar history_progressbar;
    LinearLayoutManager history_merchant_linearlayoutmanager;

    RewardMerchantRecyclerViewAdapter merchant_adapter;

    /**
     * Parallel lists: index i in each list describes the same merchant, in the order of the
     * profile's reward array. Pictures and locations start as empty strings and are filled in by
     * the detail tasks.
     */
    ArrayList<String> list_merchant_id;
    ArrayList<String> list_merchant_name;
    ArrayList<String> list_merchant_picture;
    ArrayList<String> list_total_reward;
    ArrayList<String> list_total_location;

    /**
     * Set true by the caller right after loadHistory and cleared when the profile response
     * arrives, so visibility or start events during a pending profile request do not start a
     * second load.
     */
    Boolean is_loading = false;
    /**
     * A load needs both flags: isStarted follows onStart/onStop and isVisible follows
     * setUserVisibleHint.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;

    /**
     * Created in loadHistory, so both stay null until the first load; onStop checks for that.
     */
    Handler check_data_merchant_handler;
    Runnable check_data_merchant_runnable;

    /**
     * Refreshed on each load and read by the background tasks when they build their request forms.
     */
    Helper helper;
    String session_id;
    String[] userdata;
    /**
     * Counts the detail responses that succeeded for the current load; the poll compares it with
     * the number of merchants.
     */
    int ctr_download_data_merchant;
    /**
     * Load generation. Each loadHistory increments it, and every detail task keeps the value it
     * saw at construction, so older tasks can tell they are stale.
     */
    int current_load_id;

    /**
     * Shared by both task types; each failed response builds a new dialog into it.
     */
    AlertDialog.Builder builder;

    public HistoryMerchantFragment() {
        // Required empty public constructor
    }


    /**
     * Visibility and onStart can arrive in either order, so both check the same three conditions
     * and whichever completes the set starts the load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (isStarted && isVisible && !is_loading) {
            loadHistory();
            is_loading = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The activity is used for dialogs, toasts from the profile task and the layout manager; the
     * application context is used for Helper and the detail-task toasts.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    /**
     * loadHistory shows this progress bar without a null check, so it must be set before the
     * fragment is both started and visible.
     */
    public void setProgressBar(ProgressBar history_progressbar) {
        this.history_progressbar = history_progressbar;
    }

    @Override
    public void onStart() {
        super.onStart();

        isStarted = true;
        if (isStarted && isVisible && !is_loading) {
            loadHistory();
            is_loading = true;
        }
    }

    /**
     * Clearing isStarted blocks new loads until onStart, and removing the callbacks stops the
     * once-a-second poll.
     */
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        if (check_data_merchant_handler != null)
            check_data_merchant_handler.removeCallbacks(check_data_merchant_runnable);
    }

    /**
     * Only the most recently launched profile task and detail task are held in fields, so those
     * two are the ones cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (get_member_profile_task != null) get_member_profile_task.cancel(true);
        if (get_merchant_detail_task != null) get_merchant_detail_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history_merchant, container, false);

        history_recyclerview = (RecyclerView) view.findViewById(R.id.history_recyclerview);
        nodata_imageview = (ImageView) view.findViewById(R.id.nodata_imageview);

        return view;
    }

    /**
     * Resets the counter, moves to a new load id, starts the profile request and prepares the poll
     * that later attaches the adapter. The runnable is not posted here; the profile response posts
     * it.
     */
    void loadHistory() {
        helper = new Helper(appContext);
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        ctr_download_data_merchant = 0;
        current_load_id++;

        history_progressbar.setVisibility(View.VISIBLE);

        // The handler and runnable are assigned below, after the task starts. This ordering works
        // because onPostExecute runs on the main thread only after this method has returned.
        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        history_merchant_linearlayoutmanager = new LinearLayoutManager(appActivity);
        history_merchant_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        check_data_merchant_handler = new Handler();
        // Polls every second until every merchant detail has been downloaded, then shows the list
        check_data_merchant_runnable = new Runnable() {
            @Override
            public void run() {
                // For example, with three merchants the poll keeps re-posting while the counter is
                // 0, 1 or 2, and builds the adapter on the first tick that finds it at 3.
                if (ctr_download_data_merchant == list_merchant_id.size()) {

                    merchant_adapter = new RewardMerchantRecyclerViewAdapter(appActivity, list_merchant_id, list_merchant_name, list_total_location, list_merchant_picture, list_total_reward);

                    history_recyclerview.setLayoutManager(history_merchant_linearlayoutmanager);
                    history_recyclerview.setAdapter(merchant_adapter);
                    merchant_adapter.notifyDataSetChanged();

                    // Drops any pending copy of this runnable, so the adapter is attached only
                    // once per load.
                    check_data_merchant_handler.removeCallbacks(check_data_merchant_runnable);
                } else {
                    // Re-posts itself each second while any detail download is outstanding;
                    // onStop or cancelling a failed detail stops the loop.
                    check_data_merchant_handler.postDelayed(check_data_merchant_runnable, 1 * 1000);
                }

            }
        };
    }

    /**
     * Runs the MemberGetProfile request off the main thread and, on the main thread, turns its
     * reward array into the lists and fans out the detail requests.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {

        String url_api_server;
        String auth_id;
        String action;
        Response response;
        int response_code;
        String response_string;
        OkHttpClient client;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        JSONObject response_json;
        String[] pinner;
        FormBody.Builder form_builder;

        String error_message;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            // The scheme comes from ConfigApp; both branches below build an OkHttpClient with
            // default settings.
            if (ConfigApp.secure_connection)
                url_api_server = "https://";
            else
                url_api_server = "http://";

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            // URL is scheme, then the configured server for the environment, then the action name.
            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // The first element of the stored user data is sent as the member id.
            form_builder.add("member_id", userdata[0]);

            FormBody form_body = form_builder.build();

            Request request =  new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // On an IOException response_code stays 0, so onPostExecute falls through to the
            // no-connection message with error code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw response bodies are logged only outside the production environment.
                if (!ConfigApp.production_environment) Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            if (history_progressbar != null)
                history_progressbar.setVisibility(View.GONE);
            // Cleared before any parsing, so a failed or malformed response still lets the next
            // visibility or start event begin a new load.
            is_loading = false;
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        list_merchant_id = new ArrayList<String>();
                        list_merchant_name = new ArrayList<String>();
                        list_merchant_picture = new ArrayList<String>();
                        list_total_reward = new ArrayList<String>();
                        list_total_location = new ArrayList<String>();

                        JSONArray rewards_json = data.getJSONArray("reward");

                        for (int i = 0; i < rewards_json.length(); i++) {
                            JSONObject current_merchant = rewards_json.getJSONObject(i);
                            list_merchant_id.add(current_merchant.getString("merchant_id"));
                            list_merchant_name.add(current_merchant.getString("merchant_display_name"));
                            list_total_reward.add(current_merchant.getString("balance_reward"));
                            // Empty placeholders keep all five lists the same length, so the
                            // detail tasks can set their index directly.
                            list_merchant_picture.add("");
                            list_total_location.add("");
                        }
                        if (list_merchant_id.size() > 0) {
                            nodata_imageview.setVisibility(View.GONE);
                            history_recyclerview.setVisibility(View.VISIBLE);

                            // The poll starts before the detail tasks; its first tick runs only
                            // after this method returns, when the counter is still below the
                            // merchant count.
                            check_data_merchant_handler.post(check_data_merchant_runnable);
                            for (int i = 0; i < list_merchant_id.size(); i++) {
                                // Each task carries its list index, so responses may arrive in any
                                // order and still land in the right row.
                                get_merchant_detail_task = new getMerchantDetailAsyncTask(i, list_merchant_id.get(i));
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            nodata_imageview.setVisibility(View.VISIBLE);
                            history_recyclerview.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        Toast.makeText(appActivity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // For err_code 2399 the stored user data is deleted, finishAffinity closes
                        // this activity and those below it in the task, and LoginActivity is
                        // started.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent login_intent = new Intent(appActivity, LoginActivity.class);
                            appActivity.finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(login_intent);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body leaves the lists and views as they were, with the progress
                    // bar already hidden.
                    e.printStackTrace();
                }
            } else {
                // The status picks the text, for example 500 gives the server-error text followed
                // by "(error code : 500)", 404 the page-not-found text, and any other code,
                // including 0, the no-connection text.
                error_message = "";
                if (response_code == 500)
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else if (response_code == 404)
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                builder = new AlertDialog.Builder(appActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (history_progressbar != null)
                                    history_progressbar.setVisibility(View.VISIBLE);

                                // Retrying reuses the current load id and counter; only the
                                // profile request is repeated.
                                get_member_profile_task = new getMemberProfileAsyncTask();
                                get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                // The dialog is skipped when the activity is already finishing.
                if( !appActivity.isFinishing() )
                    builder.show();
            }
        }
    }

    /**
     * Each field holds only the latest task of its kind; earlier detail tasks are not referenced
     * after a newer one is assigned.
     */
    getMemberProfileAsyncTask get_member_profile_task;
    getMerchantDetailAsyncTask get_merchant_detail_task;

    /**
     * Runs GetMerchantDetail for one merchant and writes its picture and branch count into the
     * shared lists at index_position.
     */
    class getMerchantDetailAsyncTask extends AsyncTask<String, Void, String> {

        String url_api_server;
        String auth_id;
        String action;
        Response response;
        int response_code;
        String response_string;
        OkHttpClient client;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        JSONObject response_json;
        String[] pinner;

        Integer index_position;
        String merchant_id;
        String error_message;
        /**
         * Captured once, when the task object is created, so it marks which load the task belongs
         * to.
         */
        int load_id = current_load_id;

        public getMerchantDetailAsyncTask(Integer index_position, String merchant_id) {
            this.merchant_id = merchant_id;
            this.index_position = index_position;
        }

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "GetMerchantDetail";

            if (ConfigApp.secure_connection)
                url_api_server = "https://";
            else
                url_api_server = "http://";

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            // The detail request sends the session, the language and this task's merchant id.
            FormBody form_body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("merchant_id", merchant_id)
                    .build();

            Request request =  new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (!ConfigApp.production_environment) Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // A response from an earlier load is dropped, so it cannot write into lists that a
            // newer load has replaced or bump the newer load's counter.
            if (load_id != current_load_id) return;
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if(response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        // The picture is replaced only when image_url is present and not empty;
                        // otherwise the placeholder stays.
                        if (!data.isNull("image_url")) {
                            if (!data.getString("image_url").equalsIgnoreCase(""))
                                list_merchant_picture.set(index_position, data.getString("image_url"));
                        }
                        // The location count is the number of branch entries, for example three
                        // entries give "3".
                        list_total_location.set(index_position, String.valueOf(data.getJSONArray("merchant_branch").length()));
                        // Only successful detail responses count toward the poll's target.
                        ctr_download_data_merchant++;
                    }
                    else
                    {
                        // On an API error the counter is not incremented, so the poll keeps
                        // re-posting until onStop removes it.
                        Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Built the same way as in the profile task, keyed on this response's status code.
                error_message = "";
                if (response_code == 500)
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else if (response_code == 404)
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                builder = new AlertDialog.Builder(appActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries only for the current load; the new task picks up the
                                // same load id, index and merchant id.
                                if (load_id != current_load_id) return;
                                get_merchant_detail_task = new getMerchantDetailAsyncTask(index_position, merchant_id);
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling stops the poll only when this dialog belongs to the
                                // current load, so a stale dialog cannot halt a newer load's poll.
                                if (load_id == current_load_id)
                                    check_data_merchant_handler.removeCallbacks(check_data_merchant_runnable);
                                dialog.cancel();
                            }
                        });

                // As in the profile task, the dialog is skipped when the activity is finishing.
                if( !appActivity.isFinishing() )
                    builder.show();
            }
        }
    }
}
