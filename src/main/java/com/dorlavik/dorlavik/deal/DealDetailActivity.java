/*
 * Shows one deal, lets the user buy, bookmark or share it, and opens its merchant, redeem places,
 * full image and QR code. onCreate resolves the deal id, fills the text views with a Loading
 * placeholder and starts a GetDealDetail request. When that reply succeeds it fills the deal
 * views, stores merchant_id, deal_price, stok and the image, QR and share URLs in activity fields,
 * then starts a GetMerchantDetail request that depends on that merchant_id. Each AsyncTask inner
 * class posts a form to the API base chosen by ConfigApp, handles the reply on the UI thread and
 * shows a retry dialog for any non-200 code. Buying goes through DealPayActivity with request code
 * 1, and onActivityResult subtracts the bought quantity from the cached stock instead of reloading
 * the deal.
 */
package com.dorlavik.dorlavik.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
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
import com.dorlavik.dorlavik.MyQRCodeActivity;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold view references plus values the tasks fetch. Click listeners read those values when
 * tapped, so before GetDealDetail succeeds the extras they forward are still unset.
 */
public class DealDetailActivity extends MSAppCompatActivity {
    Button pay_btn;
    ImageView deal_add_wishlist, deal_imageview,qrdeal_imageview, imgShare;
    TextView merchant_branch_count_textview, lihat_semua_lokasi, deal_title_textview, deal_expired_textview, deal_expired_time_textview, deal_detail_textview, deal_terms_condition_textview, deal_reward_textview, deal_price_before_textview, deal_price_textview, merchant_textview, phone_textview, email_textview, address_textview, province_textview, poin_get_textview, deal_qty_textview;
    LinearLayout reward_linearlayout, merchant_linearlayout, deal_detail_linearlayout, deal_terms_condition_linearlayout, poin_get_layout;
    ProgressBar detail_progressbar;
    Helper helper;

    LinearLayout redeem_place_layout,lineReedemExpired;

    AlertDialog.Builder builder;
    /**
     * Read once in onCreate and sent as session_id in every request the three tasks make.
     */
    String session_id;
    CircleImageView merchant_imageview;
    String deal_image;

    /**
     * Only element 0 is used here, as member_id for the deal and wishlist requests.
     */
    String[] userdata;
    /**
     * Reassigned for each parse and format step instead of keeping two formatters, so it holds
     * whichever pattern was set last.
     */
    SimpleDateFormat spf;
    /**
     * Filled from the deal reply's qr_code and forwarded to MyQRCodeActivity as img_barcode.
     */
    String img_qr_code;

    TextView reedem_expired_textview;

    String deal_id;
    String merchant_id;
    String member_id;
    /**
     * Only the most recent task of each kind is kept; starting a new one just replaces the
     * reference without cancelling the old task.
     */
    addWishlistAsyncTask add_wishlist_task;
    getMerchantDetailAsyncTask get_merchant_detail_task;
    /**
     * Taken from is_wishlist on load and from status after a wishlist call; above zero shows the
     * filled bookmark icon, zero or below shows the outline icon.
     */
    int wishlist_status;

    TextView titleToolbar;
    Toolbar main_toolbar;

    /**
     * stok and deal_price stay as the server's strings and are parsed with Integer.parseInt or
     * Double.parseDouble each time they are used. shareLink stays null until a deal reply is
     * parsed, which is what gates the share button.
     */
    String merchant_name, deal_name, deal_price, stok, deal_expired_date, deal_image_url, shareLink;
    /**
     * Points the deal awards, shown through poin_get_textview.
     */
    int poin_get;

