/*
 * Loads the signed-in member's gift-redeem history with redeem_status "approved" from the app's
 * API server, one page at a time. It shows the results in a RecyclerView with pull-to-refresh and
 * load-more on scroll. loadDeal runs once the fragment is both started and visible to the user. It
 * resets the paging state and starts a getListDealAsyncTask, which POSTs the request off the main
 * thread. Its onPostExecute appends the parsed rows to the shared lists and, on page 1, installs
 * the adapter and scroll listener. The page number, the limit range, the loading flag and the
 * running task are fields shared by all these paths.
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

public class HistoryRedeemUsedFragment extends Fragment {
    /**
     * Guards against starting a second fetch while one is in flight. It is set when a task starts
     * and cleared in onPostExecute, but only when the fragment is visible then.
     */
    Boolean loading = false;
    int lastVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Number of rows left below the last visible one at which the next page is requested.
     */
    int visibleThreshold = 5;
    Helper helper;
    DataBaseHelper db_helper;
    Context appContext;
    Activity appActivity;
    ImageView nodata_imageview;
    AlertDialog.Builder builder;
    ProgressBar main_progressbar;
    Boolean scroll_bottom;
    SharedPreferences sharedPreferences;
    Boolean isStarted = false;
    Boolean isVisible = false;
    LinearLayoutManager deal_recyclerview_linearlayoutmanager;
    SwipeRefreshLayout listdeal_swiprefreshlayout;
    ListHistoryRedeemGiftRecyclerViewAdapter list_deal_adapter;
    RecyclerView listdeal_recyclerview;
    /**
     * page starts at 1. limit_start and limit_end are derived from page and amount_show_item by
     * getLimitStartEnd and sent with every request.
     */
    Integer page, amount_show_item, limit_start, limit_end, filter_checked_index;
    String session_id, redeem_status;
    String[] userdata, list_deal_status;
    ArrayList<JSONObject> list_deal_json_response;
    ArrayList<String> list_code_transaction;
    Boolean more_item_available;

    getListDealAsyncTask get_list_deal_task;

    public HistoryRedeemUsedFragment() { }

    /**
     * Optional host-supplied indicator. Every use checks it for null, so the fragment works
     * without it.
     */
    public void setProgressBar(ProgressBar progressbar) { main_progressbar = progressbar; }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A load starts only when both flags are true, whichever of this callback or onStart
        // arrives last.
        isVisible = isVisibleToUser;
        if (isStarted && isVisible) {
            // Cleared first because onPostExecute skips resetting loading while the fragment is
            // invisible. Without this, a response that arrived while hidden would leave loading
            // true, and loadDeal would never fetch again.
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

        appActivity = getActivity();
        // Application context is kept for Toasts. The activity itself is used for dialogs, helpers
        // and preferences.
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();

        isStarted = true;
        if (isStarted && isVisible) {
            loadDeal();
        }
    }

    @Override
    public void onDestroyView() { super.onDestroyView(); isStarted = false; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) on an AsyncTask prevents onPostExecute from running, so no result touches
        // views after destruction.
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_deal_mydeal_used_unsued, container, false);

        nodata_imageview = (ImageView) v.findViewById(R.id.nodata_imageview);
        listdeal_recyclerview = (RecyclerView) v.findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout) v.findViewById(R.id.listdeal_swiprefreshlayout);

        return v;
    }

    /**
     * Resets every paging field and both result lists, then starts page 1 unless a fetch is
     * already running. It runs on every onStart or visibility change, so returning to the tab
     * always reloads from the top.
     */
    void loadDeal() {
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        page = 1;
        amount_show_item = 10;
        more_item_available = true;
        filter_checked_index = 0;
        redeem_status = "approved";
        list_deal_json_response = new ArrayList<>();
        list_code_transaction = new ArrayList<>();
        list_deal_status = new String[3];
        // Detaches the previous adapter so old rows disappear until page 1 builds a new one.
        listdeal_recyclerview.setAdapter(null);
        list_deal_adapter = null;

        // Mode 0 is MODE_PRIVATE. The value "1" is written under set_index_redeem on every load.
        sharedPreferences = appActivity.getSharedPreferences("history_redeem_view_index", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("set_index_redeem", "1");
        editor.apply();

        listdeal_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1 with fresh lists, so the new result does not append
                // to the old rows.
                page = 1;
                list_deal_json_response = new ArrayList<>();
                list_code_transaction = new ArrayList<>();
                getLimitStartEnd();

                listdeal_swiprefreshlayout.setRefreshing(true);
                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.VISIBLE);
                }
                // Cancelling the old task keeps its onPostExecute from adding rows to the lists
                // created just above.
                if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                loading = true;
                get_list_deal_task = new getListDealAsyncTask();
                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        // If a fetch is still in flight, no new one starts. That task's result is then added to
        // the lists created above, because onPostExecute reads the fields at completion time.
        if(!loading) {
            getLimitStartEnd();
            listdeal_swiprefreshlayout.setRefreshing(true);
            // The progress bar is supplied from outside through setProgressBar and may not be set
            // yet. Other paths use the same check.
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
     * Computes an inclusive row range for the current page. With amount_show_item 10, page 1 gives
     * 0..9 and page 3 gives 20..29. page must be at least 1, or limit_start goes negative.
     */
    void getLimitStartEnd() {
        limit_start = (page - 1) * amount_show_item;
        limit_end = (limit_start + amount_show_item) - 1;
    }

    class getListDealAsyncTask extends AsyncTask<String, Void, String> {
        String action, auth_id, url_api_server, response_string, error_message;
        OkHttpClient client;
        FormBody.Builder form_builder;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        Response response;
        int response_code;
        JSONObject response_json;

        /**
         * Builds the endpoint URL from ConfigApp: the scheme, the production or development host,
         * and the action name. It POSTs the session, language, member id, limit range and status
         * as form fields. The return value is unused; the result reaches onPostExecute through
         * response_code and response_string.
         */
        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetRedeemGift";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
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

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // The first element of the stored user data is sent as member_id.
            form_builder.add("member_id", userdata[0]);
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("redeem_status", redeem_status);
            FormBody request_body = form_builder.build();

            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // string() reads the whole body and closes it. It must run here, off the main
                // thread.
                response_string = response.body().string();
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                // On an IOException, response_code keeps its default 0 for this fresh task
                // instance. onPostExecute then takes the non-200 branch and shows the last message
                // with error code 0.
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Results that arrive while the fragment is not visible are dropped without updating
            // any view or the loading flag.
            if(isVisible) {
                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.GONE);
                }
                listdeal_swiprefreshlayout.setRefreshing(false);
                loading = false;

                if (response_code == 200) {
                    try {
                        // A successful body has err_code "0" and a data array of objects, each
                        // holding a transaction with a code and a deals array.
                        response_json = new JSONObject(response_string);
                        if (response_json.getString("err_code").equals("0")) {
                            JSONArray data_response = response_json.getJSONArray("data");

                            // The lists are flattened differently: one code is added per
                            // transaction, but every deal is added separately. For example, two
                            // transactions with 3 and 1 deals add 2 codes and 4 deals.
                            for (int i=0; i<data_response.length(); i++) {
                                JSONObject json_data = data_response.getJSONObject(i);
                                JSONObject json_data_tr = json_data.getJSONObject("transaction");
                                list_code_transaction.add(json_data_tr.getString("code"));
                                JSONArray json_data_dl = json_data_tr.getJSONArray("deals");
                                for (int j=0; j<json_data_dl.length(); j++) {
                                    JSONObject json_dl = json_data_dl.getJSONObject(j);
                                    list_deal_json_response.add(json_dl);
                                }
                            }

                            if (data_response.length() > 0) {
                                // Only page 1 creates the adapter, sets the layout manager and
                                // hooks the scroll listener. Later pages append to the same list
                                // objects passed in here and only notify.
                                if(page == 1) {
                                    list_deal_adapter = new ListHistoryRedeemGiftRecyclerViewAdapter(appActivity, list_code_transaction, list_deal_json_response);
                                    listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);
                                    listdeal_recyclerview.setAdapter(list_deal_adapter);
                                    list_deal_adapter.notifyDataSetChanged();

                                    // The listener is added only when page 1 is loaded into a new
                                    // adapter. Every refresh or reload that returns data replaces
                                    // the one added before.
                                    listdeal_recyclerview.clearOnScrollListeners();
                                    listdeal_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);

                                            visibleItemCount = listdeal_recyclerview.getChildCount();
                                            totalItemCount = deal_recyclerview_linearlayoutmanager.getItemCount();
                                            lastVisibleItem = deal_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();

                                            // The next page is requested when scrolling down and
                                            // the last visible position comes within
                                            // visibleThreshold of the end. With 10 rows, this
                                            // happens once position 5 is visible (10 <= 5 + 5).
                                            if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold) && dy > 0) {
                                                scroll_bottom = true;

                                                if (scroll_bottom && more_item_available) {
                                                    // page is advanced before getLimitStartEnd, so the
                                                    // request covers the next range. For example, page 2
                                                    // requests 10..19.
                                                    page++;

                                                    getLimitStartEnd();
                                                    if (main_progressbar != null) {
                                                        main_progressbar.setVisibility(View.VISIBLE);
                                                    }
                                                    listdeal_swiprefreshlayout.setRefreshing(true);
                                                    get_list_deal_task = new getListDealAsyncTask();
                                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                    // Set right after starting the task so further
                                                    // scroll events do not queue duplicate requests for
                                                    // the same page.
                                                    loading = true;
                                                }
                                            } else {
                                                scroll_bottom = false;
                                            }
                                        }
                                    });
                                } else {
                                    if (list_deal_adapter != null) {
                                        list_deal_adapter.notifyDataSetChanged();
                                    }
                                }

                                more_item_available = true;
                            } else {
                                // An empty page stops load-more until a later page-1 load returns
                                // rows and sets this back to true.
                                more_item_available = false;
                            }
                        } else {
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                            // For this error code, the code clears stored user data and replaces
                            // the whole task with LoginActivity. finishAffinity closes every
                            // activity of the task before the login screen starts.
                            if(response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                helper.forceDeleteUserData();
                                Intent intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                startActivity(intent);
                            }
                        }

                        // The empty view also covers error responses and empty pages. It tracks
                        // whether any deal has been collected so far.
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
                    error_message = "";

                    // Picks one of three messages by HTTP status (500, 404, anything else) and
                    // appends the numeric code.
                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                    }

                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (main_progressbar != null) {
                                        main_progressbar.setVisibility(View.VISIBLE);
                                    }
                                    listdeal_swiprefreshlayout.setRefreshing(false);
                                    // Retry reuses the current page and limit range, so the failed
                                    // request is repeated as it was.
                                    get_list_deal_task = new getListDealAsyncTask();
                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    loading = true;
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Going back one page after a failed load-more means the next
                                    // scroll's page++ requests the same page again. For example, a
                                    // failed page 3 returns to 2, and the next scroll asks for 3
                                    // again.
                                    if (page > 1) {
                                        page--;
                                    }
                                    dialog.cancel();
                                }
                            });
                    // Showing a dialog on a finishing activity would fail, so the dialog is
                    // skipped in that case.
                    if (!appActivity.isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
    }

}
