/*
 * Drives the home screen: it shows the signed-in member's name, avatar, balance, reward and
 * membership group, and sends taps to top-up, QR scanning, the member's own QR code, the profile
 * and view pager page 2. Loading is gated by two flags: isStarted follows onStart/onStop and
 * isVisible follows setUserVisibleHint, and loadHome runs only while both are true. loadHome reads
 * cached user data through Helper, wires the click handlers and starts getMemberProfileAsyncTask,
 * which posts to the MemberGetProfile action off the main thread. Back on the main thread it fills
 * the views, writes the returned fields into member row id 1, and re-reads the user data. onResume
 * may separately start popupAsyncTask, which fetches a popup and opens PopUpActivity; both tasks
 * show a retry dialog for non-200 codes and, for error code "2399", send the user to login and
 * delete the stored user data.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.zxing.integration.android.IntentIntegrator;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.group.MembershipGroupActivity;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Boolean wrappers start as false, so the checks in onStart and setUserVisibleHint never unbox
     * a null.
     */
    Boolean isStarted = false;
    /**
     * getMemberProfileAsyncTask also reads this flag. Its results are applied only while the
     * fragment is the visible page.
     */
    Boolean isVisible = false;

    Helper helper;
    TextView user_textview, saldo_textview, isi_saldo_tv, scan_merchant_tv, qr_codeku_tv, txtVerifiedAccount;
    CircleImageView profile_imageview;
    LinearLayout topup_layout, barcode_layout, qrcode_layout, reward_layout, balance_layout, layout_saldo_reward, verified_linearlayout;
    TextView balance_textview, reward_textview, membership_group, verifikasiAkunTextView, reward_tv;

    DataBaseHelper db_helper;
    SQLiteDatabase db;
    Context appContext;
    Activity appActivity;
    AlertDialog.Builder builder;
    /**
     * session_id is filled in onResume when it is still null and again on each loadHome. userdata
     * comes from Helper.getUserData. This class uses index 0 as the member id, 1 as the shown
     * name, 5 as the picture URL and 7 as the status compared with "APPROVED".
     */
    String session_id, userdata[];
    /**
     * Both task references are kept so onDestroy can cancel them. Each retry replaces the
     * reference with the new task.
     */
    getMemberProfileAsyncTask get_member_profile_task;
    popupAsyncTask popup_task;
    ProgressBar main_progressbar;
    /**
     * Holds the "history_fragment_view_index" preferences, reopened on every balance or reward
     * tap.
     */
    SharedPreferences shared_preferences;
    FloatingActionButton floatingActionButton;
    /**
     * Page index 2 of this pager is the target of the balance tap, the reward tap and the top-up
     * result handler.
     */
    ViewPager main_viewpager;
    NestedScrollView homeScrollView;

    public HomeFragment() {

    }

    /**
     * Optional: every use of the progress bar is null-checked, so the fragment works without it.
     */
    public void setProgressBar(ProgressBar main_progressbar) {
        this.main_progressbar = main_progressbar;
    }

    public void setFloatingButton(FloatingActionButton floatingActionButton) {
        this.floatingActionButton = floatingActionButton;
    }

    /**
     * Must be set before a balance or reward tap, or before a top-up result arrives, because those
     * paths call main_viewpager without a null check.
     */
    public void setViewPager(ViewPager main_viewpager) {
        this.main_viewpager = main_viewpager;
    }

    /**
     * The pager can deliver visibility before onStart. In that case isStarted is false and onStart
     * does the load instead. Each time the page becomes visible again while started, loadHome
     * reruns and fetches the profile again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isVisible = isVisibleToUser;

        // Load only once the fragment is both started and visible
        if (isStarted && isVisible) {
            loadHome();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is cached at attach time. Its application context is used for the profile
        // task's toasts and login intent, and for the getSystem-free Language lookups that need no
        // activity.
        appActivity = getActivity();
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Example: the user leaves the app and returns while this page is still selected. onStop
        // cleared isStarted, and this sets it again, so the screen reloads because isVisible
        // stayed true.
        isStarted = true;

        if (isStarted && isVisible) {
            loadHome();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, a visibility change does not load. The next onStart does.
        isStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // AsyncTask does not call onPostExecute for a cancelled task, so these calls keep the
        // callbacks from touching views after the fragment is destroyed.
        if (get_member_profile_task != null) get_member_profile_task.cancel(true);
        if (popup_task != null) popup_task.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onStart, but loadHome may not have run yet. Creating helper here
        // ensures showPopup's task has a helper for getLanguage.
        if (session_id == null) {
            helper = new Helper(appActivity);
            session_id = helper.getSessionId();
        }
        // Reads the Hawk key "notifToHome". If the key is absent, nothing happens. If it is true,
        // the popup is fetched only when "show_popup" is absent. If it is false, it is reset to
        // true, so the popup can be considered on the next resume. The cast assumes the stored
        // value is a Boolean.
        if (Hawk.get("notifToHome") != null){
            if ((Boolean)Hawk.get("notifToHome")){
                if (Hawk.get("show_popup") == null) {
                    showPopup();
                }
            }else {
                Hawk.put("notifToHome", true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Views are bound once per created view. loadHome reaches them only after onStart, which
        // the lifecycle runs after onCreateView.
        profile_imageview = (CircleImageView) rootView.findViewById(R.id.profile_imageview);
        user_textview = (TextView) rootView.findViewById(R.id.user_textview);
        saldo_textview = (TextView) rootView.findViewById(R.id.saldo_texview);
        reward_tv = (TextView) rootView.findViewById(R.id.reward_tv);
        isi_saldo_tv = (TextView) rootView.findViewById(R.id.isi_saldo_tv);
        scan_merchant_tv = (TextView) rootView.findViewById(R.id.scan_merchant_tv);
        qr_codeku_tv = (TextView) rootView.findViewById(R.id.qr_codeku_tv);
        topup_layout = (LinearLayout) rootView.findViewById(R.id.topup_layout);
        barcode_layout = (LinearLayout) rootView.findViewById(R.id.barcode_layout);
        qrcode_layout = (LinearLayout) rootView.findViewById(R.id.qrcode_layout);
        balance_textview = (TextView) rootView.findViewById(R.id.balance_textview);
        reward_textview = (TextView) rootView.findViewById(R.id.reward_textview);
        membership_group = (TextView) rootView.findViewById(R.id.membership_group);
        txtVerifiedAccount = (TextView) rootView.findViewById(R.id.txtVerifiedAccount);
        reward_layout = (LinearLayout) rootView.findViewById(R.id.reward_layout);
        balance_layout = (LinearLayout) rootView.findViewById(R.id.balance_layout);
        layout_saldo_reward = (LinearLayout) rootView.findViewById(R.id.layout_saldo_reward);
        verified_linearlayout = (LinearLayout) rootView.findViewById(R.id.verified_linearlayout);
        homeScrollView = (NestedScrollView) rootView.findViewById(R.id.scrollHome);

        // Each label is taken from a string resource and passed through Language.getLanguage for
        // the chosen app language.
        qr_codeku_tv.setText(Language.getLanguage(getString(R.string.QR_Codeku)));
        scan_merchant_tv.setText(Language.getLanguage(getString(R.string.Scan_QR_Code)));
        isi_saldo_tv.setText(Language.getLanguage(getString(R.string.Isi_Saldo)));
        saldo_textview.setText(Language.getLanguage(getString(R.string.Saldo)));
        reward_tv.setText(Language.getLanguage(getString(R.string.Reward)));
        txtVerifiedAccount.setText(Language.getLanguage(getString(R.string.Terverifikasi)));

        return rootView;
    }

    /**
     * Reassigns every click listener on each call, replacing the earlier ones. It also starts a
     * new profile fetch each time.
     */
    void loadHome() {
        helper = new Helper(appActivity);
        db_helper = new DataBaseHelper(appActivity);

        // Both values are re-read on every load, so data changed elsewhere, such as on the profile
        // screen, is shown here.
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        user_textview.setText(userdata[1]);
        // A null picture leaves the image unchanged. An empty string loads the default avatar. Any
        // other value is loaded as a URL, with the default avatar as placeholder.
        if (userdata[5] != null) {
            if (!userdata[5].equalsIgnoreCase(""))
                Glide.with(appActivity)
                        .load(userdata[5])
                        .placeholder(R.drawable.no_avatar)
                        .into(profile_imageview);
            else
                Glide.with(appActivity)
                        .load(R.drawable.no_avatar)
                        .into(profile_imageview);
        }

        // The badge is only ever made visible here. Once shown, it stays visible for the life of
        // the view.
        if (userdata[7].equalsIgnoreCase("APPROVED")) {
            verified_linearlayout.setVisibility(View.VISIBLE);
        }

        // The own-QR entry follows helper.isTransferEnable on every load.
        if(!helper.isTransferEnable()){
            qrcode_layout.setVisibility(View.GONE);
        }else{
            qrcode_layout.setVisibility(View.VISIBLE);
        }

        profile_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profile_intent = new Intent(appActivity, ProfileActivity.class);
                startActivity(profile_intent);
            }
        });

        // When app_info is missing from Hawk, or lacks membership_group_label, the saldo/reward
        // row gets 20 pixels of top padding. The group label then opens MembershipGroupActivity
        // with the member id from userdata[0].
        if (helper.isHaveMembershipGroup()) {
            if (Hawk.get("app_info") != null) {
                if (((HashMap<String, String>) Hawk.get("app_info")).get("membership_group_label")
                        == null)
                    layout_saldo_reward.setPadding(0, 20, 0, 0);
            } else
                layout_saldo_reward.setPadding(0, 20, 0, 0);

            membership_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent membership_group_intent = new Intent(appActivity, MembershipGroupActivity.class);
                    membership_group_intent.putExtra("member_id", userdata[0]);
                    startActivity(membership_group_intent);
                }
            });
        }

        topup_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local database is queried on each tap. It is closed after either branch, so
                // it is opened anew on the next tap.
                db_helper.openDataBase();
                db = db_helper.getReadableDatabase();

                Cursor crs = db.rawQuery("select * from topup where status='2'", null);
                // If a top-up row with status '2' exists, the first such row is reopened in
                // ConfirmTopupActivity. For example, a row with nominal 50000 is passed as
                // "amount_confirm"="50000". Otherwise TopupActivity starts for request code 1,
                // which onActivityResult handles.
                if (crs.getCount() > 0) {
                    crs.moveToFirst();

                    Intent confirm_topup_intent = new Intent(appActivity, ConfirmTopupActivity.class);
                    confirm_topup_intent.putExtra("id_topup", crs.getString(crs.getColumnIndex("id")));
                    confirm_topup_intent.putExtra("amount_confirm", crs.getString(crs.getColumnIndex("nominal")));
                    confirm_topup_intent.putExtra("selected_id_bank", crs.getString(crs.getColumnIndex("bank_id")));
                    confirm_topup_intent.putExtra("selected_name_bank", crs.getString(crs.getColumnIndex("bank_name")));
                    confirm_topup_intent.putExtra("selected_account_bank", crs.getString(crs.getColumnIndex("bank_account")));
                    confirm_topup_intent.putExtra("selected_account_holder_bank", crs.getString(crs.getColumnIndex("bank_account_holder")));
                    confirm_topup_intent.putExtra("topup_code", crs.getString(crs.getColumnIndex("topup_code")));
                    startActivity(confirm_topup_intent);
                } else {
                    Intent topup_intent = new Intent(appActivity, TopupActivity.class);
                    startActivityForResult(topup_intent, 1);
                }

                db_helper.close();
            }
        });

        // The scan entry is shown only when helper.isMerchantPayQR is true.
        if(helper.isMerchantPayQR()){
            barcode_layout.setVisibility(View.VISIBLE);
        }else{
            barcode_layout.setVisibility(View.GONE);
        }

        barcode_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The integrator is built with the activity, so the scan result goes to the
                // activity's onActivityResult, not this fragment's. The scan uses camera 0,
                // accepts all code types, plays no beep, keeps the barcode image and uses the
                // portrait capture activity.
                IntentIntegrator scanIntegrator = new IntentIntegrator(appActivity);
                scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                scanIntegrator.setPrompt("Scan Barcode");
                scanIntegrator.setCameraId(0);
                scanIntegrator.setBeepEnabled(false);
                scanIntegrator.setBarcodeImageEnabled(true);
                scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
                scanIntegrator.initiateScan();
            }
        });

        qrcode_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes type "home" as an extra to MyQRCodeActivity.
                Intent qrcode_intent = new Intent(appActivity, MyQRCodeActivity.class);
                qrcode_intent.putExtra("type", "home");
                startActivity(qrcode_intent);
            }
        });

        // The bar is shown before the fetch. The profile task hides it only when the fragment is
        // visible at completion. A retry shows it again.
        if (main_progressbar != null)
            main_progressbar.setVisibility(View.VISIBLE);

        get_member_profile_task = new getMemberProfileAsyncTask();
        get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        reward_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores set_index "1" for the reward tap, while the balance tap stores "0". The
                // index is saved as a string in the same preferences file before switching to page
                // 2.
                shared_preferences = appActivity.getSharedPreferences("history_fragment_view_index", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_preferences.edit();
                editor.putString("set_index", "1");
                editor.commit();
                editor.apply();

                main_viewpager.setCurrentItem(2);
            }
        });

        balance_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shared_preferences = appActivity.getSharedPreferences("history_fragment_view_index", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_preferences.edit();
                editor.putString("set_index", "0");
                editor.commit();
                editor.apply();

                main_viewpager.setCurrentItem(2);
            }
        });
    }

    /**
     * Request code 1 is the top-up launch from loadHome. On RESULT_OK with extra page
     * "history_topup", the pager moves to page 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent.getStringExtra("page").equalsIgnoreCase("history_topup")) {
                    main_viewpager.setCurrentItem(2);
                }
            }
        }
    }

    /**
     * As a non-static inner class, it reads the fragment's session_id, helper and userdata
     * directly. Results pass through its own fields, not through the return value, which is always
     * "Executed".
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        FormBody.Builder form_builder;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        Response response;
        JSONObject response_json;
        int response_code;
        String response_string, url_api_server, auth_id, action, error_message;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            if (ConfigApp.secure_connection)
                url_api_server = "https://";
            else
                url_api_server = "http://";

            // Both branches end with a default OkHttp client here.
            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder Builder = new OkHttpClient.Builder();

                client = Builder.build();
            } else
                client = new OkHttpClient();

            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            // Sends session_id, the app language from Helper and the member id from userdata[0] as
            // form fields.
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            FormBody form_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // On an IOException, response_code stays 0 and response_string stays null.
            // onPostExecute then takes the non-200 branch and shows the no-connection message
            // ending "(… : 0)". The body is logged only outside production.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException io_exception) {
                io_exception.printStackTrace();
            }

            String result = "Executed";

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // When the fragment is not visible at completion, nothing in this method runs. That
            // includes hiding the progress bar and showing the error dialog.
            if (isVisible) {
                if (main_progressbar != null)
                    main_progressbar.setVisibility(View.GONE);

                // HTTP 200 alone is not success. The body's err_code must also be "0".
                if (response_code == 200) {
                    try {
                        response_json = new JSONObject(response_string);
                        String err_code = response_json.getString("err_code");

                        if (err_code.equals("0")) {
                            JSONObject data_json = response_json.getJSONObject("data");
                            // The pattern groups thousands and shows at most two decimals, using
                            // the default locale's symbols. For example, "1234567.5" becomes
                            // "1,234,567.5" under comma grouping, and the currency from Helper is
                            // placed before it with a space.
                            DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

                            balance_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(data_json.getString("balance"))));

                            // A non-empty group is shown and saved into member row id 1. An empty
                            // group adds the 20-pixel top padding instead.
                            if (!data_json.getString("membership_group").equalsIgnoreCase("")) {
                                db_helper.openDataBase();
                                db = db_helper.getWritableDatabase();

                                membership_group.setVisibility(View.VISIBLE);
                                membership_group.setText(data_json.getString("membership_group"));

                                ContentValues update_value = new ContentValues();
                                update_value.put("membership_group", data_json.getString("membership_group"));
                                db.update("member", update_value, "id='1'", null);

                                db_helper.close();
                            } else {
                                layout_saldo_reward.setPadding(0, 20, 0, 0);
                            }

                            /*
                             * REWARD HANYA UNTUK MERCHANT CLOSE
                             * OFFLINE DAN MERCHANT ONLINE
                             **/

                            if (helper.getTypeMerchant().equalsIgnoreCase("CLS") ||
                                    helper.getTypeMerchant().equalsIgnoreCase("OL"))
                            reward_textview.setText(formatter.format(Double.parseDouble(data_json.getString("reward"))));
                            else
                                reward_textview.setVisibility(View.GONE);

                            // Saves the returned QR code link, KYC status and profile image into
                            // member row id 1. userdata is then re-read, so the avatar reflects
                            // the server's picture. This reload uses no placeholder.
                            db_helper.openDataBase();
                            db = db_helper.getWritableDatabase();

                            ContentValues update_value = new ContentValues();
                            update_value.put("qrcode_link", data_json.getString("qr_code"));
                            update_value.put("status_kyc", data_json.getString("status_kyc"));
                            update_value.put("picture", data_json.getString("profile_image"));
                            db.update("member", update_value, "id='1'", null);

                            db_helper.close();

                            userdata = helper.getUserData();

                            if (userdata[5] != null) {
                                if (!userdata[5].equalsIgnoreCase(""))
                                    Glide.with(appActivity)
                                            .load(userdata[5])
                                            .into(profile_imageview);
                                else
                                    Glide.with(appActivity)
                                            .load(R.drawable.no_avatar)
                                            .into(profile_imageview);
                            }
                        } else {
                            // Any err_code other than "0" shows err_message as a long toast. A
                            // JSONException at any point is only printed, so the views keep what
                            // loadHome set.
                            Toast force_logout_info = Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG);
                            force_logout_info.show();

                            // For err_code "2399", it starts LoginActivity, finishes every
                            // activity in the task and deletes the stored user data.
                            if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                                Intent login_intent = new Intent(appContext, LoginActivity.class);
                                startActivity(login_intent);
                                appActivity.finishAffinity();
                                helper.forceDeleteUserData();
                            }
                        }
                    } catch (JSONException json_exception) {
                        json_exception.printStackTrace();
                    }
                } else {
                    error_message = "";

                    // The message text depends on the code: 500 and 404 each have their own text,
                    // and every other code, including 0 from a failed call, gets the no-connection
                    // text. Each message ends ". (<error code label> : <code>)". For example, a
                    // 404 ends "… : 404)".
                    if (response_code == 500)
                        error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" +
                                Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    else if (response_code == 404)
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" +
                                Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    else
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" +
                                Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                    // The dialog cannot be dismissed by back or an outside tap. Retry shows the
                    // progress bar and starts a fresh task. Cancel only closes the dialog.
                    builder = new AlertDialog.Builder(appActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(error_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (main_progressbar != null)
                                        main_progressbar.setVisibility(View.VISIBLE);
                                    get_member_profile_task = new getMemberProfileAsyncTask();
                                    get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    // The dialog is shown only while the host activity is not finishing.
                    if (!appActivity.isFinishing())
                        builder.show();
                }
            }
        }
    }

    /**
     * Runs on the thread pool, so it can run at the same time as the profile fetch.
     */
    private void showPopup() {
        popup_task = new popupAsyncTask();
        popup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds its request the same way as the profile task, with action GetCmsPopup and without
     * member_id.
     */
    class popupAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        FormBody.Builder form_builder;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        Response response;
        JSONObject response_json;
        int response_code;
        String response_string, url_api_server, auth_id, action, error_message;
        String[] pinner;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "GetCmsPopup";

            if (ConfigApp.secure_connection)
                url_api_server = "https://";
            else
                url_api_server = "http://";

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder Builder = new OkHttpClient.Builder();

                client = Builder.build();
            } else
                client = new OkHttpClient();

            if (ConfigApp.production_environment) {
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            FormBody form_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException io_exception) {
                io_exception.printStackTrace();
            }

            String result = "Executed";
            return result;
        }

        /**
         * Unlike the profile task, this runs whatever isVisible is. It takes its context from
         * getContext() and getActivity() rather than the cached fields.
         */
        @Override
        protected void onPostExecute(String s) {
            if(main_progressbar != null)
                main_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try{

                    response_json = new JSONObject(response_string);
                    String err_code = response_json.getString("err_code");
                    if (err_code.equals("0")) {
                        // The three values are read with optString, so a missing key becomes an
                        // empty string. They are then forwarded as extras to PopUpActivity.
                        Object data = response_json.getJSONObject("data");
                        if (data instanceof JSONObject) {
                            final String image_url = ((JSONObject)data).optString("image_url");
                            final String activity = ((JSONObject)data).optString("activity");
                            final String activity_value = ((JSONObject)data).optString("activity_value");
                            Intent popup_intent = new Intent(getContext(), PopUpActivity.class);
                            popup_intent.putExtra("popup_activity", activity);
                            popup_intent.putExtra("popup_image_url", image_url);
                            popup_intent.putExtra("popup_activity_value",activity_value);
                            startActivity(popup_intent);
                        }
                    } else {
                        Toast force_logout_info = Toast.makeText(getContext(), response_json.getString("err_message"), Toast.LENGTH_LONG);
                        force_logout_info.show();

                        // Here the activities are finished and the user data deleted before
                        // LoginActivity starts. The profile task starts login first.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            Intent login_intent = new Intent(getContext(), LoginActivity.class);
                            getActivity().finishAffinity();
                            helper.forceDeleteUserData();
                            startActivity(login_intent);
                        }
                    }
                } catch(JSONException error){
                    error.printStackTrace();
                }
            }else {
                error_message = "";

                if(response_code == 500 )
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else if (response_code == 404)
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                else
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" +
                            Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

                // Retry starts a new popup task without showing the progress bar. Cancel finishes
                // the host activity, whereas the profile dialog's cancel only closes itself.
                builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                popup_task = new popupAsyncTask();
                                popup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });

                // Casts the fragment's context to Activity to check that it is not finishing
                // before showing the dialog.
                if (!((Activity) getContext()).isFinishing())
                    builder.show();
            }
        }
    }

}
