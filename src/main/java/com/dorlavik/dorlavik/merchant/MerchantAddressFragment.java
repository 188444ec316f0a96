/*
 * Shows one merchant's branch list in a recycler view, fetched from the API server and filtered
 * locally by a search keyword. The host supplies the merchant id and an optional progress bar
 * through setters, and the first fetch starts from setUserVisibleHint once the fragment is both
 * started and visible. A background task posts the session id, language and merchant id. Back on
 * the UI thread it either fills two lists (the full result and the currently shown subset), toasts
 * a server message, or offers a retry dialog. Searching rebuilds the shown list from the full copy
 * and swaps in a fresh adapter, toggling between the list and a no-data image.
 */
package com.dorlavik.dorlavik.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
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

public class MerchantAddressFragment extends Fragment {

    /**
     * Captured in onAttach and used as the context for the Helper, adapters, toasts and dialogs.
     */
    Activity appActivity;
    Context appContext;

    Helper helper;

    /**
     * isStarted and isVisible together gate loadAddress: both must be true when a visible hint
     * arrives.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;
    /**
     * Reset for every branch in search_merchant, so each branch is added at most once per search.
     */
    Boolean is_found = false;

    AlertDialog.Builder builder;

    String session_id, merchant_id, keyword;

    EditText search_edittext;

    /**
     * Branch list currently handed to the adapter. It stays null until a successful response, and
     * the search action checks for that before it filters anything.
     */
    ArrayList<JSONObject> list_merchant_branch_json_response;
    /**
     * Full, unfiltered copy of the last successful response. search_merchant always filters from
     * this list, so narrowing with one keyword never hides matches for the next keyword.
     */
    ArrayList<JSONObject> list_merchant_branch_json_response_temp;

    RecyclerView merchant_reyclerview;
    LinearLayoutManager merchant_recyclerview_linearlayoutmanager;
    MerchantRecyclerViewAdapter merchant_adapter;

    /**
     * Kept so onDestroy can cancel the request in flight. Each load or retry replaces it with a
     * new task, because an AsyncTask instance can run only once.
     */
    getMerchantDetailAsyncTask get_merchant_detail_task;

    /**
     * Owned by the host and injected through setMerchantProgressBar. It may be null, hence the
     * null checks wherever it is shown or hidden.
     */
    ProgressBar merchant_progressbar;

    ImageView nodata_imageview;

    TextView daftar_alamat_merchant;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        // A hint that arrives before onStart does nothing, and onStart does not fetch by itself,
        // so the load waits for the next visible hint after start.
        if (isStarted && isVisible) {
            loadAddress();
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
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // isStarted is reset to false in onDestroyView, so each visible hint from this start until
        // the view is destroyed triggers a new fetch.
        isStarted = true;
        if (isStarted && isVisible) {
            Log.d("dataLog", "onStart");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker and keeps onPostExecute from running, so the finished
        // request no longer touches this fragment's views.
        if (get_merchant_detail_task != null) get_merchant_detail_task.cancel(true);
    }

    public void setMerchantProgressBar(ProgressBar obj) {
        merchant_progressbar = obj;
    }

    /**
     * Must be called before the first load, because the id is sent as the merchant_id form field.
     */
    public void setMerchantId(String obj) {
        merchant_id = obj;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant_address, container, false);

        merchant_reyclerview = (RecyclerView) view.findViewById(R.id.merchant_reyclerview);
        nodata_imageview = (ImageView) view.findViewById(R.id.nodata_imageview);
        search_edittext = (EditText) view.findViewById(R.id.search_edittext);

        daftar_alamat_merchant = (TextView) view.findViewById(R.id.daftar_alamat_merchant);

        search_edittext.setHint(Language.getLanguage(getString(R.string.Kata_pencarian)));
        daftar_alamat_merchant.setText(Language.getLanguage(getString(R.string.Daftar_alamat_merchant)));

        // Only the IME search action is handled and consumed; other actions return false so the
        // default handling runs. Before a successful load there is nothing to filter, so the
        // search is skipped but still consumed.
        search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (list_merchant_branch_json_response != null) {
                        keyword = search_edittext.getText().toString();
                        search_merchant();
                    }

                    return true;
                }

