/*
 * Turns a notification type string into the matching screen by starting an Activity with extras.
 * The extras come either from values stored in SharedPreferences or from a map of message data.
 * Both proses overloads switch on the same case labels, but they differ in defaults and in some
 * key names. With preferences, a missing key becomes ""; with the map, it becomes null, and
 * Withdraw, MemberTransactionRedeemGift and News read other keys. Only "GiftDetail" does network
 * work: loadGiftDetailAsyncTask posts GetGift on a pool thread, then on the UI thread opens
 * GiftDetailActivity, shows the server message, or offers a retry dialog.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.history.NotificationConfirmActivity;
import com.dorlavik.dorlavik.merchant.MerchantActivity;
import com.dorlavik.dorlavik.point.GiftDetailActivity;
import com.dorlavik.dorlavik.point.PointActivity;
import com.dorlavik.dorlavik.point.TransactionDetailGiftActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static entry points. Each call opens at most one screen directly, except
 * "GiftDetail", which opens its screen later from the async task.
 */
public class NotificationAction {


    /**
     * Reads every value with a "" default, so a missing preference key becomes an empty extra
     * rather than a null one. A content value matching no case does nothing, and a null content
     * throws NullPointerException from the String switch.
     */
    public static void proses(Activity activity, String content, SharedPreferences sharedPreferences) {

        switch (content) {
            case "GeneralWebView":
                Intent generalwebview = new Intent(activity, ViewerActivity.class);
                generalwebview.putExtra("mode", "url");
                generalwebview.putExtra("url", sharedPreferences.getString("url", ""));
                activity.startActivity(generalwebview);
                break;

            case "MerchantDetail":
                Intent merchantdetail = new Intent(activity, MerchantActivity.class);
                merchantdetail.putExtra("merchant_id", sharedPreferences.getString("merchant_id", ""));
                activity.startActivity(merchantdetail);
                break;

            case "OrderDetail":
                Intent orderdetail = new Intent(activity, TransactionDetailActivity.class);
                orderdetail.putExtra("code", sharedPreferences.getString("transaction_code", ""));
                activity.startActivity(orderdetail);
                break;

            case "DealDetail":
                Intent dealdetail = new Intent(activity, DealDetailActivity.class);
                dealdetail.putExtra("deal_id", sharedPreferences.getString("deal_id", ""));
                activity.startActivity(dealdetail);
                break;

            // The "status" and "is_detail_confirm" extras are fixed strings. Only topup_id comes
            // from stored data.
            case "Topup":
                Intent topupdeal = new Intent(activity, TopupDetailActivity.class);
                topupdeal.putExtra("status", "history");
                topupdeal.putExtra("topup_id", sharedPreferences.getString("topup_id", ""));
                topupdeal.putExtra("is_detail_confirm", "1");
                activity.startActivity(topupdeal);
                break;

            // Reads preference key "withdraw_id", whereas the map overload fills the same extra
            // from "member_withdraw_code".
            case "Withdraw":
                Intent withdrawdeal = new Intent(activity, WithdrawDetailActivity.class);
                withdrawdeal.putExtra("status", "notification");
                withdrawdeal.putExtra("withdraw_id", sharedPreferences.getString("withdraw_id", ""));
                activity.startActivity(withdrawdeal);
                break;

            case "TransactionGift":
                Intent transactiongiftdeal = new Intent(activity, TransactionDetailGiftActivity.class);
                transactiongiftdeal.putExtra("code", sharedPreferences.getString("transaction_code", ""));
                activity.startActivity(transactiongiftdeal);
                break;

            // Opens DealDetailActivity keyed by deal_id, the same as "DealDetail", not a
            // transaction screen.
            case "TransactionDeal":
                Intent transactiondeal = new Intent(activity, DealDetailActivity.class);
                transactiondeal.putExtra("deal_id", sharedPreferences.getString("deal_id", ""));
                activity.startActivity(transactiondeal);
                break;

            // Same target as OrderDetail, plus mode "manual".
            case "TransactionCounter":
                Intent transactionCounter = new Intent(activity, TransactionDetailActivity.class);
                transactionCounter.putExtra("mode", "manual");
                transactionCounter.putExtra("code", sharedPreferences.getString("transaction_code", ""));
                activity.startActivity(transactionCounter);
                break;

            // The three MyDeal cases build identical intents; only the case label differs.
            case "MyDealNotUsed":
                Intent mydealnotused = new Intent(activity, TransactionDetailActivity.class);
                mydealnotused.putExtra("code", sharedPreferences.getString("transaction_code", ""));
                activity.startActivity(mydealnotused);
                break;

            case "MyDealUsed":
                Intent mydealused = new Intent(activity, TransactionDetailActivity.class);
                mydealused.putExtra("code", sharedPreferences.getString("transaction_code", ""));
                activity.startActivity(mydealused);
                break;

            case "MyDealExpired":
                Intent mydealexp = new Intent(activity, TransactionDetailActivity.class);
                mydealexp.putExtra("code", sharedPreferences.getString("transaction_code", ""));
                activity.startActivity(mydealexp);
                break;

            // The extra "type" is the constant "notification"; the record is identified only by
            // ref_id.
            case "BalanceManualMember":
                Intent balance_manual = new Intent(activity, BalanceDetailActivity.class);
                balance_manual.putExtra("type", "notification");
                balance_manual.putExtra("ref_id", sharedPreferences.getString("ref_id", ""));
                activity.startActivity(balance_manual);
                break;

            case "TransactionManual":
                // The comparison ignores case, so "pending" also opens the confirmation screen. A
                // missing status reads as "" and falls through to the manual transaction detail.
                if (sharedPreferences.getString("transaction_status", "").equalsIgnoreCase("PENDING")) {
                    activity.startActivity(new Intent(activity, NotificationConfirmActivity.class)
                            .putExtra("transaction_id", sharedPreferences.getString("transaction_id", ""))
                            .putExtra("code", sharedPreferences.getString("transaction_code", ""))
                            .putExtra("merchant_id", sharedPreferences.getString("merchant_id", ""))
                            .putExtra("merchant_branch_id", sharedPreferences.getString("merchant_branch_id", ""))
                            .putExtra("nominal", sharedPreferences.getString("nominal", ""))
                            .putExtra("merchant_name", sharedPreferences.getString("merchant_name", "")));
                } else {
                    activity.startActivity(new Intent(activity, TransactionDetailActivity.class)
                            .putExtra("mode", "manual")
                            .putExtra("code", sharedPreferences.getString("transaction_code", "")));
                }
                break;

            case "MemberTransactionRedeemGift":
                Intent transactiongift = new Intent(activity, TransactionDetailGiftActivity.class);
                transactiongift.putExtra("type", "notification");
                transactiongift.putExtra("code", sharedPreferences.getString("transaction_code", ""));
                activity.startActivity(transactiongift);
                break;

            case "News":
                Intent news_intent = new Intent(activity, ViewerActivity.class);
                news_intent.putExtra("mode", "news");

                // action_type is always attached here. action_id is added only when the type
                // equals "deal" or "merchant" ignoring case, and both cases read the same stored
                // key "action_id".
                if (sharedPreferences.getString("action_type", "") != null) {
                    news_intent.putExtra("action_type", sharedPreferences.getString("action_type", ""));
                    if (sharedPreferences.getString("action_type", "").equalsIgnoreCase("deal")) {
                        news_intent.putExtra("action_id", sharedPreferences.getString("action_id", ""));
                    }
                    if (sharedPreferences.getString("action_type", "").equalsIgnoreCase("merchant")) {
                        news_intent.putExtra("action_id", sharedPreferences.getString("action_id", ""));
                    }
                }

                // The body text is stored under "content" on this path; the map overload takes it
                // from "message".
                news_intent.putExtra("content", sharedPreferences.getString("content", ""));
                news_intent.putExtra("title", sharedPreferences.getString("title", ""));
                activity.startActivity(news_intent);
                break;

            case "GiftDetail":
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queueing on the default serial executor. Nothing opens until the request
                // finishes.
                new NotificationAction.loadGiftDetailAsyncTask(activity, sharedPreferences.getString("gift_id", "")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;

            case "PointDetail":
                // Ignores stored data and always opens PointActivity on page "1".
                activity.startActivity(new Intent(activity, PointActivity.class).putExtra("page", "1"));
                break;
        }
    }

    /**
     * Takes values straight from the map, so a missing key gives a null extra. The receiving
     * screen sees the key with no value. Case labels and targets mirror the preferences overload.
     */
    public static void proses(Activity activity, String content, Map<String, String> data) {

        switch (content) {
            case "GeneralWebView":
                Intent generalwebview = new Intent(activity, ViewerActivity.class);
                generalwebview.putExtra("mode", "url");
                generalwebview.putExtra("url", data.get("url"));
                activity.startActivity(generalwebview);
                break;

            case "MerchantDetail":
                Intent merchantdetail = new Intent(activity, MerchantActivity.class);
                merchantdetail.putExtra("merchant_id", data.get("merchant_id"));
                activity.startActivity(merchantdetail);
                break;

            case "OrderDetail":
                Intent orderdetail = new Intent(activity, TransactionDetailActivity.class);
                orderdetail.putExtra("code", data.get("transaction_code"));
                activity.startActivity(orderdetail);
                break;

            case "DealDetail":
                Intent dealdetail = new Intent(activity, DealDetailActivity.class);
                dealdetail.putExtra("deal_id", data.get("deal_id"));
                activity.startActivity(dealdetail);
                break;

            case "Topup":
                Intent topupdeal = new Intent(activity, TopupDetailActivity.class);
                topupdeal.putExtra("status", "history");
                topupdeal.putExtra("topup_id", data.get("topup_id"));
                topupdeal.putExtra("is_detail_confirm", "1");
                activity.startActivity(topupdeal);
                break;

            case "Withdraw":
                Intent withdrawdeal = new Intent(activity, WithdrawDetailActivity.class);
                withdrawdeal.putExtra("status", "notification");
                // The withdraw_id extra is filled from "member_withdraw_code", not "withdraw_id".
                withdrawdeal.putExtra("withdraw_id", data.get("member_withdraw_code"));
                activity.startActivity(withdrawdeal);
                break;

            case "TransactionGift":
                Intent transactiongiftdeal = new Intent(activity, TransactionDetailGiftActivity.class);
                transactiongiftdeal.putExtra("code", data.get("transaction_code"));
                activity.startActivity(transactiongiftdeal);
                break;

            case "TransactionDeal":
                Intent transactiondeal = new Intent(activity, DealDetailActivity.class);
                transactiondeal.putExtra("deal_id", data.get("deal_id"));
                activity.startActivity(transactiondeal);
                break;

            case "TransactionCounter":
                Intent transactionCounter = new Intent(activity, TransactionDetailActivity.class);
                transactionCounter.putExtra("mode", "manual");
                transactionCounter.putExtra("code", data.get("transaction_code"));
                activity.startActivity(transactionCounter);
                break;

            case "MyDealNotUsed":
                Intent mydealnotused = new Intent(activity, TransactionDetailActivity.class);
                mydealnotused.putExtra("code", data.get("transaction_code"));
                activity.startActivity(mydealnotused);
                break;

            case "MyDealUsed":
                Intent mydealused = new Intent(activity, TransactionDetailActivity.class);
                mydealused.putExtra("code", data.get("transaction_code"));
                activity.startActivity(mydealused);
                break;

            case "MyDealExpired":
                Intent mydealexp = new Intent(activity, TransactionDetailActivity.class);
                mydealexp.putExtra("code", data.get("transaction_code"));
                activity.startActivity(mydealexp);
                break;

            case "BalanceManualMember":
                Intent balance_manual = new Intent(activity, BalanceDetailActivity.class);
                balance_manual.putExtra("type", "notification");
                balance_manual.putExtra("ref_id", data.get("ref_id"));
                activity.startActivity(balance_manual);
                break;

            case "TransactionManual":
                // The literal sits on the left, so a missing transaction_status (null) is simply
                // unequal and goes to the manual detail branch instead of throwing.
                if ("PENDING".equalsIgnoreCase(data.get("transaction_status"))) {
                    activity.startActivity(new Intent(activity, NotificationConfirmActivity.class)
                            .putExtra("transaction_id", data.get("transaction_id"))
                            .putExtra("code", data.get("transaction_code"))
                            .putExtra("merchant_id", data.get("merchant_id"))
                            .putExtra("merchant_branch_id", data.get("merchant_branch_id"))
                            .putExtra("nominal", data.get("nominal"))
                            .putExtra("merchant_name", data.get("merchant_name")));
                } else {
                    activity.startActivity(new Intent(activity, TransactionDetailActivity.class)
                            .putExtra("mode", "manual")
                            .putExtra("code", data.get("transaction_code")));
                }
                break;

            case "MemberTransactionRedeemGift":
                Intent transactiongift = new Intent(activity, TransactionDetailGiftActivity.class);
                transactiongift.putExtra("type", "notification");
                // The code comes from "transactionGift_code" here, not "transaction_code".
                transactiongift.putExtra("code", data.get("transactionGift_code"));
                activity.startActivity(transactiongift);
                break;

            case "News":
                Intent news_intent = new Intent(activity, ViewerActivity.class);
                news_intent.putExtra("mode", "news");

                // This null check guards the equalsIgnoreCase calls below. For example,
                // action_type "Merchant" with vendor_id "17" gives action_id "17"; action_type
                // "deal" takes deal_id instead.
                if (data.get("action_type") != null) {
                    news_intent.putExtra("action_type", data.get("action_type"));
                    if (data.get("action_type").equalsIgnoreCase("deal")) {
                        news_intent.putExtra("action_id", data.get("deal_id"));
                    }
                    if (data.get("action_type").equalsIgnoreCase("merchant")) {
                        news_intent.putExtra("action_id", data.get("vendor_id"));
                    }
                }

                // The map's "message" becomes the "content" extra read by ViewerActivity in news
                // mode.
                news_intent.putExtra("content", data.get("message"));
                news_intent.putExtra("title", data.get("title"));
                activity.startActivity(news_intent);
                break;

            case "GiftDetail":
                // gift_id may be null here; the task sends "" in that case.
                new NotificationAction.loadGiftDetailAsyncTask(activity, data.get("gift_id")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;

            case "PointDetail":
                activity.startActivity(new Intent(activity, PointActivity.class).putExtra("page", "1"));
                break;
        }
    }

    /**
     * One instance per request. Its fields carry state from doInBackground, on a pool thread, to
     * onPostExecute, on the UI thread. The returned String is always "Executed"; the real outcome
     * travels in response_code and response_string. An AsyncTask can execute only once, so retries
     * build a new instance.
     */
    static class loadGiftDetailAsyncTask extends AsyncTask<String, Void, String> {

        String error_message, url_api_server, action, auth_id;
        Activity activity;
        FormBody.Builder form_builder;
        Helper helper;
        OkHttpClient client;
        Response response;
        int response_code;
        JSONObject response_json;
        String response_string;
        AlertDialog.Builder builder;

        String gift_id;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        /**
         * The Helper is created on the calling (UI) thread. It later supplies the session and
         * language for the form and clears user data on a session error.
         */
        public loadGiftDetailAsyncTask(Activity activity, String gift_id) {
            this.activity = activity;
            this.gift_id = gift_id;
            helper = new Helper(activity);
        }

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";

            action = "GetGift";

            if (ConfigApp.secure_connection)
                url_api_server = "https://";
            else
                url_api_server = "http://";

            if (ConfigApp.secure_connection) {
                // default platform certificate and hostname checks
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                client = okBuilder.build();
            } else {
                // Both branches produce a client with default settings; only the URL scheme
                // depends on secure_connection.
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

            // The form fields are sent as form-encoded POST parameters. A null gift_id is replaced
            // with "", because FormBody.Builder.add rejects null values.
            form_builder.add("session_id", helper.getSessionId());
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("gift_id", gift_id == null ? "" : gift_id);

            FormBody requestBody = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(requestBody).build();

            try {
                // execute() blocks, which is acceptable only because this runs off the UI thread.
                // body().string() reads the whole body and closes it. On IOException,
                // response_code keeps its default 0 and response_string stays null, so
                // onPostExecute takes the error-dialog branch.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                // The raw response is logged only outside production.
                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread. Only HTTP 200 is parsed; any other code, including 0 after a
            // failed call, goes to the error dialog below.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // err_code "0" means success. If total_gift is "0", nothing happens at all: no
                    // screen and no message.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_object = response_json.getJSONObject("data");
                        JSONArray gift_array = data_object.getJSONArray("gift");

                        if (!data_object.getString("total_gift").equalsIgnoreCase("0")) {

                            // Only the first gift in the array is used, even if several are
                            // returned.
                            JSONObject gift_array_object = gift_array.getJSONObject(0);

                            // Gift fields are mapped onto the deal_* extra names that
                            // GiftDetailActivity reads. deal_price carries the "poin" value, and
                            // price_before, promo, description, terms and reward are fixed
                            // strings.
                            Intent intent = new Intent(activity, GiftDetailActivity.class);
                            intent.putExtra("deal_id", gift_array_object.getString("gift_id"));
                            intent.putExtra("merchant_id", gift_array_object.getString("vendor_id"));
                            intent.putExtra("merchant_name", gift_array_object.getString("vendor_name"));
                            intent.putExtra("deal_title", gift_array_object.getString("gift_name"));
                            intent.putExtra("deal_price", gift_array_object.getString("poin"));
                            intent.putExtra("deal_price_before", "-");
                            intent.putExtra("deal_promo", "");
                            intent.putExtra("deal_stock", gift_array_object.getString("stock"));
                            intent.putExtra("deal_description", "Ini Hadiah");
                            intent.putExtra("deal_picture", gift_array_object.getString("image_gift"));
                            intent.putExtra("deal_terms_condition", "Hanya Bisa dibeli menggunakan Point");
                            intent.putExtra("deal_expired_date", gift_array_object.getString("expired_gift_date"));
                            intent.putExtra("deal_expired_time", gift_array_object.getString("exp_time"));
                            intent.putExtra("deal_expired_status", gift_array_object.getString("status"));
                            intent.putExtra("deal_reward", "");
                            // These two fields are optional. A missing key or a JSON null becomes
                            // "" instead of throwing JSONException.
                            intent.putExtra("exp_used_date", gift_array_object.has("exp_used_date") && !gift_array_object.isNull("exp_used_date") ? gift_array_object.getString("exp_used_date") : "");
                            intent.putExtra("exp_used_time", gift_array_object.has("exp_used_time") && !gift_array_object.isNull("exp_used_time") ? gift_array_object.getString("exp_used_time") : "");

                            activity.startActivity(intent);
                        }
                    } else {
                        // Any non-zero err_code shows err_message as a long toast. Code "2399"
                        // also opens LoginActivity, finishes every activity in this task's
                        // affinity, and then clears the stored user data.
                        Toast.makeText(activity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing field is only printed to the log; the user sees
                    // no message and no screen.
                    e.printStackTrace();
                }
            } else {
                // Picks one string resource per case: 500, 404, and every other code, which
                // includes 0 after a failed call. Each is translated through Language.getLanguage
                // and followed by the translated error_code label and the number. For example, 503
                // uses the third resource and ends with " : 503)".
                error_message = "";
                if (response_code == 500)
                    error_message = Language.getLanguage(activity.getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(activity.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else if (response_code == 404)
                    error_message = Language.getLanguage(activity.getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(activity.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else
                    error_message = Language.getLanguage(activity.getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(activity.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                // The dialog cannot be dismissed by back or outside touch, so the user must
                // choose. Retry starts a fresh task with the same gift_id, because this instance
                // cannot execute again; the negative button only cancels the dialog.
                builder = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(activity.getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        new NotificationAction.loadGiftDetailAsyncTask(activity, gift_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton(Language.getLanguage(activity.getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Skips the dialog when the activity is finishing, so no window is attached to an
                // activity that is going away; the error is then dropped silently.
                if (!activity.isFinishing())
                    builder.show();
            }
        }
    }

}
