/*
 * Shows the details of one wallet top-up and lets the user confirm it, cancel it or pay it online.
 * The data arrives in one of two ways: all in intent extras when the status extra is "topup", or
 * from the MemberTopUpHistory endpoint through DetailTopupHistoryTask. Both routes fill the same
 * activity fields and then call showDetailTopup, which renders those fields and wires the buttons.
 * A pending transfer top-up opens ConfirmTopupActivity. A pending online one opens PaymentActivity
 * and then checkOutTopupAsyncTask, which either opens a web view on a redirect URL or starts the
 * Midtrans payment UI, whose result comes back through onTransactionFinished. The fields are
 * shared mutable state, written by onCreate, the tasks and the result callbacks, and read later by
 * click listeners.
 */
package com.dorlavik.dorlavik;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.TransactionRequest;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.CustomerDetails;
import com.midtrans.sdk.corekit.models.ItemDetails;
import com.midtrans.sdk.corekit.models.snap.CreditCard;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import com.midtrans.sdk.uikit.SdkUIFlowBuilder;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.helper.ClipboardUtils;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.ipay.PaymentActivity;
import com.dorlavik.dorlavik.ipay.WebViewIpayActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TransactionFinishedCallback so that initMidtransSdk can register this activity with
 * the SDK builder. The payment UI's final result then comes back in onTransactionFinished.
 */
public class TopupDetailActivity extends MSAppCompatActivity implements TransactionFinishedCallback {
    /**
     * Reassigned three times for each history entry: first to parse the server timestamp, then to
     * produce the date text, then the time text.
     */
    SimpleDateFormat spf;
    /**
     * The flag-like values here, such as is_already_topup, are kept as "0"/"1" text and compared
     * with equalsIgnoreCase. They are never booleans.
     */
    String org_bank_id, bank_name, acc_no, acc_name, detailConfirm, is_already_topup, nominal_real;
    /**
     * balance_date is the current history entry's raw timestamp. balance_date2 is the last
     * non-blank date found in list_topup_date while comparing against it.
     */
    String balance_date,balance_date2;
    DetailTopupHistoryTask detailTopupHistoryTask;
    /**
     * Gets one slot per history entry parsed. A slot is blank when the entry's timestamp equals
     * the previous non-blank one.
     */
    ArrayList<String> list_topup_date;
    cancelTopupAsyncTask cancel_topup_task;
    checkOutTopupAsyncTask checkout_topup_task;
    AlertDialog.Builder builder;
    /**
     * amount is the signed, formatted text shown in the balance views. amountNominal keeps the raw
     * total; it is what the clipboard copies and what later gets formatted into paymentAmount.
     */
    String description,reason,module,date,time,reference_code,amount,amountNominal,error_messages,balance_in,balance_out;
    /**
     * remark drives all status branching in showDetailTopup. The values compared are "pending",
     * "approved", "FAILED", "rejected", "failed" and "cancel", all without regard to case.
     */
    String remark,is_online_payment,is_wait_online_payment,is_request_topup,balance_in_confirm,topup_id,unique_code,isDetailConfirm;
    Bundle extras;
    /**
     * balance is assigned only inside showDetailTopup. initTransactionRequest reads it for the
     * gross amount, so a Midtrans request depends on showDetailTopup having run first.
     */
    Double balance,totalPaymentDouble;
    Toolbar main_toolbar;
    /**
     * token, client_key and error_messages are filled from the CheckOutTopup response. name_vendor
     * and payment_data come from the PaymentActivity result. paymentAmount starts as raw text and
     * is replaced by its formatted form in showDetailTopup.
     */
    String session_id,token,paymentAmount,client_key,description_popup,payment_from,name_vendor,payment_data;
    Helper helper;
    /**
     * Indexes used in this class: 0 is sent as member_id, 1 is the first name, 2 the phone and 3
     * the email given to the payment SDK.
     */
    String[] userdata;

    ProgressBar detail_progressbar;
    LinearLayout bank_layout,detail_confirm_layout,unique_code_layout,layout_confirmation,lineTransfer,lineNominalDisetujui, nameSenderLinearLayout;
    RelativeLayout total_pembayaran_layout;
    TextView txtLabelBank,txtLabelNoRekening,txtLabelPemilikRek,txtBankPayment,txtInfoBankTransfer,txtLabelNominalDisetujui,txtNominalDisetujui,nameSenderTextView,nameSenderLabel;
    TextView uniqueCodeTextView,uniqueCodeLabel,kodetopup_tv,status_tv,tanggalwaktu_tv,nominal_tv,keterangan_tv,acc_no_textview,titleToolbar,acc_name_textview,bank_name_textview,balance_textview,module_textview,module_description_detail,module_referensi,module_detail,module_description,module_date,module_nominal,totalPembayaranLabel,totalPembayaranTextView,detailConfirmLabel,detailConfirmTextView,reason_detail;
    Button btn_confirm_topup,btn_cancel_topup;
    ImageView clipBoardImageView;

    /**
     * colorPrimary holds the color resource read as text and is later handed to the SDK theme.
     * country_code stays null unless Hawk holds an app_info map.
     */
    String colorPrimary,country_code;

