/*
 * Shows a paged list of news articles in a RecyclerView, fetched by POSTing a form to a configured
 * server's GetArticle action with OkHttp on a background AsyncTask. A first-page load runs from
 * onStart or setUserVisibleHint only once the fragment is both started and visible. After page one
 * arrives, onPostExecute installs a scroll listener that requests each further page. Both paths
 * share page, limit_start, limit_end and the loading flag, which stops a second request from
 * starting while one is pending. setProgressBar must be called before the first load, since
 * loadNews shows the bar without a null check.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.news.NewsAdapter;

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

public class NewsFragment extends Fragment {
    /**
     * Recreated on each first-page load; it supplies the session id, the language and
     * forceDeleteUserData.
     */
    Helper helper;
    com.dorlavik.dorlavik.news.NewsAdapter list_news_adapter;
    /**
     * Collects every article received since the last first-page load; the page-1 adapter wraps
     * this same list, so appending to it and announcing the inserted range updates the screen.
     */
    ArrayList<JSONObject> list_news_json_response;
    AlertDialog.Builder builder;
    RecyclerView listnews_recyclerview;
    Activity appActivity;
    Context appContext;
    String session_id;
    ProgressBar main_progressbar;
    getListNewsAsyncTask get_list_news_task;
    ImageView nodata_imageview;

    /**
     * loadNews sets page to 1 and amount_show_item to 20; getLimitStartEnd turns them into the
     * inclusive row range that is sent to the server.
     */
    Integer page, limit_start, limit_end, amount_show_item;
    /**
     * Set true when a request starts, and cleared in onPostExecute only while the fragment is
     * visible; while it is true, loadNews and the scroll listener start nothing.
     */
    Boolean loading = false, scrollBottom;
    /**
     * Set true after a page with a nonzero total_article and false after a zero total; the scroll
     * listener asks for another page only while it is true.
     */
    Boolean moreItemAvailable;
    /**
     * Refreshed on every scroll event; firstVisibleItem is assigned the last visible position, not
     * the first.
     */
    int visibleItemCount, totalItemCount, firstVisibleItem;
    int previousTotal = 0;

    /**
     * How many items from the end a downward scroll may reach before the next page is requested.
     */
    int visibleThreshold = 10;
    LinearLayoutManager news_recyclerview_linearlayoutmanager;
    /**
     * A first-page load needs both flags: isStarted follows onStart and onStop, and isVisible
     * follows setUserVisibleHint.
     */
    Boolean isStarted = false,
            isVisible = false;

    /**
     * The host supplies this bar; it is shown when a request starts and hidden in onPostExecute.
     */
    public void setProgressBar(ProgressBar main_progressbar)
    {
        this.main_progressbar = main_progressbar;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded so that onStart can load if visibility was reported first, and so that
        // onPostExecute skips UI work for a hidden fragment.
        isVisible = isVisibleToUser;
        if(isStarted && isVisible)
        {
            // Clearing loading here lets a fresh first-page load start each time the fragment
            // becomes visible after onStart. An earlier request that has not finished is cancelled.
            if(this.get_list_news_task != null)
                this.get_list_news_task.cancel(false);
            // A cancelled AsyncTask skips onPostExecute, so the old result cannot be appended to
            // the list that loadNews is about to replace.
            this.loading = false;
            this.loadNews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // loadNews and the task use this activity and its application context, so loading relies
        // on onAttach having run.
        this.appActivity = this.getActivity();
        this.appContext = this.appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.isStarted = true;
        // Covers the case where the visibility hint arrived before start; when the hint comes
        // after start, setUserVisibleHint does the load.
        if(this.isStarted && this.isVisible)
        {
            this.loadNews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Until the next onStart, visibility changes no longer trigger a load.
        this.isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops onPostExecute from running, so no view work happens
        // after destroy.
        if(this.get_list_news_task != null)
            this.get_list_news_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v =  inflater.inflate(R.layout.fragment_news, container, false);
        this.listnews_recyclerview = v.findViewById(R.id.listnews_recyclerview);
        this.nodata_imageview = v.findViewById(R.id.nodata_imageview);

        return v;
    }

    void loadNews()
    {
        if(this.loading)
            return;
        this.helper = new Helper(this.appContext);
        this.session_id = this.helper.getSessionId();
        this.page = 1;
        this.amount_show_item = 20;
        // A fresh list drops the old results; the adapter built for page 1 in onPostExecute wraps
        // this new list.
        this.list_news_json_response = new ArrayList<JSONObject>();
        // A new layout manager is attached only when page 1 arrives; the scroll listener reads
        // positions from this same instance.
        this.news_recyclerview_linearlayoutmanager = new LinearLayoutManager(this.appActivity);
        this.news_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

        // loadNews does nothing while a request is marked as loading. Otherwise it resets page,
        // the item list and the layout manager, starts a request and sets loading.
        if(this.loading == false)
        {
            this.getLimitStartEnd();
            this.main_progressbar.setVisibility(View.VISIBLE);
            this.get_list_news_task = new getListNewsAsyncTask();
            // THREAD_POOL_EXECUTOR runs the request in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            this.get_list_news_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        this.loading = true;
    }

    void getLimitStartEnd()
    {
        // Example: page 3 with 20 items gives limit_start (3-1)*20 = 40 and limit_end 40+20-1 =
        // 59, an inclusive range of 20 rows.
        this.limit_start = (this.page - 1) * this.amount_show_item;
        this.limit_end = this.limit_start + this.amount_show_item -1;
    }

    /**
     * Makes one POST for the current limit range and keeps its per-request state in fields; an
     * AsyncTask can run only once, so every page needs a new instance.
     */
    class getListNewsAsyncTask extends AsyncTask<String, Void, String>
    {
        OkHttpClient client;
        String url_api_server, auth_id;
        FormBody.Builder form_builder;
        Response response;
        String response_string, error_message, action;
        JSONObject response_json;
        int response_code;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String pinner[];

        @Override
        protected String doInBackground(String... strings) {
            // The URL is built from the scheme, the host configured for the environment and the
            // action name, which is appended with no separator added.
            this.url_api_server = "";
            this.auth_id = "";
            this.action = "GetArticle";


            if(ConfigApp.secure_connection)
                this.url_api_server = "https://";
            else
                this.url_api_server = "http://";

            if(ConfigApp.secure_connection)
            {
                OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
                this.client = client_builder.build();
            }
            else
                this.client = new OkHttpClient();


            if(ConfigApp.production_environment)
            {
                this.url_api_server += ConfigApp.url_api_server_production;
                this.auth_id = ConfigApp.auth_id_production;
            }
            else
            {
                this.url_api_server += ConfigApp.url_api_server_development;
                this.auth_id = ConfigApp.auth_id_development;
            }

            this.url_api_server += this.action;
            this.form_builder = new FormBody.Builder();
            // These fragment fields are read on the background thread when the task runs, so they
            // carry the values set just before execute.
            this.form_builder.add("session_id", NewsFragment.this.session_id);
            this.form_builder.add("lang", NewsFragment.this.helper.getLanguage());
            this.form_builder.add("limit_start", String.valueOf(NewsFragment.this.limit_start));
            this.form_builder.add("limit_end", String.valueOf(NewsFragment.this.limit_end));

            FormBody body = this.form_builder.build();
            Request request = new Request.Builder()
                    .url(this.url_api_server)
                    .post(body)
                    .build();

            try {
                // execute blocks this background thread until the reply arrives; the body of any
                // status code is stored, and only onPostExecute checks the code.
                this.response = this.client.newCall(request).execute();
                this.response_code = this.response.code();
                this.response_string = this.response.body().string();
                if(!ConfigApp.production_environment)
                {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // String.valueOf turns a null message into the text "null", so error_message is
                // never null after an IOException and onPostExecute still shows a toast.
                this.error_message = String.valueOf(e.getMessage());
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // While hidden, nothing is updated and loading stays true until the next visibility
            // change clears it.
            if(isVisible)
            {
                if(main_progressbar != null)
                    main_progressbar.setVisibility(View.GONE);
                NewsFragment.this.loading = false;
                // On an IOException, response_code stays 0; the error is shown and a failed later
                // page is requested again on the next scroll.
                if(response_code == 200)
                {
                    try
                    {
                        response_json = new JSONObject(response_string);
                        // An err_code of "0" means success; the articles are in data.article and
                        // the count is in data.total_article.
                        if(response_json.getString("err_code").equals("0"))
                        {
                            JSONObject jsondata = response_json.getJSONObject("data");
                            JSONArray jsonarray_list_news = jsondata.getJSONArray("article");
                            // A total_article of "0" marks the end of the data, so
                            // moreItemAvailable becomes false and scrolling requests no more
                            // pages.
                            if(!jsondata.getString("total_article").equalsIgnoreCase("0"))
                            {
                                for (int loop = 0; loop < jsonarray_list_news.length(); loop++)
                                {
                                    JSONObject jsonarray_list_news_single = jsonarray_list_news.getJSONObject(loop);
                                    NewsFragment.this.list_news_json_response.add(jsonarray_list_news_single);
                                }
                                // Page 1 attaches the layout manager, a new adapter over the list
                                // and the scroll listener; later pages only announce their
                                // inserted range.
                                if(NewsFragment.this.page == 1)
                                {
                                    NewsFragment.this.list_news_adapter = new com.dorlavik.dorlavik.news.NewsAdapter(appActivity, NewsFragment.this.list_news_json_response);
                                    NewsFragment.this.listnews_recyclerview.setLayoutManager(NewsFragment.this.news_recyclerview_linearlayoutmanager);
                                    NewsFragment.this.listnews_recyclerview.setAdapter(list_news_adapter);
                                    NewsFragment.this.list_news_adapter.notifyDataSetChanged();

                                    // Loads the next page when scrolled down near the end of the list
                                    NewsFragment.this.listnews_recyclerview.clearOnScrollListeners();
                                    NewsFragment.this.listnews_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                        @Override
                                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                            super.onScrolled(recyclerView, dx, dy);

                                            NewsFragment.this.visibleItemCount = NewsFragment.this.listnews_recyclerview.getChildCount();

                                            NewsFragment.this.totalItemCount = NewsFragment.this.news_recyclerview_linearlayoutmanager.getItemCount();
                                            // Example: with 20 items loaded and last visible
                                            // position 10, 20 <= 10+10 holds, so a downward scroll
                                            // (dy > 0) requests page 2 unless a request is already
                                            // loading.
                                            NewsFragment.this.firstVisibleItem = NewsFragment.this.news_recyclerview_linearlayoutmanager.findLastVisibleItemPosition();
                                            if (!NewsFragment.this.loading
                                                    && NewsFragment.this.totalItemCount <= (NewsFragment.this.firstVisibleItem + NewsFragment.this.visibleThreshold)
                                                    && dy > 0)
                                            {
                                                NewsFragment.this.scrollBottom = true;
                                                if(NewsFragment.this.scrollBottom)
                                                {
                                                    if(NewsFragment.this.moreItemAvailable)
                                                    {
                                                        // Advancing page before getLimitStartEnd makes the
                                                        // request cover the next 20 rows, e.g. 20 to 39 for
                                                        // page 2.
                                                        NewsFragment.this.page++;
                                                        NewsFragment.this.getLimitStartEnd();
                                                        if(NewsFragment.this.main_progressbar != null)
                                                            NewsFragment.this.main_progressbar.setVisibility(View.VISIBLE);
                                                        NewsFragment.this.get_list_news_task = new getListNewsAsyncTask();
                                                        NewsFragment.this.get_list_news_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                        NewsFragment.this.loading = true;
                                                    }
                                                }
                                            }
                                            else
                                                NewsFragment.this.scrollBottom = false;
                                        }});
                                }
                                else
                                {
                                    // limit_start equals the list size before this page when each
                                    // earlier page held amount_show_item items, e.g. page 2
                                    // inserts at position 20.
                                    if(NewsFragment.this.list_news_adapter != null)
                                        NewsFragment.this.list_news_adapter.notifyItemRangeInserted(NewsFragment.this.limit_start, jsonarray_list_news.length());
                                }
                                NewsFragment.this.moreItemAvailable = true;
                            }
                            else
                                NewsFragment.this.moreItemAvailable = false;
                        }
                        else
                        {
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                            // err_code 2399 sends the user back to login: the activity's task is
                            // finished, stored user data is deleted, and then LoginActivity
                            // starts.
                            if(response_json.getString("err_code").equalsIgnoreCase("2399"))
                            {
                                Intent intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                NewsFragment.this.helper.forceDeleteUserData();
                                startActivity(intent);
                            }
                        }

                        // This runs after a server error as well as after success, so an error on
                        // page 1 leaves the list empty and shows the no-data image.
                        if(list_news_json_response.size() == 0)
                        {
                            nodata_imageview.setVisibility(View.VISIBLE);
                            listnews_recyclerview.setVisibility(View.GONE);
                        }
                        else
                        {
                            nodata_imageview.setVisibility(View.GONE);
                            listnews_recyclerview.setVisibility(View.VISIBLE);
                        }
                    }catch (JSONException ex)
                    {
                        // A missing key or an unparsable body lands here and is only logged; no
                        // toast is shown.
                        ex.printStackTrace();
                    }
                }
                else if(error_message != null)
                {
                    // A non-200 reply without an IOException leaves error_message null, so nothing
                    // is shown and page is left unchanged.
                    Toast.makeText(appContext, error_message, Toast.LENGTH_LONG).show();
                    if(NewsFragment.this.page > 1)
                        NewsFragment.this.page--;
                }
            }
        }
    }
}
