/*
 * Runs a six-digit PIN pad that, depending on a mode string, checks a code, sets and confirms a
 * new one, or starts a reset through a verification step. Key presses add digits to the buffer of
 * the current mode. The sixth digit either moves to the next mode or starts one of three
 * background tasks, each of which posts form data to the API server with OkHttp. Each task's
 * onPostExecute runs on the main thread, reads err_code from the JSON reply, and then changes the
 * mode, writes to the local database, sets an activity result or opens another screen. The key
 * handler, the back handler and the tasks share mode, count_char and the code strings, so a task
 * uses whatever those fields hold when it runs.
 */
package com.dorlavik.dorlavik;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ajalt.reprint.core.Reprint;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the screen checks a code, it returns RESULT_OK with the checked code under the extra
 * "security_code". Backing out with an empty buffer in check mode sets RESULT_CANCELED.
 */
public class SecurityCodeActivity extends MSAppCompatActivity implements View.OnClickListener {
    TextView char_1_textview;
    TextView char_2_textview;
    TextView char_3_textview;
    TextView char_4_textview;
    TextView char_5_textview;
    TextView char_6_textview;
    LinearLayout pad_1_linearlayout;
    LinearLayout pad_2_linearlayout;
    LinearLayout pad_3_linearlayout;
    LinearLayout pad_4_linearlayout;
    LinearLayout pad_5_linearlayout;
    LinearLayout pad_6_linearlayout;
    LinearLayout pad_7_linearlayout;
    LinearLayout pad_8_linearlayout;
    LinearLayout pad_9_linearlayout;
    LinearLayout pad_0_linearlayout;
    LinearLayout pad_del_linearlayout;
    TextView forgot_textview;
    TextView titleToolbar;
    /**
     * Read once in onCreate. Index 0 is sent as member_id and index 2 as recipient or phone, so
     * the array needs at least three entries.
     */
    String[] userdata;
    String session_id;
    /**
     * Number of digits entered for the current mode, from 0 to 6. show_char draws from it, and
     * onClick stops adding digits once it reaches 6.
     */
    int count_char = 0;
    /**
     * Holds one of new_security_code, confirm_security_code, existing_security_code,
     * old_security_code or reset_security_code, and is compared case-insensitively everywhere. It
     * picks which buffer receives digits and what happens at the sixth digit.
     */
    String mode;
    Bundle extras;
    SQLiteDatabase db;
    /**
     * Each field holds the latest task of its kind. A new instance is created for every run,
     * including retries.
     */
    checkCodeAsyncTask check_code_task;
    registerNewCodeAsyncTask register_new_code_task;
    /**
     * Digit buffer for the new, existing and reset modes. It is kept when the mode moves to
     * confirm, so the confirm step can compare against it.
     */
    String security_code;
    String confirm_security_code;
    /**
     * Copies security_code while the user types in reset mode. When it is non-empty,
     * registerNewCodeAsyncTask uses the reset action and form, and back from confirm returns to
     * reset mode.
     */
    String reset_security_code;
    String verification_code;
    /**
     * The current code typed in old mode. It is kept after a successful check, so the change
     * request can send it as pin_code and back can return to the old-code step.
     */
    String old_security_code;
    Toolbar main_toolbar;
    TextView title_textview;
    TextView detail_textview;
    ProgressBar security_code_progressbar;
    AesCbcWithIntegrity.SecretKeys security_keys;
    AesCbcWithIntegrity.CipherTextIvMac security_code_encrypted;
    Helper helper;
    DataBaseHelper db_helper;
    /**
     * Intent extras. A non-null from makes a successful save finish back to the caller instead of
     * opening MainActivity. A non-null first hides the up arrow at start.
     */
    String from;
    String first;

    /**
     * Shared by the reset prompt and the error dialogs of all three tasks. Every use builds a new
     * builder.
     */
    AlertDialog.Builder builder;

