/*
 * Drives a paged list: loadFirstPage resets page to 1 and installs an empty
 * GiftRecyclerViewAdapter, getLimitStartEnd turns page into a row range, and startLoad runs
 * getListGiftAsyncTask, whose onPostExecute appends the rows and clears the loading flag. The
 * loading and more_item_available fields, shared by the scroll listener and the task, stop
 * scrolling from starting a second request while one runs and stop paging after an empty page. A
 * failed HTTP call shows a retry dialog, and err_code 2399 signs the member out.
 */
package com.dorlavik.dorlavik.point;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gift catalogue: gifts from GetGift in pages of amount_show_item rows, reloaded on resume or
 * swipe, with the next page fetched when the user scrolls near the end. Rows open GiftDetailActivity.
 */
public class ListGiftActivity extends MSAppCompatActivity {

    /**
     * Supplies the session id, the language sent with each request and the sign-out cleanup.
     */
    Helper helper;
    String session_id;
    /**
     * page is 1-based; limit_start and limit_end are the inclusive zero-based row bounds sent to
     * the server, derived from page and the page size amount_show_item.
     */
    Integer page, amount_show_item = 10, limit_start, limit_end;
    /**
     * loading is true from startLoad until onPostExecute; more_item_available stays false until a
     * successful reply, so no scroll paging happens before the first page arrives.
     */
    Boolean more_item_available = false, loading = false;
    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    int visibleThreshold = 5;

    Toolbar main_toolbar;
    TextView titleToolbar;
    ImageView nodata_imageview;
    SwipeRefreshLayout listdeal_swiprefreshlayout;
    ProgressBar listdeal_progressbar;
    RecyclerView listdeal_recyclerview;
    LinearLayoutManager linearlayoutmanager;
    GiftRecyclerViewAdapter gift_adapter;

