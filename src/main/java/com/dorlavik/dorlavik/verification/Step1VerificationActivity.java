/*
 * First step of account verification: the user picks an identity document type and photographs the
 * card. Tapping the button starts the camera with photo_file as its output. onActivityResult then
 * passes that photo to UCrop for a square JPEG crop under request code 99. When the crop returns,
 * it starts Step2VerificationActivity with the cropped file's path, its name and the chosen type,
 * then finishes itself. photo_file, id_type and activity_code are the state shared by onCreate,
 * the two listeners and onActivityResult.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.yalantis.ucrop.UCrop;

import id.co.ittron.multilanguage.Language;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Step1VerificationActivity extends MSAppCompatActivity {

    // UI
    Toolbar main_toolbar;
    TextView titleToolbar;
    Button take_picture_btn;
    Spinner identity_spinner;
    TextView tipe_identitas_tv, pastikan_seluruh_kartu, pastikan_kartu_identitas, pastikan_kamu_mengambil;
    TextView sistem_kami_menjamin, ketentuan_foto_kartu_identitas_tv;

    // Var
    String id_type, identity_picture_name;
    Helper helper;
    /**
     * photo_file is made once in onCreate and is where the camera writes. onActivityResult reads
     * that same file back, so it must still point there when the camera result arrives.
     */
    File photo_file, identity_picture_path;
    /**
     * activity_code is the camera request code, set to 1 in onCreate. The crop uses the fixed code
     * 99, and onActivityResult tells the two results apart by these values.
     */
    int activity_code;
    /**
     * The labels are added in spinner order, so a position reported by the spinner indexes
     * straight into this list.
     */
    ArrayList<String> list_id_type;
    ArrayAdapter<String> list_id_type_adapter;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step1_verify_customer);

        // Helper
        helper = new Helper(getApplicationContext());

        // File photo
        photo_file = helper.createFileForPhoto();

        // UI
        identity_spinner = (Spinner) findViewById(R.id.identity_spinner);
        take_picture_btn = (Button) findViewById(R.id.take_picture_btn);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        tipe_identitas_tv = (TextView) findViewById(R.id.tipe_identitas_tv);
        ketentuan_foto_kartu_identitas_tv = (TextView) findViewById(R.id.ketentuan_foto_kartu_identitas_tv);
        pastikan_seluruh_kartu = (TextView) findViewById(R.id.pastikan_seluruh_kartu);
        pastikan_kartu_identitas = (TextView) findViewById(R.id.pastikan_kartu_identitas);
        pastikan_kamu_mengambil = (TextView) findViewById(R.id.pastikan_kamu_mengambil);
        sistem_kami_menjamin = (TextView) findViewById(R.id.sistem_kami_menjamin);

        // Spinner
        list_id_type = new ArrayList<>();
        list_id_type.add(Language.getLanguage(getString(R.string.ktp)));
        list_id_type.add(Language.getLanguage(getString(R.string.sim)));
        list_id_type.add(Language.getLanguage(getString(R.string.passport)));
        // id_type starts as the label of the first entry, the one the spinner shows by default, so
        // it holds a value even before the selection listener runs.
        id_type = Language.getLanguage(getString(R.string.ktp));

        // Set text
        tipe_identitas_tv.setText(Language.getLanguage(getString(R.string.tipe_identitas)));
        ketentuan_foto_kartu_identitas_tv.setText(Language.getLanguage(getString(R.string.ketentuan_foto_kartu_identitas)));
        pastikan_seluruh_kartu.setText("- " + Language.getLanguage(getString(R.string.pastikan_seluruh_kartu_identitas_kamu_muat_dalam_layar_foto)));
        pastikan_kartu_identitas.setText("- " + Language.getLanguage(getString(R.string.pastikan_kartu_identitas_kamu_masih_berlaku)));
        pastikan_kamu_mengambil.setText("- " + Language.getLanguage(getString(R.string.pastikan_kamu_mengambil_foto_kartu_identitas_versi_asli)));
        sistem_kami_menjamin.setText("- " + Language.getLanguage(getString(R.string.sistem_kami_menjamin_seluruh_data_kamu_aman_dan_rahasia_Tidak_dapat_digunakan_siapa_pun_kecuali_kamu)));
        take_picture_btn.setText(Language.getLanguage(getString(R.string.ambil_foto)).toUpperCase());

        // Init
        activity_code = 1;
        // Each label is shown with the platform's one-line simple_list_item_1 layout.
        list_id_type_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_id_type);
        identity_spinner.setAdapter(list_id_type_adapter);
        list_id_type_adapter.notifyDataSetChanged();
        titleToolbar.setText(Language.getLanguage(getString(R.string.verifikasi_akun)));
        // The built-in title is emptied so that only the titleToolbar TextView shows a title.
        // setSupportActionBar must run before getSupportActionBar, which then enables the up arrow
        // handled in onOptionsItemSelected.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Listener identity spinner
        identity_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The label string itself is stored, not its position, and it is sent to step 2 as
                // id_type. For example, picking position 2 stores the R.string.passport label.
                id_type = list_id_type.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Listener take picture btn
        take_picture_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_picture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app can handle the capture
                // Intent, and the tap then does nothing.
                if(intent_picture.resolveActivity(getPackageManager()) != null) {
                    // Up to API 19 a plain file Uri is passed. Newer versions get a content Uri
                    // from FileProvider, using the authority in R.string.package_name_provider, so
                    // the camera app can write to the file.
                    Uri uri = Build.VERSION.SDK_INT <= 19 ? Uri.fromFile(photo_file) : FileProvider.getUriForFile(Step1VerificationActivity.this, getResources().getString(R.string.package_name_provider), photo_file);
                    // With EXTRA_OUTPUT set, the camera writes the full image into photo_file, so
                    // the image is never read from the result Intent.
                    intent_picture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent_picture, activity_code);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled camera or crop, is ignored and the
        // user stays on this screen.
        if(resultCode == Activity.RESULT_OK) {

            // This is the camera result. The Uri is rebuilt exactly as in the click handler so
            // UCrop reads the file the camera just wrote. The crop goes to a new file in the app's
            // external Pictures directory, named crop_ plus the current yyyyMMdd_HHmmss stamp plus
            // .jpg.
            if(requestCode == activity_code) {
                // Get source uri
                Uri source_uri = Build.VERSION.SDK_INT <= 19 ? Uri.fromFile(photo_file) : FileProvider.getUriForFile(Step1VerificationActivity.this, getResources().getString(R.string.package_name_provider), photo_file);

                // File name of cropped picture
                String crop_name = "crop_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";

                // Get destination uri
                Uri destination_uri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + crop_name));

                // Options intent
                UCrop.Options options = new UCrop.Options();
                // The crop screen uses the app colours and hides its bottom controls. The 1:1
                // ratio with JPEG compression makes the saved identity picture a square JPEG.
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
                // UCrop.getOutput reads the destination Uri back from the crop result. That Uri
                // was built with Uri.fromFile, so getPath gives the file path.
                final Uri resultUri = UCrop.getOutput(data);
                identity_picture_path = new File(resultUri.getPath());
                // The name is the text after the last slash, so a path ending in
                // /Pictures/crop_x.jpg gives crop_x.jpg. If there is no slash, lastIndexOf gives
                // -1 and adding 1 keeps the whole path.
                identity_picture_name = identity_picture_path.getPath().substring(identity_picture_path.getPath().lastIndexOf("/") + 1);

                // Go to activity step 2
                Intent intent_step2 = new Intent(getBaseContext(), Step2VerificationActivity.class);
                // Step 2 reads these three extras by these exact keys and forwards them, so the
                // keys in both screens must match.
                intent_step2.putExtra("identity_picture_path", identity_picture_path.getPath());
                intent_step2.putExtra("identity_picture_name", identity_picture_name);
                intent_step2.putExtra("id_type", id_type);
                startActivity(intent_step2);
                // finish removes this screen from the back stack, which is why Step2's back
                // handling starts a new instance of this activity.
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow is handled like the back key.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