                return false;
            }
        });

        return view;
    }

    void loadAddress() {
        // The session id is read here on the UI thread before the task starts, and doInBackground
        // then reads it from the field.
        helper = new Helper(appActivity);
        session_id = helper.getSessionId();

        if (merchant_progressbar != null) {
            merchant_progressbar.setVisibility(View.VISIBLE);
        }

        get_merchant_detail_task = new getMerchantDetailAsyncTask();
        // Runs on the shared thread pool rather than the default serial executor; doInBackground
        // ignores the empty parameter array.
        get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Does the network call off the UI thread and handles the outcome on it. The two phases pass
     * results through the task's own fields (response_code, response_string), not through the
     * return value.
     */
    class getMerchantDetailAsyncTask extends AsyncTask<String, Void, String> {

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        Response response;
        OkHttpClient client;

        int response_code;
        String url_api_server, auth_id, action, response_string, error_message;
        JSONObject response_json;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "GetMerchantDetail";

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

            FormBody form_body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("merchant_id", merchant_id)
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // On IOException, response_code keeps its default 0 and response_string stays null.
            // onPostExecute then falls through to the no-connection message with error code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw body is logged only outside production.
                if (!ConfigApp.production_environment) Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // onPostExecute does not use this return value.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (merchant_progressbar != null) {
                merchant_progressbar.setVisibility(View.GONE);
            }

            // Only HTTP 200 is parsed. The API then signals success with err_code "0"; any other
            // err_code has its err_message shown as a toast.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        // Both lists are rebuilt from scratch, so a reload replaces earlier
                        // results and the shown list is no longer filtered.
                        list_merchant_branch_json_response = new ArrayList<>();
                        list_merchant_branch_json_response_temp = new ArrayList<>();

                        // Expects data.merchant_branch to be an array. If that key is missing, the
                        // JSONException comes after both lists were already replaced by empty
                        // ones, and the adapter and visibility stay as they were.
                        JSONArray merchant_branch_json_array = response_json.getJSONObject("data").getJSONArray("merchant_branch");

                        for (int i = 0; i < merchant_branch_json_array.length(); i++) {
                            // The same JSONObject instances go into both lists, so filtering only
                            // chooses which references are shown.
                            list_merchant_branch_json_response.add(merchant_branch_json_array.getJSONObject(i));
                            list_merchant_branch_json_response_temp.add(merchant_branch_json_array.getJSONObject(i));
                        }

                        merchant_adapter = new MerchantRecyclerViewAdapter(appActivity, "branch", list_merchant_branch_json_response);
                        merchant_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
                        merchant_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
                        merchant_reyclerview.setLayoutManager(merchant_recyclerview_linearlayoutmanager);
                        merchant_reyclerview.setAdapter(merchant_adapter);
                        merchant_adapter.notifyDataSetChanged();

                        // An empty branch array shows the no-data image instead of an empty list.
                        if (list_merchant_branch_json_response.size() > 0) {
                            merchant_reyclerview.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);
                        } else {
                            merchant_reyclerview.setVisibility(View.GONE);
                            nodata_imageview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(appActivity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";

                // Example: 500 gives the server-error text, then ". (", the error-code label and "
                // : 500)". 404 uses the page-not-found text instead. Any other code, including 0
                // after a failed connection, uses the no-connection text.
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be cancelled, so the user must pick retry or cancel. Retry
                // reruns the request with a fresh task, reusing the session_id and merchant_id the
                // fragment already holds.
                builder = new AlertDialog.Builder(appActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (merchant_progressbar != null) {
                                    merchant_progressbar.setVisibility(View.VISIBLE);
                                }

                                get_merchant_detail_task = new getMerchantDetailAsyncTask();
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // The dialog is shown only while the activity is not finishing; otherwise the
                // error is dropped without notice.
                if (!appActivity.isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Filters by case-insensitive substring match on merchant_branch_display_name and keeps the
     * server order. Example: keyword "CEN" becomes "cen" and matches "Central Branch" but not
     * "North Branch". An empty keyword restores the full list by pointing at the temp list object
     * itself.
     */
    void search_merchant() {
        if (!keyword.equalsIgnoreCase("")) {
            keyword = keyword.toLowerCase();

            list_merchant_branch_json_response = new ArrayList<JSONObject>();

            for (int i = 0; i < list_merchant_branch_json_response_temp.size(); i++) {
                is_found = false;

                try {
                    // cari di name
                    if (!is_found) {
                        if (list_merchant_branch_json_response_temp.get(i).getString("merchant_branch_display_name").toLowerCase().contains(keyword)) {
                            list_merchant_branch_json_response.add(list_merchant_branch_json_response_temp.get(i));
                            is_found = true;
                        }
                    }
                } catch (JSONException e) {
                    // A branch without a display name is skipped, and the search goes on with the
                    // next one.
                    e.printStackTrace();
                }
            }
        } else {
            list_merchant_branch_json_response = list_merchant_branch_json_response_temp;
        }

        // The adapter is rebuilt over the newly assigned list rather than only notified, because
        // the field now refers to a different list object than the one the old adapter was built
        // with.
        merchant_reyclerview.setAdapter(null);

        merchant_adapter = new MerchantRecyclerViewAdapter(appActivity, "branch", list_merchant_branch_json_response);
        merchant_recyclerview_linearlayoutmanager = new LinearLayoutManager(appActivity);
        merchant_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
        merchant_reyclerview.setLayoutManager(merchant_recyclerview_linearlayoutmanager);
        merchant_reyclerview.setAdapter(merchant_adapter);
        merchant_adapter.notifyDataSetChanged();

        // A search with no matches shows the no-data image in place of the list.
        if (list_merchant_branch_json_response.size() > 0) {
            merchant_reyclerview.setVisibility(View.VISIBLE);
            nodata_imageview.setVisibility(View.GONE);
        } else {
            merchant_reyclerview.setVisibility(View.GONE);
            nodata_imageview.setVisibility(View.VISIBLE);
        }
    }
}