    /**
     * The most recent task, kept so loadFirstPage can cancel it.
     */
    getListGiftAsyncTask get_list_gift_task;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listdeal);

        helper = new Helper(getApplicationContext());
        // Read once here; every request of this screen sends this value.
        session_id = helper.getSessionId();

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        nodata_imageview = (ImageView) findViewById(R.id.nodata_imageview);
        listdeal_progressbar = (ProgressBar) findViewById(R.id.listdeal_progressbar);
        listdeal_recyclerview = (RecyclerView) findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout) findViewById(R.id.listdeal_swiprefreshlayout);
        // The gift list has no search.
        ((LinearLayout) findViewById(R.id.layout_search_bar)).setVisibility(View.GONE);

        titleToolbar.setText(Language.getLanguage(getString(R.string.Gift_Redeem)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        linearlayoutmanager = new LinearLayoutManager(this);
        // Kept in a field so the scroll listener can read the item count and the last visible
        // position.
        listdeal_recyclerview.setLayoutManager(linearlayoutmanager);

        listdeal_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe discards the loaded pages and starts again from page 1.
                loadFirstPage();
            }
        });

        listdeal_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Downward scroll, no request running, last visible row within visibleThreshold
                // of the end: ask for the next page.
                if (!loading && more_item_available && dy > 0
                        && linearlayoutmanager.getItemCount() <= linearlayoutmanager.findLastVisibleItemPosition() + visibleThreshold) {
                    // Example: with 10 rows loaded and row 5 the last visible, 10 <= 5 + 5 holds,
                    // so page becomes 2 and the range 10 to 19.
                    page++;
                    getLimitStartEnd();
                    startLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 1 so stock changed by a redeem shows up.
        loadFirstPage();
    }

    void loadFirstPage() {
        if (get_list_gift_task != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a late reply
            // from the old request is not appended to the new adapter.
            get_list_gift_task.cancel(true);
        }
        page = 1;
        getLimitStartEnd();
        // A new, empty adapter replaces the old one, so page 1 is not added below earlier rows.
        gift_adapter = new GiftRecyclerViewAdapter(this);
        listdeal_recyclerview.setAdapter(gift_adapter);
        startLoad();
    }

    void startLoad() {
        // Set before the task starts, so scroll events in the meantime do not start another page.
        loading = true;
        listdeal_progressbar.setVisibility(View.VISIBLE);
        listdeal_swiprefreshlayout.setRefreshing(true);
        get_list_gift_task = new getListGiftAsyncTask();
        // THREAD_POOL_EXECUTOR runs the task at once instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        get_list_gift_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Inclusive row range of the current 1-based page: page 1 gives 0 to 9. */
    void getLimitStartEnd() {
        limit_start = (page - 1) * amount_show_item;
        // Page 3 gives limit_start 20 and limit_end 29.
        limit_end = (limit_start + amount_show_item) - 1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Posts the session and paging values to GetGift and appends the returned gifts. */
    class getListGiftAsyncTask extends AsyncTask<String, Void, String> {

        int response_code;
        String response_string, error_message;
        JSONObject response_json;
        OkHttpClient client;
        String url_api_server, auth_id, action;
        FormBody.Builder form_builder;
        Response response;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "GetGift";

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
            // The form carries the session, the current language and the row range computed before
            // the task started.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("limit_start", String.valueOf(limit_start));
            form_builder.add("limit_end", String.valueOf(limit_end));

            Request request = new Request.Builder().url(url_api_server).post(form_builder.build()).build();

            try {
                // execute blocks, which is allowed here because doInBackground runs off the main
                // thread.
                response = client.newCall(request).execute();
                response_code = response.code();
                // string() reads the whole body and closes it; the fields set here are read later
                // by onPostExecute.
                response_string = response.body().string();
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException ex) {
                // On a network failure response_code stays 0, so onPostExecute takes its last
                // branch and shows the no-connection message with error code 0.
                ex.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; clearing loading here lets scrolling request the next page
            // again, whatever the outcome.
            loading = false;
            listdeal_progressbar.setVisibility(View.GONE);
            listdeal_swiprefreshlayout.setRefreshing(false);

            // Only a 200 reply is parsed; the server's own result is then told by err_code,
            // compared as text.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        // Gifts are read from data.gift; a reply without them throws JSONException
                        // before anything is appended.
                        JSONArray gifts = response_json.getJSONObject("data").getJSONArray("gift");
                        ArrayList<JSONObject> list = new ArrayList<>();
                        for (int i = 0; i < gifts.length(); i++) {
                            list.add(gifts.getJSONObject(i));
                        }
                        gift_adapter.addGiftUpdate(list);
                        // An empty page marks the end of the catalogue.
                        more_item_available = gifts.length() > 0;
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // err_code 2399 ends the session: close everything, delete the stored
                        // user data and open the login screen.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent logout = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(logout);
                        }
                    }

                    // Checked after both branches: a first page with no gifts shows the no-data
                    // image, while an empty later page keeps the rows already shown.
                    if (gift_adapter.getItemCount() == 0) {
                        nodata_imageview.setVisibility(View.VISIBLE);
                        listdeal_recyclerview.setVisibility(View.GONE);
                    } else {
                        nodata_imageview.setVisibility(View.GONE);
                        listdeal_recyclerview.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ex) {
                    // A reply that is not valid JSON or lacks a field is only logged; the progress
                    // indicators are already hidden.
                    ex.printStackTrace();
                }
            } else {
                // 500 and 404 get their own messages; every other code, including 0 from a failed
                // call, gets the no-connection message.
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Not cancelable, so the user must pick retry or cancel.
                builder = new AlertDialog.Builder(ListGiftActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Retries the same page.
                                startLoad();
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The failed page is asked for again on the next scroll.
                                page--;
                                dialog.cancel();
                            }
                        });

                // Showing a dialog for an activity that is finishing would fail, so the error is
                // dropped then.
                if (!ListGiftActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
