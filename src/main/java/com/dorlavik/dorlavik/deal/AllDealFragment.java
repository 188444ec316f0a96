/*
 * Shows the deal categories fetched from the API server in a grid, and opens ListDealActivity for
 * the tapped category. Loading waits until the fragment is both started and visible to the user,
 * tracked by isStarted and isVisible. loadDeal then runs loadDealCategoryAsyncTask, which posts
 * the session, language and member id. Its onPostExecute fills three parallel lists and binds
 * DealCategoryListAdapter, or reacts to the error. The host can pass in a progress bar before
 * loading; every use of it is null-checked, so it is optional.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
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

public class AllDealFragment extends Fragment {
    DataBaseHelper db_helper;
    loadDealCategoryAsyncTask load_deal_category_task;
    Activity appActivity;
    Context appContext;
    Helper helper;
    String[] userdata;
    String session_id;
    GridView deal_category_gridview;
    /**
     * Parallel lists indexed by grid position. null means "not loaded yet", which loadDeal uses to
     * decide whether to fetch; onDestroyView resets them so a recreated view fetches again.
     */
    ArrayList<String> list_category_id, list_category_name, list_category_image;
    Boolean isStarted = false, isVisible = false;
    DealCategoryListAdapter deal_category_adapter;
    ImageView nodata_imageview;
    AlertDialog.Builder builder;
    ProgressBar main_progressbar;
    FloatingActionButton floatingActionButton;

    public void setProgressBar(ProgressBar main_progressbar) {
        this.main_progressbar = main_progressbar;
    }

    public void setFloatingButton(FloatingActionButton floatingActionButton) {
        this.floatingActionButton = floatingActionButton;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before or after onStart, so both callbacks check both flags;
        // whichever comes second triggers the load.
        this.isVisible = isVisibleToUser;

        if(this.isStarted && this.isVisible) {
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
        // The application context is used only for the error toast; dialogs and intents use the
        // activity.
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // isStarted was set just above, so in effect this waits only on visibility. isStarted is
        // reset to false only in onDestroyView, so a later visibility change while the view exists
        // can call loadDeal again.
        if(this.isStarted && this.isVisible){
            loadDeal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isStarted = false;
        // Nulling the lists makes the next loadDeal after the view is recreated fetch fresh data
        // instead of reusing the old ones.
        list_category_id  = null;
        list_category_name = null;
        list_category_image = null;
        deal_category_gridview.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background request, and AsyncTask then skips onPostExecute,
        // so a finished request cannot touch views of a destroyed fragment.
        if (load_deal_category_task != null) load_deal_category_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View content_view = inflater.inflate(R.layout.fragment_deal_all_deal, container, false);
        // These views must exist before loadDeal runs, because it attaches the click listener to
        // the grid and the task writes into both views.
        deal_category_gridview = (GridView) content_view.findViewById(R.id.deal_category_gridview);
        nodata_imageview = (ImageView) content_view.findViewById(R.id.nodata_imageview);
        return content_view;
    }

    void loadDeal() {
        // helper and userdata are set here and read later by the background task (session id,
        // language, userdata[0] as member id), so the task must only be started from this method
        // or after it has run.
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        // When the categories are already loaded, only the click listener below is re-attached and
        // no request is sent.
        if(list_category_id == null) {
            if(main_progressbar != null) {
                main_progressbar.setVisibility(View.VISIBLE);
            }

            // Run the get Deal category async task
            load_deal_category_task = new loadDealCategoryAsyncTask();
            load_deal_category_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Deal Category Listview On Click Listener
        deal_category_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                    /* Show Deals by Deal Category */
                    Intent intent = new Intent(appActivity, ListDealActivity.class);
                    // The position indexes list_category_id, which stays aligned with the name
                    // list that backs the adapter, so each cell maps to its category id.
                    intent.putExtra("deal_category_id", list_category_id.get(position));
                    startActivity(intent);
            }
        });
    }

    /* Loads the deal categories from the server
     *
     */
    class loadDealCategoryAsyncTask extends AsyncTask<String, Void, String> {
        String response_string,action;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        JSONObject response_json;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        String error_message, url_api_server="", auth_id="";
        int response_code;

        @Override
        protected String doInBackground(String... params) {
            action = "GetDealCategory";
            // Check the Application Server URL : store at ConfigApp.java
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
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id",session_id);
            form_builder.add("lang",helper.getLanguage());
            form_builder.add("member_id",userdata[0]);

            FormBody form_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // On an IOException, response_code stays 0 and response_string stays null.
            // onPostExecute then takes the non-200 branch and shows the no-connection message with
            // code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                if(ConfigApp.production_environment == false) Log.d(ConfigApp.application_tag,response_string);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned string is ignored. onPostExecute reads the result from the task's
            // fields, which AsyncTask makes visible on the UI thread after doInBackground
            // finishes.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Results that arrive while the fragment is not visible are dropped. The lists then
            // stay null, so the next loadDeal sends the request again.
            if(isVisible) {
                // Hide the progressbar once the request has finished
                if (main_progressbar != null) {
                    main_progressbar.setVisibility(View.GONE);
                }

                if (response_code == 200) {
                    try {
                        response_json = new JSONObject(response_string);
                        // err_code "0" means success. Any other code shows err_message as a toast,
                        // and code "2399" also closes this task's activities, clears the stored
                        // user data and opens the login screen.
                        if (response_json.getString("err_code").equals("0")) {
                            JSONObject data_json = response_json.getJSONObject("data");
                            // Initiate the Arraylist
                            list_category_id = new ArrayList<String>();
                            list_category_name = new ArrayList<String>();
                            list_category_image = new ArrayList<String>();

                            // The expected shape is data.deal_category, an array of objects with
                            // deal_category_id, deal_category_name and image_url. A missing key
                            // throws JSONException into the catch below, leaving the lists filled
                            // only up to that item.
                            JSONArray category_array = data_json.getJSONArray("deal_category");
                            for (int i = 0; i < category_array.length(); i++) {
                                JSONObject category_json = category_array.getJSONObject(i);
                                list_category_id.add(category_json.getString("deal_category_id"));
                                list_category_name.add(category_json.getString("deal_category_name"));
                                list_category_image.add(category_json.getString("image_url"));

                                /*DEAL CATEGORY ADAPTER*/
                                deal_category_adapter = new DealCategoryListAdapter(appActivity, list_category_name, list_category_image);

                                deal_category_gridview.setAdapter(deal_category_adapter);
                                deal_category_adapter.notifyDataSetChanged();
                            }

                            // An empty category array shows the no-data image in place of the
                            // grid.
                            if (list_category_id.size() == 0) {
                                nodata_imageview.setVisibility(View.VISIBLE);
                                deal_category_gridview.setVisibility(View.GONE);
                            } else {
                                nodata_imageview.setVisibility(View.GONE);
                                deal_category_gridview.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                            if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                Intent intent = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                helper.forceDeleteUserData();
                                AllDealFragment.this.startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The message depends on the status code. For example, 500 gives the
                    // server-error text plus "(… : 500)" and 404 gives the page-not-found text.
                    // Any other code, including 0 from a failed connection, gives the no-internet
                    // text.
                    error_message = "";
                    if (response_code == 500) {
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else if (response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }

                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                // Retry shows the progress bar again and starts a fresh task,
                                // since an AsyncTask instance can only be executed once.
                                public void onClick(DialogInterface dialog, int id) {
                                    if (main_progressbar != null) {
                                        main_progressbar.setVisibility(View.VISIBLE);
                                    }
                                    load_deal_category_task = new loadDealCategoryAsyncTask();
                                    load_deal_category_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    // No dialog is shown while the activity is finishing, because showing it then
                    // would have no valid window to attach to.
                    if (!appActivity.isFinishing())
                        builder.show();
                }
            }
        }
    }
}
