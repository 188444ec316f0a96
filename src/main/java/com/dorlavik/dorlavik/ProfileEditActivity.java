/*
 * Lets a signed-in member view and edit their profile: name, phone, gender, birthday, password,
 * profile picture and app language. On creation a background task fetches the profile from the
 * server and fills the form. Saving validates the form, then starts up to three tasks, run one
 * after another on the serial executor: image upload, password change and profile update. They
 * share activity fields for their input, and is_error carries failures between them. A successful
 * profile update writes the local member row and then either closes the screen or, after a
 * one-second delay, sends the language change and restarts the app. A cropped picture comes back
 * through onActivityResult and is uploaded only on the next save.
 */
package com.dorlavik.dorlavik;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener for the image-source bottom sheet, so the sheet callbacks below
 * receive the camera or gallery choice.
 */
public class ProfileEditActivity extends MSAppCompatActivity implements BottomSheetListener {
    /**
     * is_error is reset on every save attempt and is also set to true by the image and password
     * tasks when they fail, which stops the profile task's success path from running. The picker
     * refuses to open while is_uploading is true.
     */
    Boolean is_uploading, is_error;
    String[] userdata;
    /**
     * checkOldPassword holds the server's old_password flag; "1" means the old password must be
     * given before a new one is accepted. birthday holds the birthday text as entered (dd/MM/yyyy)
     * until the update tasks convert it for the server.
     */
    String session_id, new_password, confirm_new_password, name, phone, gender, security_code, profile_picture_name, birthday, birthdayString, dateCalendar, monthCalendar, yearCalendar, selected_lang, current_lang, old_password, checkOldPassword;
    SQLiteDatabase db;
    /**
     * Index into the language spinner, read from the helper so the spinner opens on the current
     * language.
     */
    int pos_lang;
    /**
     * photo_file is the camera's output target, created before the capture intent starts.
     * profile_picture_path is the cropped image waiting to be uploaded; it stays null until a crop
     * succeeds.
     */
    File photo_file, profile_picture_path;
    /**
     * Parallel lists indexed by spinner position: the spinner shows list_lang_country, and the
     * same position is read from list_lang_name as the value sent to the server.
     */
    ArrayList<String> list_lang_name, list_lang_country;
    Helper helper;
    DatePickerDialog birthdayDatepPickerDialog;
    /**
     * format gives the displayed birthday (dd/MM/yyyy). sdf parses the slash-joined year-first
     * string that the date picker callback builds.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US), sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    Calendar todayCalender;
    updateProfileAsyncTask update_profile_task;
    updateProfileImageAsyncTask update_profile_image_task;
    changeLangAsyncTask change_lang_task;
    /**
     * The handler is created when the save is confirmed, and the runnable in getUserData;
     * updateProfileAsyncTask needs both to schedule the language change.
     */
    Handler profil_handler;
    Runnable profil_runnable;
    changePasswordAsyncTask change_password_task;

    DataBaseHelper db_helper;
    /**
     * Used only for request code 3: keys come from helper.getSecurityKey() and encrypt the
     * returned security code before it is stored.
     */
    AesCbcWithIntegrity.CipherTextIvMac security_code_encrypted;
    AesCbcWithIntegrity.SecretKeys security_keys;
    BottomSheet.Builder pick_image_menu_builder;
    AlertDialog.Builder builder;