    /**
     * The ResourceType suppression covers reading R.color.colorPrimary through getString below.
     * onCreate binds the views, localizes the labels, and then either renders the extras directly
     * or starts the history fetch.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_detail);

        helper = new Helper(this.getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        detail_progressbar = (ProgressBar) findViewById(R.id.detail_progressbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        btn_cancel_topup = (Button) findViewById(R.id.btn_cancel_topup);
        btn_confirm_topup = (Button) findViewById(R.id.btn_confirm_topup);
        layout_confirmation = (LinearLayout) findViewById(R.id.layout_confirmation);
        bank_layout = (LinearLayout) findViewById(R.id.bank_layout);
        bank_name_textview = (TextView) findViewById(R.id.bank_name_textview);
        acc_no_textview = (TextView) findViewById(R.id.acc_no_textview);
        acc_name_textview = (TextView) findViewById(R.id.acc_name_textview);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        // getString on a color resource id gives the color as text, which is the form
        // CustomColorTheme takes in initMidtransSdk.
        colorPrimary = this.getResources().getString(R.color.colorPrimary);
        module_detail= (TextView)findViewById(R.id.module_detail);
        kodetopup_tv= (TextView)findViewById(R.id.kodetopup_tv);
        tanggalwaktu_tv= (TextView)findViewById(R.id.tanggalwaktu_tv);
        nominal_tv= (TextView)findViewById(R.id.nominal_tv);
        status_tv= (TextView)findViewById(R.id.status_tv);
        keterangan_tv= (TextView)findViewById(R.id.keterangan_tv);

        uniqueCodeTextView = (TextView)findViewById(R.id.unique_code);
        uniqueCodeLabel = (TextView)findViewById(R.id.unique_code_label);
        clipBoardImageView = (ImageView)findViewById(R.id.img_clipboard);
        detailConfirmTextView = (TextView)findViewById(R.id.detail_confirm_tv);
        detailConfirmLabel = (TextView)findViewById(R.id.detail_confirm_label);
        detail_confirm_layout = (LinearLayout)findViewById(R.id.detail_confirm_layout);
        unique_code_layout = (LinearLayout)findViewById(R.id.unique_code_layout);
        totalPembayaranLabel = (TextView)findViewById(R.id.total_pembayaran_label);
        totalPembayaranTextView = (TextView)findViewById(R.id.tv_total_pembayaran);
        total_pembayaran_layout = (RelativeLayout)findViewById(R.id.total_pembayaran_layout);
        nameSenderLabel = (TextView)findViewById(R.id.name_sender_label);
        nameSenderTextView= (TextView)findViewById(R.id.name_sender_tv);
        nameSenderLinearLayout= (LinearLayout)findViewById(R.id.name_sender_layout);
        lineTransfer= (LinearLayout)findViewById(R.id.lineTransfer);
        lineNominalDisetujui= (LinearLayout)findViewById(R.id.lineNominalDisetujui);
        txtLabelBank= (TextView)findViewById(R.id.txtLabelbank);
        txtLabelNoRekening= (TextView)findViewById(R.id.txtLabelNoRekening);
        txtLabelPemilikRek= (TextView)findViewById(R.id.txtLabelPemilik);
        txtLabelNominalDisetujui= (TextView)findViewById(R.id.txtLabelNominalDisetujui);
        txtNominalDisetujui= (TextView)findViewById(R.id.txtNominalDisetujui);
        txtBankPayment= (TextView)findViewById(R.id.txtBankPayment);
        txtInfoBankTransfer= (TextView)findViewById(R.id.txtInfoBankTransfer);

        // Each label's resource text is passed through Language.getLanguage, which supplies the
        // string actually shown.
        module_detail.setText(Language.getLanguage(getString(R.string.Detail)));
        txtLabelBank.setText(Language.getLanguage(getString(R.string.nama_bank))+" : ");
        txtLabelNoRekening.setText(Language.getLanguage(getString(R.string.No_Rekening))+" : ");
        txtLabelPemilikRek.setText(Language.getLanguage(getString(R.string.Nama_Pemilik_Rekening))+" : ");
        txtLabelNominalDisetujui.setText(Language.getLanguage(getString(R.string.nominal_disetujui)));
        txtInfoBankTransfer.setText(Language.getLanguage(getString(R.string.Info_Bank_Transfer)));
        keterangan_tv.setText(Language.getLanguage(getString(R.string.Keterangan)));
        status_tv.setText(Language.getLanguage(getString(R.string.Status)));
        nominal_tv.setText(Language.getLanguage(getString(R.string.Nominal)));
        tanggalwaktu_tv.setText(Language.getLanguage(getString(R.string.Tanggal_dan_Waktu)));
        kodetopup_tv.setText(Language.getLanguage(getString(R.string.Kode_Topup)));
        uniqueCodeLabel.setText(Language.getLanguage(getString(R.string.unique_code)));
        detailConfirmLabel.setText(Language.getLanguage(getString(R.string.Detail_Konfirmasi)));
        totalPembayaranLabel.setText(Language.getLanguage(getString(R.string.Total_Pembayaran)));
        nameSenderLabel.setText(Language.getLanguage(getString(R.string.Nama_Pengirim)));
        btn_cancel_topup.setText(Language.getLanguage(getString(R.string.batal)));

        // Extras are dereferenced without a check, and the "status" key is read with getString and
        // then equalsIgnoreCase, so callers must always supply both.
        extras = getIntent().getExtras();
        // Remembered for onBackPressed. When true, leaving this screen reports a "confirm_topup"
        // result to the caller.
        type = extras.getBoolean("type", false);
        // The spinner stays visible until showDetailTopup hides it, or until the history request
        // answers with code 200.
        detail_progressbar.setVisibility(View.VISIBLE);

        titleToolbar.setText(Language.getLanguage(getString(R.string.loading)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);

        // Hawk.get is called twice: once to test for the map and once to read it. country_code
        // keeps its default of null when nothing is stored.
        if(Hawk.get("app_info") !=null) {
            HashMap<String, String> app_info = Hawk.get("app_info");
            country_code = app_info.get("country_code");
        }

        // "topup" means the caller passed every field needed for rendering. Any other status sends
        // only topup_id and is_detail_confirm, and the rest is loaded from the server.
        if (extras.getString("status").equalsIgnoreCase("topup")) {
            description = extras.getString("description");
            module = extras.getString("module");
            date = extras.getString("date");
            time = extras.getString("time");
            reference_code = extras.getString("reference_code");
            balance_in = extras.getString("saldo_in");
            amountNominal = extras.getString("amountNominal");
            balance_in_confirm = extras.getString("amount_confirm");
            balance_out = extras.getString("saldo_out");
            remark = extras.getString("remark");
            reason = extras.getString("reason");
            is_online_payment = extras.getString("is_online_payment");
            is_wait_online_payment = extras.getString("wait_online_payment");
            org_bank_id = extras.getString("org_bank_id");
            bank_name = extras.getString("bank_name");
            acc_no = extras.getString("acc_no");
            acc_name = extras.getString("acc_name");
            topup_id = extras.getString("topup_id");
            unique_code = extras.getString("unique_code");
            detailConfirm = extras.getString("detail_confirm");
            paymentAmount = extras.getString("nominal_total");
            isDetailConfirm = extras.getString("is_detail_confirm");
            payment_from = extras.getString("payment_from");
            description_popup = extras.getString("description_popup");
            is_request_topup=extras.getString("is_request_topup");
            is_already_topup = extras.getString("is_already_topup");
            nominal_real = extras.getString("nominal_real");

            // Renders right away because every field showDetailTopup reads was just copied from
            // the extras.
            showDetailTopup();
        } else {
            topup_id = extras.getString("topup_id");
            isDetailConfirm = extras.getString("is_detail_confirm");

            // executeOnExecutor with the thread pool lets the request run alongside other
            // AsyncTasks instead of waiting in the default serial queue.
            detailTopupHistoryTask=new DetailTopupHistoryTask();
            detailTopupHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Created after the task is started, yet still ready in time. onPostExecute runs on this
        // same main thread, so it can only run after onCreate has returned.
        list_topup_date= new ArrayList<>();

        // getSupportActionBar is non-null here because setSupportActionBar was called with
        // main_toolbar earlier in onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Request code 1 is used both for ConfirmTopupActivity and for the payment web view. Code 88
     * is used for PaymentActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the confirm screen or web view returns page "confirm_topup", the same result is
        // passed up to this activity's caller and the activity closes. A RESULT_OK with no "page"
        // extra would throw here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data.getStringExtra("page").equalsIgnoreCase("confirm_topup")) {
                Intent intent = new Intent();
                intent.putExtra("page", "confirm_topup");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        // PaymentActivity returns the chosen vendor name in "name". The checkout request built
        // from that name starts on the thread pool while the spinner shows.
        if (requestCode == 88 && resultCode == RESULT_OK) {
            name_vendor = data.getStringExtra("name");
            // Only the three names in this check carry extra payment data in "data". The name
            // handled separately in checkOutTopupAsyncTask sends none, so payment_data keeps its
            // earlier value.
            if(name_vendor.toLowerCase().equalsIgnoreCase("ipay") ||
                    name_vendor.toLowerCase().equalsIgnoreCase("midtrans") ||
                    name_vendor.toLowerCase().equalsIgnoreCase("sprint")) {
                payment_data = data.getStringExtra("data");
            }
            // name_vendor is dereferenced by isEmpty before the null test, so a missing "name"
            // extra throws before this condition can reject it.
            if (!name_vendor.isEmpty() && name_vendor != null) {
                detail_progressbar.setVisibility(View.VISIBLE);
                checkout_topup_task = new checkOutTopupAsyncTask();
                checkout_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so the "confirm_topup" result rule
     * applies to it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the current field values and wires the buttons. It expects balance_in, balance_out,
     * amountNominal, reason, remark, is_online_payment, is_wait_online_payment, isDetailConfirm,
     * detailConfirm and country_code to be non-null. Later setVisibility calls override earlier
     * ones, so the visibility of a layout is decided by the last branch that touches it.
     */
    void showDetailTopup() {
        detail_progressbar.setVisibility(View.GONE);

        // These views are looked up each time this method runs rather than once in onCreate.
        module_description = (TextView)findViewById(R.id.module_description);
        module_description_detail = (TextView)findViewById(R.id.module_description_detail);
        module_textview = (TextView)findViewById(R.id.module_textview);
        module_referensi = (TextView)findViewById(R.id.module_referensi);
        module_date = (TextView)findViewById(R.id.module_date);
        module_nominal = (TextView)findViewById(R.id.module_nominal);
        balance_textview= (TextView)findViewById(R.id.balance_textview);
        reason_detail = (TextView)findViewById(R.id.reason_detail);

        titleToolbar.setText(module);
        main_toolbar.setTitle("");
        module_description.setText(reference_code);
        module_textview.setText(module);
        module_referensi.setText(reference_code);
        module_date.setText(date + " " + time);

        // Groups thousands and keeps up to two decimals, dropping trailing zeros. For example,
        // 150000 becomes "150,000" and 1234.5 becomes "1,234.5", with the separators taken from
        // the default locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

        // With a unique code the clipboard icon shows, to copy the exact total to transfer; without
        // one it is hidden and the code shows as "-".
        if(unique_code != null) {
            clipBoardImageView.setVisibility(View.VISIBLE);
            uniqueCodeTextView.setText(helper.getCurrency()+" "+ unique_code);
        } else {
            clipBoardImageView.setVisibility(View.GONE);
            uniqueCodeTextView.setText("-");
        }

        // Only the exact code "+62" shows the unique-code and total-payment rows. The pending
        // online branch below hides both rows again.
        if(country_code.equalsIgnoreCase("+62")){
            unique_code_layout.setVisibility(View.VISIBLE);
            total_pembayaran_layout.setVisibility(View.VISIBLE);
        } else {
            total_pembayaran_layout.setVisibility(View.GONE);
            unique_code_layout.setVisibility(View.GONE);
        }

        // "0" hides the confirmation detail row. The pending branch hides it and the non-pending
        // transfer branch shows it, both overriding this choice.
        if(isDetailConfirm.equalsIgnoreCase("0")) {
            detail_confirm_layout.setVisibility(View.GONE);
        } else {
            detail_confirm_layout.setVisibility(View.VISIBLE);
        }

        // An empty detail string shows as "-". A null detailConfirm throws here instead.
        if(detailConfirm.equalsIgnoreCase("")) {
            detailConfirmTextView.setText("-");
        } else {
            detailConfirmTextView.setText(detailConfirm);
        }

        // Copies the raw amountNominal, but the toast shows paymentAmount, which by the time of a
        // click already holds the formatted total from the lines below.
        clipBoardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardUtils.copyToClipboard(TopupDetailActivity.this,amountNominal);
                Toast.makeText(TopupDetailActivity.this,Language.getLanguage(getResources().getString(R.string.Total_Pembayaran))
                        +" : " + helper.getCurrency() + " " + paymentAmount, Toast.LENGTH_SHORT).show();
            }
        });

        // A positive balance_in shows as a plain amount. Otherwise balance_out is shown with a
        // leading "-". For example, saldo_in "0" and saldo_out "50000" give amount "-50,000".
        // paymentAmount is formatted from amountNominal in both branches.
        if (Double.parseDouble(balance_in) > 0) {
            balance = Double.parseDouble(balance_in);
            amount = formatter.format(balance);

            totalPaymentDouble = Double.parseDouble(amountNominal);
            paymentAmount = formatter.format(totalPaymentDouble);
        } else {
            balance = Double.parseDouble(balance_out);
            amount = formatter.format(balance);
            amount = "-" + amount;

            paymentAmount = formatter.format(Double.parseDouble(amountNominal));
        }
        // An empty reason is replaced by "-" so the reason row is never blank. A null reason
        // throws here instead.
        if(reason.equalsIgnoreCase("")) {
            reason = "-";
        }

        module_nominal.setText(helper.getCurrency()+" "+amount);
        // Rounds the raw string up and keeps it in Double's text form. For example, "150000.5"
        // becomes "150001.0", and that form is what the confirm button passes as "amount".
        if(helper.isDouble(balance_in)) {
            balance_in=String.valueOf(Math.ceil(Double.parseDouble(balance_in)));//Math.ceil(123.123); result i.e 124
        }

        if(helper.isDouble(balance_out)) {
            balance_out=String.valueOf(Math.ceil(Double.parseDouble(balance_out)));
        }

        // This tests amountNominal after the branches above have already parsed it, so a null
        // value would have thrown before reaching here.
        if(amountNominal!= null){
            totalPembayaranTextView.setText(helper.getCurrency()+" "+ paymentAmount);
        } else{
            totalPembayaranTextView.setText("-");
        }

        if (payment_from != null){
            nameSenderTextView.setText(payment_from);
        } else{
            nameSenderTextView.setText("-");
        }


        // Only a pending top-up gets action buttons. Every other status just shows its details.
        if (remark.equalsIgnoreCase("pending")) {
            // The info popup needs is_request_topup "1", a non-empty description and
            // is_already_topup "1". The history-fetch path never sets is_request_topup,
            // description_popup or is_already_topup.
            if("1".equalsIgnoreCase(is_request_topup) && !description.equalsIgnoreCase("")) {
                builder = new AlertDialog.Builder(TopupDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(description_popup)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(TopupDetailActivity.this.getString(R.string.ok)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // The builder is only created under the outer condition. It is shown only when
                // is_already_topup is "1" and the activity is not finishing.
                if(is_already_topup.equalsIgnoreCase("1")) {
                    if(!isFinishing()){
                        builder.show();
                    }
                }
            }

            // A pending top-up has no sender or confirmation details yet, so those rows are hidden
            // and the confirm/cancel bar is shown.
            nameSenderLinearLayout.setVisibility(View.GONE);
            detail_confirm_layout.setVisibility(View.GONE);
            layout_confirmation.setVisibility(View.VISIBLE);
            // Online payment hides the transfer-only rows and relabels the amount row as the total
            // payment.
            if (is_online_payment.equalsIgnoreCase("1")) {
                unique_code_layout.setVisibility(View.GONE);
                total_pembayaran_layout.setVisibility(View.GONE);
                nominal_tv.setText(Language.getLanguage(getString(R.string.Total_Pembayaran)) );

                // wait_online_payment "0" means payment can still be started. Any other value
                // hides the pay button, so it cannot be triggered twice.
                if (is_wait_online_payment.equalsIgnoreCase("0")) {
                    btn_confirm_topup.setText(Language.getLanguage(TopupDetailActivity.this.getString(R.string.Online_Pay)));
                    btn_confirm_topup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The vendor chosen there comes back under request code 88 in
                            // onActivityResult, which starts the checkout request.
                            startActivityForResult(new Intent(getApplicationContext(), PaymentActivity.class), 88);
                        }
                    });
                }else{
                    btn_confirm_topup.setVisibility(View.GONE);
                }
            } else {
                // A pending bank transfer shows the destination account and a confirm button.
                bank_layout.setVisibility(View.VISIBLE);
                bank_name_textview.setText(bank_name);
                acc_name_textview.setText(acc_name);
                acc_no_textview.setText(acc_no);

                btn_confirm_topup.setText(Language.getLanguage(TopupDetailActivity.this.getString(R.string.Konfirmasi)));
                btn_confirm_topup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the rounded balance_in along with the top-up and bank identity. A
                        // "confirm_topup" page result under request code 1 then closes this
                        // screen.
                        Intent i = new Intent(TopupDetailActivity.this, ConfirmTopupActivity.class);
                        i.putExtra("amount_confirm", balance_in_confirm);
                        i.putExtra("amount", balance_in);
                        i.putExtra("id_topup", topup_id);
                        i.putExtra("selected_id_bank", org_bank_id);
                        i.putExtra("selected_name_bank", bank_name);
                        i.putExtra("selected_account_bank", acc_no);
                        i.putExtra("selected_account_holder_bank", acc_name);
                        i.putExtra("topup_code", reference_code);

                        startActivityForResult(i, 1);
                    }
                });
            }

            // The cancel button asks first. Only "yes" starts cancelTopupAsyncTask, and "no" just
            // closes the dialog.
            btn_cancel_topup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    builder = new AlertDialog.Builder(TopupDetailActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(Language.getLanguage(TopupDetailActivity.this.getString(R.string.Apakah_anda_yakin)))
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(TopupDetailActivity.this.getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    cancel_topup_task = new cancelTopupAsyncTask();
                                    cancel_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(TopupDetailActivity.this.getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    // Skips showing when the activity is finishing, because a dialog needs a live
                    // window. The same guard appears before every dialog in this class.
                    if(!isFinishing()){
                        builder.show();
                    }
                }
            });
        }else{
            // A finished online top-up hides every transfer-related row and keeps only the status
            // and amounts.
            if (is_online_payment.equalsIgnoreCase("1")){
                lineTransfer.setVisibility(View.GONE);
                unique_code_layout.setVisibility(View.GONE);
                bank_layout.setVisibility(View.GONE);
                total_pembayaran_layout.setVisibility(View.GONE);
                nameSenderLinearLayout.setVisibility(View.GONE);
                detail_confirm_layout.setVisibility(View.GONE);
                nominal_tv.setText(Language.getLanguage(getString(R.string.Total_Pembayaran)));
                // For an "approved" top-up the approved-amount row is shown, formatted from
                // nominal_real, or "-" when that value is null.
                if(remark.toLowerCase().equalsIgnoreCase("approved")){
                    lineNominalDisetujui.setVisibility(View.VISIBLE);
                    if(nominal_real!= null){
                        txtNominalDisetujui.setText(helper.getCurrency()+" "+ formatter.format(Double.parseDouble(nominal_real)));
                    } else{
                        txtNominalDisetujui.setText("-");
                    }
                }
            }else{
                // A finished transfer shows the bank, sender and confirmation rows and hides the
                // bank payment label. The approved-amount rule is the same as in the online
                // branch.
                bank_layout.setVisibility(View.VISIBLE);
                if(remark.toLowerCase().equalsIgnoreCase("approved")){
                    lineNominalDisetujui.setVisibility(View.VISIBLE);
                    if(nominal_real!= null){
                        txtNominalDisetujui.setText(helper.getCurrency()+" "+ formatter.format(Double.parseDouble(nominal_real)));
                    } else{
                        txtNominalDisetujui.setText("-");
                    }
                }
                lineTransfer.setVisibility(View.VISIBLE);
                txtBankPayment.setVisibility(View.GONE);
                bank_name_textview.setText(bank_name);
                acc_name_textview.setText(acc_name);
                acc_no_textview.setText(acc_no);
                nameSenderLinearLayout.setVisibility(View.VISIBLE);
                detail_confirm_layout.setVisibility(View.VISIBLE);
            }
        }

        // While an online payment is awaited, a "FAILED" remark shows a localized failure label
        // and appends the reason to the timeout message. Any other remark shows the waiting label.
        // Otherwise the remark text itself is shown.
        if (is_wait_online_payment.equalsIgnoreCase("1")){
            if(remark.equalsIgnoreCase("FAILED")) {
                module_description_detail.setText(Language.getLanguage(getString(R.string.Failed)));
                reason_detail.setText(Language.getLanguage(getString(R.string.Melebihi_batas_waktu_pembayaran_rekening)) + reason);
            }else {
                module_description_detail.setText(Language.getLanguage(getString(R.string.Menunggu_Pembayaran)));
                reason_detail.setText(reason);
            }
        }else{
            reason_detail.setText(reason);
            module_description_detail.setText(remark);
        }

        // Rejected, failed and cancel share one color, pending has its own, and every other remark
        // falls through to a third.
        if(remark.equalsIgnoreCase("rejected") || remark.equalsIgnoreCase("failed")){
            module_description_detail.setTextColor(Color.parseColor("#ff0021"));
        }else if(remark.equalsIgnoreCase("pending")){
            module_description_detail.setTextColor(Color.parseColor("#ffce00"));
        }else if(remark.equalsIgnoreCase("cancel")){
            module_description_detail.setTextColor(Color.parseColor("#ff0021"));
        }else{
            module_description_detail.setTextColor(Color.parseColor("#27ae60"));
        }
        // The balance row shows the same signed amount as the nominal row, but without the
        // currency prefix.
        balance_textview.setText(amount);

        titleToolbar.setText(module);
        main_toolbar.setTitle("");
    }

    /**
     * Filled from the "type" intent extra in onCreate and read only by onBackPressed.
     */
    boolean type;
    @Override
    public void onBackPressed() {
        // setResult runs before finish, so the caller receives page "confirm_topup" along with
        // RESULT_OK. When type is false the caller gets the default result.
        if(type) {
            Intent intent = new Intent();
            intent.putExtra("page", "confirm_topup");
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Builds the payment request from the rendered top-up. The order id is the current time in
     * milliseconds as text. The gross amount is balance, and a single item is priced at
     * balance.intValue(), which drops the fraction: 150000.75 gives a price of 150000.
     */
    private TransactionRequest initTransactionRequest() {
        // Create new Transaction Request
        TransactionRequest transactionRequestNew = new TransactionRequest(System.currentTimeMillis() + "", Double.parseDouble(String.valueOf(balance)));
        transactionRequestNew.setCustomerDetails(initCustomerDetails());

        ItemDetails itemDetails = new ItemDetails("1",balance.intValue(),1,"Topup Saldo");
        ArrayList<ItemDetails> details = new ArrayList<>();
        details.add(itemDetails);

        transactionRequestNew.setItemDetails(details);

        CreditCard creditCard = new CreditCard();
        // set false credit card will not save.
        creditCard.setSaveCard(false);
        // Initiate the Authentication as 3DS
        creditCard.setAuthentication("3ds");
        // Set the acquiring bank
        creditCard.setBank("bca");
        transactionRequestNew.setCreditCard(creditCard);

        return transactionRequestNew;
    }

    /**
     * Uses userdata[1] as the first name, [2] as the phone and [3] as the email. These must exist
     * or the array access throws.
     */
    private CustomerDetails initCustomerDetails() {
        // define customer detail (mandatory)
        CustomerDetails customerDetails = new CustomerDetails();
        customerDetails.setPhone(userdata[2]);
        customerDetails.setFirstName(userdata[1]);
        customerDetails.setEmail(userdata[3]);

        return customerDetails;
    }

    /**
     * Must run after client_key is filled from the CheckOutTopup response. It builds the SDK
     * instance that checkOutTopupAsyncTask configures next, and registers this activity as the
     * finish callback. The callback base URL's scheme and host follow the same ConfigApp flags as
     * the API requests.
     */
    private void initMidtransSdk() {
        String scheme;
        if (ConfigApp.secure_connection) {
            scheme = "https://";
        } else {
            scheme = "http://";
        }
        String merchantBaseUrl = ConfigApp.production_environment ? scheme + "pay.shop.example/pg/midtransCallback"
                : scheme + "pay-dev.shop.example/pg/midtransCallback";
        SdkUIFlowBuilder.init()
                .setClientKey(client_key) // client_key is mandatory
                .setContext(this) // context is mandatory
                .setTransactionFinishedCallback(this) // set transaction finish callback (sdk callback)
                .setMerchantBaseUrl(merchantBaseUrl)
                .enableLog(true) // enable sdk log
                .setColorTheme(new CustomColorTheme(colorPrimary, "#7f060055", "#FFE51255")) // optional theme
                .buildSDK();
    }

    @Override
    public void onTransactionFinished(TransactionResult result) {
        // A response object means the gateway answered. Its status string picks the toast, and
        // "pending" also hides the pay button. Statuses other than the three listed show nothing.
        if (result.getResponse() != null) {
            switch (result.getStatus()) {
                case "success":
                    Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.Transaction_Finished)), Toast.LENGTH_LONG).show();
                    break;
                case "pending":
                    Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.Transaction_Pending)), Toast.LENGTH_LONG).show();
                    btn_confirm_topup.setVisibility(View.GONE);
                    break;
                case "failed":
                    Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.Transaction_Failed_Message)) + result.getResponse().getStatusMessage(), Toast.LENGTH_LONG).show();
                    break;
            }
            result.getResponse().getValidationMessages();
        } else if (result.isTransactionCanceled()) {
            Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.Transaction_Canceled)), Toast.LENGTH_LONG).show();
        } else {
            if (result.getStatus().equalsIgnoreCase("invalid")) {
                Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.Transaction_Invalid)), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.Transaction_Finished_with_failure)), Toast.LENGTH_LONG).show();
            }
        }
        // Every outcome ends by leaving the screen through onBackPressed, so the type result rule
        // still applies.
        onBackPressed();
    }

    /**
     * Fetches one top-up by topup_id and copies it into the activity fields before rendering. The
     * request runs on a background thread, while parsing, dialogs and navigation happen in
     * onPostExecute on the main thread.
     */
    class DetailTopupHistoryTask extends AsyncTask<String, Void, String> {
        /**
         * Stays 0 when the call throws an IOException. A failed connection therefore reaches the
         * error branch showing code 0.
         */
        int response_code;
        Response response;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String url_api_server,auth_id,action,response_string,error_message;
        JSONObject response_json;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberTopUpHistory";

            // The scheme and the base host below both come from ConfigApp flags. The action name
            // is appended last, giving scheme + base + "MemberTopUpHistory".
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            // Both branches end up with an OkHttpClient built with default settings.
            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            } else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id= ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id= ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // Sends the session, the language, userdata[0] as member_id, and the top-up id to look
            // up.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("topup_id", topup_id);
            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder().url(url_api_server).post(request_body).build();
            // execute() blocks this background thread until the response arrives. The body is read
            // once into response_string, and in non-production builds it is also logged.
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only HTTP 200 is parsed. The server still reports its own outcome in err_code, where
            // "0" means success.
            if (response_code == 200) {
                detail_progressbar.setVisibility(View.GONE);
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_object = response_json.getJSONObject("data");
                        JSONArray history_array = data_object.getJSONArray("topup_history");
                        if (history_array.length() > 0) {
                            // Each entry overwrites the same fields, so with several entries the
                            // last one is what gets rendered. An empty array renders whatever the
                            // fields held from onCreate.
                            for (int i = 0; i < history_array.length(); i++) {
                                JSONObject data = history_array.getJSONObject(i);
                                topup_id = data.getString("topup_id");
                                description = data.getString("status_confirm");
                                module = "Top Up";
                                try {
                                    // Converts the server's "yyyy-MM-dd HH:mm:ss" timestamp into
                                    // separate "dd MMM yyyy" date text and "HH:mm:ss" time text. A
                                    // parse failure leaves the previous date and time in place.
                                    balance_date=data.getString("date");
                                    spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date newDate = spf.parse(balance_date);
                                    spf = new SimpleDateFormat("dd MMM yyyy");
                                    date = spf.format(newDate);
                                    spf = new SimpleDateFormat("HH:mm:ss");
                                    time = spf.format(newDate) + "";

                                    // Walks back to the last non-blank stored date. If it matches
                                    // this entry's timestamp a blank is appended, otherwise the
                                    // timestamp is. For example, three entries with timestamps A,
                                    // A, B store A, "", B. The first entry is always stored as is.
                                    if(list_topup_date.size() > 0) {
                                        for (int j=list_topup_date.size()-1;j>=0;j--){
                                            balance_date2 = list_topup_date.get(j);
                                            if(balance_date2.equalsIgnoreCase("")) {
                                                continue;
                                            }
                                            if(balance_date.equalsIgnoreCase(balance_date2)) {
                                                list_topup_date.add("");
                                            }else {
                                                list_topup_date.add(balance_date);
                                            }
                                            break;
                                        }
                                    } else {
                                        list_topup_date.add(balance_date);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Server keys differ from the extras keys: "code", "nominal",
                                // "digit_random" and "detail" correspond to reference_code,
                                // balance_in, unique_code and detailConfirm. balance_out is not
                                // set here.
                                reference_code = data.getString("code");
                                balance_in=data.getString("nominal");
                                balance_in_confirm = data.getString("nominal_total");
                                remark=data.getString("status_confirm");
                                reason=data.getString("reason");
                                is_online_payment=data.getString("is_online_payment");
                                is_wait_online_payment = data.getString("wait_online_payment");
                                org_bank_id = data.getString("org_bank_id");
                                bank_name = data.getString("bank");
                                acc_no = data.getString("acc_no");
                                acc_name = data.getString("acc_name");
                                amountNominal = data.getString("nominal_total");
                                unique_code = data.getString("digit_random");
                                detailConfirm = data.getString("detail");
                                paymentAmount = data.getString("nominal_total");
                                payment_from = data.getString("payment_from");
                                nominal_real=data.getString("nominal_real");

                            }
                        }
                        // Called after the loop whenever err_code is "0", even when the array was
                        // empty.
                        showDetailTopup();
                    } else {
                        // Any non-zero err_code shows the server's message. Code "2399" also
                        // reopens LoginActivity, closes this task's activities and clears the
                        // stored user data.
                        Toast.makeText(TopupDetailActivity.this, response_json.getString("err_message") + "", Toast.LENGTH_SHORT).show();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(TopupDetailActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Builds a localized message ending with the HTTP code. 500 and 404 get specific
                // texts, and everything else, including 0 after an IOException, gets the
                // no-connection text, for example "… (… : 0)".
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry starts a fresh task, since an AsyncTask can run only once. Cancel closes
                // the screen.
                builder = new AlertDialog.Builder(TopupDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                detailTopupHistoryTask = new DetailTopupHistoryTask();
                                detailTopupHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }
        }
    }

    /**
     * Posts topup_id to the CancelTopup action. On success the screen closes without setting a
     * result. On failure the user can retry or dismiss.
     */
    class cancelTopupAsyncTask extends AsyncTask<String, Void, String> {
        int response_code;
        Response response;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String url_api_server,auth_id,action,response_string,error_message;
        JSONObject response_json;

        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        @Override
        protected String doInBackground(String... parameters) {
            url_api_server = "";
            auth_id = "";
            action = "CancelTopup";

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
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id= ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id= ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // Unlike the history and checkout requests, member_id is not sent here.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());

            form_builder.add("topup_id", topup_id);
            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder().url(url_api_server).post(request_body).build();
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
        protected void onPostExecute(String s) {
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // An err_code of "0" closes the screen. The caller gets no RESULT_OK from this
                    // path, because onBackPressed is not used.
                    if (response_json.getString("err_code").equals("0")) {
                      finish();
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // Same session-ending handling as in the history task for err_code "2399":
                        // login reopens and stored user data is cleared.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(TopupDetailActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry creates a new cancel task. The negative button only dismisses the dialog,
                // leaving the pending top-up on screen.
                builder = new AlertDialog.Builder(TopupDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                cancel_topup_task = new cancelTopupAsyncTask();
                                cancel_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }
        }
    }

    /**
     * Tells the server which gateway the user picked, then follows its answer. That answer is
     * either a redirect URL opened in a web view, or a token and client key that drive the
     * Midtrans payment UI.
     */
    class checkOutTopupAsyncTask extends AsyncTask<String, Void, String> {
        int response_code;
        Response response;
        OkHttpClient client;
        RequestBody requestBody;
        String url_api_server,auth_id,action,response_string,error_message;
        JSONObject response_json;

        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        @Override
        protected String doInBackground(String... parameters) {
            url_api_server = "";
            auth_id = "";
            action = "CheckOutTopup";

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
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id= ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id= ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // The three names checked here send name_vendor as pg_type together with payment_data
            // from the PaymentActivity result.
            if(name_vendor.toLowerCase().equalsIgnoreCase("ipay") ||
                    name_vendor.toLowerCase().equalsIgnoreCase("midtrans") ||
                    name_vendor.toLowerCase().equalsIgnoreCase("sprint")) {
                requestBody = new FormBody.Builder()
                        .add("session_id", session_id)
                        .add("lang", helper.getLanguage())

                        .add("member_id", userdata[0])
                        .add("topup_id", topup_id)
                        .add("pg_type", name_vendor)
                        .add("payment_data", payment_data)
                        .build();
            } else if (name_vendor.toLowerCase().equalsIgnoreCase("senangpay")) {
                // The name in this else-if branch sends pg_type with a fixed spelling and no
                // payment data.
                requestBody = new FormBody.Builder()
                        .add("session_id", session_id)
                        .add("lang", helper.getLanguage())

                        .add("member_id", userdata[0])
                        .add("topup_id", topup_id)
                        .add("pg_type", "senangPay")
                        .build();
            }

            // requestBody is built only by the two branches above, from the name_vendor set in
            // onActivityResult.
            Request request = new Request.Builder().url(url_api_server).post(requestBody).build();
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
        protected void onPostExecute(String s) {
            // The spinner is hidden for every outcome before the response is inspected.
            detail_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_object = response_json.getJSONObject("data");

                        // This name list is not the same as the one used to build the request. The
                        // names here follow the redirect path, and any other success goes to the
                        // SDK branch.
                        if(name_vendor.toLowerCase().equalsIgnoreCase("ipay") ||
                                name_vendor.toLowerCase().equalsIgnoreCase("sprint") ||
                                name_vendor.toLowerCase().equalsIgnoreCase("senangpay")) {
                            // An empty redirect_url shows a toast and opens nothing. Otherwise the
                            // web view returns under request code 1, handled like the confirm
                            // screen.
                            if(!data_object.getString("redirect_url").isEmpty()) {
                                Intent intent = new Intent(TopupDetailActivity.this, WebViewIpayActivity.class);
                                intent.putExtra("url", data_object.getString("redirect_url"));
                                intent.putExtra("type", name_vendor);
                                startActivityForResult(intent, 1);
                            } else {
                                Toast.makeText(TopupDetailActivity.this, Language.getLanguage(getString(R.string.Redirect_kosong)), Toast.LENGTH_LONG).show();
                            }
                        }else {
                            // client_key must be stored before initMidtransSdk, which reads it.
                            // token is passed to startPaymentUiFlow at the end of this block.
                            token = data_object.getString("token");
                            error_messages = data_object.getString("error_messages");
                            client_key = data_object.getString("client_key");

                            try {
                                // Asks Google Play services to update the device's security
                                // provider. Failures are only printed, and the payment flow
                                // continues either way.
                                ProviderInstaller.installIfNeeded(getApplicationContext());
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            }

                            SSLContext sslContext = null;
                            try {
                                // Requests a TLSv1.2 context and initializes it with the default
                                // key managers, trust managers and random source. Each failure is
                                // only printed.
                                sslContext = SSLContext.getInstance("TLSv1.2");
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                            try {
                                sslContext.init(null, null, null);
                            } catch (KeyManagementException e) {
                                e.printStackTrace();
                            }

                            // Creates a client-mode engine from that context and begins its
                            // handshake. An SSLException is printed and the flow continues.
                            SSLEngine engine = sslContext.createSSLEngine();
                            try {
                                engine.setUseClientMode(true);
                                engine.beginHandshake();
                            } catch (SSLException e) {
                                e.printStackTrace();
                            }

                            // The SDK must be built before getInstance is used below, so this call
                            // has to come first.
                            initMidtransSdk();

                            // Reads the SDK's current UI settings, turns on skipping of the
                            // customer details pages, and writes the settings back.
                            UIKitCustomSetting uiKitCustomSetting = MidtransSDK.getInstance().getUIKitCustomSetting();
                            uiKitCustomSetting.setSkipCustomerDetailsPages(true);
                            MidtransSDK.getInstance().setUIKitCustomSetting(uiKitCustomSetting);

                            // Set transaction request
                            MidtransSDK.getInstance().setTransactionRequest(initTransactionRequest());
                            // Start payment
                            MidtransSDK.getInstance().startPaymentUiFlow(TopupDetailActivity.this, token);
                        }
                    } else {
                        // Same err_code handling as the other tasks: show the message, and for
                        // "2399" clear the session data and reopen login.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_SHORT).show();
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(TopupDetailActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry reruns the checkout with the same name_vendor and payment_data still in
                // the fields. Cancel closes the screen.
                builder = new AlertDialog.Builder(TopupDetailActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                checkout_topup_task = new checkOutTopupAsyncTask();
                                checkout_topup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }
        }
    }
}
