package com.dorlavik.dorlavik;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.freshchat.consumer.sdk.ConversationOptions;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.github.ajalt.reprint.core.Reprint;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.deal.DealReedemActivity;
import com.dorlavik.dorlavik.deal.WishlistActivity;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.helper.PageFragmentAdapter;
import com.dorlavik.dorlavik.history.NotificationListActivity;
import com.dorlavik.dorlavik.merchant.MerchantActivity;
import com.dorlavik.dorlavik.merchant.MerchantListActivity;
import com.dorlavik.dorlavik.merchant.MerchantPayActivity;
import com.dorlavik.dorlavik.point.PointActivity;
import com.dorlavik.dorlavik.verification.Step1VerificationActivity;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MSAppCompatActivity {
    /**
     * Together with confirm_exit these run the double-back exit: onBackPressed posts quit_runnable
     * on a new Handler with a 2000 ms delay, and the runnable clears confirm_exit, so a second
     * press after that window only shows the hint again.
     */
    Handler quit_handler;
    Runnable quit_runnable;
    AlertDialog.Builder builder;
    Helper helper;
    ActionBarDrawerToggle main_drawertoggle;
    HistoryFragment history_fragment;
    NewsFragment news_fragment;
    SharedPreferences shared_preferences;
    /**
     * Both are read back from the chat SDK's current user in openFreshChat; restoreId is also
     * overwritten when the SDK broadcasts that a restore id was generated.
     */
    String externalId, restoreId;
    DataBaseHelper db_helper;
    /**
     * Used only in the relogin branch of onActivityResult, where the code entered on the security
     * screen is encrypted before it is written to the local database.
     */
    AesCbcWithIntegrity.SecretKeys security_keys;
    AesCbcWithIntegrity.CipherTextIvMac security_code_encrypted;
    SQLiteDatabase db;
    /**
     * security_code_mode and verification_code come from the launch extras and are forwarded to
     * the security-code screen; mode is checked for relogin once that screen returns; type picks a
     * start page; page holds the last value read from page_push_notif.
     */
    String security_code, security_code_mode, verification_code, mode, type, session_id, request_publish, page;
    String popup_image_url, popup_activity, popup_activity_value, deal_id;
    /**
     * Drawer labels. list_menu_id and list_menu_image must hold the same number of entries in the
     * same order, because GetMenuNavigation reads all three lists with one index.
     */
    ArrayList<String> list_menu_name;
    ArrayList<String> list_menu_id;
    TextView titleToolbar;
    TextView app_version_textview;
    ArrayList<Integer> list_menu_image;
    TabLayout main_tablayout;
    /**
     * True only between a first back press and the moment quit_runnable fires; each drawer rebuild
     * also sets it back to false.
     */
    Boolean confirm_exit;
    Bundle extras;
    Toolbar main_toolbar;
    DealsFragment deal_fragment;
    /**
     * Boxed Boolean that starts out null. onCreate replaces null with false, so the unboxing in
     * onResume and in mMessageReceiver never meets a null value.
     */
    Boolean is_authenticated;
    logoutAsyncTask logout_task;
    loadDealDetailAsyncTask load_detail_task;
    getMerchantDetailAsyncTask get_merchant_detail_task;
    loadTransactionDetailAsyncTask loadTransactionDetailAsyncTask;
    ViewPager main_viewpager;
    ProgressBar main_progressbar;
    DrawerLayout main_drawerlayout;
    ListView main_menu_listview;
    WebView viewer_webview;
    ExpandableListView main_menu_expandble;
    MenuListAdapter menu_list_adapter;
    /**
     * Positional user record from Helper.getUserData. Index 0 is sent as member_id, index 7 is
     * compared with PENDING or APPROVED, index 12 picks the social sign-out, and indexes 1, 2, 3
     * and 11 fill the chat profile. It is reloaded on resume, when the drawer opens and on each
     * group click.
     */
    String[] userdata;
    /**
     * Shown as a suffix in parentheses on the first drawer label; for example, 3 appends " (3)" to
     * the localized notification title.
     */
    int push_notif_count = 0;
    HomeFragment home_fragment;
    PageFragmentAdapter pageAdapter;
    popupAsyncTask popup_task;
    FloatingActionButton floatingActionButton;
    /**
     * Rows behind the expandable drawer list. The group and child click handlers look up ids and
     * merchant JSON by position through this list, so it has to match the adapter currently
     * installed.
     */
    ArrayList<MenuNavigationModel> arrayMenuNavigation;
    HashMap<String, String> dataGetMerchant;
    /**
     * Each field holds the second segment of the last scanned QR code with its prefix. The detail
     * tasks read these fields when they run, so a scan has to store its value before it starts its
     * task.
     */
    String merchant_id_qr_code, branch_id_qr_code ,dealDetail_id_qr_code ,deal_id_qr_code;
    getBranchDetailAsyncTask get_branch_detail_task;
    /**
     * Built in onCreate and used only by logoutAsyncTask, which signs the Google account out when
     * userdata[12] is google.
     */
    private GoogleSignInClient mGoogleSignInClient;


    /**
     * One local receiver serves two filters: push_notif, registered in onCreate, and the chat
     * SDK's restore-id action, registered in openFreshChat. The action check comes first, so
     * restore-id broadcasts never reach the menu rebuild below.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.freshchat.consumer.sdk.UserRestoreIdGenerated".equals(intent.getAction())) {
                // Takes the new restore id from the SDK's current user and returns at once; the
                // drawer is left untouched for this broadcast.
                restoreId = Freshchat.getInstance(getApplicationContext()).getUser().getRestoreId();
                return;
            }
            // A push whose type is logout wipes local user data and opens login. finishAffinity
            // closes this activity and the ones below it in the task, so back cannot return to the
            // home screen.
            if ("logout".equals(intent.getStringExtra("type"))) {
                helper.forceDeleteUserData();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finishAffinity();
                return;
            }
            // Expects the extra to be a decimal integer string; "3" makes the notification label
            // below end with " (3)". A missing or non-numeric value makes parseInt throw before
            // any list is rebuilt.
            push_notif_count = Integer.parseInt(intent.getStringExtra("push_notif_count"));
            list_menu_name = new ArrayList<>();
            list_menu_name.add(Language.getLanguage(getString(R.string.Notifikasi)) + " (" + push_notif_count + ")");
            list_menu_name.add(Language.getLanguage(getString(R.string.Merchant)));
            // The verification entry appears only when KYC is enabled and the status at
            // userdata[7] is not APPROVED. The same two checks guard id "2" and its icon below,
            // which keeps the three lists the same length.
            if (helper.isKYCEnable()) {
                if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                    list_menu_name.add(Language.getLanguage(getString(R.string.verifikasi_akun)));
                }
            }
            if (helper.isTransferEnable()) {
                list_menu_name.add(Language.getLanguage(getString(R.string.Transfer_Saldo)));
            }
            if (helper.isWithdrawEnable()) {
                list_menu_name.add(Language.getLanguage(getString(R.string.Tarik_Saldo)));
            }
            if (helper.isHavePoint()) {
                list_menu_name.add(Language.getLanguage(getString(R.string.poin_saya)));
            }
            list_menu_name.add(Language.getLanguage(getString(R.string.Wishlist)));
            list_menu_name.add(Language.getLanguage(getString(R.string.Pengaturan_Akun)));
            list_menu_name.add(getResources().getString(R.string.app_name));
            list_menu_name.add(Language.getLanguage(getString(R.string.Keluar)));
            if (helper.getRequestPublish().equalsIgnoreCase("true")) {
                list_menu_name.add(Language.getLanguage(getString(R.string.Share)));
            }

            // Click handlers act on these id strings, not on positions. Example: with KYC on and
            // status PENDING, transfer off, withdraw on, no points and publishing off, the ids are
            // 0,1,2,4,7,8,9,10, which is eight entries, and position 3 opens the withdraw screen.
            list_menu_id = new ArrayList<>();
            list_menu_id.add("0");
            list_menu_id.add("1");
            if (helper.isKYCEnable()) {
                if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                    list_menu_id.add("2");
                }
            }
            if (helper.isTransferEnable()) {
                list_menu_id.add("3");
            }
            if (helper.isWithdrawEnable()) {
                list_menu_id.add("4");
            }
            if (helper.isHavePoint()) {
                list_menu_id.add("6");
            }
            list_menu_id.add("7");
            list_menu_id.add("8");
            list_menu_id.add("9");
            list_menu_id.add("10");
            if (helper.getRequestPublish().equalsIgnoreCase("true")) {
                list_menu_id.add("11");
            }
            // Rebuilding the drawer also cancels a pending double-back exit.
            confirm_exit = false;

            list_menu_image = new ArrayList<>();
            list_menu_image.add(R.drawable.icon_notification);
            list_menu_image.add(R.drawable.icon_merchant_list);
            if (helper.isKYCEnable()) {
                if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                    list_menu_image.add(R.drawable.icon_verified);
                }
            }
            if (helper.isTransferEnable()) {
                list_menu_image.add(R.drawable.icon_transfer);
            }
            if (helper.isWithdrawEnable()) {
                list_menu_image.add(R.drawable.icon_withdraw);
            }
            if (helper.isHavePoint()) {
                list_menu_image.add(R.drawable.icon_point);
            }
            list_menu_image.add(R.drawable.icon_wishlist);
            list_menu_image.add(R.drawable.icon_user);
            list_menu_image.add(R.drawable.icon_info);
            list_menu_image.add(R.drawable.icon_logout);
            if (helper.getRequestPublish().equalsIgnoreCase("true")) {
                list_menu_image.add(R.drawable.icon_share);
            }

            // Installs a new adapter built from the three fresh lists; it has to run after all
            // three lists are filled.
            GetMenuNavigation();

        }
    };
    /**
     * Global receiver for the MainActivityNotification action. It is registered in onResume and
     * unregistered in onPause, so it only acts while this screen is in the foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (userdata != null) {
                // The flag is ANDed with the extra, so this can only turn it from true to false,
                // and a missing extra counts as false. Example: true AND false gives false, and
                // the next onResume opens the security-code screen again.
                is_authenticated = is_authenticated && intent.getBooleanExtra("is_authenticated", false);
            }
        }
    };


    /**
     * Joins list_menu_id, list_menu_image and list_menu_name by index into new MenuNavigationModel
     * rows. Each row starts collapsed with an empty merchant array. It then installs a new adapter
     * and both click listeners. The loop runs over the label list, so the id and image lists must
     * be at least as long or get(i) throws IndexOutOfBoundsException.
     */
    private void GetMenuNavigation() {
        arrayMenuNavigation = new ArrayList<>();
        for (int i = 0; i < list_menu_name.size(); i++) {
            MenuNavigationModel menuNavigationModel = new MenuNavigationModel();
            menuNavigationModel.setId(list_menu_id.get(i));
            menuNavigationModel.setImage(list_menu_image.get(i));
            menuNavigationModel.setTitle(list_menu_name.get(i));
            menuNavigationModel.setExpand(0);
            menuNavigationModel.setJsonArray(new JSONArray());
            arrayMenuNavigation.add(menuNavigationModel);
        }

        MenuNavigationAdapter menuNavigationAdapter = new MenuNavigationAdapter(getApplicationContext(), arrayMenuNavigation);
        main_menu_expandble.setAdapter(menuNavigationAdapter);
        // Dispatches on the row's id string rather than its position, so hidden entries do not
        // shift the actions. Returning false leaves the ExpandableListView's default expand and
        // collapse handling in place, which only matters for a group that has children.
        main_menu_expandble.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Reloads the user record so the verification branch below sees the latest status.
                userdata = helper.getUserData();
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("0")) {
                    Intent intent = new Intent(getBaseContext(), NotificationListActivity.class);
                    startActivity(intent);
                    main_drawerlayout.closeDrawers();
                }
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("1")) {
                    Intent intent = new Intent(getBaseContext(), MerchantListActivity.class);
                    startActivity(intent);
                    main_drawerlayout.closeDrawers();
                }
                // Three-way outcome on userdata[7]: PENDING and APPROVED only show a long toast,
                // while any other value, including an empty one, opens the first verification
                // step.
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("2")) {
                    if (userdata[7].equalsIgnoreCase("PENDING")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Aplikasi_verifikasi_anda_masih_dalam_antrian_review_oleh_admin)), Toast.LENGTH_LONG).show();
                    } else if (userdata[7].equalsIgnoreCase("APPROVED")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Status_keanggotaan_anda_telah_diverifikasi)), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getBaseContext(), Step1VerificationActivity.class);
                        startActivity(intent);
                    }
                    main_drawerlayout.closeDrawers();
                }
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("3")) {
                    Intent intent = new Intent(getBaseContext(), TransferBalanceActivity.class);
                    startActivity(intent);
                    main_drawerlayout.closeDrawers();
                }
                // Withdraw uses request code 101 so that onActivityResult can move to the history
                // page when the screen returns OK with page set to history_withdraw.
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("4")) {
                    Intent intent = new Intent(getBaseContext(), WithdrawActivity.class);
                    startActivityForResult(intent, 101);
                    main_drawerlayout.closeDrawers();
                }
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("6")) {
                    Intent intent = new Intent(getBaseContext(), PointActivity.class);
                    startActivity(intent);
                    main_drawerlayout.closeDrawers();
                }
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("7")) {
                    Intent intent = new Intent(getBaseContext(), WishlistActivity.class);
                    startActivity(intent);
                    main_drawerlayout.closeDrawers();
                }
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("8")) {
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    startActivity(intent);
                    main_drawerlayout.closeDrawers();
                }
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("9")) {
                    Intent intent = new Intent(getBaseContext(), PageActivity.class);
                    startActivity(intent);
                    main_drawerlayout.closeDrawers();
                }
                // Logout asks for confirmation first. The dialog cannot be cancelled by back or
                // outside taps. Only the positive button shows the progress bar and starts
                // logoutAsyncTask. Showing the dialog is skipped while the activity is finishing.
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("10")) {
                    builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(Language.getLanguage(getString(R.string.logout_confirm))).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.ya)), new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    main_progressbar.setVisibility(View.VISIBLE);
                                    logout_task = new logoutAsyncTask();
                                    logout_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    main_drawerlayout.closeDrawers();
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
                // Shares plain text through the system chooser: the app name, a blank line, then a
                // store listing link built from this package name.
                if (arrayMenuNavigation.get(i).getId().equalsIgnoreCase("11")) {
                    final String appPackageName = getPackageName();
                    String shareBody = getString(R.string.app_name);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    shareBody = shareBody + "\n\nhttps://play.google.com/store/apps/details?id=" + appPackageName;
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    main_drawerlayout.closeDrawers();
                }
                return false;
            }
        });

        // Children exist only for rows whose JSON array is non-empty, and getMerchantAsyncTask
        // fills one for position 1. Child i1 of group i must be an object with merchant_id and
        // merchant_name. A missing key throws JSONException, which is logged and skips the launch.
        // The drawer still closes, and the click is consumed by returning true.
        main_menu_expandble.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                try {
                    Intent intent = new Intent(getBaseContext(), MerchantActivity.class);
                    intent.putExtra("merchant_id", arrayMenuNavigation.get(i).getJsonArray().getJSONObject(i1).getString("merchant_id"));
                    intent.putExtra("merchant_name", arrayMenuNavigation.get(i).getJsonArray().getJSONObject(i1).getString("merchant_name"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                main_drawerlayout.closeDrawers();
                return true;
            }
        });

    }


    /**
     * Removes the local receiver added in onCreate and, possibly, in openFreshChat; a single
     * LocalBroadcastManager unregister drops that receiver from every filter it was registered
     * with.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Pairs with the registration at the start of onResume. The two calls must stay balanced,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Order matters here. Helper is created first because every later step reads from it. The
     * views are looked up before GetMenuNavigation and the fragments use them. The pager adapter
     * is filled before setupWithViewPager creates one tab per page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        helper = new Helper(getApplicationContext());

        // Captured once. Every task posts this session_id; userdata is refreshed elsewhere, but
        // session_id is not.
        session_id = helper.getSessionId();
        userdata = helper.getUserData();
        push_notif_count = helper.getTotalPushNotification();


        db_helper = new DataBaseHelper(getApplicationContext());
        extras = getIntent().getExtras();
        // Launch extras are optional. security_code_mode and verification_code are kept as a pair
        // for the security-code screen, and mode is checked for relogin after that screen returns.
        if (extras != null) {
            if (extras.getString("security_code_mode") != null) {
                security_code_mode = extras.getString("security_code_mode");
                verification_code = extras.getString("verification_code");
            }
            if (extras.getString("mode") != null) {
                mode = extras.getString("mode");
            }
            // Only a true extra is copied, so an absent or false extra leaves the field null until
            // the default below turns it into false.
            if (extras.getBoolean("is_authenticated")) {
                is_authenticated = extras.getBoolean("is_authenticated");
            }
        }
        // Google sign-in client built with the server client id from resources, plus email and id.
        // It is kept so that logout can sign the same account out.
        mGoogleSignInClient =  GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .requestId()
                .build());
        // Guarantees a non-null flag before onResume evaluates !is_authenticated.
        if (is_authenticated == null) {
            is_authenticated = false;
        }
        request_publish = helper.getRequestPublish();
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        main_tablayout = (TabLayout) findViewById(R.id.main_tablayout);
        main_viewpager = (ViewPager) findViewById(R.id.main_viewpager);
        main_drawerlayout = (DrawerLayout) findViewById(R.id.main_drawerlayout);
        main_menu_listview = (ListView) findViewById(R.id.main_menu_listview);
        app_version_textview = (TextView) findViewById(R.id.app_version_textview);
        main_progressbar = (ProgressBar) findViewById(R.id.main_progressbar);
        main_menu_expandble = (ExpandableListView) findViewById(R.id.main_menu_expandble);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        titleToolbar = (TextView)findViewById(R.id.txt_toolbar);
        pageAdapter = new PageFragmentAdapter(getSupportFragmentManager());

        // Fetches the unread count on a pool thread. Its result only updates push_notif_count, so
        // the labels built below still show the count that Helper stored.
        new loadUnreadNotifikasiAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // From here on, push_notif broadcasts rebuild the drawer for as long as this activity
        // exists; onDestroy removes the registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("push_notif"));


        // A version name such as 1.2 is shown as "V. 1.2"; if the package lookup throws, the label
        // keeps its layout text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            app_version_textview.setText("V. " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // First build of the three drawer lists. The push receiver and onDrawerOpened repeat
        // exactly the same rules, so a new entry must be added to all three places, in the same
        // order and under the same conditions, to keep ids, icons and labels aligned.
        list_menu_name = new ArrayList<>();
        list_menu_name.add(Language.getLanguage(getString(R.string.Notifikasi)) + " (" + push_notif_count + ")");
        list_menu_name.add(Language.getLanguage(getString(R.string.Merchant)));
        if (helper.isKYCEnable()) {
            if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                list_menu_name.add(Language.getLanguage(getString(R.string.verifikasi_akun)));
            }
        }
        if (helper.isTransferEnable()) {
            list_menu_name.add(Language.getLanguage(getString(R.string.Transfer_Saldo)));
        }
        if (helper.isWithdrawEnable()) {
            list_menu_name.add(Language.getLanguage(getString(R.string.Tarik_Saldo)));
        }
        if (helper.isHavePoint()) {
            list_menu_name.add(Language.getLanguage(getString(R.string.poin_saya)));
        }
        list_menu_name.add(Language.getLanguage(getString(R.string.Wishlist)));
        list_menu_name.add(Language.getLanguage(getString(R.string.Pengaturan_Akun)));
        list_menu_name.add(getResources().getString(R.string.app_name));
        list_menu_name.add(Language.getLanguage(getString(R.string.Keluar)));
        if (helper.getRequestPublish().equalsIgnoreCase("true")) {
            list_menu_name.add(Language.getLanguage(getString(R.string.Share)));
        }

        list_menu_id = new ArrayList<>();
        list_menu_id.add("0");
        list_menu_id.add("1");
        if (helper.isKYCEnable()) {
            if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                list_menu_id.add("2");
            }
        }
        if (helper.isTransferEnable()) {
            list_menu_id.add("3");
        }
        if (helper.isWithdrawEnable()) {
            list_menu_id.add("4");
        }
        if (helper.isHavePoint()) {
            list_menu_id.add("6");
        }
        list_menu_id.add("7");
        list_menu_id.add("8");
        list_menu_id.add("9");
        list_menu_id.add("10");
        if (helper.getRequestPublish().equalsIgnoreCase("true")) {
            list_menu_id.add("11");
        }
        confirm_exit = false;

        list_menu_image = new ArrayList<>();
        list_menu_image.add(R.drawable.icon_notification);
        list_menu_image.add(R.drawable.icon_merchant_list);
        if (helper.isKYCEnable()) {
            if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                list_menu_image.add(R.drawable.icon_verified);
            }
        }
        if (helper.isTransferEnable()) {
            list_menu_image.add(R.drawable.icon_transfer);
        }
        if (helper.isWithdrawEnable()) {
            list_menu_image.add(R.drawable.icon_withdraw);
        }
        if (helper.isHavePoint()) {
            list_menu_image.add(R.drawable.icon_point);
        }
        list_menu_image.add(R.drawable.icon_wishlist);
        list_menu_image.add(R.drawable.icon_user);
        list_menu_image.add(R.drawable.icon_info);
        list_menu_image.add(R.drawable.icon_logout);
        if (helper.getRequestPublish().equalsIgnoreCase("true")) {
            list_menu_image.add(R.drawable.icon_share);
        }

        GetMenuNavigation();


        // Click handler for the plain ListView drawer, matching positions against list_menu_id. It
        // differs from the group handler in two ways: the merchant entry does nothing when
        // helper.getTypeMerchant() is CLS, and the drawer is closed once at the end for every
        // position.
        main_menu_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (list_menu_id.get(i).equalsIgnoreCase("0")) {
                    Intent intent = new Intent(getBaseContext(), NotificationListActivity.class);
                    startActivity(intent);
                }
                if (list_menu_id.get(i).equalsIgnoreCase("1")) {
                    // Merchant list is skipped for the CLS merchant type; every other type,
                    // compared case-insensitively, opens MerchantListActivity.
                    if (!helper.getTypeMerchant().equalsIgnoreCase("CLS")) {
                        Intent intent = new Intent(getBaseContext(), MerchantListActivity.class);
                        startActivity(intent);
                    }
                }
                if (list_menu_id.get(i).equalsIgnoreCase("2")) {
                    if (userdata[7].equalsIgnoreCase("PENDING")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Aplikasi_verifikasi_anda_masih_dalam_antrian_review_oleh_admin)), Toast.LENGTH_LONG).show();
                    } else if (userdata[7].equalsIgnoreCase("APPROVED")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Status_keanggotaan_anda_telah_diverifikasi)), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getBaseContext(), Step1VerificationActivity.class);
                        startActivity(intent);
                    }
                }
                if (list_menu_id.get(i).equalsIgnoreCase("3")) {
                    Intent intent = new Intent(getBaseContext(), TransferBalanceActivity.class);
                    startActivity(intent);
                }
                if (list_menu_id.get(i).equalsIgnoreCase("4")) {
                    Intent intent = new Intent(getBaseContext(), WithdrawActivity.class);
                    startActivityForResult(intent, 101);
                }
                if (list_menu_id.get(i).equalsIgnoreCase("6")) {
                    Intent intent = new Intent(getBaseContext(), PointActivity.class);
                    startActivity(intent);
                }
                if (list_menu_id.get(i).equalsIgnoreCase("7")) {
                    Intent intent = new Intent(getBaseContext(), WishlistActivity.class);
                    startActivity(intent);
                }
                if (list_menu_id.get(i).equalsIgnoreCase("8")) {
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    startActivity(intent);
                }
                if (list_menu_id.get(i).equalsIgnoreCase("9")) {
                    Intent intent = new Intent(getBaseContext(), PageActivity.class);
                    startActivity(intent);
                }
                if (list_menu_id.get(i).equalsIgnoreCase("10")) {
                    builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(Language.getLanguage(getString(R.string.logout_confirm))).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.ya)), new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    main_progressbar.setVisibility(View.VISIBLE);
                                    logout_task = new logoutAsyncTask();
                                    logout_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
                if (list_menu_id.get(i).equalsIgnoreCase("11")) {
                    final String appPackageName = getPackageName();
                    String shareBody = getString(R.string.app_name);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    shareBody = shareBody + "\n\nhttps://play.google.com/store/apps/details?id=" + appPackageName;
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
                main_drawerlayout.closeDrawers();
            }
        });
        // The chat button is visible only when both the chat app id and the key are non-empty.
        // Each of the first three branches covers a case with at least one empty value and hides
        // the button.
        if(helper.getApiIdFreshChat().equalsIgnoreCase("")&&helper.getApiKeyFreshChat().equalsIgnoreCase("")){
            floatingActionButton.setVisibility(View.GONE);
        }else if(helper.getApiIdFreshChat().equalsIgnoreCase("")&&!helper.getApiKeyFreshChat().equalsIgnoreCase("")){
            floatingActionButton.setVisibility(View.GONE);
        }else if(!helper.getApiIdFreshChat().equalsIgnoreCase("")&&helper.getApiKeyFreshChat().equalsIgnoreCase("")){
            floatingActionButton.setVisibility(View.GONE);
        }else {
            floatingActionButton.setVisibility(View.VISIBLE);
        }
        // A click sets the button size to automatic and then opens the chat; openFreshChat sets
        // the size again after it requests the conversation screen.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionButton.setSize(FloatingActionButton.SIZE_AUTO);
                openFreshChat(v);

            }
        });


        // All four fragments share the activity's progress bar. Only the home and deal fragments
        // also get the chat button, and only home receives the pager.
        home_fragment = new HomeFragment();
        deal_fragment = new DealsFragment();
        history_fragment = new HistoryFragment();
        news_fragment = new NewsFragment();
        home_fragment.setProgressBar(main_progressbar);
        deal_fragment.setProgressBar(main_progressbar);
        history_fragment.setProgressBar(main_progressbar);
        news_fragment.setProgressBar(main_progressbar);
        home_fragment.setFloatingButton(floatingActionButton);
        deal_fragment.setFloatingActionButton(floatingActionButton);


        home_fragment.setViewPager(main_viewpager);
        // Page order fixes the tab indexes used throughout the class: 0 home, 1 deals, 2 history,
        // 3 news. Every setCurrentItem(2) here targets the history fragment.
        pageAdapter.addFragment(home_fragment, Language.getLanguage(getString(R.string.Beranda)));
        pageAdapter.addFragment(deal_fragment, Language.getLanguage(getString(R.string.Deals)));
        pageAdapter.addFragment(history_fragment, Language.getLanguage(getString(R.string.Histori)));
        pageAdapter.addFragment(news_fragment, Language.getLanguage(getString(R.string.Berita)));
        main_viewpager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();


        // setupWithViewPager creates one tab per adapter page (four here), titled from the page
        // titles. The loop then replaces each tab with the custom_tab layout, which carries the
        // same text and an icon chosen by position. A fifth page would get a custom view with no
        // icon, because the switch covers only positions 0 to 3.
        main_tablayout.setupWithViewPager(main_viewpager);
        for (int i = 0; i < main_tablayout.getTabCount(); i++) {
            String text = main_tablayout.getTabAt(i).getText().toString();
            LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView txt = (TextView) view.findViewById(R.id.text1);

            switch (i) {
                case 0:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_home));
                    break;
                case 1:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_deals));
                    break;
                case 2:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_history));
                    break;
                case 3:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_user));
                    break;

            }
            txt.setText(text);
            main_tablayout.getTabAt(i).setCustomView(view);
        }
        // Notification launch. type chooses the history sub-index written under set_index
        // (notification gives 4, notification_transfer 0, RewardDetail 1), and the pager then
        // shows page 2. Any other type leaves the pager on its first page.
        if (extras != null && extras.getString("type") != null) {
            type = extras.getString("type");
            if (type.equalsIgnoreCase("notification")) {
                shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_preferences.edit();
                editor.putString("set_index", "4");
                editor.commit();
                editor.apply();
                main_viewpager.setCurrentItem(2);
            } else if (type.equalsIgnoreCase("notification_transfer")) {
                shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_preferences.edit();
                editor.putString("set_index", "0");
                editor.commit();
                editor.apply();
                main_viewpager.setCurrentItem(2);
            } else if (type.equalsIgnoreCase("RewardDetail")) {
                shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_preferences.edit();
                editor.putString("set_index", "1");
                editor.commit();
                editor.apply();
                main_viewpager.setCurrentItem(2);
            }
        }
        // Sets the standard tab icons and tints each one with colorAccent2 in SRC_IN mode, which
        // keeps the drawable's shape and replaces its colour. getTabAt(3) needs the four pages
        // added above, and onResume repeats the same tint.
        main_tablayout.getTabAt(0).setIcon(R.drawable.icon_home);
        main_tablayout.getTabAt(1).setIcon(R.drawable.icon_deals);
        main_tablayout.getTabAt(2).setIcon(R.drawable.icon_history);
        main_tablayout.getTabAt(3).setIcon(R.drawable.icon_user);
        main_tablayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);
        main_tablayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);
        main_tablayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);
        main_tablayout.getTabAt(3).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);

        // The toolbar's own title is blanked and the app name goes into the txt_toolbar TextView
        // instead. setSupportActionBar must run before the getSupportActionBar calls below.
        main_toolbar.setTitle("");
        titleToolbar.setText(getResources().getString(R.string.app_name));
        setSupportActionBar(main_toolbar);
        // Drawer toggle with open and close descriptions. Closing only runs the default behaviour;
        // opening refreshes data and rebuilds the menu.
        main_drawertoggle = new ActionBarDrawerToggle(this, main_drawerlayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Starts the profile refresh and the unread-count fetch, then immediately rebuilds
                // the menu from the reloaded userdata and the current count. Both tasks finish
                // later, so their new values appear at the next rebuild, not in the labels built
                // here.
                new getMemberProfileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new loadUnreadNotifikasiAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                userdata = helper.getUserData();
                list_menu_name = new ArrayList<>();
                list_menu_name.add(Language.getLanguage(getString(R.string.Notifikasi)) + " (" + push_notif_count + ")");
                list_menu_name.add(Language.getLanguage(getString(R.string.Merchant)));
                if (helper.isKYCEnable()) {
                    if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                        list_menu_name.add(Language.getLanguage(getString(R.string.verifikasi_akun)));
                    }
                }
                if (helper.isTransferEnable()) {
                    list_menu_name.add(Language.getLanguage(getString(R.string.Transfer_Saldo)));
                }
                if (helper.isWithdrawEnable()) {
                    list_menu_name.add(Language.getLanguage(getString(R.string.Tarik_Saldo)));
                }
                if (helper.isHavePoint()) {
                    list_menu_name.add(Language.getLanguage(getString(R.string.poin_saya)));
                }
                list_menu_name.add(Language.getLanguage(getString(R.string.Wishlist)));
                list_menu_name.add(Language.getLanguage(getString(R.string.Pengaturan_Akun)));
                list_menu_name.add(getResources().getString(R.string.app_name));
                list_menu_name.add(Language.getLanguage(getString(R.string.Keluar)));
                if (helper.getRequestPublish().equalsIgnoreCase("true")) {
                    list_menu_name.add(Language.getLanguage(getString(R.string.Share)));
                }

                list_menu_id = new ArrayList<>();
                list_menu_id.add("0");
                list_menu_id.add("1");
                if (helper.isKYCEnable()) {
                    if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                        list_menu_id.add("2");
                    }
                }
                if (helper.isTransferEnable()) {
                    list_menu_id.add("3");
                }
                if (helper.isWithdrawEnable()) {
                    list_menu_id.add("4");
                }
                if (helper.isHavePoint()) {
                    list_menu_id.add("6");
                }
                list_menu_id.add("7");
                list_menu_id.add("8");
                list_menu_id.add("9");
                list_menu_id.add("10");
                if (helper.getRequestPublish().equalsIgnoreCase("true")) {
                    list_menu_id.add("11");
                }
                confirm_exit = false;

                list_menu_image = new ArrayList<>();
                list_menu_image.add(R.drawable.icon_notification);
                list_menu_image.add(R.drawable.icon_merchant_list);
                if (helper.isKYCEnable()) {
                    if (!userdata[7].equalsIgnoreCase("APPROVED")) {
                        list_menu_image.add(R.drawable.icon_verified);
                    }
                }
                if (helper.isTransferEnable()) {
                    list_menu_image.add(R.drawable.icon_transfer);
                }
                if (helper.isWithdrawEnable()) {
                    list_menu_image.add(R.drawable.icon_withdraw);
                }
                if (helper.isHavePoint()) {
                    list_menu_image.add(R.drawable.icon_point);
                }
                list_menu_image.add(R.drawable.icon_wishlist);
                list_menu_image.add(R.drawable.icon_user);
                list_menu_image.add(R.drawable.icon_info);
                list_menu_image.add(R.drawable.icon_logout);
                if (helper.getRequestPublish().equalsIgnoreCase("true")) {
                    list_menu_image.add(R.drawable.icon_share);
                }

                GetMenuNavigation();
            }
        };
        // addDrawerListener connects the toggle so onDrawerOpened fires. syncState matches the
        // drawer indicator to the drawer's current state and is called again in onPostCreate after
        // state restore.
        main_drawerlayout.addDrawerListener(main_drawertoggle);
        main_drawertoggle.setDrawerIndicatorEnabled(true);
        main_drawertoggle.syncState();
        getSupportActionBar().setTitle("");
        // With home-as-up enabled, the toolbar's home button reaches onOptionsItemSelected, where
        // the drawer toggle opens or closes the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Ends the two-second back-press window that onBackPressed opens.
        quit_runnable = new Runnable() {
            @Override
            public void run() {
                confirm_exit = false;
            }
        };
    }

    /**
     * Configures and opens the support chat. The SDK is initialised with the stored app id and
     * key, with camera capture off and gallery selection on. It is then identified with the
     * external id it already holds, given a profile from userdata, filtered by tag and shown. Each
     * call also registers the shared local receiver for restore-id broadcasts.
     */
    private void openFreshChat(View v) {
        FreshchatConfig freshchatConfig = new FreshchatConfig(helper.getApiIdFreshChat(), helper.getApiKeyFreshChat());
        freshchatConfig.setCameraCaptureEnabled(false);
        freshchatConfig.setGallerySelectionEnabled(true);
        IntentFilter restoreFilter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, restoreFilter);
        // Profile fields come from fixed userdata positions: 1 as first name, 3 as email, 2
        // decides whether a phone is set, and 11 is passed together with 2 to setPhone.
        String firstName = userdata[1];
        String phone = userdata[2];
        String email = userdata[3];
        String phoneNumber = userdata[11];
        Freshchat.getInstance(getApplicationContext()).init(freshchatConfig);
        // The external id is read from the SDK's own stored user and handed back to identifyUser
        // with a null restore id.
        externalId = Freshchat.getInstance(getApplicationContext()).getUser().getExternalId();
        Freshchat.getInstance(getApplicationContext()).identifyUser(externalId, null);

        FreshchatUser user = Freshchat.getInstance(getApplicationContext()).getUser();

        // Phone is set only when userdata[2] is non-empty; the last name is blanked in both
        // branches.
        if (phone.length() > 0) {
            user.setFirstName(firstName);
            user.setLastName("");
            user.setEmail(email);
            user.setPhone(phoneNumber,phone);
        } else {
            user.setFirstName(firstName);
            user.setLastName("");
            user.setEmail(email);
        }

        // The conversation list is filtered to channels tagged merchant and titled with the app
        // name; the same app name is sent as the Merchant user property.
        List<String> tags = new ArrayList<String>();
        tags.add("merchant");
        ConversationOptions conversationOptions = new ConversationOptions().filterByTags(tags, getString(R.string.app_name));
        Freshchat.getInstance(getApplicationContext()).setUser(user);

        Map<String, String> customProperties = new HashMap<>();
        customProperties.put("Merchant", getString(R.string.app_name));
        Freshchat.getInstance(getApplicationContext()).setUserProperties(customProperties);

        Freshchat.showConversations(getApplicationContext(), conversationOptions);
        floatingActionButton.setSize(1);
        // Reads the restore id right away; if the SDK generates one later, the receiver's first
        // branch overwrites this value.
        restoreId = Freshchat.getInstance(getApplicationContext()).getUser().getRestoreId();

    }

    /**
     * Runs on every return to the screen. It registers the in-app notification receiver, reloads
     * the user record, tints the tab icons again and, while not authenticated, opens the
     * security-code screen with request code 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mMessageReceiver, new IntentFilter("MainActivityNotification"));
        userdata = helper.getUserData();
        main_tablayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);
        main_tablayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);
        main_tablayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);
        main_tablayout.getTabAt(3).getIcon().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_IN);


        // onActivityResult runs before onResume on return, so a successful code entry has already
        // set the flag and the security-code screen is not launched a second time.
        if (!is_authenticated) {
            Intent intent = new Intent(getBaseContext(), SecurityCodeActivity.class);
            // first is always sent; mode and verification_code are added only when the launch
            // extras carried security_code_mode.
            intent.putExtra("first", "first");
            if (security_code_mode != null) {
                intent.putExtra("mode", security_code_mode);
                intent.putExtra("verification_code", verification_code);
            }
            startActivityForResult(intent, 1);
        }
        Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
            @Override
            public void onResult(FreshchatCallbackStatus status, int count) {

            }
        });
    }

    /**
     * Handles intents delivered to an existing instance. Page balance opens the history page with
     * set_index 0. Otherwise only a relogin extra of "1" acts: it maps the page to a history index
     * or to home, then passes any pending data_push map from Hawk to NotificationAction. getIntent
     * is not replaced, so onActivityResult still reads the original launch extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.getString("page") != null) {
                String page = bundle.getString("page");

                // balance and the relogin branch are exclusive; a balance intent never dispatches
                // the Hawk push data.
                if (page.equalsIgnoreCase("balance")) {
                    shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared_preferences.edit();
                    editor.putString("set_index", "0");
                    editor.commit();
                    editor.apply();
                    main_viewpager.setCurrentItem(2);
                } else if ("1".equalsIgnoreCase(intent.getStringExtra("relogin"))) {
                    if (page.equalsIgnoreCase("LoyaltyPointDetail")) {
                        shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared_preferences.edit();
                        // The LoyaltyPointDetail index depends on the withdraw feature: 4 when
                        // withdraw is enabled, 3 when it is not. onActivityResult follows the same
                        // rule.
                        if (helper.isWithdrawEnable()) {
                            editor.putString("set_index", "4");
                        } else {
                            editor.putString("set_index", "3");
                        }

                        editor.commit();
                        editor.apply();
                        main_viewpager.setCurrentItem(2);
                    }
                    if (page.equalsIgnoreCase("Home")) {
                        main_viewpager.setCurrentItem(0);
                    }
                    if (page.equalsIgnoreCase("RewardDetail")) {
                        shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared_preferences.edit();
                        editor.putString("set_index", "1");
                        editor.commit();
                        editor.apply();
                        main_viewpager.setCurrentItem(2);
                    }

                    // All three transfer page names share history index 0, the same as balance.
                    if (page.equalsIgnoreCase("MemberTransferDest") || page.equalsIgnoreCase("MemberTransfer") || page.equalsIgnoreCase("MerchantTransferMember")) {
                        shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared_preferences.edit();
                        editor.putString("set_index", "0");
                        editor.commit();
                        editor.apply();
                        main_viewpager.setCurrentItem(2);
                    }

                    // The map is taken out of Hawk and deleted before dispatch, so
                    // onActivityResult cannot replay the same push. It is null when nothing was
                    // stored, and that null is passed on unchanged.
                    Map<String, String> data_main = (Map<String, String>) Hawk.get("data_push");
                    Hawk.delete("data_push");
                    NotificationAction.proses(this, page, data_main);
                }


            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode 0 is Activity.RESULT_CANCELED and closes the home screen; -1 is RESULT_OK.
        // Any other code leaves the flag false, so onResume asks again.
        if (requestCode == 1) { //security code check
            if (resultCode == 0) {
                finish();
            } else if (resultCode == -1) {
                is_authenticated = true;
                // Only launches that carried relogin "1" replay the stored push from Hawk, and the
                // map's own page entry picks the target.
                if (getIntent().getStringExtra("relogin") != null && getIntent().getStringExtra("relogin").equalsIgnoreCase("1")) {
                    if ((Map<String, String>) Hawk.get("data_push") != null) {
                        Map<String, String> data_main = (Map<String, String>) Hawk.get("data_push");
                        Hawk.delete("data_push");
                        NotificationAction.proses(this, data_main.get("page"), data_main);
                    }

                }
                // page_push_notif holds a deferred notification target. A missing page reads as an
                // empty string, which matches none of the branches below, but NotificationAction
                // still receives it.
                shared_preferences = getSharedPreferences("page_push_notif", MODE_PRIVATE);
                page = shared_preferences.getString("page", "");
                if (page.equalsIgnoreCase("LoyaltyPointDetail")) {
                    shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared_preferences.edit();
                    if (helper.isWithdrawEnable()) {
                        editor.putString("set_index", "4");
                    } else {
                        editor.putString("set_index", "3");
                    }
                    editor.commit();
                    editor.apply();
                    main_viewpager.setCurrentItem(2);
                }
                if (page.equalsIgnoreCase("Home")) {
                    main_viewpager.setCurrentItem(0);
                }
                if (page.equalsIgnoreCase("RewardDetail")) {
                    shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared_preferences.edit();
                    editor.putString("set_index", "1");
                    editor.commit();
                    editor.apply();
                    main_viewpager.setCurrentItem(2);
                }

                if (page.equalsIgnoreCase("MemberTransferDest") || page.equalsIgnoreCase("MemberTransfer") || page.equalsIgnoreCase("MerchantTransferMember")) {
                    shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared_preferences.edit();
                    editor.putString("set_index", "0");
                    editor.commit();
                    editor.apply();
                    main_viewpager.setCurrentItem(2);
                }

                // The whole preferences object is handed over before its entries are wiped, so
                // NotificationAction has to read what it needs during this call.
                NotificationAction.proses(this, page, getSharedPreferences("page_push_notif", MODE_PRIVATE));
                // Clears the deferred target. The remove calls list the known keys, and clear()
                // also empties every other key in the file, so after commit page_push_notif holds
                // nothing.
                shared_preferences = getSharedPreferences("page_push_notif", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_preferences.edit();
                editor.remove("page");
                editor.remove("url");
                editor.remove("merchant_id");
                editor.remove("merchant_branch_id");
                editor.remove("nominal");
                editor.remove("transaction_code");
                editor.remove("transaction_id");
                editor.remove("deal_id");
                editor.remove("topup_id");
                editor.remove("withdraw_id");
                editor.remove("reward_id");
                editor.remove("notification");
                editor.remove("ref_id");
                editor.remove("notification_transfer");
                editor.remove("action_type");
                editor.remove("action_id");
                editor.remove("content");
                editor.remove("title");
                editor.remove("gift_id");
                editor.clear();
                editor.commit();

                // After a relogin on a device with fingerprint hardware, the code entered on the
                // security screen is stored encrypted and fingerprint use is switched on. Both
                // updates target the row with id 1 and sit in one try block, so an exception while
                // building keys or encrypting skips both.
                if(mode!=null){
                    if(mode.equalsIgnoreCase("relogin")){
                        if(Reprint.isHardwarePresent()){
                            try {
                                // The plain code comes back as the security_code extra of the
                                // result intent, not of the launch intent.
                                security_code = intent.getStringExtra("security_code");
                                db_helper.openDataBase();
                                db = db_helper.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                // Keys are rebuilt from the key string held by Helper, and the
                                // column stores the cipher's toString form, so reading it back
                                // needs that same key string.
                                security_keys = AesCbcWithIntegrity.keys(helper.getSecurityKey());
                                security_code_encrypted = AesCbcWithIntegrity.encrypt(security_code,security_keys);
                                values.put("security_code", security_code_encrypted.toString());
                                db.update("security_code", values, "id='1'", null);
                                db_helper.close();

                                // The database is closed after the first update and reopened for
                                // the member table, where finger_enable is set to "1".
                                db_helper.openDataBase();
                                db = db_helper.getWritableDatabase();
                                ContentValues values2 = new ContentValues();
                                values2.put("finger_enable", "1");
                                db.update("member", values2, "id='1'", null);
                                db_helper.close();
                            } catch (InvalidKeyException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        }

        // Withdraw result. On RESULT_OK this code expects a page extra; history_withdraw switches
        // to the history page and sets index 0 there.
        if (requestCode == 101) {//withdraw result
            if (resultCode == -1) {
                if (intent.getStringExtra("page").equalsIgnoreCase("history_withdraw")) {
                    main_viewpager.setCurrentItem(2);
                    shared_preferences = getSharedPreferences("history_fragment_view_index", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared_preferences.edit();
                    editor.putString("set_index", "0");
                    editor.commit();
                    editor.apply();
                }
            }
        }else {
            // A cancelled scan returns a result whose contents are null, and that case shows
            // nothing.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() != null) {
                    String qr_code = result.getContents();
                    Log.d(ConfigApp.application_tag, qr_code);

                    // The QR text is split on underscores and only the first two segments are
                    // used: "branch_12_x" gives prefix branch and id 12. Text with no underscore
                    // yields a one-element array, so reading qrTemp[1] for a known prefix would
                    // throw.
                    String[] qrTemp = qr_code.split("_");

                    // Prefixes are matched without regard to case. All four prefixes are gated by
                    // helper.isMerchantPayQR, and an unknown prefix only shows a toast.
                    if (qrTemp[0].equalsIgnoreCase("merchant")) {
                        if (helper.isMerchantPayQR()) {
                            // The id is stored before the task starts, because doInBackground
                            // reads merchant_id_qr_code from the field and not from a parameter.
                            merchant_id_qr_code = qrTemp[1];
                            main_progressbar.setVisibility(View.VISIBLE);
                            get_merchant_detail_task = new getMerchantDetailAsyncTask();
                            get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_fitur_pembayaran_merchant_tidak_aktif)), Toast.LENGTH_LONG).show();
                        }
                    } else if (qrTemp[0].equalsIgnoreCase("branch")) {
                        if (helper.isMerchantPayQR()) {
                            branch_id_qr_code = qrTemp[1];
                            main_progressbar.setVisibility(View.VISIBLE);
                            get_branch_detail_task = new getBranchDetailAsyncTask();
                            get_branch_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_fitur_pembayaran_merchant_tidak_aktif)), Toast.LENGTH_LONG).show();
                        }
                    } else if (qrTemp[0].equalsIgnoreCase("deal")) {
                        //Transaction
                        if (helper.isMerchantPayQR()) {
                            // A deal code fetches a transaction for redemption; a product code
                            // below fetches a deal detail. Neither of these two branches shows the
                            // progress bar before starting.
                            deal_id_qr_code = qrTemp[1];
                            loadTransactionDetailAsyncTask = new loadTransactionDetailAsyncTask();
                            loadTransactionDetailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(MainActivity.this, Language.getLanguage(getString(R.string.Maaf_QR_Code_tidak_tersedia)), Toast.LENGTH_SHORT).show();
                        }

                    } else if (qrTemp[0].equalsIgnoreCase("product")) {
                        if (helper.isMerchantPayQR()) {
                            // Once set, dealDetail_id_qr_code makes loadDealDetailAsyncTask send
                            // it as code. The field is not cleared here, so later deal-detail
                            // loads in this activity also send it.
                            dealDetail_id_qr_code = qrTemp[1];
                            load_detail_task = new loadDealDetailAsyncTask();
                            load_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(MainActivity.this, Language.getLanguage(getString(R.string.Maaf_QR_Code_tidak_tersedia)), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_QR_Code_tidak_dikenal)), Toast.LENGTH_LONG).show();
                    }
                }
            }

    }
    }

    /**
     * A second syncState after state restore makes the indicator match a drawer that was restored
     * open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        main_drawertoggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        main_drawertoggle.onConfigurationChanged(newConfig);
    }

    /**
     * The drawer toggle gets the home button first; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (main_drawertoggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first press arms confirm_exit, schedules its reset after 2000 ms and shows a long hint.
     * A press inside that window exits. Example: presses at 0 ms and 1500 ms close the app;
     * presses at 0 ms and 2500 ms just show the hint twice.
     */
    @Override
    public void onBackPressed() {
        if (!confirm_exit) {
            confirm_exit = true;
            quit_handler = new Handler();
            quit_handler.postDelayed(quit_runnable, 2000);
            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Tekan_tombol_kembali_sekali_lagi_untuk_keluar_dari_aplikasi)), Toast.LENGTH_LONG).show();
        } else {
            // removeCallbacks targets the handler created on the first press, which quit_handler
            // still holds. finishAffinity then closes the whole task stack below this activity.
            quit_handler.removeCallbacks(quit_runnable);
            finishAffinity();
        }
    }

    /**
     * Starts the popup fetch on the pool executor and keeps the task in popup_task.
     */
    private void showPopup() {
        popup_task = new popupAsyncTask();
        popup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts session_id and language to GetCmsPopup. When the reply's data is an object, it opens
     * PopUpActivity with the image_url, activity and activity_value values.
     */
    class popupAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        FormBody.Builder form_builder;

        JSONObject response_json;
        String url_api_server;
        String response_string;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String action;
        String auth_id;
        int response_code;

        @Override
        protected String doInBackground(String... strings) {
            // The URL is the scheme chosen by ConfigApp.secure_connection, then the host for the
            // current environment, then the action name. The base and the action are joined
            // directly, so any path separator has to be part of the configured base. Every task in
            // this class builds its URL the same way.
            url_api_server = "";
            auth_id = "";
            action = "GetCmsPopup";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;
            form_builder = new FormBody.Builder();
            // session_id is the value captured in onCreate. okhttp3 FormBody.Builder.add throws on
            // a null value, so each field posted here must be non-null.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            RequestBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();
            // On IOException, response_code keeps its default of 0 and response_string stays null,
            // so onPostExecute takes the non-200 path and reports code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // string() reads the whole body and closes it. The raw reply is logged only
                // outside production.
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
            main_progressbar.setVisibility(View.GONE);
            // Only HTTP 200 is parsed. An err_code of "0" means success; any other err_code shows
            // err_message in a long toast.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        Object json_super_object = response_json.getJSONObject("data");
                        if (json_super_object instanceof JSONObject) {
                            // optString returns empty strings for missing keys, so PopUpActivity
                            // always receives all three extras.
                            popup_image_url = response_json.getJSONObject("data").optString("image_url");
                            popup_activity = response_json.getJSONObject("data").optString("activity");
                            popup_activity_value = response_json.getJSONObject("data").optString("activity_value");
                            Intent intent = new Intent(getBaseContext(), PopUpActivity.class);
                            intent.putExtra("popup_activity", popup_activity);
                            intent.putExtra("popup_image_url", popup_image_url);
                            intent.putExtra("popup_activity_value", popup_activity_value);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // err_code 2399 also wipes user data and sends the user to login; the same
                        // rule appears in the logout, profile, deal-detail and transaction tasks.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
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
                // The message depends on the status. 500 and 404 have their own texts; everything
                // else, including 0 from a failed connection, uses the no-connection text. Each
                // message ends with the code; after a network failure it ends with ". (" + the
                // error label + " : 0)".
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry creates a new task instance because an AsyncTask runs only once. The
                // negative button closes this activity, and the dialog cannot be dismissed any
                // other way.
                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                popup_task = new popupAsyncTask();
                                popup_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
     * Posts session, language, member id and cloud messaging id to MemberLogout. On success it
     * signs out of the provider named in userdata[12], wipes local user data, resets the chat user
     * and returns to login. The retry dialog repeats the whole call.
     */
    class logoutAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        FormBody.Builder form_builder;

        JSONObject response_json;
        String response_string;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String action;
        String url_api_server;
        String auth_id;
        int response_code;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberLogout";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // userdata[0] is the member id here and in every other task that posts member_id.
            form_builder.add("member_id", userdata[0]);
            form_builder.add("cloud_messaging_id", helper.getCloudMessagingId());
            RequestBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();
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
            main_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                // show_popup is removed from Hawk on any HTTP 200 reply, before err_code is
                // checked.
                Hawk.delete("show_popup");
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        //logout berhasil
                        if(userdata[12].equalsIgnoreCase("facebook")){
                            LoginManager.getInstance().logOut();
                        }else if(userdata[12].equalsIgnoreCase("google")){
                            mGoogleSignInClient.signOut();
                        }
                        helper.forceDeleteUserData();
                        Freshchat.resetUser(MainActivity.this.getApplicationContext());
                        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                        // Login is started before finishAffinity, so the new screen is already
                        // queued when this task stack closes.
                        startActivity(intent);
                        finishAffinity();
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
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
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logout_task = new logoutAsyncTask();
                                logout_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
     * Posts session and member id to MemberGetProfile. On success it writes the returned
     * status_kyc into the local member row with id 1, with no change to the UI. It is started each
     * time the drawer opens.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        FormBody.Builder form_builder;
        int response_code;
        JSONObject response_json;
        String response_string;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String action;
        String url_api_server;
        String auth_id;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("member_id", userdata[0]);
            RequestBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();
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
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // status_kyc is read with getString, so a reply without it throws into the
                    // catch below and the row is not written.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");
                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("status_kyc", data.getString("status_kyc"));
                        db.update("member", values, "id='1'", null);
                        db_helper.close();
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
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

                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new getMemberProfileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
     * Posts only session_id to GetMerchant, then builds drawer rows with the merchant entry made
     * expandable. Position 1 gets total_merchant as its expand count and the merchant array as its
     * children, and onChildClick reads those children by index.
     */
    class getMerchantAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        String url_api_server;
        JSONObject response_json;
        String response_string;
        int response_code;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String action;
        String auth_id;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "GetMerchant";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;
            // The request body is built inline with session_id only, without the language or
            // member fields the other tasks send.
            RequestBody requestBody = new FormBody.Builder().add("session_id", session_id).build();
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
        protected void onPostExecute(String result) {
            main_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json_data = response_json.getJSONObject("data");
                        JSONArray json_merchant_array = json_data.getJSONArray("merchant");

                        // Position 1 is the merchant entry because ids 0 and 1 are always the
                        // first two added, with no condition.
                        for (int i = 0; i < list_menu_name.size(); i++) {

                            MenuNavigationModel menuNavigationModel = new MenuNavigationModel();
                            menuNavigationModel.setId(list_menu_id.get(i));
                            menuNavigationModel.setImage(list_menu_image.get(i));
                            menuNavigationModel.setTitle(list_menu_name.get(i));
                            // The expand count comes from total_merchant, while the children come
                            // from the array. onChildClick reads the array, so its length and not
                            // the count decides which children can be opened.
                            if (i == 1) {
                                menuNavigationModel.setExpand(json_data.getInt("total_merchant"));
                                menuNavigationModel.setJsonArray(json_merchant_array);
                            } else {
                                menuNavigationModel.setExpand(0);
                                menuNavigationModel.setJsonArray(new JSONArray());
                            }
                            arrayMenuNavigation.add(menuNavigationModel);
                        }

                        MenuNavigationAdapter menuNavigationAdapter = new MenuNavigationAdapter(getApplicationContext(), arrayMenuNavigation);
                        main_menu_expandble.setAdapter(menuNavigationAdapter);

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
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
                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                main_progressbar.setVisibility(View.VISIBLE);
                                get_merchant_detail_task = new getMerchantDetailAsyncTask();
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
     * Fetches a deal either by scanned code or by deal_id, then opens DealDetailActivity with the
     * deal and merchant fields passed as string extras.
     */
    class loadDealDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        JSONObject response_json;
        String url_api_server;
        String response_string;
        int response_code;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        RequestBody requestBody;
        String action;
        String auth_id;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "GetDealDetail";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            // A scanned code takes priority: when dealDetail_id_qr_code is set it is sent as code,
            // otherwise deal_id is sent. Both forms include member_id.
            if(dealDetail_id_qr_code != null){
                requestBody = new FormBody.Builder().add("session_id", session_id).add("lang", helper.getLanguage()).add("code", dealDetail_id_qr_code).add("member_id",userdata[0]).build();
            }else{
                requestBody = new FormBody.Builder().add("session_id", session_id).add("lang", helper.getLanguage()).add("deal_id", deal_id).add("member_id",userdata[0]).build();
            }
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
        protected void onPostExecute(String result) {
            if (response_code == 200) {
                // The progress bar is hidden only on a 200 reply; otherwise the error dialog's
                // buttons decide whether it stays visible.
                main_progressbar.setVisibility(View.GONE);
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json_data = response_json.getJSONObject("data");
                        JSONObject json_data_deal = json_data.getJSONObject("deal");
                        JSONObject json_data_merchant = json_data.getJSONObject("merchant");
                        try {

                            Intent intent = new Intent(MainActivity.this, DealDetailActivity.class);
                            // type barcode is added only for a launch that came from a scan.
                            if(dealDetail_id_qr_code != null){
                                intent.putExtra("type", "barcode");
                            }
                            intent.putExtra("deal_id", json_data_deal.getString("deal_id"));
                            intent.putExtra("merchant_id", json_data_deal.getString("merchant_id"));
                            intent.putExtra("deal_reward", json_data_merchant.getString("reward"));
                            intent.putExtra("merchant_name", json_data_merchant.getString("merchant_display_name"));
                            intent.putExtra("deal_title", json_data_deal.getString("deal_name"));
                            intent.putExtra("deal_price", json_data_deal.getString("price"));
                            intent.putExtra("deal_price_before", json_data_deal.getString("price_before"));
                            intent.putExtra("deal_promo", json_data_deal.getString("promo"));
                            intent.putExtra("deal_stock", json_data_deal.getString("stock"));
                            intent.putExtra("deal_description", json_data_deal.getString("description"));
                            intent.putExtra("deal_picture", json_data_deal.getString("image_url"));
                            intent.putExtra("deal_terms_condition", json_data_deal.getString("terms_condition"));
                            intent.putExtra("deal_expired_date", json_data_deal.getString("expired_date"));
                            intent.putExtra("deal_expired_time", json_data_deal.getString("exp_time"));
                            intent.putExtra("is_wishlist", json_data_deal.getString("is_wishlist"));
                            // status_deal is optional and becomes empty when absent, while the
                            // other fields are required. One missing key throws into the inner
                            // catch and nothing opens. point_get must be numeric and is passed as
                            // its decimal string, so 15 becomes "15".
                            intent.putExtra("deal_expired_status", json_data_deal.optString("status_deal"));
                            intent.putExtra("point_get", String.valueOf(json_data_deal.getInt("point_get")));
                            startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {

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
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                main_progressbar.setVisibility(View.VISIBLE);
                                load_detail_task = new loadDealDetailAsyncTask();
                                // This retry runs on the serial executor, unlike the first run.
                                // Cancelling only hides the progress bar and keeps the activity
                                // open.
                                load_detail_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        main_progressbar.setVisibility(View.GONE);
                    }
                });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Fetches the member's unread notification count and stores it in push_notif_count. The drawer
     * labels pick the new count up at their next rebuild.
     */
    class loadUnreadNotifikasiAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        JSONObject response_json;
        String url_api_server;
        String response_string;
        int response_code;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String action;
        String auth_id;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetUnreadNotification";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            RequestBody requestBody = new FormBody.Builder().add("session_id", session_id).add("lang", helper.getLanguage()).add("member_id", userdata[0]).build();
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
        protected void onPostExecute(String result) {
            main_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json_data = response_json.getJSONObject("data");

                        // Only zero or positive counts replace the stored one: 5 replaces it,
                        // while -1 leaves the previous count.
                        if (json_data.getInt("unread_notification") >= 0) {
                            push_notif_count = json_data.getInt("unread_notification");
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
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
                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                main_progressbar.setVisibility(View.VISIBLE);
                                new loadUnreadNotifikasiAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
     * Resolves a scanned merchant id through GetMerchantDetail and opens MerchantPayActivity with
     * the merchant id, display name and image.
     */
    class getMerchantDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        JSONObject response_json;
        String url_api_server;
        String response_string;
        int response_code;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String action;
        String auth_id;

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

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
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

            // The scanned id is sent under qr_code, and the merchant_id extra comes from the
            // reply, not from the scan.
            RequestBody requestBody = new FormBody.Builder().add("session_id", session_id).add("lang", helper.getLanguage()).add("qr_code", merchant_id_qr_code).build();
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
        protected void onPostExecute(String result) {
            main_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json_data = response_json.getJSONObject("data");

                        Intent intent = new Intent(getBaseContext(), MerchantPayActivity.class);
                        intent.putExtra("merchant_id", json_data.getString("merchant_id"));
                        intent.putExtra("merchant_name", json_data.getString("merchant_display_name"));

                        // isNull is true for both a JSON null and a missing key, so the image
                        // extra is always present: the URL when it is non-empty, otherwise an
                        // empty string.
                        if (json_data.isNull("image_url") == false) {
                            if (!json_data.getString("image_url").equalsIgnoreCase("")) {
                                intent.putExtra("merchant_image", json_data.getString("image_url"));
                            } else {
                                intent.putExtra("merchant_image", "");
                            }
                        } else {
                            intent.putExtra("merchant_image", "");
                        }
                        startActivity(intent);
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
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
                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                main_progressbar.setVisibility(View.VISIBLE);
                                get_merchant_detail_task = new getMerchantDetailAsyncTask();
                                get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
     * Same flow as the merchant lookup, but through GetMerchantBranch with branch_id_qr_code; the
     * pay screen also receives the branch id and branch display name.
     */
    class getBranchDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        JSONObject response_json;
        String url_api_server;
        String response_string;
        int response_code;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String action;
        String auth_id;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "GetMerchantBranch";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            // The branch id from the scan is sent as qr_code, in the same form the merchant lookup
            // uses.
            RequestBody requestBody = new FormBody.Builder().add("session_id", session_id).add("lang", helper.getLanguage()).add("qr_code", branch_id_qr_code).build();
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
        protected void onPostExecute(String result) {
            main_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json_data = response_json.getJSONObject("data");

                        Intent intent = new Intent(getBaseContext(), MerchantPayActivity.class);
                        intent.putExtra("merchant_id", json_data.getString("merchant_id"));
                        // Branch id and branch name are required fields in the reply; if either is
                        // missing, the catch below runs and the pay screen does not open.
                        intent.putExtra("merchant_branch_id", json_data.getString("merchant_branch_id"));
                        intent.putExtra("merchant_name", json_data.getString("merchant_display_name"));
                        intent.putExtra("merchant_branch_name", json_data.getString("merchant_branch_display_name"));

                        if (json_data.isNull("image_url") == false) {
                            if (!json_data.getString("image_url").equalsIgnoreCase("")) {
                                intent.putExtra("merchant_image", json_data.getString("image_url"));
                            } else {
                                intent.putExtra("merchant_image", "");
                            }
                        } else {
                            intent.putExtra("merchant_image", "");
                        }
                        startActivity(intent);
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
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
                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                main_progressbar.setVisibility(View.VISIBLE);
                                get_branch_detail_task = new getBranchDetailAsyncTask();
                                get_branch_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
     * Looks up a transaction by the scanned deal code through GetTransaction and opens
     * DealReedemActivity for the first deal it contains.
     */
    class loadTransactionDetailAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;
        Response response;
        JSONObject response_json;
        String url_api_server;
        String response_string;
        int response_code;
        String error_message;
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        RequestBody requestBody;
        String action;
        String auth_id;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "GetTransaction";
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
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;
            // member_id is added only when a scanned code is present.
            if(deal_id_qr_code != null){
                requestBody = new FormBody.Builder().add("session_id", session_id).add("lang", helper.getLanguage()).add("code", deal_id_qr_code).add("member_id",userdata[0]).build();
            }else{
                requestBody = new FormBody.Builder().add("session_id", session_id).add("lang", helper.getLanguage()).add("code", deal_id_qr_code).build();
            }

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
        protected void onPostExecute(String result) {
            main_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject json_data = response_json.getJSONObject("data");
                        JSONObject json_data_transaction = json_data.getJSONObject("transaction");
                        JSONArray deals_array = json_data_transaction.getJSONArray("deals");
                        // Only the first entry of deals is used. An empty array makes
                        // getJSONObject(0) throw; the exception is caught below and nothing opens.
                        JSONObject deals_object = deals_array.getJSONObject(0);
                            Intent intent = new Intent(MainActivity.this, DealReedemActivity.class);
                            //toolbar
                            intent.putExtra("reedem_toolbar", deals_object.getString("deal_name"));

                            intent.putExtra("reedem_code", json_data_transaction.getString("code"));
                            intent.putExtra("redeem_name", deals_object.getString("deal_name"));
                            intent.putExtra("redeem_image", deals_object.getString("image_url"));

                            // balance_use is required and must be numeric. total uses optDouble,
                            // which gives NaN when the key is absent, and the optString fields
                            // give empty strings.
                            intent.putExtra("redeem_balance", json_data_transaction.getDouble("balance_use"));
                            intent.putExtra("payment_type", json_data_transaction.getString("payment_type"));
                            intent.putExtra("total_payment", json_data_transaction.optDouble("total"));
                            intent.putExtra("reward_use", json_data_transaction.optString("reward_use"));
                            intent.putExtra("reward_get", json_data_transaction.optString("reward_get"));
                            intent.putExtra("exp_redeem", deals_object.optString("exp_redeem"));
                            intent.putExtra("exp_redeem_time", deals_object.optString("exp_redeem_time"));
                            //deals component
                            intent.putExtra("qty", deals_object.getString("qty"));
                            intent.putExtra("promo", deals_object.getString("promo"));
                            intent.putExtra("price", deals_object.getString("unit_price"));
                            intent.putExtra("date", json_data_transaction.optString("date"));
                            startActivity(intent);

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // err_code 2399 sends the user to login and wipes local data, as the other
                        // tasks do.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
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
                builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                main_progressbar.setVisibility(View.VISIBLE);
                                loadTransactionDetailAsyncTask = new loadTransactionDetailAsyncTask();
                                loadTransactionDetailAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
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
