/*
 * Runs the start-up sequence shown while the app launches, then hands off to the login, welcome,
 * verification, phone-registration or main screen. onCreate saves any push-notification routing
 * extras, prepares the local database, language and security key, and polls every second until a
 * Firebase token exists. From there each step starts the next from its onPostExecute on the main
 * thread: permission check, session request, app-info download, device registration,
 * minimum-version check, and finally the delayed splash_runnable that routes by login state. The
 * steps share the activity's fields (session_id, token, userdata, have_sms, builder), so each task
 * reads values an earlier one wrote. Any failed step shows a non-cancelable dialog that either
 * retries that step or finishes the activity.
 */
package com.dorlavik.dorlavik;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.iid.FirebaseInstanceId;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.FontHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import id.co.ittron.multilanguage.Language;
import id.co.ittron.multilanguage.LanguageBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ly.count.android.sdk.Countly;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Splash screen activity; all of its work is chained through handlers and inner AsyncTasks started
 * in onCreate.
 */
public class SplashActivity extends AppCompatActivity {
	TextView status_textview;
	TextView member_name;
	ImageView logo_imageview;
	LinearLayout welcome_layout;
	/**
	 * Runs splash_runnable once, 2000 ms after device registration passes the version check.
	 */
	Handler splash_handler;
	Runnable splash_runnable;
	Helper helper;
	DataBaseHelper db_helper;
	SQLiteDatabase db;
	AesCbcWithIntegrity.SecretKeys security_key;
	String session_id;
	String current_lang;
	String currency_label;
	/**
	 * Language codes read through helper, passed to the language builder both at start-up and
	 * again after app info is refreshed.
	 */
	String available_languages_code[];
	String token;
	String app_version;
	/**
	 * Set from the app-info response and forwarded as an extra to LoginActivity or
	 * WelcomeScreenActivity; it stays null until getAppInfoAsyncTask succeeds.
	 */
	String have_sms;
	String lang_pack_url;
	String protocol;
	AlertDialog.Builder builder;
	checkPermissionAsyncTask check_permission_task;
	/**
	 * Permissions found not granted by the last checkPermissionAsyncTask run; rebuilt from empty
	 * on every run.
	 */
	List<String> permission_list;
	/**
	 * Stored user record from helper, or null when nobody is logged in; index 0 is sent as
	 * member_id and index 1 is shown as the member's name.
	 */
	String[] userdata;
	/**
	 * Set to false before the first permission check and to true only when no permission is
	 * missing, which is what lets onPostExecute start the session request.
	 */
	Boolean all_required_permission_allowed;
	/**
	 * Number of granted entries in the latest permission result, compared against the result
	 * length to decide whether everything was allowed.
	 */
	int ctr_allowed_permission;
	getSessionAsyncTask get_session_task;
	getAppInfoAsyncTask get_app_info_task;
	registerTokenAsyncTask register_token_task;
	getMemberProfileAsyncTask get_member_profile_task;
	FormBody.Builder form_builder;
	/**
	 * Polls every second for the Firebase token until one is available; removed in onDestroy so it
	 * stops once the activity is gone.
	 */
	Handler check_token_handler;
	Runnable check_token_runnable;
	LanguageBuilder languagebuilder;
	FontHelper fontHelper;
	String font_url;
	/**
	 * Target screen name from the launching intent's extras; present when the app is opened from a
	 * push notification.
	 */
	String page;
	SharedPreferences shared_preferences;
	Bundle extras;
	/**
	 * Hard-coded version number compared with the server's minimum version in
	 * registerTokenAsyncTask.
	 */
	int local_app_version;
	/**
	 * Becomes true only when the minimum-version check fails; after that every onResume shows the
	 * update dialog again.
	 */
	boolean is_force_update = false;


