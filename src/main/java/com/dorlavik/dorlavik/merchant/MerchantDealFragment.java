/*
 * Shows one merchant's deals in a grid that pages from a server. loadDeal runs only once the
 * fragment has both started and become the visible page. It resets paging, starts a background
 * POST for the first page, and installs a scroll listener that requests further pages near the end
 * of the grid. Each reply appends one entry per deal to every one of the parallel lists, so index
 * i in all of them is the same deal, and the click handler reads them by that index. page,
 * is_loading and is_more_item_available are shared between the scroll listener and the task.
 * Callers must call setMerchantId and setMerchantProgressBar before loading starts.
 */
package com.dorlavik.dorlavik.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.deal.DealDetailActivity;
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

public class MerchantDealFragment extends Fragment{
    Activity appActivity;
    Context appContext;
    Helper helper;

    /**
     * isStarted and isVisible together gate loading: a load begins when the second of onStart and
     * setUserVisibleHint(true) arrives.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;

    GridView merchant_deal_gridview;
    MerchantDealListAdapter merchant_deal_list_adapter;
    ImageView nodata_imageview;
    /**
     * Parallel lists: each page appends one value per deal to all seventeen lists in the same
     * order, and list_deal_picture also backs the adapter.
     */
    ArrayList<String> list_deal_id;
    ArrayList<String> list_deal_title;
    ArrayList<String> list_deal_price;
    ArrayList<String> list_deal_price_before;
    ArrayList<String> list_deal_promo;
    ArrayList<String> list_deal_stock;
    ArrayList<String> list_deal_description;
    ArrayList<String> list_deal_picture;
    ArrayList<String> list_deal_merchant_id;
    ArrayList<String> list_deal_merchant_name;
    ArrayList<String> list_deal_terms_condition;
    ArrayList<String> list_deal_expired_date;
    ArrayList<String> list_deal_expired_time;
    ArrayList<String> list_deal_merchant_reward;
    ArrayList<String> list_deal_wishlist_status;
    ArrayList<String> list_deal_expired_status;
    ArrayList<String> list_deal_point_get;
    /**
     * Starts as null, so the scroll check uses Boolean.TRUE.equals to treat null as not loading.
     */
    Boolean is_loading;
    /**
     * True only after a page returned at least one deal; an empty page sets it false and stops
     * scroll paging.
     */
    Boolean is_more_item_available;
    /**
     * Inclusive row range sent to the server, recomputed from page by getLimitStartEnd.
     */
    Integer limit_start;
    Integer limit_end;
    Integer amount_show_item;
    Integer total_item_gridview;
    /**
     * 1-based page number, advanced only after a non-empty page so the next request asks for the
     * following rows.
     */
    Integer page;
    String merchant_id;
    String member_id;

    String[] userdata;
    String session_id;
    getListDealAsyncTask get_list_deal_task;
    ProgressBar merchant_progressbar;
    AlertDialog.Builder builder;

