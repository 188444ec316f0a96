/*
 * Collects an email address, checks that it is non-empty and well formed, asks the user to
 * confirm, and then posts a reset request to the MemberRequestForget endpoint on a background
 * thread. The send listener stores the address in the shared email field, and the background task
 * reads it later along with the session_id loaded in onCreate. On an HTTP 200 reply whose err_code
 * is "0", the screen opens VerificationCodeActivity in forgot_password mode and closes itself. Any
 * other outcome shows either a toast or a retry dialog. Flags in ConfigApp choose the URL scheme,
 * the host and the auth id.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class ForgotPasswordActivity extends AppCompatActivity {

    ProgressBar forgot_progressbar;
    EditText email_edittext;
    Button send_button;
    TextView login_textview;
    Toolbar main_toolbar;
    TextView lupa_password;
    AlertDialog.Builder builder;
    forgotPasswordAsyncTask forgot_password_task;
    /**
     * Reset on every send tap and set by either validation step, so the later checks and the
     * confirmation dialog are skipped once one of them fails.
     */
    Boolean is_error;
    /**
     * Written by the send listener and read by the background task when it builds the form, so it
     * must be set before the task starts.
     */
    String email;
    /**
     * Read once in onCreate; every request from this screen, retries included, sends this same
     * value.
     */
    String session_id;
    TextView titleToolbar;

    Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);

        // The same helper also supplies the language code that doInBackground adds to the request
        // form.
        helper              = new Helper(getApplicationContext());
        session_id          = helper.getSessionId();

        is_error            = false;
        forgot_progressbar  = (ProgressBar) findViewById(R.id.forgot_progressbar);
        email_edittext      = (EditText) findViewById(R.id.email_edittext);
        send_button         = (Button) findViewById(R.id.send_button);
        login_textview      = (TextView) findViewById(R.id.login_textview);
        main_toolbar        = (Toolbar) findViewById(R.id.main_toolbar);
        lupa_password       = (TextView) findViewById(R.id.lupa_password);
        titleToolbar        = (TextView) findViewById(R.id.txt_toolbar);


        // Every visible text passes through Language.getLanguage; the hint, heading and button
        // text are also uppercased.
        email_edittext.setHint(Language.getLanguage(getString(R.string.alamat_email)).toUpperCase());
        lupa_password.setText(Language.getLanguage(getString(R.string.lupa_password)).toUpperCase());
        send_button.setText(Language.getLanguage(getString(R.string.kirim)).toUpperCase());
        login_textview.setText(Language.getLanguage(getString(R.string.ingat_password_anda_klik_disini_untuk_login)));
        titleToolbar.setText(Language.getLanguage(getString(R.string.lupa_password)));

        // An empty title keeps the toolbar from drawing its own title, so only the separate
        // txt_toolbar view shows one.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // Taps on this up arrow arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_error = false;
                email = email_edittext.getText().toString();

                // Only a truly empty string matches here; whitespace-only input passes and is then
                // rejected by the pattern check below.
                if(email.equalsIgnoreCase(""))  {
                    email_edittext.setError(Language.getLanguage(getString(R.string.kolom_email_harus_diisi)));
                    is_error = true;
                }

                // Runs only when the field is non-empty, so an empty field shows one error instead
                // of two.
                if(!is_error) {
                    if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        email_edittext.setError(Language.getLanguage(getString(R.string.format_email_salah)));
                        is_error = true;
                    }
                }

                if(!is_error) {
                    // The confirmation cannot be dismissed with back or an outside tap, so the
                    // user must choose one of its two buttons.
                    builder             = new AlertDialog.Builder(ForgotPasswordActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(Language.getLanguage(getString(R.string.apakah_anda_yakin_ingin_mereset_ulang_password_anda)))
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    forgot_progressbar.setVisibility(View.VISIBLE);
                                    // A fresh task is created on each confirm because an AsyncTask
                                    // instance can be executed only once.
                                    forgot_password_task = new forgotPasswordAsyncTask();
                                    // No parameters are passed; doInBackground reads its inputs
                                    // from the activity's fields instead.
                                    forgot_password_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    forgot_progressbar.setVisibility(View.GONE);
                                    email_edittext.setEnabled(true);
                                }
                            });
                    // Avoids showing a dialog attached to an activity that is already closing.
                    if(!isFinishing()){
                        builder.show();
                    }
                }

            }
        });

        login_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this screen returns to whichever screen launched it.
                finish();
            }
        });

    }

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
     * doInBackground performs the blocking HTTP call off the main thread and leaves its results in
     * fields; onPostExecute then reads those fields on the main thread to update the UI.
     */
    class forgotPasswordAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server;
        String auth_id;
        String action;

        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String pinner[];
        okhttp3.OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;

        JSONObject response_json;
        String error_message;

        @Override
        protected String doInBackground(String... params) {
            url_api_server      = "";
            auth_id             = "";
            action              = "MemberRequestForget";

            if(ConfigApp.secure_connection) {
                url_api_server  = "https://";
            } else {
                url_api_server  = "http://";
            }

            // Both branches produce a client with default settings; only the scheme chosen above
            // differs.
            if(ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();

            } else {
                client = new okhttp3.OkHttpClient();
            }

            if(ConfigApp.production_environment) {
                url_api_server  += ConfigApp.url_api_server_production;
                auth_id         = ConfigApp.auth_id_production;

            } else {
                url_api_server  += ConfigApp.url_api_server_development;
                auth_id         = ConfigApp.auth_id_development;
            }
            // Plain concatenation adds no separator, so the configured host value decides how the
            // action name is joined onto the path.
            url_api_server += action;



            form_builder = new FormBody.Builder();
            // The server receives four form fields: the session, the UI language, the address to
            // reset, and the module name.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("recipient", email);
            form_builder.add("module", "password");

            FormBody request_body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(request_body).build();
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // Reads the entire body into a string, which also closes the response.
                response_string = response.body().string();
                // Raw replies are logged only outside production.
                if(!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // onPostExecute ignores this return value and works from the fields instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only an exact 200 is parsed; every other status, including other 2xx codes, goes to
            // the error dialog.
            if(response_code == 200) {
                forgot_progressbar.setVisibility(View.GONE);
                try {
                    response_json = new JSONObject(response_string);
                    // getString throws JSONException when err_code is missing, and that case is
                    // handled below the same way as a malformed body.
                    if(response_json.getString("err_code").equals("0")) {
                        Intent intent = new Intent(getBaseContext(), VerificationCodeActivity.class);
                        intent.putExtra("mode", "forgot_password");
                        intent.putExtra("email", email);
                        // CLEAR_TOP removes any activities above an existing
                        // VerificationCodeActivity instance rather than stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        email_edittext.setEnabled(true);
                        // A non-zero err_code shows the server's own err_message text and leaves
                        // the user on this screen.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    email_edittext.setEnabled(true);
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            } else {
                error_message = "";
                // Codes 500 and 404 each have their own message, and any other code falls to the
                // last one; for example, a failed call leaves 0 and produces that last message
                // followed by "(… : 0)".
                if(response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    if(response_code == 404) {
                        error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    } else {
                        error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                    }
                }

                // Retry sends the same request again with the same email and session, again
                // through a new task instance.
                builder             = new AlertDialog.Builder(ForgotPasswordActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                forgot_progressbar.setVisibility(View.VISIBLE);
                                forgot_password_task = new forgotPasswordAsyncTask();
                                forgot_password_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                forgot_progressbar.setVisibility(View.GONE);
                                email_edittext.setEnabled(true);
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }
        }
    }
}
