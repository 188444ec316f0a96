/*
 * Shows one redeemable gift built entirely from the launching Intent's extras, then fills in the
 * merchant card from a background POST. onCreate binds the views, formats dates, price and stock
 * from the extras, and starts getMerchantDetailAsyncTask. That task's onPostExecute either fills
 * the merchant card or shows a retry dialog. The redeem button hands the gift to GiftPayActivity
 * with request code 1, and onActivityResult lowers the locally held stock after a successful
 * result. The inner tasks read and write the activity's fields directly (session_id, merchant_id,
 * merchant_name, the progress bar and the shared dialog builder), so they must only start after
 * onCreate has set those fields.
 */
package com.dorlavik.dorlavik.point;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.merchant.MerchantActivity;

import de.hdodenhof.circleimageview.CircleImageView;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display Gift Detail
 */
public class GiftDetailActivity extends MSAppCompatActivity {
    /**
     * Supplies the session id, user data, language code and merchant type; it is created in
     * onCreate before any of these are read.
     */
    Helper helper;

    /**
     * Only the first element is used, as member_id.
     */
    String[] userdata;
    String session_id, member_id;
    /**
     * Kept so that the retry dialog can replace it with a fresh task instance.
     */
    getMerchantDetailAsyncTask get_merchant_detail_task;
    addWishlistAsyncTask add_wishlist_task;
    /**
     * Shared by the error paths of both tasks; each failed request overwrites it with a new
     * dialog.
     */
    AlertDialog.Builder builder;

    /**
     * The Intent's extras bundle, read throughout onCreate and again in the redeem click. Every
     * key read here with getString is dereferenced or parsed, so each one must be present.
     */
    Bundle extras;
    String deal_id, merchant_id, merchant_name, deal_expired_status, deal_expired_date, deal_expired_time;
    String exp_reedem_date, exp_reedem_time;

    CircleImageView merchant_imageview;
    TextView merchant_textview, phone_textview, email_textview, address_textview, province_textview, titleToolbar;
    ImageView deal_imageview;
    TextView deal_expired_textview, reedem_expired_textview, deal_expired_time_textview, deal_title_textview, deal_price_textview, deal_price_before_textview, deal_qty_textview, deal_detail_textview, deal_terms_condition_textview, deal_reward_textview;
    LinearLayout merchant_linearlayout, reward_linearlayout, lineReedemExpired, deal_detail_linearlayout, deal_terms_condition_linearlayout;

    /**
     * Reassigned between the input pattern used for parsing and the output pattern used for
     * display.
     */
    SimpleDateFormat spf;
    ProgressBar detail_progressbar;
    Toolbar main_toolbar;

    /**
     * Stock count held as a decimal string; it is parsed wherever it is compared and is rewritten
     * after each successful redeem.
     */
    String stok;

