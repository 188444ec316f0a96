/*
 * Runs a screen where the user types a one-time code sent by SMS or email and confirms it with the
 * backend. The launching Intent's "mode" extra picks one of four flows: phone, email, forgot_pin
 * or forgot_password. A confirm dialog starts a verification AsyncTask chosen by mode; it POSTs a
 * form on a worker thread, keeps the HTTP status and body in its own fields, then on the UI thread
 * reads the JSON err_code to update the local member row, move to the next screen, or show a retry
 * dialog. The resend link starts one of two resend tasks, and a successful resend starts a Handler
 * countdown that blocks the link until it reaches zero. Every task reads the activity's shared
 * fields, so onCreate and the button tap must fill them before any task runs.
 */
package com.dorlavik.dorlavik;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeActivity extends AppCompatActivity {
    Helper helper;
    DataBaseHelper db_helper;
    SQLiteDatabase db;
    Toolbar main_toolbar;
    TextView titleToolbar, resend_verification_textview, verification_textview;
    EditText verification_edittext;
    Button verification_button;
    ProgressBar verification_progressbar;
    /**
     * Read once in onCreate and sent as "session_id" in every request form.
     */
    String session_id;
    /**
     * Cached user record from Helper; the code uses index 0 as member_id, 2 as the phone fallback
     * and PIN recipient, 3 as the email fallback and 12 as the login type.
     */
    String[] userdata;
    /**
     * Code typed by the user, captured on the verify tap; background tasks and retries read this
     * field rather than the EditText.
     */
    String verification;
    /**
     * Flow selector from the Intent extra; compared case-insensitively against "phone", "email",
     * "forgot_pin" and "forgot_password" throughout.
     */
    String mode;
    String email;
    String phone;
    /**
     * Shared by every dialog on the screen; each path builds a fresh builder into it just before
     * showing it.
     */
    AlertDialog.Builder builder;
    verificationEmailAsyncTask verification_email_task;
    verificationPhoneAsyncTask verification_phone_task;
    resendVerificationCodeAsyncTask resend_verification_code_task;
    resendForgotPINAsyncTask resend_forgot_pin_task;
    String typeLogin;
    Bundle extras;
    /**
     * Set when input validation fails on the verify tap, so the confirm dialog is skipped.
     */
    Boolean is_error = false;
    /**
     * Gate for the resend link: cleared when a resend succeeds and set again by the countdown
     * runnable when it reaches zero.
     */
    Boolean is_allowed_to_resend = true;
    /**
     * Seconds left in the resend countdown; the runnable decrements it before showing it, so the
     * first run after a resend shows 29, not 30.
     */
    int cooldown = 30;
    /**
     * Created in onCreate on the UI thread, so the runnable's view updates run on the main looper.
     */
    Handler cooldown_handler;
    Runnable cooldown_runnable;

    /**
     * Wires the views and localised labels, reads the mode and recipient, prepares the countdown
     * runnable, and installs the verify and resend click handlers; no network call starts here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);

        helper = new Helper(getApplicationContext());
        db_helper = new DataBaseHelper(getApplicationContext());
        session_id = helper.getSessionId();
        // userdata must hold at least 13 entries for the later index reads (0, 2, 3, 12) to
        // succeed.
        userdata = helper.getUserData();

        verification_edittext = (EditText) findViewById(R.id.verification_edittext);
        resend_verification_textview = (TextView) findViewById(R.id.resend_verification_textview);
        verification_textview = (TextView) findViewById(R.id.verification_textview);
        verification_button = (Button) findViewById(R.id.verification_button);
        verification_progressbar = (ProgressBar) findViewById(R.id.verification_progressbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        verification_button.setText(Language.getLanguage(getString(R.string.verifikasi)));
        resend_verification_textview.setText(Language.getLanguage(getString(R.string.kirim_ulang_kode_verifikasi)));
        // The hint is upper-cased after translation, unlike the other labels.
        verification_edittext.setHint(Language.getLanguage(getString(R.string.kode_verifikasi)).toUpperCase());
        verification_textview.setText(Language.getLanguage(getString(R.string.masukkan_kode_verifikasi_yang_telah_dikirimkan_ke_alamat_email_anda)));
        titleToolbar.setText(Language.getLanguage(getString(R.string.kode_verifikasi)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // Shows the up arrow; its click reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get verification mode
        extras = getIntent().getExtras();
        // The Intent must carry extras with a "mode" string; a missing bundle or key throws here
        // on the first access or on the equalsIgnoreCase calls below.
        mode = extras.getString("mode");

        // Only the two forgot flows make the resend link visible here; for the other modes its
        // visibility is whatever the layout sets.
        if (mode.equalsIgnoreCase("forgot_pin") || mode.equalsIgnoreCase("forgot_password")) {
            resend_verification_textview.setVisibility(View.VISIBLE);
        }

        // Both SMS flows read the "phone" extra and show the SMS prompt; every other mode reads
        // the "email" extra and shows the email prompt.
        if (mode.equalsIgnoreCase("phone") || mode.equalsIgnoreCase("forgot_pin")) {
            phone = extras.getString("phone");
            if (mode.equalsIgnoreCase("forgot_pin")) {
                verification_textview.setText(Language.getLanguage(getResources().getString(R.string.masukkan_kode_verifikasi_yang_telah_dikirimkan_melalui_SMS_ke_nomor_ponsel_anda)));
            } else {
                verification_textview.setText(Language.getLanguage(getResources().getString(R.string.masukkan_kode_verifikasi_yang_telah_dikirimkan_melalui_SMS_ke_nomor_ponsel_anda)));
            }
        } else {
            email = extras.getString("email");
            verification_textview.setText(Language.getLanguage(getResources().getString(R.string.masukkan_kode_verifikasi_yang_telah_dikirimkan_ke_alamat_email_anda)));
        }

        // Only "phone" mode falls back to the stored phone; a forgot_pin launch without the extra
        // keeps phone null.
        if (mode.equalsIgnoreCase("phone") && phone == null) {
            phone = userdata[2];
        }

        // Runs in every mode, so phone flows (which never read the "email" extra) always get the
        // stored email here.
        if (email == null) {
            email = userdata[3];
        }

        cooldown_handler = new Handler();
        // Ticks once per second while cooldown is positive, showing the remaining seconds as
        // "00:SS"; at zero it restores the resend label, reopens the link and resets the counter.
        cooldown_runnable = new Runnable() {
            @Override
            public void run() {
                if (cooldown > 0) {
                    cooldown--;
                    // Pads single digits: cooldown 9 shows "00:09", while 15 shows "00:15".
                    if (cooldown < 10) {
                        resend_verification_textview.setText("00:0" + String.valueOf(cooldown));
                        resend_verification_textview.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        resend_verification_textview.setText("00:" + String.valueOf(cooldown));
                        resend_verification_textview.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    // Reposts itself to get the next tick; when cooldown goes from 1 to 0 it still
                    // shows "00:00" and reposts, and only the following run takes the reset
                    // branch.
                    cooldown_handler.postDelayed(cooldown_runnable, 1000);
                } else {
                    resend_verification_textview.setText(Language.getLanguage(getString(R.string.kirim_ulang_kode_verifikasi)));
                    resend_verification_textview.setTypeface(Typeface.DEFAULT);
                    is_allowed_to_resend = true;
                    // Drops any pending copies of this runnable so the countdown stops fully.
                    cooldown_handler.removeCallbacks(cooldown_runnable);
                    // Later countdowns start from 60, so a second resend shows "00:59" first,
                    // whereas the first one started from 30.
                    cooldown = 60;
                }
            }
        };

        // Validates the code, asks for confirmation, and on "yes" starts the verification task for
        // the current mode.
        verification_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on every tap so an earlier failed attempt does not block this one.
                is_error = false;

                verification = verification_edittext.getText().toString();
                // Only an empty field is rejected; whitespace or a code of any length passes on to
                // the server.
                if (!is_error && verification.equalsIgnoreCase("")) {
                    verification_edittext.setError(Language.getLanguage(getString(R.string.anda_harus_mengisi_kode_verifikasi)) + ".");
                    is_error = true;
                }

                if (!is_error) {
                    String confirm_message = "";
                    // The confirm text follows the same split as the task choice: the SMS wording
                    // for phone and forgot_pin, the email wording otherwise.
                    if (mode.equalsIgnoreCase("phone") || mode.equalsIgnoreCase("forgot_pin")) {
                        confirm_message = Language.getLanguage(getResources().getString(R.string.phone_verification_confirm));
                    } else {
                        confirm_message = Language.getLanguage(getResources().getString(R.string.email_verification_confirm));
                    }

                    builder = new AlertDialog.Builder(VerificationCodeActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(confirm_message)
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // phone and forgot_pin go to the phone task; email and
                                    // forgot_password go to the email task, which picks its
                                    // endpoint by mode.
                                    if (mode.equalsIgnoreCase("phone") || mode.equalsIgnoreCase("forgot_pin")) {
                                        // Set progressbar visible
                                        verification_progressbar.setVisibility(View.VISIBLE);

                                        // Phone verification using POST method
                                        verification_phone_task = new verificationPhoneAsyncTask();
                                        // THREAD_POOL_EXECUTOR lets this request run in parallel
                                        // with other AsyncTasks instead of waiting on the default
                                        // serial executor.
                                        verification_phone_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        // Set progressbar visible
                                        verification_progressbar.setVisibility(View.VISIBLE);

                                        // Email verification using POST method
                                        verification_email_task = new verificationEmailAsyncTask();
                                        verification_email_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    // Skips showing the dialog when the activity is already finishing, since its
                    // window would be gone.
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            }
        });

        // Asks whether to resend and then starts the resend task for the mode; while the countdown
        // runs, taps do nothing.
        resend_verification_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False from a successful resend until the countdown reaches zero, so taps in that
                // window are ignored silently.
                if (is_allowed_to_resend) {
                    builder = new AlertDialog.Builder(VerificationCodeActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(Language.getLanguage(getString(R.string.apakah_anda_ingin_mengirim_ulang_kode_verifikasi)))
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set progressbar visible
                                    verification_progressbar.setVisibility(View.VISIBLE);

                                    // The forgot flows ask MemberRequestForget to send a new code;
                                    // phone and email registration use the member
                                    // verification-request endpoints.
                                    if (mode.equalsIgnoreCase("forgot_pin") || mode.equalsIgnoreCase("forgot_password")) {
                                        resend_forgot_pin_task = new resendForgotPINAsyncTask();
                                        resend_forgot_pin_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        // Resend verification code using POST method
                                        resend_verification_code_task = new resendVerificationCodeAsyncTask();
                                        resend_verification_code_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * Treats the toolbar's up arrow as a back press, so it leaves the screen the same way the
     * system back button does.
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
     * Stops the resend countdown and drops the results of verification requests still running,
     * since their dialogs would need this activity's window.
     */
    @Override
    protected void onDestroy() {
        cooldown_handler.removeCallbacks(cooldown_runnable);
        if (verification_email_task != null) {
            verification_email_task.cancel(false);
        }
        if (verification_phone_task != null) {
            verification_phone_task.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Checks the typed code against the email endpoint in "email" mode, or against CheckOtpRequest
     * with module "password" in any other mode it is started for (forgot_password). Each retry
     * builds a new instance because an AsyncTask can run only once.
     */
    class verificationEmailAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, action, error_message, auth_id;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        /**
         * Runs on a worker thread: builds the URL and form, executes the POST synchronously, and
         * stores the status and body in fields for onPostExecute.
         */
        @Override
        protected String doInBackground(String... arg0) {
            url_api_server = "";
            auth_id = "";

            // "email" uses the member verification endpoint; any other mode uses the shared OTP
            // check.
            if (mode.equalsIgnoreCase("email")) {
                action = "MemberVerificationEmail";
            } else {
                action = "CheckOtpRequest";
            }

            // The scheme is picked from ConfigApp.secure_connection before the host part is
            // appended below.
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }


            if (ConfigApp.secure_connection) {
                // Uses the platform's default certificate and hostname verification
                client = new OkHttpClient.Builder().build();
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
            form_builder = new FormBody.Builder();
            // The email endpoint takes the code and email; the OTP check takes them as "code" and
            // "recipient" plus module "password".
            if (mode.equalsIgnoreCase("email")) {
                form_builder.add("session_id", session_id);
                form_builder.add("lang", helper.getLanguage());
                form_builder.add("code", verification);
                form_builder.add("email", email);
            } else {
                form_builder.add("session_id", session_id);
                form_builder.add("lang", helper.getLanguage());
                form_builder.add("module", "password");
                form_builder.add("recipient", email);
                form_builder.add("code", verification);
            }

            FormBody body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();
            // On an IOException nothing is assigned, so response_code stays 0 and response_string
            // null; onPostExecute then takes the non-200 path and shows the connection message
            // with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw body is logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is never inspected; onPostExecute relies on the task's fields
            // instead.
            return "Executed";
        }

        /**
         * Runs on the UI thread after doInBackground; only HTTP 200 is parsed, and success inside
         * it is decided by the JSON err_code.
         */
        @Override
        protected void onPostExecute(String result) {
            // Hide progressbar
            verification_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // err_code is compared as the string "0"; any other value shows the server's
                    // err_message and keeps the user here to try again.
                    if (response_json.getString("err_code").equals("0")) {
                        // A successful password-reset check passes the code and email to
                        // NewPasswordActivity and finishes, so back does not return to this
                        // screen.
                        if (mode.equalsIgnoreCase("forgot_password")) {
                            Intent change_password = new Intent(getBaseContext(), NewPasswordActivity.class);
                            change_password.putExtra("verification_code", verification);
                            change_password.putExtra("email", email);
                            startActivity(change_password);
                            finish();
                        } else {
                            // Update member verification status
                            db_helper.openDataBase();
                            db = db_helper.getWritableDatabase();

                            ContentValues update_member_cv = new ContentValues();
                            update_member_cv.put("email_verified", "1");
                            // When haveSms is "0" there is no SMS step, so the phone is marked
                            // verified in the same update.
                            if (helper.haveSms().equalsIgnoreCase("0")) {
                                update_member_cv.put("phone_verified", "1");
                            }

                            db.update("member", update_member_cv, "id='1'", null);
                            db_helper.close();

                            // With haveSms "1" the user still has to register a phone, so the flow
                            // continues to RegisterPhoneActivity.
                            if (helper.haveSms().equalsIgnoreCase("1")) {
                                Intent register_phone = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                                startActivity(register_phone);
                                finish();
                            } else {
                                // When registration needs approval, the user gets a thank-you
                                // toast and goes back to LoginActivity with CLEAR_TOP and NEW_TASK
                                // instead of entering the main screen.
                                if (helper.isRegistrationApproval()) {
                                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terima_kasih_telah_melakukan_pendaftaran)), Toast.LENGTH_LONG).show();

                                    Intent main_activity = new Intent(getBaseContext(), LoginActivity.class);
                                    main_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    main_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(main_activity);
                                } else {
                                    Intent main_activity = new Intent(getBaseContext(), MainActivity.class);
                                    // In forgot_pin mode MainActivity receives the code and a flag
                                    // asking it to reset the security code.
                                    if (mode.equalsIgnoreCase("forgot_pin")) {
                                        main_activity.putExtra("security_code_mode", "reset_security_code");
                                        main_activity.putExtra("verification_code", verification);
                                    }
                                    startActivity(main_activity);
                                    finish();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            } else {
                error_message = "";
                // The message embeds the status; for a 500 it reads the server-error text followed
                // by ". (", the error-code label, " : 500)". Any other status, including 0 after a
                // failed call, uses the no-connection text.
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The retry button reruns the same verification with the stored code; cancel
                // closes the screen.
                builder = new AlertDialog.Builder(VerificationCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set progressbar visible
                                verification_progressbar.setVisibility(View.VISIBLE);

                                // Email verification using POST method
                                verification_email_task = new verificationEmailAsyncTask();
                                verification_email_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
     * Checks the typed code by SMS: MemberVerificationPhone in "phone" mode, or CheckOtpRequest
     * with module "pin" in forgot_pin mode. Its result handling also branches on the stored login
     * type and can force a logout for one server error code.
     */
    class verificationPhoneAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, action, error_message, auth_id;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... arg0) {
            url_api_server = "";
            auth_id = "";

            // "phone" hits the phone verification endpoint; forgot_pin uses the shared OTP check.
            if (mode.equalsIgnoreCase("phone")) {
                action = "MemberVerificationPhone";
            } else {
                action = "CheckOtpRequest";
            }

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }


            if (ConfigApp.secure_connection) {
                // Uses the platform's default certificate and hostname verification
                client = new OkHttpClient.Builder().build();
            } else {
                client = new OkHttpClient();
            }

            // URL assembly matches the email task: scheme + environment base + action name.
            if (ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;
            form_builder = new FormBody.Builder();
            // Phone verification sends "phone"; the OTP check sends the number as "recipient" with
            // module "pin" in lower case.
            if (mode.equalsIgnoreCase("phone")) {
                form_builder.add("session_id", session_id);
                form_builder.add("lang", helper.getLanguage());
                form_builder.add("code", verification);
                form_builder.add("phone", phone);
            } else {
                form_builder.add("session_id", session_id);
                form_builder.add("lang", helper.getLanguage());
                form_builder.add("module", "pin");
                form_builder.add("recipient", phone);
                form_builder.add("code", verification);
            }

            FormBody body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();
            // As in the email task, an IOException leaves response_code at 0, which onPostExecute
            // reports as a connection error.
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

        /**
         * Every outcome of this task signs out of the Facebook LoginManager before handling the
         * result, both here on 200 and in the error branch.
         */
        @Override
        protected void onPostExecute(String result) {
            // Hide progressbar
            verification_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                LoginManager.getInstance().logOut();
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        // Only "phone" mode stores the verified number and its flag on member row
                        // '1'; forgot_pin changes nothing locally.
                        if (mode.equalsIgnoreCase("phone")) {
                            db_helper.openDataBase();
                            db = db_helper.getWritableDatabase();

                            ContentValues update_member_cv = new ContentValues();
                            update_member_cv.put("phone", phone);
                            update_member_cv.put("phone_verified", "1");
                            db.update("member", update_member_cv, "id='1'", null);
                            db_helper.close();
                        }

                        // The login type comes from userdata[12]; "membership", "facebook" and
                        // "google" get the same routing, and any other value leaves the user on
                        // this screen after a successful check.
                        typeLogin = userdata[12];
                        if (typeLogin.equalsIgnoreCase("membership"))
                        {
                            // forgot_pin goes straight to MainActivity with the reset flag and
                            // code, without checking registration approval.
                            if (mode.equalsIgnoreCase("forgot_pin")) {
                                Intent main_activity = new Intent(getBaseContext(), MainActivity.class);
                                main_activity.putExtra("security_code_mode", "reset_security_code");
                                main_activity.putExtra("verification_code", verification);
                                startActivity(main_activity);
                                finish();
                            } else {
                                // Same approval split as the email path: approval goes to
                                // LoginActivity with a toast, otherwise MainActivity.
                                if (helper.isRegistrationApproval()) {
                                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terima_kasih_telah_melakukan_pendaftaran)), Toast.LENGTH_LONG).show();

                                    Intent main_activity = new Intent(getBaseContext(), LoginActivity.class);
                                    main_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    main_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(main_activity);
                                } else {
                                    Intent main_activity = new Intent(getBaseContext(), MainActivity.class);
                                    if (mode.equalsIgnoreCase("forgot_pin")) {
                                        main_activity.putExtra("security_code_mode", "reset_security_code");
                                        main_activity.putExtra("verification_code", verification);
                                    }
                                    startActivity(main_activity);
                                    finish();
                                }
                            }
                        }
                        else if (typeLogin.equalsIgnoreCase("facebook") || typeLogin.equalsIgnoreCase("google"))
                        {
                            if (mode.equalsIgnoreCase("forgot_pin")) {
                                Intent main_activity = new Intent(getBaseContext(), MainActivity.class);
                                main_activity.putExtra("security_code_mode", "reset_security_code");
                                main_activity.putExtra("verification_code", verification);
                                startActivity(main_activity);
                                finish();
                            } else {
                                if (helper.isRegistrationApproval()) {
                                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terima_kasih_telah_melakukan_pendaftaran)), Toast.LENGTH_LONG).show();

                                    Intent main_activity = new Intent(getBaseContext(), LoginActivity.class);
                                    main_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    main_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(main_activity);
                                } else {
                                    Intent main_activity = new Intent(getBaseContext(), MainActivity.class);
                                    if (mode.equalsIgnoreCase("forgot_pin")) {
                                        main_activity.putExtra("security_code_mode", "reset_security_code");
                                        main_activity.putExtra("verification_code", verification);
                                    }
                                    startActivity(main_activity);
                                    finish();
                                }
                            }
                        }

                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // For err_code "2399" the user is sent to LoginActivity, every activity in
                        // the task is finished, and the stored user data is wiped; the login
                        // screen is started before finishAffinity closes this one.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            startActivity(new Intent(VerificationCodeActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The Facebook sign-out happens on this failure path too, before the retry dialog.
                LoginManager.getInstance().logOut();
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry starts a fresh phone task with the same stored code; cancel closes the
                // screen.
                builder = new AlertDialog.Builder(VerificationCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set progressbar visible
                                verification_progressbar.setVisibility(View.VISIBLE);

                                // Phone verification using POST method
                                verification_phone_task = new verificationPhoneAsyncTask();
                                verification_phone_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
     * Asks the server to send a new code for phone or email registration and, on success, starts
     * the resend cooldown.
     */
    class resendVerificationCodeAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, action, error_message, auth_id;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... arg0) {
            url_api_server = "";
            auth_id = "";

            // Only "email" asks for an email code; every other mode that reaches this task asks
            // for an SMS code.
            if (mode.equalsIgnoreCase("email")) {
                action = "MemberRequestVerificationEmail";
            } else {
                action = "MemberRequestVerificationPhone";
            }

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }


            if (ConfigApp.secure_connection) {
                // Uses the platform's default certificate and hostname verification
                client = new OkHttpClient.Builder().build();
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
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // Unlike the verify calls, this request also carries member_id from userdata[0].
            form_builder.add("member_id", userdata[0]);
            // The recipient field follows the verify split: phone for phone and forgot_pin, email
            // otherwise.
            if (mode.equalsIgnoreCase("phone") || mode.equalsIgnoreCase("forgot_pin")) {
                form_builder.add("phone", phone);
            } else {
                form_builder.add("email", email);
            }

            FormBody body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();
            // A failed call leaves response_code 0, which leads to the no-connection dialog below.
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

        /**
         * On a 200 with err_code "0" it confirms the resend and locks the link; server-side
         * failures show err_message and may force a logout.
         */
        @Override
        protected void onPostExecute(String result) {
            // Hide progressbar
            verification_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        if (mode.equalsIgnoreCase("phone") || mode.equalsIgnoreCase("forgot_pin")) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getResources().getString(R.string.phone_verification_resend_success)), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getResources().getString(R.string.email_verification_resend_success)), Toast.LENGTH_LONG).show();
                        }
                        // Start counting down to 0 in seconds to make available for another request
                        is_allowed_to_resend = false;
                        cooldown_handler.post(cooldown_runnable);
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Same forced-logout handling as the phone verification for err_code
                        // "2399".
                        if (response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            startActivity(new Intent(VerificationCodeActivity.this, LoginActivity.class));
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

                // Retry sends the request again in a new task; cancel closes the screen.
                builder = new AlertDialog.Builder(VerificationCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set progressbar visible
                                verification_progressbar.setVisibility(View.VISIBLE);

                                // Resend verification code using POST method
                                resend_verification_code_task = new resendVerificationCodeAsyncTask();
                                resend_verification_code_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
     * Requests a new code for the forgot flows through MemberRequestForget, with the recipient and
     * module chosen by mode, and starts the same cooldown on success.
     */
    class resendForgotPINAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server, action, error_message, auth_id;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... arg0) {
            url_api_server = "";
            auth_id = "";
            action = "MemberRequestForget";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }


            if (ConfigApp.secure_connection) {
                // Uses the platform's default certificate and hostname verification
                client = new OkHttpClient.Builder().build();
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
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // forgot_password sends the email with module "password"; any other mode (forgot_pin)
            // sends userdata[2] with module "PIN" in capitals, not the phone read from the Intent.
            if (mode.equalsIgnoreCase("forgot_password")) {
                form_builder.add("module", "password");
                form_builder.add("recipient", email);
            } else {
                form_builder.add("recipient", userdata[2]);
                form_builder.add("module", "PIN");
            }

            FormBody body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();
            // An IOException leaves response_code 0, so onPostExecute shows the connection message
            // with code 0.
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

        /**
         * Mirrors the other resend task's handling, with toast wording picked by forgot_pin versus
         * forgot_password.
         */
        @Override
        protected void onPostExecute(String result) {
            // Hide progressbar
            verification_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        // forgot_pin shows the SMS resend text; forgot_password shows the email
                        // one.
                        if (mode.equalsIgnoreCase("forgot_pin")) {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getResources().getString(R.string.phone_verification_resend_success)), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getBaseContext(), Language.getLanguage(getResources().getString(R.string.email_verification_resend_success)), Toast.LENGTH_LONG).show();
                        }
                        // Start counting down to 0 in seconds to make available for another request
                        is_allowed_to_resend = false;
                        cooldown_handler.post(cooldown_runnable);
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // err_code "2399" again sends the user to LoginActivity, closes every
                        // activity in the task and wipes the stored user data.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399"))
                        {
                            startActivity(new Intent(VerificationCodeActivity.this, LoginActivity.class));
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

                // Retry asks for another code through a new forgot task; cancel finishes the
                // activity.
                builder = new AlertDialog.Builder(VerificationCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set progressbar visible
                                verification_progressbar.setVisibility(View.VISIBLE);

                                // Resend verification code using POST method
                                resend_forgot_pin_task = new resendForgotPINAsyncTask();
                                resend_forgot_pin_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