	/**
	 * Sets up views, local storage, language and security key, saves notification routing data,
	 * then starts the token poll that drives the rest of the sequence.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		status_textview = (TextView)findViewById(R.id.status_textview);
		member_name = (TextView)findViewById(R.id.member_name);
		welcome_layout = (LinearLayout)findViewById(R.id.welcome_layout);
		logo_imageview = (ImageView)findViewById(R.id.logo_imageview);
		db_helper = new DataBaseHelper(getApplicationContext());
		
		// May still be null on a fresh install; check_token_runnable keeps asking until a token
		// arrives.
		token = FirebaseInstanceId.getInstance().getToken();

		// Defaults to true and is flipped to false below when the intent carries a page, so a
		// plain launch and a notification launch can be told apart later.
		Hawk.put("notifToHome", true);

		extras=getIntent().getExtras();

		// extras can be null on a normal launcher start; only a non-null page triggers writing to
		// the page_push_notif preferences.
		if(extras!=null) {
			page = extras.getString("page");

			// Each matching page saves the keys its target screen needs; the checks are separate
			// ifs, but the page names all differ, so one page matches at most one block, and a
			// page not listed stores only the page name.
			if(page!=null) {
				Hawk.put("notifToHome", false);
				// Private preferences file shared with whichever screen later reads the stored
				// routing keys.
				shared_preferences = getSharedPreferences("page_push_notif", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shared_preferences.edit();

				editor.putString("page", extras.getString("page"));

				// equalsIgnoreCase is used throughout, so "orderdetail" and "OrderDetail" route
				// the same way.
				if (page.equalsIgnoreCase("GeneralWebView"))
				{
					editor.putString("url", extras.getString("url"));
				}
				if (page.equalsIgnoreCase("OrderDetail"))
				{
					editor.putString("transaction_code", extras.getString("transaction_code"));
				}
				if (page.equalsIgnoreCase("MerchantDetail"))
				{
					editor.putString("merchant_id", extras.getString("merchant_id"));
				}
				if (page.equalsIgnoreCase("TransactionManual"))
				{
					editor.putString("merchant_branch_id", extras.getString("merchant_branch_id"));
					editor.putString("merchant_id", extras.getString("merchant_id"));
					editor.putString("transaction_id", extras.getString("transaction_id"));
					editor.putString("transaction_status", extras.getString("transaction_status"));
					editor.putString("transaction_code", extras.getString("transaction_code"));
					editor.putString("nominal", extras.getString("nominal"));
					editor.putString("merchant_name", extras.getString("merchant_name"));
				}
				if (page.equalsIgnoreCase("DealDetail"))
				{
					editor.putString("deal_id", extras.getString("deal_id"));
				}
				if (page.equalsIgnoreCase("Topup"))
				{
					editor.putString("topup_id", extras.getString("topup_id"));
				}
				if (page.equalsIgnoreCase("Withdraw"))
				{
					// Stored under withdraw_id although it is read from the member_withdraw_code
					// extra.
					editor.putString("withdraw_id", extras.getString("member_withdraw_code"));
				}
				if (page.equalsIgnoreCase("TransactionGift"))
				{
					editor.putString("transaction_code", extras.getString("transaction_code"));
				}
				if (page.equalsIgnoreCase("TransactionDeal"))
				{
					editor.putString("deal_id", extras.getString("deal_id"));

				}
				if (page.equalsIgnoreCase("TransactionCounter"))
				{
					editor.putString("transaction_code", extras.getString("transaction_code"));
				}
				if (page.equalsIgnoreCase("MyDealNotUsed"))
				{
					editor.putString("transaction_code", extras.getString("transaction_code"));
				}
				if (page.equalsIgnoreCase("MyDealUsed"))
				{
					editor.putString("transaction_code", extras.getString("transaction_code"));
				}
				if (page.equalsIgnoreCase("MyDealExpired"))
				{
					editor.putString("transaction_code", extras.getString("transaction_code"));
				}
				if (page.equalsIgnoreCase("RewardDetail"))
				{
					editor.putString("merchant_id", extras.getString("merchant_id"));
					editor.putString("reward_id", extras.getString("reward_id"));
				}
				if (page.equalsIgnoreCase("LoyaltyPointDetail"))
				{
					// Some pages store a fixed marker value instead of data from the extras, so
					// the reader only checks that the key exists.
					editor.putString("notification", "notification");
				}
				if (page.equalsIgnoreCase("BalanceManualMember"))
				{
					editor.putString("ref_id", extras.getString("ref_id"));
				}
				if (page.equalsIgnoreCase("MemberTransfer"))
				{
					// MemberTransfer, MemberTransferDest and MerchantTransferMember all write the
					// same marker key.
					editor.putString("notification_transfer", "notification_transfer");
				}
				if (page.equalsIgnoreCase("MemberTransferDest"))
				{
					editor.putString("notification_transfer", "notification_transfer");
				}
				if (page.equalsIgnoreCase("MerchantTransferMember"))
				{
					editor.putString("notification_transfer", "notification_transfer");
				}
				if (page.equalsIgnoreCase("MemberTransactionRedeemGift"))
				{
					// Stored under transaction_code although it is read from the
					// transactionGift_code extra.
					editor.putString("transaction_code", extras.getString("transactionGift_code"));
				}
				// For News, action_id is filled only when action_type is deal (from deal_id) or
				// merchant (from vendor_id); content and title are always written, possibly as
				// null.
				if (page.equalsIgnoreCase("News"))
				{
					if(extras.getString("action_type")!= null)
					{
						editor.putString("action_type", extras.getString("action_type"));

						// getString is called again here, so action_type is read three times; it
						// is already known not to be null at this point.
						if(extras.getString("action_type").equalsIgnoreCase("deal"))
						{
							editor.putString("action_id", extras.getString("deal_id"));
						}
						if(extras.getString("action_type").equalsIgnoreCase("merchant"))
						{
							editor.putString("action_id", extras.getString("vendor_id"));
						}
					}

					editor.putString("content", extras.getString("message"));
					editor.putString("title", extras.getString("title"));
				}
				if (page.equalsIgnoreCase("GiftDetail"))
				{
					editor.putString("gift_id", extras.getString("gift_id"));
				}

				// commit writes synchronously, so the values are on disk before the activity goes
				// on to start later screens.
				editor.commit();
			}
		}


		// An IOException here is only printed and start-up carries on with whatever database is
		// present.
		try {
			db_helper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}

		helper = new Helper(getApplicationContext());
		userdata = helper.getUserData();
		session_id = helper.getSessionId();

		// current_lang and currency_label keep their null default when helper has no value.
		if(helper.getLanguage()!=null) {
			current_lang = helper.getLanguage();
		}
		if(helper.getCurrency()!=null) {
			currency_label = helper.getCurrency();
		}

		// ConfigApp.secure_connection picks the scheme used for the language pack URL; the network
		// tasks make the same choice for the API URL.
		if(ConfigApp.secure_connection)
			protocol = "https://";
		else
			protocol = "http://";

		if(ConfigApp.production_environment)
			lang_pack_url = protocol+ConfigApp.api_domain+"/lang/pack";
		else
			lang_pack_url = protocol+ConfigApp.api_domain+"/lang/pack";

		// languages
		languagebuilder = new LanguageBuilder(this);

		// Languages are initialised here only when a stored list exists; on a first run this waits
		// until getAppInfoAsyncTask fills the available_languages table.
		if(helper.getAvailableLanguageCode()!=null) {
			available_languages_code = helper.getAvailableLanguageCode();
			languagebuilder.setAvailableLanguage(available_languages_code);
			languagebuilder.setDownloadURL(lang_pack_url);
			Language.init(languagebuilder).build();
			Language.setMainLanguage(helper.getLanguage());
		}

		fontHelper = new FontHelper(this);

		// userdata[1] equal to "" leaves the welcome layout hidden; a logged-out user instead gets
		// the logo centered in its parent.
		if(userdata != null){
			if(!userdata[1].equalsIgnoreCase(""))
			{
				welcome_layout.setVisibility(View.VISIBLE);
				member_name.setText(userdata[1]);
			}
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			logo_imageview.setLayoutParams(params);

		}

		// A key is generated only when none is stored yet, so later launches keep the same key.
		if(helper.getSecurityKey() == null){
			try {
				security_key = AesCbcWithIntegrity.generateKey();
				db_helper.openDataBase();
				db = db_helper.getWritableDatabase();
				ContentValues security_kode_content_values = new ContentValues();
				// The key is stored in string form in row id 1 of security_code; a
				// GeneralSecurityException from key generation skips the database write entirely.
				security_kode_content_values.put("key", security_key.toString());
				db.update("security_code",security_kode_content_values , "id='1'",null);
				db_helper.close();
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}

		// splash_runnable is created here but only posted once device registration passes the
		// version check.
		splash_handler = new Handler();
		splash_runnable = new Runnable()
		{
			@Override
			public void run() {
				// Logged-out users go to LoginActivity if the welcome screen was skipped before,
				// otherwise to WelcomeScreenActivity; either way have_sms is passed on and the
				// splash finishes.
				if(userdata == null){

					if(helper.isWelcomeSkipped()){

						Intent intent = new Intent(getBaseContext(), LoginActivity.class);
						intent.putExtra("have_sms", have_sms);
						startActivity(intent);
						finish();

					} else {


						Intent intent = new Intent(getBaseContext(), WelcomeScreenActivity.class);
						intent.putExtra("have_sms", have_sms);
						startActivity(intent);
						finish();
					}

				} else {

					// Logged-in users get their profile refreshed first; getMemberProfileAsyncTask
					// then picks the next screen.
					Hawk.delete("show_popup");
					get_member_profile_task = new getMemberProfileAsyncTask();
					get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			}
		};

		status_textview.setText(Language.getLanguage(getString(R.string.memeriksa_tatus_token_aplikasi)));

		// Re-posts itself every 1000 ms while token is null and pushes each newly fetched token to
		// Freshchat; once a token exists it stops polling and starts the permission check with
		// fresh counters.
		check_token_runnable = new Runnable() {
			@Override
			public void run() {
				if(token == null){
					status_textview.setText(Language.getLanguage(getString(R.string.menunggu_status_token_aplikasi)));
					token = FirebaseInstanceId.getInstance().getToken();
					Freshchat.getInstance(SplashActivity.this).setPushRegistrationToken(token);
					// Scheduling the next attempt instead of looping keeps the main thread free
					// while the token is pending.
					check_token_handler.postDelayed(check_token_runnable, 1000);
				} else {
					status_textview.setText(Language.getLanguage(getString(R.string.memeriksa_hak_akses_aplikasi)));

					// Clears any pending copy so the permission check is started only once.
					check_token_handler.removeCallbacks(check_token_runnable);

					ctr_allowed_permission = 0;
					all_required_permission_allowed = false;
					check_permission_task = new checkPermissionAsyncTask();
					check_permission_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		};
		// The handler is created after the runnable that refers to it, but before the first post,
		// so the field is set by the time the runnable runs.
		check_token_handler = new Handler();
		check_token_handler.postDelayed(check_token_runnable, 1000);

	}

	/**
	 * Calling updateApk on every resume means a required update keeps blocking the app when the
	 * user comes back from the store.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateApk();
	}

	/**
	 * Stops the token poll so it does not run after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		check_token_handler.removeCallbacks(check_token_runnable);
		super.onDestroy();
	}

	/**
	 * Used by the session step: retry reruns getSessionAsyncTask with the serial execute(), cancel
	 * finishes the activity.
	 */
	private void showSessionRetryDialog(String message) {
		builder = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						status_textview.setText(Language.getLanguage(getString(R.string.mencoba_kembali_mendapatkan_sesi_perangkat)));
						get_session_task = new getSessionAsyncTask();
						get_session_task.execute();
					}
				})
				.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		// Showing a dialog on a finishing activity would fail, so the dialog is skipped in that
		// case.
		if(!this.isFinishing())
			builder.show();
	}

	/**
	 * Does nothing until is_force_update is set; then shows a non-cancelable dialog whose only
	 * button opens the store page for this package.
	 */
	void updateApk() {
		if(is_force_update) {
			builder= new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(Language.getLanguage(getString(R.string.versi_baru_telah_tersedia_silakan_perbarui_ke_versi))+" "+helper.getAppVersion())
					.setCancelable(false)
					.setPositiveButton(Language.getLanguage(getString(R.string.Perbarui)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The activity is not finished here, so returning from the store
							// triggers onResume and shows the dialog again.
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" +getPackageName()));
							startActivity(intent);
						}
					});
			if(!this.isFinishing())
				builder.show();
		}
	}

	/**
	 * Called with the outcome of the request made from checkPermissionAsyncTask; it either
	 * restarts that check or asks the user to try again or quit.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// ctr_allowed_permission is a field and is reset here, so only grants from this
		// permission prompt are counted.
		ctr_allowed_permission = 0;
		// Example: seven permissions requested and five granted gives a count of 5, which differs
		// from the result length of 7 and leads to the retry dialog.
		for (int i = 0; i < grantResults.length; i++) {
			if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				ctr_allowed_permission++;
			}
		}

		// An empty result, which the platform gives when the request is interrupted, is treated as
		// a refusal and offers a retry.
		if (grantResults.length == 0) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Language.getLanguage(getString(R.string.maaf))+", "+getResources().getString(R.string.app_name)+" "+Language.getLanguage(getString(R.string.membutuhkan_hak_akses_untuk_berjalan_normal)+"."))
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setPositiveButton(Language.getLanguage(getString(R.string.ok)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									check_permission_task = new checkPermissionAsyncTask();
									check_permission_task.execute();
								}
							})
					.setNegativeButton(Language.getLanguage(getString(R.string.batal)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.maaf))+", "+getResources().getString(R.string.app_name)+" "+Language.getLanguage(getString(R.string.tidak_dapat_berjalan_mohon_ijinkan))+".", Toast.LENGTH_LONG).show();
									finish();
								}
							});
			if(!this.isFinishing())
				builder.show();
		} else if(ctr_allowed_permission == grantResults.length) { // user allows all required permissions
			// Rerunning the check instead of going straight on re-confirms every permission and
			// sets all_required_permission_allowed before the session step.
			check_permission_task = new checkPermissionAsyncTask();
			check_permission_task.execute();
		} else {
			// Partial grant: OK reruns the check, which asks again only for permissions still
			// missing; cancel shows a toast and finishes.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Language.getLanguage(getString(R.string.maaf))+", "+getResources().getString(R.string.app_name)+" "+Language.getLanguage(getString(R.string.membutuhkan_hak_akses_untuk_berjalan_normal)))
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setPositiveButton(Language.getLanguage(getString(R.string.ok)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									check_permission_task = new checkPermissionAsyncTask();
									check_permission_task.execute();
								}
							})
					.setNegativeButton(Language.getLanguage(getString(R.string.batal)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.maaf))+", "+getResources().getString(R.string.app_name)+" "+Language.getLanguage(getString(R.string.tidak_dapat_berjalan_mohon_ijinkan))+".", Toast.LENGTH_LONG).show();
									finish();
								}
							});
			if(!this.isFinishing())
				builder.show();
		}
	}

	/**
	 * Collects every required permission not yet granted and requests them together with request
	 * code 1; only when none is missing does it continue to the session request.
	 */
	class checkPermissionAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			// A new list each run, so a permission granted since the last run is not requested
			// again.
			permission_list = new ArrayList<>();
			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permission_list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}

			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permission_list.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permission_list.add(Manifest.permission.CAMERA);
			}

			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permission_list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				permission_list.add(Manifest.permission.READ_PHONE_STATE);
			}

			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				permission_list.add(Manifest.permission.READ_CONTACTS);
			}

			// The list is copied into an array because requestPermissions takes a String array.
			if (permission_list.size() > 0) {
				String[] permission_array = new String[permission_list.size()];
				for (int i = 0; i < permission_list.size(); i++) {
					permission_array[i] = permission_list.get(i);
				}
				// The answer arrives in onRequestPermissionsResult, which restarts this task;
				// onPostExecute does nothing in this case because the flag is still false.
				ActivityCompat.requestPermissions(SplashActivity.this, permission_array, 1);

			} else {
				// all permission required is allowed
				all_required_permission_allowed = true;
			}

			// The return value is not read; onPostExecute decides from
			// all_required_permission_allowed alone.
			return "Executed";
		}

		@Override
		protected void onPostExecute(String s) {

			// Reached with true only when no permission was missing; the session request then
			// starts on the thread pool.
			if(all_required_permission_allowed) {
				status_textview.setText(Language.getLanguage(getString(R.string.hak_akses_aplikasi_telah_diijinkan_mendapatkan_sesi)));
				get_session_task = new getSessionAsyncTask();
				get_session_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Posts auth_id, the app version name and any previous session id to the Login action and
	 * stores the returned session id in the device table before starting the app-info request.
	 */
	class getSessionAsyncTask extends AsyncTask<String, Void, String> {

		Response response;
		String url_api_server;
		String auth_id;
		String action;
		String response_string;
		JSONObject response_json;
		/**
		 * Stays 0 when the request throws an IOException, which sends onPostExecute to the
		 * connection-error message.
		 */
		int response_code;
		String error_message;
		CertificatePinner.Builder certificate_pinner_builder;
		String pinner[];
		CertificatePinner  certificate_pinner;
		OkHttpClient client;


		@Override
		protected String doInBackground(String... strings) {
			url_api_server = "";
			auth_id = "";
			action = "Login";
			if (ConfigApp.secure_connection) url_api_server = "https://";
			else url_api_server = "http://";

			// Both branches give a client with default settings; the builder is only used on the
			// secure path.
			if (ConfigApp.secure_connection) {

				OkHttpClient.Builder builder = new OkHttpClient.Builder();

				client = builder.build();
            } else {
                client = new OkHttpClient();
            }

			// production_environment picks both the server base URL and the auth_id sent with the
			// request.
			if (ConfigApp.production_environment) {
				url_api_server = url_api_server + ConfigApp.url_api_server_production;
				auth_id = ConfigApp.auth_id_production;
			} else {
				url_api_server = url_api_server + ConfigApp.url_api_server_development;
				auth_id = ConfigApp.auth_id_development;
			}
			url_api_server = url_api_server + action;

            /* Get app version name */
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			String StringVcode = packageInfo.versionName;

			form_builder = new FormBody.Builder();
			form_builder.add("auth_id", auth_id);
			form_builder.add("v", StringVcode);

			/* Send old session id if available */
			if(helper.getSessionId()!=null && !helper.getSessionId().equalsIgnoreCase("")) {
				// The old session id is sent only when helper returns a non-empty value, so a
				// first launch posts only auth_id and the version.
				form_builder.add("old_session_id", helper.getSessionId());
			}

			FormBody form_body = form_builder.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(form_body)
					.build();
			// Runs synchronously on the background thread; response_code and response_string are
			// read on the main thread in onPostExecute.
			try {
				response = client.newCall(request).execute();

				response_code = response.code();
				response_string = response.body().string();

                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);

			} catch (IOException e) {
				e.printStackTrace();
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String s) {
			// Anything other than HTTP 200 goes to the error message built below; err_code "0"
			// inside a 200 body means success.
			if (response_code == 200) {
				try {
					response_json = new JSONObject(response_string);

					if (response_json.getString("err_code").equals("0")) {
						JSONObject data_obj = response_json.getJSONObject("data");
						db_helper.openDataBase();
						db = db_helper.getWritableDatabase();
						ContentValues device_content_values = new ContentValues();
						device_content_values.put("session_id", data_obj.getString("session_id"));
						db.update("device", device_content_values, "id='1'", null);
						db_helper.close();

						// session_id is refreshed from helper right after the device row is
						// updated; the later tasks post this field.
						session_id = helper.getSessionId();
						status_textview.setText(Language.getLanguage(getString(R.string.mendapatkan_informasi_aplikasi_dari_server)));
						get_app_info_task = new getAppInfoAsyncTask();
						get_app_info_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// A server-side error is shown both as a toast and in the retry dialog.
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
						showSessionRetryDialog(response_json.getString("err_message"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					showSessionRetryDialog(Language.getLanguage(getString(R.string.Error_hubungi_administrator_kesalahan_di_server_silakan_mengulangi_kembali)));
				}
			} else {
				// Message chosen by status: 500 and 404 get their own texts, anything else,
				// including 0 after a network failure, gets the connection text; e.g. a failed
				// connection shows that text with " : 0" as the code.
				error_message = "";
				if (response_code == 500)
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else if (response_code == 404)
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";

				// Every failure of this step, HTTP or JSON, ends in the same retry-or-quit dialog.
				showSessionRetryDialog(error_message);

			}
		}

	}

	/**
	 * Posts the session id to GetAppInfo and spreads the response over local storage: feature
	 * settings into the app_info table, other settings into the Hawk map app_info, the language
	 * list into available_languages; then it reinitialises languages, downloads the font and
	 * starts device registration.
	 */
	class getAppInfoAsyncTask extends AsyncTask<String, Void, String> {

		Response response;
		String url_api_server;
		String auth_id;
		String action;
		String response_string;
		JSONObject response_json;
		int response_code;
		String error_message;
		CertificatePinner.Builder certificate_pinner_builder;
		String pinner[];
		CertificatePinner  certificate_pinner;
		OkHttpClient client;
		FormBody.Builder form_builder;
		JSONObject dataFreshChat;


		@Override
		protected String doInBackground(String... strings) {
			url_api_server = "";
			auth_id = "";
			action = "GetAppInfo";
			if (ConfigApp.secure_connection) url_api_server = "https://";
			else url_api_server = "http://";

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

			} catch (IOException e) {
				e.printStackTrace();
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String s) {
			if (response_code == 200) {
				try {
					// A 200 with a null body falls to the else branch below, which, with
					// response_code 200, shows the connection message with code 200.
					if(!(response_string == null)) {

						response_json = new JSONObject(response_string);

						if (response_json.getString("err_code").equals("0")) {
							JSONObject data_obj = response_json.getJSONObject("data");

							JSONArray available_language = data_obj.getJSONArray("available_language");

							// Stored when the key is present and not JSON null; otherwise the
							// fallback 60000 is written so readers always find a value.
							if(data_obj.has("timer_manual_transaction") && !data_obj.isNull("timer_manual_transaction"))
							{
								Hawk.put("timer_manual_transaction", data_obj.getInt("timer_manual_transaction"));
							}
							else
							{
								Hawk.put("timer_manual_transaction", 60000);
							}

							// optString returns "" when have_sms is missing, so the field is never
							// null after this line.
							have_sms = data_obj.optString("have_sms");

							// The database stays open until the language rows are written below;
							// the JSONException handler closes it if parsing fails partway.
							db_helper.openDataBase();
							db = db_helper.getWritableDatabase();
							ContentValues app_info_content_values = new ContentValues();
							app_info_content_values.put("merchant_id", data_obj.optString("merchant_id",""));
							app_info_content_values.put("have_kyc", data_obj.optString("have_kyc",""));
							app_info_content_values.put("org_type", data_obj.optString("org_type",""));
							app_info_content_values.put("have_member_withdraw", data_obj.optString("have_member_withdraw",""));
							app_info_content_values.put("have_member_balance_transfer", data_obj.optString("have_member_balance_transfer",""));
							app_info_content_values.put("have_merchant_pay_qr", data_obj.optString("have_merchant_pay_qr",""));
							app_info_content_values.put("have_registration_approval", data_obj.optString("have_registration_approval",""));
							app_info_content_values.put("min_topup", data_obj.optInt("min_topup", 0));
							app_info_content_values.put("min_withdraw", data_obj.optInt("min_withdraw", 0));
							app_info_content_values.put("have_referral_code", data_obj.optString("have_referral_code",""));
							app_info_content_values.put("have_referral_percent", data_obj.optString("have_referral_percent",""));
							app_info_content_values.put("have_point", data_obj.optString("have_point",""));
							app_info_content_values.put("have_online_payment", data_obj.optString("have_online_payment",""));
							app_info_content_values.put("have_membership_group", data_obj.optString("have_membership_group",""));
							app_info_content_values.put("currency_label", data_obj.optString("currency_label",""));
							app_info_content_values.put("request_publish", data_obj.optString("request_publish",""));
							app_info_content_values.put("font_url", data_obj.optString("font_url",""));

							// Settings not kept in the app_info table are gathered here and saved
							// in one Hawk entry; missing keys become "".
							HashMap hashMapApp = new HashMap<>();

							hashMapApp.put("request_publish", data_obj.optString("request_publish",""));
							hashMapApp.put("currency_label", data_obj.optString("currency_label",""));
							hashMapApp.put("is_mango", data_obj.optString("is_mango",""));
							hashMapApp.put("country_code", data_obj.optString("country_code",""));
							hashMapApp.put("country_id", ""+data_obj.optString("country_id",""));
							hashMapApp.put("have_geocoding_api_key", data_obj.optString("have_geocoding_api_key",""));
							hashMapApp.put("membership_group_label", ""+data_obj.optString("membership_group_label",""));
							hashMapApp.put("facebook_login", ""+data_obj.optString("facebook_login",""));
							hashMapApp.put("app_minimum_version", data_obj.optString("app_minimum_version",""));
							hashMapApp.put("google_app_id", data_obj.optString("google_app_id",""));
							hashMapApp.put("google_login_android", data_obj.optString("google_login_android",""));
							hashMapApp.put("have_sms", data_obj.optString("have_sms",""));
							hashMapApp.put("app_version", data_obj.optString("app_version",""));


							// live_chat is turned back into text and re-parsed to learn whether it
							// is an object or an array before reading it.
							String json = data_obj.get("live_chat").toString();
							Object jsonTokener = new JSONTokener(json).nextValue();

							// An object supplies typeChat plus id and key from its data member; an
							// array yields three empty strings; any other JSON type leaves the
							// three keys out of the map.
							if (jsonTokener instanceof JSONObject){
								JSONObject liveChat = data_obj.getJSONObject("live_chat");
								dataFreshChat = liveChat.getJSONObject("data");

								hashMapApp.put("typeChat", liveChat.optString("type",""));
								hashMapApp.put("idAPIChat", dataFreshChat.optString("id",""));
								hashMapApp.put("keyAPIChat", dataFreshChat.optString("key",""));

							}
							else if (jsonTokener instanceof JSONArray){

								hashMapApp.put("typeChat", "");
								hashMapApp.put("idAPIChat", "");
								hashMapApp.put("keyAPIChat", "");

							}

							// Written before the app_info table update, so Hawk already holds
							// these settings if a later step throws.
							Hawk.put("app_info", hashMapApp);

							// The server's default language is saved only when the user has no
							// language yet, so a chosen language is never overwritten.
							if(helper.getLanguage() == null)
							{
								HashMap hashMap = new HashMap<>();
								hashMap.put("language", data_obj.optString("language",""));
								Hawk.put("language", hashMap);
							}

							// Only row id 1 is updated, so the table must already contain that
							// row.
							db.update("app_info", app_info_content_values, "id='1'", null);

							// The old list is deleted first so languages dropped by the server
							// disappear; new rows get ids 0 to n-1 in response order.
							db.delete("available_languages", null, null);
							for (int i = 0; i < available_language.length(); i++) {
								ContentValues available_language_content_values = new ContentValues();
								available_language_content_values.put("id", i);
								available_language_content_values.put("language", available_language.getJSONObject(i).getString("language"));
								available_language_content_values.put("country", available_language.getJSONObject(i).getString("country"));
								db.insert("available_languages", null, available_language_content_values);
							}

							db_helper.close();

							// Read back through helper after the insert so the language builder
							// sees the list just saved.
							available_languages_code = helper.getAvailableLanguageCode();
							languagebuilder.setAvailableLanguage(available_languages_code);
							languagebuilder.setDownloadURL(lang_pack_url);

							font_url = data_obj.getString("font_url");

							Language.init(languagebuilder).build();

							// Cached language text is reset only when a previous update stamp
							// exists and differs from the server's; a first run with no stamp
							// keeps what is there.
							if(helper.getLanguageLastUpdate() != null && !helper.getLanguageLastUpdate().equalsIgnoreCase(data_obj.optString("language_lastupdate",""))){
								Language.resetAllLanguage();
							}

							// The timeout and main language are set after init so they apply to
							// the library just built.
							Language.setTimeOutWaitingDownload(1000);
							Language.setMainLanguage(helper.getLanguage());

							// The new update stamp and font URL are saved after the reset check
							// above, so that check compares against the previous values.
							fontHelper.Download(font_url);
							Hawk.put("language_lastupdate", data_obj.optString("language_lastupdate",""));
							Hawk.put("font_url",data_obj.optString("font_url",""));

							// Device registration runs next; the status text changes after the
							// task is started, since execution happens on another thread.
							register_token_task = new registerTokenAsyncTask();
							register_token_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							status_textview.setText(Language.getLanguage(getString(R.string.mendaftarkan_perangkat)));
						} else {
							// A non-zero err_code shows only a toast; no retry dialog appears and
							// no further task is started.
							Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
						}
					} else {

						// Same status-based message as the outer else; retry reruns this task on
						// the thread pool.
						error_message = "";
						if (response_code == 500)
							error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
						else if (response_code == 404)
							error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
						else
							error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";


						builder = new AlertDialog.Builder(SplashActivity.this)
								.setTitle(R.string.app_name)
								.setMessage(error_message)
								.setCancelable(false)
								.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										get_app_info_task = new getAppInfoAsyncTask();
										get_app_info_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								})
								.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						if(!SplashActivity.this.isFinishing())
							builder.show();
					}
				} catch (JSONException e) {
					// Closing here matters because parsing may fail after the database was opened
					// above.
					db_helper.close();
					Countly.sharedInstance().logException(e);
					error_message = Language.getLanguage(getString(R.string.Error_hubungi_administrator_kesalahan_di_server_silakan_mengulangi_kembali));
					builder = new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(error_message)
							.setCancelable(false)
							.setPositiveButton(Language.getLanguage(getString(R.string.ok)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
					if(!SplashActivity.this.isFinishing())
						builder.show();

				} catch(Exception e){
					// Any other exception, for example from the language or font calls, is logged
					// to Countly and ends with an OK dialog that finishes the activity.
					e.printStackTrace();
					Countly.sharedInstance().logException(e);
					error_message = Language.getLanguage(getString(R.string.Error_hubungi_administrator_kesalahan_di_server_silakan_mengulangi_kembali));
					builder = new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(error_message)
							.setCancelable(false)
							.setPositiveButton(Language.getLanguage(getString(R.string.ok)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
					if(!SplashActivity.this.isFinishing())
						builder.show();
				}
			} else {
				// Non-200 status: status-based message with a retry that restarts only this step,
				// keeping the current session id.
				error_message = "";
				if (response_code == 500)
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else if (response_code == 404)
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";


				builder = new AlertDialog.Builder(SplashActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								get_app_info_task = new getAppInfoAsyncTask();
								get_app_info_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						})
						.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				if(!SplashActivity.this.isFinishing())
					builder.show();

			}
		}

	}

	/**
	 * Registers this device under the current session with the Firebase token and device details,
	 * stores the returned cloud messaging id, then checks the minimum version before letting the
	 * splash continue.
	 */
	class registerTokenAsyncTask extends AsyncTask<String, Void, String> {


		Response response;
		String url_api_server;
		String auth_id;
		String action;
		String response_string;
		JSONObject response_json;
		int response_code;
		String error_message;
		CertificatePinner.Builder certificate_pinner_builder;
		String pinner[];
		CertificatePinner  certificate_pinner;
		OkHttpClient client;
		TelephonyManager telephony_manager;
		FormBody.Builder form_builder;

		String brand;
		String vos;
		String model;
		String uid;

		@Override
		protected String doInBackground(String... strings) {
			url_api_server = "";
			auth_id = "";
			action = "Devices";
			if (ConfigApp.secure_connection) url_api_server = "https://";
			else url_api_server = "http://";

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

			// Brand, model and OS release come from android.os.Build; the model is URL-encoded
			// with UTF-8 and stays unencoded if that encoding is unsupported.
			brand = android.os.Build.BRAND;
			model = Build.MODEL;
			try {
				model = URLEncoder.encode(model, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			vos = Build.VERSION.RELEASE;
			telephony_manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// With READ_PHONE_STATE granted, the serial is a random UUID joined to the current
			// Unix time in seconds, e.g. "<uuid>-1700000000"; without it the serial is "-". The
			// TelephonyManager is fetched but not read.
			if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				Long tsLong = System.currentTimeMillis()/1000;
				String ts = tsLong.toString();
				uid = UUID.randomUUID().toString()+"-"+ts;
			} else {
				uid = "-";
			}

			// token is non-null here because this task runs only after check_token_runnable saw a
			// token.
			form_builder = new FormBody.Builder();
			form_builder.add("session_id", session_id);
			form_builder.add("manufacturer", brand);
			form_builder.add("model", model);
			form_builder.add("platform", "android");
			form_builder.add("serial", uid);
			form_builder.add("version", vos);
			form_builder.add("registration_id", token);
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

			} catch (IOException e) {
				e.printStackTrace();
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String s) {
			// Non-200 responses give the retry dialog at the end; JSON and other errors give an OK
			// dialog that finishes.
			if (response_code == 200) {
				try {
					response_json = new JSONObject(response_string);

					if (response_json.getString("err_code").equals("0")) {
						JSONObject data_obj = response_json.getJSONObject("data");
						// The returned cloud_messaging_id is saved in device row id 1 before the
						// version check.
						db_helper.openDataBase();
						db = db_helper.getWritableDatabase();
						ContentValues member_content_values = new ContentValues();
						member_content_values.put("cloud_messaging_id", data_obj.getString("cloud_messaging_id"));
						db.update("device", member_content_values, "id='1'", null);
						db_helper.close();

						// version code compared against the server's minimum version
						local_app_version = 10007;

						// An empty minimum version becomes "0", so the check always passes; the
						// else branch reads the same value again.
						app_version = helper.getAppMinimumVersion();

						if(app_version.equalsIgnoreCase(""))
						{
							app_version = "0";
						}
						else
						{
							app_version = helper.getAppMinimumVersion();
						}

						// Example: minimum "10008" gives 10007 < 10008, so the update dialog is
						// shown and the splash stops here; "10007" or lower posts splash_runnable.
						// A non-numeric value throws NumberFormatException and ends in the generic
						// error dialog.
						if(local_app_version < Integer.parseInt(app_version))
						{
							is_force_update = true;
							updateApk();
						}
						else
						{
							// The 2000 ms delay leaves the status text below visible before
							// navigation.
							splash_handler.postDelayed(splash_runnable, 2000);
							if (userdata != null)
								status_textview.setText(Language.getLanguage(getString(R.string.melanjutkan_ke_halaman_utama)));
							else
								status_textview.setText(Language.getLanguage(getString(R.string.melanjutkan_ke_halaman_login)));
						}

					}else if(response_json.getString("err_code").equals("9998")) {//expired session
						// Restarting from getSessionAsyncTask runs app info and device
						// registration again with the new session.
						get_session_task = new getSessionAsyncTask();
						get_session_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else {

						// Other error codes show only a toast; the splash then stays on screen
						// with no dialog.
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					// A malformed body or a missing key such as cloud_messaging_id ends with an OK
					// dialog that finishes the activity.
					e.printStackTrace();
					Countly.sharedInstance().logException(e);
					error_message = Language.getLanguage(getString(R.string.Error_hubungi_administrator_kesalahan_di_server_silakan_mengulangi_kembali));
					builder = new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(error_message)
							.setCancelable(false)
							.setPositiveButton(Language.getLanguage(getString(R.string.ok)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
					if(!SplashActivity.this.isFinishing())
						builder.show();

				} catch (Exception e) {
					// Catches failures such as parseInt on a non-numeric minimum version; unlike
					// the JSON handler, nothing is printed, only logged to Countly.
					Countly.sharedInstance().logException(e);
					error_message = Language.getLanguage(getString(R.string.Error_hubungi_administrator_kesalahan_di_server_silakan_mengulangi_kembali));
					builder = new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(error_message)
							.setCancelable(false)
							.setPositiveButton(Language.getLanguage(getString(R.string.ok)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
					if(!SplashActivity.this.isFinishing())
						builder.show();
				}
			} else {
				// HTTP failure: retry runs a new registerTokenAsyncTask because an AsyncTask
				// instance can run only once.
				error_message = "";
				if (response_code == 500)
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else if (response_code == 404)
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";


				builder = new AlertDialog.Builder(SplashActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Every retry in this file builds a new task instance for the same
								// reason.
								register_token_task = new registerTokenAsyncTask();
								register_token_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						})
						.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				if(!SplashActivity.this.isFinishing())
					builder.show();

			}
		}
	}

	/**
	 * Refreshes the logged-in member's profile into member row id 1 and chooses the next screen
	 * from the login type, confirmation status and verification flags.
	 */
	class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {

		Response response;
		String url_api_server;
		String auth_id;
		String action;
		String response_string;
		JSONObject response_json;
		int response_code;
		String error_message;
		CertificatePinner.Builder certificate_pinner_builder;
		String pinner[];
		CertificatePinner  certificate_pinner;
		OkHttpClient client;
		FormBody.Builder form_builder;


		@Override
		protected String doInBackground(String... strings) {
			url_api_server = "";
			auth_id = "";
			action = "MemberGetProfile";
			if (ConfigApp.secure_connection) url_api_server = "https://";
			else url_api_server = "http://";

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

			// Runs only from splash_runnable's logged-in branch, so userdata is non-null and index
			// 0 is the member id.
			form_builder.add("member_id", userdata[0]);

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

			} catch (IOException e) {
				e.printStackTrace();
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String s) {
			// Only JSONException is caught below; on it the stack trace is printed and the splash
			// stays on screen.
			if (response_code == 200) {
				try {
					response_json = new JSONObject(response_string);

					// The profile is saved before routing because the helper verification checks
					// below run after this update.
					if (response_json.getString("err_code").equals("0")) {
						JSONObject data_obj = response_json.getJSONObject("data");
						db_helper.openDataBase();
						db = db_helper.getWritableDatabase();
						ContentValues member_content_values = new ContentValues();
						member_content_values.put("name", data_obj.getString("name"));
						member_content_values.put("phone", data_obj.getString("phone"));
						member_content_values.put("email", data_obj.getString("email"));
						member_content_values.put("gender", data_obj.getString("gender"));
						member_content_values.put("picture", data_obj.getString("profile_image"));
						member_content_values.put("email_verified", data_obj.optString("email_verified"));
						member_content_values.put("phone_verified", data_obj.optString("phone_verified"));
						member_content_values.put("first_login", data_obj.getString("first_login"));
						member_content_values.put("qrcode_link", data_obj.getString("qr_code"));
						member_content_values.put("status_kyc", data_obj.getString("status_kyc"));
						member_content_values.put("date_of_birth", data_obj.getString("date_of_birth"));
						db.update("member", member_content_values, "id='1'", null);

						db_helper.close();

						// type_login, status_confirm, phone_empty and first_login are required
						// keys here, so any missing one throws and no screen is opened.
						String type_login = data_obj.getString("type_login");
						String status_confirm = data_obj.getString("status_confirm");
						Hawk.put("status_confirm", status_confirm);
						String phone_empty = data_obj.getString("phone_empty");
						// getInt then String.valueOf turns first_login into "1" or "0" style text
						// for the comparison further down.
						String firstLogin = String.valueOf(data_obj.getInt("first_login"));

						// Membership logins go to email verification first, then phone
						// registration, then the main screen in relogin mode.
						if(type_login.equalsIgnoreCase("membership")) {
							if(!helper.isMemberEmailVerified()) {
								// jika email belum terverifikasi -> ke verification code activity
								Intent intent = new Intent(getBaseContext(),VerificationCodeActivity.class);
								intent.putExtra("mode", "email");
								intent.putExtra("email", data_obj.getString("email"));
								startActivity(intent);
								finish();

							} else if(!helper.isPhonelVerified()) {
								// Jika nomor telepon belum terverifikasi -> ke register phone activity
								Intent intent = new Intent(getBaseContext(),RegisterPhoneActivity.class);
								startActivity(intent);
								finish();

							} else {
								// Semua verify sudah selesai -> ke main activity
								Intent intent = new Intent(getBaseContext(), MainActivity.class);
								intent.putExtra("mode", "relogin");
								startActivity(intent);
								finish();
							}

						} else {
							// Only google and facebook are handled here; any other login type
							// opens no screen and the splash stays.
							if(type_login.equalsIgnoreCase("google") || type_login.equalsIgnoreCase("facebook")) {
								// Approved social logins with a missing phone number or unverified
								// phone go to phone registration; otherwise to MainActivity, with
								// relogin mode only when first_login is not "1".
								if (status_confirm.equalsIgnoreCase("APPROVED")) {

									if(phone_empty.equalsIgnoreCase("1")){
										Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
										startActivity(intent);
										finish();

									} else if(!helper.isPhonelVerified()) {
										Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
										startActivity(intent);
										finish();

									} else {
										if(firstLogin.equalsIgnoreCase("1")) {
											Intent intent = new Intent(getBaseContext(), MainActivity.class);
											startActivity(intent);
											finish();
										} else {
											Intent intent = new Intent(getBaseContext(), MainActivity.class);
											intent.putExtra("mode", "relogin");
											startActivity(intent);
											finish();

										}
									}
								} else {
									// Unapproved social logins also go to phone registration when
									// the phone is missing or unverified; otherwise they are sent
									// back to LoginActivity.
									if(phone_empty.equalsIgnoreCase("1")){
										Intent intent = new Intent(getBaseContext(),RegisterPhoneActivity.class);
										startActivity(intent);
										finish();

									} else if(!helper.isPhonelVerified()) {
										Intent intent = new Intent(getBaseContext(),RegisterPhoneActivity.class);
										startActivity(intent);
										finish();

									} else {

										Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
										startActivity(intent);
										finish();
									}
								}
							}
						}



					} else {
						// The server message is always shown; error codes 2302 and 2399
						// additionally clear stored user data.
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

						if( response_json.getString("err_code").equalsIgnoreCase("2302") || response_json.getString("err_code").equalsIgnoreCase("2399")) {
							helper.forceDeleteUserData();

							Context context = getBaseContext();
							// Restarts the app from its launcher activity with
							// FLAG_ACTIVITY_CLEAR_TOP so the start-up sequence runs again without
							// a logged-in user; this activity itself is not finished here.
							Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mStartActivity);
						}
					}

				} catch (JSONException e) {
					// Parsing errors here show nothing and start no screen.
					e.printStackTrace();
				}
			} else {
				// HTTP failure: the status-based message with a retry that requests the profile
				// again using the same session and member id.
				error_message = "";
				if (response_code == 500)
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else if (response_code == 404)
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";
				else
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : " + String.valueOf(response_code) + ")";


				builder = new AlertDialog.Builder(SplashActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								get_member_profile_task = new getMemberProfileAsyncTask();
								get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						})
						.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				if(!SplashActivity.this.isFinishing())
					builder.show();

			}
		}

	}
}