    Button pay_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_detail_gift);

        helper = new Helper(getApplicationContext());
        // Read once here; both tasks post this value as session_id.
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        merchant_imageview = (CircleImageView) findViewById(R.id.merchant_imageview);
        merchant_textview = (TextView) findViewById(R.id.merchant_textview);
        phone_textview = (TextView) findViewById(R.id.phone_textview);
        email_textview = (TextView) findViewById(R.id.email_textview);
        address_textview = (TextView) findViewById(R.id.address_textview);
        province_textview = (TextView) findViewById(R.id.province_textview);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);


        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);

        deal_imageview = (ImageView) findViewById(R.id.deal_imageview);

        deal_expired_textview = (TextView) findViewById(R.id.deal_expired_textview);
        deal_expired_time_textview = (TextView) findViewById(R.id.deal_expired_time_textview);
        deal_title_textview = (TextView) findViewById(R.id.deal_title_textview);

        deal_price_textview = (TextView) findViewById(R.id.deal_price_textview);
        deal_price_before_textview = (TextView) findViewById(R.id.deal_price_before_textview);
        deal_qty_textview = (TextView) findViewById(R.id.deal_qty_textview);

        deal_detail_textview = (TextView) findViewById(R.id.deal_detail_textview);
        deal_terms_condition_textview = (TextView) findViewById(R.id.deal_terms_condition_textview);
        deal_reward_textview = (TextView) findViewById(R.id.deal_reward_textview);

        merchant_linearlayout = (LinearLayout) findViewById(R.id.merchant_linearlayout);
        reward_linearlayout = (LinearLayout) findViewById(R.id.reward_linearlayout);
        deal_detail_linearlayout = (LinearLayout) findViewById(R.id.deal_detail_linearlayout);
        deal_terms_condition_linearlayout = (LinearLayout) findViewById(R.id.deal_terms_condition_linearlayout);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        pay_btn = (Button) findViewById(R.id.pay_btn);


        lineReedemExpired = (LinearLayout) findViewById(R.id.lineReedemExpired);
        reedem_expired_textview = (TextView) findViewById(R.id.reedem_expired_textview);


        // Member id taken from the stored user data; it is sent only by the wishlist request.
        member_id = userdata[0];
        extras = getIntent().getExtras();
        // Glide loads the picture URL from the extras asynchronously into the header image.
        Glide.with(getBaseContext()).load(extras.getString("deal_picture"))
                .into(deal_imageview);
        titleToolbar.setText(extras.getString("deal_title"));
        // Clearing the toolbar title leaves the deal title shown only in the custom txt_toolbar
        // TextView.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // The up arrow raises android.R.id.home, which onOptionsItemSelected turns into a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        deal_id = extras.getString("deal_id");
        deal_expired_status = extras.getString("deal_expired_status");

        // Placeholder text, which the stock line further down always overwrites.
        deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tidak_Ada)));
        pay_btn.setText(Language.getLanguage(getString(R.string.Gift_Redeem)).toUpperCase());

        // An expired deal keeps its button, but the button is disabled, greyed and relabelled. The
        // raw status string is also toasted. A missing deal_expired_status extra would throw here.
        if (deal_expired_status.equalsIgnoreCase("expired")) {
            pay_btn.setText(Language.getLanguage(getString(R.string.Expired)).toUpperCase());
            pay_btn.setEnabled(false);
            pay_btn.setBackgroundColor(Color.GRAY);

            Toast.makeText(this, deal_expired_status, Toast.LENGTH_SHORT).show();
        }

        deal_expired_date = extras.getString("deal_expired_date");
        deal_expired_time = extras.getString("deal_expired_time");

        // Converts a yyyy-MM-dd string into day, abbreviated month and year, using the default
        // locale for the month name. On a ParseException the original string is kept and shown
        // as-is.
        try {
            spf = new SimpleDateFormat("yyyy-MM-dd");
            Date newDate = spf.parse(deal_expired_date);
            spf = new SimpleDateFormat("dd MMM yyyy");
            deal_expired_date = spf.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        deal_title_textview.setText(extras.getString("deal_title"));
        // Tests the original extra rather than the reformatted value. An empty date leaves the
        // availability line without text.
        if (!extras.getString("deal_expired_date").equalsIgnoreCase("")) {
            deal_expired_textview.setText(Language.getLanguage(getString(R.string.Available_until)) + " " + deal_expired_date);
        }

        // The time view is hidden unconditionally, so the text set just below does not appear
        // unless the view is shown elsewhere.
        deal_expired_time_textview.setVisibility(View.GONE);
        if (!deal_expired_time.equalsIgnoreCase("")) {
            deal_expired_time_textview.setText(deal_expired_time);
        }

        // Description and terms arrive as HTML and are rendered as styled text.
        deal_detail_textview.setText(Html.fromHtml(extras.getString("deal_description")));
        deal_terms_condition_textview.setText(Html.fromHtml(extras.getString("deal_terms_condition")));

        // An empty description hides the whole section, including its heading; the same check
        // further down also hides the inner TextView.
        if (extras.getString("deal_description").equalsIgnoreCase("")) {
            deal_detail_linearlayout.setVisibility(View.GONE);
        }

        if (extras.getString("deal_terms_condition").equalsIgnoreCase("")) {
            deal_terms_condition_linearlayout.setVisibility(View.GONE);
        }

        stok = extras.getString("deal_stock");
        deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tersedia)) + " (" + stok + ")");
        // The stock extra must be an integer string, or parseInt throws NumberFormatException. A
        // stock of exactly 0 removes the redeem button entirely, even for a deal that has not
        // expired.
        if (Integer.parseInt(stok) == 0) {
            pay_btn.setVisibility(View.GONE);
        }

        // Grouping separators are added, and up to two decimals are shown only when non-zero. For
        // example, "15000" gives "15,000 pts" and "1234.5" gives "1,234.5 pts" in an English-style
        // locale. The separators follow the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###,###.##");
        // deal_price must parse as a double, or NumberFormatException is thrown.
        deal_price_textview.setText(decimalFormat.format(Double.parseDouble(extras.getString("deal_price"))) + " pts");

        // merchant_id is posted by getMerchantDetailAsyncTask and passed on by openMerchantDetail.
        // merchant_name starts from the extra and may later be replaced by the server's display
        // name.
        merchant_id = extras.getString("merchant_id");
        merchant_name = extras.getString("merchant_name");
        if (extras.getString("deal_description").equalsIgnoreCase("")) {
            deal_detail_textview.setVisibility(View.GONE);
        }

        exp_reedem_date = extras.getString("exp_used_date");
        exp_reedem_time = extras.getString("exp_used_time");

        // When both the date and the time are empty, the line reads with a "-" placeholder.
        // Otherwise the date alone is reformatted, and the time is never displayed.
        if (exp_reedem_date.isEmpty() && exp_reedem_time.isEmpty()) {
            lineReedemExpired.setVisibility(View.VISIBLE);

            reedem_expired_textview.setText(Language.getLanguage(getString(R.string.Reedem_Hingga)) + " -");
        } else {
            lineReedemExpired.setVisibility(View.VISIBLE);
            // If only the time is present, the empty date fails to parse and the raw value is
            // shown after the label.
            try {
                spf = new SimpleDateFormat("yyyy-MM-dd");
                Date newDate = spf.parse(exp_reedem_date);
                spf = new SimpleDateFormat("dd MMM yyyy");
                exp_reedem_date = spf.format(newDate);
            } catch (ParseException e) {
                e.printStackTrace();

                reedem_expired_textview.setText(Language.getLanguage(getString(R.string.Reedem_Hingga)) + " -");
            }
            reedem_expired_textview.setText(Language.getLanguage(getString(R.string.Reedem_Hingga)) + " " + exp_reedem_date);
        }

        // The merchant name and the merchant image both open the same merchant screen.
        merchant_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMerchantDetail();
            }
        });

        merchant_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMerchantDetail();
            }
        });

        // The spinner is shown before the request and hidden in onPostExecute, whatever the
        // outcome.
        detail_progressbar.setVisibility(View.VISIBLE);
        get_merchant_detail_task = new getMerchantDetailAsyncTask();
        get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Reads everything from the extras rather than from the fields, so later changes to
        // merchant_name do not reach the payment screen. Request code 1 is matched in
        // onActivityResult.
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), GiftPayActivity.class);
                intent.putExtra("merchant_id", extras.getString("merchant_id"));
                intent.putExtra("gift_id", extras.getString("deal_id"));
                intent.putExtra("gift_name", extras.getString("deal_title"));
                intent.putExtra("gift_image", extras.getString("deal_picture"));
                intent.putExtra("amount", extras.getString("deal_price"));
                startActivityForResult(intent, 1);


            }
        });

        // For merchant type CLS the merchant card is hidden, although its detail request above is
        // still sent.
        if (helper.getTypeMerchant().equalsIgnoreCase("CLS")) {
            merchant_linearlayout.setVisibility(View.GONE);
        }
    }


    /**
     * Uses the merchant_name field, which holds the extra's value until a successful detail
     * response replaces it with merchant_display_name.
     */
    void openMerchantDetail() {
        //Store Detail
        Intent intent = new Intent(getBaseContext(), MerchantActivity.class);
        intent.putExtra("merchant_id", merchant_id);
        intent.putExtra("merchant_name", merchant_name);
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1 with RESULT_OK change the stock; a cancelled payment
        // leaves it untouched.
        super.onActivityResult(requestCode, resultCode, data);
        // A successful redeem consumes one item of stock
        if (requestCode == 1  && resultCode == RESULT_OK) {
            // The decrement is local only and is not read back from the server. For example, "3"
            // becomes "2", the label shows "(2)" and the button stays visible; "1" becomes "0",
            // the label shows "(0)" and the button is hidden.
            stok = String.valueOf(Integer.parseInt(stok) - 1);

            // The displayed count is clamped at zero. For example, a stock of "0" becomes "-1"
            // internally but is still shown as "(0)".
            if(Integer.parseInt(stok) > 0) {
                deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tersedia)) + " (" + stok + ")");
            } else {
                deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tersedia)) + " (0)");
            }

            if(Integer.parseInt(stok) > 0) {
                pay_btn.setVisibility(View.VISIBLE);
            } else {
                pay_btn.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled here; all other items go to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the merchant's profile on a pool thread and fills the merchant card on the main
     * thread. Each instance runs once, and retries create a new one.
     */
    class getMerchantDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        String response_string, error_message, auth_id, action, url_api_server;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String pinner[];

        int response_code;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "GetMerchantDetail";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            // Both branches produce a client with default OkHttp settings.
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

            // Posts session_id, the language code and merchant_id as form fields; a null
            // session_id or merchant_id makes FormBody.Builder throw.
            FormBody requestBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("merchant_id", merchant_id)
                    .build();

            final Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(requestBody)
                    .build();
            try {
                // A blocking call, allowed here because doInBackground runs off the main thread.
                // On an IOException, response_code stays 0 and response_string stays null, which
                // sends onPostExecute to the error branch.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw responses are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // onPostExecute ignores this value and reads the fields set above instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            detail_progressbar.setVisibility(View.GONE);

            // Only HTTP 200 bodies are parsed. Inside them, err_code "0" means success, and any
            // other code toasts the server's err_message.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        final JSONObject data = response_json.getJSONObject("data");

                        // The merchant image is replaced only when image_url is present and
                        // non-empty; otherwise the layout's default image stays.
                        if (!data.isNull("image_url") && !data.getString("image_url").equalsIgnoreCase("")) {
                            Glide.with(getBaseContext()).load(data.getString("image_url"))
                                    .into(merchant_imageview);
                        }

                        merchant_textview.setText(data.getString("merchant_display_name"));
                        // Overwrites the name from the extras, so openMerchantDetail passes the
                        // server's display name from then on.
                        merchant_name = data.getString("merchant_display_name");
                        phone_textview.setText(data.getString("phone"));
                        email_textview.setText(data.getString("email"));
                        address_textview.setText(data.getString("address"));
                        // Shown as "city, province"; a missing key throws JSONException and stops
                        // filling the remaining views.
                        province_textview.setText(data.getString("city_name") + ", " + data.getString("province_name"));

                        // data is captured as final, so the phone number is read from the response
                        // at click time and opens the dialer prefilled with a tel: URI.
                        phone_textview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + data.getString("phone")));
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        email_textview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The ACTION_SENDTO selector with a mailto: URI limits
                                    // resolution to email apps, while the ACTION_SEND intent
                                    // carries the recipient.
                                    Intent selector = new Intent(Intent.ACTION_SENDTO);
                                    selector.setData(Uri.parse("mailto:"));

                                    Intent email_intent = new Intent(Intent.ACTION_SEND);
                                    email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.getString("email")});

                                    email_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    email_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                    email_intent.setSelector(selector);
                                    // When no app resolves, a toast is shown instead of calling
                                    // startActivity, which would throw ActivityNotFoundException.
                                    if (email_intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(email_intent);
                                    } else {
                                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_tidak_ada_aplikasi_untuk_mengirim_email)), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key only prints a stack trace; views filled
                    // before the failure keep their new values.
                    e.printStackTrace();
                }

            } else {
                // The message is chosen by status: 500 gives the server-error text, 404 gives the
                // page-not-found text, and anything else gives the no-connection text. For
                // example, an IOException leaves code 0 and produces the connection message ending
                // in "(error code : 0)".
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) +
                            " : " +
                            String.valueOf(response_code) +
                            ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) +
                            " : " +
                            String.valueOf(response_code) +
                            ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) +
                            " : " +
                            String.valueOf(response_code) +
                            ")";
                }

                // The dialog cannot be dismissed by back or outside taps, so the user must either
                // retry or cancel. Cancel closes the whole activity.
                builder = new AlertDialog.Builder(GiftDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                detail_progressbar.setVisibility(View.VISIBLE);
                                // A fresh task is required because an AsyncTask instance cannot be
                                // executed twice.
                                get_merchant_detail_task = new getMerchantDetailAsyncTask();
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                // Showing a dialog on a finishing activity would fail to attach a window, so it is
                // skipped then.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Posts the member and the deal as a wishlist entry, and reports the outcome with toasts or
     * the same error dialog.
     */
    class addWishlistAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        String response_string, error_message, auth_id, action, url_api_server;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String pinner[];

        int response_code;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            // The URL is assembled the same way as the merchant request, with "AddWishlist"
            // appended as the action.
            action = "AddWishlist";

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

            // deal_id is sent as product_id together with member_id; both come from onCreate, so
            // they must be set before this task starts.
            FormBody requestBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("member_id", member_id)
                    .add("product_id", deal_id)
                    .build();

            final Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(requestBody)
                    .build();
            // As in the merchant request, a network failure leaves response_code at 0 and leads to
            // the connection message.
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
            detail_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {

                try {
                    response_json = new JSONObject(response_string);

                    // err_code "0" confirms the save; any other code toasts the server's
                    // err_message first.
                    if (response_json.getString("err_code").equals("0")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Wishlist_Berhasil_Disimpan)), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Error code 2399 additionally wipes the stored user data and sends the
                        // user back to the login screen.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            helper.forceDeleteUserData();

                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            // finishAffinity closes this activity and the ones below it in the
                            // task, so back from the login screen does not return into the app.
                            finishAffinity();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                error_message = "";
                // Uses the same status-to-message mapping as the merchant request.
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) +
                            " : " +
                            String.valueOf(response_code) +
                            ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) +
                            " : " +
                            String.valueOf(response_code) +
                            ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) +
                            " : " +
                            String.valueOf(response_code) +
                            ")";
                }

                builder = new AlertDialog.Builder(GiftDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                detail_progressbar.setVisibility(View.VISIBLE);
                                add_wishlist_task = new addWishlistAsyncTask();
                                add_wishlist_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                // As above, the dialog is shown only while the activity is not finishing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

}
