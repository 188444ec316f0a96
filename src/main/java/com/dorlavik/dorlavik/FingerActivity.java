/*
 * Fingerprint screen driven by the "mode" extra. In onResume, if a fingerprint is enrolled,
 * Reprint authentication starts; otherwise a button leads to the system security settings. On
 * success, register mode sets finger_enable to "1" on member row id 1. One second later
 * finger_runnable finishes with RESULT_OK; in other modes it first decrypts the stored security
 * code and returns it as "security_code". Pressing back asks for confirmation unless
 * helper.isFingerEnabled() is already true.
 */
package com.dorlavik.dorlavik;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.tozny.crypto.android.AesCbcWithIntegrity.CipherTextIvMac;
import com.tozny.crypto.android.AesCbcWithIntegrity.SecretKeys;

import id.co.ittron.multilanguage.Language;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

public class FingerActivity extends MSAppCompatActivity {

    Handler finger_handler;
    Runnable finger_runnable;
    ImageView fingerprint_imageview;
    TextView status_textview, title_textview, detail_textview;
    Button register_button;
    Helper helper;
    Bundle extras;
    /**
     * The launching intent must carry extras with a "mode" string; both are used without null
     * checks.
     */
    String mode, security_code;
    DataBaseHelper db_helper;
    SQLiteDatabase db;
    AlertDialog.Builder builder;
    SecretKeys security_keys;
    CipherTextIvMac security_code_encrypted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger);

        helper = new Helper(getApplicationContext());
        db_helper = new DataBaseHelper(getApplicationContext());

        fingerprint_imageview = (ImageView) findViewById(R.id.fingerprint_imageview);
        status_textview = (TextView) findViewById(R.id.status_textview);
        register_button = (Button) findViewById(R.id.register_button);
        title_textview = (TextView) findViewById(R.id.title_textview);
        detail_textview = (TextView)findViewById(R.id.detail_textview);
        extras = getIntent().getExtras();
        mode = extras.getString("mode");
        title_textview.setText(Language.getLanguage(getString(R.string.new_fingerprint)));
        detail_textview.setText(Language.getLanguage(getString(R.string.new_fingerprint_detail)));
        // On a decryption error the exception is logged, and the activity finishes with a
        // cancelled result.
        finger_runnable = new Runnable(){
            @Override
            public void run(){
                try {
                    Intent intent = new Intent();
                    if(!mode.equalsIgnoreCase("register")){
                        // The stored key string and the stored ciphertext string are parsed, then
                        // decryptString checks integrity before returning the plain code. A key or
                        // data mismatch raises one of the exceptions caught below.
                        security_keys = AesCbcWithIntegrity.keys(helper.getSecurityKey());
                        security_code_encrypted = new CipherTextIvMac(helper.getSecurityCode());
                        security_code = AesCbcWithIntegrity.decryptString(security_code_encrypted, security_keys);
                        intent.putExtra("security_code", security_code);
                    }
                    // In register mode the result is RESULT_OK with an empty intent; only other
                    // modes attach security_code.
                    setResult(RESULT_OK, intent);
                    finish();
                }catch(InvalidKeyException e){
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                }catch(GeneralSecurityException e){
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };

        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system security settings; when the user returns, onResume checks
                // enrollment again.
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        // Because this runs on every resume, enrolling a finger in settings and coming back
        // switches the screen straight to authentication.
        if(Reprint.hasFingerprintRegistered()){
            fingerprint_imageview.setColorFilter(null);
            status_textview.setText(Language.getLanguage(getString(R.string.silakan_letakkan_jari_anda_yang_terdaftar_pada_sensor_fingerprint_perangkat_anda)));
            register_button.setVisibility(View.GONE);

            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    fingerprint_imageview.setColorFilter(Color.parseColor("#27ae60"));
                    status_textview.setText(Language.getLanguage(getString(R.string.fingerprint_terverifikasi)));
                    status_textview.setTextColor(Color.parseColor("#27ae60"));
                    if(mode.equalsIgnoreCase("register")){
                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();
                        ContentValues finger_enable_values = new ContentValues();
                        finger_enable_values.put("finger_enable", "1");
                        // Only the member row with id '1' is updated; with no such row, nothing
                        // changes.
                        db.update("member", finger_enable_values, "id='1'", null);
                        db_helper.close();
                    }

                    finger_handler = new Handler();
                    // The one-second delay keeps the verified state on screen before the runnable
                    // finishes the activity.
                    finger_handler.postDelayed(finger_runnable, 1000);
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    fingerprint_imageview.setColorFilter(Color.parseColor("#c0392b"));
                    status_textview.setText(Language.getLanguage(getString(R.string.jari_tidak_dikenal_belum_terdaftar)));
                    status_textview.setTextColor(Color.parseColor("#c0392b"));
                }
            });
        }else{
            fingerprint_imageview.setColorFilter(Color.parseColor("#b9b9b9"));
            status_textview.setText(Language.getLanguage(getString(R.string.Maaf_anda_belum_melakukan_registrasi_fingerprint_pada_perangkat_anda)));
            register_button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed(){
        // When the feature is not yet enabled, the user must confirm leaving. "Yes" finishes
        // without setResult, so the caller gets RESULT_CANCELED; "No" just closes the dialog.
        if(!helper.isFingerEnabled()){
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(Language.getLanguage(getString(R.string.apakah_anda_yakin_tidak_ingin_menggunakan_fitur_fingerprint)))
                    .setCancelable(false)
                    .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // The dialog is not shown if the activity is already closing.
            if (!isFinishing()) {
                builder.show();
            }
        }else{
            finish();
        }
    }
}
