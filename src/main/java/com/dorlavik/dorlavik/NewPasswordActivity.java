/*
 * Lets a user set a new password after email verification. The button handler checks the two
 * fields, asks for confirmation in a dialog, and only then starts a background task. That task
 * posts the email, verification code and new password to the API. The task reads the activity's
 * fields (session_id, email, verification_code, password) directly, so password must be captured
 * by a click before any run. Its result step either sends the user to LoginActivity or shows an
 * error, and on an HTTP failure it offers a retry dialog that starts a fresh task with the same
 * values.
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

public class NewPasswordActivity extends AppCompatActivity {
    /**
     * Created in onCreate from the application context. It supplies the session id, the language
     * sent to the server and the user-data wipe.
     */
    Helper helper;
    newPasswordAsyncTask new_password_task;
    AlertDialog.Builder builder;

    /**
     * password and confirm_password hold the values read on the last button click. The background
     * task sends password, so a retry resends the same value.
     */
    String session_id, password, confirm_password, email, verification_code;
    /**
     * Set by the click validation to decide whether the confirmation dialog is shown. It is reset
     * at the start of each click.
     */
    Boolean is_error;

    ProgressBar newpassword_progressbar;

    EditText password_edittext, confirm_password_edittext;
    TextView login_textview, ganti_password_tv;
    Button change_button;
    Toolbar main_toolbar;
    TextView titleToolbar;

    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newpassword);

        helper = new Helper(getApplicationContext());

        session_id = helper.getSessionId();
        is_error = false;

        // The launching intent must carry "email" and "verification_code". Both are sent to the
        // server, as recipient and code.
        extras = getIntent().getExtras();

        email = extras.getString("email");
        verification_code = extras.getString("verification_code");

        newpassword_progressbar = (ProgressBar)findViewById(R.id.newpassword_progressbar);

        password_edittext = (EditText)findViewById(R.id.password_edittext);
        confirm_password_edittext = (EditText)findViewById(R.id.confirm_password_edittext);
        change_button = (Button)findViewById(R.id.change_button);
        login_textview = (TextView) findViewById(R.id.login_textview);
        main_toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        ganti_password_tv = (TextView)findViewById(R.id.ganti_password_tv);

        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        //language-sensitive code
        login_textview.setText(Language.getLanguage(getString(R.string.ingat_password_anda_klik_disini_untuk_login)));
        change_button.setText(Language.getLanguage(getString(R.string.Ganti)));
        confirm_password_edittext.setHint(Language.getLanguage(getString(R.string.konfirmasi_password)));

        // This hint is upper-cased with the default locale, unlike the other translated texts.
        password_edittext.setHint(Language.getLanguage(getString(R.string.Password_baru)).toUpperCase());
        ganti_password_tv.setText(Language.getLanguage(getString(R.string.Ganti_Password)));
        titleToolbar.setText(Language.getLanguage(getString(R.string.Password_baru)));

        // The built-in title is blanked because the title text is shown in the txt_toolbar view
        // set above.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);

        // Shows the up arrow, which onOptionsItemSelected maps to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        change_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_error = false;

                password = password_edittext.getText().toString();
                confirm_password = confirm_password_edittext.getText().toString();

                // The empty check runs first and the length check only when it passed, so the
                // password field shows at most one error.
                if(password.equalsIgnoreCase("")){
                    password_edittext.setError(Language.getLanguage(getString(R.string.kolom_password_harus_diisi)));
                    is_error = true;
                }

                if(!is_error){
                    // Six characters are accepted. For "abcde" (length 5) the error is set and no
                    // dialog appears.
                    if(password.length() < 6){
                        password_edittext.setError(Language.getLanguage(getString(R.string.kolom_password_harus_lebih_dari_6_karakter)));
                        is_error = true;
                    }
                }

                // The match check always runs, so both fields can show errors at once: "abc"
                // against "abd" flags both length and mismatch. Two empty fields match, so only
                // the empty error shows.
                if(!password.equals(confirm_password)){
                    confirm_password_edittext.setError(Language.getLanguage(getString(R.string.Konfirmasi_password_tidak_sama)));
                    is_error = true;
                }

                // Nothing is sent until the user confirms in the dialog. setCancelable(false)
                // forces a choice of one of the two buttons.
                if(!is_error){
                    builder = new AlertDialog.Builder(NewPasswordActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(Language.getLanguage(getString(R.string.apakah_anda_yakin_ingin_mereset_ulang_password_anda)))
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    newpassword_progressbar.setVisibility(View.VISIBLE);

                                    new_password_task = new newPasswordAsyncTask();
                                    // A new task instance is made each time because an AsyncTask
                                    // can run only once. The thread pool executor runs it in
                                    // parallel instead of on the default serial queue.
                                    new_password_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    newpassword_progressbar.setVisibility(View.GONE);

                                    password_edittext.setEnabled(true);
                                    confirm_password_edittext.setEnabled(true);
                                }
                            });

                    // Skips the dialog once the activity is finishing, so no dialog is attached to
                    // a closing activity.
                    if(!isFinishing()){ builder.show(); }
                }
            }
        });

        login_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to whatever screen opened this one.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs the password-change request off the main thread in doInBackground, then handles the
     * outcome on the main thread in onPostExecute. The two share state through the fields below,
     * and response_code stays 0 if no response arrived.
     */
    class newPasswordAsyncTask extends AsyncTask<String, Void, String> {
        OkHttpClient client;

        FormBody.Builder form_builder;
        JSONObject response_json;
        Response response;
        int response_code;

        String auth_id;
        String action;
        String response_string;
        String url_api_server;

        String error_message;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        @Override
        protected String doInBackground(String... strings) {
            url_api_server = "";
            auth_id = "";
            action = "MemberVerificationForget";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            /*
             * over https the client relies on the platform's default certificate and hostname checks
             */
            if(ConfigApp.secure_connection){
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            form_builder = new FormBody.Builder();

            // These values are read from the enclosing activity at run time. password is the one
            // captured on the last validated click.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("module", "password");
            form_builder.add("recipient", email);
            form_builder.add("code", verification_code);
            form_builder.add("new_value", password);

            FormBody body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {
                // execute is a blocking call, which is allowed here because doInBackground runs on
                // a worker thread.
                response = client.newCall(request).execute();
                response_code = response.code();

                // The body is read whatever the status code, so it is logged for error responses
                // too. string() consumes the body, so it can be read only once.
                response_string = response.body().string();

                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException ex) {
                // On a network failure, response_code keeps its default 0 and response_string
                // stays null. onPostExecute then takes the non-200 branch and never parses the
                // body.
                ex.printStackTrace();
            }

            // onPostExecute does not use the returned text; results travel through the fields
            // instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only status 200 leads to JSON parsing. Any other code, including 0 from a failed
            // call, goes to the retry dialog.
            if(response_code == 200){
                newpassword_progressbar.setVisibility(View.GONE);

                try {
                    response_json = new JSONObject(response_string);

                    // err_code "0" is the only success value. A missing err_code or err_message
                    // throws JSONException, which is caught, leaving the progress bar hidden and
                    // a server error message shown.
                    if(response_json.getString("err_code").equals("0")){
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Password_baru_telah_berhasil_disimpan_silakan_login_menggunakan_password_baru_anda)), Toast.LENGTH_LONG).show();

                        Intent nextscreen = new Intent(getBaseContext(), LoginActivity.class);
                        nextscreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the back
                        // stack is brought forward and the screens above it are closed. finish()
                        // also removes this one.
                        startActivity(nextscreen);

                        finish();
                    }else{
                        password_edittext.setEnabled(true);
                        confirm_password_edittext.setEnabled(true);

                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // For err_code "2399", LoginActivity is started and finishAffinity closes
                        // this activity and those below it in the task with the same affinity.
                        // forceDeleteUserData is called after that, and the server's message has
                        // already been shown.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(NewPasswordActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            }else{
                // The message is chosen by code: 500 and 404 get their own texts, and anything
                // else, such as 0 after a network failure, gets the no-connection text. Each ends
                // with the code, for example "(… : 404)".
                error_message = "";

                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(NewPasswordActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress bar stays visible while retrying. It is hidden
                                // again only in onPostExecute's 200 branch or by Cancel.
                                newpassword_progressbar.setVisibility(View.VISIBLE);

                                new_password_task = new newPasswordAsyncTask();
                                new_password_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                newpassword_progressbar.setVisibility(View.GONE);

                                password_edittext.setEnabled(true);
                                confirm_password_edittext.setEnabled(true);
                            }
                        });

                // Same guard as in the click handler, since the task may finish after the activity
                // has started closing.
                if(!isFinishing()){ builder.show(); }
            }
        }
    }
}
