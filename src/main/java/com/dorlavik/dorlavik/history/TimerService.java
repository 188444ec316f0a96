/*
 * Counts down the time left for a pending manual transaction and broadcasts each remaining
 * minutes:seconds reading. When the countdown ends, it posts a callback to the server and then
 * stops. onCreate reads session and user data through Helper and the transaction fields from the
 * Hawk entry transaction_manual, then starts a Timer. The Timer's ticks broadcast on the
 * str_receiver action. onFinish launches PaymentAsyncTask, whose request runs on a pool thread and
 * whose result handling runs on the main thread. That result step clears the Hawk entry, shuts the
 * service down and broadcasts "finish" as the last time value.
 */
package com.dorlavik.dorlavik.history;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerService extends Service {

    String transaction_id, nominal, session_id, merchant_id, merchant_branch_id;
    Helper helper;
    String userdata[];
    public static String str_receiver = "com.countdowntimerservice.receiver";
    Intent intent;

    @Override
    public void onCreate() {
        super.onCreate();

        helper = new Helper(getApplicationContext());

        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        // Precondition: a map must be stored under transaction_manual before the service starts,
        // and each of its values is read as a String.
        HashMap hashMap = (HashMap) Hawk.get("transaction_manual");

        merchant_id = (String) hashMap.get("merchant_id");
        merchant_branch_id = (String) hashMap.get("merchant_branch_id");
        transaction_id = (String) hashMap.get("transaction_id");
        nominal = (String) hashMap.get("nominal");

        // Timer seconds: null, empty or non-positive give 0, which lets the countdown finish
        // almost at once, while "90" gives 90. A non-numeric string makes parseInt throw.
        if(hashMap.get("timer") != null){
            if(((String) hashMap.get("timer")).isEmpty() || Integer.parseInt((String) hashMap.get("timer")) <= 0){
                time = 0;
            }else{
                time = Integer.parseInt((String) hashMap.get("timer"));
            }
        }else{
            time = 0;
        }

        // One Intent is built here and reused by every tick and by the final broadcast, and its
        // time extra is overwritten each time.
        intent = new Intent(str_receiver);

        // Seconds become milliseconds with a one-second tick, so 90 becomes 90000 ms.
        timer = new Timer(TimeUnit.SECONDS.toMillis(time),NOTIFY_INTERVAL);
        timer.start();
    }

    class Timer extends CountDownTimer {

        public Timer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long mills) {
            // mills is the time remaining, so 125000 gives 2 minutes and 5 seconds, broadcast as
            // "02:05".
            long minute = (mills /1000) / 60;
            long seconds = (mills /1000) % 60;
            String timer_text = String.format("%02d:%02d", minute, seconds);
            intent.putExtra("time", timer_text);
            sendBroadcast(intent);
        }

        @Override
        public void onFinish() {
            new PaymentAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopSelf();
        // Cancelling the timer stops any further ticks.
        timer.cancel();
    }

    public static final long NOTIFY_INTERVAL = 1000;
    int time;
    Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class PaymentAsyncTask extends AsyncTask<String, Void, String> {

        int response_code;
        FormBody.Builder form_builder;
        String url_api_server, auth_id, response_string, action, error_message;
        Response response;
        JSONObject response_json;
        String[] pinner;
        OkHttpClient client;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        @Override
        protected String doInBackground(String... args) {

            // The URL is built from the scheme, then the production or development host from
            // ConfigApp, then the action name.
            url_api_server = "";
            auth_id = "";
            action = "TransactionManualCallback";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {

                OkHttpClient.Builder okhttp_client_builder = new OkHttpClient.Builder();

                client = okhttp_client_builder.build();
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
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("merchant_id", merchant_id);
            form_builder.add("transaction_id", transaction_id);
            // merchant_branch_id is sent only when it is non-null and non-empty. Every other field
            // is always sent, several with fixed values.
            if (merchant_branch_id != null && !merchant_branch_id.isEmpty()){
                form_builder.add("merchant_branch_id", merchant_branch_id);
            }
            form_builder.add("pin_code", "");
            form_builder.add("nominal", nominal);
            form_builder.add("reward_use", "0");
            form_builder.add("note", "");
            form_builder.add("payment_type", "");
            form_builder.add("status_payment", "400");

            FormBody payment_form = form_builder.build();

            Request api_request = new Request.Builder()
                    .url(url_api_server)
                    .post(payment_form)
                    .build();

            // If execute throws IOException, response_code stays 0 and response_string stays null,
            // so onPostExecute skips all parsing and toasts.
            try {
                response = client.newCall(api_request).execute();

                response_code = response.code();

                response_string = response.body().string();

                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Only a 200 reply is parsed. An err_code of "0" shows a toast with the code found
            // under data.transaction. Any other err_code shows err_message, and "2399" also opens
            // LoginActivity and then calls forceDeleteUserData. LoginActivity needs
            // FLAG_ACTIVITY_NEW_TASK because it is started from a Service context. A malformed
            // body only prints the JSONException.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {

                        JSONObject json_data = response_json.getJSONObject("data");
                        JSONObject json_object_transaction = json_data.getJSONObject("transaction");
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Pembayaran_anda_telah_expired_dengan_kode_pembayaran)) + " " + json_object_transaction.getString("code"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        if(response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // These steps run whatever the reply was: the stored transaction is removed, the timer
            // is cancelled and the service stopped, and receivers get "finish" as the final time
            // extra.
            Hawk.delete("transaction_manual");

            onDestroy();
            intent.putExtra("time", "finish");
            sendBroadcast(intent);
        }
    }
}
