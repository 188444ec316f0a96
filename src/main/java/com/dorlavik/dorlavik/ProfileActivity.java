/*
 * Shows the signed-in member's account settings and sends profile, password, photo and language
 * changes to the membership API. onCreate wires the views and listeners, and onResume fetches the
 * current profile with getMemberProfileAsyncTask. A confirmed save runs the photo upload, the
 * password change and the profile update as separate background tasks that read this activity's
 * fields. Each update task resets the screen through cancelUpdateProfile when it finishes. Picked
 * or captured images go through a square crop, and the result waits in profile_picture_path and
 * profile_picture_name until the next confirmed save uploads it.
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
import com.github.ajalt.reprint.core.Reprint;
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

public class ProfileActivity extends MSAppCompatActivity implements BottomSheetListener {

    /**
     * Target file for a camera capture. openPickImageIntent creates it, and the camera result
     * (request 2) reads it again as the crop source.
     */
    File photo_file;
    /**
     * Cropped image from the crop result (request 99). While it is non-null, GetData prefers it
     * over the cached picture URL.
     */
    File profile_picture_path;

    /**
     * Handle reopened from db_helper before each local write and closed right after.
     */
    SQLiteDatabase db;
    DataBaseHelper db_helper;

    /**
     * Handles to the background requests. Each retry assigns a fresh instance, because an
     * AsyncTask can run only once.
     */
    changeLangAsyncTask change_lang_task;
    changePasswordAsyncTask change_password_task;
    updateProfileAsyncTask update_profile_task;
    updateProfileImageAsyncTask update_profile_image_task;

    Button submit_btn;
    Button cancel_btn;
    Button edit_btn;
    Spinner edit_lang;
    Button logout_btn;
    Button fingerprint_btn;
    Button security_code_btn;
    Button referral_btn;
    Toolbar main_toolbar;
    CircleImageView profile_circle_image_view;
    LinearLayout image_cvv_layout;
    LinearLayout member_identity_linearlayout;
    LinearLayout member_expired_layout;
    LinearLayout layout_masa_aktif;
    LinearLayout linePassword;
    ProgressBar user_progressbar;
    Helper helper;
    /**
     * name, phone, gender and birthday are captured by the submit handler and read later by
     * updateProfileAsyncTask on a worker thread, so they hold the values from the moment of the
     * tap.
     */
    String name;
    String phone;
    String gender;
    /**
     * Birth date as yyyy-MM-dd, set by the date picker or derived on submit. An empty string means
     * no value yet.
     */
    String birthday;
    String birthdayString;
    /**
     * Language name at the spinner position, taken from list_lang_name. It stays null until the
     * spinner reports a selection.
     */
    String selected_lang;
    String session_id;
    EditText name_edittext;
    EditText phone_edittext;
    RadioButton male_radiobutton, female_radiobutton;
    EditText email_edittext, newpassword_edittext, confirm_newpassword_edittext, oldpassword_edittext;
    EditText birthdayProfileEditText;

    String new_password,confirm_new_password, old_password;
    DatePickerDialog birthdayDatepPickerDialog;

    Handler profil_handler;
    Runnable profil_runnable;
    TextView birthdayProfilLabelTextView;

    /**
     * Parallel lists sharing one index: country entries are shown in the spinner and the matching
     * name is what gets stored and sent.
     */
    ArrayList<String> list_lang_country;
    ArrayList<String> list_lang_name;

    TextView konfirmasipassword_tv;
    TextView namaProfilLabelTextView;
    TextView emailProfilLabelTextView;
    TextView noHandphoneProfilLabelTextView;
    TextView jenisKelaminProfilLabelTextView;
    TextView masaAktifProfilLabelTextView;
    TextView bahasaLabelTextView ;
    TextView passwordlama_tv ;
    TextView password_baru_tv ;
    TextView member_expired_label ;
    TextView member_name;
    TextView member_gender;
    TextView member_phone;
    TextView member_expired; //valid hingga membership
    TextView titleToolbar;
    TextView date_expired;
    TextView copyrightTextView;
    TextView member_email;
    ImageView info_expired;
    /**
     * Language in use when the screen opened; a successful profile save compares it with
     * selected_lang to decide on a language change.
     */
    String current_lang;
    /**
     * Saved language index, used to preselect the spinner entry.
     */
    int pos_lang;

    AlertDialog.Builder builder;
    BottomSheet.Builder pick_image_menu_builder;

    Calendar todayCalender;
    /**
     * Cached member record from helper.getUserData(). By its use here, index 0 is the member id
     * sent to the server, 1 name, 2 phone, 3 email, 4 gender, 5 picture URL, 8 expiry date and 10
     * birth date.
     */
    String[] userdata;

    /**
     * is_edit_mode gates the image picker and is_uploading blocks it. is_error carries the state
     * of the submit validation chain.
     */
    Boolean is_edit_mode;
    Boolean is_uploading;
    Boolean is_error;
    Boolean is_selected;

    /**
     * File name of the pending cropped image. A non-null value makes a confirmed save start the
     * photo upload.
     */
    String profile_picture_name;

    /**
     * Used on the fingerprint activation path: the code returned by SecurityCodeActivity is
     * encrypted with keys built from helper.getSecurityKey() before it is stored.
     */
    AesCbcWithIntegrity.CipherTextIvMac security_code_encrypted;
    String security_code;
    AesCbcWithIntegrity.SecretKeys security_keys;

    /**
     * Binds every view, applies translated texts through Language.getLanguage, and registers all
     * listeners. Profile data itself is loaded in onResume, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        profile_circle_image_view = (CircleImageView)findViewById(R.id.profile_circle_image_view);

        user_progressbar = (ProgressBar) findViewById(R.id.user_progressbar);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        email_edittext = (EditText) findViewById(R.id.email_edittext);
        newpassword_edittext = (EditText) findViewById(R.id.newpassword_edittext);
        confirm_newpassword_edittext = (EditText) findViewById(R.id.confirm_newpassword_edittext);
        name_edittext = (EditText) findViewById(R.id.name_edittext);
        phone_edittext = (EditText) findViewById(R.id.phone_edittext);
        oldpassword_edittext = (EditText)findViewById(R.id.oldpassword_edittext);
        birthdayProfileEditText =(EditText) findViewById(R.id.et_profilbirthday);

        date_expired = (TextView) findViewById(R.id.date_expired);
        info_expired = findViewById(R.id.info_expired);
        layout_masa_aktif = findViewById(R.id.layout_masa_aktif);
        member_email = (TextView)findViewById(R.id.member_email);
        member_name = (TextView) findViewById(R.id.member_name);
        member_gender = (TextView) findViewById(R.id.member_gender);
        member_phone = (TextView) findViewById(R.id.member_phone);
        member_expired = (TextView)findViewById(R.id.member_expired);
        member_expired_layout = (LinearLayout) findViewById(R.id.member_expired_layout);
        member_identity_linearlayout = (LinearLayout) findViewById(R.id.member_identity_linearlayout);
        linePassword = (LinearLayout) findViewById(R.id.linePassword);
        image_cvv_layout = (LinearLayout) findViewById(R.id.image_cvv_layout);
        bahasaLabelTextView = (TextView) findViewById(R.id.bahasa_label);
        male_radiobutton = (RadioButton) findViewById(R.id.male_radiobutton);
        female_radiobutton = (RadioButton) findViewById(R.id.female_radiobutton);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        edit_btn = (Button) findViewById(R.id.edit_btn);
        logout_btn = (Button) findViewById(R.id.logout_btn);
        security_code_btn = (Button) findViewById(R.id.security_code_btn);
        fingerprint_btn = (Button) findViewById(R.id.fingerprint_btn);
        referral_btn = (Button) findViewById(R.id.referral_btn);
        edit_lang = (Spinner) findViewById(R.id.edit_lang);
        password_baru_tv = (TextView) findViewById(R.id.password_baru_tv);
        konfirmasipassword_tv= (TextView) findViewById(R.id.konfirmasipassword_tv);
        passwordlama_tv = (TextView) findViewById(R.id.passwordlama_tv);
        member_expired_label = (TextView) findViewById(R.id.member_expired_label);

        namaProfilLabelTextView = (TextView) findViewById(R.id.nama_profil_label);
        emailProfilLabelTextView = (TextView) findViewById(R.id.email_label_profil);
        noHandphoneProfilLabelTextView = (TextView) findViewById(R.id.no_telp_label);
        birthdayProfilLabelTextView = (TextView) findViewById(R.id.birthday_label);
        jenisKelaminProfilLabelTextView= (TextView) findViewById(R.id.jenisKelaminlabel);
        masaAktifProfilLabelTextView = (TextView) findViewById(R.id.masa_aktif_label);

        copyrightTextView = findViewById(R.id.tv_copyright_label);

        // The logout label passes through Language.getLanguage twice before it is set.
        logout_btn.setText(Language.getLanguage(Language.getLanguage(getString(R.string.Keluar))));
        fingerprint_btn.setText(Language.getLanguage(getString(R.string.AKTIVASI_FINGERPRINT)).toUpperCase());
        security_code_btn.setText(Language.getLanguage(getString(R.string.UBAH_PIN)).toUpperCase());
        edit_btn.setText(Language.getLanguage(getString(R.string.UBAH_PROFIL)));
        referral_btn.setText(Language.getLanguage(getString(R.string.My_Referral)));

        oldpassword_edittext.setHint(Language.getLanguage(getString(R.string.Password_lama)));
        passwordlama_tv.setText(Language.getLanguage(getString(R.string.Password_lama)));

        confirm_newpassword_edittext.setHint(Language.getLanguage(getString(R.string.konfirmasi_password)));
        konfirmasipassword_tv.setText(Language.getLanguage(getString(R.string.konfirmasi_password)));

        newpassword_edittext.setHint(Language.getLanguage(getString(R.string.Password_baru)));
        password_baru_tv.setText(Language.getLanguage(getString(R.string.Password_baru)));

        submit_btn.setText(Language.getLanguage(getString(R.string.simpan_profil)));
        cancel_btn.setText(Language.getLanguage(getString(R.string.batal)));


        bahasaLabelTextView.setText(Language.getLanguage(getString(R.string.bahasa)));

        male_radiobutton.setText(Language.getLanguage(getString(R.string.pria)));
        female_radiobutton.setText(Language.getLanguage(getString(R.string.wanita)));

        namaProfilLabelTextView.setText(Language.getLanguage(getString(R.string.Nama)));
        emailProfilLabelTextView.setText(Language.getLanguage(getString(R.string.email)));
        noHandphoneProfilLabelTextView.setText(Language.getLanguage(getString(R.string.noHandphone)));
        birthdayProfilLabelTextView.setText(Language.getLanguage(getString(R.string.Birthday)));
        jenisKelaminProfilLabelTextView.setText(Language.getLanguage(getString(R.string.jenis_kelamin)));
        masaAktifProfilLabelTextView.setText(Language.getLanguage(getString(R.string.masaAktif)));
        birthdayProfileEditText.setText(Language.getLanguage(getString(R.string.Birthday)));
        member_expired_label.setText(Language.getLanguage(getString(R.string.Valid_Hingga)));

        helper = new Helper(getApplicationContext());
        db_helper = new DataBaseHelper(getApplicationContext());

        // The referral button stays visible if any one of the three helper flags is set; it is
        // hidden only when all are false.
        if(!helper.isReferralCode() && !helper.isReferralPercent() && !helper.isMango()){
           referral_btn.setVisibility(View.GONE);
        }

        Calendar todayCal = Calendar.getInstance();

        list_lang_name = helper.getAvailableLanguage();
        list_lang_country = helper.getAvailableCountry();
        current_lang = helper.getLanguage();
        pos_lang = helper.getLanguageId();

        copyrightTextView.setText(Language.getLanguage(getString(R.string.Hak_Cipta))+" "+todayCal.get(Calendar.YEAR));

        // The spinner shows list_lang_country, while the selection listener reads list_lang_name
        // at the same position, so both lists must keep the same order and length.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this,R.layout.simple_spinner_language, list_lang_country);
        aa.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        edit_lang.setAdapter(aa);

        aa.notifyDataSetChanged();
        // pos_lang must be a valid index into both language lists, or setSelection and the later
        // list lookup fail.
        edit_lang.setSelection(pos_lang);

        is_edit_mode = false;
        is_uploading = false;
        is_selected = false;

        // The session id and member id (userdata[0]) go with every request made on this screen.
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        titleToolbar.setText(Language.getLanguage(getString(R.string.Pengaturan_Akun)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The fingerprint button appears only on devices where Reprint reports fingerprint
        // hardware.
        if(Reprint.isHardwarePresent()){
            fingerprint_btn.setVisibility(View.VISIBLE);
        }else{
            fingerprint_btn.setVisibility(View.GONE);
        }

        // With no cached user the screen returns to the splash screen. finish() only schedules the
        // close, so the listener setup after this block still runs.
        if(userdata==null) {
            Intent thisIntent = new Intent(ProfileActivity.this, SplashActivity.class);
            thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(thisIntent);
            ProfileActivity.this.finish();
        }else{
            if(helper.isFingerEnabled()){
                fingerprint_btn.setText(Language.getLanguage(getString(R.string.NONAKTIF_FINGERPRINT)));
            }else{
                fingerprint_btn.setText(Language.getLanguage(getString(R.string.AKTIVASI_FINGERPRINT)));
            }

            //init date picker
            todayCalender = Calendar.getInstance();

            // The picker is built further down in this block. The click handler runs only after
            // onCreate returns, so the dialog exists by then. The max date is reset to the current
            // time on each open, which blocks future birth dates.
            birthdayProfileEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    birthdayDatepPickerDialog.show();
                    birthdayDatepPickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                }
            });

            birthday = "";
            birthdayString = "";
            // The picker opens on today's date. Its callback writes both the birthday field
            // (yyyy-MM-dd) and the visible text (dd/MM/yyyy).
            birthdayDatepPickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Example: year 1990, month 8 (zero-based) and day 5 give "1990-09-05". A
                    // month of 10 or a day of 12 is appended unpadded because it already has two
                    // digits.
                    birthday = String.valueOf(year)+"-";
                    // month is zero-based, pad the displayed month to two digits
                    if(month + 1 < 10){
                        birthday = birthday + "0"+(month+1)+"-";
                    }else{
                        birthday = birthday + String.valueOf(month+1)+"-";
                    }
                    if(day < 10){
                        birthday = birthday + "0"+day;
                    }else{
                        birthday = birthday + String.valueOf(day);
                    }

                    SimpleDateFormat newDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                    try {
                        // Dashes become slashes so the string fits the yyyy/MM/dd parser; the
                        // parsed date is then shown as dd/MM/yyyy. A parse failure leaves the
                        // field unchanged.
                        birthdayProfileEditText.setText(newDateFormat.format(yearFormat.parse(birthday.replace("-","/"))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, todayCalender.get(Calendar.YEAR), todayCalender.get(Calendar.MONTH), todayCalender.get(Calendar.DATE));

            // When fingerprint is enabled, a confirmation disables it by writing "0" to
            // finger_enable in member row id 1. Otherwise request 3 asks for the security code,
            // and onActivityResult then stores it and opens FingerActivity in register mode.
            fingerprint_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(helper.isFingerEnabled()){
                        builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_menonaktifkan_fingerprint))).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                db_helper.openDataBase();
                                db = db_helper.getWritableDatabase();

                                ContentValues cv = new ContentValues();
                                cv.put("finger_enable", "0");
                                db.update("member", cv, "id='1'", null);
                                db_helper.close();

                                Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Fingerprint_telah_berhasil_dinonaktifkan)), Toast.LENGTH_SHORT).show();
                                fingerprint_btn.setText(Language.getLanguage(getString(R.string.AKTIVASI_FINGERPRINT)));
                            }
                        }).setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        // Showing a dialog for a finishing activity would fail, so the dialog is
                        // skipped in that case.
                        if (!isFinishing()) {
                            builder.show();
                        }

                    }else{
                        Intent intent = new Intent(getBaseContext(), SecurityCodeActivity.class);
                        startActivityForResult(intent, 3);
                    }
                }
            });


        }

        // This activity is the sheet listener, so choosing an entry reaches onSheetItemSelected,
        // which routes to the camera or the gallery.
        pick_image_menu_builder = new BottomSheet.Builder(this).setSheet(R.menu.pick_image_menu).setListener(this).setTitle(Language.getLanguage(getString(R.string.Ambil_gambar_dari)));

        // Tapping the image area or the avatar opens the source sheet only while is_edit_mode is
        // true.
        image_cvv_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(is_edit_mode){
                    pick_image_menu_builder.show();
                }
            }
        });

        // Records the language name for the chosen position. Nothing is sent here; the change is
        // applied only after a successful profile save.
        edit_lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selected_lang = list_lang_name.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        profile_circle_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(is_edit_mode){
                    pick_image_menu_builder.show();
                }
            }
        });


        // Opens the expired-member info page in viewer mode, naming the CMS action and content key
        // as extras.
        info_expired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cms_intent = new Intent(ProfileActivity.this.getBaseContext(), ExpiredMemberInfoActivity.class);
                cms_intent.putExtra("url_content", "GetCmsPage");
                cms_intent.putExtra("key_loaded", "expired_member");
                cms_intent.putExtra("title", "Expired Member");
                cms_intent.putExtra("mode", "viewer");
                startActivity(cms_intent);
            }
        });

        referral_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent referral_intent = new Intent(ProfileActivity.this.getBaseContext(), ReferralListActivity.class);
                startActivity(referral_intent);
            }
        });

        // Profile editing from this button happens in ProfileEditActivity. When it closes,
        // onResume refetches the profile.
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this.getApplicationContext(), ProfileEditActivity.class);
                startActivity(intent);
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelUpdateProfile();
            }
        });

        name_edittext.setEnabled(true);

        // Posted with a delay by a successful profile update when the language changed, so the
        // language request starts after that update's UI work is done.
        profil_runnable = new Runnable() {
            public void run() {
                change_lang_task = new changeLangAsyncTask();
                change_lang_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        // Reads all inputs, derives a missing birthday and gender, and validates. Only when every
        // check passes does it ask for confirmation before starting the requests.
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                is_error = false;
                new_password = newpassword_edittext.getText().toString();
                confirm_new_password = confirm_newpassword_edittext.getText().toString();
                old_password = oldpassword_edittext.getText().toString();
                name = name_edittext.getText().toString();
                phone = phone_edittext.getText().toString();
                birthdayString = birthdayProfileEditText.getText().toString();

                // Without a new pick, birthday is taken from the date shown in the field.
                if(birthday.equals("")){
                    // Example: a field showing "05/09/1990" gives "1990-09-05". If the text does
                    // not parse, for instance while it still shows the label set in onCreate,
                    // birthday stays "".
                    try {
                        birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(birthdayString));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // If neither radio button is checked, gender keeps its previous value, or the
                // cached gender when it has none yet.
                if(male_radiobutton.isChecked()){
                    gender = "male";
                }else if(female_radiobutton.isChecked()) {
                    gender = "female";
                }else if(gender == null) {
                    gender = userdata[4];
                }

                // Password rules apply only when a new password or its confirmation was typed. In
                // that case the old password is required, both new fields must be filled and
                // equal, and the new password must be at least 6 characters. The equality check
                // is case-sensitive.
                if(!new_password.equalsIgnoreCase("") || !confirm_new_password.equalsIgnoreCase("")){
                    if(old_password.equalsIgnoreCase("")){
                        oldpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_password_lama_harus_diisi)));
                        is_error = true;
                    }

                    if(!is_error){
                        if(new_password.equalsIgnoreCase("")){
                            newpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_password_baru_harus_diisi)));
                            is_error = true;
                        }
                    }

                    if(!is_error){
                        if(confirm_new_password.equalsIgnoreCase("")){
                            confirm_newpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_konfirmasi_password_baru_harus_diisi)));
                            is_error = true;
                        }
                    }

                    if(!is_error){
                        if(!confirm_new_password.equals(new_password)){
                            confirm_newpassword_edittext.setError(Language.getLanguage(getString(R.string.Kolom_konfirmasi_password_baru_tidak_sama)));
                            is_error = true;
                        }
                    }

                    if(!is_error){
                        if(new_password.length() < 6){
                            newpassword_edittext.setError(Language.getLanguage(getString(R.string.kolom_password_harus_lebih_dari_6_karakter)));
                            is_error = true;
                        }
                    }
                }

                // Each check runs only when no earlier one failed, so one tap flags at most one
                // field. Password checks come first, then name, birthday and phone.
                if(!is_error){
                    if(name.equalsIgnoreCase("")){
                        name_edittext.setError(Language.getLanguage(getString(R.string.Kolom_nama_harus_diisi)));
                        is_error = true;
                    }
                }

                if (!is_error) {
                    if (birthdayString.equalsIgnoreCase("")) {
                        birthdayProfileEditText.setError(Language.getLanguage(getString(R.string.kolom_birthday_harus_diisi)));
                        is_error = true;
                    }
                }

                if(!is_error){
                    if(phone.equalsIgnoreCase("")){
                        phone_edittext.setError(Language.getLanguage(getString(R.string.Kolom_telepon_harus_diisi)));
                        is_error = true;
                    }
                }

                if(!is_error) {
                    // Confirmation before any request is sent. The dialog cannot be dismissed by
                    // tapping outside it, so the user must choose yes or no.
                    builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_ingin_menyimpan_profil_ini))).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            user_progressbar.setVisibility(View.VISIBLE);
                            // The Handler is created on the main thread here. profil_runnable,
                            // posted through it later, therefore runs on the UI thread.
                            profil_handler = new Handler();
                            submit_btn.setEnabled(false);

                            // Up to three tasks run in parallel on the thread pool, so their
                            // results can arrive in any order. Each one calls cancelUpdateProfile,
                            // which re-enables submit as soon as the first finishes.
                            if(profile_picture_name != null){
                                update_profile_image_task = new updateProfileImageAsyncTask();
                                update_profile_image_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            // After validation, a typed new password means all three password
                            // fields are filled, so this condition matches the password-rule
                            // branch above.
                            if(!new_password.equalsIgnoreCase("") && !confirm_new_password.equalsIgnoreCase("") && !old_password.equalsIgnoreCase("")){
                                change_password_task = new changePasswordAsyncTask();
                                change_password_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            // The profile update always runs on a confirmed save, whether or not
                            // the photo upload or password change started.
                            update_profile_task = new updateProfileAsyncTask();
                            update_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }).setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    if (!isFinishing()) {
                        builder.show();
                    }
                }

            }
        });

        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On yes, cached user data is deleted and the splash screen opens with CLEAR_TOP,
                // so the screens under it in this task are removed from the back stack.
                builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(Language.getLanguage(getString(R.string.logout_confirm))).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        helper.forceDeleteUserData();

                        Intent intent = new Intent(ProfileActivity.this, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        ProfileActivity.this.finish();
                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                if (!isFinishing()) {
                    builder.show();
                }
            }
        });

        // Opens the security code screen with extras asking it to start by checking the old code
        // before the code is changed.
        security_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setting_intent = new Intent(getBaseContext(), SecurityCodeActivity.class);
                setting_intent.putExtra("from", "setting");
                setting_intent.putExtra("mode","old_security_code");
                startActivity(setting_intent);
            }
        });


    }

    /**
     * Fills the edit fields and summary labels from the cached userdata, converting the stored
     * yyyy-MM-dd birth date to dd/MM/yyyy. For the avatar, a pending cropped file wins, then the
     * cached URL, then the placeholder.
     */
    void GetData(){
        email_edittext.setText(userdata[3]);
        name_edittext.setText(userdata[1]);

        SimpleDateFormat newDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy/MM/dd",Locale.US);
        try {
            birthdayProfileEditText.setText(newDateFormat.format(yearFormat.parse(userdata[10].replace("-","/"))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        phone_edittext.setText(userdata[2]);

        member_email.setText(userdata[3]);
        member_name.setText(userdata[1]);
        member_phone.setText(userdata[2]);

        // Gender is matched case-insensitively. Any value other than male or female shows "-" and
        // leaves both radio buttons as they were.
        if(userdata[4].equalsIgnoreCase("male")){
            member_gender.setText(Language.getLanguage(getString(R.string.pria)));
        }else if(userdata[4].equalsIgnoreCase("female")){
            member_gender.setText(Language.getLanguage(getString(R.string.wanita)));
        }else{
            member_gender.setText("-");
        }

        // The expiry rows appear only when registration approval is on. The date is shown with its
        // dashes replaced by slashes.
        if(helper.isRegistrationApproval()) {
            layout_masa_aktif.setVisibility(View.VISIBLE);
            member_expired_layout.setVisibility(View.VISIBLE);
            member_expired.setText(userdata[8].replace("-","/"));
            date_expired.setText(userdata[8].replace("-", "/"));
        }else{
            member_expired_layout.setVisibility(View.INVISIBLE);
            layout_masa_aktif.setVisibility(View.GONE);
        }

        if(userdata[4].equalsIgnoreCase("male")){
            male_radiobutton.setChecked(true);
            female_radiobutton.setChecked(false);
        }else if(userdata[4].equalsIgnoreCase("female")){
            male_radiobutton.setChecked(false);
            female_radiobutton.setChecked(true);
        }

        if(userdata != null){
            if(profile_picture_path != null ){
               Glide.with(getApplicationContext()).load(profile_picture_path).into(profile_circle_image_view);
            }else{
                if(!userdata[5].equalsIgnoreCase("")) {
                    Glide.with(getApplicationContext()).load(userdata[5]).into(profile_circle_image_view);
                }else{
                    Glide.with(getApplicationContext()).load(R.drawable.no_avatar).into(profile_circle_image_view);
                }
            }

            Glide.with(getApplicationContext()).load(userdata[5]).into(profile_circle_image_view);
        }
    }

    /**
     * Runs on first show and after each return from another screen, such as profile editing,
     * cropping or security-code entry. The profile is fetched again each time, and the progress
     * bar stays until that request finishes.
     */
    @Override
    public void onResume() {
        super.onResume();

        user_progressbar.setVisibility(View.VISIBLE);

        new getMemberProfileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Re-reads the flag so the button label matches any change made in the fingerprint setup
        // flow.
        if(helper.isFingerEnabled()){
            fingerprint_btn.setText(Language.getLanguage(getString(R.string.NONAKTIF_FINGERPRINT)));
        }else{
            fingerprint_btn.setText(Language.getLanguage(getString(R.string.AKTIVASI_FINGERPRINT)));
        }

    }

    /**
     * The toolbar up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the screen to view mode: fields disabled, password inputs cleared, errors removed
     * and the action buttons restored. It does not clear profile_picture_path or
     * profile_picture_name, so an image picked earlier is still uploaded on the next confirmed
     * save.
     */
    void cancelUpdateProfile(){
        birthdayProfileEditText.setError(null);

        // An empty or null cached picture URL falls back to the bundled placeholder.
        if (userdata[5]!= null){
            if (!userdata[5].equalsIgnoreCase("")){
                Glide.with(getBaseContext()).load(userdata[5]).into(profile_circle_image_view);
            }else{
                Glide.with(getBaseContext()).load(R.drawable.no_avatar).into(profile_circle_image_view);
            }
        }else{
            Glide.with(getBaseContext()).load(R.drawable.no_avatar).into(profile_circle_image_view);
        }

                    if (Reprint.isHardwarePresent()) {
                        fingerprint_btn.setVisibility(View.VISIBLE);
                    } else {
                        fingerprint_btn.setVisibility(View.GONE);
                    }

                    is_edit_mode = false;
                    newpassword_edittext.setEnabled(false);
                    confirm_newpassword_edittext.setEnabled(false);
                    oldpassword_edittext.setEnabled(false);

                    newpassword_edittext.setText("");
                    confirm_newpassword_edittext.setText("");
                    oldpassword_edittext.setText("");
                    name_edittext.setEnabled(false);
                    phone_edittext.setEnabled(false);
                    submit_btn.setEnabled(true);

                    edit_btn.setVisibility(View.VISIBLE);
                    submit_btn.setVisibility(View.GONE);
                    cancel_btn.setVisibility(View.GONE);
                    image_cvv_layout.setVisibility(View.GONE);
                    member_identity_linearlayout.setVisibility(View.GONE);
                    referral_btn.setVisibility(View.VISIBLE);
                    security_code_btn.setVisibility(View.VISIBLE);
                    logout_btn.setVisibility(View.VISIBLE);
                    linePassword.setVisibility(View.GONE);

                    newpassword_edittext.setError(null);
                    confirm_newpassword_edittext.setError(null);
                    oldpassword_edittext.setError(null);

                    male_radiobutton.setEnabled(false);
                    female_radiobutton.setEnabled(false);
                    name_edittext.setError(null);
                    phone_edittext.setError(null);
                    birthdayProfileEditText.setError(null);




    }

    /**
     * Required by BottomSheetListener; showing the sheet needs no action here.
     */
    @Override
    public void onSheetShown(@NonNull BottomSheet bottomSheet) {

    }

    /**
     * The two menu ids map to the two sources; any other item is ignored.
     */
    @Override
    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.camera_bottom_menu) {
            openPickImageIntent("camera");
        } else if (menuItem.getItemId() == R.id.gallery_bottom_menu) {
            openPickImageIntent("gallery");
        }
    }

    /**
     * Required by BottomSheetListener; dismissing the sheet without a choice needs no action.
     */
    @Override
    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, int i) {

    }

    /**
     * Starts a gallery pick (request 1) or a camera capture (request 2). Both results are then
     * cropped, and the crop comes back as request 99.
     */
    void openPickImageIntent(String source){
       if(is_uploading){
            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_sedang_mengunggah_foto_anda)), Toast.LENGTH_SHORT).show();
        } else{
            if(source.equalsIgnoreCase("gallery")){
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 1);//one can be replaced with any action code
            } else{
                // photo_file must stay set until the camera result arrives, because request 2
                // reads it as the crop source.
                photo_file = helper.createFileForPhoto();

                Intent take_pic_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no camera app can handle the intent, nothing is started and no message is
                // shown.
                if(take_pic_intent.resolveActivity(getPackageManager()) != null){
                    Uri photoURI = null;
                    // Up to KitKat a plain file URI is passed. Later versions use a FileProvider
                    // content URI, since newer Android versions reject file URIs shared with other
                    // apps.
                    if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                        photoURI = Uri.fromFile(photo_file);
                    }else{
                        photoURI = FileProvider.getUriForFile(this, getResources().getString(R.string.package_name_provider), photo_file);
                    }
                    take_pic_intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    startActivityForResult(take_pic_intent, 2);
                }
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick, capture, crop or code entry changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if(resultCode == RESULT_OK){
            if(requestCode == 1) {
                //Create destination URI
                Uri destination_uri;
                // The picked content URI is resolved to a file path through the media DATA column.
                // If no path comes back, the pick is dropped without a message.
                Uri imageUri = imageReturnedIntent.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(imageUri, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                if(picturePath == null){
                    c.close();
                    return;
                }
                // Example: a picked path ending in "/IMG_1.jpg" gives "crop_IMG_1.jpg", written
                // under the membership folder of external storage.
                String destination_file_name = "crop_"+picturePath.substring(picturePath.lastIndexOf("/")+1);
                c.close();

                // Initialize source_uri as file you want to crop image
                Uri source_uri = Uri.fromFile(new File(picturePath));
                File destination_file = new File(Environment.getExternalStorageDirectory().getPath()+"/membership");
                // mkdir creates only the last directory level, which is enough here because the
                // external storage root already exists.
                if (!destination_file.exists()){
                    destination_file.mkdir();
                }
                destination_uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/membership/"+destination_file_name));

                //toolbar,logo,statusbar color
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                options.setToolbarWidgetColor(Color.parseColor("#ffffff"));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setHideBottomControls(true);
                options.setToolbarTitle(Language.getLanguage(getString(R.string.edit_gambar)));
                options.setLogoColor(Color.parseColor("#000000"));
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                // The gallery crop is locked to 1:1 and saved as JPEG at quality 70. Its result
                // returns as request 99.
                options.setCompressionQuality(70);

                UCrop.of(source_uri, destination_uri).withAspectRatio(1,1).withOptions(options).start(this,99);

            }else if(requestCode == 2) {
                // Camera crops get a time-stamped name such as crop_yyyyMMdd_HHmmss.jpg in the
                // app's own pictures folder, so repeated captures do not overwrite each other.
                String current_date_time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String new_image_name = "crop_"+current_date_time+".jpg";
                Uri destination_uri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+new_image_name));
                Uri source_uri = null;

                // The crop source must use the same URI scheme the camera was given, chosen by the
                // same SDK check.
                if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                    source_uri = Uri.fromFile(photo_file);
                }else{
                    source_uri = FileProvider.getUriForFile(this, getResources().getString(R.string.package_name_provider), photo_file);
                }
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                options.setToolbarWidgetColor(Color.parseColor("#ffffff"));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setHideBottomControls(true);
                options.setToolbarTitle(Language.getLanguage(getString(R.string.edit_gambar)));
                options.setLogoColor(Color.parseColor("#000000"));
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                // The aspect ratio is set through the options here, and no compression quality is
                // set on this path, unlike the gallery path.
                options.withAspectRatio(1,1);

                UCrop.of(source_uri, destination_uri).withOptions(options).start(this,99);
            }else if (requestCode == 3){
                // The returned security code is encrypted with AES keys built from the helper's
                // security key and stored as text in row id 1 of the security_code table.
                // Fingerprint registration opens only if that succeeds; any crypto error is just
                // logged.
                try {
                    security_code = imageReturnedIntent.getStringExtra("security_code");
                    db_helper.openDataBase();
                    db = db_helper.getWritableDatabase();

                    ContentValues cv = new ContentValues();
                    security_keys = AesCbcWithIntegrity.keys(helper.getSecurityKey());
                    security_code_encrypted = AesCbcWithIntegrity.encrypt(security_code, security_keys);

                    cv.put("security_code", security_code_encrypted.toString());
                    db.update("security_code", cv, "id='1'", null);
                    db_helper.close();

                    Intent intent = new Intent(getBaseContext(), FingerActivity.class);
                    intent.putExtra("mode","register");
                    startActivity(intent);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

            }else if (requestCode == 99){
                // Example: an output ending in "/crop_IMG_1.jpg" sets profile_picture_name to
                // "crop_IMG_1.jpg". The preview updates now, but the upload waits for the next
                // confirmed save.
                Uri result_uri = UCrop.getOutput(imageReturnedIntent);
                profile_picture_path = new File(result_uri.getPath());
                profile_picture_name = profile_picture_path.getPath().substring(profile_picture_path.getPath().lastIndexOf("/")+1);
                Glide.with(getBaseContext()).load(profile_picture_path).into(profile_circle_image_view);
            }
        }
    }

    // Async Task Class
    class getMemberProfileAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * response_code starts at 0 and stays 0 if the call throws, so a network failure reaches
         * the "no internet" message with code 0.
         */
        JSONObject response_json;
        Response response;
        int response_code = 0;
        String action;
        String auth_id;
        String url_api_server;
        String error_message;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String response_string;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        /**
         * Posts session_id and member_id to MemberGetProfile and keeps the status code and raw
         * body for onPostExecute. The returned string is fixed; the outcome is judged only from
         * response_code and response_string.
         */
        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberGetProfile";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                client = okBuilder.build();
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
            form_builder.add("member_id", userdata[0]);

            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw response bodies are logged only outside production.
                if (ConfigApp.production_environment) {
                } else {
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


            // Only HTTP 200 is parsed. Inside it, err_code "0" means success and any other value
            // shows the server's err_message.
            if (response_code == 200) {
                try {
                    this.response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data = response_json.getJSONObject("data");

                        email_edittext.setText(data.getString("email"));
                        name_edittext.setText(data.getString("name"));

                        SimpleDateFormat newDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                        try {
                            // The server date is read as yyyy-MM-dd after its dashes become
                            // slashes and is shown as dd/MM/yyyy; a malformed date leaves the
                            // field unchanged.
                            birthdayProfileEditText.setText(newDateFormat.format(yearFormat.parse(data.getString("date_of_birth").replace("-","/"))));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        phone_edittext.setText(data.getString("phone"));

                        member_email.setText(data.getString("email"));
                        member_name.setText(data.getString("name"));
                        member_phone.setText(data.getString("phone"));
                        // Unlike GetData, an unknown gender here shows an empty label rather than
                        // "-".
                        if(data.getString("gender").toLowerCase().equalsIgnoreCase("male")){
                            member_gender.setText(Language.getLanguage(getString(R.string.pria)));
                        }else if(data.getString("gender").toLowerCase().equalsIgnoreCase("female")){
                            member_gender.setText(Language.getLanguage(getString(R.string.wanita)));
                        }else{
                            member_gender.setText("");
                        }

                        if(helper.isRegistrationApproval()) {
                            layout_masa_aktif.setVisibility(View.VISIBLE);
                            member_expired_layout.setVisibility(View.VISIBLE);
                            // The summary label converts from "yyyy-MM-dd hh:mm:ss" to
                            // "dd-MM-yyyy" and then uses slashes. The second label shows the raw
                            // server value with slashes only.
                            member_expired.setText(helper.getChangeDate("yyyy-MM-dd hh:mm:ss","dd-MM-yyyy",data.getString("date_expired")).replace("-","/"));
                            date_expired.setText(data.getString("date_expired").replace("-", "/"));
                        }else {
                            member_expired_layout.setVisibility(View.INVISIBLE);
                            layout_masa_aktif.setVisibility(View.GONE);
                        }
                        // An empty profile_image from the server shows the bundled placeholder.
                        if (!data.getString("profile_image").equalsIgnoreCase("")) {
                            Glide.with(getApplicationContext()).load(data.getString("profile_image")).into(profile_circle_image_view);
                        }else{
                            Glide.with(getApplicationContext()).load(R.drawable.no_avatar).into(profile_circle_image_view);
                        }

                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG);
                        toast.show();

                        // err_code 2399 clears cached user data, opens the login screen and
                        // finishes every activity in this task.
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            helper.forceDeleteUserData();

                            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                            ProfileActivity.this.finishAffinity();
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON, or lacks err_code, is only logged, and the
                    // screen keeps what it showed before.
                    e.printStackTrace();
                }
            } else {
                error_message = "";

                // 500 and 404 get their own messages. Any other non-200 code, including 0 from a
                // failed call, is reported as no internet connection, with the code appended.
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // Retry starts a new instance of this task, because an AsyncTask instance cannot
                // be executed twice.
                builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        user_progressbar.setVisibility(View.VISIBLE);

                        new getMemberProfileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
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

    // Async Task Class
    class updateProfileAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        Response response;
        int response_code = 0;
        String action;
        String auth_id;
        String url_api_server;
        String error_message;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String response_string;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        /**
         * Sends the values captured at submit time (name, phone, gender, birthday), plus member
         * id, session and current app language, to MemberUpdateProfile.
         */
        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberUpdateProfile";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                client = okBuilder.build();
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

            // Form values must be non-null. gender is filled on submit from the radio buttons or
            // from userdata[4], and birthday is initialised to "" in onCreate.
            form_builder = new FormBody.Builder();

            form_builder.add("name", name);
            form_builder.add("phone", phone);
            form_builder.add("gender", gender);
            form_builder.add("member_id", userdata[0]);
            // birthday is set by the date picker, or from the date shown in the field when the
            // profile is saved without a new pick.
            form_builder.add("birth_date", birthday.replace("/","-"));
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());

            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (ConfigApp.production_environment) {
                } else {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "Executed";
        }

        /**
         * The screen returns to view mode before the result is checked, so it leaves edit state on
         * success and on failure.
         */
        @Override
        protected void onPostExecute(String result) {
            user_progressbar.setVisibility(View.GONE);
            cancelUpdateProfile();

            if (response_code == 200) {
                try {
                    this.response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        Toast.makeText(ProfileActivity.this, Language.getLanguage(getString(R.string.Profil_anda_telah_diperbarui)), Toast.LENGTH_LONG).show();
                        birthdayProfileEditText.setError(null);

                        // On success the same values are written to member row id 1 and userdata
                        // is reloaded, so the summary labels and later requests use the saved
                        // data.
                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();

                        ContentValues cv = new ContentValues();
                        cv.put("name", name);
                        cv.put("phone", phone);
                        cv.put("gender", gender);
                        // birthday is already yyyy-MM-dd; the replace only matters if slashes ever
                        // reach it.
                        cv.put("date_of_birth", birthday.replace("/","-"));

                        db.update("member", cv, "id=1", null);
                        db_helper.close();

                        userdata = helper.getUserData();

                        member_identity_linearlayout.setVisibility(View.GONE);

                        member_email.setText(userdata[3]);
                        member_name.setText(userdata[1]);
                        member_phone.setText(userdata[2]);

                        if(userdata[4].equalsIgnoreCase("male")){
                            member_gender.setText(Language.getLanguage(getString(R.string.pria)));
                        }else if(userdata[4].equalsIgnoreCase("female")){
                            member_gender.setText(Language.getLanguage(getString(R.string.wanita)));
                        }else{
                            member_gender.setText("-");
                        }

                        // The comparison ignores case. A null selected_lang counts as a change, so
                        // it also schedules the language request.
                        if(!current_lang.equalsIgnoreCase(selected_lang)) {
                            profil_handler.postDelayed(profil_runnable, 1000);
                        }

                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG);
                        toast.show();

                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            helper.forceDeleteUserData();

                            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                            ProfileActivity.this.finishAffinity();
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

                // Retry re-sends only the profile update with the same captured values and
                // disables submit until a result arrives.
                builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        user_progressbar.setVisibility(View.VISIBLE);

                        update_profile_task = new updateProfileAsyncTask();
                        update_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        submit_btn.setEnabled(false);

                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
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

    // Async Task Class
    class changeLangAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        Response response;
        int response_code = 0;
        String action;
        String auth_id;
        String url_api_server;
        String error_message;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String response_string;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        /**
         * Posts to the same MemberUpdateProfile action as the profile save, but with name, phone
         * and gender from the reloaded userdata plus a language field holding selected_lang.
         */
        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberUpdateProfile";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                client = okBuilder.build();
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

            form_builder.add("name", userdata[1]);
            form_builder.add("phone", userdata[2]);
            form_builder.add("gender", userdata[4]);
            form_builder.add("member_id", userdata[0]);
            form_builder.add("session_id", session_id);
            // birthday still holds the value just sent by the preceding profile update, so the
            // stored birth date is sent back unchanged.
            form_builder.add("birth_date", birthday.replace("/","-"));
            form_builder.add("language",selected_lang);
            form_builder.add("lang", helper.getLanguage());
            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (ConfigApp.production_environment) {
                } else {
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
            cancelUpdateProfile();

            if (response_code == 200) {
                try {
                    this.response_json = new JSONObject(response_string);

                    // On success the chosen language is saved in Hawk under "language" as a
                    // one-entry map, and the app's launch activity is started with CLEAR_TOP so
                    // screens are rebuilt with the new language.
                    if (response_json.getString("err_code").equals("0")) {
                        Toast.makeText(ProfileActivity.this, Language.getLanguage(getString(R.string.Bahasa_anda_telah_diperbarui)), Toast.LENGTH_LONG).show();


                        HashMap<String, String> map = new HashMap<>();
                        map.put("language", selected_lang);
                        Hawk.put("language", map);
                        member_identity_linearlayout.setVisibility(View.GONE);
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG);
                        toast.show();

                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            helper.forceDeleteUserData();

                            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                            ProfileActivity.this.finishAffinity();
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

                builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        user_progressbar.setVisibility(View.VISIBLE);

                        update_profile_task = new updateProfileAsyncTask();
                        update_profile_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        submit_btn.setEnabled(false);

                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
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
     * Uploads the pending cropped image as a multipart form to MemberUpdateProfileImage, then
     * saves the returned image URL to member row id 1. On success the pending picture fields are
     * cleared, so the next save uploads nothing; on failure they stay set for a retry.
     */
    class updateProfileImageAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        Response response;
        int response_code = 0;
        String action;
        String auth_id;
        String url_api_server;
        String error_message;
        OkHttpClient client;
        String response_string;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        /**
         * The file part is declared with a generic image type. The crop step always writes JPEG.
         */
        MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberUpdateProfileImage";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                client = okBuilder.build();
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

            // The file part uses profile_picture_name as its filename and reads its content from
            // profile_picture_path, so both must still be set when this runs.
            RequestBody form_body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("session_id", session_id)
                    .addFormDataPart("member_id", userdata[0])
                    .addFormDataPart("profile_image", profile_picture_name,
                            RequestBody.create(MEDIA_TYPE_IMAGE, profile_picture_path))
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (ConfigApp.production_environment) {
                } else {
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
            cancelUpdateProfile();

            if (response_code == 200) {
                try {
                    this.response_json = new JSONObject(response_string);

                    // This success check ignores case, unlike the other tasks. A plain "0" still
                    // matches in both.
                    if (response_json.getString("err_code").equalsIgnoreCase("0")) {
                        Toast.makeText(ProfileActivity.this, Language.getLanguage(getString(R.string.Gambar_profil_telah_berhasil_disimpan)), Toast.LENGTH_SHORT).show();
                        // Cleared before the database write, so an exception while reading "data"
                        // still leaves no pending upload.
                        profile_picture_path = null;
                        profile_picture_name = null;

                        JSONObject data = response_json.getJSONObject("data");
                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();

                        ContentValues cv = new ContentValues();
                        cv.put("picture", data.getString("profile_image"));

                        db.update("member", cv, "id='1'", null);
                        db_helper.close();

                        // Reloading the cache puts the server's new picture URL in userdata[5],
                        // which the avatar then shows.
                        userdata = helper.getUserData();
                        if (profile_picture_path != null) {
                            Glide.with(getBaseContext()).load(profile_picture_path).into(profile_circle_image_view);
                        }
                        else{
                            Glide.with(getBaseContext()).load(userdata[5]).into(profile_circle_image_view);
                        }

                    } else {
                        Toast toast = Toast.makeText(ProfileActivity.this, response_json.getString("err_message"), Toast.LENGTH_SHORT);
                        toast.show();

                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            helper.forceDeleteUserData();

                            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                            finishAffinity();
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

                // Retry re-uploads the same file, since the pending path and name are cleared only
                // on success.
                builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        user_progressbar.setVisibility(View.VISIBLE);


                        update_profile_image_task = new updateProfileImageAsyncTask();
                        update_profile_image_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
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
     * Sends the old password, the new one and its confirmation to MemberChangePassword. Success or
     * the server's message is shown as a toast; a non-200 code offers a retry with the same
     * values.
     */
    class changePasswordAsyncTask extends AsyncTask<String, Void, String> {
        JSONObject response_json;
        Response response;
        int response_code = 0;
        String action;
        String auth_id;
        String url_api_server;
        String error_message;
        OkHttpClient client;
        FormBody.Builder form_builder;
        String response_string;
        String[] pinner;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "MemberChangePassword";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
                client = okBuilder.build();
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

            // All three password values were checked as non-empty before this task was started,
            // and the confirmation equals the new password.
            form_builder = new FormBody.Builder();
            form_builder.add("new_password", new_password);
            form_builder.add("confirm_password", confirm_new_password);
            form_builder.add("password", old_password);
            form_builder.add("member_id", userdata[0]);
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());

            RequestBody request_body = form_builder.build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (ConfigApp.production_environment) {
                } else {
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
            // cancelUpdateProfile empties the password inputs. The values already sent stay in the
            // activity fields, so a retry resends the same passwords.
            cancelUpdateProfile();

            if (response_code == 200) {
                try {
                    this.response_json = new JSONObject(response_string);

                    if (response_json.getString("err_code").equals("0")) {
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Password_anda_telah_diperbarui)), Toast.LENGTH_LONG).show();
                    } else {
                        Toast toast = Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG);
                        toast.show();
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

                // Retry starts a fresh password task only; the profile and photo requests are not
                // repeated.
                builder = new AlertDialog.Builder(ProfileActivity.this).setTitle(R.string.app_name).setMessage(error_message).setCancelable(false).setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        user_progressbar.setVisibility(View.VISIBLE);

                        change_password_task = new changePasswordAsyncTask();
                        change_password_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                    @Override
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
