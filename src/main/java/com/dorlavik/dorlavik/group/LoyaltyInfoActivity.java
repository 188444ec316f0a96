/*
 * Shows the loyalty-point page fetched from the API server inside a WebView. onCreate reads the
 * user data and session id from Helper, sets up the toolbar and starts loadContentAsyncTask. The
 * task's doInBackground posts the session id, language and page type, and stores the status code
 * and body in the task's own fields. onPostExecute then reads those fields on the UI thread. On
 * success it renders the returned HTML; an API error shows a toast, and an HTTP failure shows a
 * retry dialog that starts a fresh task.
 */
package com.dorlavik.dorlavik.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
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

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyInfoActivity extends MSAppCompatActivity
{
	WebView viewer_webview;
	Toolbar main_toolbar;
	ProgressBar viewer_progressbar;
	Helper helper;
	String title = "Loading";
    TextView titleToolbar;

	AlertDialog.Builder builder;
	String[] userdata;
	String session_id;


	/**
	 * Holds the latest task. A retry replaces it with a new instance because an AsyncTask instance
	 * can be executed only once.
	 */
	loadContentAsyncTask load_content_task;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls, which otherwise return null.
		setContentView(R.layout.activity_viewer);

		helper = new Helper(getApplicationContext());
		userdata = helper.getUserData();
		// Read once here; the background task reads this field, so every retry sends the same
		// session id.
		session_id = helper.getSessionId();
		viewer_webview = (WebView) findViewById(R.id.viewer_webview);
		main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		viewer_progressbar = (ProgressBar) findViewById(R.id.viewer_progressbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

		// Stays visible until onPostExecute gets a 200 or the user cancels the error dialog.
		viewer_progressbar.setVisibility(View.VISIBLE);
        titleToolbar.setText(Language.getLanguage(getString(R.string.Loyalty_point)));
		// The visible title is the txt_toolbar TextView, so the toolbar's own title is kept empty.
		main_toolbar.setTitle("");
		setSupportActionBar(main_toolbar);
		// getSupportActionBar is only non-null after setSupportActionBar above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		load_content_task = new loadContentAsyncTask();
		// The serial executor runs tasks one at a time, so a retry queues behind any task still
		// running.
		load_content_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar's up arrow behaves exactly like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	class loadContentAsyncTask extends AsyncTask<String, Void, String>
	{
		String url_api_server = "", auth_id = "";
		OkHttpClient client;
		Response response;
		String response_string;
		int response_code;
		JSONObject response_json;
		String error_message;


		CertificatePinner certificate_pinner;
		CertificatePinner.Builder certificate_pinner_builder;

		String action = "GetCmsPage";
		String[] pinner;

		@Override
		protected String doInBackground(String ... params)
		{
			if (ConfigApp.secure_connection)
				url_api_server = "https://";
			else
				url_api_server = "http://";

			if (ConfigApp.secure_connection)
			{
				// Relies on the platform's default certificate and hostname verification
				final OkHttpClient.Builder builder = new OkHttpClient.Builder();
				client = builder.build();
			}
			else
				client = new OkHttpClient();

			if (ConfigApp.production_environment)
			{
				url_api_server+= ConfigApp.url_api_server_production;
				auth_id = ConfigApp.auth_id_production;
			}
			else
			{
				url_api_server+= ConfigApp.url_api_server_development;
				auth_id = ConfigApp.auth_id_development;
			}

			url_api_server+= action;

			// page_type selects which page the GetCmsPage action returns.
			FormBody body = new FormBody.Builder()
					.add("session_id", session_id)
					.add("lang", helper.getLanguage())
					.add("page_type", "loyalty_point")
					.build();

			Request request = new Request.Builder()
					.url(url_api_server)
					.post(body)
					.build();

			try
			{
				// This is a blocking call, allowed here because doInBackground runs off the UI
				// thread.
				response = client.newCall(request).execute();
				response_code = response.code();
				response_string = response.body().string();


				// The raw body is logged only outside production.
				if (!ConfigApp.production_environment)
					Log.d(ConfigApp.application_tag, response_string);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// The return value is ignored; results reach onPostExecute through the task's fields.
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (response_code == 200)
			{
				viewer_progressbar.setVisibility(View.GONE);
				try
				{
					response_json = new JSONObject(response_string);

					// err_code is compared as the string "0", not as a number.
					if (response_json.getString("err_code").equals("0"))
					{
						// Only the first element of "data" is shown; an empty array throws
						// JSONException, which is caught below and reported to the user.
						JSONObject jsonObject = response_json.getJSONArray("data").getJSONObject(0);
						// The page content is HTML, rendered straight from the string without a
						// base URL.
						viewer_webview.loadData(jsonObject.getString("content"), "text/html", "UTF-8");
						main_toolbar.setTitle("");
					}
					else
					{
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
						// Session no longer valid: clear user data and go back to login
						if(response_json.getString("err_code").equalsIgnoreCase("2399")){
							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							// finishAffinity closes this and the activities beneath it before the
							// login screen starts, so back cannot return to them.
							finishAffinity();
							helper.forceDeleteUserData();
							startActivity(intent);
						}

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				error_message = "";
				// The message is picked by status code: 500 gets the server-error text and 404 the
				// page-not-found text. Anything else, including 0, gets the no-connection text,
				// and each one appends the code.
				if (response_code == 500)
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
				else if (response_code == 404)
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
				else
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

				// The dialog is not cancelable, so the user must pick retry or cancel.
				builder = new AlertDialog.Builder(LoyaltyInfoActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Retry shows the spinner again and runs a new task instance.
						viewer_progressbar.setVisibility(View.VISIBLE);
						load_content_task = new loadContentAsyncTask();
						load_content_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					}
				}).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel only hides the spinner, leaving the WebView empty.
						viewer_progressbar.setVisibility(View.GONE);
					}
				});

				// Showing a dialog for an activity that is finishing would fail, so it is skipped
				// then.
				if (!isFinishing()) builder.show();
			}
		}
	}
}
