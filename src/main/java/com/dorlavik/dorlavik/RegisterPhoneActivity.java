/*
 * Collects a phone number for the signed-in member, asks the user to confirm it, and then posts it
 * to the server's MemberRegisterPhone action on a background task. The click handler stores the
 * entered text in the shared phone field, which the task later reads along with session_id and
 * userdata from Helper. On success, onPostExecute moves to verification, main or login based on
 * userdata[12] and Helper's verified/status flags. On an HTTP failure it offers a retry that
 * starts a fresh task.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

/**
 * Screen state is set up in onCreate and then shared by the click listener, the dialogs and the
 * inner task, so each field is read from more than one thread or callback.
 */
public class RegisterPhoneActivity extends MSAppCompatActivity {

    Helper helper;
    /**
     * Reassigned on every confirm or retry, because an AsyncTask instance can run only once.
     */
    checkPhoneNumberAsyncTask check_phone_number_task;
    AlertDialog.Builder builder;

    EditText phone_edittext;
    Button verification_button;
    ProgressBar check_progressbar;

    Boolean is_error;
    /**
     * phone holds the value captured at the last button click, and session_id is read once in
     * onCreate; both are sent by the task.
     */
    String phone, session_id;
    /**
     * Read once in onCreate; index 0 is sent as member_id, and index 12 chooses both the prefill
     * source and the post-success route.
     */
    String[] userdata;

