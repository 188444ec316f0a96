/*
 * Shows a merchant's profile: an image, name, phone, email and reward rate, above two tabs for
 * deals and addresses. onCreate takes merchant_id from the intent extras and passes it, along with
 * the shared progress bar, to both fragments. It then wires the tabs to a ViewPager with custom
 * tab views and starts getMerchantDetailAsyncTask on the thread pool. That task posts session_id,
 * language and merchant_id to the GetMerchantDetail action in the background. Back on the main
 * thread it fills the header, or on a non-200 status shows a dialog whose retry starts a fresh
 * task.
 */
package com.dorlavik.dorlavik.merchant;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.helper.PageFragmentAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantActivity extends MSAppCompatActivity {
	Toolbar main_toolbar;
	ProgressBar merchant_progressbar;
	CircleImageView merchant_imageview;
	TextView merchant_textview, phone_textview, email_textview, reward_textview;
	ViewPager merchant_viewpager;
	TabLayout merchant_tablayout;
	Bundle extras;
	String merchant_id, merchant_name, session_id;
	/**
	 * Holds the latest detail task. Retry replaces it with a new instance because an AsyncTask
	 * instance can be executed only once.
	 */
	getMerchantDetailAsyncTask get_merchant_detail_task;
	AlertDialog.Builder builder;
	Helper helper;
	PageFragmentAdapter pageAdapter;
	MerchantAddressFragment merchant_address_fragment;
	MerchantDealFragment merchant_deal_fragment;
	TextView titleToolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant);

		helper = new Helper(getApplicationContext());
		// The session id is read once here and sent with every detail request, including retries.
		session_id = helper.getSessionId();

		titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
		main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);

		merchant_progressbar = (ProgressBar) findViewById(R.id.merchant_progressbar);
		merchant_imageview = (CircleImageView) findViewById(R.id.merchant_imageview);
		merchant_textview = (TextView) findViewById(R.id.merchant_textview);
		phone_textview = (TextView) findViewById(R.id.phone_textview);
		email_textview = (TextView) findViewById(R.id.email_textview);
		reward_textview = (TextView) findViewById(R.id.reward_textview);

		merchant_viewpager = (ViewPager) findViewById(R.id.merchant_viewpager);
		merchant_tablayout = (TabLayout) findViewById(R.id.merchant_tablayout);

		extras = getIntent().getExtras();
		// The extras bundle is expected to be present. The same merchant_id goes to both fragments
		// and to the detail request.
		merchant_id = extras.getString("merchant_id");

		merchant_address_fragment = new MerchantAddressFragment();
		merchant_address_fragment.setMerchantId(merchant_id);
		merchant_address_fragment.setMerchantProgressBar(merchant_progressbar);

		merchant_deal_fragment = new MerchantDealFragment();
		merchant_deal_fragment.setMerchantId(merchant_id);
		merchant_deal_fragment.setMerchantProgressBar(merchant_progressbar);

		pageAdapter = new PageFragmentAdapter(getSupportFragmentManager());
		// Tab order follows the order of addFragment calls: deals at index 0 and addresses at
		// index 1. Both titles are translated, then upper-cased.
		pageAdapter.addFragment(merchant_deal_fragment, Language.getLanguage(getString(R.string.Deal)).toUpperCase());
		pageAdapter.addFragment(merchant_address_fragment, Language.getLanguage(getString(R.string.Alamat)).toUpperCase());
		merchant_viewpager.setAdapter(pageAdapter);
		pageAdapter.notifyDataSetChanged();
		merchant_tablayout.setupWithViewPager(merchant_viewpager);

		// setupWithViewPager has already created one tab per adapter page, so this loop runs
		// twice. Each tab's generated text is copied into an inflated custom layout, which then
		// replaces the default tab view. Running the loop before setupWithViewPager would find no
		// tabs.
		for(int i = 0; i < merchant_tablayout.getTabCount(); i++) {
			String text = merchant_tablayout.getTabAt(i).getText().toString();
			LinearLayout tab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab_merchant, null);
			TextView tabTextView = (TextView) tab.findViewById(R.id.text1);
			tabTextView.setText(text);
			merchant_tablayout.getTabAt(i).setCustomView(tab);
		}

		merchant_progressbar.setVisibility(View.VISIBLE);
		get_merchant_detail_task = new getMerchantDetailAsyncTask();
		// THREAD_POOL_EXECUTOR lets this request run in parallel instead of queuing behind other
		// AsyncTasks on the default serial executor.
		get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		main_toolbar.setTitle("");
		setSupportActionBar(main_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The fields carry one request's outcome from doInBackground to onPostExecute. response_code
	 * starts at 0 and stays 0 if the call throws.
	 */
	class getMerchantDetailAsyncTask extends AsyncTask<String, Void, String> {
		OkHttpClient client;
		Response response;
		int response_code;
		String error_message;
		String response_string;
		String url_api_server, action, auth_id;
		JSONObject response_json;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		String[] pinner;

		@Override
		protected String doInBackground(String... arg) {
			url_api_server = ""; auth_id = ""; action = "GetMerchantDetail";

			if(ConfigApp.secure_connection) {
				url_api_server = "https://";
			}
			else {
				url_api_server = "http://";
			}

			if(ConfigApp.secure_connection) {
				// Both branches end with an OkHttpClient that uses default settings.
				OkHttpClient.Builder client_builder = new OkHttpClient.Builder();
				client = client_builder.build();
			}
			else {
				client = new OkHttpClient();
			}

			if(ConfigApp.production_environment) {
				url_api_server = url_api_server + ConfigApp.url_api_server_production; auth_id = ConfigApp.auth_id_production;
			}
			else {
				url_api_server = url_api_server + ConfigApp.url_api_server_development; auth_id = ConfigApp.auth_id_development;
			}

			url_api_server = url_api_server + action;
			FormBody body = new FormBody.Builder()
					.add("session_id", session_id)
					.add("lang", helper.getLanguage())
					.add("merchant_id", merchant_id)
					.build();

			Request request = new Request.Builder()
					.url(url_api_server)
					.post(body)
					.build();

			try {
				// execute() blocks this background thread until the response arrives, and string()
				// reads the whole body. An IOException skips the rest, leaving response_code at 0
				// and response_string null.
				response = client.newCall(request).execute();
				response_code = response.code();
				response_string = response.body().string();
				if(!ConfigApp.production_environment) {
					Log.d(ConfigApp.application_tag, response_string);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// onPostExecute ignores this value and reads the fields set above.
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so the views can be touched here. The bar is
			// hidden whether or not the request succeeded.
			merchant_progressbar.setVisibility(View.GONE);

			if(response_code == 200) {//HTTP response = OK
				try {
					response_json = new JSONObject(response_string);
					// An err_code of "0" means success. Any other value toasts the server's
					// err_message. A JSON parse failure is only printed and leaves the header as
					// it was.
					if(response_json.getString("err_code").equals("0")) {
						// data is final so the phone and email click listeners can read it later,
						// after this method returns.
						final JSONObject data = response_json.getJSONObject("data");

						//load image
						if(!data.isNull("image_url") && !data.getString("image_url").equalsIgnoreCase("")) {
							Glide.with(getBaseContext()).load(data.getString("image_url")).into(merchant_imageview);
						}

						if(!data.isNull("merchant_display_name")) {
							merchant_textview.setText(data.getString("merchant_display_name"));
						}
						else {
							merchant_textview.setText(Language.getLanguage(getString(R.string.Tidak_ada_data)));
						}

						if(!data.isNull("phone")) {
							phone_textview.setText(data.getString("phone"));
							// A tap opens the dialer prefilled with "tel:" plus the number.
							// ACTION_DIAL places no call itself, and if no dialer exists the
							// ActivityNotFoundException is caught and printed.
							phone_textview.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										Intent callIntent = new Intent(Intent.ACTION_DIAL);
										callIntent.setData(Uri.parse("tel:" + data.getString("phone")));
										startActivity(callIntent);
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}

								}
							});
						}
						else {
							phone_textview.setText(Language.getLanguage(MerchantActivity.this.getString(R.string.Tidak_ada_data)));
						}

						if(!data.isNull("email")) {
							email_textview.setText(data.getString("email"));
							email_textview.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										// The "mailto:" SENDTO selector limits which apps can
										// resolve the intent, while the ACTION_SEND intent carries
										// the recipient. resolveActivity is checked first, so a
										// missing app produces a toast instead of an exception.
										Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
										selectorIntent.setData(Uri.parse("mailto:"));
										Intent emailIntent = new Intent(Intent.ACTION_SEND);
										emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.getString("email")});
										emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
										emailIntent.setSelector(selectorIntent);

										if (emailIntent.resolveActivity(getPackageManager()) != null) {
											startActivity(emailIntent);
										}
										else {
											Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_tidak_ada_aplikasi_untuk_mengirim_email)), Toast.LENGTH_LONG).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							});
						}
						else {
							email_textview.setText(Language.getLanguage(MerchantActivity.this.getString(R.string.Tidak_ada_data)));
						}

						if(!data.isNull("reward")) {
							// For example, a reward of "5" shows the translated Reward_sebesar
							// text, then " 5%".
							reward_textview.setText(Language.getLanguage(getString(R.string.Reward_sebesar)) + " " + data.getString("reward") + "%");
						}
						else {
							reward_textview.setText(Language.getLanguage(getString(R.string.Tidak_ada_data)));
						}

						// The title is left unset when merchant_display_name is null.
						if(!data.isNull("merchant_display_name")) {
							titleToolbar.setText(data.getString("merchant_display_name"));
						}
					}
					else {
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// 500 and 404 each get their own message. Every other code gets a third one,
				// including 0 left by a failed call. Each message appends the code, e.g. ". (" +
				// error_code text + " : 0)".
				error_message = ""; if(response_code == 500) {
					error_message = Language.getLanguage(MerchantActivity.this.getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(MerchantActivity.this.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
				}
				else if(response_code == 404) {
					error_message = Language.getLanguage(MerchantActivity.this.getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(MerchantActivity.this.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
				}
				else {
					error_message = Language.getLanguage(MerchantActivity.this.getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(MerchantActivity.this.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
				}

				// The dialog is not cancelable, so the user must choose a button. Retry re-runs
				// the request, and the negative button finishes the activity.
				builder = new AlertDialog.Builder(MerchantActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(MerchantActivity.this.getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								merchant_progressbar.setVisibility(View.VISIBLE);
								// A new task is created because the one that just finished cannot
								// be executed again. The progress bar is shown again while the new
								// request runs.
								get_merchant_detail_task = new getMerchantDetailAsyncTask();
								get_merchant_detail_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						})
						.setNegativeButton(Language.getLanguage(MerchantActivity.this.getString(R.string.batal)), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MerchantActivity.this.finish();
							}
						});
				// The dialog is skipped when the activity is already finishing, since it could not
				// attach to a window that is going away.
				if(!MerchantActivity.this.isFinishing()){
					//show dialog
					builder.show();
				}
			}
		}
	}
}
