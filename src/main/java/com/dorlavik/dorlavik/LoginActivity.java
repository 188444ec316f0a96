/*
 * Runs the login screen, which offers three ways to sign in: phone or email with a password,
 * Facebook, and Google. Each path first puts its credentials into activity fields. It then starts
 * an AsyncTask that posts a form to one server action in the background. On the UI thread the task
 * stores the returned member as a row in the local "member" table and opens the next screen.
 * onResume empties that table every time the screen comes back. Failed HTTP replies show a retry
 * dialog, which starts a new task of the same kind.
 */
package com.dorlavik.dorlavik;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.shobhitpuri.custombuttons.GoogleSignInButton;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * The view fields are bound once in onCreate, and the click listeners and tasks read them
     * later.
     */
    Button register_button, login_button, loginFacebookButton;
    EditText phone_email_edittext, password_edittext;
    TextView atau_tv, member_expired_tv, login_textview;
    Bundle extras;
    String have_sms, session_id;

    /**
     * mode starts as "phone" and is set again on every valid tap of login_button. loginAsyncTask
     * reads mode, phone_email and password on its background thread to build the form.
     */
    String mode = "phone", phone_email, password, token;
    Helper helper;
    DataBaseHelper db_helper;
    SQLiteDatabase db;
    ProgressBar login_progressbar;
    /**
     * These three fields hold the latest task of each kind. They are replaced on every launch and
     * on every retry, because an AsyncTask instance can be executed only once.
     */
    loginAsyncTask login_task;
    loginFacebookAsyncTask loginFacebookAsyncTask;
    loginGoogleAsyncTask loginGoogleAsyncTask;
    AlertDialog.Builder builder;
    Pattern pattern;
    String profilePicUrl;
    LinearLayout layout_member_expired_info, lineFacebook;
    /**
     * Reset to false at the start of each login tap. Any failed check sets it to true, and the
     * password task starts only while it stays false.
     */
    Boolean is_error;
    CallbackManager callbackManager;
    /**
     * token_fb, nameFacebook and emailFacebook are filled by the Facebook callback before
     * loginFacebookAsyncTask starts. isFacebookVisible stays null when Hawk holds no "app_info".
     */
    String nameFacebook, emailFacebook,token_fb, isFacebookVisible;
    /**
     * isGoogleSignIn decides both whether mGoogleSignInClient is built and whether the Google
     * button is shown. googleIdSignIn is the id passed to requestIdToken.
     */
    String isGoogleSignIn, googleIdSignIn;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in intent. onActivityResult runs the Google branch only
     * when it sees this value.
     */
    private static final int RC_GET_TOKEN = 9002;
    GoogleSignInButton googleSignInButton;
    /**
     * Filled by updateUI from the signed-in Google account and sent by loginGoogleAsyncTask.
     */
    String idTokenGoogle,personName,personEmail, pictureUrlGoogle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        helper = new Helper(getApplicationContext());
        db_helper = new DataBaseHelper(getApplicationContext());
        // Read once here, and sent as "session_id" by all three tasks.
        session_id = helper.getSessionId();
        // The Firebase token read here is sent as "registration_id" by the Facebook and Google
        // tasks. The password task sends helper.getCloudMessagingId() instead.
        token = FirebaseInstanceId.getInstance().getToken();
        // Passed to requestIdToken below, so the account returned later carries an ID token issued
        // for this id, which is then posted as "token".
        googleIdSignIn = helper.getGoogleAppid();
        login_progressbar = findViewById(R.id.login_progressbar);
        register_button = findViewById(R.id.register_button);
        login_button = findViewById(R.id.login_button);
        phone_email_edittext = findViewById(R.id.phone_email_edittext);
        password_edittext = findViewById(R.id.password_edittext);
        layout_member_expired_info = findViewById(R.id.layout_member_expired_info);
        atau_tv = findViewById(R.id.atau_tv);
        member_expired_tv = findViewById(R.id.member_expired_tv);
        login_textview = findViewById(R.id.login_textview);
        loginFacebookButton = findViewById(R.id.loginButtonfb);
        lineFacebook = findViewById(R.id.lineFacebook);
        googleSignInButton = findViewById(R.id.sign_in_button);

        // The same CallbackManager is used by the Facebook button's registerCallback and by
        // onActivityResult. The Facebook login result reaches the FacebookCallback through that
        // second call.
        callbackManager = CallbackManager.Factory.create();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        isGoogleSignIn = helper.isEnableGoogleLogin();

        // Every label and hint goes through Language.getLanguage with its resource string before
        // it is set. The Google, login and "atau" texts are also shown in capitals.
        googleSignInButton.setText(Language.getLanguage(getString(R.string.sign_in_with_google)));
        googleSignInButton.setAllCaps(true);
        register_button.setText(Language.getLanguage(getString(R.string.register)));
        atau_tv.setText(Language.getLanguage(getString(R.string.atau)).toUpperCase());
        login_button.setText(Language.getLanguage(getString(R.string.masuk)).toUpperCase());
        password_edittext.setHint(Language.getLanguage(getString(R.string.password_anda)));
        phone_email_edittext.setHint(Language.getLanguage(getString(R.string.nomor_ponsel_atau_email)));
        login_textview.setText(Language.getLanguage(getString(R.string.klik_disini_untuk_membuat_password_baru)));
        member_expired_tv.setText(Language.getLanguage(getString(R.string.klik_disini_jika_akun_anda_belum_di_approved_atau_expired)));

        // The Google client is built unless the flag is exactly "0". With "0"
        // mGoogleSignInClient stays null.
        if(!"0".equalsIgnoreCase(isGoogleSignIn)) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(googleIdSignIn)
                    .requestEmail()
                    .requestId()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        // have_sms stays null when the intent has no extras, and is passed on to RegisterActivity
        // as given.
        extras = getIntent().getExtras();
        if (extras != null) {
            have_sms = extras.getString("have_sms");
        }

        login_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // The expired-member panel and its click handler are set only when registration approval
        // is on. Otherwise the panel keeps the visibility set by the layout.
        if (helper.isRegistrationApproval()){
            layout_member_expired_info.setVisibility(View.VISIBLE);

            layout_member_expired_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getBaseContext(), ExpiredMemberInfoActivity.class);
                    startActivity(intent);
                }
            });

        }

        // If "app_info" is missing, isFacebookVisible stays null. "0".equalsIgnoreCase(null) is
        // false, so the Facebook row is shown. Only a stored "0" hides it.
        if (Hawk.get("app_info") != null){

            HashMap<String, String> result = Hawk.get("app_info");

            isFacebookVisible = result.get("facebook_login");

        }
        if ("0".equalsIgnoreCase(isFacebookVisible)){

            lineFacebook.setVisibility(View.GONE);

        }else {

            lineFacebook.setVisibility(View.VISIBLE);
        }

        loginFacebookButton.setText(Language.getLanguage(getString(R.string.sign_in_with_facebook)));

        // Each tap starts a Facebook login that asks for the email and public_profile read
        // permissions, and registers the callback on the shared callbackManager.
        loginFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email","public_profile"));
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {

                                // Saved for loginFacebookAsyncTask, which posts it as "token".
                                token_fb = loginResult.getAccessToken().getToken();

                                Bundle parameters = new Bundle();
                                // "picture.type(large)" makes the Graph reply carry
                                // picture.data.url, which is read below. The other fields
                                // requested here are not read.
                                parameters.putString("fields", "id,birthday,first_name,gender,last_name,email,picture.type(large)");

                                GraphRequest graphRequest = new GraphRequest(loginResult.getAccessToken(), "me", parameters, HttpMethod.GET,new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {

                                        if (response != null) {
                                            try {

                                                JSONObject data = response.getJSONObject();
                                                // When the reply has no "picture", nothing else
                                                // happens and the progress bar is never shown. If
                                                // "first_name" or "email" is missing, getString
                                                // throws, and the catch below only prints the trace.
                                                if (data.has("picture")) {

                                                    nameFacebook = data.getString("first_name");
                                                    emailFacebook = data.getString("email");
                                                    profilePicUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");

                                                    System.out.println("cek url : "+profilePicUrl);

                                                    // The progress bar appears only once the Graph data
                                                    // is in hand. onPostExecute of the Facebook task
                                                    // hides it again.
                                                    login_progressbar.setVisibility(View.VISIBLE);
                                                    loginFacebookAsyncTask = new loginFacebookAsyncTask();
                                                    loginFacebookAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The server call starts only after name, email and
                                            // picture were all read above.
                                        }
                                    }
                                });
                                // Runs the Graph request off the UI thread. onCompleted is
                                // delivered back through the SDK's callback.
                                graphRequest.executeAsync();
                            }

                            @Override
                            public void onCancel() {
                                LoginManager.getInstance().logOut();
                                login_progressbar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                LoginManager.getInstance().logOut();
                                login_progressbar.setVisibility(View.GONE);
                            }
                        });
            }
        });

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cleared on each tap, so errors from an earlier tap do not block this one.
                is_error = false;

                phone_email = phone_email_edittext.getText().toString();
                password = password_edittext.getText().toString();

                // Both empty checks run, so both fields can show an error on the same tap.
                if (phone_email.equalsIgnoreCase("")){
                    phone_email_edittext.setError(Language.getLanguage(getString(R.string.kolom_nomor_ponsel_atau_alamat_email_harus_diisi)));
                    is_error = true;
                }
                if (password.equalsIgnoreCase("")){
                    password_edittext.setError(Language.getLanguage(getString(R.string.kolom_password_harus_diisi)));
                    is_error = true;
                }

                pattern = Pattern.compile("^[0-9+]+$");
                if (pattern.matcher(phone_email).matches()) {

                    mode = "phone";

                } else if (Patterns.EMAIL_ADDRESS.matcher(phone_email).matches()) {

                    mode = "email";

                }else {

                    phone_email_edittext.setError(Language.getLanguage(getString(R.string.format_email_salah)));
                    is_error = true;

                }
                // The progress bar is shown before the task starts. Each onPostExecute path hides
                // it again.
                if (!is_error) {

                    login_progressbar.setVisibility(View.VISIBLE);

                    login_task = new loginAsyncTask();
                    login_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });
        // The button is hidden only for "0". Any other value, null included, shows it. This is the
        // same test that builds mGoogleSignInClient, so a visible button always has a client.
        if ("1".equalsIgnoreCase(isGoogleSignIn)) {

            googleSignInButton.setVisibility(View.VISIBLE);

        } else if ("0".equalsIgnoreCase(isGoogleSignIn)) {

            googleSignInButton.setVisibility(View.GONE);

        } else {

            googleSignInButton.setVisibility(View.VISIBLE);

        }

        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), RegisterActivity.class);
                // Passes on the have_sms extra this screen received, which may be null.
                intent.putExtra("have_sms", have_sms);
                startActivity(intent);
            }
        });
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the Google account picker. Its result comes back in onActivityResult
                // under RC_GET_TOKEN.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_GET_TOKEN);
            }
        });


    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        // Runs each time the screen returns to the foreground, including after a later screen is
        // closed. So the member row written by an earlier login is deleted before the next
        // attempt.
        super.onResume();

        // Clear any stored member and reset its autoincrement counter
        db_helper.openDataBase();
        db = db_helper.getWritableDatabase();
        db.delete("member", null, null);
        db_helper.close();

        // Setting seq to 0 in sqlite_sequence makes the next AUTOINCREMENT id for "member" start
        // again from 1. The update changes nothing unless that table keeps such a row.
        db_helper.openDataBase();
        db = db_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("seq", "0");
        db.update("sqlite_sequence", values, "name='member'", null);
        db_helper.close();

        // Empties both inputs and removes any error marks that were left from before the screen
        // was left.
        phone_email_edittext.setText("");
        password_edittext.setText("");
        phone_email_edittext.setError(null);
        password_edittext.setError(null);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request is handled here. Every result is still passed on to
        // callbackManager, so the Facebook login result also arrives.
        if (requestCode == RC_GET_TOKEN) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void validateServerClientID() {
        String serverClientId = getString(R.string.server_client_id);
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = new StringBuilder().append("Invalid server client ID in ").append("strings.xml, must end with ").append(suffix).toString();

            Log.w(LoginActivity.class.getName()+" dataLog", message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * getResult throws ApiException when Google sign-in fails or the user cancels. Then the error
     * is only logged, and no progress bar was shown, so there is nothing to hide.
     */
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            updateUI(account);
        } catch (ApiException e) {
            Log.w(ConfigApp.application_tag + " Google", "handleSignInResult:error", e);
        }
    }

    /**
     * A null account does nothing. Otherwise the ID token, email, display name and photo URL are
     * stored in fields, and loginGoogleAsyncTask posts them.
     */
    private void updateUI(@Nullable GoogleSignInAccount account) {

        if (account != null){

            login_progressbar.setVisibility(View.VISIBLE);

            idTokenGoogle = account.getIdToken();
            personEmail = account.getEmail();
            personName = account.getDisplayName();
            // String.valueOf turns a missing photo (null Uri) into the text "null", and that text
            // is what gets sent as "image_url".
            pictureUrlGoogle = String.valueOf(account.getPhotoUrl());

            loginGoogleAsyncTask = new loginGoogleAsyncTask();
            loginGoogleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }

    }

    private void handleFacebookAccessToken(AccessToken token) {

    }

    /**
     * Posts the phone or email and the password to the "MemberLogin" action. On err_code "0" it
     * stores the returned member and opens the next screen in order: email check, then phone
     * check, then the main screen.
     */
    class loginAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * The fields belong to each instance, so a retry starts with response_code 0 and no
         * earlier reply.
         */
        String url_api_server, auth_id, error_message, response_string, action;
        OkHttpClient client;
        okhttp3.FormBody.Builder form_builder;
        okhttp3.Response response;
        int response_code;
        JSONObject response_json;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String ... params){

            url_api_server = "";
            auth_id = "";
            action = "MemberLogin";

            if (ConfigApp.secure_connection){

                url_api_server = "https://";

            }else {

                url_api_server = "http://";

            }

            // Both branches produce an OkHttpClient with default settings.
            if (ConfigApp.secure_connection){

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();

            }else {

                client = new OkHttpClient();

            }

            if (ConfigApp.production_environment){

                url_api_server = url_api_server+ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;

            }else {

                url_api_server = url_api_server+ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;

            }

            url_api_server = url_api_server+action;

            form_builder = new okhttp3.FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("password", password);
            // The identifier goes under "phone" or "email" according to the mode picked on the
            // last tap. Only one of the two keys is sent.
            if (mode.equalsIgnoreCase("phone")){

                form_builder.add("phone", phone_email);

            } else {

                form_builder.add("email", phone_email);

            }
            form_builder.add("cloud_messaging_id", helper.getCloudMessagingId());
            okhttp3.RequestBody body = form_builder.build();

            okhttp3.Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {

                // A blocking call, which is allowed here because doInBackground runs off the UI
                // thread. If it throws IOException, response_code stays 0, and onPostExecute
                // treats that as a failed request.
                response = client.newCall(request).execute();
                response_code = response.code();
                // The body can be read only once, so it is kept as a string for onPostExecute to
                // parse.
                response_string = response.body().string();


                // The raw reply is logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }

            } catch (IOException e) {

                e.printStackTrace();

            }

            // The returned string is not used by onPostExecute, which works from the fields set
            // above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){

            login_progressbar.setVisibility(View.GONE);

            // Only HTTP 200 reaches JSON parsing. Then "err_code" must be exactly "0" for a login
            // to count.
            if (response_code == 200){

                try {

                    response_json =  new JSONObject(response_string);
                    if(response_json.getString("err_code").equals("0")){

                        // Every column except type_login is read with getString, so a missing key
                        // throws JSONException. The catch only prints it, so no row is inserted
                        // and no screen opens.
                        JSONObject data = response_json.getJSONObject("data");

                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        values.put("member_id", data.getString("member_id"));
                        values.put("name", data.getString("name"));
                        values.put("phone", data.getString("phone"));
                        values.put("email", data.getString("email"));
                        values.put("gender", data.getString("gender"));
                        values.put("first_login", data.getString("first_login"));
                        values.put("picture", data.getString("profile_image"));
                        values.put("email_verified", data.getString("email_verified"));
                        values.put("phone_verified", data.getString("phone_verified"));
                        // A new login always stores fingerprint login as off.
                        values.put("finger_enable", "0");
                        values.put("qrcode_link", data.getString("qr_code"));
                        values.put("status_kyc", data.getString("status_kyc"));
                        values.put("date_expired", data.getString("date_expired"));
                        values.put("date_of_birth", data.getString("date_of_birth"));
                        values.put("type_login", data.optString("type_login"));
                        values.put("code", data.getString("code"));
                        values.put("phone_code", data.getString("phone_code"));

                        // Because onResume emptied the table, this insert is normally the only
                        // member row.
                        db.insert("member", null, values);
                        db_helper.close();

                        // The helper checks run after the insert. The email check comes first, so
                        // an account with neither email nor phone verified goes to email
                        // verification.
                        if (!helper.isMemberEmailVerified()){

                            Intent intent = new Intent(getBaseContext(), VerificationCodeActivity.class);
                            intent.putExtra("mode", "email");
                            intent.putExtra("email", data.getString("email"));
                            startActivity(intent);

                        }else if (!helper.isPhonelVerified()){

                            Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                            startActivity(intent);

                        }else {

                            Intent intent = new Intent(getBaseContext(), MainActivity.class);
                            intent.putExtra("mode", "relogin");
                            startActivity(intent);


                        }

                    }else {

                        // A non-zero err_code shows the server's own err_message. The user stays
                        // on this screen.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e){

                    e.printStackTrace();

                }

            }else {

                // The error code picks the message. 500 gives the server-error text with "(… :
                // 500)", and 404 gives the page-not-found text. Any other code, including 0 after
                // an IOException, gives the no-connection text, for example "(… : 0)".
                error_message = "";
                if (response_code == 500){

                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                } else if (response_code == 404){

                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                }else {

                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                }

                // The dialog cannot be cancelled, so the user must choose "try again", which runs
                // a new task with the same fields, or "cancel", which closes this activity.
                builder = new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                login_progressbar.setVisibility(View.VISIBLE);
                                login_task = new loginAsyncTask();
                                login_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                finish();

                            }
                        });

                // Skips the dialog when the activity is already finishing, since showing a dialog
                // on a finishing activity can fail.
                if(!isFinishing()){

                    builder.show();

                }
            }
        }
    }
    /**
     * Posts the Facebook name, email, access token, picture URL and Firebase token to
     * "MemberLoginRegisterFacebook". It then stores the member and picks the next screen from
     * type_login, status_confirm, phone_empty and first_login.
     */
    class loginFacebookAsyncTask extends AsyncTask<String, Void, String> {

        String url_api_server, auth_id, error_message, response_string, action;
        OkHttpClient client;
        okhttp3.FormBody.Builder form_builder;
        okhttp3.Response response;
        int response_code;
        JSONObject response_json;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String ... params){

            // Builds the URL the same way as loginAsyncTask, only with the Facebook action name.
            url_api_server = "";
            auth_id = "";
            action = "MemberLoginRegisterFacebook";

            if (ConfigApp.secure_connection){

                url_api_server = "https://";

            }else {

                url_api_server = "http://";

            }

            if (ConfigApp.secure_connection){

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();

            }else {

                client = new OkHttpClient();

            }

            if (ConfigApp.production_environment){

                url_api_server = url_api_server+ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;

            }else {

                url_api_server = url_api_server+ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;

            }

            url_api_server = url_api_server+action;

            form_builder = new okhttp3.FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // All of these values were set by the Graph callback before this task was started.
            form_builder.add("name", nameFacebook);
            form_builder.add("email", emailFacebook);
            form_builder.add("token", token_fb);
            form_builder.add("image_url", profilePicUrl);
            form_builder.add("registration_id", token);


            okhttp3.RequestBody body = form_builder.build();

            okhttp3.Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {

                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                Request copy = request.newBuilder().build();
                Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                if (!ConfigApp.production_environment) {

                    Log.d(ConfigApp.application_tag, response_string);

                }

            } catch (IOException e) {

                e.printStackTrace();

            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            login_progressbar.setVisibility(View.GONE);
            // The Facebook SDK session is ended after every server reply, so the next tap starts a
            // new Facebook login.
            LoginManager.getInstance().logOut();

            if (response_code == 200){

                try {

                    response_json =  new JSONObject(response_string);
                    if(response_json.getString("err_code").equalsIgnoreCase("0")){

                        JSONObject data = response_json.getJSONObject("data");

                        String type_login, phone_empty, first_login, status_confirm;

                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        // Most columns use optString, which stores "" for a missing key.
                        // date_of_birth uses getString, so a missing date throws before the
                        // insert.
                        values.put("member_id", data.optString("member_id"));
                        values.put("name", data.optString("name"));
                        values.put("phone", data.optString("phone"));
                        values.put("email", data.optString("email"));
                        values.put("gender", data.optString("gender"));
                        values.put("first_login", data.optString("first_login"));
                        values.put("picture", data.optString("image_url"));
                        values.put("email_verified", data.optString("email_verified"));
                        values.put("phone_verified", data.optString("phone_verified"));
                        values.put("finger_enable", "0");
                        values.put("date_of_birth", data.getString("date_of_birth"));
                        values.put("qrcode_link", data.optString("qr_code"));
                        values.put("status_kyc", data.optString("status_kyc"));
                        values.put("date_expired", data.optString("date_expired"));
                        values.put("code", data.optString("code"));
                        values.put("phone_code", data.optString("phone_code"));
                        values.put("type_login", data.optString("type_login"));

                        db.insert("member", null, values);
                        db_helper.close();

                        // These reads come after the insert. A missing status_confirm, type_login,
                        // first_login or phone_empty throws after the row is already stored, and
                        // then no screen opens.
                        status_confirm = data.getString("status_confirm");
                        Hawk.put("status_confirm", status_confirm);
                        type_login = data.getString("type_login");
                        // getInt accepts both 1 and "1" from the JSON, and either one becomes the
                        // string "1" for the check below.
                        first_login = String.valueOf(data.getInt("first_login"));
                        phone_empty = data.getString("phone_empty");

                        // A "membership" account follows the same email-then-phone-then-main order
                        // as the password login.
                        if (type_login.equalsIgnoreCase("membership")) {

                            if (!helper.isMemberEmailVerified()) {

                                Intent intent = new Intent(getBaseContext(), VerificationCodeActivity.class);
                                intent.putExtra("mode", "email");
                                intent.putExtra("email", data.getString("email"));
                                startActivity(intent);

                            } else if (!helper.isPhonelVerified()) {

                                Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                                startActivity(intent);

                            } else {

                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                intent.putExtra("mode", "relogin");
                                startActivity(intent);


                            }

                        } else if (type_login.equalsIgnoreCase("facebook")) {

                            // For an APPROVED Facebook account, a missing phone comes first. For
                            // example, phone_empty "1" with first_login "1" still goes to
                            // RegisterPhoneActivity.
                            if (status_confirm.equalsIgnoreCase("APPROVED")) {

                                if (phone_empty.equalsIgnoreCase("1")) {

                                    Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                                    startActivity(intent);

                                } else if (first_login.equalsIgnoreCase("1")) {

                                    // Only the first-login path opens the main screen without the
                                    // "relogin" mode, and only this path finishes the login
                                    // screen.
                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();

                                } else {

                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    intent.putExtra("mode", "relogin");
                                    startActivity(intent);

                                }

                            } else if (status_confirm.equalsIgnoreCase("PENDING")) {

                                // A PENDING account is sent to add a phone if it has none.
                                // Otherwise it gets the thank-you-for-registering message and
                                // stays here.
                                if (phone_empty.equalsIgnoreCase("1")) {

                                    Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                                    startActivity(intent);

                                } else {

                                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terima_kasih_telah_melakukan_pendaftaran)), Toast.LENGTH_LONG).show();

                                }

                            } else {

                                // Any other status_confirm shows the server's err_message. A
                                // type_login other than "membership" or "facebook" does nothing
                                // after the insert.
                                Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            }

                        }

                    }else {

                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e){

                    e.printStackTrace();

                }

            }else {

                LoginManager.getInstance().logOut();

                error_message = "";
                if (response_code == 500){

                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                } else if (response_code == 404){

                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                }else {

                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                }

                builder = new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                login_progressbar.setVisibility(View.VISIBLE);
                                // The retry reuses the Facebook fields stored from the last Graph
                                // reply, so it does not ask Facebook again.
                                loginFacebookAsyncTask = new loginFacebookAsyncTask();
                                loginFacebookAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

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
     * Posts the Google display name, email, ID token, photo URL and Firebase token to
     * "MemberLoginRegisterGoogle". It then applies the same storage and routing as the Facebook
     * task, with "google" as the social type_login.
     */
    class loginGoogleAsyncTask extends AsyncTask<String, Void, String> {

        String url_api_server, auth_id, error_message, response_string, action;
        OkHttpClient client;
        okhttp3.FormBody.Builder form_builder;
        okhttp3.Response response;
        int response_code;
        JSONObject response_json;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        String[] pinner;

        @Override
        protected String doInBackground(String ... params){

            url_api_server = "";
            auth_id = "";
            // Only the action name differs from the other two tasks. The scheme, client and base
            // URL are chosen the same way.
            action = "MemberLoginRegisterGoogle";

            if (ConfigApp.secure_connection){

                url_api_server = "https://";

            }else {

                url_api_server = "http://";

            }

            if (ConfigApp.secure_connection){

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();

            }else {

                client = new OkHttpClient();

            }

            if (ConfigApp.production_environment){

                url_api_server = url_api_server+ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;

            }else {

                url_api_server = url_api_server+ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;

            }

            url_api_server = url_api_server+action;


            form_builder = new okhttp3.FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // These values were set by updateUI on the UI thread before this task was started.
            form_builder.add("name", personName);
            form_builder.add("email", personEmail);
            form_builder.add("token", idTokenGoogle);
            form_builder.add("image_url", pictureUrlGoogle);
            form_builder.add("registration_id", token);


            okhttp3.RequestBody body = form_builder.build();



            okhttp3.Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(body)
                    .build();

            try {

                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                Request copy = request.newBuilder().build();
                Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);

                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);

                }

            } catch (IOException e) {

                e.printStackTrace();

            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            login_progressbar.setVisibility(View.GONE);
            // Signs out of the Google client after every server reply, so the next tap opens the
            // account picker again. The client is not null here, because this task starts only
            // after a sign-in through it.
            mGoogleSignInClient.signOut();

            if (response_code == 200){

                try {

                    response_json =  new JSONObject(response_string);
                    if(response_json.getString("err_code").equalsIgnoreCase("0")){

                        JSONObject data = response_json.getJSONObject("data");

                        String type_login, phone_empty, first_login, status_confirm;
                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        values.put("member_id", data.optString("member_id"));
                        values.put("name", data.optString("name"));
                        values.put("phone", data.optString("phone"));
                        values.put("email", data.optString("email"));
                        values.put("gender", data.optString("gender"));
                        values.put("first_login", data.optString("first_login"));
                        values.put("picture", data.optString("image_url"));
                        values.put("email_verified", data.optString("email_verified"));
                        values.put("phone_verified", data.optString("phone_verified"));
                        values.put("finger_enable", "0");
                        // As in the Facebook task, date_of_birth is the only required column. The
                        // others become "" when missing.
                        values.put("date_of_birth", data.getString("date_of_birth"));
                        values.put("qrcode_link", data.optString("qr_code"));
                        values.put("status_kyc", data.optString("status_kyc"));
                        values.put("date_expired", data.optString("date_expired"));
                        values.put("code", data.optString("code"));
                        values.put("phone_code", data.optString("phone_code"));
                        values.put("type_login", data.optString("type_login"));

                        db.insert("member", null, values);
                        db_helper.close();

                        status_confirm = data.getString("status_confirm");
                        // status_confirm is also kept in Hawk, where it stays after this screen is
                        // gone.
                        Hawk.put("status_confirm", status_confirm);
                        type_login = data.getString("type_login");
                        first_login = String.valueOf(data.getInt("first_login"));
                        phone_empty = data.getString("phone_empty");

                        // "membership" accounts are routed by the helper's verification checks,
                        // and "google" accounts by the server's status fields.
                        if (type_login.equalsIgnoreCase("membership")) {

                            if (!helper.isMemberEmailVerified()) {

                                Intent intent = new Intent(getBaseContext(), VerificationCodeActivity.class);
                                intent.putExtra("mode", "email");
                                intent.putExtra("email", data.getString("email"));
                                startActivity(intent);

                            } else if (!helper.isPhonelVerified()) {

                                Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                                startActivity(intent);

                            } else {

                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                intent.putExtra("mode", "relogin");
                                startActivity(intent);


                            }

                        } else if (type_login.equalsIgnoreCase("google")) {

                            if (status_confirm.equalsIgnoreCase("APPROVED")) {

                                // For an APPROVED Google account with no phone,
                                // RegisterPhoneActivity opens even on a first login.
                                if (phone_empty.equalsIgnoreCase("1")) {

                                    Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                                    startActivity(intent);

                                } else if (first_login.equalsIgnoreCase("1")) {

                                    // The first login opens the main screen without "relogin" and
                                    // closes this activity. Other approved logins keep it on the
                                    // back stack.
                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();

                                } else {

                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    intent.putExtra("mode", "relogin");
                                    startActivity(intent);

                                }

                            } else if (status_confirm.equalsIgnoreCase("PENDING")) {

                                // A PENDING account with a phone only gets the thank-you message
                                // and stays on this screen.
                                if (phone_empty.equalsIgnoreCase("1")) {

                                    Intent intent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
                                    startActivity(intent);

                                } else {

                                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terima_kasih_telah_melakukan_pendaftaran)), Toast.LENGTH_LONG).show();

                                }

                            } else {

                                Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                            }

                        }

                    }else {

                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e){

                    e.printStackTrace();

                }

            }else {

                LoginManager.getInstance().logOut();

                error_message = "";
                // The same status-code mapping as the other tasks. For example, a 502 reply shows
                // the no-connection text ending in "(… : 502)".
                if (response_code == 500){

                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                } else if (response_code == 404){

                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                }else {

                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet))+". ("+ Language.getLanguage(getString(R.string.error_code))+" : "+String.valueOf(response_code)+")";

                }

                builder = new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                login_progressbar.setVisibility(View.VISIBLE);
                                // The retry posts the stored Google fields again, including the
                                // same ID token, without reopening the account picker.
                                loginGoogleAsyncTask = new loginGoogleAsyncTask();
                                loginGoogleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                finish();

                            }
                        });

                // As in the other tasks, the dialog is shown only while the activity is not
                // finishing.
                if(!isFinishing()){

                    builder.show();

                }
            }
        }
    }
}
