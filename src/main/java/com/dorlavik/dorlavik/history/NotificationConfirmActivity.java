/*
 * Lets a member confirm, cancel or let expire a manual payment to a merchant, then hands over to
 * the transaction detail screen. onCreate locks both buttons and starts getMemberProfileAsyncTask.
 * On success it stores balance and reward and chains loadTransactionDetailAsyncTask, which unlocks
 * the buttons and starts the countdown service or, with no time left, reports expiry. Confirm
 * checks funds for the chosen payment type, asks the user, then waits for SecurityCodeActivity,
 * whose result starts PaymentAsyncTask. The tasks and handlers share the activity fields, and
 * status tells PaymentAsyncTask whether it reports a payment (200), a cancel (300) or an expiry
 * (400).
 */
package com.dorlavik.dorlavik.history;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.SecurityCodeActivity;
import com.dorlavik.dorlavik.TransactionDetailActivity;
import com.dorlavik.dorlavik.helper.DecimalDigitsInputFilter;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationConfirmActivity extends MSAppCompatActivity {
    /**
     * Formats amounts for display with grouping and at most two decimals. For example 1234567.5
     * becomes "1,234,567.5" and 10000 becomes "10,000".
     */
    DecimalFormat formatter;
    Helper helper;
    /**
     * Element 0 is sent as member_id by both the profile call and the payment callback.
     */
    String[] userdata;
    /**
     * Holds the latest profile task. The retry button in its error dialog replaces it with a new
     * instance, because an AsyncTask instance can run only once.
     */
    getMemberProfileAsyncTask getMemberProfileAsyncTask;
    Toolbar main_toolbar;
    ProgressBar merchant_progressbar;
    CircleImageView img;
    TextView txtTitle, txtNoteMerchant, txtTimer;
    TextView txtToko, txtBalance, txtMetode;
    TextView txtTotal;
    LinearLayout list_reward_layout;
    Spinner payment_option_spinner;
    TextInputLayout reward_layout;
    TextView reward_textview, txtMainTitle;
    EditText reward_edittext, edtNote;
    Button btnConfirm, btnCancel;
    ArrayList<String> list_payment_option;
    /**
     * Boxed, so both stay null until getMemberProfileAsyncTask fills them. The confirm button that
     * reads them is enabled only after that task and the transaction load succeed, and reward
     * falls back to 0.0 when the reply gives none.
     */
    Double balance, reward;
    /**
     * The ids, transaction_code and nominal come from the launching intent and are sent unchanged.
     * security_code and note are filled just before PaymentAsyncTask runs, and emptied for cancel
     * and expiry.
     */
    String session_id, transaction_id, security_code, transaction_code, merchant_id, note, nominal, merchant_name;
    /**
     * Payment type sent as payment_type: BALANCE, REWARD or BOTH for spinner positions 0, 1 and 2,
     * or an empty string for cancel and expiry. It starts at BALANCE to match the first spinner
     * entry.
     */
    String selected_payment_type = "BALANCE";
    /**
     * Reward part of a BOTH payment, kept as the typed text and sent as reward_use. Every other
     * case sends "0".
     */
    String reward_split = "0";
    /**
     * Stays an empty string unless the launching intent carries a branch id, so a value is always
     * there to add to the callback form.
     */
    String merchant_branch_id = "";
    /**
     * Set by whichever path starts PaymentAsyncTask and sent as status_payment: 200 from confirm,
     * 300 from cancel, 400 when no time is left. onPostExecute picks its success toast by the same
     * value.
     */
    int status;
    /**
     * Shared by every dialog in the activity; each path builds a fresh builder just before showing
     * it.
     */
    AlertDialog.Builder builder;
    PaymentAsyncTask paymentAsyncTask;
    /**
     * Set when the countdown broadcast reports finish, so onResume closes the screen if it comes
     * back to the front later.
     */
    boolean isFinish = false;


    /**
     * Receives the countdown broadcasts filtered in onCreate and shows each "time" extra in
     * txtTimer. When the text equals "finish", ignoring case, the screen closes and the detail
     * screen opens in manual mode for this transaction code. PaymentAsyncTask makes the same
     * hand-over after a successful callback.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String waktu = intent.getStringExtra("time");
            txtTimer.setText(waktu);
            if (waktu.equalsIgnoreCase("finish")) {
                isFinish = true;
                Intent i = new Intent(NotificationConfirmActivity.this, TransactionDetailActivity.class);
                i.putExtra("mode", "manual");
                i.putExtra("status", "konfirmasi");
                i.putExtra("code", transaction_code);
                // The detail screen is started after finish(). finish only marks this activity as
                // finishing, so the start still goes through from it.
                finish();
                startActivity(i);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_confirm);
        // Registered before any task runs, so the receiver is already listening when
        // loadTransactionDetailAsyncTask later starts TimerService.
        registerReceiver(broadcastReceiver, new IntentFilter(TimerService.str_receiver));

        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();
        formatter = new DecimalFormat("#,###,###,###.##");

        // The extras identify the transaction and merchant. nominal is parsed with
        // Double.parseDouble for the total and for every funds check in the confirm handler.
        transaction_id = getIntent().getStringExtra("transaction_id");
        transaction_code = getIntent().getStringExtra("code");
        merchant_id = getIntent().getStringExtra("merchant_id");

        // An absent extra keeps the empty-string default set on the field.
        if (getIntent().getStringExtra("merchant_branch_id") != null) {
            merchant_branch_id = getIntent().getStringExtra("merchant_branch_id");
        }

        nominal = getIntent().getStringExtra("nominal");
        merchant_name = getIntent().getStringExtra("merchant_name");

        main_toolbar = findViewById(R.id.main_toolbar);
        txtMainTitle = findViewById(R.id.txt_toolbar);

        merchant_progressbar = findViewById(R.id.merchant_progressbar);
        img = findViewById(R.id.merchant_imageview);
        txtToko = findViewById(R.id.merchant_textview);
        txtBalance = findViewById(R.id.balance_textview);
        txtTimer = findViewById(R.id.txtTimer);
        txtMetode = findViewById(R.id.txtMetode);
        payment_option_spinner = findViewById(R.id.payment_option_spinner);
        txtTitle = findViewById(R.id.txtTitle);
        txtNoteMerchant = findViewById(R.id.txtNoteMerchant);
        txtTotal = findViewById(R.id.txtTotal);
        list_reward_layout = findViewById(R.id.list_reward_layout);
        reward_textview = findViewById(R.id.reward_textview);
        reward_layout = findViewById(R.id.reward_layout);
        edtNote = findViewById(R.id.edtNote);
        reward_edittext = findViewById(R.id.reward_edittext);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);

        //multi language set text
        txtMetode.setText(Language.getLanguage(getString(R.string.Pilih_metode_pembayaran)));
        txtTitle.setText(Language.getLanguage(getString(R.string.Jumlah_Pembayaran)));
        reward_layout.setHint(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda)));
        btnCancel.setText(Language.getLanguage(getString(R.string.batal)));
        btnConfirm.setText(Language.getLanguage(getString(R.string.Bayar)));

        // jika merchant branch null
        if (merchant_branch_id == null) {
            merchant_branch_id = "";
        }

        txtToko.setText(merchant_name);

        setSupportActionBar(main_toolbar);
        txtMainTitle.setText(Language.getLanguage(getString(R.string.Transaksi_Manual)));

        // The entry order is fixed. Positions 0, 1 and 2 map to BALANCE, REWARD and BOTH in the
        // spinner listener that getMemberProfileAsyncTask installs, so reordering here must be
        // matched there.
        list_payment_option = new ArrayList<>();
        list_payment_option.add(Language.getLanguage(getString(R.string.Saldo)));
        list_payment_option.add(Language.getLanguage(getString(R.string.Reward)));
        list_payment_option.add(Language.getLanguage(getString(R.string.Saldo_Reward)));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_payment_option);
        payment_option_spinner.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();

        // Shows the helper's currency followed by the formatted amount; nominal "150000" shows as
        // the currency then "150,000". An empty nominal shows "-".
        txtTotal.setText((!nominal.isEmpty()) ? helper.getCurrency() + " " + formatter.format(Double.parseDouble(nominal)) : "-");
        reward_edittext.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

        // Confirm sets status 200, then compares the funds for the chosen payment type with
        // nominal before asking. Only the dialog's yes button goes on to SecurityCodeActivity with
        // request code 1, the one onActivityResult acts on.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                status = 200;
                if (selected_payment_type.equalsIgnoreCase("BALANCE")) {
                    // BALANCE needs balance of at least nominal. For example, balance 50000
                    // against nominal 75000 shows the shortfall toast, and no dialog opens.
                    if (balance < Double.parseDouble(nominal)) {
                        Toast.makeText(getApplicationContext(), Language.getLanguage(getString(R.string.Maaf_saldo_tidak_mencukupi)), Toast.LENGTH_LONG).show();
                    } else {
                        builder = new AlertDialog.Builder(NotificationConfirmActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembayaran_di_merchant_ini)))
                                .setCancelable(false)
                                .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                        startActivityForResult(i, 1);
                                    }
                                })
                                .setNegativeButton(Language.getLanguage(getString(R.string.tidak)),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        // Shown only while the activity is not finishing, since a countdown finish
                        // or another path may already have closed it.
                        if (!isFinishing()) {
                            builder.show();
                        }
                    }
                } else if (selected_payment_type.equalsIgnoreCase("REWARD")) {
                    // REWARD checks only the reward figure. For example, reward 20000 against
                    // nominal 15000 passes to the dialog.
                    if (reward < Double.parseDouble(nominal)) {
                        Toast.makeText(getApplicationContext(), Language.getLanguage(getString(R.string.Maaf_reward_tidak_mencukupi)), Toast.LENGTH_LONG).show();
                    } else {
                        builder = new AlertDialog.Builder(NotificationConfirmActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembayaran_di_merchant_ini)))
                                .setCancelable(false)
                                .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                        startActivityForResult(i, 1);
                                    }
                                })
                                .setNegativeButton(Language.getLanguage(getString(R.string.tidak)),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        if (!isFinishing()) {
                            builder.show();
                        }
                    }
                } else {
                    // BOTH needs a typed reward amount before its funds check. The typed text is
                    // stored here, and onActivityResult reads the field again after the PIN step.
                    if (reward_edittext.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), Language.getLanguage(getString(R.string.Nominal_pembayaran_harus_diisi)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        reward_split = reward_edittext.getText().toString();
                    }

                    // BOTH passes when reward plus balance covers nominal. For example, 30000 +
                    // 50000 = 80000 against 100000 fails and shows the reward toast.
                    if ((reward + balance) < Double.parseDouble(nominal)) {
                        Toast.makeText(getApplicationContext(), Language.getLanguage(getString(R.string.Maaf_reward_tidak_mencukupi)), Toast.LENGTH_LONG).show();
                    } else {
                        builder = new AlertDialog.Builder(NotificationConfirmActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_pembayaran_di_merchant_ini)))
                                .setCancelable(false)
                                .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent i = new Intent(getBaseContext(), SecurityCodeActivity.class);
                                        startActivityForResult(i, 1);
                                    }
                                })
                                .setNegativeButton(Language.getLanguage(getString(R.string.tidak)),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        if (!isFinishing()) {
                            builder.show();
                        }
                    }

                }
            }
        });

        // Cancel needs no funds check or PIN. It sends status 300 to PaymentAsyncTask straight
        // away, with empty PIN, note and payment type and reward "0".
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                status = 300;
                security_code = "";
                reward_split = "0";
                note = "";
                selected_payment_type = "";
                merchant_progressbar.setVisibility(View.VISIBLE);
                paymentAsyncTask = new PaymentAsyncTask();
                paymentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Both buttons stay locked until loadTransactionDetailAsyncTask succeeds, and that task
        // runs only after the profile load. This keeps confirm from reading balance and reward
        // while they are still null.
        merchant_progressbar.setVisibility(View.VISIBLE);
        btnCancel.setEnabled(false);
        btnConfirm.setEnabled(false);
        getMemberProfileAsyncTask = new getMemberProfileAsyncTask();
        getMemberProfileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the countdown finished while another screen was in front, returning here closes this
        // one as well.
        if (isFinish) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles the SecurityCodeActivity result. Cancelling the PIN step closes this whole screen,
     * while RESULT_OK takes the PIN from the security_code extra and starts the callback, with
     * status still 200 from the confirm click.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode == RESULT_OK) {
                security_code = data.getStringExtra("security_code");

                merchant_progressbar.setVisibility(View.VISIBLE);
                note = edtNote.getText().toString();
                // The reward field is read only for "both"; a single source or an empty field is
                // sent as "0" so reward_use is never blank.
                if (!selected_payment_type.equalsIgnoreCase("BOTH") || reward_edittext.getText().toString().isEmpty()) {
                    reward_split = "0";
                } else {
                    reward_split = reward_edittext.getText().toString();
                }

                // Confirm and the note are locked while the payment call runs so it cannot be sent
                // twice. PaymentAsyncTask unlocks them again unless the payment goes through.
                btnConfirm.setEnabled(false);
                edtNote.setEnabled(false);
                paymentAsyncTask = new PaymentAsyncTask();
                paymentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Asks the system for running services, with Integer.MAX_VALUE as the limit, and matches them
     * by full class name. Both network tasks use it to stop TimerService only when it is actually
     * running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button is routed through onBackPressed, so it is blocked in the same
        // way as the back key.
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            onBackPressed();
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back only shows a toast. Leaving goes through confirm, cancel,
        // the countdown or the error paths that call finish.
        Toast.makeText(this, Language.getLanguage(getString(R.string.silahkan_menyelesaikan_transaksi_terlebih_dahulu)), Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches the transaction by code with the GetTransaction action, once the profile has loaded.
     * On success it unlocks the buttons, shows the merchant image and the note, and saves the
     * countdown data in Hawk. It then either starts TimerService or, with no time left, sends the
     * expiry callback.
     */
    class loadTransactionDetailAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, action, auth_id, error_message;
        OkHttpClient client;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;
        Response response;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "GetTransaction";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                // default certificate and hostname verification
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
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

            FormBody.Builder form_builder = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("code", transaction_code);

            RequestBody formBody = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();
            // An IOException leaves response_code at 0, so onPostExecute takes the non-200 branch
            // and shows the connection message, which ends with code 0.
            try {
                response = client.newCall(request).execute();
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
            merchant_progressbar.setVisibility(View.GONE);

            // Only HTTP 200 is parsed. Inside it, err_code "0" means success; any other code only
            // shows err_message, and the buttons stay locked.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        btnCancel.setEnabled(true);
                        btnConfirm.setEnabled(true);
                        JSONObject data = response_json.getJSONObject("data");
                        JSONObject transaction = data.getJSONObject("transaction");

                        // A missing merchant object, a null image_url or an empty one all fall
                        // back to the bundled no-image drawable.
                        try {
                            JSONObject merchant = data.getJSONObject("merchant");
                            if (!merchant.isNull("image_url") && !merchant.getString("image_url").isEmpty()) {
                                Glide.with(getApplicationContext())
                                        .load(merchant.getString("image_url"))
                                        .into(img);
                            } else {
                                Glide.with(getBaseContext())
                                        .load(R.drawable.no_image_merchant)
                                        .into(img);
                            }
                        } catch (Exception e) {
                            Glide.with(getBaseContext())
                                    .load(R.drawable.no_image_merchant)
                                    .into(img);
                        }


                        // A missing note leaves the note field empty, so later steps read an empty
                        // string rather than stale text.
                        try {
                            edtNote.setText(transaction.getString("note"));
                        } catch (Exception e) {
                            edtNote.setText("");
                        }

                        // Collects what the countdown needs: merchant, branch and transaction ids,
                        // nominal and the remaining timer value as text.
                        HashMap<String, String> transaction_manual = new HashMap<>();
                        transaction_manual.put("merchant_id", merchant_id);
                        transaction_manual.put("merchant_branch_id", merchant_branch_id);
                        transaction_manual.put("transaction_id", transaction_id);
                        transaction_manual.put("nominal", nominal);
                        // A missing or null timer_left is stored as 0 and reported as expired
                        // below.
                        transaction_manual.put("timer", String.valueOf(transaction.optInt("timer_left")));

                        // Replaces any earlier map under the transaction_manual key.
                        // PaymentAsyncTask deletes it after a successful callback.
                        Hawk.put("transaction_manual", transaction_manual);

                        // Any running TimerService is stopped before one may be started below, so
                        // the countdown begins anew after the stored map is replaced.
                        if (isMyServiceRunning(TimerService.class)) {
                            Intent i = new Intent(NotificationConfirmActivity.this, TimerService.class);
                            stopService(i);
                        }

                        // timer_left must be present, non-null and above zero. A value of 0, a
                        // negative value or a missing one sends status 400 at once, with empty
                        // PIN, note and payment type and reward "0".
                        if (transaction.has("timer_left") && !transaction.isNull("timer_left") && transaction.getInt("timer_left") > 0) {
                            Intent i = new Intent(getApplicationContext(), TimerService.class);
                            startService(i);
                        } else {
                            status = 400;
                            security_code = "";
                            reward_split = "0";
                            note = "";
                            selected_payment_type = "";
                            merchant_progressbar.setVisibility(View.VISIBLE);
                            paymentAsyncTask = new PaymentAsyncTask();
                            paymentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // HTTP 500 and 404 get their own text; every other code, including 0 from a failed
                // connection, gets the connection text. Each message ends with the code. Retry
                // runs a fresh task, and cancel closes the screen.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(NotificationConfirmActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                merchant_progressbar.setVisibility(View.VISIBLE);
                                new loadTransactionDetailAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }


        }
    }

    /**
     * Sends TransactionManualCallback for confirm, cancel and expiry alike. status, payment type,
     * reward split, PIN and note must be set on the activity before execute, because
     * doInBackground reads them from the fields.
     */
    class PaymentAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, action, auth_id, error_message;
        OkHttpClient client;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;
        Response response;
        FormBody.Builder form_builder;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "TransactionManualCallback";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                // default certificate and hostname verification
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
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

            // The form carries member_id from userdata[0], the ids from the intent, pin_code,
            // nominal, reward_use from reward_split, note and payment_type. status_payment is the
            // status number as text, for example "300" for a cancel.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("transaction_id", transaction_id);
            form_builder.add("merchant_id", merchant_id);
            if (merchant_branch_id != null || (!merchant_branch_id.isEmpty())) {
                form_builder.add("merchant_branch_id", merchant_branch_id);
            }
            form_builder.add("pin_code", security_code);
            form_builder.add("nominal", nominal);
            form_builder.add("reward_use", reward_split);
            form_builder.add("note", note);
            form_builder.add("payment_type", selected_payment_type);
            form_builder.add("status_payment", status + "");
            RequestBody formBody = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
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
            merchant_progressbar.setVisibility(View.GONE);

            // On err_code "0" it shows a toast picked by status with the returned transaction
            // code. It then removes the Hawk map, stops the countdown and opens the detail screen,
            // the same hand-over the finish broadcast makes.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        JSONObject transaction = data.getJSONObject("transaction");
                        if (status == 200) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Pembayaran_telah_berhasil_dilakukan_dengan_kode_pembayaran)) + " " + transaction.getString("code"), Toast.LENGTH_LONG).show();
                        } else if (status == 300) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Pembayaran_anda_telah_batal_dengan_kode_pembayaran)) + " " + transaction.getString("code"), Toast.LENGTH_LONG).show();
                        } else if (status == 400) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Pembayaran_anda_telah_expired_dengan_kode_pembayaran)) + " " + transaction.getString("code"), Toast.LENGTH_LONG).show();
                        }
                        // Removing the stored map means nothing is left behind once the server has
                        // accepted the callback.
                        if (Hawk.get("transaction_manual") != null) {
                            Hawk.delete("transaction_manual");
                        }
                        if (isMyServiceRunning(TimerService.class)) {
                            Intent i = new Intent(NotificationConfirmActivity.this, TimerService.class);
                            stopService(i);
                        }

                        Intent i = new Intent(NotificationConfirmActivity.this, TransactionDetailActivity.class);
                        i.putExtra("mode", "manual");
                        i.putExtra("status", "konfirmasi");
                        i.putExtra("code", transaction_code);
                        finish();
                        startActivity(i);
                    } else {
                        // A refusal unlocks confirm and the note so the user can try again.
                        // err_code "2399" also opens LoginActivity, closes this activity and those
                        // below it with finishAffinity, and clears stored user data through the
                        // helper.
                        edtNote.setEnabled(true);
                        btnConfirm.setEnabled(true);
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(NotificationConfirmActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed call unlocks confirm and the note again and says why, as a refusal does.
                edtNote.setEnabled(true);
                btnConfirm.setEnabled(true);
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                Toast.makeText(getBaseContext(), error_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the member profile with the MemberGetProfile action as the first step. balance always
     * comes from data.balance, and reward comes from either the per-merchant reward list or
     * data.reward. Only then does the spinner get its listener and the transaction load start.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, action, auth_id, error_message;
        OkHttpClient client;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;
        Response response;
        FormBody.Builder form_builder;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                // default certificate and hostname verification
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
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

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);

            RequestBody formBody = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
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
            merchant_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        // balance arrives as text and is parsed to a Double. It is then shown at
                        // once with the currency, as the spinner's first entry expects.
                        balance = Double.parseDouble(data.getString("balance"));

                        // For merchant type CLM, reward is the balance_reward of the entry whose
                        // merchant_id matches this merchant, ignoring case. If several match, the
                        // last one wins. With no match, reward keeps its earlier value, null on a
                        // first load, until the check below.
                        if (helper.getTypeMerchant().equalsIgnoreCase("CLM")) {
                            JSONArray reward_array = data.getJSONArray("reward");

                            if (reward_array.length() > 0) {
                                for (int i = 0; i < reward_array.length(); i++) {
                                    JSONObject reward_object = reward_array.getJSONObject(i);
                                    if (reward_object.getString("merchant_id").equalsIgnoreCase(merchant_id)) {
                                        reward = reward_object.getDouble("balance_reward");
                                    }

                                }
                            }
                        } else {
                            reward = data.getDouble("reward");
                        }

                        // For example, a CLM member with no matching entry ends with reward 0.0,
                        // so REWARD fails the funds check for any nominal above zero.
                        if (reward == null) {
                            reward = Double.valueOf(0.0);
                        }

                        txtBalance.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " + formatter.format(balance));

                        // Set only after balance and reward are known, because each branch formats
                        // one of them. Position 0 shows balance with the currency, 1 shows reward
                        // without it, and 2 shows balance plus the reward field and the current
                        // reward.
                        payment_option_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int position, long id) {
                                if (position == 0) {
                                    selected_payment_type = "BALANCE";
                                    txtBalance.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " + formatter.format(balance));
                                    reward_layout.setVisibility(View.GONE);
                                    list_reward_layout.setVisibility(View.GONE);
                                    // Choosing a single source resets reward_split, so a value
                                    // typed under "both" is not sent.
                                    reward_split = "0";
                                } else if (position == 1) {
                                    reward_split = "0";
                                    selected_payment_type = "REWARD";
                                    txtBalance.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda)) + " : " + formatter.format(reward));
                                    reward_layout.setVisibility(View.GONE);
                                    list_reward_layout.setVisibility(View.GONE);

                                } else {
                                    // BOTH leaves reward_split as it is. The confirm handler and
                                    // onActivityResult read the typed field themselves.
                                    selected_payment_type = "BOTH";
                                    txtBalance.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda)) + " : " + helper.getCurrency() + " " + formatter.format(balance));
                                    reward_layout.setVisibility(View.VISIBLE);
                                    list_reward_layout.setVisibility(View.VISIBLE);
                                    reward_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Reward_Anda)) + " : " + formatter.format(reward));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // Chaining here makes the transaction load, and with it unlocking the
                        // buttons, wait until balance and reward are set.
                        merchant_progressbar.setVisibility(View.VISIBLE);
                        new loadTransactionDetailAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // An error code shows its message and closes the screen. err_code "2399"
                        // also sends the user to LoginActivity and clears stored user data, as in
                        // PaymentAsyncTask.
                        edtNote.setEnabled(true);
                        btnConfirm.setEnabled(true);

                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        finish();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(NotificationConfirmActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that can't be read closes the screen with a message, as an error
                    // code does, since the buttons stay locked and back is blocked.
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // HTTP codes map to messages as in the transaction load. Retry replaces the stored
                // profile task with a new instance, and cancel closes the screen.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(NotificationConfirmActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                merchant_progressbar.setVisibility(View.VISIBLE);
                                getMemberProfileAsyncTask = new getMemberProfileAsyncTask();
                                getMemberProfileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
