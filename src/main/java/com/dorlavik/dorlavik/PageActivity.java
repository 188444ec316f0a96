/*
 * Fetches content page titles from the API server into a list, and opens a tapped page's title and
 * content in ViewerActivity. onCreate reads the session id, shows the progress bar and starts
 * getPageAsyncTask. Its doInBackground builds the endpoint URL from ConfigApp flags, posts the
 * session id and language, and stores the status code and body in task fields. onPostExecute then
 * reads those fields on the UI thread to fill the list, show the empty-data image, clear the
 * session and go to login on error code 2399, or offer a retry dialog. get_page_task holds the
 * most recently started task so onDestroy can cancel it.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class PageActivity extends MSAppCompatActivity {
    Helper helper;
    /**
     * Replaced on every retry, so onDestroy cancels whichever fetch is current.
     */
    getPageAsyncTask get_page_task;
    Toolbar main_toolbar;
    ProgressBar page_progressbar;
    TextView titleToolbar;
    /**
     * Read once in onCreate and sent unchanged with every request, retries included.
     */
    String session_id;
    ListView page_listview;
    ArrayAdapter<String> page_adapter;

    /**
     * Filled in parallel from the same post array, so one list position picks a matching title and
     * content.
     */
    ArrayList<String> list_page_title;
    ArrayList<String> list_page_content;
    ImageView nodata_imageview;

    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        // set helper
        helper = new Helper(getApplicationContext());
        // Must be set before the task starts, because doInBackground reads this field when
        // building the form body.
        session_id = helper.getSessionId();

        page_progressbar = (ProgressBar) findViewById(R.id.page_progressbar);
        page_listview = (ListView) findViewById(R.id.page_listview);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        nodata_imageview = (ImageView) findViewById(R.id.nodata_imageview);

        // Set toolbar title text
        titleToolbar.setText(R.string.app_name);

        //set Default title to blank
        main_toolbar.setTitle("");

        // Has to come before the getSupportActionBar calls below, which configure this toolbar's
        // home button.
        setSupportActionBar(main_toolbar);
        // To show back nav button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        page_progressbar.setVisibility(View.VISIBLE);

        get_page_task = new getPageAsyncTask();
        // Runs on the shared thread pool instead of the default serial executor; no params are
        // passed, so doInBackground gets an empty array.
        get_page_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (get_page_task != null) {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no list or
            // dialog is touched after the activity is gone.
            get_page_task.cancel(true);
        }
        super.onDestroy();
    }

    class getPageAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server = "";
        String auth_id = "";
        String action = "GetCmsPost";
        @Override
        protected String doInBackground(String... params) {

            // Only the scheme depends on secure_connection; host and auth id follow
            // production_environment below.
            if(ConfigApp.secure_connection)
            {
                url_api_server = "https://";
            }
            else
            {
                url_api_server = "http://";
            }

            // default certificate and hostname verification
            client = new OkHttpClient();

            if(ConfigApp.production_environment)
            {
                url_api_server = url_api_server+ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else
            {
                url_api_server = url_api_server+ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            // Appended directly with no separator, so the configured server value must end where
            // the action name begins.
            url_api_server += action;

            // Both values are read on the background thread; helper.getLanguage() picks the
            // language of the returned posts.
            final FormBody request_body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .build();

            final Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                // A blocking call, which is allowed here because doInBackground runs off the UI
                // thread.
                response = client.newCall(request).execute();
                response_code = response.code();
                // Reading the body as a string consumes it, so response_string is the only copy
                // kept for onPostExecute.
                response_string = response.body().string();
                if(!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);

            } catch (IOException e) {
                // On an IOException, response_code keeps its default 0, so onPostExecute takes the
                // non-200 branch and shows the no-connection message with code 0.
                e.printStackTrace();
            }

            // The return value is ignored; onPostExecute works only from the fields below.
            return "Executed";
        }

        /**
         * Set in doInBackground and read in onPostExecute; each retry builds a new task, so values
         * never carry over from an earlier attempt.
         */
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        String error_message;
        @Override
        protected void onPostExecute(String result) {
            page_progressbar.setVisibility(View.GONE);
            // Only a 200 response is parsed; every other code, including 0, goes to the retry
            // dialog.
            if(response_code == 200)
            {
                try {
                    response_json = new JSONObject(response_string);
                    // Success is the string "0"; a missing err_code or data key throws
                    // JSONException and lands in the catch below.
                    if(response_json.getString("err_code").equals("0"))
                    {
                        JSONObject data_array = response_json.getJSONObject("data");

                        // Fresh lists on each success, so the click listener indexes only the
                        // current result.
                        list_page_title = new ArrayList<>();
                        list_page_content = new ArrayList<>();

                        JSONArray post_array = data_array.getJSONArray("post");

                        // An empty post array hides the list and shows the no-data image instead.
                        if(post_array.length() > 0)
                        {
                            page_listview.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);

                            for(int i = 0;i < post_array.length();i++)
                            {
                                JSONObject postJSONObj = post_array.getJSONObject(i);
                                list_page_title.add(postJSONObj.getString("title"));
                                list_page_content.add(postJSONObj.getString("content"));
                            }

                            // The row layout shows only titles; content is passed on when a row is
                            // clicked.
                            page_adapter = new ArrayAdapter<String>(PageActivity.this, android.R.layout.simple_list_item_1, list_page_title);
                            page_listview.setAdapter(page_adapter);
                            page_adapter.notifyDataSetChanged();

                            // open the selected page in the viewer
                            page_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                    // position indexes both lists, which line up because each post
                                    // adds one title and one content.
                                    Intent viewer_intent = new Intent(getBaseContext(), ViewerActivity.class);
                                    viewer_intent.putExtra("mode", "view");
                                    viewer_intent.putExtra("content", list_page_content.get(position));
                                    viewer_intent.putExtra("title", list_page_title.get(position));
                                    startActivity(viewer_intent);
                                }
                            });
                        }
                        else
                        {
                            page_listview.setVisibility(View.GONE);
                            nodata_imageview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Any non-zero err_code shows the server's err_message; only 2399 also
                        // ends the session.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        /**
                         *  Delete Local Session Data when error session, error_code 2399
                         */
                        if(response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            // delete local session data
                            helper.forceDeleteUserData();
                            // redirect to login page with clear all history task
                            Intent login_intent = new Intent(PageActivity.this, LoginActivity.class);
                            // finishAffinity closes this activity and the ones below it in the
                            // task, so back cannot return to screens that need the deleted
                            // session.
                            startActivity(login_intent);
                            finishAffinity();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Covers malformed JSON and missing keys such as title or content in a post.
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                error_message = "";
                // Picks the text by status code and appends the code, so 503 gives the
                // no-connection text ending in "(… : 503)".
                if(response_code == 500)
                {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else if(response_code == 404)
                {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else
                {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Not cancelable, so the user must pick retry or cancel.
                builder = new AlertDialog.Builder(PageActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A finished AsyncTask cannot be executed again, so a retry
                                // creates a new task and stores it for onDestroy.
                                page_progressbar.setVisibility(View.VISIBLE);
                                get_page_task = new getPageAsyncTask();
                                get_page_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling leaves the screen instead of showing an empty list.
                                finish();
                            }
                        });
                // Skips the dialog if the activity is already finishing, since a closing window
                // cannot host one.
                if(!isFinishing()){
                    builder.show();
                }
            }
        }
    }
}
