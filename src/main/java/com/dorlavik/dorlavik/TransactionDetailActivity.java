/*
 * Shows the details of one transaction, named by the "code" intent extra, by posting it with the
 * session id and language to the GetTransaction endpoint and filling the screen from the JSON
 * reply. onCreate binds every view, sets the localized labels and starts
 * loadTransactionDetailAsyncTask. doInBackground only performs the HTTP call and keeps the status
 * code and body in task fields; onPostExecute parses them on the main thread and updates the
 * views. The task reads activity fields such as session_id, transaction_code, helper and mode, and
 * writes merchant_id, deal_id, deal_name and deal_picture, which the redeem-place click handler
 * later sends to RedeemPlaceActivity. A failed HTTP reply opens a dialog that can start a fresh
 * task or close the screen.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.deal.RedeemPlaceActivity;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransactionDetailActivity extends MSAppCompatActivity {

    TextView code_textview, otp_textview, redeem_expired_textview, payment_textview, total_textview, balance_textview, reward_textview, bonus_reward_textview,
            jumlah_textview, harga_textview, status_textview, promo_textview, datetime_textview, titleToolbarTextView;
    LinearLayout payment_linearlayout, datetime_linearlayout, balance_linearlayout, reward_linearlayout,
            redeem_place_layout, redeem_expired_linearlayout, lineOtp, bonus_reward_linearlayout, total_linearlayout;
    LinearLayout balance_refund_linearlayout, reward_refund_linearlayout;
    TextView balance_refund_textview, reward_refund_textview, balance_refund_tv,reward_refund_tv;
    TextView pembayaran_tv, metode_bayar_tv, total_pembayaran_tv, saldo_tv, penggunaan_reward_tv, bonus_reward_tv,
            jumlah_tv, promo_tv, harga_tv, datetime_tv, valid_hingga_tv, merchant_branch_count_textview, lihat_semua_lokasi_tv;

    ImageView deal_imageview;
    TextView deal_title_textview;
    /**
     * Copied from the "mode" intent extra and may be null. Only a case-insensitive "manual"
     * changes behaviour: it hides the OTP row, takes the picture from the merchant object and
     * makes an approved transaction show the Lunas label.
     */
    String mode;
    String session_id;
    /**
     * Read from the "code" extra in onCreate. It is both sent as the "code" form field and shown
     * after the transaction-code label.
     */
    String transaction_code;
    Helper helper;
    ProgressBar detail_progressbar;
    /**
     * Replaced by a new instance on every retry, because an AsyncTask can be executed only once.
     */
    loadTransactionDetailAsyncTask load_transaction_detail_task;
    Bundle extras;
    /**
     * Created in onPostExecute. On a default English locale the pattern turns 1500 into "1,500"
     * and 2500.75 into "2,500.75": it groups by three and keeps at most two fraction digits.
     */
    DecimalFormat formatter;
    AlertDialog.Builder builder;
    /**
     * exp_date and exp_time are filled only when the first deal has a non-empty exp_redeem;
     * deal_id, deal_name and deal_picture are filled from the first deal whatever its expiry.
     */
    String exp_date, exp_time, deal_name, deal_picture, deal_id;
    /**
     * Its content is never read. Only whether it is non-null matters, and that decides in
     * onBackPressed whether MainActivity is reopened.
     */
    String status;
    /**
     * Reused in onPostExecute: first to parse the server timestamp, then reassigned to format it
     * for display.
     */
    SimpleDateFormat spf;

    Toolbar main_toolbar;

    /**
     * Stays empty unless the reply's "merchant" value is a JSON object.
     * It is sent to RedeemPlaceActivity either way.
     */
    String merchant_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_detail);

        mode = getIntent().getStringExtra("mode");
        // The extra is read only when present, so status stays null for callers that do not send
        // it.
        if (getIntent().getStringExtra("status") != null) {
            status = getIntent().getStringExtra("status");
        }
        // Must exist before the task starts, because doInBackground reads the language and the
        // session id through helper on the background thread.
        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();

        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);

        deal_imageview = (ImageView) findViewById(R.id.deal_imageview);
        deal_title_textview = (TextView) findViewById(R.id.deal_title_textview);
        code_textview = (TextView) findViewById(R.id.code_textview);
        otp_textview = (TextView) findViewById(R.id.otp_textview);
        redeem_expired_textview = (TextView) findViewById(R.id.redeem_expired_textview);
        payment_linearlayout = (LinearLayout) findViewById(R.id.payment_linearlayout);
        total_linearlayout = (LinearLayout) findViewById(R.id.total_linearlayout);
        balance_linearlayout = (LinearLayout) findViewById(R.id.balance_linearlayout);
        reward_linearlayout = (LinearLayout) findViewById(R.id.reward_linearlayout);
        bonus_reward_linearlayout = (LinearLayout) findViewById(R.id.bonus_reward_linearlayout);
        redeem_place_layout = (LinearLayout) findViewById(R.id.redeem_place_layout);
        redeem_expired_linearlayout = (LinearLayout) findViewById(R.id.redeem_expired_linearlayout);
        lineOtp = (LinearLayout) findViewById(R.id.lineOtp);
        datetime_linearlayout  = (LinearLayout) findViewById(R.id.datetime_linearlayout);
        payment_textview = (TextView) findViewById(R.id.payment_textview);
        total_textview = (TextView) findViewById(R.id.total_textview);
        balance_textview = (TextView) findViewById(R.id.balance_textview);
        reward_textview = (TextView) findViewById(R.id.reward_textview);
        bonus_reward_textview = (TextView) findViewById(R.id.bonus_reward_textview);
        status_textview = (TextView) findViewById(R.id.status_textview);
        jumlah_tv = (TextView) findViewById(R.id.jumlah_tv);
        jumlah_textview = (TextView) findViewById(R.id.jumlah_textview);
        harga_tv = (TextView) findViewById(R.id.harga_tv);
        harga_textview = (TextView) findViewById(R.id.harga_textview);
        promo_tv = (TextView) findViewById(R.id.promo_tv);
        promo_textview = (TextView) findViewById(R.id.promo_textview);
        datetime_tv = (TextView) findViewById(R.id.datetime_tv);
        datetime_textview = (TextView) findViewById(R.id.datetime_textview);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        pembayaran_tv = (TextView) findViewById(R.id.pembayaran_tv);
        metode_bayar_tv = (TextView) findViewById(R.id.metode_bayar_tv);
        total_pembayaran_tv = (TextView) findViewById(R.id.total_pembayaran_tv);
        saldo_tv = (TextView) findViewById(R.id.saldo_tv);
        penggunaan_reward_tv = (TextView) findViewById(R.id.penggunaan_reward_tv);
        bonus_reward_tv = (TextView) findViewById(R.id.bonus_reward_tv);
        valid_hingga_tv = (TextView) findViewById(R.id.valid_hingga_tv);
        merchant_branch_count_textview = (TextView) findViewById(R.id.merchant_branch_count_textview);
        lihat_semua_lokasi_tv = (TextView) findViewById(R.id.lihat_semua_lokasi_tv);
        titleToolbarTextView = (TextView) findViewById(R.id.txt_toolbar);
        balance_refund_linearlayout = (LinearLayout) findViewById(R.id.balance_refund_linearlayout);
        reward_refund_linearlayout = (LinearLayout) findViewById(R.id.reward_refund_linearlayout);
        balance_refund_tv = (TextView) findViewById(R.id.balance_refund_tv);
        balance_refund_textview = (TextView) findViewById(R.id.balance_refund_textview);
        reward_refund_tv = (TextView) findViewById(R.id.reward_refund_tv);
        reward_refund_textview = (TextView) findViewById(R.id.reward_refund_textview);

        // getExtras returns null when the intent carries no extras, so this screen requires the
        // caller to send at least the "code" extra; without it the next line throws.
        extras = getIntent().getExtras();
        transaction_code = extras.getString("code");

        // Each label passes its string resource through Language.getLanguage before display. The
        // toolbar text keeps the loading label until a successful reply replaces it with the
        // transaction-type title.
        lihat_semua_lokasi_tv.setText(Language.getLanguage(getString(R.string.Lihat_semua_lokasi)));
        merchant_branch_count_textview.setText(Language.getLanguage(getString(R.string.Deal_dapat_diredeem_di_lokasi_berikut)));
        valid_hingga_tv.setText(Language.getLanguage(getString(R.string.Valid_Hingga)));
        bonus_reward_tv.setText(Language.getLanguage(getString(R.string.Bonus_Reward)));
        saldo_tv.setText(Language.getLanguage(getString(R.string.Saldo)));
        metode_bayar_tv.setText(Language.getLanguage(getString(R.string.Metode_Bayar)));
        pembayaran_tv.setText(Language.getLanguage(getString(R.string.Pembayaran)));
        total_pembayaran_tv.setText(Language.getLanguage(getString(R.string.Total_Pembayaran)));
        penggunaan_reward_tv.setText(Language.getLanguage(getString(R.string.Penggunaan_Reward)));
        jumlah_tv.setText(Language.getLanguage(getString(R.string.jumlah)));
        promo_tv.setText(Language.getLanguage(getString(R.string.Promo)));
        harga_tv.setText(Language.getLanguage(getString(R.string.Harga)));
        datetime_tv.setText(Language.getLanguage(getString(R.string.Tanggal_dan_Waktu)));
        balance_refund_tv.setText(Language.getLanguage(getString(R.string.balance_refund)));
        reward_refund_tv.setText(Language.getLanguage(getString(R.string.reward_refund)));
        titleToolbarTextView.setText(Language.getLanguage(getString(R.string.loading)));

        // The toolbar's own title is blanked because the visible title is drawn by
        // titleToolbarTextView.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Shown before the request starts; onPostExecute hides it again whatever the outcome.
        detail_progressbar.setVisibility(View.VISIBLE);
        load_transaction_detail_task = new loadTransactionDetailAsyncTask();
        // Uses the thread-pool executor rather than the default serial one, so this request never
        // waits behind other AsyncTasks. The retry button starts its task the same way.
        load_transaction_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so it follows the same routing as
            // the system back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Only callers that supplied a "status" extra get the broadcast and the return to
        // MainActivity's balance page. Other callers simply return to whatever is below this
        // screen.
        if (status != null) {
            // Notifies any receiver registered for the "MainActivityNotification" action, with
            // is_authenticated set to true.
            Intent notification_intent = new Intent("MainActivityNotification");
            if (notification_intent != null) {
                notification_intent.putExtra("is_authenticated", true);
                sendBroadcast(notification_intent);
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("page", "balance");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // With CLEAR_TOP and SINGLE_TOP together, an existing MainActivity in the task has the
            // activities above it removed and receives this intent through onNewIntent instead of
            // being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
        // Reached on both paths, so this screen always closes after back.
        finish();
    }

    /**
     * Keeps all state for one request in its own fields. doInBackground fills response_code and
     * response_string, and onPostExecute reads them, so the String result passed between them
     * carries no data.
     */
    class loadTransactionDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        Request request;
        FormBody body;
        /**
         * Stays at its default of 0 when the call throws IOException. onPostExecute then falls
         * into the generic no-connection message and shows error code 0.
         */
        int response_code;
        JSONObject response_json;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        String url_api_server = "";
        String auth_id = "";
        String action = "";

        String response_string, error_message;

        @Override
        protected String doInBackground(String... strings) {
            // These are reset at the start of each run so that the URL is rebuilt from scratch.
            action = "GetTransaction";
            url_api_server = "";
            auth_id = "";

            // Only the scheme depends on secure_connection; the host comes from the environment
            // switch below.
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                // Default certificate and hostname verification
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }
            else
            {
                client = new OkHttpClient();
            }

            // The base URL and auth_id are chosen by production_environment. The same flag also
            // turns off the response logging further down.
            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production; //PRODUCTION
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development; //DEVELOPMENT
                auth_id = ConfigApp.auth_id_development;
            }

            // The action name is appended directly with no separator, so the configured base URL
            // must already end where the action path begins. For example, scheme + base +
            // "GetTransaction".
            url_api_server = url_api_server + action;

            // The server identifies the user by session_id and the transaction by code. The lang
            // value comes from helper and may affect the language of err_message.
            body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("code", transaction_code)
                    .build();

            request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {
                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread. The whole body is read into a string so that onPostExecute can parse it
                // later.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw reply is logged only outside production.
                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                // The failure is only printed. response_code stays 0, and onPostExecute turns that
                // into the retry dialog.
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so every view update below is done here and not in
            // doInBackground.
            detail_progressbar.setVisibility(View.GONE);

            // Only HTTP 200 is parsed. Every other code, including the 0 left by a network
            // failure, goes to the dialog branch.
            if (response_code == 200) {
                try {
                    JSONObject transaction_json;
                    JSONObject deals_json;
                    JSONArray jsonArray;

                    response_json = new JSONObject(response_string);
                    // An HTTP 200 reply can still report a failure. Any err_code other than "0"
                    // shows the server's err_message as a toast and leaves the rest of the screen
                    // unfilled.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json = response_json.getJSONObject("data");
                        transaction_json = json.getJSONObject("transaction");
                        // Only the first entry of "deals" is shown. An empty array makes
                        // getJSONObject(0) throw JSONException, which ends all remaining updates
                        // and leaves the title on the loading text.
                        jsonArray = transaction_json.getJSONArray("deals");
                        deals_json = jsonArray.getJSONObject(0);

                        // The date row is hidden when the field is null or empty. Otherwise the
                        // server string is shown unchanged.
                        if (transaction_json.isNull("date") || transaction_json.getString("date").isEmpty()) {
                            datetime_linearlayout.setVisibility(View.GONE);
                        } else {
                            datetime_linearlayout.setVisibility(View.VISIBLE);
                            datetime_textview.setText(transaction_json.getString("date"));
                        }

                        code_textview.setText(Language.getLanguage(getString(R.string.Kode_transaksi)) + " : " + transaction_code);

                        // The match ignores case, so "balance" and "BALANCE" both show only the
                        // balance row, REWARD shows only the reward row and BOTH shows both. Any
                        // other value is displayed verbatim with both rows hidden.
                        if (transaction_json.getString("payment_type").equalsIgnoreCase("BALANCE")) {
                            payment_textview.setText(Language.getLanguage(getString(R.string.Saldo)).toUpperCase());
                            balance_linearlayout.setVisibility(View.VISIBLE);
                            reward_linearlayout.setVisibility(View.GONE);
                        } else if (transaction_json.getString("payment_type").equalsIgnoreCase("REWARD")) {
                            payment_textview.setText(Language.getLanguage(getString(R.string.Reward)).toUpperCase());
                            balance_linearlayout.setVisibility(View.GONE);
                            reward_linearlayout.setVisibility(View.VISIBLE);
                        } else if (transaction_json.getString("payment_type").equalsIgnoreCase("BOTH")) {
                            payment_textview.setText(Language.getLanguage(getString(R.string.Saldo_Reward)).toUpperCase());
                            balance_linearlayout.setVisibility(View.VISIBLE);
                            reward_linearlayout.setVisibility(View.VISIBLE);
                        } else {
                            payment_textview.setText(transaction_json.getString("payment_type"));
                            balance_linearlayout.setVisibility(View.GONE);
                            reward_linearlayout.setVisibility(View.GONE);
                        }

                        // The redeem-place link is shown only for transactions of type "deal".
                        if (transaction_json.getString("type").equalsIgnoreCase("deal")) {
                            redeem_place_layout.setVisibility(View.VISIBLE);
                        } else {
                            redeem_place_layout.setVisibility(View.GONE);
                        }

                        // A null type and any unrecognised type both get the Transaksi_Gift title.
                        // Only "integration" also shows refund rows.
                        if (!transaction_json.isNull("type")) {
                            if (transaction_json.getString("type").equalsIgnoreCase("manual")) {
                                titleToolbarTextView.setText(Language.getLanguage(getString(R.string.Transaksi_Manual)));
                            } else if (transaction_json.getString("type").equalsIgnoreCase("counter")) {
                                titleToolbarTextView.setText(Language.getLanguage(getString(R.string.Transaksi_Counter)));
                            } else if (transaction_json.getString("type").equalsIgnoreCase("deal")) {
                                titleToolbarTextView.setText(Language.getLanguage(getString(R.string.Transaksi_Deal)));
                            } else if (transaction_json.getString("type").equalsIgnoreCase("integration")) {
                                titleToolbarTextView.setText(Language.getLanguage(getString(R.string.Transaksi)));
                                // Any failure while parsing balance_refund is swallowed here.
                                // Because the row is made visible before the amount is parsed, a
                                // non-numeric value leaves a visible row with its layout's default
                                // text.
                                try {
                                    if (transaction_json.has("balance_refund") && !transaction_json.isNull("balance_refund") && !transaction_json.getString("balance_refund").isEmpty()) {
                                        formatter = new DecimalFormat("#,###,###,###.##");
                                        balance_refund_linearlayout.setVisibility(View.VISIBLE);
                                        balance_refund_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(transaction_json.getString("balance_refund"))));
                                    }
                                }catch (Exception ex){}
                                // Unlike balance_refund, the reward refund is shown as the raw
                                // server string, without currency or number formatting.
                                if (transaction_json.has("reward_refund") && !transaction_json.isNull("reward_refund") && !transaction_json.getString("reward_refund").isEmpty()) {
                                    reward_refund_linearlayout.setVisibility(View.VISIBLE);
                                    reward_refund_textview.setText(transaction_json.getString("reward_refund"));
                                }
                            } else {
                                titleToolbarTextView.setText(Language.getLanguage(getString(R.string.Transaksi_Gift)));
                            }
                        } else {
                            titleToolbarTextView.setText(Language.getLanguage(getString(R.string.Transaksi_Gift)));
                        }

                        // An empty deal_otp hides the OTP text. In manual mode the whole OTP row
                        // is hidden further down anyway.
                        if (!deals_json.getString("deal_otp").equalsIgnoreCase("")) {
                            otp_textview.setText(Language.getLanguage(getString(R.string.Kode_Otp)) + " : " + deals_json.getString("deal_otp"));
                        } else {
                            otp_textview.setVisibility(View.GONE);
                        }

                        formatter = new DecimalFormat("#,###,###,###.##");

                        jumlah_textview.setText(deals_json.getString("qty"));
                        // promo and unit_price must be numeric strings; Double.parseDouble throws
                        // NumberFormatException otherwise, which is caught below and ends all
                        // remaining updates.
                        promo_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(deals_json.getString("promo"))));
                        harga_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(deals_json.getString("unit_price"))));
                        // A null total, balance_use, reward_use or reward_get shows "-". The two
                        // reward figures are formatted numbers without the currency prefix.
                        total_textview.setText((!transaction_json.isNull("total")) ? helper.getCurrency() + " " + formatter.format(Double.parseDouble(transaction_json.getString("total"))) : "-");
                        balance_textview.setText((!transaction_json.isNull("balance_use")) ? helper.getCurrency() + " " + formatter.format(Double.parseDouble(transaction_json.getString("balance_use"))) : "-");
                        reward_textview.setText((!transaction_json.isNull("reward_use")) ? formatter.format(Double.parseDouble(transaction_json.getString("reward_use"))) : "-");
                        bonus_reward_textview.setText((!transaction_json.isNull("reward_get")) ? formatter.format(Double.parseDouble(transaction_json.getString("reward_get"))) : "-");

                        deal_title_textview.setText(deals_json.getString("deal_name"));

                        // Manual transactions take their picture from the merchant object. A
                        // missing or malformed merchant falls back to the icon_upload_deal
                        // drawable through the catch.
                        if (mode != null && mode.equalsIgnoreCase("manual")) {
                            lineOtp.setVisibility(View.GONE);
                            try {
                                JSONObject merchantJson = json.getJSONObject("merchant");
                                if(!merchantJson.isNull("image_url") && !merchantJson.getString("image_url").isEmpty()){
                                    Glide.with(getBaseContext()).load(merchantJson.getString("image_url")).into(deal_imageview);
                                }else{
                                    Glide.with(getBaseContext()).load(R.drawable.icon_upload_deal).into(deal_imageview);
                                }
                            }catch (Exception ex){
                                Glide.with(getBaseContext()).load(R.drawable.icon_upload_deal).into(deal_imageview);
                            }
                        }else {
                            // Other modes prefer the deal's image_url. When that is empty they use
                            // the merchant's image_url, and a "merchant" value that is not an
                            // object throws here and skips everything that follows.
                            if (!deals_json.getString("image_url").isEmpty()) {
                                Glide.with(getBaseContext()).load(deals_json.getString("image_url")).placeholder(R.drawable.icon_upload_deal).into(deal_imageview);
                            } else {
                                JSONObject merchant_json = json.getJSONObject("merchant");
                                Glide.with(getBaseContext()).load(merchant_json.getString("image_url")).placeholder(R.drawable.icon_upload_deal).into(deal_imageview);
                            }
                        }

                        // The deal fields used by the redeem-place click are filled whatever the
                        // expiry; an empty exp_redeem hides the whole expiry row.
                        deal_name = deals_json.getString("deal_name");
                        deal_picture = deals_json.getString("image_url");
                        deal_id = deals_json.getString("deal_id");

                        // The merchant value is tokenized first to check whether it is a JSON
                        // object, because it may also be another kind of JSON value. Only an
                        // object yields a merchant_id; otherwise merchant_id keeps its
                        // previous value.
                        String merchantDetailJson = json.get("merchant").toString();
                        Object value=new JSONTokener(merchantDetailJson).nextValue();
                        if( value instanceof JSONObject){
                            JSONObject merchantJson = json.getJSONObject("merchant");
                            merchant_id = merchantJson.getString("merchant_id");
                        }

                        if (!deals_json.getString("exp_redeem").isEmpty()) {
                            exp_date = deals_json.getString("exp_redeem");
                            // The server value must match yyyy-MM-dd HH:mm:ss. It is re-rendered
                            // as dd MMM yyyy, which drops the time part, and exp_redeem_time is
                            // then appended separately. A value that does not match throws
                            // ParseException.
                            spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date newDate = spf.parse(exp_date);
                            spf = new SimpleDateFormat("dd MMM yyyy");
                            exp_date = spf.format(newDate);

                            exp_time = deals_json.getString("exp_redeem_time");
                            redeem_expired_textview.setText(exp_date + " " + exp_time);
                        } else {
                            redeem_expired_linearlayout.setVisibility(View.GONE);
                        }

                        // The status label ignores case. expired, approved, REJECTED and CANCELED
                        // share one background colour, and pending and SUCCESS share the other. An
                        // unlisted status leaves the label as the layout defines it.
                        if (deals_json.getString("redeem_status").equalsIgnoreCase("expired")) {
                            status_textview.setText(Language.getLanguage(getString(R.string.Expired)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#c0392b"));
                        } else if (deals_json.getString("redeem_status").equalsIgnoreCase("pending")) {
                            status_textview.setText(Language.getLanguage(getString(R.string.Belum_Terpakai)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#27ae60"));
                        } else if (deals_json.getString("redeem_status").equalsIgnoreCase("approved")) {
                            // An approved transaction shows Lunas when its type is "integration"
                            // or the mode is manual, and Terpakai in every other case, including a
                            // null type.
                            if (!transaction_json.isNull("type")) {
                                if (transaction_json.getString("type").equalsIgnoreCase("integration")) {
                                    status_textview.setText(Language.getLanguage(getString(R.string.Lunas)).toUpperCase());
                                } else if (mode != null && mode.equalsIgnoreCase("manual")) {
                                    status_textview.setText(Language.getLanguage(getString(R.string.Lunas)).toUpperCase());
                                } else {
                                    status_textview.setText(Language.getLanguage(getString(R.string.Terpakai)).toUpperCase());
                                }
                            } else {
                                if (mode != null && mode.equalsIgnoreCase("manual")) {
                                    status_textview.setText(Language.getLanguage(getString(R.string.Lunas)).toUpperCase());
                                }else{
                                    status_textview.setText(Language.getLanguage(getString(R.string.Terpakai)).toUpperCase());
                                }

                            }
                            status_textview.setBackgroundColor(Color.parseColor("#c0392b"));
                        } else if (deals_json.getString("redeem_status").equalsIgnoreCase("SUCCESS")) {
                            status_textview.setText(Language.getLanguage(getString(R.string.Sukses)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#27ae60"));
                        } else if (deals_json.getString("redeem_status").equalsIgnoreCase("REJECTED")) {
                            status_textview.setText(Language.getLanguage(getString(R.string.Ditolak)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#c0392b"));
                        } else if (deals_json.getString("redeem_status").equalsIgnoreCase("CANCELED")) {
                            status_textview.setText(Language.getLanguage(getString(R.string.Dibatalkan)).toUpperCase());
                            status_textview.setBackgroundColor(Color.parseColor("#c0392b"));
                        }

                        // Registered on every successful load. It reads the activity fields when
                        // tapped, so it sends the deal and merchant stored above.
                        redeem_place_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getBaseContext(), RedeemPlaceActivity.class);
                                i.putExtra("merchant_id", merchant_id);
                                i.putExtra("deal_id", deal_id);
                                i.putExtra("deal_name", deal_name);
                                i.putExtra("deal_picture", deal_picture);
                                startActivity(i);
                            }
                        });

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                // The message depends on the code: 500 gives the server-error text, 404 the
                // page-not-found text, and anything else, including 0, the no-connection text.
                // Each message ends with the numeric code.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be dismissed by back or by touching outside it, so the user
                // must either retry or leave the screen.
                builder = new AlertDialog.Builder(TransactionDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The retry repeats the startup sequence from onCreate with a new
                                // task, because the finished instance cannot run again.
                                detail_progressbar.setVisibility(View.VISIBLE);
                                load_transaction_detail_task = new loadTransactionDetailAsyncTask();
                                load_transaction_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling closes this screen directly, without the
                                // onBackPressed routing to MainActivity.
                                finish();
                            }
                        });

                // Skips the dialog when the activity is already closing, for example when the user
                // left while the request was running.
                if (!isFinishing())
                    builder.show();
            }
        }
    }
}
