/*
 * Second step of account verification: the user takes a selfie while holding the identity card. It
 * needs the extras id_type, identity_picture_path and identity_picture_name from step 1. A button
 * tap starts the camera writing to photo_file, and UCrop then crops the result to a square under
 * request code 99. The cropped file's path and name are sent, together with the step 1 extras, to
 * VerifyCustomerActivity before this screen finishes. Back and the up arrow start
 * Step1VerificationActivity again, because step 1 finished itself when it opened this screen.
 */
package com.dorlavik.dorlavik.verification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.yalantis.ucrop.UCrop;

import id.co.ittron.multilanguage.Language;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Step2VerificationActivity extends MSAppCompatActivity {

    // UI
    Toolbar main_toolbar;
    TextView titleToolbar;
    Button take_picture_btn;
    TextView ketentuan_selfie, sistem_kami_menjamin;
    TextView pastikan_kamu_muat, pastikan_kamu_tidak_buram, pastikan_ekspresi_selfie, pastikan_mengambil_selfie;

    // Var
    File identity_picture_path, photo_file, profile_picture_path;
    /**
     * id_type and identity_picture_name pass through unchanged from step 1. profile_picture_name
     * is set only after the crop returns.
     */
    String id_type, identity_picture_name, profile_picture_name;
    /**
     * activity_code is this screen's camera request code, set to 2 in onCreate. 99 is the crop's
     * code, as in step 1.
     */
    int activity_code;
    Helper helper;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step2_verify_customer);

        // Helper
        helper = new Helper(getApplicationContext());

        // File photo
        photo_file = helper.createFileForPhoto();

        // Init
        take_picture_btn = (Button) findViewById(R.id.take_picture_btn);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        ketentuan_selfie = (TextView) findViewById(R.id.ketentuan_selfie);
        pastikan_kamu_muat = (TextView) findViewById(R.id.pastikan_kamu_muat);
        pastikan_kamu_tidak_buram = (TextView) findViewById(R.id.pastikan_kamu_tidak_buram);
        pastikan_ekspresi_selfie = (TextView) findViewById(R.id.pastikan_ekspresi_selfie);
        pastikan_mengambil_selfie = (TextView) findViewById(R.id.pastikan_mengambil_selfie);
        sistem_kami_menjamin = (TextView) findViewById(R.id.sistem_kami_menjamin);

        // Init
        activity_code = 2;

        // Set text
        ketentuan_selfie.setText(Language.getLanguage(getString(R.string.Ketentuan_selfie_dengan_kartu_identitas)));
        sistem_kami_menjamin.setText(Language.getLanguage(getString(R.string.sistem_kami_menjamin_seluruh_data_kamu_aman_dan_rahasia_Tidak_dapat_digunakan_siapa_pun_kecuali_kamu)));
        pastikan_kamu_muat.setText("- " + Language.getLanguage(getString(R.string.pastikan_seluruh_wajah_dan_kartu_identitas_kamu_muat_dalam_layar_foto)));
        pastikan_kamu_tidak_buram.setText("- " + Language.getLanguage(getString(R.string.Pastikan_seluruh_wajah_dan_kartu_identitas_kamu_tidak_buram)));
        pastikan_ekspresi_selfie.setText("- " + Language.getLanguage(getString(R.string.Pastikan_ekspresi_selfie_kamu_menyerupai_wajah_kamu_di_kartu_identitas)));
        pastikan_mengambil_selfie.setText("- " + Language.getLanguage(getString(R.string.Pastikan_mengambil_selfie_dengan_menunjukkan_kartu_identitas_di_samping_kamu_langsung_dari_kamera_HP_kamu)));
        take_picture_btn.setText(Language.getLanguage(getString(R.string.ambil_foto)).toUpperCase());

        // Extras
        extras = getIntent().getExtras();
        // These extras are required. getExtras returns null when the Intent carries none, and new
        // File with a null path throws. This screen therefore works only when opened with all
        // three keys, as step 1 does.
        id_type = extras.getString("id_type");
        identity_picture_path = new File(extras.getString("identity_picture_path"));
        identity_picture_name = extras.getString("identity_picture_name");

        // Init
        titleToolbar.setText(Language.getLanguage(getString(R.string.verifikasi_akun)));
        // The built-in title is emptied so only titleToolbar shows. The action bar must be set
        // before getSupportActionBar is used.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Listener take picture btn
        take_picture_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_picture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can handle the capture Intent, the tap does nothing.
                if(intent_picture.resolveActivity(getPackageManager()) != null) {
                    // Up to API 19 a file Uri is used. Newer versions get a FileProvider content
                    // Uri with the authority from R.string.package_name_provider, so the camera
                    // can write photo_file.
                    Uri uri = Build.VERSION.SDK_INT <= 19 ? Uri.fromFile(photo_file) : FileProvider.getUriForFile(Step2VerificationActivity.this, getResources().getString(R.string.package_name_provider), photo_file);
                    intent_picture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent_picture, activity_code);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed camera and crop results are ignored, and the user stays here to
        // retry.
        if(resultCode == Activity.RESULT_OK) {

            // The source Uri is rebuilt the same way as at launch so UCrop reads the selfie the
            // camera wrote to photo_file. The output is a new crop_ file stamped to the second,
            // placed in the app's external Pictures directory.
            if(requestCode == activity_code) {
                // Get source uri
                Uri source_uri = Build.VERSION.SDK_INT <= 19 ? Uri.fromFile(photo_file) : FileProvider.getUriForFile(Step2VerificationActivity.this, getResources().getString(R.string.package_name_provider), photo_file);

                // File name of cropped picture
                String crop_name = "crop_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";

                // Get destination uri
                Uri destination_uri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + crop_name));

                // Options intent
                UCrop.Options options = new UCrop.Options();
                // Same crop settings as step 1: app colours, hidden bottom controls, JPEG output
                // and a fixed 1:1 square.
                options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorAccent2));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setHideBottomControls(true);
                options.setToolbarTitle(Language.getLanguage(getString(R.string.edit_gambar)));
                options.setLogoColor(Color.parseColor("#000000"));
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.withAspectRatio(1, 1);

                // Start crop activity
                UCrop.of(source_uri, destination_uri)
                        .withOptions(options)
                        .start(this, 99);
            }
            else if(requestCode == 99) {

                // The cropped file's Uri comes back through UCrop.getOutput. Being a file Uri, its
                // getPath is a usable file path.
                final Uri resultUri = UCrop.getOutput(data);
                profile_picture_path = new File(resultUri.getPath());
                // For example, a path ending in /Pictures/crop_y.jpg gives the name crop_y.jpg,
                // the text after the last slash.
                profile_picture_name = profile_picture_path.getPath().substring(profile_picture_path.getPath().lastIndexOf("/") + 1);

                // Go to activity step 3
                Intent intent_step3 = new Intent(getBaseContext(), VerifyCustomerActivity.class);

                // Must be send
                intent_step3.putExtra("identity_picture_path", identity_picture_path.getPath());
                // The next screen gets all five extras, with both paths as plain path strings in
                // the same form step 1 used.
                intent_step3.putExtra("identity_picture_name", identity_picture_name);
                intent_step3.putExtra("profile_picture_path", profile_picture_path.getPath());
                intent_step3.putExtra("profile_picture_name", profile_picture_name);
                intent_step3.putExtra("id_type", id_type);
                startActivity(intent_step3);
                // Finishing here means back from the next screen does not return to this selfie
                // step.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A fresh step 1 is started and this screen closes, so the identity photo is taken again.
        // The step 1 extras held here are discarded.
        startActivity(new Intent(getBaseContext(), Step1VerificationActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through the onBackPressed override above, so it also returns to a new
        // step 1.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