    /**
     * Order matters here: the deal id, session and member id must be set before the detail task
     * starts, because its doInBackground reads these fields on a worker thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_deal);

        helper = new Helper(getApplicationContext());

        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        // An explicit deal_id extra wins. Otherwise the id comes from the query of the intent's
        // data URI, so a link whose query holds deal_id=42 yields "42".
        if(getIntent().getStringExtra("deal_id") == null){
            deal_id = getIntent().getData().getQueryParameter("deal_id");
        }else{
            deal_id = getIntent().getStringExtra("deal_id");
        }

        merchant_imageview = (CircleImageView) findViewById(R.id.merchant_imageview);
        merchant_textview = (TextView) findViewById(R.id.merchant_textview);
        phone_textview = (TextView) findViewById(R.id.phone_textview);
        email_textview = (TextView) findViewById(R.id.email_textview);
        address_textview = (TextView) findViewById(R.id.address_textview);
        province_textview = (TextView) findViewById(R.id.province_textview);
        poin_get_textview = (TextView) findViewById(R.id.poin_get_textview);

        redeem_place_layout = (LinearLayout) findViewById(R.id.redeem_place_layout);

        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);
        deal_imageview = (ImageView) findViewById(R.id.deal_imageview);
        deal_add_wishlist = (ImageView) findViewById(R.id.deal_add_wishlist);
        imgShare = (ImageView) findViewById(R.id.imgShare);
        qrdeal_imageview = (ImageView) findViewById(R.id.qrdeal_imageview);

        deal_expired_textview = (TextView) findViewById(R.id.deal_expired_textview);
        deal_expired_time_textview = (TextView) findViewById(R.id.deal_expired_time_textview);
        deal_title_textview = (TextView) findViewById(R.id.deal_title_textview);
        deal_price_textview = (TextView) findViewById(R.id.deal_price_textview);
        deal_price_before_textview = (TextView) findViewById(R.id.deal_price_before_textview);
        deal_qty_textview = (TextView) findViewById(R.id.deal_qty_textview);
        deal_detail_textview = (TextView) findViewById(R.id.deal_detail_textview);
        deal_terms_condition_textview = (TextView) findViewById(R.id.deal_terms_condition_textview);
        deal_reward_textview = (TextView) findViewById(R.id.deal_reward_textview);
        merchant_branch_count_textview = (TextView) findViewById(R.id.merchant_branch_count_textview);
        lihat_semua_lokasi = (TextView) findViewById(R.id.lihat_semua_lokasi);
        merchant_linearlayout = (LinearLayout) findViewById(R.id.merchant_linearlayout);
        reward_linearlayout = (LinearLayout) findViewById(R.id.reward_linearlayout);
        deal_detail_linearlayout = (LinearLayout) findViewById(R.id.deal_detail_linearlayout);
        deal_terms_condition_linearlayout = (LinearLayout) findViewById(R.id.deal_terms_condition_linearlayout);
        poin_get_layout = (LinearLayout) findViewById(R.id.poin_get_layout);

        main_toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        titleToolbar = (TextView)findViewById(R.id.txt_toolbar);

        lineReedemExpired = (LinearLayout)findViewById(R.id.lineReedemExpired);
        reedem_expired_textview = (TextView) findViewById(R.id.reedem_expired_textview);

        pay_btn = (Button) findViewById(R.id.pay_btn);

        // Stays visible until the detail task's onPostExecute hides it, and is shown again while
        // the merchant request runs.
        detail_progressbar.setVisibility(View.VISIBLE);

        // The points row is shown only when the helper reports points; otherwise it keeps the
        // visibility set in the layout.
        if(helper.isHavePoint())
            poin_get_layout.setVisibility(View.VISIBLE);

        // Get User data
        member_id = userdata[0];

        // member_id is assigned just above because doInBackground reads it. THREAD_POOL_EXECUTOR
        // lets this request run in parallel with a wishlist request instead of queuing behind it
        // on the serial executor.
        new getDealDetailAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Both titles start empty; txt_toolbar later receives the deal name, while the toolbar's
        // own title is kept blank so only the custom text view shows.
        titleToolbar.setText("");
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        merchant_branch_count_textview.setText(Language.getLanguage(getString(R.string.Deal_dapat_direedem_di_lokasi_berikut)));
        lihat_semua_lokasi.setText(Language.getLanguage(getString(R.string.Lihat_semua_lokasi)));
        pay_btn.setText(Language.getLanguage(getString(R.string.Beli_Deal)).toUpperCase());

        // Placeholders that the two replies overwrite field by field; a failed reply leaves them
        // showing Loading.
        deal_title_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        deal_expired_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        deal_expired_time_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        deal_detail_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        deal_terms_condition_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        poin_get_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        deal_price_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        merchant_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        phone_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        email_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        address_textview.setText(Language.getLanguage(getString(R.string.Loading)));
        province_textview.setText(Language.getLanguage(getString(R.string.Loading)));

        // Name and avatar share one handler. merchant_name is the deal reply's name until the
        // merchant reply replaces it with the display name.
        merchant_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openMerchantDetail();
            }
        });

        merchant_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openMerchantDetail();
            }
        });

        // Request code 1 is what onActivityResult matches. DealPayActivity gets the deal's id,
        // name, image, price as a string and current stock.
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getBaseContext(),DealPayActivity.class);
                i.putExtra("merchant_id", merchant_id);
                i.putExtra("deal_id", deal_id);
                i.putExtra("deal_name", deal_name);
                i.putExtra("deal_image",deal_image);
                i.putExtra("amount", ""+deal_price);
                i.putExtra("stok",stok);
                startActivityForResult(i, 1);
            }
        });

        deal_add_wishlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each tap starts a fresh AddWishlist request; the reply's status decides whether
                // the deal ended up saved or removed, so the same button both adds and removes.
                Toast.makeText(DealDetailActivity.this, Language.getLanguage(getString(R.string.Loading))+"...", Toast.LENGTH_SHORT).show();
                add_wishlist_task = new addWishlistAsyncTask();
                add_wishlist_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Forwards the merchant and deal so the next screen can list where this deal is redeemed.
        redeem_place_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getBaseContext(),RedeemPlaceActivity.class);
                i.putExtra("merchant_id",merchant_id);
                i.putExtra("deal_id",deal_id);
                i.putExtra("deal_name",deal_name);
                i.putExtra("deal_picture",deal_image);
                startActivity(i);
            }
        });

        // Opens the full image using the URL taken from the deal reply.
        deal_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getBaseContext(),DealImageActivity.class);
                i.putExtra("image_url",deal_image);
                i.putExtra("deal_title", deal_name);
                startActivity(i);
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // With a default locale that groups with commas, 1250000 formats as "1,250,000"
                // and 12.5 as "12.5". Zero decimals are dropped, and at most two decimals are
                // kept.
                DecimalFormat df = new DecimalFormat("#,###,###,###.##");

                // shareLink is null until the detail reply has been parsed, so taps made before
                // that do nothing.
                if(shareLink!=null) {
                    // The body is app name, deal name, currency plus formatted price, a localized
                    // prompt and the share URL, each on its own line, sent as plain text through
                    // ACTION_SEND.
                    String shareBody = getString(R.string.app_name)+"\n"+deal_name+"\n"+ helper.getCurrency()+" "+df.format(Double.parseDouble(deal_price))+"\n"+Language.getLanguage(getString(R.string.untuk_lihat_detail_lebih_lanjut_klik_link_berikut)) + "\n" + shareLink;
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    sharingIntent.setType("text/plain");
                    startActivity(sharingIntent);
                }
            }
        });

    }

    /**
     * Opens the merchant screen with whatever merchant_id and merchant_name the replies have
     * stored so far.
     */
    void openMerchantDetail(){
        Intent i = new Intent(getBaseContext(),MerchantActivity.class);
        i.putExtra("merchant_id",merchant_id);
        i.putExtra("merchant_name",merchant_name);
        startActivity(i);
    }

