/*
 * Shows a grid of deal categories fetched from the API server, plus a search box. The fetch starts
 * only once the fragment is both started and visible, tracked by two flags set from onStart and
 * setUserVisibleHint. loadDeal starts a background task that posts the session, language and
 * member id. On the UI thread, the task parses the JSON reply into three parallel lists that back
 * the grid adapter. Tapping a cell opens ListDealActivity with that category's id, and the
 * keyboard search action opens SearchResultActivity with the typed keyword.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.SearchResultActivity;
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

public class SearchDealFragment extends Fragment {

    Context appContext;
    Activity appActivity;
    Helper helper;
    DataBaseHelper db_helper;

    /**
     * The task currently running or last started; kept so onDestroy can cancel it, and replaced by
     * the retry button in the error dialog.
     */
    loadDealCategoryAsyncTask load_deal_category_task;

    AlertDialog.Builder builder;

    GridView deal_category_gridview;
    DealCategoryListAdapter deal_category_adapter;
    EditText search_edittext;
    ImageView nodata_imageview;

    /**
     * Parallel lists filled in onPostExecute, where index i of each describes the same category. A
     * null id list means nothing is loaded, which is what makes loadDeal fetch again.
     */
    ArrayList<String>
        list_category_id,
        list_category_name,
        list_category_image;
    /**
     * Read from helper.getUserData in loadDeal; element 0 is posted as member_id.
     */
    String[] userdata;
    String session_id;
    String keyword;
    ProgressBar main_progressbar;

    /**
     * Loading needs both flags true; they start false and are flipped by the lifecycle callbacks
     * below.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;

    /**
     * Progress bar supplied by the host; every use checks for null, so without it no progress is
     * shown.
     */
    public void setProgressBar(ProgressBar ProgressBar){
        main_progressbar = ProgressBar;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        // Visibility may change before or after onStart, so checking both flags here and in
        // onStart runs loadDeal on whichever event comes second, and again each time the page
        // becomes visible while started.
        if (isStarted && isVisible) {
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
        // The activity is used for intents, helpers and dialogs; its application context is used
        // for toasts and the search intent.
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
    public void onDestroyView() {
        super.onDestroyView();
        // With isStarted false, a later visibility change does not load until onStart runs again.
        isStarted = false;

        // Dropping the lists along with the adapter makes the next loadDeal fetch categories again
        // for the new view.
        list_category_id = null;
        list_category_name = null;
        list_category_image = null;
        deal_category_gridview.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not get onPostExecute, so no views are touched after
        // destruction.
        if (load_deal_category_task != null) load_deal_category_task.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_deal_search, container, false);

        deal_category_gridview = (GridView) rootView.findViewById(R.id.deal_category_gridview);
        search_edittext = (EditText) rootView.findViewById(R.id.search_edittext);
        nodata_imageview = (ImageView) rootView.findViewById(R.id.nodata_imageview);

        search_edittext.setHint(Language.getLanguage(getString(R.string.Kata_pencarian)));

        return rootView;
    }

    /**
     * Helpers, user data and session are re-read on every call, and the background task reads
     * these fields. A fetch happens only while list_category_id is null, but the listeners are set
     * on each call.
     */
    void loadDeal(){
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        if(list_category_id == null){
            if(main_progressbar != null){
                main_progressbar.setVisibility(View.VISIBLE);
            }
            load_deal_category_task = new SearchDealFragment.loadDealCategoryAsyncTask();
            // The thread pool executor lets this task run beside other AsyncTasks instead of
            // queuing on the serial default.
            load_deal_category_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        deal_category_gridview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(appActivity, ListDealActivity.class);
                // Position indexes list_category_id directly; this holds because the adapter was
                // built from names in the same order.
                i.putExtra("deal_category_id", list_category_id.get(position));
                startActivity(i);
            }
        });

        search_edittext.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false leaves other editor actions
                // to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = search_edittext.getText().toString();
                    Intent i = new Intent(appContext, SearchResultActivity.class);
                    i.putExtra("keyword", keyword);
                    startActivity(i);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs the POST off the main thread and leaves the status code and body in fields for
     * onPostExecute; the returned string is a constant and carries no outcome.
     */
    class loadDealCategoryAsyncTask extends AsyncTask<String, Void, String> {

        String
                url_api_server,
                auth_id,
                action;
        int response_code;
        String response_string;

        Response response;
        JSONObject response_json;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String pinner[];

        String error_message;

        FormBody.Builder form_builder;
        OkHttpClient client;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "GetDealCategory";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                // Uses the platform's default certificate and hostname verification
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

            form_builder = new FormBody.Builder();
            // session_id, helper and userdata come from the fragment, so loadDeal must have run
            // before any task executes, the retry task included.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            FormBody request_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                // On IOException, response_code stays 0 and response_string null, so onPostExecute
                // takes the non-200 branch and shows the fallback message with code 0.
                response = client.newCall(request).execute();

                response_code = response.code();
                // string() reads the whole body at once; the raw body is logged only outside
                // production.
                response_string = response.body().string();
                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // If the page is not visible when the task ends, the result is dropped: the lists stay
            // null, so the next loadDeal fetches again, and the progress bar stays shown.
            if(isVisible){
                if(main_progressbar != null){
                    main_progressbar.setVisibility(View.GONE);
                }
                // Only HTTP 200 is parsed, and within it err_code "0" marks success; anything else
                // shows err_message as a toast.
                if (response_code == 200){
                    try{
                        response_json = new JSONObject(response_string);

                        if(response_json.getString("err_code").equals("0")){
                            JSONObject json_data = response_json.getJSONObject("data");
                            JSONObject json_deal;

                            // Fresh lists replace any old ones, so a reload does not append
                            // duplicates.
                            list_category_id = new ArrayList<String>();
                            list_category_name = new ArrayList<String>();
                            list_category_image = new ArrayList<String>();

                            JSONArray json_deal_category = json_data.getJSONArray("deal_category");
                            for(int i = 0; i < json_deal_category.length(); i++){
                                json_deal = json_deal_category.getJSONObject(i);
                                list_category_id.add(json_deal.getString("deal_category_id"));
                                list_category_name.add(json_deal.getString("deal_category_name"));
                                list_category_image.add(json_deal.getString("image_url"));
                            }

                            // An empty array shows the placeholder image instead of the grid; the
                            // lists stay non-null, so no refetch follows.
                            if(list_category_id.size() == 0){
                                nodata_imageview.setVisibility(View.VISIBLE);
                                deal_category_gridview.setVisibility(View.GONE);
                            }else{
                                // The adapter receives only names and images; ids stay in
                                // list_category_id for the click handler.
                                deal_category_adapter = new DealCategoryListAdapter(appActivity,
                                        list_category_name, list_category_image);
                                deal_category_gridview.setAdapter(deal_category_adapter);
                                deal_category_adapter.notifyDataSetChanged();
                                nodata_imageview.setVisibility(View.GONE);
                                deal_category_gridview.setVisibility(View.VISIBLE);
                            }
                        }else{
                            Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                            // For err_code 2399 the toast is shown, then finishAffinity closes the
                            // activity stack, stored user data is deleted and login is started.
                            if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                                Intent i = new Intent(appActivity, LoginActivity.class);
                                appActivity.finishAffinity();
                                helper.forceDeleteUserData();
                                startActivity(i);
                            }
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                        // Resetting to null after a partial parse means the next loadDeal
                        // refetches instead of keeping half-filled lists.
                        list_category_id = null;
                        list_category_name = null;
                        list_category_image = null;
                        Toast.makeText(appContext, Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                    }
                }else{
                    // Each message is text, then ". (", a label, " : " and the code; a 404 gives
                    // the not-found text followed by ". (" + label + " : 404)".
                    error_message = "";
                    if(response_code == 500){
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }else if(response_code == 404){
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }else{
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))
                                + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }
                    // Not cancelable, so the user must pick retry or cancel. Retry builds a new
                    // task because an AsyncTask instance can execute only once.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if(main_progressbar != null){
                                        main_progressbar.setVisibility(View.VISIBLE);
                                    }
                                    load_deal_category_task = new SearchDealFragment.loadDealCategoryAsyncTask();
                                    load_deal_category_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    // The dialog is skipped when the activity is finishing, so it is not attached
                    // to a window that is going away.
                    if(!appActivity.isFinishing()){
                        builder.show();
                    }
                }
            }
        }
    }
}
