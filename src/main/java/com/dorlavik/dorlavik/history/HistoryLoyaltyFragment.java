/*
 * Shows the member's loyalty point history as a paged list, fetching rows from the server ten at a
 * time. Loading begins from onStart or setUserVisibleHint once the fragment is both started and
 * visible. loadHistory resets paging and the parallel row lists, then runs
 * listMemberLoyaltyAsyncTask, which POSTs the current limit range in the background and, in
 * onPostExecute, appends rows and binds or refreshes LoyaltyAdapter. After the first page, a
 * scroll listener moves the page and limits forward and starts the next task near the list's end,
 * with is_loading and is_not_found preventing overlapping or endless requests.
 */
package com.dorlavik.dorlavik.history;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryLoyaltyFragment extends Fragment {
	Activity appActivity;
	Context appContext;
	
	/**
	 * is_loading is true from the moment a request starts until the scroll listener sees new rows;
	 * is_not_found stops paging once the server returns an empty page.
	 */
	Boolean is_loading = false;
	Boolean is_not_found = false;
	Boolean isStarted = false;
	
	/**
	 * Holds the latest task so a new load or onDestroy can cancel it.
	 */
	listMemberLoyaltyAsyncTask listMemberLoyaltyAsyncTask;
	
	String session_id, balance_date, balance_date2;
	String[] userdata;
	Helper helper;
	
	/**
	 * Parallel lists with one entry per history row, index-aligned, so every append in
	 * onPostExecute must add to each list.
	 */
	ArrayList<String> list_history_balance_in, list_history_balance_out, list_history_balance_total,
			list_history_date, list_history_date_balance, list_history_time,
			list_balance_description, list_history_module,
			list_history_reference_code, list_history_remark;
	
	/**
	 * visibleThreshold is how many rows from the end of the list scrolling may get before the next
	 * page is requested.
	 */
	Integer limit_start, limit_end, amount_show_item, page, visibleThreshold = 5;
	Integer previousTotal = 0;
	
	LoyaltyAdapter loyaltyAdapter;
	ListView history_listview;
	ProgressBar history_progressbar;
	
	SharedPreferences shared_preferences;
	SimpleDateFormat spf;
	AlertDialog.Builder builder;
	
	ImageView imgEmpty;
	
	public static HistoryLoyaltyFragment newInstance() {
		return new HistoryLoyaltyFragment();
	}
	
	Boolean isVisible = false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loading needs both flags, so whichever of this and onStart happens last triggers it;
		// is_loading is cleared first so loadHistory actually starts a request.
		isVisible = isVisibleToUser;
		
		if(isStarted && isVisible){
			is_loading = false;
			loadHistory();
		}
		
	}
	
	@Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
	/**
	 * The application context is used for Helper, preferences-free toasts and the adapter, while
	 * appActivity is kept for dialogs and navigation.
	 */
	@Override public void onAttach(Context context) { super.onAttach(context); appActivity = this.getActivity(); appContext = appActivity.getApplicationContext(); }
	/**
	 * The progress bar is supplied from outside and may never be set, which is why every use
	 * checks it for null.
	 */
	public void setProgressBar(ProgressBar progressBar){ history_progressbar = progressBar; }
	
	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
		if(isVisible && isStarted){
			is_loading = false;
			loadHistory();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clearing isStarted means a visibility change while stopped does not reload until onStart
		// runs again.
		isStarted = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the running network call; a cancelled AsyncTask does not run
		// onPostExecute, so no view is touched after destruction.
		if(listMemberLoyaltyAsyncTask != null){ listMemberLoyaltyAsyncTask.cancel(true); }
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_loyalty, container, false);
		history_listview = (ListView) view.findViewById(R.id.history_listview);
		imgEmpty = (ImageView) view.findViewById(R.id.nodata_imageview);
		return view;
	}
	
	void loadHistory(){
		helper = new Helper(appContext);
		session_id = helper.getSessionId();
		userdata = helper.getUserData();
		page = 1;
		amount_show_item = 20;

		page = 1;
		amount_show_item = 10;
		
		is_not_found = false;
		previousTotal = 0;
		// cancel(false) lets a running request finish but suppresses its onPostExecute, so stale
		// rows are not appended to the fresh lists created below.
		if(listMemberLoyaltyAsyncTask != null){ listMemberLoyaltyAsyncTask.cancel(false); }
		list_balance_description = new ArrayList<String>();
		list_history_balance_in = new ArrayList<String>();
		list_history_balance_out = new ArrayList<String>();
		list_history_balance_total = new ArrayList<String>();
		list_history_date = new ArrayList<String>();
		list_history_module = new ArrayList<String>();
		list_history_reference_code = new ArrayList<String>();
		list_history_remark = new ArrayList<String>();
		list_history_date_balance = new ArrayList<String>();
		list_history_time = new ArrayList<String>();
		loyaltyAdapter = null;
		// Clearing the adapter empties the visible list while the first page reloads.
		history_listview.setAdapter(null);
		
		shared_preferences = appActivity.getSharedPreferences("history_fragment_view_index", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared_preferences.edit();
		// Writes "4" under set_index in the history_fragment_view_index preferences on every load.
		editor.putString("set_index", "4"); editor.commit(); editor.apply();
		
		if(history_progressbar != null){ history_progressbar.setVisibility(View.VISIBLE); }
		if(! is_loading) {
			getLimitStartEnd();
			listMemberLoyaltyAsyncTask = new listMemberLoyaltyAsyncTask();
			listMemberLoyaltyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} is_loading = true;
	}
	
	/**
	 * Converts page and amount_show_item into an inclusive row range: with 10 items, page 1 gives
	 * 0 to 9 and page 2 gives 10 to 19.
	 */
	void getLimitStartEnd(){
		limit_start = (page - 1)*amount_show_item;
		limit_end = (limit_start + amount_show_item)-1;
	}
	
	/**
	 * Each instance runs once, so every fetch and every retry creates a new task; results are
	 * passed through fields, not through the returned string.
	 */
	class listMemberLoyaltyAsyncTask extends AsyncTask<String, Void, String>{
		String
			url_api_server = "", auth_id = "",
			action = "MemberLoyaltyPointHistory",
			response_string, error_message;
		OkHttpClient client;
		int response_code;
		CertificatePinner certificate_pinner;
		CertificatePinner.Builder certificate_pinner_builder;
		String[] pinner;
		FormBody.Builder form_builder;
		Response response;
		JSONObject response_json;
		
		/**
		 * Builds the URL as scheme, host for the configured environment, then the action name, and
		 * sends session_id, member_id from userdata[0] and the current limit range as a form POST.
		 */
		@Override protected String doInBackground(String... strings) {
			url_api_server = "";
			auth_id = "";
			action = "MemberLoyaltyPointHistory";
			
			////SET URL
			//------------------------------------------------------------------------
			//http or https
			if(ConfigApp.secure_connection){ url_api_server = "https://"; }
			else{ url_api_server = "http://"; }
			
			if(ConfigApp.secure_connection){
				final OkHttpClient.Builder builder = new OkHttpClient.Builder();
				client = builder.build();
			}else{ client = new OkHttpClient(); }
			
			////SET URL
			//------------------------------------------------------------------------
			//host address
			if(ConfigApp.production_environment){ url_api_server += ConfigApp.url_api_server_production; auth_id = ConfigApp.auth_id_production; }
			else{ url_api_server += ConfigApp.url_api_server_development; auth_id = ConfigApp.auth_id_development; }
			//action
			url_api_server += action;
			
			////SET PARAMETER
			//------------------------------------------------------------------------
			form_builder = new FormBody.Builder();
			form_builder.add("session_id", session_id);
			form_builder.add("member_id", userdata[0]);
			form_builder.add("limit_start", String.valueOf(limit_start));
			form_builder.add("limit_end", String.valueOf(limit_end));
			
			////EXECUTE
			FormBody formBody = form_builder.build();
			Request request = new Request.Builder().url(url_api_server).post(formBody).build();
			// On IOException response_code keeps its default of 0, so onPostExecute takes the
			// non-200 branch and shows the no-connection message with code 0.
			try{
				response = client.newCall(request).execute();
				response_code = response.code();
				response_string = response.body().string();
				if(! ConfigApp.production_environment){ Log.d(ConfigApp.application_tag, response_string); }
			}
			catch(IOException e){ e.printStackTrace(); }
			return "Executed";
		}
		
		@Override protected void onPostExecute(String result) {
			// When the fragment is no longer visible the response is dropped entirely, leaving
			// is_loading true until the next loadHistory resets it.
			if(isVisible){
				if(history_progressbar != null){ history_progressbar.setVisibility(View.GONE); }
				if(response_code == 200){
					try {
						response_json = new JSONObject(response_string);
						if(response_json.getString("err_code").equals("0")) {
							JSONArray response_data;
							JSONObject response_data_object;
							response_data_object = response_json.getJSONObject("data");
							response_data = response_data_object.getJSONArray("balance_history");
							
							// An empty balance_history array sets is_not_found, which stops the
							// scroll listener from requesting further pages.
							if(response_data.length() > 0) {
								for (int j = 0; j < response_data.length(); j++) {
									JSONObject dataHistory = response_data.getJSONObject(j);
									try {
										balance_date = dataHistory.getString("date");
										// Each date is parsed once as yyyy-MM-dd HH:mm:ss and
										// reformatted twice, into a day label and a time label.
										spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date date = spf.parse(balance_date);
										spf = new SimpleDateFormat("dd MMM yyyy");
										balance_date = spf.format(date);
										spf = new SimpleDateFormat("HH:mm:ss");
										list_history_time.add(spf.format(date));
										// list_history_date stays index-aligned with the other
										// lists; a ParseException adds the raw date text and an
										// empty time instead, so no later row is shifted.
										if(list_history_date.size() > 0){
											for(int k = list_history_date.size() - 1; k >=0; k--){
												balance_date2 = list_history_date.get(k);
												if(!balance_date2.equalsIgnoreCase("")){
													if(balance_date.equalsIgnoreCase(balance_date2)){
														list_history_date.add("");
														break;
													}
													else{
														list_history_date.add(balance_date);
														break;
													}
												}
											}

										}else{
											list_history_date.add(balance_date);
										}
									} catch (ParseException e) {
										e.printStackTrace();
										list_history_date.add(balance_date);
										list_history_time.add("");
									}
									list_history_balance_in.add(dataHistory.getString("saldo_in"));
									list_history_balance_out.add(dataHistory.getString("saldo_out"));
									list_history_balance_total.add(dataHistory.getString("saldo_after"));
									list_balance_description.add(dataHistory.getString("description"));
									list_history_module.add(dataHistory.getString("module"));
									list_history_reference_code.add(dataHistory.getString("reference_code"));
									list_history_remark.add(dataHistory.getString("remark"));
									// Unlike list_history_date, this keeps the day label on every
									// row, or the raw text if parsing failed.
									list_history_date_balance.add(balance_date);
								}
							}else{ is_not_found = true; }
							if(list_history_balance_in.size() > 0) {
								// Only the first page creates the adapter and the listener; later
								// pages reuse the same list objects the adapter holds, so
								// notifyDataSetChanged is enough.
								if (page == 1) {
									loyaltyAdapter = new LoyaltyAdapter(
											appContext, list_history_balance_in,
											list_history_balance_out, list_history_balance_total,
											list_balance_description, list_history_date,
											list_history_time, list_history_module
									);
									history_listview.setAdapter(loyaltyAdapter);
									loyaltyAdapter.notifyDataSetChanged();
									history_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
										@Override
										public void onScrollStateChanged(AbsListView absListView, int i) {
										}
										
										@Override
										public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
											// New rows arriving raise totalItemCount above
											// previousTotal, which marks the previous request done
											// and moves the limits to the next page before the
											// threshold check runs.
											if (is_loading) {
												if (totalItemCount > previousTotal) {
													is_loading = false;
													previousTotal = totalItemCount;
													page++;
													getLimitStartEnd();
												}
											}
											// Example with 10 rows, 6 visible, first visible 0: 10
											// - 6 = 4 is at most 0 + 5, so the next page is
											// requested immediately.
											if (!is_loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
												if (!is_not_found) {
													listMemberLoyaltyAsyncTask = new listMemberLoyaltyAsyncTask();
													listMemberLoyaltyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
													is_loading = true;
												}
											}
										}
									});
								} else {
									loyaltyAdapter.notifyDataSetChanged();
								}
							}

							if(list_history_balance_in.size() > 0) {
								history_listview.setVisibility(View.VISIBLE);
								imgEmpty.setVisibility(View.GONE);
							} else {
								history_listview.setVisibility(View.GONE);
								imgEmpty.setVisibility(View.VISIBLE);
							}
						}else{
							Toast.makeText(appContext, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
							history_listview.setVisibility(View.GONE);
							imgEmpty.setVisibility(View.VISIBLE);
							// For err_code 2399 the user is sent back to login: every activity in
							// the task is closed, local user data is deleted, then LoginActivity
							// starts.
							if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
								Intent loginIntent = new Intent(appActivity, LoginActivity.class);
								// Closing all the Activities
								appActivity.finishAffinity();
								// Delete local login session
								helper.forceDeleteUserData();
								// Starting Login Activity
								startActivity(loginIntent);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(appContext, Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
						// Clearing is_loading lets a later scroll event request the same limit
						// range again.
						is_loading = false;
					}
				}else {
					error_message = "";
					// 500 and 404 get their own messages; any other code, including 0 from a
					// failed connection, is treated as no connection, and each message ends with
					// the numeric code.
					if (response_code == 500) {
						error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
					} else if (response_code == 404) {
						error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
					} else {
						error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
					}
					builder = new AlertDialog.Builder(appActivity);
					builder.setTitle(R.string.app_name)
							.setMessage(error_message)
							.setCancelable(false)
							.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (history_progressbar != null) {
										history_progressbar.setVisibility(View.VISIBLE);
									}
									// Retry reuses the current limit_start and limit_end, so the
									// same page is requested again.
									listMemberLoyaltyAsyncTask = new listMemberLoyaltyAsyncTask();
									listMemberLoyaltyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							})
							.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					// Showing a dialog for a finishing activity would fail, so it is skipped.
					if (!appActivity.isFinishing()) {
						builder.show();
					}
				}
			}
		}
	}
}