    /**
     * Handles only the purchase screen's OK result, which must carry jumlah, the quantity bought.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled purchase or another request code leaves the stock untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int jumlah = data.getIntExtra("jumlah", 0);
            // Updates the cached stock locally: stok "5" with jumlah 2 becomes "3", and with
            // jumlah 7 it becomes "-2", which the checks below show as 0 with the buy button
            // hidden.
            stok = String.valueOf(Integer.parseInt(stok) - jumlah);
            if (Integer.parseInt(stok) > 0) {
                deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tersedia))+" (" + stok + ")");
            } else {
                deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tersedia))+" (0)");
            }

            // The same rule as on load: the buy button is visible only while stock stays above
            // zero.
            if (Integer.parseInt(stok) > 0) {
                pay_btn.setVisibility(View.VISIBLE);
            } else {
                pay_btn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's up arrow is handled; it behaves like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the deal by id. On success it fills the deal views and then chains the merchant
     * request, since that request needs the merchant_id found in this reply.
     */
    class getDealDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Request request;
        RequestBody formBody;
        Response response;

        String url_api_server;
        String auth_id;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        JSONObject response_json;
        /**
         * Left at 0 when the call throws IOException, so onPostExecute falls into the non-200
         * branch and shows the connection message with code 0.
         */
        int response_code;
        String response_string;

