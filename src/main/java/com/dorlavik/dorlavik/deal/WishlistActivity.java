/*
 * Loads the signed-in member's wishlist from a server endpoint and shows it as a vertical list,
 * with an image shown instead when the list is empty. onResume, the swipe-refresh gesture and the
 * search key all start a load the same way: compute the row window, show the spinner, cancel any
 * running fetch and start a new background task. The task posts the session, language and member
 * id as a form and keeps the HTTP code and body in its own fields. Back on the UI thread, it
 * appends the returned objects to the activity's shared list and builds the adapter on page 1. It
 * logs the user out on one server error code, and offers a retry dialog on HTTP failures.
 */
package com.dorlavik.dorlavik.deal;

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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishlistActivity extends MSAppCompatActivity {

    Toolbar main_toolbar;
    TextView titleToolbar;
    RecyclerView listdeal_recyclerview;
    LinearLayoutManager deal_recyclerview_linearlayoutmanager;
    SwipeRefreshLayout listdeal_swiprefreshlayout;
    Bundle extras;
    String[] userdata;
    String session_id,member_id;
    String keyword,deal_category_id;
    Helper helper;
    ProgressBar listdeal_progressbar;
    ImageView nodata_imageview;
    /**
     * Page number, starting at 1, and rows per page; getLimitStartEnd turns these into limit_start
     * and limit_end.
     */
    Integer page;
    Integer amount_show_item;

    /**
     * The single fetch in flight; every load path cancels it before replacing it, so a stale task
     * cannot reach onPostExecute and append its rows to the freshly reset list.
     */
    getListDealAsyncTask get_list_deal_task;
    /**
     * Rows shared between the activity and the task; each load replaces it with a new empty list,
     * and on page 1 the adapter is built over this same list object.
     */
    ArrayList<JSONObject> list_deal_json_response;
    WishlistRecyclerViewAdapter list_deal_adapter;
    /**
     * Set true when a successful response carries at least one row and false when its data array
     * is empty; it is left unchanged on errors.
     */
    Boolean more_item_available;
    AlertDialog.Builder builder;

    Boolean loading = false;
    Boolean scroll_bottom;
    int visibleItemCount, lastVisibleItem, totalItemCount;
    int visibleThreshold = 5;

    /**
     * Zero-based inclusive row window for the current page, e.g. page 1 with 10 rows gives 0..9
     * and page 2 gives 10..19.
     */
    Integer limit_start,limit_end;
    LinearLayout layout_search_bar;
    EditText search_edittext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listdeal);
        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        main_toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        nodata_imageview = (ImageView)findViewById(R.id.nodata_imageview);
        listdeal_progressbar = (ProgressBar)findViewById(R.id.listdeal_progressbar);
        listdeal_recyclerview = (RecyclerView)findViewById(R.id.listdeal_recyclerview);
        listdeal_swiprefreshlayout = (SwipeRefreshLayout)findViewById(R.id.listdeal_swiprefreshlayout);
        search_edittext = (EditText)findViewById(R.id.search_edittext);
        layout_search_bar = (LinearLayout) findViewById(R.id.layout_search_bar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        layout_search_bar.setVisibility(View.GONE);
        titleToolbar.setText("Wishlist");
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        search_edittext.setHint(Language.getLanguage(getString(R.string.Kata_pencarian)));

        // Paging starts at page 1 with 10 rows per page, and with no keyword.
        page = 1; amount_show_item = 10; keyword = "";
        list_deal_json_response = new ArrayList<>();
        extras = getIntent().getExtras();
        deal_category_id = "";
        // The first element of the stored user data is sent to the server as member_id, so the
        // stored array must not be empty.
        member_id = userdata[0];

        listdeal_swiprefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts from page 1 with an empty list, so rows already shown
                // are not appended a second time.
                keyword = search_edittext.getText().toString();
                page = 1; list_deal_json_response = new ArrayList<>();
                getLimitStartEnd();
                listdeal_swiprefreshlayout.setRefreshing(true);
                listdeal_progressbar.setVisibility(View.VISIBLE);
                if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                get_list_deal_task = new getListDealAsyncTask();
                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            }
        });

        search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a load; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = search_edittext.getText().toString();
                    page = 1; list_deal_json_response = new ArrayList<>();
                    getLimitStartEnd();
                    listdeal_swiprefreshlayout.setRefreshing(true);
                    listdeal_progressbar.setVisibility(View.VISIBLE);
                    if (get_list_deal_task != null) get_list_deal_task.cancel(true);
                    get_list_deal_task = new getListDealAsyncTask();
                    get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Example: page 3 with 10 rows gives limit_start = 20 and limit_end = 29; page must be at
     * least 1, or the start goes negative.
     */
    void getLimitStartEnd() {
        limit_start = (page - 1) * amount_show_item;
        limit_end = limit_start + amount_show_item - 1;
    }

    /**
     * Runs after onCreate and on every return to the foreground, so the wishlist is fetched again
     * each time the screen becomes visible.
     */
    public void onResume() {
        super.onResume();
        getLimitStartEnd();
        list_deal_json_response = new ArrayList<>();
        // A new layout manager is made on each resume but is attached only in onPostExecute, and
        // only when page-1 rows arrive.
        deal_recyclerview_linearlayoutmanager = new LinearLayoutManager(this);
        deal_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
        list_deal_adapter = null;
        // Detaching the adapter empties the visible list until the new response is drawn.
        listdeal_recyclerview.setAdapter(null);
        listdeal_swiprefreshlayout.setRefreshing(true);
        listdeal_progressbar.setVisibility(View.VISIBLE);
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
        get_list_deal_task = new getListDealAsyncTask();
        get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Background fetch of the wishlist; doInBackground only stores the HTTP code and body in
     * fields, and onPostExecute interprets them on the UI thread.
     */
    class getListDealAsyncTask extends AsyncTask<String, Void, String> {
        String[] pinner;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        String url_api_server;
        JSONObject response_json;
        String response_string;
        int response_code;
        String action;
        String auth_id;
        String error_message;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "GetWishlist";
            // The scheme is chosen by secure_connection and the host base by
            // production_environment. The action name is appended last, so the base URL must end
            // where the action should begin.
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }
            if(ConfigApp.secure_connection) {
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
            // Form fields the endpoint receives; session_id and member_id come from the stored
            // login data read in onCreate.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", member_id);

            FormBody body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            // The call blocks, which is acceptable only because this runs off the UI thread. On
            // IOException, response_code stays 0 and response_string stays null, so onPostExecute
            // takes the error-dialog branch.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // string() reads the whole body into memory and closes it.
                response_string = response.body().string();
                // Raw responses are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned text is ignored; onPostExecute reads the task's fields instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            listdeal_progressbar.setVisibility(View.GONE);
            listdeal_swiprefreshlayout.setRefreshing(false);
            // Only HTTP 200 is parsed as JSON; every other code, including 0 from a failed
            // connection, goes to the dialog below.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    // An err_code of "0" marks success; any other value is treated as a
                    // server-side error carrying err_message.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONArray result_data = response_json.getJSONArray("data");
                        if (result_data.length() > 0) {
                            for (int i = 0; i < result_data.length(); i++) {
                                list_deal_json_response.add(result_data.getJSONObject(i));
                            }
                            // On page 1, the adapter is created over the shared list and attached
                            // together with the layout manager. On later pages, the existing
                            // adapter is only told that an item appeared at the window's first
                            // index.
                            if (page == 1) {
                                list_deal_adapter = new WishlistRecyclerViewAdapter(WishlistActivity.this, list_deal_json_response);
                                listdeal_recyclerview.setLayoutManager(deal_recyclerview_linearlayoutmanager);
                                listdeal_recyclerview.setAdapter(list_deal_adapter);
                                list_deal_adapter.notifyDataSetChanged();
                            }
                            else if (list_deal_adapter!=null) {
                                list_deal_adapter.notifyItemInserted(limit_start);
                            }
                            more_item_available = true;
                        }
                        else {
                            more_item_available = false;
                        }
                    }
                    else {
                        // A non-zero err_code shows the server's message. Code "2399" also clears
                        // the stored user data and starts the login screen, and finishAffinity
                        // closes this activity and those below it in the same task.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }

                    // The empty-state check runs after both success and server errors, so a failed
                    // first load shows the no-data image.
                    if (list_deal_json_response.size()==0) {
                        nodata_imageview.setVisibility(View.VISIBLE);
                        listdeal_recyclerview.setVisibility(View.GONE);
                    }
                    else {
                        nodata_imageview.setVisibility(View.GONE);
                        listdeal_recyclerview.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                error_message = "";
                // 500 and 404 get their own messages, and any other code falls to the
                // no-connection text. For example, a network failure gives code 0 and a message
                // ending in "(… : 0)".
                if (response_code==500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
                }
                else if (response_code==404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
                }
                else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
                }
                builder = new AlertDialog.Builder(WishlistActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            // Retry starts a new task with the same page and list; the failed
                            // attempt appended nothing, so no rows are duplicated.
                            public void onClick(DialogInterface dialog, int which) {
                                listdeal_progressbar.setVisibility(View.VISIBLE);
                                listdeal_swiprefreshlayout.setRefreshing(false);
                                get_list_deal_task = new getListDealAsyncTask();
                                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling just closes the dialog and leaves the list as it was.
                                dialog.cancel();
                            }
                        });
                // A dialog cannot be shown for an activity that is finishing, because its window
                // is going away.
                if (!WishlistActivity.this.isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