    /**
     * A pager calls this on show and hide; if onStart has already run, becoming visible starts a
     * fresh load from page 1.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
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
        appContext = appActivity.getApplicationContext();
    }

    /**
     * Loads here when the page was already visible before the fragment started; each such start
     * reloads from page 1.
     */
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
        // Clearing isStarted stops a later visibility change from loading into a destroyed view
        // until onStart runs again.
        super.onDestroyView();
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) makes AsyncTask skip onPostExecute, so a pending request does not touch
        // views after destruction.
        if (get_list_deal_task != null) get_list_deal_task.cancel(true);
    }

    /**
     * Must be set before loading, because loadDeal, the scroll listener, onPostExecute and the
     * retry button all dereference merchant_progressbar.
     */
    public void setMerchantProgressBar(ProgressBar merchant_progressbar){
        this.merchant_progressbar = merchant_progressbar;
    }

    /**
     * Sent as merchant_id in every request, so it must be set before the first load.
     */
    public void setMerchantId(String merchant_id){
        this.merchant_id = merchant_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_merchant_deal, container, false);
        merchant_deal_gridview = (GridView) view.findViewById(R.id.merchant_deal_gridview);
        nodata_imageview = (ImageView) view.findViewById(R.id.nodata_imageview);
        return view;
    }

    /**
     * Restarts the list from scratch: resets paging, replaces every list, fires the first page
     * request and installs the scroll listener for later pages.
     */
    void loadDeal(){
        helper = new Helper(this.appActivity);
        session_id = helper.getSessionId();

        // userdata[0] becomes member_id below, so getUserData must return at least one element.
        userdata = helper.getUserData();

        is_more_item_available = false;
        // Page 1 with 20 items per page makes getLimitStartEnd produce rows 0 to 19.
        page = 1;
        amount_show_item = 20;
        // New lists rather than cleared ones; a new adapter over the new picture list is built
        // when page 1 arrives.
        list_deal_id = new ArrayList<String>();
        list_deal_title = new ArrayList<String>();
        list_deal_price = new ArrayList<String>();
        list_deal_price_before = new ArrayList<String>();
        list_deal_promo = new ArrayList<String>();
        list_deal_stock = new ArrayList<String>();
        list_deal_description = new ArrayList<String>();
        list_deal_picture = new ArrayList<String>();
        list_deal_merchant_id = new ArrayList<String>();
        list_deal_merchant_name = new ArrayList<String>();
        list_deal_terms_condition = new ArrayList<String>();
        list_deal_expired_date = new ArrayList<String>();
        list_deal_expired_time = new ArrayList<String>();
        list_deal_merchant_reward = new ArrayList<String>();
        list_deal_wishlist_status = new ArrayList<String>();
        list_deal_expired_status = new ArrayList<String>();
        list_deal_point_get = new ArrayList<String>();

        member_id = userdata[0];

        merchant_progressbar.setVisibility(ProgressBar.VISIBLE);

        getLimitStartEnd();

        // The first request leaves is_loading untouched, but is_more_item_available is false until
        // a page arrives, so scrolling cannot start a second request meanwhile.
        get_list_deal_task = new getListDealAsyncTask();
        get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        merchant_deal_gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i, i1 and i2 are the first visible index, visible count and total count; the
                // check fires near the end, e.g. first 10, visible 6, total 20 gives 16 >= 15.
                if((i + i1) >= (i2 - 5)){
                    // Scrolling calls this repeatedly near the end, so both flags keep only one
                    // request in flight.
                    if(is_more_item_available && !Boolean.TRUE.equals(is_loading)){
                        // page was already advanced by the last successful reply, so this computes
                        // the next range, e.g. page 2 gives rows 20 to 39.
                        getLimitStartEnd();

                        is_loading = true;

                        merchant_progressbar.setVisibility(ProgressBar.VISIBLE);

                        get_list_deal_task = new getListDealAsyncTask();
                        get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

    /**
     * Sends one form POST for the current limit range off the UI thread, then on the UI thread
     * either appends the returned deals or shows an error dialog.
     */
    class getListDealAsyncTask extends AsyncTask<String, Void, String>{
        OkHttpClient client;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        FormBody.Builder form_builder;
        Response response;
        JSONObject response_json;
        String response_string;
        int response_code;
        String url_api_server = "";
        String auth_id = "";
        String[] pinner;
        String action = "";
        String error_message;

        @Override
        protected String doInBackground(String... strings) {
            action = "GetDeals";

            // The final URL is the scheme chosen here, plus the server base for the chosen
            // environment, plus the action name.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }else{
                client = new OkHttpClient();
            }
            if(ConfigApp.production_environment){
                url_api_server= url_api_server+ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server= url_api_server+ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server+action;

            // Form fields are read from fragment state when the task runs, so limit_start and
            // limit_end must be computed before it starts.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id",session_id);
            form_builder.add("lang",helper.getLanguage());
            form_builder.add("merchant_id",merchant_id);
            form_builder.add("member_id",member_id);
            form_builder.add("limit_start",String.valueOf(limit_start));
            form_builder.add("limit_end",String.valueOf(limit_end));

            FormBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            // On IOException, response_code keeps its default 0, so onPostExecute takes the
            // non-200 branch and shows the no-connection message with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                // The raw body is logged only outside production.
                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag,response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result string is not read; onPostExecute works from the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden for every outcome, including errors and error codes from the server.
            merchant_progressbar.setVisibility(ProgressBar.GONE);
            is_loading = false;

            if(response_code == 200){
                try {
                    // A malformed body or any missing key below throws JSONException, which is
                    // only printed, and the no-data toggle is then skipped.
                    response_json = new JSONObject(response_string);

                    // err_code "0" means success; any other code shows err_message in a toast.
                    if(response_json.getString("err_code").equals("0")){
                        JSONObject json_data = response_json.getJSONObject("data");
                        JSONArray json_array_deals = json_data.getJSONArray("deals");
                        JSONObject json_object_deal;
                        if(json_array_deals.length() >0) {
                            for(int i=0;i<json_array_deals.length();i++){
                                json_object_deal = json_array_deals.getJSONObject(i);
                                list_deal_id.add(json_object_deal.getString("deal_id"));
                                list_deal_title.add(json_object_deal.getString("deal_name"));
                                list_deal_price.add(json_object_deal.getString("price"));
                                list_deal_price_before.add(json_object_deal.getString("price_before"));
                                list_deal_promo.add(json_object_deal.getString("promo"));
                                list_deal_stock.add(json_object_deal.getString("stock"));
                                list_deal_description.add(json_object_deal.getString("description"));
                                list_deal_picture.add(json_object_deal.getString("image_url"));
                                list_deal_merchant_id.add(json_object_deal.getString("merchant_id"));
                                list_deal_merchant_name.add(json_object_deal.getString("merchant_name"));
                                list_deal_terms_condition.add(json_object_deal.getString("terms_condition"));
                                list_deal_expired_date.add(json_object_deal.getString("expired_date"));
                                list_deal_expired_time.add(json_object_deal.getString("exp_time"));
                                list_deal_merchant_reward.add(json_object_deal.getString("reward"));
                                list_deal_wishlist_status.add(json_object_deal.getString("is_wishlist"));
                                list_deal_expired_status.add(json_object_deal.getString("status_deal"));
                                // point_get is parsed as an integer and stored as text so every
                                // list holds strings; a non-numeric value throws JSONException.
                                list_deal_point_get.add(String.valueOf(json_object_deal.getInt("point_get")));
                            }

                            // The adapter is built only for page 1; later pages append to the same
                            // list_deal_picture it wraps, so notifyDataSetChanged shows them.
                            if(page == 1) {
                                merchant_deal_list_adapter = new MerchantDealListAdapter(appActivity, list_deal_picture);
                                merchant_deal_gridview.setAdapter(merchant_deal_list_adapter);
                            }
                            // Advanced only here, after a non-empty page, so an empty page or an
                            // error leaves the next request at the same range.
                            page++;

                            merchant_deal_list_adapter.notifyDataSetChanged();

                            is_more_item_available = true;

                            // Re-set after every non-empty page; it reads each list at the clicked
                            // position, which lines up because all lists grow together.
                            merchant_deal_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    Intent intent = new Intent(appActivity, DealDetailActivity.class);
                                    intent.putExtra("deal_id",list_deal_id.get(i));
                                    intent.putExtra("merchant_id",list_deal_merchant_id.get(i));
                                    intent.putExtra("merchant_name",list_deal_merchant_name.get(i));
                                    intent.putExtra("deal_title",list_deal_title.get(i));
                                    intent.putExtra("deal_price",list_deal_price.get(i));
                                    intent.putExtra("deal_price_before",list_deal_price_before.get(i));
                                    intent.putExtra("deal_promo",list_deal_promo.get(i));
                                    intent.putExtra("deal_stock",list_deal_stock.get(i));
                                    intent.putExtra("deal_description",list_deal_description.get(i));
                                    intent.putExtra("deal_picture",list_deal_picture.get(i));
                                    intent.putExtra("deal_terms_condition",list_deal_terms_condition.get(i));
                                    intent.putExtra("deal_expired_date",list_deal_expired_date.get(i));
                                    intent.putExtra("deal_expired_time",list_deal_expired_time.get(i));
                                    intent.putExtra("deal_reward",list_deal_merchant_reward.get(i));
                                    intent.putExtra("is_wishlist",list_deal_wishlist_status.get(i));
                                    intent.putExtra("deal_expired_status",list_deal_expired_status.get(i));
                                    intent.putExtra("point_get",list_deal_point_get.get(i));
                                    appActivity.startActivity(intent);
                                }
                            });
                        }else{
                            // An empty page ends paging; if page 1 was empty, no adapter is
                            // created and the no-data image is shown below.
                            is_more_item_available = false;
                        }

                        // is_loading is cleared at the start of onPostExecute for every outcome,
                        // so scroll paging can resume after an error as well.
                        is_loading = false;
                    }else{
                        Toast.makeText(appActivity,response_json.getString("err_message"),Toast.LENGTH_LONG).show();

                        // For err_code 2399 the user is signed out: the task's activities are
                        // finished, stored user data is removed and LoginActivity is started.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            Intent intent = new Intent(appActivity , LoginActivity.class);
                            appActivity.finishAffinity();

                            helper.forceDeleteUserData();

                            startActivity(intent);
                        }
                    }

                    // Decided by all deals loaded so far, so a server error or empty reply on a
                    // later page keeps the grid visible.
                    if(list_deal_id.size()==0)
                    {
                        nodata_imageview.setVisibility(View.VISIBLE);
                        merchant_deal_gridview.setVisibility(View.GONE);
                    }else{
                        nodata_imageview.setVisibility(View.GONE);
                        merchant_deal_gridview.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // 500 and 404 get their own messages; every other code, including 0 after a
                // network failure, gets the no-connection message, and each message ends with the
                // numeric code.
                error_message = "";
                if(response_code == 500) {
                    error_message = Language.getLanguage(appActivity.getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))
                            + ". (" + Language.getLanguage(appActivity.getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404) {
                    error_message = Language.getLanguage(appActivity.getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))
                            + ". (" + Language.getLanguage(appActivity.getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
                }else {
                    error_message = Language.getLanguage(appActivity.getString(R.string.tidak_ada_koneksi_internet))
                            + ". (" + Language.getLanguage(appActivity.getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(appActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(appActivity.getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry does not call getLimitStartEnd, so it requests the same
                                // range again.
                                merchant_progressbar.setVisibility(ProgressBar.VISIBLE);
                                is_loading = true;

                                get_list_deal_task = new getListDealAsyncTask();
                                get_list_deal_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(appActivity.getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // Not shown while the activity is finishing, so no dialog is attached to an
                // activity that is closing.
                if(!appActivity.isFinishing()){
                    builder.show();
                }
            }
        }
    }

    /**
     * Inclusive range for the current page: limit_start = (page-1)*amount_show_item and limit_end
     * = limit_start+amount_show_item-1, e.g. page 3 with 20 items gives 40 to 59.
     */
    void getLimitStartEnd(){
        limit_start = (page - 1) * amount_show_item;
        limit_end = limit_start + amount_show_item -1;
    }
}