    Toolbar main_toolbar;
    TextView masukkan_nomer_tv;
    TextView titleToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);

        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        // Starts false; the click handler resets it before each validation pass.
        is_error = false;

        phone_edittext = (EditText) findViewById(R.id.phone_edittext);
        verification_button = (Button) findViewById(R.id.verification_button);
        check_progressbar = (ProgressBar) findViewById(R.id.check_progressbar);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        masukkan_nomer_tv = (TextView) findViewById(R.id.masukkan_nomer_tv);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        //Multilanguage
        verification_button.setText(Language.getLanguage(getString(R.string.simpan)));
        phone_edittext.setHint(Language.getLanguage(getString(R.string.nomor_ponsel)).toUpperCase());
        masukkan_nomer_tv.setText(Language.getLanguage(getString(R.string.masukkan_nomor_ponsel_yang_anda_gunakan_sekarang)));
        titleToolbar.setText(Language.getLanguage(getString(R.string.register_nomor_ponsel)));

        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // When userdata[12] equals "membership" ignoring case, the field is prefilled from
        // userdata[2]; otherwise it is prefilled from userdata[11] only when that value is
        // non-empty.
        if(userdata[12].equalsIgnoreCase("membership")){
            phone_edittext.setText(userdata[2]);
        } else{
            if(userdata[11] != null && !userdata[11].isEmpty()) {
                phone_edittext.setText(userdata[11]);
            }
        }

        //button next action
        verification_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resetting here keeps an earlier empty submission from blocking a later valid
                // one.
                is_error = false;
                phone = phone_edittext.getText().toString();

                // Only a completely empty string is rejected; whitespace or any other text passes
                // to the confirmation dialog.
                if(phone.equalsIgnoreCase("")) {
                    phone_edittext.setError(Language.getLanguage(getString(R.string.Anda_belum_memasukkan_nomor_ponsel_anda)));
                    is_error = true;
                }

                //bila misal tidak ada error
                if(!is_error) {
                    // The dialog cannot be cancelled from outside, so the user must choose yes or
                    // no; only yes starts the network task.
                    builder = new AlertDialog.Builder(RegisterPhoneActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(Language.getLanguage(getString(R.string.apakah_anda_yakin_dengan_nomor_ponsel_anda)))
                            .setCancelable(false)
                            .setPositiveButton(
                                    Language.getLanguage(getString(R.string.ya)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            //progressbar is running
                                            check_progressbar.setVisibility(View.VISIBLE);

                                            //register the phone number asynchronously
                                            check_phone_number_task = new checkPhoneNumberAsyncTask();
                                            // Runs on the thread pool instead of the default
                                            // serial executor, so it does not queue behind other
                                            // AsyncTasks.
                                            check_phone_number_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    })
                            .setNegativeButton(
                                    Language.getLanguage(getString(R.string.tidak)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    // Showing a dialog on a finishing activity would fail, so the dialog is
                    // skipped in that case.
                    if (!RegisterPhoneActivity.this.isFinishing()) {
                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back key instead of navigating to a parent
                // activity.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the request in doInBackground and handles every UI outcome in onPostExecute. The params
     * and result are not used for data; results pass through the task's own fields instead.
     */
    class checkPhoneNumberAsyncTask extends AsyncTask<String, Void, String> {

        String url_api_server, auth_id, action;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        /**
         * Stays at 0 when the request throws, which sends onPostExecute to its no-connection
         * branch.
         */
        int response_code;
        String response_string, error_message;
        JSONObject response_json;

        @Override
        protected String doInBackground(String... params) {

            url_api_server = "";
            auth_id = "";
            action = "MemberRegisterPhone";

            // The scheme is chosen first and the host and action are appended below, giving scheme
            // + host + "MemberRegisterPhone".
            if(ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else{
                url_api_server = "http://";
            }

            // Both branches produce a client with OkHttp defaults; the secure flag only changes
            // the URL scheme.
            if (ConfigApp.secure_connection) {
                // Uses the platform's default certificate and hostname validation
                OkHttpClient.Builder client_builder = new OkHttpClient.Builder();

                client = client_builder.build();
            } else {
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else{
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id =ConfigApp.auth_id_development;
            }

            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            // The form carries session_id, the Helper language, userdata[0] as member_id, and the
            // phone typed at the last click.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);
            form_builder.add("phone", phone);

            FormBody form_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // An IOException leaves response_code at 0 and response_string null; a non-200 status
            // still stores its code for the messages below.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body can be read only once, so it is stored here for onPostExecute to parse.
                response_string = response.body().string();

                // The raw response is logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned value is ignored; onPostExecute relies on the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Hidden before any branch, so the spinner always stops, even when JSON parsing fails.
            check_progressbar.setVisibility(View.GONE);

            //condition if  OK 200
            if(response_code == 200) {

                // A missing err_code or err_message key, or a body that is not valid JSON, throws
                // JSONException; the stack trace is printed and a server error message is shown.
                try {
                    response_json = new JSONObject(response_string);

                    //condition if error code is "0"
                    if(response_json.getString("err_code").equals("0")) {

                        // This must match the prefill check in onCreate; membership users always
                        // go to code verification with mode "phone".
                        if(userdata[12].equalsIgnoreCase("membership")){
                            Intent intent = new Intent(getBaseContext(), VerificationCodeActivity.class);
                            intent.putExtra("mode", "phone");
                            intent.putExtra("phone", phone);
                            startActivity(intent);
                        } else{
                            //if phone verified
                            if(helper.isPhonelVerified()){
                                //if status is not approved
                                if (helper.isStatusConfirm() == null || !helper.isStatusConfirm().equalsIgnoreCase("APPROVED")){
                                    // This runs when the phone is verified but the status is null
                                    // or not APPROVED. The user is thanked, sent to login, the
                                    // back stack is cleared, and the stored user data is wiped.
                                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terima_kasih_telah_melakukan_pendaftaran)), Toast.LENGTH_LONG).show();

                                    startActivity(new Intent(RegisterPhoneActivity.this, LoginActivity.class));
                                    // finishAffinity runs before forceDeleteUserData, so no
                                    // activity in this task stays alive with the erased data.
                                    finishAffinity();
                                    helper.forceDeleteUserData();
                                } else {
                                    // Only a verified phone with APPROVED status reaches the main
                                    // screen; this activity is not finished.
                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                // A non-membership user whose phone is not yet verified gets the
                                // same verification screen as membership users.
                                Intent intent = new Intent(getBaseContext(), VerificationCodeActivity.class);
                                intent.putExtra("mode", "phone");
                                intent.putExtra("phone", phone);
                                startActivity(intent);
                            }
                        }
                    } else {
                        //Print Error Message Response From Server
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Besides showing the server message, err_code 2399 also sends the user to
                        // login and wipes local data, the same way as the unapproved case.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(RegisterPhoneActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }

            } else {
                //if error to make connection to server
                error_message = "";

                //set error message
                if(response_code == 500){
                    // The message ends with the localized error-code label and the status, for
                    // example "... (<label> : 500)".
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if(response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    // Covers every other non-200 status, including 0 after a failed connection,
                    // which gives "(<label> : 0)", and statuses such as 503.
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry reuses the phone captured at the last click, not the current text in the
                // field.
                builder = new AlertDialog.Builder(RegisterPhoneActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(
                                Language.getLanguage(getString(R.string.coba_lagi)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        //progressbar is running
                                        check_progressbar.setVisibility(View.VISIBLE);

                                        //register the phone number asynchronously
                                        check_phone_number_task = new checkPhoneNumberAsyncTask();
                                        // A new task starts with response_code at 0, so a stale
                                        // result from an earlier attempt is never reused.
                                        check_phone_number_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                        .setNegativeButton(
                                Language.getLanguage(getString(R.string.batal)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // The task can finish after the activity starts closing, so the dialog is shown
                // only when the activity is not finishing.
                if (!RegisterPhoneActivity.this.isFinishing()) {
                    builder.show();
                }

            }
        }

    }
}
