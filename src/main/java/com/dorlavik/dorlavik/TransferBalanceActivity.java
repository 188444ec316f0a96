/*
 * Lets the logged-in member send part of their balance to another member. On start it posts to
 * MemberGetProfile to load the member's own balance. It can also resolve a recipient from a QR
 * value passed in the intent, a scanned QR code or the contact picker, or the user can type a
 * phone number. The continue button checks the amount against the loaded balance, asks for
 * confirmation and opens SecurityCodeActivity; a successful result starts a MemberTransferBalance
 * post. Four AsyncTask inner classes read and write the activity's shared fields (recipient id,
 * saved phone, balance, amount, security code), and each builds the same kind of URL and offers a
 * retry dialog on HTTP errors.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorlavik.dorlavik.helper.DecimalDigitsInputFilter;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner task classes are non-static so they can read and write this activity's fields and
 * views directly. Their UI changes happen in onPostExecute, which AsyncTask runs on the main
 * thread.
 */
public class TransferBalanceActivity extends MSAppCompatActivity {

	EditText member_name_editext, member_phone_editext, amount_edittext;
	Button continue_btn;
	TextView balance_textview, titleToolbar;
	ImageView qrcode_imageview, contact_imageview;

	/**
	 * Stays null until a profile response with err_code 0 sets it. While it is null, the continue
	 * click does nothing, so no transfer can be confirmed before the balance arrives.
	 */
	Double balance;
	/**
	 * destination_member_id decides what the transfer sends: member_dest_id when it is set, or the
	 * typed phone when it is null. savePhone holds the phone shown for the last resolved
	 * recipient, so the click handler can tell when the user has edited the phone field since
	 * then.
	 */
	String amount, security_code, namePhone, numberPhone, destination_member_id, member_id_qr_code, session_id, savePhone, member_id;
	String[] userdata;

	ProgressBar transfer_progressbar;
	/**
	 * Each retry assigns a new task to these references, because an AsyncTask instance can be
	 * executed only once.
	 */
	getMemberProfileAsyncTask get_member_profile_task;
	getMemberProfileContactAsyncTask getMemberProfileContactAsyncTask;
	getMemberProfileByQRAsyncTask get_member_profile_by_qr_task;
	transferAsyncTask transfer_task;

	Toolbar main_toolbar;

	Helper helper;

	DecimalFormat formatter;
	Bundle extras;

	TextInputLayout noHandphoneTextInputLayout, nameTransferTextInputLayout,
			amountTextInputLayout;

	private boolean isDone = true;

