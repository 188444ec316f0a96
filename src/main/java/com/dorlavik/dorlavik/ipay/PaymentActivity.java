/*
 * Fetches the member's payment methods from the API, shows one radio row per usable service and
 * returns the chosen one to the caller through setResult. onCreate starts GetPaymentListAsyncTask.
 * Its doInBackground posts the session and member id, and its onPostExecute parses the reply,
 * fills arrayList and adds matching rows to lineRadio. Each radio button's id equals the index of
 * its PaymentModel in arrayList, which is how getPositionRadioButton finds the model and stores
 * name, vendor and objAnswer. The submit listener reads those fields and finishes with RESULT_OK.
 * Server errors lead to a toast, a forced return to login, or a retry dialog.
 */
package com.dorlavik.dorlavik.ipay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends MSAppCompatActivity {

    Toolbar main_toolbar;
    LinearLayout lineRadio;
    ProgressBar detail_progressbar;
    ImageView nodata_imageview;
    Button btnSubmit;
    NestedScrollView lineScroll;
    LayoutInflater inflater;
    TextView titleToolbar;

    Helper helper;
    String session_id;
    /**
     * userdata[0] is sent as member_id, so the array from Helper must hold at least one item.
     */
    String[] userdata;

    /**
     * Set only in getPositionRadioButton and read by the submit listener; name holds the top-level
     * vendor label of the model, vendor its service-level value.
     */
    String name, vendor;
    View viewPreview;

    AlertDialog.Builder builder;
    GetPaymentListAsyncTask getPaymentListAsyncTask;
    /**
     * JSON of the selected service for the three service-list vendors; choosing a row of the other
     * kind leaves whatever an earlier selection stored.
     */
    JSONObject objAnswer;
    /**
     * Index i holds the model for the radio button with id i; entries are only appended, in the
     * same order as rows are added to lineRadio.
     */
    ArrayList<PaymentModel> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        helper = new Helper(this.getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        inflater = LayoutInflater.from(this);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);
        nodata_imageview = (ImageView) findViewById(R.id.nodata_imageview);
        lineScroll = (NestedScrollView) findViewById(R.id.lineScroll);
        lineRadio = (LinearLayout) findViewById(R.id.lineRadio);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        titleToolbar.setText(Language.getLanguage(getString(R.string.Payment)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        btnSubmit.setText(Language.getLanguage(getString(R.string.pay_now)).toUpperCase());

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result always carries name and vendor. For the three service-list vendors it
                // also carries the service JSON under "data" and is sent only once objAnswer is
                // set. The remaining vendor finishes without "data", and any other name does
                // nothing.
                if(name.equalsIgnoreCase("ipay")||name.toLowerCase().equalsIgnoreCase("midtrans")||name.toLowerCase().equalsIgnoreCase("sprint")){
                    if (objAnswer != null) {
                        Intent intent = new Intent();
                        intent.putExtra("name", name);
                        intent.putExtra("vendor", vendor);
                        intent.putExtra("data", objAnswer.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }else if(name.toLowerCase().equalsIgnoreCase("senangpay")){
                    Intent intent = new Intent();
                    intent.putExtra("name", name);
                    intent.putExtra("vendor", vendor);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // The task runs on the thread pool and touches views only in onPostExecute on the main
        // thread; the progress bar stays visible until then.
        detail_progressbar.setVisibility(View.VISIBLE);
        GetPaymentListAsyncTask getPaymentListAsyncTask = new GetPaymentListAsyncTask();
        getPaymentListAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The buttons sit in separate CardViews rather than one RadioGroup, so single choice is kept
     * by hand. Every row is scanned, the one whose id matches is checked and all others are
     * unchecked. The id is then used directly as an index into arrayList, relying on setId(length)
     * in onPostExecute. Example: ids 0, 1, 2; tapping 1 checks it, unchecks 0 and 2, and reads
     * arrayList.get(1).
     */
    void getPositionRadioButton(int checkedId) {
        for (int i = 0; i < lineRadio.getChildCount(); i++) {
            CardView cardView = (CardView) lineRadio.getChildAt(i).findViewById(R.id.row);
            // The radio button is expected as the first child of the card found by R.id.row.
            AppCompatRadioButton btnVendor = (AppCompatRadioButton) cardView.getChildAt(0);

            if (checkedId == btnVendor.getId()) {
                btnVendor.setChecked(true);
                name = arrayList.get(btnVendor.getId()).getName();

                // The label is lower-cased and then compared ignoring case, so any capitalization
                // matches; only these three names also take the service JSON.
                if(arrayList.get(btnVendor.getId()).getName().toLowerCase().equalsIgnoreCase("ipay")||
                        arrayList.get(btnVendor.getId()).getName().toLowerCase().equalsIgnoreCase("midtrans")||
                        arrayList.get(btnVendor.getId()).getName().toLowerCase().equalsIgnoreCase("sprint")){
                    vendor= arrayList.get(btnVendor.getId()).getVendor();
                    objAnswer= arrayList.get(btnVendor.getId()).getObjService();
                }else if(arrayList.get(btnVendor.getId()).getName().toLowerCase().equalsIgnoreCase("senangPay")){
                    vendor= arrayList.get(btnVendor.getId()).getVendor();
                }
                btnSubmit.setEnabled(true);
            } else {
                btnVendor.setChecked(false);
            }
        }
    }


    /**
     * A new instance is needed for every attempt, since an AsyncTask can execute only once; the
     * retry button creates its own. The fields carry the reply from doInBackground to
     * onPostExecute.
     */
    class GetPaymentListAsyncTask extends AsyncTask<String, Void, String> {

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        OkHttpClient client;
        Response response;
        String[] pinner;
        String response_string;
        JSONObject response_json;
        int response_code;
        String url_api_server;
        String auth_id;
        String action;
        String error_message;

        @Override
        protected String doInBackground(String... strings) {
            // secure_connection picks the https or http scheme, production_environment picks the
            // host, and the action name is appended last.
            url_api_server = "";
            auth_id = "";
            action = "GetPaymentMethod";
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
            if (ConfigApp.production_environment == true) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;
            RequestBody requestBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("member_id", userdata[0])
                    .build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(requestBody)
                    .build();
            // On IOException response_code keeps its default 0 and response_string stays null, so
            // onPostExecute takes the non-200 branch and shows the no-connection text with code 0.
            try {
                response = client.newCall(request).execute();

                response_code = response.code();
                response_string = response.body().string();
                if (ConfigApp.production_environment == false)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned string is not read; onPostExecute works only from the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String o) {
            detail_progressbar.setVisibility(View.GONE);
            // Only HTTP 200 parses the body; application success is a separate check that err_code
            // is the string "0".
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        // Expects data.payment_vendor to be an array of vendor objects; a missing
                        // key or wrong type throws JSONException, which ends in the empty state
                        // below.
                        JSONArray data = response_json.getJSONObject("data").getJSONArray("payment_vendor");
                        // If vendors exist but none match the four names below, the list is still
                        // shown, just with no rows.
                        if (data.length() > 0) {
                            lineScroll.setVisibility(View.VISIBLE);
                            nodata_imageview.setVisibility(View.GONE);
                            btnSubmit.setVisibility(View.VISIBLE);

                            // Counter for radio ids, advanced once per row added, so before each
                            // add it equals arrayList.size() and becomes the index of that model.
                            // Example: a vendor with two services gives ids 0 and 1, and a
                            // following single-row vendor gives id 2.
                            int length = 0;
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                // Vendors matching none of the names are skipped without a model
                                // or row, which keeps ids and indices aligned; for these three,
                                // each entry in "service" becomes its own row.
                                if(object.getString("vendor").equalsIgnoreCase("Midtrans") ||
                                        object.getString("vendor").equalsIgnoreCase("ipay") ||
                                        object.getString("vendor").equalsIgnoreCase("Sprint")) {

                                    JSONArray services = object.getJSONArray("service");
                                    for (int j = 0; j < services.length(); j++) {
                                        JSONObject service = services.getJSONObject(j);

                                        PaymentModel model = new PaymentModel();
                                        model.setName(object.getString("vendor"));
                                        model.setVendor(service.getString("vendor"));
                                        model.setNameType(service.getString("name"));
                                        // client_key is optional: a missing key and a JSON null
                                        // both give "".
                                        model.setKey(service.has("client_key") && !service.isNull("client_key") ? service.getString("client_key") : "");
                                        model.setObjService(service);
                                        arrayList.add(model);

                                        CardView cardView = (CardView) inflater.inflate(R.layout.row_payment, null, false);
                                        AppCompatRadioButton btnVendor = (AppCompatRadioButton) cardView.findViewById(R.id.rdo);
                                        btnVendor.setText(service.getString("name"));

                                        btnVendor.setId(length);
                                        btnVendor.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                getPositionRadioButton(v.getId());
                                            }
                                        });
                                        lineRadio.addView(cardView);
                                        length++;
                                    }

                                }else if(object.getString("vendor").equalsIgnoreCase("senangPay")){
                                    // This vendor yields exactly one row with fixed labels and no
                                    // service JSON, whatever its object holds.
                                    PaymentModel model = new PaymentModel();
                                    model.setVendor("senangPay");
                                    model.setName("SenangPay");
                                    model.setNameType("VA / Credit Card");
                                    arrayList.add(model);

                                    CardView cardView = (CardView) inflater.inflate(R.layout.row_payment, null, false);
                                    AppCompatRadioButton btnVendor = (AppCompatRadioButton) cardView.findViewById(R.id.rdo);
                                    btnVendor.setText("VA / Credit Card");
                                    btnVendor.setId(length);
                                    btnVendor.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getPositionRadioButton(v.getId());
                                        }
                                    });
                                    lineRadio.addView(cardView);
                                    length++;
                                }


                            }

                        } else {
                            lineScroll.setVisibility(View.GONE);
                            nodata_imageview.setVisibility(View.VISIBLE);
                            btnSubmit.setVisibility(View.GONE);
                        }
                    } else {
                        // A non-zero err_code shows the server's err_message. Code "2399" also
                        // clears stored user data through Helper and restarts at LoginActivity.
                        lineScroll.setVisibility(View.GONE);
                        nodata_imageview.setVisibility(View.VISIBLE);
                        btnSubmit.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_SHORT).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent intent = new Intent(PaymentActivity.this, LoginActivity.class);
                            helper.forceDeleteUserData();
                            // finishAffinity closes this activity and those below it in the task
                            // before LoginActivity starts, so Back does not return here.
                            finishAffinity();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    lineScroll.setVisibility(View.GONE);
                    nodata_imageview.setVisibility(View.VISIBLE);
                    btnSubmit.setVisibility(View.GONE);
                }
            } else {
                // 500 and 404 get their own texts, and every other status, including 0 from a
                // failed call, gets the no-connection text. Each message ends with the code, e.g.
                // "(<error code label> : 500)".
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                // The dialog is not cancelable, so the user must retry or leave. Retry shows the
                // progress bar and starts a fresh task; arrayList needs no clearing because this
                // branch adds nothing to it.
                builder = new AlertDialog.Builder(PaymentActivity.this).setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detail_progressbar.setVisibility(View.VISIBLE);
                                getPaymentListAsyncTask = new GetPaymentListAsyncTask();
                                getPaymentListAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // A dialog cannot be shown once the activity is finishing, because its window is
                // going away, so it is skipped then.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
