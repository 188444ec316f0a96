/*
 * Fetches deals matching a keyword from the API server, 10 per page, and shows them in a
 * pull-to-refresh list. loadDeal resets the paging state and starts a getListDealAsyncTask, which
 * POSTs the session, member, language, row range and keyword on a background thread. On the main
 * thread the task appends the returned deals to list_deal_json_response, which the adapter reads
 * directly. After a successful first page, a scroll listener starts the next page whenever the
 * user nears the end. page, limit_start and limit_end are fields shared between the fragment, the
 * task and the listeners, so each request sends whatever range was computed most recently.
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
import com.dorlavik.dorlavik.deal.MerchantRecyclerViewAdapter;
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

public class DealSearchFragment extends Fragment {
    Context appContext;
    Activity appActivity;
    String keyword;;
    LinearLayoutManager deal_recyclerview_linearlayoutmanager;
    RecyclerView listdeal_recyclerview;
    SwipeRefreshLayout listdeal_swiprefreshlayout;
    MerchantRecyclerViewAdapter list_deal_adapter;
    /**
     * page is 1-based. amount_show_item is the page size. limit_start and limit_end are the
     * inclusive row offsets that getLimitStartEnd derives from them.
     */
    Integer page, amount_show_item, limit_start, limit_end;
    /**
     * The adapter is built over this same list object, so appending to it and then notifying the
     * adapter is how later pages reach the screen.
     */
    ArrayList<JSONObject> list_deal_json_response;
    /**
     * loading blocks the scroll listener while a request it depends on is pending.
     * is_more_item_available records whether the last successful reply reported a non-zero count.
     */
    Boolean loading = false, is_more_item_available, scroll_bottom;
    int visibleItemCount, totalItemCount, previousTotal = 0, lastVisibleItem;
    /**
     * The number of rows from the end at which the scroll listener asks for the next page.
     */
    int visibleThreshold = 5;
    Helper helper;
    DataBaseHelper db_helper;
    ImageView nodata_imageview;
    AlertDialog.Builder builder;
    getListDealAsyncTask get_list_deal_task;
    ProgressBar search_progressbar;

    String session_id, member_id;
    String[] userdata;

    /**
     * Both flags must be true for setUserVisibleHint to reload. isVisible also gates whether a
     * finished task touches the UI at all.
     */
    Boolean isStarted = false, isVisible = false;

    public DealSearchFragment() { }

    /**
     * This may never be called. Every use checks search_progressbar for null first.
     */
    public void setProgressBar(ProgressBar progressbar) {
        search_progressbar = progressbar;
    }

    /**
     * The keyword is sent unchanged as the keyword form field on every request, including later
     * pages.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // A reload happens here only once the fragment has started. Before onStart, onResume's own
        // loadDeal call covers the first load.
        isVisible = visible;
        if (isStarted && isVisible) { loadDeal(); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context is used for the Toast and for the login Intent. The activity is
        // used for the adapter, the helpers and the dialog.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();

        isStarted = true;
        if (isStarted && isVisible) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This stops a pending request so that its result is not delivered after the fragment is
        // destroyed.
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_search_deal, container, false);

        //region Инициализация
        nodata_imageview = (ImageView)view.findViewById(R.id.nodata_imageview);
        listdeal_recyclerview = (RecyclerView)view.findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout)view.findViewById(R.id.listdeal_swiprefreshlayout);
        // This gives onPostExecute a non-null list even before loadDeal has run.
        list_deal_json_response = new ArrayList();
        //endregion

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume restarts from page 1 and discards the rows already loaded.
        loadDeal();
    }

    public void loadDeal() {
        //region Сохранение в перемененные из класса Helper для получение сессии
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);

        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        // The member id is taken as the first element of the user data array and is sent with
        // every page.
        member_id = userdata[0];
        //endregion

        scroll_bottom = false;
        page = 1;
        amount_show_item = 10;

        //region Сброс данных RecyclerView
        list_deal_json_response = new ArrayList();
        list_deal_adapter = null;
        listdeal_recyclerview.setAdapter(null);
        //endregion

        listdeal_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                list_deal_json_response = new ArrayList();

                getLimitStartEnd(); //Получение start и end

                listdeal_swiprefreshlayout.setRefreshing(true);
                if (search_progressbar != null)
                    search_progressbar.setVisibility(View.VISIBLE);

                // The previous request is cancelled before page is reset so that a late reply
                // cannot append rows to the new list.
                if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                loading = true;
                get_list_deal_task = new getListDealAsyncTask();

                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        // With page 1 and a page size of 10, this gives limit_start 0 and limit_end 9.
        getLimitStartEnd();     //Получение start и end

        listdeal_swiprefreshlayout.setRefreshing(true);

        if (search_progressbar != null)
            search_progressbar.setVisibility(View.VISIBLE);

        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
        get_list_deal_task = new getListDealAsyncTask();

        get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class getListDealAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        FormBody.Builder form_builder;

        String url_api_server = "",
                auth_id = "",
                action = "GetDeals",
                error_message;
        String[] pinner;

        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        int response_code;

        Response response;
        String response_string;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... strings) {
            // The scheme comes from ConfigApp.secure_connection. The host part is added from the
            // production or development setting below.
            if (ConfigApp.secure_connection) url_api_server = "https://";
            else url_api_server = "http://";

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment == true) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            // The final URL is the scheme, then the configured server string, then the action name
            // "GetDeals".
            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", member_id);
            // These values are read from the fragment's fields when the task runs, not when it was
            // created.
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));
            form_builder.add("keyword", keyword);

            FormBody form_body = form_builder.build();

            Request API_request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // If execute throws an IOException, response_code keeps its default of 0.
            // onPostExecute then takes the non-200 branch and shows the fallback message.
            try {
                response = client.newCall(API_request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw response body is logged only outside the production environment.
                if (ConfigApp.production_environment == false)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned string is not used. onPostExecute works from the fields set above.
            return "Executed";
        }

        /**
         * This runs on the main thread, so the shared fields and views it changes are not touched
         * concurrently by the listeners.
         */
        protected void onPostExecute(String result) {
            // Results that arrive while the fragment is hidden are dropped without updating the
            // list, spinner or errors.
            if (isVisible) {
                if (search_progressbar != null)
                    search_progressbar.setVisibility(View.GONE);
                listdeal_swiprefreshlayout.setRefreshing(false);
                if (response_code == 200) {
                    loading = false;
                    try {
                        response_json = new JSONObject(response_string);
                        // An err_code of "0" means success. Any other value shows err_message from
                        // the reply as a Toast.
                        if (response_json.getString("err_code").equals("0")) {
                            JSONObject data = response_json.getJSONObject("data");
                            JSONArray deals_array = data.getJSONArray("deals");

                            // count is compared as a string. A "0" reply adds nothing and marks
                            // that no more items are available.
                            if (!data.getString("count").equalsIgnoreCase("0")) {
                                for (int i = 0; i < deals_array.length(); i++) {
                                    list_deal_json_response.add(deals_array.getJSONObject(i));
                                }

                                // Only page 1 creates the adapter and the scroll listener. Later
                                // pages reuse both and just report the inserted range.
                                if (page == 1) {
                                    list_deal_adapter = new MerchantRecyclerViewAdapter(appActivity, list_deal_json_response);

                                    listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);
                                    listdeal_recyclerview.setAdapter(list_deal_adapter);

                                    // This removes any earlier listener so that repeated reloads
                                    // do not stack listeners that each start their own requests.
                                    listdeal_recyclerview.clearOnScrollListeners();
                                    listdeal_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);
                                            visibleItemCount = listdeal_recyclerview.getChildCount();
                                            totalItemCount = deal_recyclerview_linearlayoutmanager.getItemCount();
                                            lastVisibleItem = deal_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();

                                            // For example, with 20 rows loaded and row 16 the last
                                            // one visible, 20 <= 16 + 5 holds, so a downward
                                            // scroll (dy > 0) asks for page 3.
                                            if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold) && dy > 0) {
                                                scroll_bottom = true;

                                                if (scroll_bottom && is_more_item_available) {
                                                    page++;
                                                    getLimitStartEnd();

                                                    if (search_progressbar != null)
                                                        search_progressbar.setVisibility(View.VISIBLE);
                                                    listdeal_swiprefreshlayout.setRefreshing(true);

                                                    // A new task is created for each page because an
                                                    // AsyncTask instance can be executed only once.
                                                    get_list_deal_task = new getListDealAsyncTask();

                                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                    // Setting loading after execute is still in time,
                                                    // because this listener and onPostExecute both run
                                                    // on the main thread.
                                                    loading = true;
                                                }
                                            } else {
                                                scroll_bottom = false;
                                            }
                                        }
                                    });
                                } else {
                                    // Notifies the range of appended rows, starting at limit_start,
                                    // the position where the newly appended page begins.
                                    if (list_deal_adapter != null)
                                        list_deal_adapter.notifyItemRangeInserted(limit_start, deals_array.length());
                                }

                                // This is set only after rows were received, so the listener keeps
                                // requesting pages until a reply reports a count of "0".
                                is_more_item_available = true;
                            } else {
                                is_more_item_available = false;
                            }
                        } else {
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            // err_code "2399" sends the user to LoginActivity, closes this
                            // activity's task stack and force-deletes the stored user data.
                            if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                startActivity(new Intent(appContext, LoginActivity.class));
                                appActivity.finishAffinity();

                                helper.forceDeleteUserData();
                            }
                        }

                        // The empty-state image replaces the list whenever no rows have
                        // accumulated, including after a failed first page.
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
                    // A 500, a 404 and any other code each get their own localized message, with
                    // the numeric code appended.
                    error_message = "";
                    if (response_code == 500) error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". " + "(" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    else if (response_code == 404) error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". " + "(" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    else error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". " + "(" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                    // The dialog is not cancelable, so the user must choose either retry or
                    // cancel.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (search_progressbar != null)
                                        search_progressbar.setVisibility(View.VISIBLE);
                                    listdeal_swiprefreshlayout.setRefreshing(false);

                                    // A retry keeps the current page and limit fields, so the same
                                    // row range is requested again.
                                    get_list_deal_task = new getListDealAsyncTask();

                                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    // The dialog is not shown if the activity is already finishing, for example
                    // after the login redirect.
                    if (!appActivity.isFinishing()) builder.show();
                }
            }
        }
    }

    //region Генерация лимита показываемых списков Deal
    void getLimitStartEnd() {
        // page 3 with size 10 gives limit_start (3 - 1) * 10 = 20 and limit_end 20 + 10 - 1 = 29,
        // an inclusive range of 10 rows.
        limit_start = ((page - 1) * amount_show_item);
        limit_end = limit_start + amount_show_item - 1;
    }
    //endregion
}
