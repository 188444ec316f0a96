/*
 * Shows a promotional image passed in the launching intent and turns a tap on it into navigation
 * chosen by a popup_activity code. onCreate copies three string extras into fields, loads the
 * image with Glide and wires the close and image click listeners. Some codes open another screen
 * at once. DealDetail and GiftDetail first post the popup_activity_value id to the API on a
 * background AsyncTask, then build the detail screen's extras from the JSON reply in
 * onPostExecute. Each path through onBackPressed writes show_popup as false to Hawk, and a non-200
 * reply raises a dialog whose retry button starts a fresh task of the same kind.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.history.DetailPointActivity;
import com.dorlavik.dorlavik.point.GiftDetailActivity;
import com.dorlavik.dorlavik.point.HistoryRedeemActivity;
import com.dorlavik.dorlavik.point.ListGiftActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PopUpActivity extends MSAppCompatActivity {
    LinearLayout lineClose;
    /**
     * Action code, its argument and the image address, copied from the intent extras of the same
     * names; each stays null when its extra is absent.
     */
    String popup_activity;
    String popup_activity_value;
    String popup_image_url;
    ImageView popup_imageview;
    Helper helper;
    String session_id;
    /**
     * User data from Helper; only index 0 is read here, as the member_id field of the deal
     * request.
     */
    String[] userdata;
    Bundle extras;
    ProgressBar viewer_progressbar;
    /**
     * Latest deal-detail task, reassigned both on image tap and on dialog retry.
     */
    loadDealDetailAsyncTask load_detail_task;


    /**
     * Shared by both task classes to build the error dialog; each failed response replaces it.
     */
    AlertDialog.Builder builder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        // Session id and user data are read once here, so both tasks send the values held when the
        // popup was created, not when it was tapped.
        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        popup_imageview = (ImageView) findViewById(R.id.popup_imageview);
        lineClose = (LinearLayout) findViewById(R.id.lineClose);
        viewer_progressbar = (ProgressBar) findViewById(R.id.viewer_progressbar);

        // getExtras returns null when the intent carries no extras; the guard then leaves all
        // three fields null, and a later tap returns at once because popup_activity is null.
        extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.getString("popup_activity_value") != null) {
                popup_activity_value = extras.getString("popup_activity_value");
            }
            if (extras.getString("popup_activity") != null) {
                popup_activity = extras.getString("popup_activity");
            }

            if (extras.getString("popup_image_url") != null) {
                popup_image_url = extras.getString("popup_image_url");
            }
        }

        //atur visibility
        popup_imageview.setVisibility(View.VISIBLE);

        //load image url
        Glide.with(getApplicationContext()).load(popup_image_url).into(popup_imageview);

        //klik close
        lineClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onBackPressed so the show_popup write happens on this path
                // too.
                onBackPressed();
            }
        });

        //klik image into activity
        popup_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes are compared case-insensitively, so "dealdetail" and "DealDetail" choose
                // the same branch; an unknown code matches no branch and the tap does nothing.
                if (popup_activity == null) return;
                if (popup_activity.equalsIgnoreCase("DealDetail")) {
                    // The popup stays open while the deal request runs; the spinner is the only
                    // sign of progress and the task decides what opens next.
                    viewer_progressbar.setVisibility(View.VISIBLE);
                    load_detail_task = new loadDealDetailAsyncTask();
                    load_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else if (popup_activity.equalsIgnoreCase("GeneralWebView")) {
                    // A missing or empty value skips the browser launch entirely.
                    if (popup_activity_value != null && !popup_activity_value.isEmpty()) {
                        if (!(popup_activity_value.startsWith("http://")) && !(popup_activity_value.startsWith("https://")))
                            popup_activity_value = "http://" + popup_activity_value;

                        // An implicit ACTION_VIEW intent lets the system pick an app for the URI;
                        // startActivity throws ActivityNotFoundException when no app can handle
                        // it.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(popup_activity_value));
                        startActivity(intent);
                    }
                } else if (popup_activity.equalsIgnoreCase("OrderDetail")) {
                    Intent intent = new Intent(PopUpActivity.this, TransactionDetailActivity.class);
                    // The order code travels as the code extra and is null when no
                    // popup_activity_value was supplied.
                    intent.putExtra("code",popup_activity_value);

                    // onBackPressed runs before startActivity so the show_popup flag is written
                    // and the popup's own back handling runs before the new screen opens; the
                    // branches below repeat this order.
                    onBackPressed();
                    startActivity(intent);
                } else if (popup_activity.equalsIgnoreCase("GiftList")) {
                    Intent intent = new Intent(PopUpActivity.this, ListGiftActivity.class);

                    onBackPressed();
                    startActivity(intent);
                } else if (popup_activity.equalsIgnoreCase("GiftDetail")) {
                    // Unlike DealDetail, the gift task is held only in this local variable, not in
                    // a field.
                    viewer_progressbar.setVisibility(View.VISIBLE);

                    loadGiftDetailAsyncTask load_gift_task = new loadGiftDetailAsyncTask();
                    load_gift_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else if (popup_activity.equalsIgnoreCase("GiftHistory")) {
                    Intent intent = new Intent(PopUpActivity.this, HistoryRedeemActivity.class);

                    onBackPressed();
                    startActivity(intent);
                } else if (popup_activity.equalsIgnoreCase("Help")) {
                    Intent intent = new Intent(PopUpActivity.this, PageActivity.class);

                    onBackPressed();
                    startActivity(intent);

                } else if (popup_activity.equalsIgnoreCase("Home")) {
                    // Home starts nothing; it only runs the back handling.
                    onBackPressed();
                } else if (popup_activity.equalsIgnoreCase("PointLedger")) {
                    Intent intent = new Intent(PopUpActivity.this, DetailPointActivity.class);
                    onBackPressed();
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow is handled exactly like the close button and the back key.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is written after super.onBackPressed(), so the close button, up arrow, back key
        // and each navigating branch all leave show_popup false in Hawk.
        Hawk.put("show_popup", false);
    }


    /**
     * Posts the deal id to the GetDealDetail action and, on success, opens DealDetailActivity with
     * deal and merchant fields as extras. As an inner class it reads the activity's session_id,
     * helper, userdata, popup_activity_value and spinner directly.
     */
    class loadDealDetailAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, auth_id, action;
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        Response response;
        int response_code;
        String response_string, error_message;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... string) {
            url_api_server = "";
            auth_id = "";
            action = "GetDealDetail";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }
            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder ini_builder = new OkHttpClient.Builder();
                client = ini_builder.build();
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

            // Four form fields are sent: session id, UI language from Helper, the deal id from the
            // popup extra, and the member id at userdata[0].
            FormBody body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang",helper.getLanguage())
                    .add("deal_id", popup_activity_value)
                    .add("member_id", userdata[0])
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            System.out.println("deal id :" + popup_activity_value);

            // execute() blocks this worker thread until the reply arrives, which is why the call
            // sits in doInBackground and not on the main thread.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                // log the response outside production only
                if (ConfigApp.production_environment == false) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned marker is not read by onPostExecute, which works from the fields set
            // above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Only status 200 parses the body; any other code, including 0 from a failed call,
            // reaches the dialog branch, where the spinner stays visible until a dialog button is
            // pressed.
            if (response_code == 200) {
                viewer_progressbar.setVisibility(View.GONE);

                try {
                    // json all
                    response_json = new JSONObject(response_string);

                    // err_code is compared as a string, so "0" means success; a missing err_code
                    // throws JSONException, which is caught below and nothing is shown.
                    if (response_json.getString("err_code").equals("0")) {
                        // data
                        JSONObject data_json = response_json.getJSONObject("data");

                        String string_response = data_json.get("deal").toString();

                        // Parsing the deal's text form tells a JSON object apart from other shapes
                        // such as an array or a plain string; only an object leads on to the
                        // detail screen, anything else shows the not-found toast.
                        if (new JSONTokener(string_response).nextValue() instanceof JSONObject) {
                            // deal
                            JSONObject deal_json = data_json.getJSONObject("deal");
                            // merchant
                            JSONObject vendor_json = data_json.getJSONObject("merchant");
                            // Any field read with getString that is absent throws and aborts the
                            // whole launch; only status_deal uses optString and becomes an empty
                            // string when absent. point_get is read as an int and passed on as its
                            // decimal text, e.g. 25 becomes "25".
                            try {
                                // pindah activity
                                Intent intent = new Intent(PopUpActivity.this, DealDetailActivity.class);
                                intent.putExtra("deal_id", deal_json.getString("deal_id"));
                                intent.putExtra("merchant_id", deal_json.getString("merchant_id"));
                                intent.putExtra("deal_reward", vendor_json.getString("reward"));
                                intent.putExtra("merchant_name", vendor_json.getString("merchant_display_name"));
                                intent.putExtra("deal_title", deal_json.getString("deal_name"));
                                intent.putExtra("deal_price", deal_json.getString("price"));
                                intent.putExtra("deal_price_before", deal_json.getString("price_before"));
                                intent.putExtra("deal_promo", deal_json.getString("promo"));
                                intent.putExtra("deal_stock", deal_json.getString("stock"));
                                intent.putExtra("deal_description", deal_json.getString("description"));
                                intent.putExtra("deal_picture", deal_json.getString("image_url"));
                                intent.putExtra("deal_terms_condition", deal_json.getString("terms_condition"));
                                intent.putExtra("deal_expired_date", deal_json.getString("expired_date"));
                                intent.putExtra("deal_expired_time", deal_json.getString("exp_time"));
                                intent.putExtra("is_wishlist", deal_json.getString("is_wishlist"));
                                intent.putExtra("deal_expired_status", deal_json.optString("status_deal"));
                                intent.putExtra("point_get", String.valueOf(deal_json.getInt("point_get")));
                                // The popup is not closed on this path, so it remains beneath the
                                // detail screen and back returns to it.
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(PopUpActivity.this, Language.getLanguage(getString(R.string.Deal_tidak_ditemukan)), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // Code 2399 ends the session: after the toast, the whole task stack is
                        // finished, the stored user data cleared and the login screen started.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            // pindah activity ke halaman login
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                /* RESPONSE SERVER HERE IF NOT 200 */
                error_message = "";
                // 500 and 404 get their own messages; every other status, including 0, uses the
                // no-connection text. Each message ends with the code, e.g. status 503 gives the
                // no-connection text followed by ". (" + error-code label + " : 503)".
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                // setCancelable(false) keeps the back key and outside taps from dismissing the
                // dialog, so it closes only through retry or cancel.
                builder = new AlertDialog.Builder(PopUpActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                viewer_progressbar.setVisibility(View.VISIBLE);
                                load_detail_task = new loadDealDetailAsyncTask();
                                // Retry builds a fresh task because an AsyncTask instance can
                                // execute only once; it is queued on SERIAL_EXECUTOR, unlike the
                                // first run on THREAD_POOL_EXECUTOR.
                                load_detail_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                viewer_progressbar.setVisibility(View.GONE);
                            }
                        });

                // isFinishing stops the dialog from being shown once the activity has begun to
                // close, when its window may no longer be usable.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Fetches a gift via the GetGift action and opens GiftDetailActivity, mapping gift fields onto
     * the same deal_* extra names the deal flow uses, plus two exp_used extras.
     */
    class loadGiftDetailAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, auth_id, action;
        OkHttpClient client;
        FormBody.Builder form_builder;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        Response response;
        int response_code;
        String response_string, error_message;
        JSONObject response_json;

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
                OkHttpClient.Builder ini_builder = new OkHttpClient.Builder();
                client = ini_builder.build();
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

            // The gift request sends no member_id; only session id, language and gift id are
            // posted.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("gift_id", popup_activity_value);
            FormBody body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                // log the response outside production only
                if (ConfigApp.production_environment == false) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden before the status check here, so it also goes away on errors
            // and when no gift is found.
            viewer_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    // json all
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {

                        // data
                        JSONObject data_json = response_json.getJSONObject("data");

                        JSONArray result_response = data_json.getJSONArray("gift");
                        // only the first gift is shown
                        if (data_json.getString("total_gift").equalsIgnoreCase("0") == false) {

                            JSONObject gift_item = result_response.getJSONObject(0);

                            // pindah activity
                            Intent intent = new Intent(PopUpActivity.this, GiftDetailActivity.class);
                            intent.putExtra("deal_id", gift_item.getString("gift_id"));
                            intent.putExtra("merchant_id", gift_item.getString("vendor_id"));
                            intent.putExtra("merchant_name", gift_item.getString("vendor_name"));
                            intent.putExtra("deal_title", gift_item.getString("gift_name"));
                            intent.putExtra("deal_price", gift_item.getString("poin"));
                            // Fields a gift lacks get fixed values so the detail screen receives
                            // the same keys as for a deal.
                            intent.putExtra("deal_price_before", "-");
                            intent.putExtra("deal_promo", "");
                            intent.putExtra("deal_stock", gift_item.getString("stock"));
                            intent.putExtra("deal_description", "Ini Hadiah");
                            intent.putExtra("deal_picture", gift_item.getString("image_gift"));
                            intent.putExtra("deal_terms_condition", "Hanya Bisa dibeli menggunakan Point");
                            intent.putExtra("deal_expired_date", gift_item.getString("expired_gift_date"));
                            intent.putExtra("deal_expired_time", gift_item.getString("exp_time"));
                            intent.putExtra("deal_expired_status", gift_item.getString("status"));
                            intent.putExtra("deal_reward", "");
                            // has plus isNull turn both an absent key and a JSON null into an
                            // empty string; getString alone would throw on an absent key and give
                            // the text "null" for a JSON null.
                            intent.putExtra("exp_used_date", (gift_item.has("exp_used_date") && gift_item.isNull("exp_used_date") == false) ? gift_item.getString("exp_used_date") :"");
                            intent.putExtra("exp_used_time", (gift_item.has("exp_used_time") && gift_item.isNull("exp_used_time") == false) ? gift_item.getString("exp_used_time") :"");

                            // Unlike the deal flow, the popup runs its back handling before the
                            // gift screen starts.
                            onBackPressed();

                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // Same session-expiry handling as the deal task, except that login is
                        // started before finishAffinity here.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            // pindah activity ke halaman login
                            startActivity(new Intent(PopUpActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                /* RESPONSE SERVER HERE IF NOT 200 */
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                builder = new AlertDialog.Builder(PopUpActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                viewer_progressbar.setVisibility(View.VISIBLE);
                                loadGiftDetailAsyncTask load_gift_task = new loadGiftDetailAsyncTask();
                                // Gift retries run on THREAD_POOL_EXECUTOR again, as the first run
                                // did.
                                load_gift_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only dismisses the dialog; the spinner was already hidden
                                // at the top of onPostExecute.
                                dialog.cancel();
                            }
                        });

                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