        String action;

        String error_message;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";

            action = "GetDealDetail";

            // The scheme follows ConfigApp.secure_connection; the same flag picks the client
            // below.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection) {
                // Default certificate and hostname validation
                client = new OkHttpClient.Builder().build();
            }else{
                client = new OkHttpClient();
            }

            // The production flag picks the API base URL; auth_id is chosen alongside it.
            if(ConfigApp.production_environment){
                url_api_server+=ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server+=ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            // The action name is appended with no separator added, so the URL is the scheme, the
            // configured base, then GetDealDetail.
            url_api_server+=action;

            // The deal is looked up by deal_id for this member_id, and lang asks for texts in the
            // helper's language.
            formBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("deal_id", deal_id)
                    .add("member_id", member_id)
                    .build();

            request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            // execute() blocks, which is acceptable only because doInBackground runs off the UI
            // thread. The body is read once into response_string for onPostExecute.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();
                // Raw replies are logged only outside production.
                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is ignored; onPostExecute decides success from response_code and
            // the reply JSON.
            return "Executed";
        }

        @Override
        protected void onPostExecute(final String success) {
            // Runs on the UI thread, so views and activity fields can be touched directly from
            // here down.
            detail_progressbar.setVisibility(View.GONE);

            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);

                    // err_code "0" marks success; any other code shows the server's err_message in
                    // a toast and leaves the Loading placeholders as they are.
                    if(response_json.getString("err_code").equals("0")){

                        JSONObject data = response_json.getJSONObject("data");
                       JSONObject deal = data.getJSONObject("deal");
                        JSONObject merchant = data.getJSONObject("merchant");

                        // These three URLs feed the share, image and QR listeners, which read them
                        // only when tapped.
                        shareLink = deal.getString("share_url");
                        deal_image = deal.getString("image_url");
                        img_qr_code = deal.getString("qr_code");

                        // The placeholder shows until Glide finishes loading the deal image.
                        Glide.with(getBaseContext()).load(deal_image)
                                .placeholder(R.drawable.icon_upload_deal)
                                .into(deal_imageview);

                        // is_wishlist sets the initial bookmark icon; the wishlist task updates it
                        // later.
                        wishlist_status = deal.getInt("is_wishlist");
                        if(wishlist_status > 0){
                            deal_add_wishlist.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_black_24dp));
                        }else{
                            deal_add_wishlist.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp));
                        }

                        // The server sends yyyy-MM-dd, which is reformatted as day, abbreviated
                        // month in the default locale, then year. If parsing fails, the raw string
                        // is shown instead.
                        deal_expired_date = deal.getString("expired_date");
                        try {
                            spf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = spf.parse(deal_expired_date);
                            spf = new SimpleDateFormat("dd MMM yyyy");
                            deal_expired_date = spf.format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        deal_name = deal.getString("deal_name");
                        titleToolbar.setText(deal_name);
                        main_toolbar.setTitle("");
                        deal_title_textview.setText(deal_name);

                        deal_expired_textview.setText(Language.getLanguage(getString(R.string.Available_until))+" "+ deal_expired_date );
                        deal_expired_time_textview.setText(deal.getString("exp_time"));

                        // The redeem row shows the date, plus exp_redeem_time when present. A
                        // missing, null or empty date shows " -", and so does a date that fails to
                        // parse.
                        if (deal.has("exp_redeem_date") && !deal.isNull("exp_redeem_date") && !deal.getString("exp_redeem_date").isEmpty()) {
                            lineReedemExpired.setVisibility(View.VISIBLE);
                            String reedemExpired = deal.getString("exp_redeem_date");
                            try {
                                spf = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = spf.parse(reedemExpired);
                                spf = new SimpleDateFormat("dd MMM yyyy");
                                String tempDateExpired = spf.format(date);

                                String tempTimeExpired = "";
                                if (deal.has("exp_redeem_time") && !deal.isNull("exp_redeem_time") && !deal.getString("exp_redeem_time").isEmpty()) {
                                    tempTimeExpired = deal.getString("exp_redeem_time");
                                    reedem_expired_textview.setText(Language.getLanguage(getString(R.string.Reedem_Hingga))+" "+ tempDateExpired + " " + tempTimeExpired);
                                }else{
                                    reedem_expired_textview.setText(Language.getLanguage(getString(R.string.Reedem_Hingga))+" "+ tempDateExpired);
                                }
                            }catch (ParseException e){
                                e.printStackTrace();
                                reedem_expired_textview.setText(Language.getLanguage(getString(R.string.Reedem_Hingga))+" -");
                            }
                        }else{
                            // The row is visible in both branches; only its text differs.
                            lineReedemExpired.setVisibility(View.VISIBLE);
                            reedem_expired_textview.setText(Language.getLanguage(getString(R.string.Reedem_Hingga))+" -");
                        }

                        // Description and terms arrive as HTML and are rendered through
                        // Html.fromHtml.
                        deal_detail_textview.setText(Html.fromHtml(deal.getString("description")));
                        deal_terms_condition_textview.setText(Html.fromHtml(deal.getString("terms_condition")));
                        poin_get = deal.getInt("point_get");
                        DecimalFormat df = new DecimalFormat("#,###,###,###.##");

                        // Points use the same grouping pattern as prices, so 2500 shows as "2,500
                        // poin" under comma grouping.
                        poin_get_textview.setText(Language.getLanguage(getString(R.string.Total_poin_yang_diperoleh_sebesar))+" "+df.format(poin_get)+" poin");

                        // A section whose text is an empty string is hidden entirely.
                        if(deal.getString("description").equalsIgnoreCase("")){
                            deal_detail_linearlayout.setVisibility(View.GONE);
                        }
                        if(deal.getString("terms_condition").equalsIgnoreCase("")){
                            deal_terms_condition_linearlayout.setVisibility(View.GONE);
                        }

                        // Stock fetch
                        stok = deal.getString("stock");
                        // A stock of zero or less is shown as "(0)", so a negative value never
                        // appears on screen.
                        if (Integer.parseInt(stok) > 0) {
                            deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tersedia)) + " (" + stok + ")");
                        } else {
                            deal_qty_textview.setText(Language.getLanguage(getString(R.string.Tersedia))+" (0)");
                        }
                        // End of Stock fetch

                        deal_price = deal.getString("price");
                        // deal_price is kept as a string for the pay intent and the share text.
                        // The label shows it parsed and formatted, so "150000" becomes the
                        // currency followed by "150,000".
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
                        deal_price_textview.setText(helper.getCurrency()+" "+formatter.format(Double.parseDouble(deal.getString("price"))));

                        // Promo deals also show price_before with a strike-through. The flags are
                        // copied from the price view and the strike flag is OR-ed in so its other
                        // paint flags are kept.
                        if(deal.getInt("promo") > 0){
                            deal_price_before_textview.setVisibility(View.VISIBLE);
                            deal_price_before_textview.setText(helper.getCurrency()+" "+df.format(Double.parseDouble(deal.getString("price_before"))));
                            deal_price_before_textview.setPaintFlags(deal_price_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }

                        // merchant_id must be set before the merchant task starts below, because
                        // that task posts it.
                        merchant_id = deal.getString("merchant_id");
                        merchant_name = merchant.getString("merchant_name");

                        if(deal.getString("description").equalsIgnoreCase("")){
                            deal_detail_textview.setVisibility(View.GONE);
                        }

                        // The buy button is shown only while stock is above zero; onActivityResult
                        // applies the same rule after a purchase.
                        if (Integer.parseInt(stok) > 0) {
                            pay_btn.setVisibility(View.VISIBLE);
                        } else {
                            pay_btn.setVisibility(View.GONE);
                        }

                        // Every branch shows the reward row. A null reward and a reward of 0 both
                        // read 0%, while any other value is shown as the server's string followed
                        // by %.
                        if(merchant.isNull("reward")){
                            reward_linearlayout.setVisibility(View.VISIBLE);
                            deal_reward_textview.setText(Language.getLanguage(getString(R.string.Reward_sebesar))+" 0%");
                        }else if(merchant.getInt("reward") != 0){
                            reward_linearlayout.setVisibility(View.VISIBLE);
                            deal_reward_textview.setText(Language.getLanguage(getString(R.string.Reward_sebesar))+" "+merchant.getString("reward")+"%");
                        }else{
                            reward_linearlayout.setVisibility(View.VISIBLE);
                            deal_reward_textview.setText(Language.getLanguage(getString(R.string.Reward_sebesar))+" 0%");
                        }

                        // Attached only after a successful reply, so tapping the QR image before
                        // that does nothing.
                        qrdeal_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(DealDetailActivity.this, MyQRCodeActivity.class);
                                i.putExtra("img_barcode",img_qr_code);
                                i.putExtra("type","deal");
                                startActivity(i);
                            }
                        });
                        // The progress bar shows again for the chained merchant request, whose
                        // onPostExecute hides it.
                        detail_progressbar.setVisibility(View.VISIBLE);
                        get_merchant_detail_task = new getMerchantDetailAsyncTask();
                        get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }else{
                        // A non-zero err_code in a 200 reply shows the server's own message and
                        // does not open the retry dialog.
                        Toast.makeText(getBaseContext(),response_json.getString("err_message"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // 500 and 404 get their own messages. Every other code, including 0 after a
                // network failure, gets the connection message, and the code is appended in
                // brackets.
                error_message = "";
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else if(response_code  == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }
                // The dialog can't be cancelled, so the user must retry or leave. Retry builds a
                // new task because an AsyncTask instance can run only once; Batal closes the
                // screen.
                builder = new AlertDialog.Builder(DealDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.coba_lagi), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detail_progressbar.setVisibility(View.VISIBLE);
                                new getDealDetailAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(getString(R.string.batal), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // Skips showing the dialog once the activity is finishing, because a dialog cannot
                // be shown over a finishing window.
                if (!isFinishing()){
                    builder.show();
                }
            }
        }

    }

    /**
     * Loads the merchant's contact details by the merchant_id the deal reply stored, then makes
     * the phone and email fields tappable.
     */
    class getMerchantDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Request request;
        RequestBody formBody;
        Response response;

        String url_api_server;
        String auth_id;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        JSONObject response_json;
        int response_code;
        String response_string;

        String action;

        String error_message;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";

            action = "GetMerchantDetail";

            // The URL and client are built the same way as in the deal task; only the action name
            // differs.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection) {
                // Default certificate and hostname validation
                client = new OkHttpClient.Builder().build();
            }else{
                client = new OkHttpClient();
            }
            if(ConfigApp.production_environment){
                url_api_server+=ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server+=ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server+=action;

            // merchant_id comes from the deal reply; this task is started only after it has been
            // set.
            formBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("merchant_id", merchant_id)
                    .build();

            request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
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
        protected void onPostExecute(final String success) {
            detail_progressbar.setVisibility(View.GONE);

            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);

                    // Only success fills the merchant views; a non-zero err_code shows the
                    // server's message in a toast.
                    if(response_json.getString("err_code").equals("0")){
                        final JSONObject data = response_json.getJSONObject("data");

                        // The avatar is loaded only when image_url is neither null nor empty;
                        // otherwise the layout's default image remains.
                        if(!data.isNull("image_url")) {
                            if (!data.getString("image_url").equalsIgnoreCase("")) {
                                Glide.with(getBaseContext()).load(data.getString("image_url"))
                                        .into(merchant_imageview);
                                // Keeps the merchant image URL that was just loaded.
                                deal_image_url = data.getString("image_url");
                            }
                        }
                        merchant_textview.setText(data.getString("merchant_display_name"));
                        // Replaces the name taken from the deal reply, so openMerchantDetail
                        // forwards the display name from now on.
                        merchant_name = data.getString("merchant_display_name");
                        phone_textview.setText(data.getString("phone"));
                        email_textview.setText(data.getString("email"));
                        address_textview.setText(data.getString("address"));
                        province_textview.setText(data.getString("city_name")+", "+data.getString("province_name"));

                        // ACTION_DIAL only opens the dialer with the number filled in; nothing is
                        // called until the user confirms. The number is read again from the
                        // captured JSON on each tap.
                        phone_textview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_DIAL);
                                    i.setData(Uri.parse("tel:" + data.getString("phone")));
                                    startActivity(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The mailto selector limits the chooser to apps that handle email, while
                        // the ACTION_SEND intent carries the merchant's address as EXTRA_EMAIL.
                        email_textview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                                    selectorIntent.setData(Uri.parse("mailto:"));

                                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.getString("email")});
                                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    emailIntent.setSelector(selectorIntent);

                                    if (emailIntent.resolveActivity(getPackageManager()) != null) {  // make sure it will resolve to avoid ActivityNotFoundException
                                        startActivity(emailIntent);
                                    } else {
                                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_tidak_ada_aplikasi_untuk_mengirim_email)), Toast.LENGTH_LONG).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }else{
                        Toast.makeText(getBaseContext(),response_json.getString("err_message"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                error_message = "";
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else if(response_code  == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }
                builder = new AlertDialog.Builder(DealDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detail_progressbar.setVisibility(View.VISIBLE);
                                get_merchant_detail_task = new getMerchantDetailAsyncTask();
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // As above, the dialog is not shown once the activity is finishing.
                if (!isFinishing()){
                    builder.show();
                }
            }
        }

    }

    /**
     * Posts this deal as product_id to the AddWishlist action. The reply's status reports whether
     * the deal is now saved, which sets the toast and the icon.
     */
    class addWishlistAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Request request;
        RequestBody formBody;
        Response response;

        String url_api_server;
        String auth_id;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        JSONObject response_json;
        int response_code;
        String response_string;

        String action;

        String error_message;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";

            action = "AddWishlist";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection) {
                // Default certificate and hostname validation
                client = new OkHttpClient.Builder().build();
            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server+=ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server+=ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server+=action;

            // The deal id goes out under the name product_id here, not deal_id.
            formBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("member_id", member_id)
                    .add("product_id", deal_id)
                    .build();

            request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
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
        protected void onPostExecute(final String success) {
            // Hides the progress bar even though a wishlist tap shows only a toast, so a load that
            // is still running loses its spinner too.
            detail_progressbar.setVisibility(View.GONE);

            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);

                    // status is read from data only after err_code is checked, so a reply without
                    // data still shows its error message.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");

                        wishlist_status = data.getInt("status");

                        // A status above zero means the deal is saved and gets the filled icon;
                        // zero or below means it was removed and gets the outline icon.
                        if(wishlist_status > 0) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Wishlist_Berhasil_Disimpan)), Toast.LENGTH_LONG).show();
                            deal_add_wishlist.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_black_24dp));
                        }else{
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Wishlist_Berhasil_Dihapus)), Toast.LENGTH_LONG).show();
                            deal_add_wishlist.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp));
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // For err_code "2399", after the toast, every activity in this task is
                        // finished, the stored user data is removed and the login screen is
                        // opened. The intent uses the application context so it can start after
                        // this activity has finished.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // The same status-to-message mapping as the other two tasks, with the code in
                // brackets.
                error_message = "";
                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else if(response_code  == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
                }
                builder = new AlertDialog.Builder(DealDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.coba_lagi), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detail_progressbar.setVisibility(View.VISIBLE);
                                add_wishlist_task = new addWishlistAsyncTask();
                                add_wishlist_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(getString(R.string.batal), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // The dialog is shown only while the activity is not finishing.
                if (!isFinishing()){
                    builder.show();
                }
            }
        }

    }
}