    ProgressBar user_progressbar;
    Toolbar main_toolbar;
    TextView titleToolbar;
    CircleImageView profile_circle_image_view;
    ImageView info_expired;
    EditText email_edittext, name_edittext, phone_edittext, oldpassword_edittext, newpassword_edittext, confirm_newpassword_edittext, birthdayProfileEditText;
    TextView member_email, member_name, member_phone, member_expired, member_gender, date_expired;
    LinearLayout member_expired_layout, image_cvv_layout, linePassword, layout_masa_aktif,lineOldPassword;
    Spinner edit_lang;
    Button submit_btn;
    RadioButton male_radiobutton, female_radiobutton;
    TextView member_expired_label,txtEdit,bahasaLabelTextView,emailProfilLabelTextView,namaProfilLabelTextView,noHandphoneProfilLabelTextView,birthdayProfilLabelTextView,jenisKelaminProfilLabelTextView,masaAktifProfilLabelTextView,passwordlama_tv,password_baru_tv,konfirmasipassword_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById() binds the views. The session id and
        // userdata are read before any task starts because every request uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        is_uploading = false;
        helper = new Helper(this);
        db_helper = new DataBaseHelper(this);
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        // Order matters: language() and getUserData() write into views that only exist after this
        // binding, and action() attaches listeners to them.
        findViewById();
        titleToolbar.setText(Language.getLanguage("Ubah Profil"));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        language();
        getUserData();
        action();
    }

    /**
     * Binds every view used by the activity to its field. It also prepares the image-source bottom
     * sheet with this activity as its listener, ready for the profile picture click.
     */
    void findViewById() {
        user_progressbar = (ProgressBar) findViewById(R.id.user_progressbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        image_cvv_layout = (LinearLayout) findViewById(R.id.image_cvv_layout);
        profile_circle_image_view = (CircleImageView) findViewById(R.id.profile_circle_image_view);
        member_email = (TextView) findViewById(R.id.member_email);
        member_name = (TextView) findViewById(R.id.member_name);
        member_gender = (TextView) findViewById(R.id.member_gender);
        member_phone = (TextView) findViewById(R.id.member_phone);
        member_expired = (TextView) findViewById(R.id.member_expired);
        member_expired_layout = (LinearLayout) findViewById(R.id.member_expired_layout);

        emailProfilLabelTextView = (TextView) findViewById(R.id.email_label_profil);
        member_expired_label = (TextView) findViewById(R.id.member_expired_label);
        namaProfilLabelTextView = (TextView) findViewById(R.id.nama_profil_label);
        noHandphoneProfilLabelTextView = (TextView) findViewById(R.id.no_telp_label);
        birthdayProfilLabelTextView = (TextView) findViewById(R.id.birthday_label);
        jenisKelaminProfilLabelTextView = (TextView) findViewById(R.id.jenisKelaminlabel);
        masaAktifProfilLabelTextView = (TextView) findViewById(R.id.masa_aktif_label);
        passwordlama_tv = (TextView) findViewById(R.id.passwordlama_tv);
        password_baru_tv = (TextView) findViewById(R.id.password_baru_tv);
        konfirmasipassword_tv = (TextView) findViewById(R.id.konfirmasipassword_tv);
        bahasaLabelTextView = (TextView) findViewById(R.id.bahasa_label);
        txtEdit = (TextView) findViewById(R.id.txtEdit);


        info_expired = (ImageView) findViewById(R.id.info_expired);
        layout_masa_aktif = (LinearLayout) findViewById(R.id.layout_masa_aktif);
        lineOldPassword = (LinearLayout) findViewById(R.id.lineOldPassword);
        email_edittext = (EditText) findViewById(R.id.email_edittext);
        name_edittext = (EditText) findViewById(R.id.name_edittext);
        phone_edittext = (EditText) findViewById(R.id.phone_edittext);
        birthdayProfileEditText = (EditText) findViewById(R.id.et_profilbirthday);

        male_radiobutton = (RadioButton) findViewById(R.id.male_radiobutton);
        female_radiobutton = (RadioButton) findViewById(R.id.female_radiobutton);
        date_expired = (TextView) findViewById(R.id.date_expired);
        oldpassword_edittext = (EditText) findViewById(R.id.oldpassword_edittext);
        newpassword_edittext = (EditText) findViewById(R.id.newpassword_edittext);
        confirm_newpassword_edittext = (EditText) findViewById(R.id.confirm_newpassword_edittext);
        linePassword = (LinearLayout) findViewById(R.id.linePassword);
        edit_lang = (Spinner) findViewById(R.id.edit_lang);
        submit_btn = (Button) findViewById(R.id.submit_btn);

        pick_image_menu_builder = new BottomSheet.Builder(this).setSheet(R.menu.pick_image_menu).setListener(this).setTitle(Language.getLanguage(getString(R.string.Ambil_gambar_dari)));
    }

    /**
     * Fills every label, hint and button with text run through Language.getLanguage, so the screen
     * follows the app's selected language and not only the device locale.
     */
    void language(){
        txtEdit.setText(Language.getLanguage(getString(R.string.edit)));
        namaProfilLabelTextView.setText(Language.getLanguage(getString(R.string.Nama)));
        emailProfilLabelTextView.setText(Language.getLanguage(getString(R.string.email)));
        noHandphoneProfilLabelTextView.setText(Language.getLanguage(getString(R.string.noHandphone)));
        birthdayProfilLabelTextView.setText(Language.getLanguage(getString(R.string.Birthday)));
        jenisKelaminProfilLabelTextView.setText(Language.getLanguage(getString(R.string.jenis_kelamin)));
        masaAktifProfilLabelTextView.setText(Language.getLanguage(getString(R.string.masaAktif)));
        birthdayProfileEditText.setHint(Language.getLanguage(getString(R.string.Birthday)));
        member_expired_label.setText(Language.getLanguage(getString(R.string.Valid_Hingga)));
        oldpassword_edittext.setHint(Language.getLanguage(getString(R.string.Password_lama)));
        passwordlama_tv.setText(Language.getLanguage(getString(R.string.Password_lama)));
        confirm_newpassword_edittext.setHint(Language.getLanguage(getString(R.string.konfirmasi_password)));
        konfirmasipassword_tv.setText(Language.getLanguage(getString(R.string.konfirmasi_password)));
        newpassword_edittext.setHint(Language.getLanguage(getString(R.string.Password_baru)));
        password_baru_tv.setText(Language.getLanguage(getString(R.string.Password_baru)));
        submit_btn.setText(Language.getLanguage(getString(R.string.simpan_profil)));
        bahasaLabelTextView.setText(Language.getLanguage(getString(R.string.bahasa)));
        male_radiobutton.setText(Language.getLanguage(getString(R.string.pria)));
        female_radiobutton.setText(Language.getLanguage(getString(R.string.wanita)));
    }

    /**
     * Starts the profile fetch in the background and fills the language spinner on the main thread
     * in the meantime. It also prepares the runnable that later sends the language change. The
     * progress bar is shown here and hidden in the task's onPostExecute.
     */
    void getUserData() {
        user_progressbar.setVisibility(View.VISIBLE);

        // Uses THREAD_POOL_EXECUTOR instead of execute() so this request does not queue behind
        // other AsyncTasks on the serial executor.
        new getMemberProfileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        list_lang_name = helper.getAvailableLanguage();
        list_lang_country = helper.getAvailableCountry();
        current_lang = helper.getLanguage();
        pos_lang = helper.getLanguageId();

        // Each spinner row shows a country entry; the matching language name is looked up by the
        // same position when an item is selected.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_language, list_lang_country);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        edit_lang.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Setting the selection fires onItemSelected once the listener from action() is attached,
        // so selected_lang starts as the current language; without a change, the save path then
        // skips the language request.
        edit_lang.setSelection(pos_lang);

        // Posted only by updateProfileAsyncTask after a successful save when the chosen language
        // differs from current_lang. It then runs a separate request that sends the new language.
        profil_runnable = new Runnable() {
            @Override
            public void run() {
                change_lang_task = new changeLangAsyncTask();
                change_lang_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

    }

    /**
     * Wires the spinner, the save button and both profile image views. It runs after getUserData
     * so the adapter and the lists it reads already exist.
     */
    void action() {
        edit_lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // position indexes list_lang_name, which must be at least as long as the country
                // list shown in the spinner.
                selected_lang = list_lang_name.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        submit_btn.setOnClickListener(clickSimpan);
        image_cvv_layout.setOnClickListener(clickImageProfile);
        profile_circle_image_view.setOnClickListener(clickImageProfile);
    }

    /**
     * Both the image frame and the round avatar open the same camera-or-gallery sheet; the choice
     * comes back through onSheetItemSelected.
     */
    View.OnClickListener clickImageProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pick_image_menu_builder.show();
        }
    };

    /**
     * Checks the form in a fixed order and stops at the first failure, so only one field shows an
     * error per tap. If every check passes, it asks for confirmation before any request is sent.
     * The text values are copied into activity fields here because the background tasks read them
     * from there, not from the views.
     */
    View.OnClickListener clickSimpan = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Must be reset first; otherwise a failure left over from an earlier attempt, or set
            // by a background task, would block every later save.
            is_error = false;
            new_password = newpassword_edittext.getText().toString();
            confirm_new_password = confirm_newpassword_edittext.getText().toString();
            old_password = oldpassword_edittext.getText().toString();
            name = name_edittext.getText().toString();
            phone = phone_edittext.getText().toString();
            birthday = birthdayProfileEditText.getText().toString();

            // Gender is sent as "male", "female", or "" when neither radio button is checked.
            if(male_radiobutton.isChecked() || female_radiobutton.isChecked()) {
                if (male_radiobutton.isChecked())
                    gender = "male";
                else gender = "female";
            }
            else gender  = "";

            // The password checks run only if either new-password box has text; leaving both empty
            // saves the profile without changing the password.
            if (!new_password.equalsIgnoreCase("") || !confirm_new_password.equalsIgnoreCase("")){
                // The old password is required only when the server's flag is "1";
                // checkOldPassword stays null until the profile fetch succeeds, and in that case
                // this check is skipped.
                if(checkOldPassword!=null && checkOldPassword.equalsIgnoreCase("1")&& old_password.equalsIgnoreCase("")) {
                    oldpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_password_lama_harus_diisi)));
                    is_error = true;
                }
                // Each later check is guarded by !is_error, so after the first failure the
                // remaining fields keep no stale error marks from this pass.
                if (!is_error) {
                    if (new_password.equalsIgnoreCase("")) {
                        newpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_password_baru_harus_diisi)));
                        is_error = true;
                    }
                }
                if (!is_error) {
                    if (confirm_new_password.equalsIgnoreCase("")) {
                        confirm_newpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_konfirmasi_password_baru_harus_diisi)));
                        is_error = true;
                    }
                }
                if (!is_error) {
                    // Both boxes are known to be non-empty here; this catches a confirmation that
                    // does not match the new password.
                    if (!confirm_new_password.equals(new_password)) {
                        confirm_newpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_konfirmasi_password_baru_tidak_sama)));
                        is_error = true;
                    }
                }
                if (!is_error) {
                    // Minimum length is 6: a 6-character password passes, a 5-character one shows
                    // the error.
                    if (new_password.length()<6) {
                        newpassword_edittext.setError(Language.getLanguage(getString(R.string.kolom_password_harus_lebih_dari_6_karakter)));
                        is_error = true;
                    }
                }
            }
            // Name and phone are checked on every save, whether or not the password is being
            // changed.
            if (!is_error) {
                if (name.equalsIgnoreCase("")) {
                    name_edittext.setError(Language.getLanguage(getString(R.string.Kolom_nama_harus_diisi)));
                    is_error = true;
                }
            }
            if (!is_error) {
                if (phone.equalsIgnoreCase("")) {
                    phone_edittext.setError(Language.getLanguage(getString(R.string.Kolom_telepon_harus_diisi)));
                    is_error = true;
                }
            }
            if (!is_error) {
                // The dialog cannot be cancelled by touching outside it; only the yes or no
                // buttons close it.
                builder = new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.app_name).setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_menyimpan_profil_ini))).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.VISIBLE);
                                // Created here on the main thread so that updateProfileAsyncTask
                                // can post the language runnable onto it when it finishes; until
                                // this runs the handler is null.
                                profil_handler = new Handler();

                                // Disabled so the save cannot be tapped twice while requests are
                                // running; updateProfileAsyncTask re-enables it in onPostExecute.
                                submit_btn.setEnabled(false);

                                // A non-null name means a cropped image is waiting, set by
                                // onActivityResult for request code 99; the upload task clears it
                                // after success.
                                if (profile_picture_name != null) {
                                    is_uploading = true;
                                    update_profile_image_task = new updateProfileImageAsyncTask();
                                    update_profile_image_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                                // When the old password is required, all three boxes must have
                                // text for the request to run; otherwise the new and confirmation
                                // boxes are enough.
                                if(checkOldPassword!=null && checkOldPassword.equalsIgnoreCase("1")) {
                                    if (!new_password.equalsIgnoreCase("") && !confirm_new_password.equalsIgnoreCase("") && !old_password.equalsIgnoreCase("")) {
                                        change_password_task = new changePasswordAsyncTask();
                                        change_password_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    }
                                }else {
                                    if (!new_password.equalsIgnoreCase("") && !confirm_new_password.equalsIgnoreCase("")) {
                                        change_password_task = new changePasswordAsyncTask();
                                        change_password_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    }
                                }
                                // Always sent, after the image and password tasks on the same
                                // serial executor, so their failures are known when it finishes.
                                update_profile_task = new updateProfileAsyncTask();
                                update_profile_task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // Guards against showing a dialog for an activity that is already closing, which
                // would throw a window token error.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    };

    @Override
    public void onSheetShown(@NonNull BottomSheet bottomSheet) {

    }

    @Override
    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.camera_bottom_menu) {
            openPickImageIntent("camera");
        } else if (menuItem.getItemId() == R.id.gallery_bottom_menu) {
            openPickImageIntent("gallery");
        }
    }

    @Override
    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, int i) {

    }

    /**
     * Starts a gallery pick (request 1) or a camera capture (request 2); both results come back to
     * onActivityResult and are passed on to the crop screen. Any source other than "gallery" is
     * treated as the camera.
     */
    void openPickImageIntent(String source) {
        // Refuses to start a new pick while is_uploading is true, and shows a toast instead.
        if (is_uploading) {
            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_sedang_mengunggah_foto_anda)), Toast.LENGTH_SHORT).show();
        } else {
            if (source.equalsIgnoreCase("gallery")) {
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, 1);
            } else {
                // The file must exist before capture because the camera writes straight into it,
                // and onActivityResult later reads it again as the crop source.
                photo_file = helper.createFileForPhoto();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can handle the capture intent, nothing happens and no message is
                // shown.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // On API 19 and below a plain file Uri is passed. Newer versions get a
                    // FileProvider content Uri under the authority from package_name_provider,
                    // since file Uris shared with other apps are rejected there.
                    Uri photo_out_uri = Build.VERSION.SDK_INT <= 19 ? Uri.fromFile(photo_file) : FileProvider.getUriForFile(this, getResources().getString(R.string.package_name_provider), photo_file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photo_out_uri);
                    startActivityForResult(intent, 2);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Resolves the picked content Uri to a file path through the MediaStore DATA
                // column, because UCrop is given a file Uri built from that path.
                Uri uri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String b_source = cursor.getString(columnIndex);
                cursor.close();
                if (b_source == null) {
                    return;
                }
                // Output name is "crop_" plus the source's file name: a path ending in
                // "/IMG_1.jpg" gives "crop_IMG_1.jpg".
                String photo_file_name = "crop_"+b_source.substring(b_source.lastIndexOf("/") + 1);

                Uri source = Uri.fromFile(new File(b_source));
                // Gallery crops go to a "membership" folder at the top of external storage, which
                // is created if it does not exist; camera crops use the app's own pictures folder.
                File sd_special_dir = new File(Environment.getExternalStorageDirectory().getPath() + "/membership");
                if (!sd_special_dir.exists())  {
                    sd_special_dir.mkdir();
                }
                Uri out = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/membership/"+photo_file_name));
                UCrop.Options ucrop_options = new UCrop.Options();
                ucrop_options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                ucrop_options.setToolbarWidgetColor(getResources().getColor(R.color.colorAccent2));
                ucrop_options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                ucrop_options.setHideBottomControls(true);
                ucrop_options.setToolbarTitle(Language.getLanguage(getString(R.string.edit_gambar)));
                ucrop_options.setLogoColor(Color.parseColor("#000000"));
                ucrop_options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                // JPEG at quality 70 keeps the uploaded file small; the camera branch sets no
                // quality and keeps UCrop's default.
                ucrop_options.setCompressionQuality(70);
                // Square aspect ratio to fit the round avatar; 99 is the request code the crop
                // result comes back with.
                UCrop.of(source, out).withAspectRatio(1,1).withOptions(ucrop_options).start(this, 99);
            } else if (requestCode == 2) {
                // Camera crops are named from the current time as crop_yyyyMMdd_HHmmss.jpg, so
                // each capture gets a new file.
                String photo_file_name = "crop_"+(new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()) + ".jpg";
                Uri out = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + photo_file_name));
                // Builds the same kind of Uri that was handed to the camera, so the crop reads the
                // file the camera wrote.
                Uri source = Build.VERSION.SDK_INT <= 19 ? Uri.fromFile(photo_file) : FileProvider.getUriForFile(this, getResources().getString(R.string.package_name_provider), photo_file);

                UCrop.Options ucrop_options = new UCrop.Options();
                ucrop_options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                ucrop_options.setToolbarWidgetColor(getResources().getColor(R.color.colorAccent2));
                ucrop_options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                ucrop_options.setHideBottomControls(true);
                ucrop_options.setToolbarTitle(Language.getLanguage(getString(R.string.edit_gambar)));
                ucrop_options.setLogoColor(Color.parseColor("#000000"));
                ucrop_options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                // Here the 1:1 ratio is set through the options object, not through
                // UCrop.of().withAspectRatio as in the gallery branch.
                ucrop_options.withAspectRatio(1,1);

                UCrop.of(source, out).withOptions(ucrop_options).start(this, 99);
            } else if (requestCode == 3) {
                try {
                    // The security code is encrypted before it is stored, and the text form of the
                    // ciphertext, IV and MAC is what gets saved.
                    security_code = data.getStringExtra("security_code");

                    db_helper.openDataBase();
                    db = db_helper.getWritableDatabase();
                    ContentValues values = new ContentValues();

                    // Any key or encoding failure is caught below and only printed, so neither the
                    // database update nor the fingerprint screen happens.
                    security_keys = AesCbcWithIntegrity.keys(helper.getSecurityKey());
                    security_code_encrypted = AesCbcWithIntegrity.encrypt(security_code, security_keys);
                    values.put("security_code", security_code_encrypted.toString());
                    // Overwrites the single row with id '1' in the security_code table.
                    db.update("security_code", values, "id=" + "'1'", null);
                    db_helper.close();

                    // Opens FingerActivity in "register" mode once the code has been stored.
                    Intent new_intent = new Intent(getBaseContext(), FingerActivity.class);
                    new_intent.putExtra("mode", "register");
                    startActivity(new_intent);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 99) {
                // The crop is only previewed here; it is uploaded the next time the profile is
                // saved.
                Uri output = UCrop.getOutput(data);

                profile_picture_path = new File(output.getPath());
                // The upload's file name is the part after the last "/": a path ending in
                // "/membership/crop_IMG_1.jpg" gives "crop_IMG_1.jpg".
                profile_picture_name = profile_picture_path.getPath().substring(profile_picture_path.getPath().lastIndexOf("/") + 1);

                // Shows the cropped file in the avatar at once, before it is uploaded.
                Glide.with(getBaseContext()).load(profile_picture_path).into(profile_circle_image_view);
            }
        }
    }

    /**
     * Posts session_id and member_id to MemberGetProfile and fills the form from the "data" object
     * of the JSON reply. It also sets up the birthday picker and the old-password row from that
     * data. Any status other than 200, including a network failure that leaves response_code at 0,
     * opens a retry dialog.
     */
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        String url_api_server = "", auth_id = "", action = "MemberGetProfile", response_string, error_message;
        int response_code;
        JSONObject response_json;
        FormBody.Builder form_builder;
        OkHttpClient client;
        Response response;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        @Override
        protected String doInBackground(String... params) {
            // The scheme comes from ConfigApp.secure_connection, and the host and path prefix from
            // ConfigApp.production_environment; the action name is appended last.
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
            // userdata[0] is sent as member_id in every request on this screen.
            form_builder.add("session_id", session_id);
            form_builder.add("member_id", userdata[0]);

            RequestBody request_body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

            try {
                // Runs on the background thread. An IOException leaves response_code at 0 and
                // response_string null, which onPostExecute handles as a non-200 result.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw responses are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned string is not used; onPostExecute reads the fields set above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            user_progressbar.setVisibility(View.GONE);
            // Only a 200 status is parsed as JSON. The body's own err_code then decides between
            // success ("0") and a server error message.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        final JSONObject data = response_json.getJSONObject("data");

                        // An empty profile_image falls back to the bundled no_avatar drawable;
                        // otherwise Glide loads the returned image reference.
                        if(!data.getString("profile_image").equalsIgnoreCase("")){
                            Glide.with(getApplicationContext()).load(data.getString("profile_image")).into(profile_circle_image_view);
                        }else{
                            Glide.with(getApplicationContext()).load(R.drawable.no_avatar).into(profile_circle_image_view);
                        }

                        email_edittext.setText(data.getString("email"));
                        name_edittext.setText(data.getString("name"));
                        phone_edittext.setText(data.getString("phone"));
                        member_email.setText(data.getString("email"));
                        member_name.setText(data.getString("name"));
                        member_phone.setText(data.getString("phone"));
                        // A null gender, or any value other than male or female, leaves both radio
                        // buttons unchanged.
                        if(!data.isNull("gender")) {
                            if (data.getString("gender").toLowerCase().equalsIgnoreCase("female")) {
                                member_gender.setText(Language.getLanguage(getString(R.string.wanita)));
                                male_radiobutton.setChecked(false);
                                female_radiobutton.setChecked(true);
                            } else if (data.getString("gender").toLowerCase().equalsIgnoreCase("male")) {
                                member_gender.setText(Language.getLanguage(getString(R.string.pria)));
                                male_radiobutton.setChecked(true);
                                female_radiobutton.setChecked(false);
                            }
                        }
                        // The expiry rows appear only when helper.isRegistrationApproval() is
                        // true; otherwise member_expired_layout stays INVISIBLE and the whole
                        // masa-aktif row is GONE.
                        if(helper.isRegistrationApproval()){
                            layout_masa_aktif.setVisibility(View.VISIBLE);
                            member_expired_layout.setVisibility(View.VISIBLE);
                            // date_expired arrives as "yyyy-MM-dd hh:mm:ss" and is shown as
                            // dd/MM/yyyy: it is reformatted to dd-MM-yyyy and the dashes are then
                            // swapped for slashes.
                            member_expired.setText(helper.getChangeDate("yyyy-MM-dd hh:mm:ss","dd-MM-yyyy", data.getString("date_expired")).replace("-","/"));
                            date_expired.setText(data.getString("date_expired").replace("-", "/"));
                        }
                        else{
                            member_expired_layout.setVisibility(View.INVISIBLE);
                            layout_masa_aktif.setVisibility(View.GONE);
                        }

                        // Stored for clickSimpan. A value of "1" shows the old-password row and
                        // makes that box required; any other value hides the row but keeps its
                        // space (INVISIBLE).
                        checkOldPassword = data.getString("old_password");
                        if(checkOldPassword!=null && checkOldPassword.equalsIgnoreCase("1")){
                            lineOldPassword.setVisibility(View.VISIBLE);
                        }
                        else{
                            lineOldPassword.setVisibility(View.INVISIBLE);

                        }

                        // Today's date is only the picker's starting value when no stored birthday
                        // is loaded on click.
                        todayCalender = Calendar.getInstance();
                        // The listener is registered before birthdayDatepPickerDialog is created a
                        // few lines down. This works because a click can only be handled after
                        // this method returns, by which time the dialog has been assigned.
                        birthdayProfileEditText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                birthdayDatepPickerDialog.show();
                                // The maximum date is set to now on every click, so a birthday in
                                // the future cannot be picked.
                                birthdayDatepPickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                                try {
                                    // An empty value, JSON null, or "0000-00-00" counts as no
                                    // birthday; the picker then stays at today or at the last
                                    // chosen date.
                                    if (!data.getString("date_of_birth").isEmpty() && !data.isNull("date_of_birth") && !data.getString("date_of_birth").equalsIgnoreCase("0000-00-00")) {
                                        yearCalendar = helper.getChangeDate("yyyy-MM-dd", "yyyy", data.getString("date_of_birth"));
                                        monthCalendar = helper.getChangeDate("yyyy-MM-dd", "MM", data.getString("date_of_birth"));
                                        dateCalendar = helper.getChangeDate("yyyy-MM-dd", "dd", data.getString("date_of_birth"));

                                        // DatePicker months are zero-based, so the stored month
                                        // "05" is passed as 4.
                                        birthdayDatepPickerDialog.updateDate(Integer.parseInt(yearCalendar), Integer.parseInt(monthCalendar) - 1, Integer.parseInt(dateCalendar));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Cleared on each load so that, until the user picks or edits a date, the
                        // saved value comes from the text box only.
                        birthday = "";
                        birthdayString = "";

                        // The callback builds birthday as year-month-day with two-digit padding
                        // and then shows it in the text box as dd/MM/yyyy.
                        birthdayDatepPickerDialog = new DatePickerDialog(ProfileEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                birthday = String.valueOf(year) + "-";
                                // month is zero-based, so 1 is added before padding: month index 2
                                // becomes "03" and month index 11 becomes "12".
                                if (month < 10)
                                    birthday = birthday + "0" + (month + 1) + "-";
                                else birthday = birthday + String.valueOf(month + 1)+"-";

                                if (dayOfMonth < 10)
                                    birthday = birthday + "0" + dayOfMonth;
                                else birthday = birthday + String.valueOf(dayOfMonth);
                                try {
                                    // Swaps the dashes for slashes so sdf (yyyy/MM/dd) can parse
                                    // the string, then reformats it with format (dd/MM/yyyy), the
                                    // same form used when a stored birthday is shown.
                                    birthdayProfileEditText.setText(format.format(sdf.parse(birthday.replace("-","/"))));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, todayCalender.get(Calendar.YEAR), todayCalender.get(Calendar.MONTH), todayCalender.get(Calendar.DAY_OF_MONTH));
                        // A stored birthday in yyyy-MM-dd is shown as dd/MM/yyyy, the form that
                        // updateProfileAsyncTask later converts back.
                        if (!data.isNull("date_of_birth") && !data.getString("date_of_birth").isEmpty() && !data.getString("date_of_birth").equalsIgnoreCase("0000-00-00")) {
                            birthdayProfileEditText.setText(helper.getChangeDate("yyyy-MM-dd", "dd-MM-yyyy",data.getString("date_of_birth")).replaceAll("-", "/"));
                        }
                        // Repeats the earlier expiry choice, and this time also writes the
                        // reformatted dd/MM/yyyy date into date_expired, so that is the text it
                        // ends with.
                        if(helper.isRegistrationApproval()){
                            layout_masa_aktif.setVisibility(View.VISIBLE);
                            member_expired_layout.setVisibility(View.VISIBLE);
                            member_expired.setText(helper.getChangeDate("yyyy-MM-dd hh:mm:ss","dd-MM-yyyy", data.getString("date_expired")).replace("-","/"));
                            date_expired.setText(helper.getChangeDate("yyyy-MM-dd hh:mm:ss","dd-MM-yyyy", data.getString("date_expired")).replace("-","/"));
                        }
                        else{
                            member_expired_layout.setVisibility(View.INVISIBLE);
                            layout_masa_aktif.setVisibility(View.GONE);
                        }
                    } else {
                        // For a non-zero err_code the server's err_message is shown as a long
                        // toast.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();

                        // err_code 2399 wipes the stored user data, opens LoginActivity and
                        // finishes every activity in this task.
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            helper.forceDeleteUserData();
                            startActivity(new Intent(ProfileEditActivity.this, LoginActivity.class));
                            finishAffinity();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Builds a localized message with the HTTP code appended. 500 and 404 get their
                // own text, and every other code, including 0 after a network failure, gets the
                // third message.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                }

                // Retry runs a fresh task, since an AsyncTask instance can be executed only once;
                // cancel only hides the progress bar and leaves the form as it is.
                builder = new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.VISIBLE);
                                new getMemberProfileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.GONE);
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Posts the form's name, phone, gender and birthday to MemberUpdateProfile. On success it
     * copies them into the local member row and refreshes the header views from the database. It
     * then either closes the screen or schedules the language change.
     */
    class updateProfileAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        FormBody.Builder form_builder;
        OkHttpClient client;
        Response response;
        String url_api_server = "", auth_id = "", action = "MemberUpdateProfile", response_string, error_message;
        int response_code;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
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

            // The values come from the fields that clickSimpan copied from the form, not from the
            // views, so they match what passed validation.
            form_builder = new FormBody.Builder();
            form_builder.add("name", name);
            form_builder.add("phone", phone);
            form_builder.add("gender", gender);

            form_builder.add("member_id", userdata[0]);
            // The birthday text is dd/MM/yyyy; the slashes become dashes so it parses as
            // dd-MM-yyyy and is sent as yyyy-MM-dd.
            form_builder.add("birth_date",helper.getChangeDate("dd-MM-yyyy", "yyyy-MM-dd",birthday.replace("/","-")));
            form_builder.add("session_id", session_id);
            // "lang" carries the app's current language; the new language choice is sent
            // separately by changeLangAsyncTask.
            form_builder.add("lang", helper.getLanguage());

            RequestBody request_body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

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

        @Override
        protected void onPostExecute(String result) {
            user_progressbar.setVisibility(View.GONE);
            // Re-enabled on every outcome, including server errors, so the user can try again.
            submit_btn.setEnabled(true);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        // Skipped when the image or password task has already set is_error, in
                        // which case the screen stays open and nothing is written locally.
                        if(!is_error) {
                            Toast.makeText(ProfileEditActivity.this, Language.getLanguage(getString(R.string.Profil_anda_telah_diperbarui)), Toast.LENGTH_LONG).show();
                            birthdayProfileEditText.setError(null);

                            db_helper.openDataBase();
                            db = db_helper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            values.put("phone", phone);
                            values.put("gender", gender);
                            // An empty birthday is stored as ""; otherwise it gets the same
                            // dd-MM-yyyy to yyyy-MM-dd conversion as the request.
                            if(!birthday.isEmpty()) {
                                values.put("date_of_birth", helper.getChangeDate("dd-MM-yyyy", "yyyy-MM-dd",birthday.replace("/", "-")));
                            }
                            else values.put("date_of_birth", "");
                            // Updates the single local member row with id 1.
                            db.update("member", values, "id=" + "1", null);
                            db_helper.close();

                            // Reloads from the database just written, so the header shows the
                            // saved values. From its use here, index 1 is the name, 2 the phone, 3
                            // the email and 4 the gender.
                            userdata = helper.getUserData();
                            member_email.setText(userdata[3]);
                            member_name.setText(userdata[1]);
                            member_phone.setText(userdata[2]);

                            if (userdata[4].equalsIgnoreCase("male")) {
                                member_gender.setText(Language.getLanguage(getString(R.string.pria)));
                            } else if (userdata[4].equalsIgnoreCase("female")) {
                                member_gender.setText(Language.getLanguage(getString(R.string.wanita)));
                            }else{
                                member_gender.setText("");
                            }

                            // A different spinner choice sends the language change one second
                            // later on the handler created at save time; otherwise the screen
                            // closes right away.
                            if (!current_lang.equalsIgnoreCase(selected_lang)) {
                                profil_handler.postDelayed(profil_runnable, 1000);
                            } else {
                                onBackPressed();
                            }
                        }

                    }else {
                        // A rejected update shows the server's message and keeps the screen open;
                        // err_code 2399 logs the user out as in the profile fetch.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            helper.forceDeleteUserData();
                            startActivity(new Intent(ProfileEditActivity.this, LoginActivity.class));
                            finishAffinity();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                }

                // Retry re-sends the same profile update and disables the save button again until
                // it finishes.
                builder = new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.VISIBLE);
                                update_profile_task = new updateProfileAsyncTask();
                                update_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                submit_btn.setEnabled(false);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.GONE);
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Sends the old, new and confirmation passwords to MemberChangePassword. The only trace it
     * leaves on the rest of the screen is setting is_error when the server rejects the change.
     */
    class changePasswordAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        FormBody.Builder form_builder;
        OkHttpClient client;
        Response response;
        String url_api_server = "", auth_id = "", action = "MemberChangePassword", response_string, error_message;
        int response_code;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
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
            form_builder.add("new_password", new_password);
            form_builder.add("confirm_password", confirm_new_password);
            // The old password goes in the "password" field even when it is empty, which happens
            // when the server does not require it.
            form_builder.add("password", old_password);

            form_builder.add("member_id", userdata[0]);
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());

            RequestBody request_body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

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

        @Override
        protected void onPostExecute(String result) {
            user_progressbar.setVisibility(View.GONE);
            // Unlike the other tasks, a non-zero err_code here has no 2399 logout branch; it only
            // sets the flag and shows the message.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Password_anda_telah_diperbarui)), Toast.LENGTH_LONG).show();
                    } else {
                        // Setting is_error here stops updateProfileAsyncTask's success path, as
                        // that task finishes after this one.
                        is_error=true;
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                is_error = true;
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                }

                builder = new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.VISIBLE);
                                change_password_task = new changePasswordAsyncTask();
                                change_password_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.GONE);
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Uploads the cropped image as a multipart form. On success it clears the pending path and
     * name and stores the returned image reference in the local member row.
     */
    class updateProfileImageAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        OkHttpClient client;
        Response response;
        String url_api_server = "", auth_id = "", action = "MemberUpdateProfileImage", response_string, error_message;
        int response_code;
        final MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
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

            // The file part is named profile_image, and its file name is the crop's base name
            // taken in onActivityResult.
            RequestBody request_body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("session_id", session_id)
                    .addFormDataPart("member_id", userdata[0])
                    .addFormDataPart("profile_image", profile_picture_name, RequestBody.create(MEDIA_TYPE_IMAGE, profile_picture_path))
                    .build();
            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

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

        @Override
        protected void onPostExecute(String result) {
            // The save button is not re-enabled here; updateProfileAsyncTask does that when it
            // finishes.
            user_progressbar.setVisibility(View.GONE);
            is_uploading = false;
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equalsIgnoreCase("0")) {
                        Toast.makeText(ProfileEditActivity.this, Language.getLanguage(getString(R.string.Gambar_profil_telah_berhasil_disimpan)), Toast.LENGTH_SHORT).show();
                        // Clearing both fields makes the next save skip the upload, since
                        // clickSimpan starts it only when profile_picture_name is non-null.
                        profile_picture_path = null;
                        profile_picture_name = null;
                        JSONObject jsonObject = response_json.getJSONObject("data");

                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        // The "profile_image" value from the reply's data object goes into the
                        // member table's picture column of the row with id '1'.
                        values.put("picture", jsonObject.getString("profile_image"));
                        db.update("member", values, "id=" + "'1'", null);
                        db_helper.close();

                        // Reloads userdata so the avatar can show the stored picture, which the
                        // code reads from index 5.
                        userdata = helper.getUserData();
                        if (profile_picture_path != null) {
                            Glide.with(getBaseContext()).load(profile_picture_path).into(profile_circle_image_view);
                        } else {
                            Glide.with(getBaseContext()).load(userdata[5]).into(profile_circle_image_view);
                        }
                    }else {
                        // Sets is_error so a profile update that finishes later does not report
                        // success or close the screen.
                        is_error = true;
                        Toast.makeText(ProfileEditActivity.this, response_json.getString("err_message"), Toast.LENGTH_SHORT).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            helper.forceDeleteUserData();
                            startActivity(new Intent(ProfileEditActivity.this, LoginActivity.class));
                            finishAffinity();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                is_error = true;
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                }

                builder = new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.VISIBLE);
                                is_uploading = true;
                                update_profile_image_task = new updateProfileImageAsyncTask();
                                update_profile_image_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.GONE);
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Sends the same MemberUpdateProfile action as the profile update, this time with the extra
     * "language" field. The profile values come from the reloaded userdata, so they match what the
     * earlier update saved. On success the choice is stored locally and the app is restarted.
     */
    class changeLangAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        FormBody.Builder form_builder;
        OkHttpClient client;
        Response response;
        String url_api_server = "", auth_id = "", action = "MemberUpdateProfile", response_string, error_message;
        int response_code;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        @Override
        protected String doInBackground(String... params) {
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
            // Indexes 1, 2 and 4 hold the name, phone and gender just written to the local row by
            // updateProfileAsyncTask.
            form_builder.add("name", userdata[1]);
            form_builder.add("phone", userdata[2]);
            form_builder.add("gender", userdata[4]);

            form_builder.add("member_id", userdata[0]);
            form_builder.add("session_id", session_id);
            // birthday still holds the dd/MM/yyyy text from the last save and gets the same
            // conversion to yyyy-MM-dd.
            form_builder.add("birth_date",helper.getChangeDate("dd-MM-yyyy", "yyyy-MM-dd",birthday.replace("/","-")));
            // "language" is the newly chosen name from list_lang_name, while "lang" is still the
            // current language.
            form_builder.add("language", selected_lang);
            form_builder.add("lang", helper.getLanguage());

            RequestBody request_body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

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

        @Override
        protected void onPostExecute(String result) {
            user_progressbar.setVisibility(View.GONE);
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        HashMap<String, String> map = new HashMap<>();
                        // Stored in Hawk under "language" as a one-entry map from "language" to
                        // the chosen name.
                        map.put("language", selected_lang);
                        Hawk.put("language", map);

                        // Relaunches the app's launcher activity with FLAG_ACTIVITY_CLEAR_TOP so
                        // its screens are created again in the new language.
                        Intent restart = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(restart);
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            helper.forceDeleteUserData();
                            startActivity(new Intent(ProfileEditActivity.this, LoginActivity.class));
                            finishAffinity();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + response_code + ")";
                }

                // Retry runs updateProfileAsyncTask instead of this task; when that succeeds and
                // the language still differs, it posts the language request again.
                builder = new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.VISIBLE);
                                update_profile_task = new updateProfileAsyncTask();
                                update_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                submit_btn.setEnabled(false);
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                user_progressbar.setVisibility(View.GONE);
                            }
                        });
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
