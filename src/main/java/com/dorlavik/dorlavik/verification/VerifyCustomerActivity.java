/*
 * Collects a customer's identity, address, birth and bank details and uploads them, with an
 * identity picture and a profile picture, as one multipart form to the server's MemberUpdateKYC
 * action. On success it marks the local member row's status_kyc as PENDING. onCreate reads the
 * picture files and identity type from the intent, prefills the form from the stored user data,
 * and starts the province request. Picking a real province starts the city request, which fills
 * and reveals the city row. The verify button copies the inputs into fields, checks them one at a
 * time, asks for confirmation, and then starts the upload task. The background tasks read those
 * activity fields, so the field values at the moment each task runs are what gets sent.
 */
package com.dorlavik.dorlavik.verification;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCustomerActivity extends MSAppCompatActivity {
    Bundle extras;
    File identity_picture_path, profile_picture_path;
    Spinner province_spinner, city_spinner;
    EditText name_edittext, address_edittext, edtPemilik, edtAccountBank, postal_code_edittext, place_of_birth_edittext, nationality_edittext,bankNameEditText;
    /**
     * The string fields from name to no_rekening are copied from the inputs only when the verify
     * button is pressed, and the upload task reads those copies, so edits made while the
     * confirmation dialog is open are not sent until the button is pressed again.
     */
    String userdata[], id_type, identity_picture_name, profile_picture_name, name, address, postal_code, place_of_birth, gender, nationality,bankName, pemilik, no_rekening;
    /**
     * selected_province_id and selected_city_id hold the id of the chosen spinner entry, where "0"
     * marks the placeholder. birthday holds the date as yyyy-MM-dd and stays empty until a stored
     * or picked date fills it, and the validation below rejects it while it is empty.
     */
    String selected_province_id, selected_city_id, session_id, birthday = "", date_now = "", month_now = "", month_idn = "";
    Button birthday_button;
    /**
     * is_error is reset to false on each verify press and set by the first failing check, which
     * makes every later check skip itself.
     */
    Boolean is_error, is_uploading;
    RadioButton male_radiobutton, female_radiobutton;
    getProvinceAsyncTask get_province_task;
    getCityAsyncTask get_city_task;
    uploadDataCustomerAsyncTask upload_data_customer_task;
    DatePickerDialog birthdate_dialogpicker;
    /**
     * Parallel lists: index i of an id list belongs to index i of the matching name list shown by
     * the spinner, and index 0 is always the placeholder with id "0".
     */
    ArrayList<String> list_province_id, list_province_name, list_city_id, list_city_name;
    ArrayAdapter<String> list_province_adapter, list_city_adapter;
    Calendar today_calendar;
    TextInputLayout name_edittext_input, address_edittext_input,
            postal_code_edittext_input, place_of_birth_edittext_input, nationality_edittext_input,
    edtAccountBankInput,edtBankInput,edtPemilikInput;
    TextView titleToolbar, provinsi_tv, kota_tv, tanggal_lahir_tv, jenis_kelamin_tv;
    Helper helper;
    DataBaseHelper db_helper;
    SQLiteDatabase db;
    ProgressBar verification_progressbar;
    Button verification_button;
    AlertDialog.Builder builder;
    LinearLayout city_linearlayout;
    Toolbar main_toolbar;

    String id_type_real;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_customer);

        is_error = false;
        is_uploading = false;

        helper = new Helper(getApplicationContext());
        db_helper = new DataBaseHelper(getApplicationContext());

        // The session id and stored user data are read once here; both list requests and the
        // upload reuse these values for the life of the screen.
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        verification_progressbar = (ProgressBar) findViewById(R.id.verification_progressbar);
        name_edittext = (EditText) findViewById(R.id.name_edittext);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        province_spinner = (Spinner) findViewById(R.id.province_spinner);
        city_spinner = (Spinner) findViewById(R.id.city_spinner);
        address_edittext = (EditText) findViewById(R.id.address_edittext);
        name_edittext_input = (TextInputLayout) findViewById(R.id.name_edittext_input);
        postal_code_edittext = (EditText) findViewById(R.id.postal_code_edittext);
        place_of_birth_edittext = (EditText) findViewById(R.id.place_of_birth_edittext);
        bankNameEditText = (EditText) findViewById(R.id.edtBank);
        address_edittext_input = (TextInputLayout) findViewById(R.id.address_edittext_input);
        postal_code_edittext_input = (TextInputLayout) findViewById(R.id.postal_code_edittext_input);
        place_of_birth_edittext_input = (TextInputLayout) findViewById(R.id.place_of_birth_edittext_input);
        nationality_edittext_input = (TextInputLayout) findViewById(R.id.nationality_edittext_input);

        edtBankInput = (TextInputLayout) findViewById(R.id.edtBankInput);
        edtPemilik = (EditText) findViewById(R.id.edtPemilik);
        edtAccountBank = (EditText) findViewById(R.id.edtAccountBank);
        edtPemilikInput = (TextInputLayout) findViewById(R.id.edtPemilikInput);
        edtAccountBankInput = (TextInputLayout) findViewById(R.id.edtAccountBankInput);
        birthday_button = (Button) findViewById(R.id.birthday_button);

        // The intent must carry id_type and both picture paths. A null path makes the File
        // constructor throw, and a null id_type fails at the equalsIgnoreCase calls below. The
        // picture names may be null; the verify checks report that case.
        extras = getIntent().getExtras();
        id_type = extras.getString("id_type");
        identity_picture_path = new File(extras.getString("identity_picture_path"));
        identity_picture_name = extras.getString("identity_picture_name");
        profile_picture_path = new File(extras.getString("profile_picture_path"));
        profile_picture_name = extras.getString("profile_picture_name");

        male_radiobutton = (RadioButton) findViewById(R.id.male_radiobutton);
        female_radiobutton = (RadioButton) findViewById(R.id.female_radiobutton);
        nationality_edittext = (EditText) findViewById(R.id.nationality_edittext);

        verification_button = (Button) findViewById(R.id.verification_button);
        city_linearlayout = (LinearLayout) findViewById(R.id.city_linearlayout);

        provinsi_tv = (TextView) findViewById(R.id.provinsi_tv);
        kota_tv = (TextView) findViewById(R.id.kota_tv);
        tanggal_lahir_tv = (TextView) findViewById(R.id.tanggal_lahir_tv);
        jenis_kelamin_tv = (TextView) findViewById(R.id.jenis_kelamin_tv);

        provinsi_tv.setText(Language.getLanguage(getString(R.string.Provinsi)));
        kota_tv.setText(Language.getLanguage(getString(R.string.Kota)));
        tanggal_lahir_tv.setText(Language.getLanguage(getString(R.string.Birthday)));
        jenis_kelamin_tv.setText(Language.getLanguage(getString(R.string.jenis_kelamin)));
        name_edittext_input.setHint(Language.getLanguage(getString(R.string.nama_lengkap)));
        address_edittext_input.setHint(Language.getLanguage(getString(R.string.Alamat_Lengkap)));
        postal_code_edittext_input.setHint(Language.getLanguage(getString(R.string.Kode_Pos)));
        place_of_birth_edittext_input.setHint(Language.getLanguage(getString(R.string.Tempat_Lahir)));
        nationality_edittext_input.setHint(Language.getLanguage(getString(R.string.Kewarganegaraan)));


        edtBankInput.setHint(Language.getLanguage(getString(R.string.nama_bank)));
        edtPemilikInput.setHint(Language.getLanguage(getString(R.string.Nama_Pemilik_Rekening)));
        edtAccountBankInput.setHint(Language.getLanguage(getString(R.string.No_Rekening)));

        // Map the localized identity type label to the value the API expects
        if(id_type.equalsIgnoreCase(Language.getLanguage(getString(R.string.ktp)))){
            id_type = "KTP";
        }else if(id_type.equalsIgnoreCase(Language.getLanguage(getString(R.string.sim)))){
            id_type = "SIM";
        }else if(id_type.equalsIgnoreCase(Language.getLanguage(getString(R.string.passport)))){
            id_type = "PASSPORT";
        }


        // By this point id_type holds KTP, SIM or PASSPORT when one of the localized labels
        // matched. Otherwise it keeps the raw intent string, which is then sent unchanged and also
        // passed back by onBackPressed.
        male_radiobutton.setText(Language.getLanguage(getString(R.string.pria)));
        female_radiobutton.setText(Language.getLanguage(getString(R.string.wanita)));

        verification_button.setText(Language.getLanguage(getString(R.string.verifikasi)).toUpperCase());

        // Index 1 of the stored user data prefills the name, which the user can still edit before
        // verifying.
        name_edittext.setText(userdata[1]);
        // gender starts empty, so validation rejects the form until a radio button is checked here
        // or by the user.
        gender = "";

        // Index 4 of the stored data picks the initial radio button. It is compared
        // case-insensitively, and any other value leaves both buttons unchecked and gender empty.
        if(userdata[4] != null && !userdata[4].isEmpty()){
            if(userdata[4].equalsIgnoreCase("female")){
                gender = "female";
                male_radiobutton.setChecked(false);
                female_radiobutton.setChecked(true);
            }else if(userdata[4].equalsIgnoreCase("male")){
                gender = "male";
                male_radiobutton.setChecked(true);
                female_radiobutton.setChecked(false);
            }
        }

        // Each listener writes only when its own button becomes checked and ignores the unchecked
        // event, so gender follows whichever button was checked most recently.
        male_radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gender = "male";
                }
            }
        });

        female_radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gender = "female";
                }
            }
        });


        // The built-in title is blanked so that only the custom toolbar text shows. Enabling
        // home-as-up routes the arrow tap to onOptionsItemSelected.
        titleToolbar.setText(Language.getLanguage(getString(R.string.verifikasi_akun)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        today_calendar = Calendar.getInstance();

        // The day is zero-padded to two digits, for example day 7 becomes "07" and day 15 stays
        // "15".
        if(today_calendar.get(Calendar.DAY_OF_MONTH) < 10){
            date_now = "0" + String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));
        }else{
            date_now = String.valueOf(today_calendar.get(Calendar.DAY_OF_MONTH));
        }

        // Calendar months count from 0, so one is added before padding; March is MONTH 2 and
        // becomes "03".
        if(today_calendar.get(Calendar.MONTH) + 1 < 10){
            month_now = "0" + String.valueOf(today_calendar.get(Calendar.MONTH) + 1);
        }else{
            month_now = String.valueOf(today_calendar.get(Calendar.MONTH) + 1);
        }

        // month_idn starts as the helper's name for the current month and is overwritten whenever
        // a date is picked.
        month_idn = helper.getMonthInIndonesia(month_now);

        try {
            // A stored birth date is shown only when it is present and not "0000-00-00". It is
            // reformatted for display by helper.getChangeDate, while birthday keeps the raw
            // yyyy-MM-dd value so it can be sent unchanged. If the reformat throws, birthday stays
            // empty and the user must pick a date.
            if(userdata[10] != null && !userdata[10].isEmpty() && !userdata[10].equalsIgnoreCase("0000-00-00")){
                birthday_button.setText(helper.getChangeDate("yyyy-MM-dd", "dd MMM yyyy", userdata[10]).replaceAll("-", "/"));
                birthday = userdata[10];
            }else{
                birthday_button.setHint(Language.getLanguage(getString(R.string.Tanggal_Lahir)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The picker opens on today's date unless a stored birth date moves it when the button is
        // pressed.
        birthdate_dialogpicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                // Builds both the stored value and the button text from the picked date. For
                // example, year 1990, month 2 (0-based) and day 5 give birthday "1990-03-05" and
                // the text "05 " plus the helper's month name for "03" plus " 1990".
                String date_day = "", month_temp = "";

                if(dayOfMonth < 10){
                    date_day = "0" + String.valueOf(dayOfMonth);
                }else{
                    date_day = String.valueOf(dayOfMonth);
                }

                if(month + 1 < 10){
                    month_temp = "0" + String.valueOf(month + 1);
                }else{
                    month_temp = String.valueOf(month + 1);
                }

                birthday  = String.valueOf(year) + "-" + month_temp + "-" + date_day;
                month_idn = helper.getMonthInIndonesia(month_temp);

                birthday_button.setText(date_day + " " + month_idn + " " + String.valueOf(year));
            }
        }, today_calendar.get(Calendar.YEAR), today_calendar.get(Calendar.MONTH), today_calendar.get(Calendar.DAY_OF_MONTH));

        birthday_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthdate_dialogpicker.show();
                // The maximum date is applied after show() on every opening and is capped at the
                // current moment, so no future birth date can be picked.
                birthdate_dialogpicker.getDatePicker().setMaxDate(new Date().getTime());

                try {
                    // When a stored birth date exists, every opening moves the picker back to it,
                    // so a date picked earlier on this screen is not preselected. The month is
                    // turned back to the picker's 0-based form, for example "03" becomes 2.
                    if(userdata[10] != null && !userdata[10].isEmpty() && !userdata[10].equalsIgnoreCase("0000-00-00")){
                        String birthdate_year 		= helper.getChangeDate("yyyy-MM-dd", "yyyy", userdata[10]);
                        String birthdate_month = helper.getChangeDate("yyyy-MM-dd", "MM", userdata[10]);
                        String birthdate_day 		= helper.getChangeDate("yyyy-MM-dd", "dd", userdata[10]);
                        birthdate_dialogpicker.updateDate(Integer.parseInt(birthdate_year), (Integer.parseInt(birthdate_month) - 1), Integer.parseInt(birthdate_day));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The province list loads as soon as the screen opens, and its onPostExecute hides this
        // progress bar whatever the outcome.
        verification_progressbar.setVisibility(View.VISIBLE);
        get_province_task = new getProvinceAsyncTask();
        get_province_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[0]);

        verification_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts with a clean error flag so that a previously failed check does
                // not block a corrected form.
                is_error = false;

                name = name_edittext.getText().toString();
                address = address_edittext.getText().toString();
                postal_code = postal_code_edittext.getText().toString();
                place_of_birth = place_of_birth_edittext.getText().toString();
                nationality = nationality_edittext.getText().toString();
                bankName = bankNameEditText.getText().toString();
                pemilik = edtPemilik.getText().toString();
                no_rekening = edtAccountBank.getText().toString();

                // The checks run in a fixed order, and each runs only while is_error is false, so
                // one press flags at most one problem. For example, with the name filled and no
                // province chosen, only the province toast appears and the address is not examined
                // yet.
                if(name.equalsIgnoreCase("")){
                    is_error = true;
                    name_edittext.setError(Language.getLanguage(getString(R.string.Kolom_nama_lengkap_harus_diisi)));
                }

                if(!is_error){
                    // selected_province_id is null until the province list has loaded and "0"
                    // while the placeholder is selected.
                    if(selected_province_id == null || selected_province_id.equalsIgnoreCase("0")){
                        is_error = true;
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_anda_belum_memilih_provinsi_tempat_tinggal_anda)), Toast.LENGTH_SHORT).show();
                    }
                }

                if(!is_error){
                    // selected_city_id is reset to "0" each time a new city list arrives. Until
                    // that list arrives after a province change, it still holds the previous
                    // city's id.
                    if(selected_city_id == null || selected_city_id.equalsIgnoreCase("0")){
                        is_error = true;
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_anda_belum_memilih_kota_tempat_tinggal_anda)), Toast.LENGTH_SHORT).show();
                    }
                }

                if(!is_error){
                    if(address.equalsIgnoreCase("")){
                        is_error = true;
                        address_edittext.setError(Language.getLanguage(getString(R.string.Kolom_alamat_lengkap_harus_diisi)));
                    }
                }

                if(!is_error){
                    if(postal_code.equalsIgnoreCase("")){
                        is_error = true;
                        postal_code_edittext.setError(Language.getLanguage(getString(R.string.Kolom_kode_pos_harus_diisi)));
                    }
                }

                if(!is_error){
                    if(place_of_birth.equalsIgnoreCase("")){
                        is_error = true;
                        place_of_birth_edittext.setError(Language.getLanguage(getString(R.string.Kolom_tempat_tanggal_lahir_harus_diisi)));
                    }
                }

                if(!is_error){
                    // birthday is filled only from the stored user data or the date picker, so
                    // this catches both a missing stored date and a date that was never picked.
                    if(birthday.equalsIgnoreCase("")){
                        is_error = true;
                        Toast.makeText(getApplicationContext(), Language.getLanguage(getString(R.string.Kolom_tanggal_lahir_harus_diisi)), Toast.LENGTH_LONG).show();
                    }
                }

                if(!is_error){
                    if(gender.equalsIgnoreCase("")){
                        is_error = true;
                        Toast.makeText(getApplicationContext(), Language.getLanguage(getString(R.string.jenis_kelamin_harus_diisi)), Toast.LENGTH_LONG).show();
                    }
                }

                if(!is_error){
                    if(nationality.equalsIgnoreCase("")){
                        is_error = true;
                        nationality_edittext.setError(Language.getLanguage(getString(R.string.Kolom_kebangsaaan_harus_diisi)));
                    }
                }

                if(!is_error){
                    // The picture names come from the intent and are only checked for null here.
                    if(profile_picture_name == null){
                        is_error = true;
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_anda_belum_memilih_gambar_diri_anda)), Toast.LENGTH_SHORT).show();
                    }
                }

                if(!is_error){
                    if(identity_picture_name == null){
                        is_error = true;
                        Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_anda_belum_memilih_gambar_kartu_identitas_anda)), Toast.LENGTH_SHORT).show();
                    }
                }

                if(!is_error){
                    // The three bank fields are checked last, so their errors appear only once
                    // everything above is complete.
                    if(bankName.equalsIgnoreCase("")){
                        is_error = true;
                        bankNameEditText.setError(Language.getLanguage(getString(R.string.Maaf_anda_belum_memasukkan_Nama_Bank)));
                    }
                }

                if(!is_error){
                    if(pemilik.equalsIgnoreCase("")){
                        is_error = true;
                        edtPemilik.setError(Language.getLanguage(getString(R.string.Maaf_anda_harus_mengisi_semua_kolom_yang_diperlukan_untuk_verifikasi_data)));
                    }
                }

                if(!is_error){
                    if(no_rekening.equalsIgnoreCase("")){
                        is_error = true;
                        edtAccountBank.setError(Language.getLanguage(getString(R.string.Maaf_anda_harus_mengisi_semua_kolom_yang_diperlukan_untuk_verifikasi_data)));
                    }
                }

                // Nothing is sent until the user confirms. The dialog cannot be dismissed by
                // tapping outside it, and "ya", unless an upload is still running, starts a new
                // upload task that reads the field copies taken at the top of this handler.
                if(!is_error){
                    builder = new AlertDialog.Builder(VerifyCustomerActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(Language.getLanguage(getString(R.string.Apakah_anda_yakin_dengan_data_yang_anda_isikan)))
                            .setCancelable(false)
                            .setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if(is_uploading){
                                        return;
                                    }
                                    is_uploading = true;
                                    verification_progressbar.setVisibility(View.VISIBLE);
                                    upload_data_customer_task = new uploadDataCustomerAsyncTask();
                                    upload_data_customer_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new String[0]);
                                }
                            })
                            .setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    verification_progressbar.setVisibility(View.GONE);
                                    dialog.cancel();
                                }
                            });
                    // The dialog is skipped while the activity is finishing, because a dialog
                    // cannot be attached to a window that is going away.
                    if(!isFinishing()){
                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        // Routing the toolbar's home arrow to onBackPressed makes the up arrow and the back key
        // behave the same.
        switch (menu_item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menu_item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always starts Step2VerificationActivity and finishes this screen instead of
        // returning to whatever is below it. Only the identity picture's path and name and the
        // already mapped id_type are passed; the profile picture is not.
        Intent verify_step2 = new Intent(getBaseContext(), Step2VerificationActivity.class);
        verify_step2.putExtra("identity_picture_path", identity_picture_path.getPath());
        verify_step2.putExtra("identity_picture_name", identity_picture_name);
        verify_step2.putExtra("id_type", id_type);
        startActivity(verify_step2);
        finish();
    }

    /**
     * Runs once per instance, so every retry builds a new task. doInBackground posts the session
     * id and language to the GetProvince action. onPostExecute, on the UI thread, fills the
     * province spinner or shows a retry dialog.
     */
    class getProvinceAsyncTask extends AsyncTask<String, Void, String> {

        Response response;
        int response_code;
        FormBody.Builder form_builder;
        String response_string, url_api_server, auth_id, action;
        JSONObject response_json;
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        String error_message;

        @Override
        protected String doInBackground(String... arg0) {

            url_api_server = "";
            auth_id = "";
            action = "GetProvince";

            // secure_connection chooses both the URL scheme and how the client is built.
            // production_environment chooses the base address and auth id, and the action name is
            // appended directly to the base address.
            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();

            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            // The language from the helper is sent along with the session id, so the names in the
            // reply are expected in the language the app is currently using.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            FormBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();


            try {
                // If the call throws an IOException, response_code stays 0, so onPostExecute takes
                // the error branch and reports no connection with code 0. Response bodies are
                // logged only outside production.
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result string carries no data; the outcome reaches onPostExecute through this
            // task's fields.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden first, so it goes away in every outcome, including the
            // silent ones below.
            verification_progressbar.setVisibility(View.GONE);
            if(response_code == 200){

                try {
                    response_json = new JSONObject(response_string);

                    // Only err_code "0" fills the list. Any other code, or a body that is not
                    // JSON, leaves the spinner unchanged and shows no message.
                    if(response_json.getString("err_code").equals("0")){

                        list_province_id = new ArrayList<String>();
                        list_province_name = new ArrayList<String>();
                        // Index 0 is a "- Provinsi -" style placeholder with id "0", which the
                        // selection listener and the validation both treat as "not chosen".
                        list_province_name.add("- " + Language.getLanguage(getString(R.string.Provinsi)) + " -");
                        list_province_id.add("0");

                        JSONArray jsonArray = response_json.getJSONArray("data");
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            list_province_name.add(jsonObject.getString("name"));
                            list_province_id.add(jsonObject.getString("province_id"));
                        }

                        list_province_adapter = new ArrayAdapter<String>(VerifyCustomerActivity.this, android.R.layout.simple_list_item_1, list_province_name);
                        province_spinner.setAdapter(list_province_adapter);

                        // The selection starts at the placeholder, so the form cannot pass
                        // validation until a real province is picked.
                        selected_province_id = list_province_id.get(0);

                        province_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {

                                // Every selection of a real province starts a new city request,
                                // even when the same province is chosen again. The task reads
                                // selected_province_id when it runs, so the latest selection is
                                // the one sent.
                                selected_province_id = list_province_id.get(position);
                                // "0" is the placeholder entry; only load cities for a real province
                                if(!selected_province_id.equalsIgnoreCase("0")){
                                    verification_progressbar.setVisibility(View.VISIBLE);
                                    if(get_city_task != null){
                                        get_city_task.cancel(true);
                                    }
                                    get_city_task = new getCityAsyncTask();
                                    get_city_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new String[0]);
                                }else{
                                    // Choosing the placeholder hides the city row. The old city
                                    // list and selected_city_id remain as they were, but the
                                    // province check fails first anyway.
                                    city_linearlayout.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // Codes 500 and 404 each have their own text. Every other code, including 0 from a
                // failed call, is reported as no internet connection. The code is always appended,
                // for example "... (error code label : 503)".
                error_message = "";

                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")" ;
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The retry button starts a fresh province task, and the cancel button closes this
                // screen. Neither can be skipped, because the dialog is not cancelable.
                builder = new AlertDialog.Builder(VerifyCustomerActivity.this).setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                verification_progressbar.setVisibility(View.VISIBLE);
                                get_province_task = new getProvinceAsyncTask();
                                get_province_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[0]);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                verification_progressbar.setVisibility(View.GONE);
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
     * Same request flow as the province task, posting to GetCity with the currently selected
     * province id. A successful reply refills the city spinner and reveals the city row.
     */
    class getCityAsyncTask extends AsyncTask<String, Void, String> {

        Response response;
        int response_code;
        FormBody.Builder form_builder;
        String response_string, url_api_server, auth_id, action;
        JSONObject response_json;
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        String error_message;

        @Override
        protected String doInBackground(String... arg0) {

            url_api_server = "";
            auth_id = "";
            action = "GetCity";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();


            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());

            // selected_province_id is read here on the background thread, so a province changed
            // after this task starts is picked up only by the next task.
            form_builder.add("province_id", selected_province_id);

            FormBody body = form_builder.build();
            Request request = new Request.Builder().url(url_api_server).post(body).build();


            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            verification_progressbar.setVisibility(View.GONE);

            if(response_code == 200){

                try {
                    response_json = new JSONObject(response_string);

                    // As with provinces, only err_code "0" updates the list; other codes and
                    // unparseable bodies leave the previous city list and selection in place.
                    if(response_json.getString("err_code").equals("0")){

                        list_city_id = new ArrayList<String>();
                        list_city_name = new ArrayList<String>();
                        // Index 0 is the placeholder with id "0", so selected_city_id returns to
                        // "0" below and the user must choose a city again after every province
                        // change.
                        list_city_name.add("- " + Language.getLanguage(getString(R.string.Kota)) + " -");
                        list_city_id.add("0");

                        JSONArray jsonArray = response_json.getJSONArray("data");
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            list_city_name.add(jsonObject.getString("name"));
                            list_city_id.add(jsonObject.getString("city_id"));
                        }

                        list_city_adapter = new ArrayAdapter<String>(VerifyCustomerActivity.this, android.R.layout.simple_list_item_1, list_city_name);
                        city_spinner.setAdapter(list_city_adapter);

                        selected_city_id = list_city_id.get(0);

                        city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                selected_city_id = list_city_id.get(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // The city row becomes visible only after a list has loaded successfully.
                        city_linearlayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                error_message = "";

                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")" ;
                }else{
                    // Any code other than 500 or 404, including 0 when the call threw, is reported
                    // as a missing internet connection.
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                // The cancel button closes the whole screen, not only this dialog.
                builder = new AlertDialog.Builder(VerifyCustomerActivity.this).setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                verification_progressbar.setVisibility(View.VISIBLE);
                                get_city_task = new getCityAsyncTask();
                                get_city_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[0]);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                verification_progressbar.setVisibility(View.GONE);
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
     * Sends the whole form and both pictures in one multipart POST. onPostExecute acts on
     * err_code: it records the pending status locally on "0", closes on "3452", and otherwise
     * shows the server's message.
     */
    class uploadDataCustomerAsyncTask extends AsyncTask<String, Void, String> {

        Response response;
        int response_code;

        String response_string, url_api_server, auth_id, action;
        JSONObject response_json;
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;
        String error_message;
        /**
         * The same generic image type is declared for both picture parts, whatever the actual file
         * format is.
         */
        MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");

        @Override
        protected String doInBackground(String... arg0) {
            url_api_server = "";
            auth_id = "";
            action = "MemberUpdateKYC";

            if(ConfigApp.secure_connection){
                url_api_server = "https://";
            }else{
                url_api_server = "http://";
            }

            if(ConfigApp.secure_connection){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();

            }else{
                client = new OkHttpClient();
            }

            if(ConfigApp.production_environment){
                url_api_server = url_api_server + ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }else{
                url_api_server = url_api_server + ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server = url_api_server + action;

            // member_id comes from index 0 of the stored user data. Each picture is streamed from
            // its File under the file name given in the intent, and the identity picture always
            // uses the form field ktp_image, whatever id_type holds.
            RequestBody request_body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("session_id", session_id)
                    .addFormDataPart("member_id", userdata[0])
                    .addFormDataPart("name", name)
                    .addFormDataPart("address", address)
                    .addFormDataPart("city_id", selected_city_id)
                    .addFormDataPart("province_id", selected_province_id)
                    .addFormDataPart("date_of_birth", birthday)
                    .addFormDataPart("place_of_birth", place_of_birth)
                    .addFormDataPart("id_type", id_type)
                    .addFormDataPart("gender", gender)
                    .addFormDataPart("nationality", nationality)
                    .addFormDataPart("postal_code", postal_code)
                    .addFormDataPart("bank_name",bankName)
                    .addFormDataPart("acc_name",pemilik)
                    .addFormDataPart("acc_no",no_rekening)
                    .addFormDataPart("ktp_image", identity_picture_name, RequestBody.create(MEDIA_TYPE_IMAGE, identity_picture_path))
                    .addFormDataPart("profile_image", profile_picture_name, RequestBody.create(MEDIA_TYPE_IMAGE, profile_picture_path))
                    .build();

            Request request = new Request.Builder().url(url_api_server).post(request_body).build();

            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();


                if(!ConfigApp.production_environment){
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            verification_progressbar.setVisibility(View.GONE);
            is_uploading = false;


            if(response_code == 200){
                try {
                    response_json = new JSONObject(response_string);

                    // err_code is compared case-insensitively here, unlike the list tasks; for "0"
                    // this gives the same result.
                    if(response_json.getString("err_code").equalsIgnoreCase("0")){
                        // The local database is opened, updated and closed within this branch, so
                        // no handle is kept across calls.
                        db_helper.openDataBase();
                        db = db_helper.getWritableDatabase();

                        ContentValues cv = new ContentValues();
                        cv.put("status_kyc", "PENDING");

                        // The update touches only the member row whose id is '1'; if no such row
                        // exists, nothing changes and the success toast still appears.
                        db.update("member", cv, "id='1'", null);

                        db_helper.close();

                        Toast.makeText(VerifyCustomerActivity.this, Language.getLanguage(getString(R.string.Terima_kasih_telah_melakukan_verifikasi_Tim_kami_akan_segera_meninjau_verifikasi_anda)), Toast.LENGTH_SHORT).show();
                        finish();
                    }else if(response_json.getString("err_code").equalsIgnoreCase("3452")){
                        Toast.makeText(VerifyCustomerActivity.this, response_json.getString("err_message"), Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        // Any other code shows the server's message and keeps the form open with
                        // its values, except code 2399 below.
                        Toast.makeText(VerifyCustomerActivity.this, response_json.getString("err_message"), Toast.LENGTH_SHORT).show();
                        // Session no longer valid: back to login and clear local user data
                        if(response_json.getString("err_code").equalsIgnoreCase("2399")){
                            startActivity(new Intent(VerifyCustomerActivity.this, LoginActivity.class));
                            finishAffinity();
                            // finishAffinity only asks the activities to finish, so this deletion
                            // still runs after the login screen has been started.
                            helper.forceDeleteUserData();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // As in the list tasks, 500 and 404 get their own text, and any other code,
                // including 0 from a failed call, reads as no connection.
                error_message = "";

                if(response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }else if(response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")" ;
                }else{
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(VerifyCustomerActivity.this).setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                verification_progressbar.setVisibility(View.VISIBLE);
                                // A retry builds a new upload task that reads the same field
                                // copies, so it resends exactly what was confirmed.
                                is_uploading = true;
                                upload_data_customer_task = new uploadDataCustomerAsyncTask();
                                upload_data_customer_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[0]);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            // Unlike the list tasks, cancelling here keeps the screen and its
                            // entered values, so the user can press verify again.
                            public void onClick(DialogInterface dialog, int id) {
                                verification_progressbar.setVisibility(View.GONE);
                            }
                        });
                if(!isFinishing()){
                    builder.show();
                }
            }
        }
    }
}