    forgotPINAsyncTask forgot_pin_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinpad);
        helper = new Helper(getApplicationContext());
        db_helper = new DataBaseHelper(getApplicationContext());

        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        // The buffers start as empty strings, not null, because later code calls equalsIgnoreCase
        // on them and builds them by concatenation.
        reset_security_code = "";
        security_code = "";
        confirm_security_code = "";
        old_security_code = "";

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        security_code_progressbar = (ProgressBar) findViewById(R.id.security_code_progressbar);
        title_textview = (TextView) findViewById(R.id.title_textview);
        detail_textview = (TextView) findViewById(R.id.detail_textview);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        first = getIntent().getStringExtra("first");
        from = getIntent().getStringExtra("from");

        // This must run before getSupportActionBarToolbar, which calls getSupportActionBar.
        setSupportActionBar(main_toolbar);
        getSupportActionBarToolbar(first);

        char_1_textview = (TextView) findViewById(R.id.char_1_textview);
        char_2_textview = (TextView) findViewById(R.id.char_2_textview);
        char_3_textview = (TextView) findViewById(R.id.char_3_textview);
        char_4_textview = (TextView) findViewById(R.id.char_4_textview);
        char_5_textview = (TextView) findViewById(R.id.char_5_textview);
        char_6_textview = (TextView) findViewById(R.id.char_6_textview);
        forgot_textview = (TextView) findViewById(R.id.forgot_textview);

        pad_1_linearlayout = (LinearLayout) findViewById(R.id.pad_1_linearlayout);
        pad_2_linearlayout = (LinearLayout) findViewById(R.id.pad_2_linearlayout);
        pad_3_linearlayout = (LinearLayout) findViewById(R.id.pad_3_linearlayout);
        pad_4_linearlayout = (LinearLayout) findViewById(R.id.pad_4_linearlayout);
        pad_5_linearlayout = (LinearLayout) findViewById(R.id.pad_5_linearlayout);
        pad_6_linearlayout = (LinearLayout) findViewById(R.id.pad_6_linearlayout);
        pad_7_linearlayout = (LinearLayout) findViewById(R.id.pad_7_linearlayout);
        pad_8_linearlayout = (LinearLayout) findViewById(R.id.pad_8_linearlayout);
        pad_9_linearlayout = (LinearLayout) findViewById(R.id.pad_9_linearlayout);
        pad_0_linearlayout = (LinearLayout) findViewById(R.id.pad_0_linearlayout);
        pad_del_linearlayout = (LinearLayout) findViewById(R.id.pad_del_linearlayout);

        // The title appears in the txt_toolbar view, so the toolbar's own title is set to an empty
        // string.
        titleToolbar.setText(Language.getLanguage(getString(R.string.security_code)));
        main_toolbar.setTitle("");

        // Each key's tag is also its value. onClick adds the tag text to the active buffer and
        // recognises the delete key by the tag "DEL".
        pad_1_linearlayout.setTag("1");
        pad_2_linearlayout.setTag("2");
        pad_3_linearlayout.setTag("3");
        pad_4_linearlayout.setTag("4");
        pad_5_linearlayout.setTag("5");
        pad_6_linearlayout.setTag("6");
        pad_7_linearlayout.setTag("7");
        pad_8_linearlayout.setTag("8");
        pad_9_linearlayout.setTag("9");
        pad_0_linearlayout.setTag("0");
        pad_del_linearlayout.setTag("DEL");

        pad_1_linearlayout.setOnClickListener(this);
        pad_2_linearlayout.setOnClickListener(this);
        pad_3_linearlayout.setOnClickListener(this);
        pad_4_linearlayout.setOnClickListener(this);
        pad_5_linearlayout.setOnClickListener(this);
        pad_6_linearlayout.setOnClickListener(this);
        pad_7_linearlayout.setOnClickListener(this);
        pad_8_linearlayout.setOnClickListener(this);
        pad_9_linearlayout.setOnClickListener(this);
        pad_0_linearlayout.setOnClickListener(this);
        pad_del_linearlayout.setOnClickListener(this);

        // Without a mode extra the screen sets a new code.
        mode = "new_security_code";
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("mode") != null) {
                mode = extras.getString("mode");
            }
        }

        // extras is non-null here, because mode can only be reset_security_code if the extras
        // supplied it.
        if (mode.equalsIgnoreCase("reset_security_code")) {
            verification_code = extras.getString("verification_code");
        }

        // A user past first login who did not come to check an old code or to reset is switched to
        // code checking, whatever mode was passed. For example, mode new_security_code after first
        // login becomes existing_security_code.
        if (!helper.isFirstLogin() && !mode.equalsIgnoreCase("old_security_code") && !mode.equalsIgnoreCase("reset_security_code")) {
            mode = "existing_security_code";

            // Fingerprint unlock is offered only when the hardware exists, the user enabled it and
            // a fingerprint is enrolled. Request code 1 is the one onActivityResult handles.
            if (Reprint.isHardwarePresent() && helper.isFingerEnabled() && Reprint.hasFingerprintRegistered()) {
                Intent intent = new Intent(getBaseContext(), FingerActivity.class);
                intent.putExtra("mode", "existing");
                startActivityForResult(intent, 1);
            }

            forgot_textview.setVisibility(View.VISIBLE);
            forgot_textview.setText(Language.getLanguage(getString(R.string.Reset_pin_Security_Code)));
        }

        // The listener is attached in every mode, but the link is made visible only in the check
        // branch above. "Yes" shows the progress bar and starts forgotPINAsyncTask. "No" only
        // closes the dialog.
        forgot_textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder = new AlertDialog.Builder(SecurityCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(Language.getLanguage(getString(R.string.apakah_anda_yakin_ingin_mereset_security_code)))
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                security_code_progressbar.setVisibility(View.VISIBLE);

                                forgot_pin_task = new forgotPINAsyncTask();
                                forgot_pin_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // No dialog is attached to an activity that is already finishing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });

        // Sets the title, the description and the empty slots for the mode chosen above.
        reset();
    }

    /**
     * The toolbar up arrow runs the same back logic, so it steps back through the modes rather
     * than simply closing.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Fingerprint unlock hands back the stored security code, which is then verified with the server
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                security_code = data.getStringExtra("security_code");

                // Marks the pad as full, so show_char draws six dots and digit presses are ignored
                // while the check runs. Mode is existing_security_code here, so checkCodeAsyncTask
                // sends security_code.
                count_char = 6;

                show_char();

                security_code_progressbar.setVisibility(View.VISIBLE);

                check_code_task = new checkCodeAsyncTask();
                check_code_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sets count_char to 0 and the labels for the current mode. It clears security_code only in
     * new and reset modes and confirm_security_code only in confirm mode. It leaves the
     * existing-mode and old-mode buffers alone, so callers that need those empty clear them first.
     */
    void reset() {
        count_char = 0;

        if (mode.equalsIgnoreCase("new_security_code") || mode.equalsIgnoreCase("reset_security_code")) {
            title_textview.setText(Language.getLanguage(getResources().getString(R.string.new_security_code)));
            detail_textview.setText(Language.getLanguage(getResources().getString(R.string.new_security_code_description)));

            security_code = "";
        } else if (mode.equalsIgnoreCase("confirm_security_code")) {
            title_textview.setText(Language.getLanguage(getResources().getString(R.string.confirm_new_security_code)));
            detail_textview.setText(Language.getLanguage(getResources().getString(R.string.confirm_new_security_code_description)));

            confirm_security_code = "";
        } else if (mode.equalsIgnoreCase("existing_security_code")) {
            title_textview.setText(Language.getLanguage(getResources().getString(R.string.security_code)));
            detail_textview.setText(Language.getLanguage(getResources().getString(R.string.existing_security_code_description)));
        } else if (mode.equalsIgnoreCase("old_security_code")) {
            title_textview.setText(Language.getLanguage(getResources().getString(R.string.security_code)));
            detail_textview.setText(Language.getLanguage(getResources().getString(R.string.existing_security_code_description)));
        }

        show_char();
    }


    /**
     * Fills the first count_char of the six slots with a dot and the rest with a dash. For
     * example, count_char 3 gives three dots and then three dashes. A value outside 0 to 6 leaves
     * the slots as they were.
     */
    void show_char() {
        if (count_char == 0) {
            char_1_textview.setText("-");
            char_2_textview.setText("-");
            char_3_textview.setText("-");
            char_4_textview.setText("-");
            char_5_textview.setText("-");
            char_6_textview.setText("-");
        }
        if (count_char == 1) {
            char_1_textview.setText("●");
            char_2_textview.setText("-");
            char_3_textview.setText("-");
            char_4_textview.setText("-");
            char_5_textview.setText("-");
            char_6_textview.setText("-");
        }
        if (count_char == 2) {
            char_1_textview.setText("●");
            char_2_textview.setText("●");
            char_3_textview.setText("-");
            char_4_textview.setText("-");
            char_5_textview.setText("-");
            char_6_textview.setText("-");
        }
        if (count_char == 3) {
            char_1_textview.setText("●");
            char_2_textview.setText("●");
            char_3_textview.setText("●");
            char_4_textview.setText("-");
            char_5_textview.setText("-");
            char_6_textview.setText("-");
        }
        if (count_char == 4) {
            char_1_textview.setText("●");
            char_2_textview.setText("●");
            char_3_textview.setText("●");
            char_4_textview.setText("●");
            char_5_textview.setText("-");
            char_6_textview.setText("-");
        }
        if (count_char == 5) {
            char_1_textview.setText("●");
            char_2_textview.setText("●");
            char_3_textview.setText("●");
            char_4_textview.setText("●");
            char_5_textview.setText("●");
            char_6_textview.setText("-");
        }
        if (count_char == 6) {
            char_1_textview.setText("●");
            char_2_textview.setText("●");
            char_3_textview.setText("●");
            char_4_textview.setText("●");
            char_5_textview.setText("●");
            char_6_textview.setText("●");
        }
    }

    /**
     * A non-null argument hides the home and up buttons, and null shows them. The string's content
     * is not read, so onBackPressed passes "first" only to hide them.
     */
    void getSupportActionBarToolbar(String first) {
        if (first != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * DEL clears the whole buffer of the current mode, not one digit, and then reset sets
     * count_char to 0. Any other key is treated as a digit taken from its tag.
     */
    public void onClick(View view) {
        if (view.getTag().toString().equalsIgnoreCase("DEL")) {
            // With nothing typed there is nothing to clear, but reset still redraws the labels and
            // slots.
            if (count_char != 0) {
                if (mode.equalsIgnoreCase("new_security_code") || mode.equalsIgnoreCase("existing_security_code") || mode.equalsIgnoreCase("reset_security_code")) {
                    security_code = "";
                } else if (mode.equalsIgnoreCase("confirm_security_code")) {
                    confirm_security_code = "";
                } else if (mode.equalsIgnoreCase("old_security_code")) {
                    old_security_code = "";
                }
            }
            reset();
        } else {
            boolean digit_added = false;
            // After six digits, more digit presses change nothing. This also blocks input while
            // the request started by the sixth digit is running.
            if (count_char != 6) {
                count_char++;
                digit_added = true;

                if (mode.equalsIgnoreCase("new_security_code") || mode.equalsIgnoreCase("existing_security_code") || mode.equalsIgnoreCase("reset_security_code")) {
                    security_code = security_code + view.getTag().toString();

                    // Keeps reset_security_code equal to the typed code, so it is still non-empty
                    // after the mode moves to confirm.
                    if (mode.equalsIgnoreCase("reset_security_code")) {
                        reset_security_code = security_code;
                    }
                } else if (mode.equalsIgnoreCase("confirm_security_code")) {
                    confirm_security_code = confirm_security_code + view.getTag().toString();
                } else if (mode.equalsIgnoreCase("old_security_code")) {
                    old_security_code = old_security_code + view.getTag().toString();
                }
            }

            // This runs on the key press that enters the sixth digit, so that digit acts at once. For
            // example, digits 1-2-3-4-5-6 in new mode switch to confirm with an empty confirm
            // buffer.
            if (digit_added && count_char == 6) {
                // New and reset modes keep security_code, switch to confirm and show the up arrow,
                // so back can return to entering the first code.
                if (mode.equalsIgnoreCase("new_security_code") || mode.equalsIgnoreCase("reset_security_code")) {
                    if (mode.equalsIgnoreCase("new_security_code") || mode.equalsIgnoreCase("reset_security_code")) {
                        getSupportActionBarToolbar(null);
                    }

                    mode = "confirm_security_code";

                    reset();
                } else if (mode.equalsIgnoreCase("confirm_security_code")) {
                    // The comparison ignores case. On a match, the save request reads both buffers
                    // as they stand when it runs.
                    if (security_code.equalsIgnoreCase(confirm_security_code)) {
                        security_code_progressbar.setVisibility(View.VISIBLE);

                        register_new_code_task = new registerNewCodeAsyncTask();
                        register_new_code_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_PIN_Security_Code_anda_tidak_cocok_silakan_ulangi_kembali)), Toast.LENGTH_LONG).show();

                        // On a mismatch the mode stays confirm and reset clears only the confirm
                        // buffer. The user then types the confirmation again against the same
                        // first code.
                        count_char = 0;

                        reset();
                    }
                } else if (mode.equalsIgnoreCase("old_security_code") || mode.equalsIgnoreCase("existing_security_code")) {
                    security_code_progressbar.setVisibility(View.VISIBLE);

                    check_code_task = new checkCodeAsyncTask();
                    check_code_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // Redraws after every press. On DEL, reset has already done this once.
        show_char();
    }

    /**
     * Steps back through the modes and does not call the superclass. The checks are separate ifs,
     * so a mode set by one block is tested again by the blocks after it in the same press.
     */
    @Override
    public void onBackPressed() {
        // In confirm mode with an empty confirm buffer, the mode goes back to new or to reset,
        // depending on reset_security_code. Trace for the new-code flow with old_security_code
        // empty: mode becomes new and reset clears security_code. The next block then finds
        // security_code empty and calls finish.
        if (mode.equalsIgnoreCase("confirm_security_code")) {
            // Hides the up arrow again when the screen was opened without a from extra.
            if (from == null) {
                getSupportActionBarToolbar("first");
            }
            if (!confirm_security_code.equalsIgnoreCase("")) {
                confirm_security_code = "";
                reset();
            } else if (confirm_security_code.equalsIgnoreCase("")) {
                if (reset_security_code.equalsIgnoreCase("")) {
                    mode = "new_security_code";
                    reset();
                } else {
                    mode = "reset_security_code";
                    reset();
                }
            }
        }

        // A non-empty buffer is cleared and the mode stays. An empty buffer returns to the
        // old-code step if an old code was checked, and otherwise closes the screen.
        if (mode.equalsIgnoreCase("new_security_code")) {
            if (!security_code.equalsIgnoreCase("")) {
                security_code = "";
                reset();
            } else if (security_code.equalsIgnoreCase("")) {
                if (!old_security_code.equalsIgnoreCase("")) {
                    mode = "old_security_code";
                    reset();
                } else {
                    finish();
                }
            }
        }

        // Reached directly in old mode or from the block above. A non-empty old_security_code is
        // cleared first, and the next back press with it empty cancels and closes.
        if (mode.equalsIgnoreCase("old_security_code")) {
            if (!old_security_code.equalsIgnoreCase("")) {
                old_security_code = "";
                reset();
            } else if (old_security_code.equalsIgnoreCase("")) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        // In check mode, the first back press clears typed digits. A back press with nothing typed
        // returns RESULT_CANCELED to the caller.
        if (mode.equalsIgnoreCase("existing_security_code")) {
            if (!security_code.equalsIgnoreCase("")) {
                security_code = "";
                reset();
            } else if (security_code.equalsIgnoreCase("")) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        // Clears security_code and its copy together, keeping them equal. With nothing typed, this
        // block only sets RESULT_CANCELED and does not call finish.
        if (mode.equalsIgnoreCase("reset_security_code")) {
            if (!security_code.equalsIgnoreCase("")) {
                security_code = "";
                reset_security_code = "";
                reset();
            } else if (security_code.equalsIgnoreCase("")) {
                setResult(RESULT_CANCELED);
            }
        }
    }

    /**
     * Saves the entered code. The reset path posts the verification code and the new value.
     * Otherwise it posts a PIN change with the old code if one was checked. onPostExecute then
     * stores local state and leaves the screen, or reports the error.
     */
    class registerNewCodeAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        String action;
        CertificatePinner.Builder certificate_pinner_builder;
        String auth_id;
        CertificatePinner certificate_pinner;
        String[] pinner;
        String error_message;

        public String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";

            // A non-empty reset_security_code marks the reset path, which uses its own action and
            // form fields.
            if (!reset_security_code.equalsIgnoreCase("")) {
                action = "MemberVerificationForget";
            } else {
                action = "MemberChangePIN";
            }

            // The URL is the scheme, then the production or development host from ConfigApp, then
            // the action name. For example, a secure production reset request ends in
            // MemberVerificationForget under https.
            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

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

            // The reset form sends confirm_security_code as new_value. Here it equals
            // security_code, because the confirm step starts this task only on a match.
            if (!reset_security_code.equalsIgnoreCase("")) {
                form_builder.add("module", "PIN");
                form_builder.add("recipient", userdata[2]);
                form_builder.add("code", verification_code);
                form_builder.add("new_value", confirm_security_code);
                form_builder.add("session_id", session_id);
                form_builder.add("lang", helper.getLanguage());
            } else {
                form_builder.add("session_id", session_id);
                form_builder.add("lang", helper.getLanguage());
                form_builder.add("member_id", userdata[0]);
                form_builder.add("new_pin_code", security_code);

                // pin_code is sent only when an old code was checked first in old mode.
                if (!old_security_code.equalsIgnoreCase("")) {
                    form_builder.add("pin_code", old_security_code);
                }
            }

            FormBody form_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();
            // If execute throws IOException, response_code stays 0 and response_string stays null.
            // onPostExecute then takes the non-200 branch and reports error code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // The raw reply is logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        /**
         * Runs on the main thread after doInBackground. Any status other than 200 goes to the
         * retry dialog. A 200 reply is parsed for err_code, where "0" means the code was saved.
         */
        protected void onPostExecute(String result) {
            security_code_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.PIN_Security_Code_telah_berhasil_disimpan)), Toast.LENGTH_LONG).show();

                        // With fingerprint hardware present, the new code is encrypted with keys
                        // parsed from helper.getSecurityKey() and written to row id 1 of the
                        // security_code table. The member row is marked past first login, with
                        // finger_enable set. Without the hardware, only first_login is cleared.
                        if (Reprint.isHardwarePresent()) {
                            db_helper.openDataBase();
                            db = db_helper.getWritableDatabase();

                            ContentValues values = new ContentValues();

                            security_keys = AesCbcWithIntegrity.keys(helper.getSecurityKey());
                            security_code_encrypted = AesCbcWithIntegrity.encrypt(security_code, security_keys);
                            // CipherTextIvMac.toString gives the library's text form of the IV,
                            // MAC and ciphertext, which AesCbcWithIntegrity can parse back into an
                            // object.
                            values.put("security_code", security_code_encrypted.toString());
                            db.update("security_code", values, "id='1'", null);

                            values = new ContentValues();
                            values.put("first_login", "0");
                            values.put("finger_enable", "1");
                            db.update("member", values, "id='1'", null);
                            db_helper.close();

                            // With from present, the screen returns to its caller. Otherwise it
                            // opens MainActivity, and this branch also clears activities above it.
                            if (from != null) {
                                finish();
                            } else {
                                Intent main = new Intent(getBaseContext(), MainActivity.class);
                                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(main);
                                finish();
                            }
                        } else {
                            db_helper.openDataBase();
                            db = db_helper.getWritableDatabase();

                            ContentValues values = new ContentValues();
                            values.put("first_login", "0");
                            db.update("member", values, "id='1'", null);
                            db_helper.close();

                            if (from != null) {
                                finish();
                            } else {
                                Intent main = new Intent(getBaseContext(), MainActivity.class);
                                startActivity(main);
                                finish();
                            }
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // When opened with from, the user starts again from entering a new code.
                        // Other callers keep the full pad on screen.
                        if (from != null) {
                            mode = "new_security_code";
                            reset();
                        }

                        // err_code 2399 opens the login screen, finishes this task's activities
                        // and deletes the stored user data.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(SecurityCodeActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }

                        // On the reset path, err_code 2512 reopens MainActivity with the reset
                        // mode and the verification code as extras.
                        if (!reset_security_code.equalsIgnoreCase("") && response_json.getString("err_code").equalsIgnoreCase("2512")) {
                            Intent next = new Intent(getBaseContext(), MainActivity.class);
                            next.putExtra("security_code_mode", "reset_security_code");
                            next.putExtra("verification_code", verification_code);
                            startActivity(next);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // JSON and key or encryption failures are only printed. The progress bar is
                    // already hidden and the screen stays as it is.
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            } else {
                // Builds the message from the status. 500 and 404 have their own texts, and
                // anything else, including 0 after a network failure, gets the third text. Each
                // message ends with the code in brackets.
                error_message = "";

                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be dismissed with back. Retry runs a new task, because an
                // AsyncTask instance executes only once. Cancel closes the activity.
                builder = new AlertDialog.Builder(SecurityCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                security_code_progressbar.setVisibility(View.VISIBLE);

                                register_new_code_task = new registerNewCodeAsyncTask();
                                register_new_code_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
     * Asks the server whether the typed code is correct in old and existing modes, then moves on,
     * returns the code to the caller, or clears the pad.
     */
    class checkCodeAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        String action;
        CertificatePinner.Builder certificate_pinner_builder;
        String auth_id;
        CertificatePinner certificate_pinner;
        String[] pinner;
        String error_message;

        public String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberCheckPIN";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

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

            System.out.println("current_lang = " + helper.getLanguage());
            form_builder = new FormBody.Builder();
            System.out.println("langCode = "+helper.getLanguage());
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", userdata[0]);


            // Old mode sends the old-code buffer. Existing mode, including fingerprint unlock,
            // sends security_code.
            if (mode.equalsIgnoreCase("old_security_code")) {
                form_builder.add("pin_code", old_security_code);
            } else {
                form_builder.add("pin_code", security_code);
            }

            FormBody form_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();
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
         * Same status handling as the save task. On a 200 reply, err_code "0" means the code
         * matched.
         */
        protected void onPostExecute(String result) {
            security_code_progressbar.setVisibility(View.GONE);

            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        // A correct old code moves on to entering a new one. old_security_code is
                        // kept for the change request and for stepping back.
                        if (mode.equalsIgnoreCase("old_security_code")) {
                            mode = "new_security_code";

                            reset();
                        } else {
                            // In check mode, the checked code goes back to the caller as RESULT_OK
                            // data, and the screen closes.
                            Intent intent = new Intent();
                            intent.putExtra("security_code", security_code);
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    } else {
                        // Both buffers are cleared here because reset does not clear them in
                        // existing or old mode, so the next attempt starts from an empty pad.
                        security_code = "";
                        old_security_code = "";
                        count_char = 0;

                        reset();

                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // Here user data is deleted before finishAffinity, and the login screen
                        // starts after it. The other two tasks do these in the reverse order.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            helper.forceDeleteUserData();

                            Intent proceed = new Intent(getBaseContext(), LoginActivity.class);
                            finishAffinity();
                            startActivity(proceed);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Retry starts a new check, which re-sends whichever buffer the current mode
                // selects. Cancel closes the activity.
                error_message = "";

                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(SecurityCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                security_code_progressbar.setVisibility(View.VISIBLE);

                                check_code_task = new checkCodeAsyncTask();
                                check_code_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
     * Requests a verification code for a PIN reset for the recipient in userdata[2], then opens
     * the verification screen.
     */
    class forgotPINAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server;
        OkHttpClient client;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        String action;
        CertificatePinner.Builder certificate_pinner_builder;
        String auth_id;
        CertificatePinner certificate_pinner;
        String[] pinner;
        String error_message;

        public String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberRequestForget";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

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
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("recipient", userdata[2]);
            form_builder.add("module", "PIN");

            FormBody form_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();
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

        protected void onPostExecute(String result) {
            // The progress bar is hidden only on a 200 reply. On other statuses it stays visible
            // until the dialog's cancel hides it or retry starts another request.
            if (response_code == 200) {
                security_code_progressbar.setVisibility(View.GONE);

                try {
                    response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Sebuah_sms_telah_dikirimkan_ke_nomor_ponsel_anda_berisi_kode_verifikasi_mohon_cek_ponsel_anda)), Toast.LENGTH_LONG).show();

                        // On success, VerificationCodeActivity replaces this screen in forgot_pin
                        // mode, with userdata[2] passed as phone.
                        Intent intent = new Intent(getBaseContext(), VerificationCodeActivity.class);
                        intent.putExtra("mode", "forgot_pin");
                        intent.putExtra("phone", userdata[2]);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(SecurityCodeActivity.this, LoginActivity.class));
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

                builder = new AlertDialog.Builder(SecurityCodeActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                security_code_progressbar.setVisibility(View.VISIBLE);

                                forgot_pin_task = new forgotPINAsyncTask();
                                forgot_pin_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            // Unlike the other tasks, cancel here keeps the activity open and only
                            // hides the progress bar.
                            public void onClick(DialogInterface dialog, int id) {
                                security_code_progressbar.setVisibility(View.GONE);
                            }
                        });

                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