	/**
	 * One builder field is shared by every dialog in this activity. Each use builds and shows its
	 * own dialog before the field is assigned again.
	 */
	AlertDialog.Builder builder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_balance);

		helper = new Helper(getApplicationContext());
		// The user data is read once here. Index 0 is used later as the sender's member id.
		userdata = helper.getUserData();
		// The session id is added to every request body that the tasks send.
		session_id = helper.getSessionId();
		extras = getIntent().getExtras();
		// Adds thousands grouping and keeps at most two decimals. With comma and dot symbols,
		// 1234567.5 shows as 1,234,567.5 and 10.0 shows as 10.
		formatter = new DecimalFormat("#,###,###,###.##");

		transfer_progressbar = (ProgressBar) findViewById(R.id.transfer_progressbar);

		main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);

		member_name_editext = (EditText) findViewById(R.id.member_name_editext);
		member_phone_editext = (EditText) findViewById(R.id.member_phone_editext);
		amount_edittext = (EditText) findViewById(R.id.amount_edittext);
		continue_btn = (Button) findViewById(R.id.continue_btn);
		balance_textview = (TextView) findViewById(R.id.balance_textview);
		contact_imageview = (ImageView) findViewById(R.id.contact_imageview);
		qrcode_imageview = (ImageView) findViewById(R.id.qrcode_imageview);
		titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

		// Every visible label goes through Language.getLanguage with the resource string as its
		// key, so the text follows the app's language setting.
		continue_btn.setText(Language.getLanguage(getString(R.string.Transfer)).toUpperCase());
		amount_edittext.setHint(Language.getLanguage(getString(R.string.Jumlah_Transfer)));
		member_phone_editext.setHint(Language.getLanguage(getString(R.string.nomor_hp_penerima)));
		member_name_editext.setHint(Language.getLanguage(getString(R.string.nama_penerima)));

		nameTransferTextInputLayout = (TextInputLayout) findViewById(R.id.label_nama_penerima);
		noHandphoneTextInputLayout = (TextInputLayout) findViewById(R.id.txt_nomorhp_penerima);
		amountTextInputLayout = (TextInputLayout) findViewById(R.id.amount_transfer_label);
		// The name field is never typed by the user. Only the profile responses fill it, through
		// setText.
		member_name_editext.setEnabled(false);
		titleToolbar.setText(Language.getLanguage(getString(R.string.Transfer_Saldo)));

		// The toolbar's own title is blanked, so the only title shown is the txt_toolbar text set
		// above.
		main_toolbar.setTitle("");
		setSupportActionBar(main_toolbar);
		// The Up arrow this shows is handled in onOptionsItemSelected, which treats it as a back
		// press.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Typed amounts pass through DecimalDigitsInputFilter configured with 2. parseAmount still
		// guards against text that does not parse as a number.
		amount_edittext.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

		// A QR value handed in by the caller starts a recipient lookup at once, alongside the
		// balance load below. Both tasks share one progress bar, so whichever finishes first hides
		// it.
		if(extras != null) {
			if(extras.getString("member_id_qr_code") != null) {
				member_id_qr_code = extras.getString("member_id_qr_code");

				transfer_progressbar.setVisibility(View.VISIBLE);
				get_member_profile_by_qr_task = new getMemberProfileByQRAsyncTask();
				get_member_profile_by_qr_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		// The balance load runs whether or not a QR recipient was passed in.
		transfer_progressbar.setVisibility(View.VISIBLE);
		// userdata[0] is the logged-in member id. It is sent to read the balance.
		member_id = userdata[0];
		get_member_profile_task = new getMemberProfileAsyncTask();
		get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		continue_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read again on each tap. The amount and numberPhone that
				// transferAsyncTask later sends are the values checked here.
				amount = amount_edittext.getText().toString();
				namePhone = member_name_editext.getText().toString();
				numberPhone = member_phone_editext.getText().toString();

				// equalsIgnoreCase returns false for a null savePhone, so the id is cleared when
				// no recipient has been resolved. If one was resolved and the user changed the
				// phone afterwards (0811 to 0812, say), the id is also dropped and the transfer
				// goes by the typed phone.
				if(!numberPhone.equalsIgnoreCase(savePhone)){
					destination_member_id = null;
				}

				// The checks run in this order and stop at the first one that fails. Only the last
				// branch opens the confirmation dialog.
				if(destination_member_id == null && member_phone_editext.getText().toString().isEmpty()){
					Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_anda_belum_memilih_member_sebagai_tujuan_transfer_saldo)), Toast.LENGTH_SHORT).show();
				}
				else if(amount.equalsIgnoreCase("")){
					amount_edittext.setError(Language.getLanguage(getString(R.string.Saldo_harus_diisi)));
				}
				else if(parseAmount(amount) <= 0){
					amount_edittext.setError(Language.getLanguage(getString(R.string.Saldo_harus_lebih_besar_dari_0)));
				}
				else if(balance == null) {
					// The balance is still loading while the progress bar is shown.
				}
				else if(balance < parseAmount(amount)) {
					amount_edittext.setError(Language.getLanguage(getString(R.string.Maaf_saldo_tidak_mencukupi)));
				}
				else {
					// Yes opens SecurityCodeActivity with request code 1, and onActivityResult
					// handles its result. Cancel only closes the dialog and keeps the form as it
					// is.
					builder = new AlertDialog.Builder(TransferBalanceActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_melakukan_transfer_saldo)))
							.setCancelable(false)
							.setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent security_code_pass_intent = new Intent(getBaseContext(), SecurityCodeActivity.class);
									startActivityForResult(security_code_pass_intent, 1);
								}
							})
							.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					// Skips showing the dialog when the activity is already closing, because a
					// dialog cannot be attached to a window that is going away.
					if(!isFinishing()){
						builder.show();
					}
				}
			}
		});

		qrcode_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan result comes back through onActivityResult under the integrator's own
				// request code, which lands in that method's last branch.
				IntentIntegrator integrator = new IntentIntegrator(TransferBalanceActivity.this);
				integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
				integrator.setPrompt(Language.getLanguage(getString(R.string.Scan_Barcode)));
				// Uses camera index 0 and the portrait capture screen, with the beep off and the
				// barcode image kept.
				integrator.setCameraId(0);
				integrator.setBeepEnabled(false);
				integrator.setBarcodeImageEnabled(true);
				integrator.setCaptureActivity(CaptureActivityPortrait.class);
				integrator.initiateScan();
			}
		});

		contact_imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent contact_intent = new Intent(getBaseContext(), ContactPickActivity.class);
				// Request code 2 expects the picker to return a "member_id" extra when it finishes
				// with RESULT_OK.
				startActivityForResult(contact_intent, 2);
			}
		});
	}

	/**
	 * Turns the amount text into a double for the checks; for example, "12.5" gives 12.5. Text
	 * that Double.parseDouble rejects, such as "abc" or "", gives 0, so callers treat bad input
	 * like a zero amount.
	 */
	private double parseAmount(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
			// The toolbar's Up arrow behaves like the back button. Other items fall through to the
			// superclass.
			case android.R.id.home:
				onBackPressed();
				return true;
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1) {
			// Backing out of the security code screen closes this whole activity, not just that
			// screen, so the form input is lost.
			if(resultCode == RESULT_CANCELED) {
				finish();
			}
			else if(resultCode == RESULT_OK) {
				// The security code is sent as pin_code. Continue stays disabled while the
				// transfer runs, and only the transfer task's failure paths turn it back on.
				security_code = data.getStringExtra("security_code");

				transfer_progressbar.setVisibility(View.VISIBLE);
				continue_btn.setEnabled(false);
				transfer_task = new transferAsyncTask();
				transfer_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else if(requestCode == 2) {
			// A picker that returns without RESULT_OK is ignored, and the form stays as it was.
			if(resultCode == RESULT_OK) {
				transfer_progressbar.setVisibility(View.VISIBLE);

				// Because the id is set before the task starts, getMemberProfileContactAsyncTask
				// looks up this recipient instead of the user's own profile.
				destination_member_id = data.getStringExtra("member_id");

				getMemberProfileContactAsyncTask = new getMemberProfileContactAsyncTask();
				getMemberProfileContactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else {
			// Any other request code goes to the zxing integrator. parseActivityResult returns
			// null for codes it does not own, and those results are then ignored.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

			if (scanResult != null) {
				if (scanResult.getContents() != null) {
					// The content is split on "_", and it is accepted only if the first piece
					// equals "member" in any case. For example, "MEMBER_A1" gives "A1", and
					// "member_a_b" keeps only "a".
					String[] qr_code_data = scanResult.getContents().split("_");

					if(qr_code_data[0].equalsIgnoreCase("member")) {
						member_id_qr_code = qr_code_data[1];

						transfer_progressbar.setVisibility(View.VISIBLE);
						get_member_profile_by_qr_task = new getMemberProfileByQRAsyncTask();
						get_member_profile_by_qr_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_QR_Code_tidak_dikenal)), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Resolves a recipient from member_id_qr_code. It posts the session, language and qr_code to
	 * MemberGetProfile, and on err_code 0 it fills the recipient's name, phone, id and savePhone.
	 */
	class getMemberProfileByQRAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds per-task request and response state. doInBackground writes response_code and
		 * response_string on a worker thread, and AsyncTask runs onPostExecute after it finishes,
		 * so those values can be read there.
		 */
		String url_api_server, auth_id, action;
		String[] pinner;
		OkHttpClient client;
		FormBody.Builder form_builder;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		Response response; int response_code;
		JSONObject response_json; String response_string, error_message;

		@Override
		protected String doInBackground(String... par) {
			url_api_server = ""; auth_id = "";
			action = "MemberGetProfile";

			if(ConfigApp.secure_connection) {
				url_api_server = "https://";
			}
			else {
				url_api_server = "http://";
			}

			if(ConfigApp.secure_connection)
			{
				OkHttpClient.Builder b = new OkHttpClient.Builder();

				client = b.build();
			}
			else {
				client = new OkHttpClient();
			}

			if(ConfigApp.production_environment) {
				url_api_server = url_api_server+ConfigApp.url_api_server_production;
				auth_id = ConfigApp.auth_id_production;
			}
			else {
				url_api_server = url_api_server+ConfigApp.url_api_server_development;
				auth_id = ConfigApp.auth_id_development;
			}

			url_api_server = url_api_server+action;

			form_builder = new FormBody.Builder();
			// These key-value pairs are sent as a url-encoded POST body.
			form_builder.add("session_id", session_id);
			form_builder.add("lang", helper.getLanguage());
			form_builder.add("qr_code", member_id_qr_code);

			FormBody body = form_builder.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(body)
					.build();

			try {
				// execute() blocks until the reply arrives, which is allowed here because
				// doInBackground runs off the main thread. If it throws, response_code keeps its
				// default 0 and response_string stays null.
				response = client.newCall(request).execute();

				response_code = response.code();
				response_string = response.body().string();

				// Raw responses are logged only outside the production environment.
				if(!ConfigApp.production_environment) {
					Log.d(ConfigApp.application_tag, response_string);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The return value is never read; onPostExecute works from the fields instead.
			return "Executed";
		}

		protected void onPostExecute(String result) {
			// The progress bar is hidden first, so every outcome below, errors included, clears
			// it.
			transfer_progressbar.setVisibility(View.GONE);

			// Only a 200 status is parsed as JSON. An err_code of "0" means success, and any other
			// value comes with err_message.
			if(response_code == 200) {
				try {
					response_json = new JSONObject(response_string);

					if(response_json.getString("err_code").equals("0")) {
						JSONObject data = response_json.getJSONObject("data");

						destination_member_id = data.getString("member_id");
						member_name_editext.setText(data.getString("name"));
						member_phone_editext.setText(data.getString("phone"));
						// savePhone is set to the same phone written into the field. The click
						// check therefore keeps destination_member_id unless the user edits the
						// phone.
						savePhone = data.getString("phone");
					}
					else {
						// Disables continue. In this activity, only the transfer task's failure
						// paths call setEnabled(true) again.
						continue_btn.setEnabled(false);

						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A malformed reply is only printed, and the form fields keep their previous
					// values.
					e.printStackTrace();
				}
			}
			else {
				// Builds a message that ends with the status code; for example, 404 gives the
				// not-found text followed by the code. Any code other than 500 or 404 gets the
				// no-connection text, including 0 from a call that threw.
				error_message = "";
				if(response_code == 500) {
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else if(response_code == 404) {
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else {
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}

				// Retry starts a fresh task with the current member_id_qr_code. Cancel closes the
				// activity.
				builder = new AlertDialog.Builder(TransferBalanceActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								transfer_progressbar.setVisibility(View.VISIBLE);
								get_member_profile_by_qr_task = new getMemberProfileByQRAsyncTask();
								get_member_profile_by_qr_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
     * Serves two purposes. When destination_member_id is set, it resolves the picked contact into
     * the recipient fields. When it is null, it loads the user's own balance using member_id.
     */
    class getMemberProfileContactAsyncTask extends AsyncTask<String, Void, String> {
		String url_api_server, auth_id, action;
		String[] pinner;
		OkHttpClient client;
		FormBody.Builder form_builder;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		Response response; int response_code;
		JSONObject response_json; String response_string, error_message;

		@Override
		protected String doInBackground(String... par) {
			url_api_server = ""; auth_id = "";
			action = "MemberGetProfile";

			if(ConfigApp.secure_connection) {
				url_api_server = "https://";
			}
			else {
				url_api_server = "http://";
			}

			if(ConfigApp.secure_connection)
			{
				OkHttpClient.Builder b = new OkHttpClient.Builder();

				client = b.build();
			}
			else {
				client = new OkHttpClient();
			}

			if(ConfigApp.production_environment) {
				url_api_server = url_api_server+ConfigApp.url_api_server_production;
				auth_id = ConfigApp.auth_id_production;
			}
			else {
				url_api_server = url_api_server+ConfigApp.url_api_server_development;
				auth_id = ConfigApp.auth_id_development;
			}

			url_api_server = url_api_server+action;

			form_builder = new FormBody.Builder();
			form_builder.add("session_id", session_id);
			form_builder.add("lang", helper.getLanguage());
                // The id sent here decides how onPostExecute reads the response, so
                // destination_member_id has to keep the same value between the request and the
                // reply.
                if(destination_member_id != null) {
                    form_builder.add("member_id", destination_member_id);
                }
                else
                    form_builder.add("member_id", member_id);

			FormBody body = form_builder.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(body)
					.build();

			try {
				response = client.newCall(request).execute();

				response_code = response.code();
				response_string = response.body().string();

				if(!ConfigApp.production_environment) {
					Log.d(ConfigApp.application_tag, response_string);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "Executed";
		}

		protected void onPostExecute(String result) {
			transfer_progressbar.setVisibility(View.GONE);

			if(response_code == 200) {
				try {
					response_json = new JSONObject(response_string);

					if(response_json.getString("err_code").equals("0")) {
						JSONObject data = response_json.getJSONObject("data");

                        // A null destination means the reply describes the user, so the balance is
                        // taken only in that case. The recipient fields are left as they are.
                        if(destination_member_id == null) {
                            balance = Double.parseDouble(data.getString("balance"));
                            balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda))+" : "+helper.getCurrency()+" "+formatter.format(balance));
                        }
                        else {
                            // Logs the recipient id and the sender id together, even in
                            // production.
                            Log.d(ConfigApp.application_tag,destination_member_id+":"+userdata[0]);
                            member_name_editext.setText(data.getString("name"));
                            member_phone_editext.setText(data.getString("phone"));
                            savePhone = data.getString("phone");
                        }
					}
                    else if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                        // For code 2399 this task shows a dialog with a single OK button and
                        // disables continue. The other two lookup-style tasks instead end the
                        // session for the same code.
                        builder = new AlertDialog.Builder(TransferBalanceActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(Language.getLanguage(getString(R.string.Transaksi_anda_tidak_dapat_di_lakukan_member_tujuan_anda_dalam_keadaan_expired)))
                                .setCancelable(false)
                                .setNegativeButton(Language.getLanguage(getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        continue_btn.setEnabled(false);

                        if(!isFinishing()){
                            builder.show();
                        }
                    }
					else {
						// Any other error code shows the server's message and leaves continue
						// disabled.
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

						continue_btn.setEnabled(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				error_message = "";
				if(response_code == 500) {
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else if(response_code == 404) {
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else {
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}

				builder = new AlertDialog.Builder(TransferBalanceActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								transfer_progressbar.setVisibility(View.VISIBLE);
								// The retry uses destination_member_id as it stands now, so it
								// repeats the same kind of lookup.
								getMemberProfileContactAsyncTask = new getMemberProfileContactAsyncTask();
								getMemberProfileContactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
	 * Loads the logged-in user's profile, sending member_id. Its success is what sets balance, and
	 * a set balance is what lets the continue click reach the confirmation dialog.
	 */
	class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
		String url_api_server, auth_id, action;
		String[] pinner;
		OkHttpClient client;
		FormBody.Builder form_builder;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		Response response; int response_code;
		JSONObject response_json; String response_string, error_message;

		@Override
		protected String doInBackground(String... par) {
			url_api_server = ""; auth_id = "";
			action = "MemberGetProfile";

			if(ConfigApp.secure_connection) {
				url_api_server = "https://";
			}
			else {
				url_api_server = "http://";
			}

			if(ConfigApp.secure_connection)
			{
				OkHttpClient.Builder b = new OkHttpClient.Builder();

				client = b.build();
			}
			else {
				client = new OkHttpClient();
			}

			if(ConfigApp.production_environment) {
				url_api_server = url_api_server+ConfigApp.url_api_server_production;
				auth_id = ConfigApp.auth_id_production;
			}
			else {
				url_api_server = url_api_server+ConfigApp.url_api_server_development;
				auth_id = ConfigApp.auth_id_development;
			}

			url_api_server = url_api_server+action;

			form_builder = new FormBody.Builder();
			form_builder.add("session_id", session_id);
			form_builder.add("lang", helper.getLanguage());
                // The user's own member_id is always sent, so the response carries the balance.
                form_builder.add("member_id", member_id);

			FormBody body = form_builder.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(body)
					.build();

			try {
				response = client.newCall(request).execute();

				response_code = response.code();
				response_string = response.body().string();

				if(!ConfigApp.production_environment) {
					Log.d(ConfigApp.application_tag, response_string);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "Executed";
		}

		protected void onPostExecute(String result) {
			transfer_progressbar.setVisibility(View.GONE);

			if(response_code == 200) {
				try {
					response_json = new JSONObject(response_string);

					if(response_json.getString("err_code").equals("0")) {
						JSONObject data = response_json.getJSONObject("data");

                        // The response always describes the logged-in user, so the balance is
                        // loaded.
                        balance = Double.parseDouble(data.getString("balance"));
                        balance_textview.setText(Language.getLanguage(getString(R.string.Jumlah_Saldo_Anda))+" : "+helper.getCurrency()+" "+formatter.format(balance));
					}
					else {
						// A rejected balance load shows the server's message and disables
						// continue, since balance stays null.
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

						continue_btn.setEnabled(false);
						// Code 2399 ends the session: the stored user data is deleted, every
						// activity in this task is finished, and the login screen opens.
						if(response_json.getString("err_code").equalsIgnoreCase("2399")) {
							helper.forceDeleteUserData();

							Intent login_intent = new Intent(getBaseContext(), LoginActivity.class);
							finishAffinity();
							startActivity(login_intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				error_message = "";
				if(response_code == 500) {
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else if(response_code == 404) {
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else {
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}

				builder = new AlertDialog.Builder(TransferBalanceActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								transfer_progressbar.setVisibility(View.VISIBLE);
								// Retry runs a fresh balance load; cancel closes the activity.
								get_member_profile_task = new getMemberProfileAsyncTask();
								get_member_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
	 * Posts the transfer. It sends the sender id, the recipient by id or by phone, the security
	 * code as pin_code and the typed amount as nominal.
	 */
	class transferAsyncTask extends AsyncTask<String, Void, String> {
		String url_api_server, auth_id, action;
		String[] pinner;
		OkHttpClient client;
		FormBody.Builder form_builder;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		Response response; int response_code;
		JSONObject response_json; String response_string, error_message;

		@Override
		protected String doInBackground(String... par) {
			url_api_server = ""; auth_id = "";
			action = "MemberTransferBalance";

			if(ConfigApp.secure_connection) {
				url_api_server = "https://";
			}
			else {
				url_api_server = "http://";
			}

			if(ConfigApp.secure_connection)
			{
				OkHttpClient.Builder b = new OkHttpClient.Builder();

				client = b.build();
			}
			else {
				client = new OkHttpClient();
			}

			if(ConfigApp.production_environment) {
				url_api_server = url_api_server+ConfigApp.url_api_server_production;
				auth_id = ConfigApp.auth_id_production;
			}
			else {
				url_api_server = url_api_server+ConfigApp.url_api_server_development;
				auth_id = ConfigApp.auth_id_development;
			}

			url_api_server = url_api_server+action;

			form_builder = new FormBody.Builder();
			form_builder.add("session_id", session_id);
			form_builder.add("lang", helper.getLanguage());
			// userdata[0] is the same value that onCreate copied into member_id.
			form_builder.add("member_id", userdata[0]);
                // A resolved recipient id takes priority; the typed phone is sent only when no id
                // is set.
                if(destination_member_id != null) {
                    form_builder.add("member_dest_id", destination_member_id);
                }
                else {
                    // local numbers are sent in international form
                    if(numberPhone.startsWith("0")) {
                        // replaceFirst treats "0" as a regex, but only the leading zero is
                        // replaced here because startsWith already checked it; for example,
                        // "08123" becomes "+628123". The new value is stored back in numberPhone,
                        // so a retry sends it unchanged.
                        numberPhone = numberPhone.replaceFirst("0", "+62");
                        form_builder.add("phone", numberPhone);
                    }
                    else {
                        form_builder.add("phone", numberPhone);
                    }
                }
			form_builder.add("pin_code", security_code);
			// nominal is the raw field text, such as "1500.5", not the double that parseAmount
			// produced.
			form_builder.add("nominal", amount);

			FormBody body = form_builder.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(body)
					.build();

			try {
				response = client.newCall(request).execute();

				response_code = response.code();
				response_string = response.body().string();

				if(!ConfigApp.production_environment) {
					Log.d(ConfigApp.application_tag, response_string);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "Executed";
		}

		protected void onPostExecute(String result) {
			transfer_progressbar.setVisibility(View.GONE);

			if(response_code == 200) {
				try {
					response_json = new JSONObject(response_string);

					if(response_json.getString("err_code").equals("0")) {
						// On success the user sees a confirmation toast and the activity closes,
						// so the caller's screen shows next.
						Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Transfer_saldo_anda_telah_berhasil_dilakukan)), Toast.LENGTH_LONG).show();

						finish();
					}
					else {
						// Continue is turned back on so the user can change the input and try
						// again.
						continue_btn.setEnabled(true);

						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

						// Code 2399 opens the login screen, finishes this task's activities and
						// clears the stored user data.
						if(response_json.getString("err_code").equalsIgnoreCase("2399")) {
							Intent login_intent = new Intent(TransferBalanceActivity.this, LoginActivity.class);
							startActivity(login_intent);

							finishAffinity();

							helper.forceDeleteUserData();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				error_message = "";
				if(response_code == 500) {
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else if(response_code == 404) {
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}
				else {
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";
				}

				// Retry resends with the same security_code, amount and recipient without
				// reopening the security screen. Cancel only re-enables continue and keeps the
				// form.
				builder = new AlertDialog.Builder(TransferBalanceActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								transfer_progressbar.setVisibility(View.VISIBLE);
								transfer_task = new transferAsyncTask();
								transfer_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						})
						.setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								continue_btn.setEnabled(true);
								dialog.cancel();
							}
						});

				if(!isFinishing()){
					builder.show();
				}
			}
		}
	}
}
