/*
 * Builds the member sign-up screen and sends the sign-up to the server. onCreate binds the views,
 * translates their labels through Language, starts getCountryCodeAsyncTask to fill both country
 * spinners and getFormBuilderAsyncTask for the extra fields, and wires the date picker, gender
 * radios, terms checkbox and register button. The register button validates the typed fields on
 * the main thread and asks for confirmation; registerAsyncTask then posts them and, on success,
 * stores a member row locally and opens VerificationCodeActivity. The extra fields come from a
 * server-supplied FormBuilderModel turned into views by generate, which keeps every answer in
 * answerFormHashMap keyed by the view tag "field_code**-"; submit collects the answers before
 * registerAsyncTask, and UpdateForm posts them after it. All network tasks run on the thread pool
 * and hand results back through activity fields, which the click handlers, spinner listeners and
 * tasks all share.
 */
package com.dorlavik.dorlavik;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.form.AnswerForm;
import com.dorlavik.dorlavik.form.CheckBoxActivity;
import com.dorlavik.dorlavik.form.FormBuilderModel;
import com.dorlavik.dorlavik.form.FormModel;
import com.dorlavik.dorlavik.form.RadioButtonActivity;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.tooltip.Tooltip;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import id.co.ittron.multilanguage.Language;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import library.MultiSelectionSpinner;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * register member activity
 */
public class RegisterActivity extends AppCompatActivity {
	/**
	 * Read once from Helper in onCreate and posted as "session_id" by every request this activity
	 * makes.
	 */
	String session_id;
	String name;
	String email;
	String password;
	String confirm_password;
	String phone;
	/**
	 * After a register press this holds the edit text's dd/MM/yyyy text, or "" when no date was
	 * picked; the date picker listener briefly stores a yyyy-MM-dd form here before reformatting
	 * it for display.
	 */
	String birthday;
	/**
	 * Set only by the spinCodeCountry listener from the parallel arrayId list, and posted as
	 * "country_phone"; it stays null until that listener has fired once.
	 */
	String country_id;
	/**
	 * Phone code of the selected main country; registerAsyncTask stores it alone as phone_code and
	 * as the prefix of the stored phone number.
	 */
	String code;
	/**
	 * Phone code picked in the referral spinner; registerAsyncTask prepends it to the typed
	 * referral code.
	 */
	String code_referral;
	/**
	 * Starts as "" in onCreate so that registerAsyncTask's isEmpty check works when the referral
	 * field is hidden and never read.
	 */
	String referral_code;
	String timeStamp;
	/**
	 * Running counter used as the view id of each generated field, starting at 1 for the first
	 * model in generate.
	 */
	int questionnumber;
	/**
	 * Starts as "" and becomes "male" or "female" when a radio is checked; an empty value is
	 * posted and stored as "".
	 */
	String gender;
	FormBuilderModel formBuilderModel;
	/**
	 * Filled by submit with session, language and one entry per form field; UpdateForm builds and
	 * posts it, so submit must run before UpdateForm.
	 */
	FormBody.Builder form_builder_form;
	/**
	 * Mirrors the terms checkbox; the register handler refuses to continue while it is false.
	 */
	Boolean confirm_check = false;
	/**
	 * Reset at the start of every register press; once true it also suppresses the later format
	 * checks.
	 */
	Boolean is_error = false;
	Helper helper;
	Toolbar main_toolbar;
	/**
	 * Answers of the generated form, keyed by view tag (field code plus "**-"), so each field
	 * holds at most one answer; clearing a field removes its entry, which is how submit sees it as
	 * unanswered.
	 */
	HashMap<String, AnswerForm> answerFormHashMap;
	DataBaseHelper db_helper;
	SQLiteDatabase db;
	GetFormBuilderAsyncTask getFormBuilderAsyncTask;
	registerAsyncTask register_task;
	Bundle extras;
	/**
	 * phone_verified is derived from the "have_sms" extra in onCreate and later stored in the
	 * member row; both stay null when the extra is absent.
	 */
	String phone_verified, have_sms;
	EditText name_edittext;
	EditText email_edittext;
	EditText phone_edittext;
	EditText birthdayEditText;
	EditText confirm_password_edittext;
	EditText password_edittext;
	TextView codeCountry;
	Button register_button;
	ProgressBar register_progressbar;
	CheckBox confirm_checkbox;
	TextView confirm_textview;
	/**
	 * These static fields remember which generated view started a picker activity, so the result
	 * handler and file pick flow can update that view; click handlers assign them just before
	 * launching.
	 */
	static TextView txtCheckbox, txtUrlFile, txtExtension, txtRadio;
	static RelativeLayout lineCheckbox, relativOpenFile, lineRadio;
	static LinearLayout lineReadFile;
	/**
	 * File type category of the field that last opened the file chooser; openFile maps it to an
	 * intent MIME type.
	 */
	static String strType;
	TextView titleToolbar;
	static List<String> strMime;
	/**
	 * Both spinners are filled with one shared adapter by getCountryCodeAsyncTask, so their
	 * positions line up with arrayCode and arrayId.
	 */
	SearchableSpinner spinCodeCountry, spinCodeCountryReferral;
	AlertDialog.Builder builder;
	DatePickerDialog birthdayDatepPickerDialog;
	Calendar todayCalender;
	/**
	 * Reassigned with different patterns by the birthday picker and by registerAsyncTask; each
	 * sets both formats just before using them.
	 */
	SimpleDateFormat sdf, format;
	List<LinearLayout> linearLayouts;
	TextView terimakasih_tv, jeniskelamintv, codeReferralLabelTextView;
	RelativeLayout layout_referralcode;
	RadioButton male_radiobutton, female_radiobutton;
	EditText referralcode_edittext;
	LinearLayout lineForm;
	ImageView imgHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		helper = new Helper(getApplicationContext());
		db_helper = new DataBaseHelper(getApplicationContext());
		// Fetched before any task starts because all three request builders read session_id.
		session_id = helper.getSessionId();
		answerFormHashMap = new HashMap<>();
		referral_code = "";
		register_progressbar = (ProgressBar) findViewById(R.id.register_progressbar);
		main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		name_edittext = (EditText) findViewById(R.id.name_edittext);
		email_edittext = (EditText) findViewById(R.id.email_edittext);
		password_edittext = (EditText) findViewById(R.id.password_edittext);
		birthdayEditText = (EditText) findViewById(R.id.et_birthday);
		confirm_password_edittext = (EditText) findViewById(R.id.confirm_password_edittext);
		confirm_checkbox = (CheckBox) findViewById(R.id.confirm_checkbox);
		register_button = (Button) findViewById(R.id.register_button);
		phone_edittext = (EditText) findViewById(R.id.phone_edittext);
		referralcode_edittext = (EditText) findViewById(R.id.referralcode_edittext);
		layout_referralcode = (RelativeLayout) findViewById(R.id.layout_referralcode);
		codeReferralLabelTextView = (TextView) findViewById(R.id.code_referral_label);
		confirm_textview = (TextView) findViewById(R.id.confirm_textview);
		male_radiobutton = (RadioButton) findViewById(R.id.male_radiobutton);
		female_radiobutton = (RadioButton) findViewById(R.id.female_radiobutton);
		terimakasih_tv = (TextView) findViewById(R.id.terimakasih_tv);
		jeniskelamintv = (TextView) findViewById(R.id.jeniskelamintv);
		titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
		spinCodeCountry = (SearchableSpinner) findViewById(R.id.spinCodeCountry);
		spinCodeCountryReferral = (SearchableSpinner) findViewById(R.id.spinCodeCountryReferall);
		codeCountry = (TextView) findViewById(R.id.codeCountry);
		imgHelp = (ImageView) findViewById(R.id.imgHelp);
		lineForm = (LinearLayout) findViewById(R.id.lineForm);

		//translate
		register_button.setText(Language.getLanguage(getString(R.string.register)));
		confirm_password_edittext.setHint(Language.getLanguage(getString(R.string.konfirmasi_password)));
		password_edittext.setHint(Language.getLanguage(getString(R.string.password)));
		female_radiobutton.setText(Language.getLanguage(getString(R.string.wanita)));
		male_radiobutton.setText(Language.getLanguage(getString(R.string.pria)));
		jeniskelamintv.setText(Language.getLanguage(getString(R.string.jenis_kelamin)));
		phone_edittext.setHint(Language.getLanguage(getString(R.string.nomor_ponsel)));
		email_edittext.setHint(Language.getLanguage(getString(R.string.email)));
		name_edittext.setHint(Language.getLanguage(getString(R.string.nama_lengkap)));
		terimakasih_tv.setText(Language.getLanguage(getString(R.string.register_label)));
		birthdayEditText.setHint(Language.getLanguage(getString(R.string.Birthday)));
		referralcode_edittext.setHint(Language.getLanguage(getString(R.string.kode_referal)));
		codeReferralLabelTextView.setText(Language.getLanguage(getString(R.string.kode_referal)));

		// get extras;
		extras = getIntent().getExtras();
		// Extras are null when the activity is started without any; have_sms and phone_verified
		// then stay null.
		if (extras != null) {

			have_sms = extras.getString("have_sms");

			if (have_sms != null) {
				// have_sms "1" (any case) gives phone_verified "0"; any other non-null value, for
				// example "0", gives "1".
				phone_verified = (have_sms.equalsIgnoreCase("1")) ? "0" : "1";
			}

		}

		// The toolbar's own title is blanked so only the translated text in txt_toolbar shows.
		main_toolbar.setTitle("");
		titleToolbar.setText(Language.getLanguage(getString(R.string.register)));
		// The translated terms label is wrapped in <u> and parsed by Html.fromHtml so it shows
		// underlined; its click listener at the end of onCreate opens the terms.
		confirm_textview.setText(Html.fromHtml("<u>"+Language.getLanguage(getString(R.string.Saya_menyetujui_ketentuan_yang_berlaku))+"</u>"));
		setSupportActionBar(main_toolbar);

		// getSupportActionBar returns the toolbar only after setSupportActionBar above, so this
		// call has to come after it.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// The progress bar stays visible until the first of getCountryCodeAsyncTask's and
		// GetFormBuilderAsyncTask's onPostExecute hides it.
		register_progressbar.setVisibility(View.VISIBLE);

		getCountryCodeAsyncTask getCountryCodeAsyncTask = new getCountryCodeAsyncTask();
		// executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
		// AsyncTasks instead of waiting in the default serial queue.
		getCountryCodeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		getFormBuilderAsyncTask = new GetFormBuilderAsyncTask();
		getFormBuilderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		codeCountry.setText(Language.getLanguage(getString(R.string.Example_8xxxxxxxx)));

		// An empty gender is what gets posted when neither radio is ever checked.
		gender = "";

		// The help icon shows a tooltip above itself explaining the referral code; tapping the
		// tooltip does not dismiss it, but it is cancelable.
		imgHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Tooltip.Builder(view, R.style.Tooltip2)
						.setCancelable(true)
						.setPadding(20f)
						.setDismissOnClick(false)
						.setGravity(Gravity.TOP)
						.setText(Language.getLanguage(getString(R.string.kode_referral_merupakan_nomor_ponsel_dari_member_yang_terdaftar)))
						.setTextColor(getResources().getColor(R.color.white))
						.show();
			}
		});

		// Each radio only writes on being checked, never on being unchecked, so gender always
		// holds the most recently checked choice.
		male_radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					gender = "male";
				}
			}
		});

		female_radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					gender = "female";
				}
			}
		});

		// Used only to open the birthday picker on today's year, month and day.
		todayCalender = Calendar.getInstance();
		birthdayEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The maximum date is reset to the current time on every open, so future birthdays
				// cannot be chosen.
				birthdayDatepPickerDialog.show();
				birthdayDatepPickerDialog.getDatePicker().setMaxDate(new Date().getTime());
			}
		});

		// The dialog is built after the click listener above, which is fine because the listener
		// only touches it when the edit text is tapped.
		birthdayDatepPickerDialog = new DatePickerDialog(RegisterActivity.this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month1, int day) {
				// DatePicker months are 0-based, hence the +1; with month index 2 and day 5 the
				// pieces become "03" and "05", giving year + "-03-05".
				birthday = String.valueOf(year) + "-";
				if (month1 < 10) {
					birthday = birthday + "0" + (month1 + 1) + "-";
				} else {
					birthday = birthday + String.valueOf(month1 + 1) + "-";
				}

				if (day < 10) {
					birthday = birthday + "0" + day;
				} else {
					birthday = birthday + String.valueOf(day);
				}

				// The dashes are swapped for slashes, parsed as yyyy/MM/dd and shown as
				// dd/MM/yyyy, so year-03-05 displays as 05/03/year; this displayed text is what
				// the register press later reads back.
				format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
				sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
				try {
					birthdayEditText.setText(format.format(sdf.parse(birthday.replace("-", "/"))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}, todayCalender.get(Calendar.YEAR), todayCalender.get(Calendar.MONTH),
				todayCalender.get(Calendar.DATE));

		// Kept in a field because the register handler reads the flag rather than the checkbox.
		confirm_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				confirm_check = isChecked;
			}
		});

		// The referral row is shown when any of the three helper flags is on; the same test gates
		// reading the referral field on press and posting it in registerAsyncTask.
		if (helper.isReferralCode() || helper.isReferralPercent() || helper.isMango()) {
			codeReferralLabelTextView.setVisibility(View.VISIBLE);
			layout_referralcode.setVisibility(View.VISIBLE);
		}

		register_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				is_error = false;
				name = name_edittext.getText().toString();
				email = email_edittext.getText().toString();
				password = password_edittext.getText().toString();
				confirm_password = confirm_password_edittext.getText().toString();
				phone = phone_edittext.getText().toString();
				// Overwrites the field the picker set, leaving dd/MM/yyyy text or "" for
				// registerAsyncTask.
				birthday = birthdayEditText.getText().toString();

				if (helper.isReferralCode() || helper.isReferralPercent() || helper.isMango()) {
					referral_code = referralcode_edittext.getText().toString();
				}

				// All five emptiness checks run, so every empty field gets its own error at once;
				// the checks below run only while no error is set, so at most one of them fires
				// per press.
				if (name.equalsIgnoreCase("")) {
					name_edittext.setError(Language.getLanguage(getString(R.string.anda_harus_mengisi_nama_lengkap_anda)));
					is_error = true;
				}

				if (email.equalsIgnoreCase("")) {
					email_edittext.setError(Language.getLanguage(getString(R.string.anda_harus_mengisi_alamat_email_anda)));
					is_error = true;
				}

				if (phone.equalsIgnoreCase("")) {
					phone_edittext.setError(Language.getLanguage(getString(R.string.anda_harus_mengisi_nomor_ponsel_anda)));
					is_error = true;
				}

				if(password.equalsIgnoreCase("")){
					password_edittext.setError(Language.getLanguage(getString(R.string.anda_harus_mengisi_password_anda)));
					is_error = true;
				}

				if(confirm_password.equalsIgnoreCase("")){
					confirm_password_edittext.setError(Language.getLanguage(getString(R.string.anda_harus_mengisi_konfirmasi_password_anda)));
					is_error = true;
				}

				// Uses the platform's Patterns.EMAIL_ADDRESS matcher on the whole string.
				if(!is_error && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					email_edittext.setError(Language.getLanguage(getString(R.string.format_email_salah)));
					is_error = true;
				}

				// Passwords of fewer than 6 characters are rejected; exactly 6 is accepted.
				if(!is_error && password.length()<6){
					password_edittext.setError(Language.getLanguage(getString(R.string.kolom_password_harus_lebih_dari_6_karakter)));
					is_error = true;
				}

				// Confirmation is compared with equals, so the match respects letter
				// case.
				if(!is_error && !confirm_password.equals(password)){
					confirm_password_edittext.setError(Language.getLanguage(getString(R.string.konfirmasi_password_tidak_cocok)));
					is_error = true;
				}

				// The terms check comes last and reports through a toast because the checkbox has
				// no error slot.
				if (!is_error && !confirm_check) {
					Toast.makeText(getBaseContext(),Language.getLanguage(getString(R.string.anda_harus_menyetujui_syarat_dan_ketentuan_yang_berlaku)), Toast.LENGTH_LONG).show();
					is_error = true;
				}

				if (!is_error) {

					// Only the Yes button starts registerAsyncTask (through submit when the extra
					// fields are shown); setCancelable(false) stops the back key from dismissing the
					// dialog without a choice.
					builder = new AlertDialog.Builder(RegisterActivity.this)
							.setTitle(R.string.app_name)
							.setMessage(Language.getLanguage(getString(R.string.apakah_anda_yakin_dengan_data_diatas)))
							.setCancelable(false)
							.setPositiveButton(Language.getLanguage(getString(R.string.ya)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (lineForm.getVisibility() == View.VISIBLE) {
										submit();
										return;
									}
									register_progressbar.setVisibility(View.VISIBLE);
									register_task = new registerAsyncTask();
									register_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}).setNegativeButton(Language.getLanguage(getString(R.string.tidak)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					// A dialog shown for an activity that is finishing can fail with a window
					// error, so it is shown only while the activity is alive.
					if(!isFinishing()) {
						builder.show();
					}
				}

			}
		});

		// The underlined terms label opens ViewerActivity with the content key, title and mode
		// passed as extras.
		confirm_textview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent =  new Intent(getBaseContext(), ViewerActivity.class);
				intent.putExtra("url_content","GetAppInfo");
				intent.putExtra("key_loaded","terms_condition");
				intent.putExtra("title",Language.getLanguage("Syarat dan Ketentuan"));
				intent.putExtra("mode", "viewer");
				startActivity(intent);
			}
		});

	}


	/**
	 * The toolbar's up arrow behaves like the back key and the event is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Linear search comparing lowercased strings ignoring case; returns the first matching index
	 * and 0 when nothing matches or the list is empty, so the spinner falls back to its first
	 * entry. For ["x","y"] and "Y" it returns 1. value must be non-null because it is lowercased.
	 */
	int selectValue(ArrayList<String> arrayData, String value) {
		int index = 0;
		for (int i = 0; i < arrayData.size(); i++) {
			if (arrayData.get(i).toLowerCase().equalsIgnoreCase(value.toLowerCase())) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Walks the form models in order, inflates one view per field type, tags it "field_code**-",
	 * numbers it with questionnumber, seeds answerFormHashMap with any default value, attaches the
	 * listener that keeps the map current and appends the view to lineForm. Must run on the main
	 * thread because it creates views; GetFormBuilderAsyncTask calls it from onPostExecute.
	 */
	void generate(List<FormModel> modelList) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		questionnumber = 1;

		for (final FormModel modelParent : modelList) {
			final FormModel.Field_Proper fp = modelParent.getField_properties();
			switch (modelParent.getField_type()) {
				// Text fields follow the pattern shared by number, textarea and email fields:
				// inflate component_inputan, set the input type, id, tag and hints, honour
				// readonly, record any default, then watch edits.
				case TYPE_TEXT: {
					final TextInputLayout list = (TextInputLayout) inflater.inflate(R.layout.component_inputan, null, false);
					list.setHint(modelParent.getLabel());
					final TextInputEditText edt = (TextInputEditText) list.findViewById(R.id.edtInputan);
					edt.setInputType(InputType.TYPE_CLASS_TEXT);
					edt.setId(questionnumber);
					// The "**-" suffix is split off later with Pattern.quote("**") because * is a
					// regex metacharacter; a code "city" gives tag "city**-" and splits back to
					// "city".
					edt.setTag(modelParent.getField_code() + "**-");
					edt.setHint(modelParent.getLabel());
					// The placeholder replaces the label as the edit text's own hint, while the
					// label stays on the TextInputLayout.
					edt.setHint(modelParent.getField_properties().getPlaceholder());
					// A readonly field is disabled but its default value is still recorded below,
					// so it is still submitted.
					if (modelParent.getField_properties().getReadonly()) {
						edt.setEnabled(false);
					}

					// getStrdefault must not be null; a non-empty default is put into the map
					// directly so the field counts as answered without any typing.
					if (!modelParent.getField_properties().getStrdefault().isEmpty()) {
						edt.setText(modelParent.getField_properties().getStrdefault());
						String tag = (String) edt.getTag();
						String field_code = tag.split(Pattern.quote("**"))[0];

						AnswerForm answerForm = new AnswerForm();
						answerForm.setJawaban(modelParent.getField_properties().getStrdefault());
						answerForm.setField_code(field_code);
						answerForm.setTag(tag);
						answerFormHashMap.put(tag, answerForm);
					}

					// The watcher is added after setText, so the default does not trigger it; the
					// explicit put above is what records the default.
					edt.addTextChangedListener(new TextWatchers(edt));

					lineForm.addView(list);
					break;
				}

				// Same flow as text, with a numeric keyboard.
				case TYPE_NUMBER: {
					final TextInputLayout list = (TextInputLayout) inflater.inflate(R.layout.component_inputan, null, false);
					EditText edt = (EditText) list.findViewById(R.id.edtInputan);
					edt.setInputType(InputType.TYPE_CLASS_NUMBER);
					edt.setId(questionnumber);
					edt.setTag(modelParent.getField_code() + "**-");
					list.setHint(modelParent.getLabel());
					edt.setHint(modelParent.getLabel());
					edt.setHint(modelParent.getField_properties().getPlaceholder());
					if (modelParent.getField_properties().getReadonly()) {
						edt.setEnabled(false);
					}

					if (!modelParent.getField_properties().getStrdefault().isEmpty()) {
						edt.setText(modelParent.getField_properties().getStrdefault());
						String tag = (String) edt.getTag();
						String field_code = tag.split(Pattern.quote("**"))[0];

						AnswerForm answerForm = new AnswerForm();
						answerForm.setJawaban(modelParent.getField_properties().getStrdefault());
						answerForm.setField_code(field_code);
						answerForm.setTag(tag);
						answerFormHashMap.put(tag, answerForm);
					}

					edt.addTextChangedListener(new TextWatchers(edt));

					lineForm.addView(list);
					break;
				}

				// Same flow as text, with the multi-line flag as the input type.
				case TYPE_TEXTAREA: {
					final TextInputLayout list = (TextInputLayout) inflater.inflate(R.layout.component_inputan, null, false);
					EditText edt = (EditText) list.findViewById(R.id.edtInputan);
					edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					edt.setId(questionnumber);
					edt.setTag(modelParent.getField_code() + "**-");
					list.setHint(modelParent.getLabel());
					edt.setHint(modelParent.getLabel());
					edt.setHint(modelParent.getField_properties().getPlaceholder());
					if (modelParent.getField_properties().getReadonly()) {
						edt.setEnabled(false);
					}

					if (!modelParent.getField_properties().getStrdefault().isEmpty()) {
						edt.setText(modelParent.getField_properties().getStrdefault());
						String tag = (String) edt.getTag();
						String field_code = tag.split(Pattern.quote("**"))[0];

						AnswerForm answerForm = new AnswerForm();
						answerForm.setJawaban(modelParent.getField_properties().getStrdefault());
						answerForm.setField_code(field_code);
						answerForm.setTag(tag);
						answerFormHashMap.put(tag, answerForm);
					}

					edt.addTextChangedListener(new TextWatchers(edt));

					lineForm.addView(list);
					break;
				}

				// A file field has two clickable states: relativOpenFile when nothing is chosen
				// and lineReadFile when a file is shown; the container, both states and the remove
				// button share one tag so they address the same map entry.
				case TYPE_FILE: {
					final LinearLayout list = (LinearLayout) inflater.inflate(R.layout.component_file, null);

					list.setId(questionnumber);
					list.setTag(modelParent.getField_code() + "**-");
					final RelativeLayout relativOpenFile = (RelativeLayout) list.findViewById(R.id.relativOpenFile);
					relativOpenFile.setTag(modelParent.getField_code() + "**-");
					final LinearLayout lineReadFile = (LinearLayout) list.findViewById(R.id.lineReadFile);
					lineReadFile.setTag(modelParent.getField_code() + "**-");
					final TextView txtExtension = (TextView) list.findViewById(R.id.txtExtension);
					final TextView txtUrlFile = (TextView) list.findViewById(R.id.txtUrlFile);
					Button btnRemove = (Button) list.findViewById(R.id.btnRemove);
					btnRemove.setTag(modelParent.getField_code() + "**-");

					if (!modelParent.getField_properties().getReadonly()) {
						relativOpenFile.setClickable(true);
						lineReadFile.setClickable(true);

						btnRemove.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Removal only acts when an answer exists, then switches back to
								// the empty state by showing relativOpenFile and hiding
								// lineReadFile.
								if(answerFormHashMap.get(view.getTag()) != null){
									answerFormHashMap.remove(view.getTag());
									relativOpenFile.setVisibility(View.VISIBLE);
									lineReadFile.setVisibility(View.GONE);
								}
							}
						});

						// Each listener captures its partner views plus the field's file type and
						// MIME list, and copies them into the static fields when clicked so the
						// file pick can update the right field.
						relativOpenFile.setOnClickListener(new ClickRelativeOpenFile(lineReadFile, txtExtension, txtUrlFile, modelParent.getField_properties().getFileType(), modelParent.getField_properties().getMimeType()));

						lineReadFile.setOnClickListener(new ClickLineOpenFile(relativOpenFile, txtExtension, txtUrlFile, modelParent.getField_properties().getFileType(), modelParent.getField_properties().getMimeType()));

					} else {
						relativOpenFile.setClickable(false);
						lineReadFile.setClickable(false);
					}

					lineForm.addView(list);
					break;
				}

				// Options are chosen in CheckBoxActivity; the chosen text comes back through
				// onActivityResult with request code 101 and is stored under the returned tag.
				case TYPE_CHECKBOX: {
					// RelativeLayout
					final RelativeLayout list = (RelativeLayout) inflater.inflate(R.layout.component_checkbox, null, false);
					final EditText edt = (EditText) list.findViewById(R.id.edtCheckBox);
					edt.setId(questionnumber);
					edt.setTag(modelParent.getField_code() + "**-");
					edt.setHint(modelParent.getLabel());

					if (!modelParent.getField_properties().getReadonly()) {
						list.setClickable(true);
						list.setOnClickListener(new ClickOpenCheck(edt, modelParent.getField_code(), fp.getOptions()));

					} else {
						list.setClickable(false);
					}

					lineForm.addView(list);
					break;
				}

				// The options are copied into a new list and the spinner starts with nothing
				// selected; the listener is attached only when the field is editable. With an
				// empty options list setItems is never called.
				case TYPE_MULTIPLE: {
					final LinearLayout list = (LinearLayout) inflater.inflate(R.layout.component_multiple, null);
					list.setId(questionnumber);
					list.setTag(modelParent.getField_code() + "**-");
					final MultiSelectionSpinner spinViewMulti = (MultiSelectionSpinner) list.findViewById(R.id.multiSpinner);
					spinViewMulti.setTag(modelParent.getField_code() + "**-");
					try {
						if (modelParent.getField_properties().getOptions().size() > 0) {
							final List<String> dropDownItems = new ArrayList<>();
							for (int ix = 0; ix < modelParent.getField_properties().getOptions().size(); ix++) {
								dropDownItems.add(modelParent.getField_properties().getOptions().get(ix));
							}

							spinViewMulti.setItems(dropDownItems);
							spinViewMulti.setSelection(new int[]{});

							if(!modelParent.getField_properties().getReadonly()){
								spinViewMulti.setListener(new MultiSpinner(spinViewMulti));
							}else{
								spinViewMulti.setEnabled(false);
								spinViewMulti.setClickable(false);
							}
						}

					} catch (Exception ex) {

					}

					lineForm.addView(list);
					break;
				}

				// The adapter draws dropdown rows in black at size 12, and the selected view is
				// restyled the same way in onItemSelected.
				case TYPE_DROPDOWN: {
					final LinearLayout list = (LinearLayout) inflater.inflate(R.layout.component_dropdown, null, false);
					final Spinner spinView = (Spinner) list.findViewById(R.id.spinList);
					list.setId(questionnumber);
					list.setTag(modelParent.getField_code() + "**-");
					spinView.setTag(modelParent.getField_code() + "**-");
					final ArrayList<String> dropDownItems = new ArrayList<>();
					for (int ix = 0; ix < modelParent.getField_properties().getOptions().size(); ix++) {
						dropDownItems.add(modelParent.getField_properties().getOptions().get(ix));
					}

					final ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.row_spinner, dropDownItems) {

						@Override
						public View getDropDownView(int position, View convertView, ViewGroup parent) {
							View view = super.getDropDownView(position, convertView, parent);
							TextView tv = (TextView) view;
							tv.setTextColor(Color.BLACK);
							tv.setTextSize(12);
							return view;
						}
					};

					spinView.setAdapter(adapter);

					if (modelParent.getField_properties().getReadonly()) {
						spinView.setEnabled(false);
						spinView.setClickable(false);
					} else {
						// A Spinner normally reports its initial position once laid out, so the
						// first option is usually recorded as the answer even if the user never
						// touches it.
						spinView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
								TextView mySelectedText = (TextView) view;

								// assign font style
								mySelectedText.setTextColor(Color.BLACK);
								mySelectedText.setTextSize(12);

								// The container's tag is the same "field_code**-" string as the
								// spinner's, so either gives the same map key.
								String tag = (String) list.getTag();
								String field_code = tag.split(Pattern.quote("**"))[0];

								AnswerForm answerForm = new AnswerForm();
								answerForm.setJawaban(mySelectedText.getText().toString());
								answerForm.setField_code(field_code);
								answerForm.setTag(tag);
								answerFormHashMap.put(tag, answerForm);

								if (modelParent.getField_properties().getReadonly()) {
									mySelectedText.setTextColor(Color.parseColor("#FF949494"));
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {

							}
						});
					}

					lineForm.addView(list);
					break;
				}

				// Choices are made in RadioButtonActivity and come back through onActivityResult
				// with request code 102.
				case TYPE_RADIO: {
					final RelativeLayout list = (RelativeLayout) inflater.inflate(R.layout.component_checkbox, null, false);
					final EditText edt = (EditText) list.findViewById(R.id.edtCheckBox);
					edt.setId(questionnumber);
					edt.setTag(modelParent.getField_code() + "**-");
					edt.setHint(modelParent.getLabel());

					if (!modelParent.getField_properties().getReadonly()) {
						list.setClickable(true);
						list.setOnClickListener(new ClickOpenRadio(edt, modelParent.getField_code(), fp.getOptions()));
					} else {
						list.setClickable(false);
					}

					lineForm.addView(list);
					break;
				}

				case TYPE_DATE: {

					final RelativeLayout list = (RelativeLayout) inflater.inflate(R.layout.component_datetime, null, false);
					final EditText edtDate = (EditText) list.findViewById(R.id.edtDateTime);
					edtDate.setId(questionnumber);
					edtDate.setTag(modelParent.getField_code() + "**-");
					edtDate.setHint(modelParent.getLabel());

					// The picked date is stored as dd-MM-yyyy; month index 2 and day 7 give
					// "07-03-" followed by the year.
					final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy",
							Locale.US);
					Calendar newCalendar = Calendar.getInstance();
					final DatePickerDialog fromDatePickerDialog = new DatePickerDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
						                      int monthOfYear, int dayOfMonth) {
							Calendar newDate = Calendar.getInstance();
							newDate.set(year, monthOfYear, dayOfMonth);
							edtDate.setText(dateFormatter.format(newDate.getTime()));
							String tag = (String) edtDate.getTag();
							String field_code = tag.split(Pattern.quote("**"))[0];

							// The answer is taken from the edit text just written, so the stored
							// answer always equals the displayed date.
							AnswerForm answerForm = new AnswerForm();
							answerForm.setJawaban(edtDate.getText().toString());
							answerForm.setField_code(field_code);
							answerForm.setTag(tag);
							answerFormHashMap.put(tag, answerForm);
						}
					}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
							newCalendar.get(Calendar.DAY_OF_MONTH));
					// The edit text opens the dialog only when the field is editable; the
					// container only gets a listener when editable.
					edtDate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (!modelParent.getField_properties().getReadonly()) {
								fromDatePickerDialog.show();
							}
						}
					});
					if (!modelParent.getField_properties().getReadonly()) {
						list.setClickable(true);
						list.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fromDatePickerDialog.show();
							}
						});
					} else {
						// Readonly dates are greyed and the container is made non-clickable.
						edtDate.setTextColor(Color.parseColor("#FF949494"));
						list.setClickable(false);
					}

					lineForm.addView(list);
					break;
				}

				// Time fields use a 24-hour dialog that opens on the current hour and minute.
				case TYPE_TIME: {
					final RelativeLayout list = (RelativeLayout) inflater.inflate(R.layout.component_datetime, null, false);
					final EditText edtTime = (EditText) list.findViewById(R.id.edtDateTime);
					edtTime.setId(questionnumber);
					edtTime.setTag(modelParent.getField_code() + "**-");
					edtTime.setHint(modelParent.getLabel());

					Calendar mcurrentTime = Calendar.getInstance();
					int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
					int minute1 = mcurrentTime.get(Calendar.MINUTE);
					final TimePickerDialog mTimePicker;
					mTimePicker = new TimePickerDialog(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
							// Hour and minute are joined without zero padding, so 9 and 5 give
							// "9:5"; the stored answer is this same text.
							edtTime.setText(selectedHour + ":" + selectedMinute);

							String tag = (String) edtTime.getTag();
							String field_code = tag.split(Pattern.quote("**"))[0];

							AnswerForm answerForm = new AnswerForm();
							answerForm.setJawaban(edtTime.getText().toString());
							answerForm.setField_code(field_code);
							answerForm.setTag(tag);
							answerFormHashMap.put(tag, answerForm);
						}
					}, hour, minute1, true);//Yes 24 hour time
					mTimePicker.setTitle("Select Time");
					edtTime.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mTimePicker.show();
						}
					});
					if (!modelParent.getField_properties().getReadonly()) {
						list.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mTimePicker.show();
							}
						});
					} else {
						edtTime.setTextColor(Color.parseColor("#FF949494"));
					}

					// A default overwrites the text and turns it black, replacing the grey set
					// just above for readonly fields, and records the answer.
					if (!modelParent.getField_properties().getStrdefault().isEmpty()) {
						edtTime.setText(modelParent.getField_properties().getStrdefault());
						edtTime.setTextColor(getResources().getColor(R.color.black));

						String tag = (String) edtTime.getTag();
						String field_code = tag.split(Pattern.quote("**"))[0];

						AnswerForm answerForm = new AnswerForm();
						answerForm.setJawaban(modelParent.getField_properties().getStrdefault());
						answerForm.setField_code(field_code);
						answerForm.setTag(tag);
						answerFormHashMap.put(tag, answerForm);
					}

					lineForm.addView(list);
					break;
				}

				// Same flow as text, using the email address input type.
				case TYPE_EMAIL: {
					final TextInputLayout list = (TextInputLayout) inflater.inflate(R.layout.component_inputan, null, false);
					EditText edt = (EditText) list.findViewById(R.id.edtInputan);
					edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					edt.setId(questionnumber);
					edt.setTag(modelParent.getField_code() + "**-");
					list.setHint(modelParent.getLabel());
					edt.setHint(modelParent.getLabel());
					edt.setHint(modelParent.getField_properties().getPlaceholder());
					if (modelParent.getField_properties().getReadonly()) {
						edt.setEnabled(false);
					}

					if (!modelParent.getField_properties().getStrdefault().isEmpty()) {
						edt.setText(modelParent.getField_properties().getStrdefault());

						String tag = (String) edt.getTag();
						String field_code = tag.split(Pattern.quote("**"))[0];

						AnswerForm answerForm = new AnswerForm();
						answerForm.setJawaban(modelParent.getField_properties().getStrdefault());
						answerForm.setField_code(field_code);
						answerForm.setTag(tag);
						answerFormHashMap.put(tag, answerForm);
					}

					edt.addTextChangedListener(new TextWatchers(edt));

					lineForm.addView(list);
					break;
				}

				// Ratings are capped at 5; a readonly bar only displays, and its default is
				// neither applied nor recorded.
				case TYPE_RATING: {
					final LinearLayout list = (LinearLayout) inflater.inflate(R.layout.component_rating, null);
					final RatingBar ratingBar = (RatingBar) list.findViewById(R.id.rating);
					ratingBar.setId(questionnumber);
					ratingBar.setTag(modelParent.getField_code() + "**-");
					ratingBar.setMax(5);

					if (modelParent.getField_properties().getReadonly()) {
						ratingBar.setIsIndicator(true);
					} else {
						try {
							if (!modelParent.getField_properties().getStrdefault().isEmpty()) {
								// The default must parse as a float; a non-numeric default throws,
								// is caught, and leaves the field without an answer entry.
								ratingBar.setRating(Float.parseFloat(modelParent.getField_properties().getStrdefault()));
								String tag = (String) ratingBar.getTag();
								String field_code = tag.split(Pattern.quote("**"))[0];

								AnswerForm answerForm = new AnswerForm();
								answerForm.setJawaban(modelParent.getField_properties().getStrdefault());
								answerForm.setField_code(field_code);
								answerForm.setTag(tag);
								answerFormHashMap.put(tag, answerForm);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The listener is attached after the default is set, so setting the default
					// does not fire it.
					ratingBar.setOnRatingBarChangeListener(new RatingBarChangeListener(ratingBar));

					lineForm.addView(list);
					break;
				}

			}

			// Incremented for every model, including types with no case here, so a view's id is
			// always its position in the list plus 1.
			questionnumber++;

		}
	}

	private void openFile(String minmeType) {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		switch (minmeType) {
			case "image":
				intent.setType(minmeType + "/*");
				break;

			case "audio":
				intent.setType(minmeType + "/*");
				break;

			case "video":
				intent.setType(minmeType + "/*");
				break;

			default:
				intent.setType("*/*");
				break;
		}

		startActivityForResult(intent, 103);
	}

	/**
	 * Copies the clicked view and its text view into the static fields before launching, so
	 * onActivityResult can write the result back to this field.
	 */
	class ClickOpenCheck implements View.OnClickListener {

		String tag;
		TextView checkbox;
		String field_code;
		List<String> arrayList;

		public ClickOpenCheck(TextView checkbox, String field_code, List<String> list) {
			this.checkbox = checkbox;
			this.field_code = field_code;
			this.arrayList = list;
		}

		@Override
		public void onClick(View view) {
			tag = (String) view.getTag();
			lineCheckbox = (RelativeLayout) view;
			txtCheckbox = checkbox;
			Intent intent = new Intent(RegisterActivity.this, CheckBoxActivity.class);
			intent.putExtra("field_code", field_code);
			// The cast requires the options list to really be an ArrayList.
			intent.putStringArrayListExtra("data", (ArrayList<String>) arrayList);
			startActivityForResult(intent, 101);
		}
	}

	/**
	 * Same as ClickOpenCheck for single choice; the current text is passed as "checked" to
	 * RadioButtonActivity.
	 */
	class ClickOpenRadio implements View.OnClickListener {

		String tag;
		TextView radio;
		String field_code;
		List<String> arrayList;

		public ClickOpenRadio(TextView radio, String field_code, List<String> list) {
			this.radio = radio;
			this.field_code = field_code;
			this.arrayList = list;
		}

		@Override
		public void onClick(View view) {
			tag = (String) view.getTag();
			lineRadio = (RelativeLayout) view;
			txtRadio = radio;
			Intent intent = new Intent(RegisterActivity.this, RadioButtonActivity.class);
			intent.putExtra("checked", radio.getText().toString());
			intent.putExtra("field_code", field_code);
			intent.putStringArrayListExtra("data", (ArrayList<String>) arrayList);
			startActivityForResult(intent, 102);
		}
	}

	/**
	 * Counterpart of ClickRelativeOpenFile attached to the chosen-file area; both assign the same
	 * static fields so the file pick updates whichever field was clicked.
	 */
	class ClickLineOpenFile implements View.OnClickListener {
		String tag;
		RelativeLayout OpenFile;
		TextView Extension;
		TextView UrlFile;
		String type;
		List<String> mime;

		public ClickLineOpenFile(RelativeLayout OpenFile, TextView Extension, TextView UrlFile, String type, List<String> mime) {
			this.OpenFile = OpenFile;
			this.Extension = Extension;
			this.UrlFile = UrlFile;
			this.type = type;
			this.mime = mime;
		}

		@Override
		public void onClick(View v) {
			tag = (String) v.getTag();
			lineReadFile = (LinearLayout) v;
			relativOpenFile = OpenFile;
			txtExtension = Extension;
			txtUrlFile = UrlFile;
			strMime = mime;
			strType = type;
			openFile(strType);
		}
	}

	/**
	 * Attached to the empty-state area; it records itself and its partner views in the statics and
	 * opens the chooser for the field's file type.
	 */
	class ClickRelativeOpenFile implements View.OnClickListener {
		String tag;
		LinearLayout ReadFile;
		TextView Extension;
		TextView UrlFile;
		String type;
		List<String> mime;

		public ClickRelativeOpenFile(LinearLayout ReadFile, TextView Extension, TextView UrlFile, String type, List<String> mime) {
			this.ReadFile = ReadFile;
			this.Extension = Extension;
			this.UrlFile = UrlFile;
			this.type = type;
			this.mime = mime;
		}

		@Override
		public void onClick(View v) {

			tag = (String) v.getTag();
			relativOpenFile = (RelativeLayout) v;
			lineReadFile = ReadFile;
			txtExtension = Extension;
			txtUrlFile = UrlFile;
			strMime = mime;
			strType = type;
			openFile(strType);
		}
	}

	/**
	 * The tag is read once at construction, so setTag must come before setListener, as it does in
	 * generate.
	 */
	class MultiSpinner implements MultiSelectionSpinner.OnMultipleItemsSelectedListener {

		String tag;

		public MultiSpinner(View spinViewMulti) {
			tag = (String) spinViewMulti.getTag();
		}

		@Override
		public void selectedIndices(List<Integer> indices) {

		}

		@Override
		public void selectedStrings(List<String> stringList) {
			// Items are joined with ",", so ["A b","C"] becomes "A b,C"; spaces inside options
			// are kept.
			if (stringList.size() > 0) {
				String jawaban = "";
				for (int i = 0; i < stringList.size(); i++) {
					if (i == 0) {
						jawaban = stringList.get(i);
					} else {
						jawaban = jawaban + "," + stringList.get(i);
					}
				}
				String field_code = tag.split(Pattern.quote("**"))[0];

				AnswerForm answerForm = new AnswerForm();
				answerForm.setField_code(field_code);
				answerForm.setTag(tag);
				answerForm.setJawaban(jawaban);
				answerFormHashMap.put(tag, answerForm);
			} else {
				// An empty selection removes the field's answer so submit treats it as unanswered.
				if (answerFormHashMap.get(tag) != null) {
					answerFormHashMap.remove(tag);
				}
			}
		}
	}

	class RatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {

		String tag;

		public RatingBarChangeListener(View ratingBar) {
			tag = (String) ratingBar.getTag();
		}

		@Override
		public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

			// The rating is truncated to an int: 3.5 becomes 3 and 0.5 becomes 0, which removes
			// the answer.
			int jumlahRating = (int) v;

			if (jumlahRating > 0) {
				String field_code = tag.split(Pattern.quote("**"))[0];

				AnswerForm answerForm = new AnswerForm();
				answerForm.setField_code(field_code);
				answerForm.setTag(tag);
				answerForm.setJawaban(String.valueOf(jumlahRating));
				answerFormHashMap.put(tag, answerForm);
			} else {
				if (answerFormHashMap.get(tag) != null) {
					answerFormHashMap.remove(tag);
				}
			}

		}
	}

	/**
	 * Keeps the map in step with one edit text using the tag captured at construction; only
	 * afterTextChanged does work.
	 */
	class TextWatchers implements TextWatcher {

		EditText edtPilihan;
		String tag;

		private TextWatchers(EditText edt) {
			edtPilihan = edt;
			tag = (String) edtPilihan.getTag();
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {

			String jawaban = editable.toString();
			// Clearing the text removes the entry rather than storing "", so a required field
			// emptied again fails in submit.
			if (!jawaban.equals("")) {
				String field_code = tag.split(Pattern.quote("**"))[0];
				AnswerForm answerForm = new AnswerForm();
				answerForm.setJawaban(jawaban);
				answerForm.setField_code(field_code);
				answerForm.setTag(tag);
				answerFormHashMap.put(tag, answerForm);
			} else {
				if (answerFormHashMap.get(tag) != null) {
					answerFormHashMap.remove(tag);
				}
			}
		}
	}

	/**
	 * Builds form_builder_form with session and language, then adds one value per form model from
	 * answerFormHashMap; an optional field without an answer is posted as "", while a required one
	 * stops the loop. On success registerAsyncTask is started. formBuilderModel must already be
	 * loaded.
	 */
	void submit() {

		List<String> list_error = new ArrayList<>();

		form_builder_form = new FormBody.Builder();
		form_builder_form.add("session_id", session_id);
		form_builder_form.add("lang", helper.getLanguage());

		for (FormModel model : formBuilderModel.getFormModelList()) {
			// Normally at most one answer matches, because each field's tag is unique; only the
			// first one is used.
			List<AnswerForm> answerFormList = searchResultAnswerBy(model.getField_code(), answerFormHashMap);
			if (answerFormList.size() > 0) {
				// File answers are not added to the form body.
				if (model.getField_type() == FormModel.TypeForm.TYPE_FILE) {
					File file = new File(answerFormList.get(0).getJawaban());
				} else {
					form_builder_form.add(model.getField_code(), answerFormList.get(0).getJawaban());
				}
			} else {
				if (model.getField_properties().getRequired()) {
					list_error.add(model.getLabel());
					// The loop stops at the first missing required field, so only that one label
					// is reported.
					break;
				} else {
					form_builder_form.add(model.getField_code(), "");
				}
			}
		}
		if (list_error.size() > 0) {
			// The toast shows the label followed by the belum_di_isi string.
			Toast.makeText(this, list_error.get(0) + " " + getString(R.string.belum_di_isi), Toast.LENGTH_LONG).show();

		} else {
			register_progressbar.setVisibility(View.VISIBLE);
			register_task = new registerAsyncTask();
			register_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Scans every map entry, takes the key part before "**" and compares it with field_code
	 * ignoring case; results follow HashMap iteration order. A null map gives an empty list.
	 */
	private List<AnswerForm> searchResultAnswerBy(String field_code, HashMap<String, AnswerForm> answerFormHashMap) {
		List<AnswerForm> formList = new ArrayList<>();
		if (answerFormHashMap != null) {
			for (Map.Entry<String, AnswerForm> entry : answerFormHashMap.entrySet()) {
				String field_reformat = Pattern.quote("**");
				String keyTag = entry.getKey();
				AnswerForm answerForm = entry.getValue();
				if (field_code.equalsIgnoreCase(keyTag.split(field_reformat)[0])) {
					formList.add(answerForm);
				}
			}
		}

		return formList;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancelled picker leaves the answer and text
		// unchanged.
		if (resultCode == RESULT_OK) {

			if (requestCode == 101 || requestCode == 102) {
				// data must be non-null with a "check" extra; "empty" means the picker was
				// cleared, and then the answer is removed and the shown text blanked.
				String cek = data.getStringExtra("check");
				String tag = data.getStringExtra("tag");

				if (cek.equalsIgnoreCase("empty")) {

					if (answerFormHashMap.get(tag) != null) {
						answerFormHashMap.remove(tag);
					}

					if (requestCode == 101) {
						txtCheckbox.setText("");
					}
					if (requestCode == 102) {
						txtRadio.setText("");
					}

				} else {

					// The answer is stored under the tag returned by the picker, and the text view
					// remembered in the static field shows it.
					AnswerForm answerForm = new AnswerForm();
					answerForm.setField_code(data.getStringExtra("field_code"));
					answerForm.setJawaban(data.getStringExtra("jawaban"));
					answerForm.setTag(tag);
					answerFormHashMap.put(tag, answerForm);

					if (requestCode == 101) {
						txtCheckbox.setText(answerForm.getJawaban());
					}
					if (requestCode == 102) {
						txtRadio.setText(answerForm.getJawaban());
					}

				}
			}

			// The picked file is shown in the field whose views the file click handlers left in
			// the static fields, and kept as its answer under that field's tag.
			if (requestCode == 103) {
				String tag = (String) relativOpenFile.getTag();
				Uri uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
				cursor.moveToFirst();
				String file_name = cursor.getString(0);
				cursor.close();
				txtUrlFile.setText(file_name);
				txtExtension.setText(file_name.substring(file_name.lastIndexOf(".") + 1));
				lineReadFile.setVisibility(View.VISIBLE);
				relativOpenFile.setVisibility(View.GONE);

				AnswerForm answerForm = new AnswerForm();
				answerForm.setField_code(tag.split(Pattern.quote("**"))[0]);
				answerForm.setJawaban(uri.toString());
				answerForm.setTag(tag);
				answerFormHashMap.put(tag, answerForm);
			}

		}

	}

	/**
	 * Posts form_builder_form to the UpdateForm action and, on success, either ends the flow or
	 * opens email verification, depending on helper.isRegistrationApproval.
	 */
	class UpdateForm extends AsyncTask<String, Void, String> {
		String url_api_server, action, auth_id;
		OkHttpClient client;
		int response_code;
		String response_string;
		JSONObject response_json;
		String error_message;
		Response response;
		String member_id;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		String[] pinner;

		@Override
		protected String doInBackground(String... params) {
			url_api_server = "";
			auth_id = "";
			action = "UpdateForm";

			if (ConfigApp.secure_connection) {
				url_api_server = "https://";

			} else {
				url_api_server = "http://";
			}

			if (ConfigApp.secure_connection) {
				client = new OkHttpClient.Builder().build();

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

			// form_builder_form must have been filled by submit before this task runs.
			FormBody formBody = form_builder_form.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(formBody)
					.build();
			try {
				// On IOException response_code keeps its default 0, so onPostExecute takes the
				// error branch and reports code 0 with the tidak_ada_koneksi_internet text.
				response = client.newCall(request).execute();
				response_code = response.code();
				// An OkHttp response body can be read only once, so the string is kept for
				// onPostExecute.
				response_string = response.body().string();

				// Raw responses are logged only outside production.
				if (!ConfigApp.production_environment) {
					Log.d(ConfigApp.application_tag, response_string);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "Executed";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			register_progressbar.setVisibility(View.GONE);
			if (response_code == 200) {
				try {

					JSONObject payment_instant_object = new JSONObject(response_string);
					// err_code is read as an int and turned into a string, so only a numeric 0
					// counts as success; a missing or non-numeric err_code throws a JSONException,
					// which is only printed.
					String err_code = payment_instant_object.getInt("err_code") + "";
					if (err_code.equals("0")) {

						if (helper.isRegistrationApproval()) {
							Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terima_kasih_telah_melakukan_pendaftaran)), Toast.LENGTH_LONG).show();
							finish();

						} else {
							Intent i = new Intent(getBaseContext(), VerificationCodeActivity.class);
							i.putExtra("mode", "email");
							i.putExtra("email", email);
							startActivity(i);
							finish();
						}

					} else {
						Toast.makeText(getBaseContext(), payment_instant_object.getString("err_message"), Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				error_message = "";

				// 500 and 404 get their own messages; every other code, including 0 from a failed
				// call, uses the tidak_ada_koneksi_internet message.
				if (response_code == 500) {
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

				} else if (response_code == 404) {
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

				} else {
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
				}
				builder = new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								register_progressbar.setVisibility(View.VISIBLE);
								// An AsyncTask instance can run only once, so a retry builds a new
								// task.
								new UpdateForm().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel closes the whole activity.
								finish();
							}
						});
				if(!RegisterActivity.this.isFinishing()){
					builder.show();
				}
			}
		}
	}

	/**
	 * Fetches the form definition from GetFormDetail and, when the answer is successful, parses
	 * its "data" object with Gson into formBuilderModel and builds the extra fields.
	 */
	class GetFormBuilderAsyncTask extends AsyncTask<String, Void, String> {

		String url_api_server, action, auth_id;
		OkHttpClient client;
		FormBody.Builder form_builder;
		int response_code;
		String response_string;
		String[] pinner;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;

		@Override
		protected String doInBackground(String... params) {
			// Everything, including client creation, sits in one try, so any IOException leaves
			// response_code at 0.
			try {

				url_api_server = "";
				auth_id = "";
				action = "GetFormDetail";

				if (ConfigApp.secure_connection) {
					url_api_server = "https://";

				} else {
					url_api_server = "http://";
				}

				if (ConfigApp.secure_connection) {
					client = new OkHttpClient.Builder().build();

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
				FormBody formBody = form_builder.build();
				Request request = new Request.Builder()
						.url(url_api_server)
						.post(formBody)
						.build();
				Response response = client.newCall(request).execute();
				response_code = response.code();
				response_string = response.body().string();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "Executed";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			register_progressbar.setVisibility(View.GONE);
			if (response_code == 200) {
				try {

					JSONObject payment_instant_object = new JSONObject(response_string);
					String err_code = payment_instant_object.getInt("err_code") + "";
					if (err_code.equals("0")) {

						// The TypeToken gives Gson the full target type for deserialising the
						// "data" object.
						Type type = new TypeToken<FormBuilderModel>() {
						}.getType();
						Gson gson = new Gson();
						formBuilderModel = gson.fromJson(payment_instant_object.getJSONObject("data").toString(), type);

						// Extra fields are shown only when the model is flagged for registration
						// and has at least one field; otherwise lineForm stays hidden.
						if (formBuilderModel.getIn_register() && formBuilderModel.getFormModelList().size() > 0) {
							lineForm.setVisibility(View.VISIBLE);
							//pass to generate
							generate(formBuilderModel.getFormModelList());
						} else {
							lineForm.setVisibility(View.GONE);
						}

					} else {
						// On a server error the form area is hidden and the server's err_message
						// is shown.
						lineForm.setVisibility(View.GONE);
						Toast.makeText(getBaseContext(), payment_instant_object.getString("err_message"), Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				String error_message = "";

				if (response_code == 500) {
					error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

				} else if (response_code == 404) {
					error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";

				} else {
					error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
				}
				builder = new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								register_progressbar.setVisibility(View.VISIBLE);
								getFormBuilderAsyncTask = new GetFormBuilderAsyncTask();
								// The retry stores the new task in the field so it can be reached
								// from the activity.
								getFormBuilderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
				if(!RegisterActivity.this.isFinishing()){
					builder.show();
				}
			}
		}
	}

	/**
	 * Loads the country list from GetCountry and fills both country spinners; only the session is
	 * posted, without a language.
	 */
	class getCountryCodeAsyncTask extends AsyncTask<String, Void, String> {

		String url_api_server, action, auth_id;
		OkHttpClient client;
		FormBody.Builder form_builder;
		int response_code;
		String response_string;
		JSONObject response_json;
		String error_message;
		Response response;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		String[] pinner;
		/**
		 * Three parallel lists share indices: entry i of arrayName, arrayCode and arrayId describe
		 * the same country.
		 */
		ArrayList<String> arrayId, arrayCode, arrayName;

		@Override
		protected String doInBackground(String... params) {
			url_api_server = "";
			auth_id = "";
			action = "GetCountry";

			if (ConfigApp.secure_connection) {
				url_api_server = "https://";

			} else {
				url_api_server = "http://";
			}

			if (ConfigApp.secure_connection) {
				client = new OkHttpClient.Builder().build();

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
			FormBody formBody = form_builder.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(formBody)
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

		@Override
		protected void onPostExecute(String s) {
			register_progressbar.setVisibility(View.GONE);
			if (response_code == 200) {
				try {
					response_json = new JSONObject(response_string);
					// Here err_code is compared as a string; either a numeric 0 or "0" matches
					// "0".
					if (response_json.getString("err_code").equals("0")) {
						arrayId = new ArrayList<>();
						arrayCode = new ArrayList<>();
						arrayName = new ArrayList<>();
						JSONArray countryArray = response_json.getJSONArray("data");
						for (int x = 0; x < countryArray.length(); x++) {
							JSONObject countryObj = countryArray.getJSONObject(x);
							String xCode = countryObj.getString("phone_code");
							String name = countryObj.getString("name");
							// Dropdown rows read "name (phone_code)", while the selected view is
							// later rewritten to show only the code.
							arrayName.add(name + " (" + xCode + ")");
							arrayCode.add(xCode);
							arrayId.add(countryObj.getString("country_id"));
						}
						// Both spinners share one adapter, so a position means the same country in
						// either.
						ArrayAdapter<String> adapterCode = new ArrayAdapter<>(RegisterActivity.this, R.layout.row_spinner, arrayName);
						spinCodeCountry.setAdapter(adapterCode);
						spinCodeCountryReferral.setAdapter(adapterCode);

						// When Hawk holds "app_info", its "country_code" preselects the matching
						// country in both spinners via selectValue, falling back to position 0
						// when no code matches.
						if (Hawk.get("app_info") != null) {
							HashMap<String, String> infoAppMap = Hawk.get("app_info");
							spinCodeCountry.setSelection(selectValue(arrayCode, infoAppMap.get("country_code")));
							spinCodeCountryReferral.setSelection(selectValue(arrayCode, infoAppMap.get("country_code")));
						}

						spinCodeCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
								// The selected item's text is replaced by the bare phone code;
								// country_id and code are set here, so they stay null until a
								// selection is reported.
								TextView mySelectedText = (TextView) view;
								// show only the phone code in the selected view
								mySelectedText.setPadding(0, 17, 0, 0);
								mySelectedText.setText(arrayCode.get(i));
								country_id = arrayId.get(i);
								code = arrayCode.get(i);
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {

							}
						});

						spinCodeCountryReferral.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
								// The referral spinner only sets code_referral and does not touch
								// country_id.
								TextView mySelectedText = (TextView) view;
								// show only the phone code in the selected view
								mySelectedText.setPadding(0, 17, 0, 0);
								mySelectedText.setText(arrayCode.get(i));
								code_referral = arrayCode.get(i);
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {

							}
						});

					} else {
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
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
				builder = new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								register_progressbar.setVisibility(View.VISIBLE);
								// Retry starts a fresh task; Cancel finishes the activity.
								new getCountryCodeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
				if(!RegisterActivity.this.isFinishing()){
					builder.show();
				}
			}
		}
	}

	/**
	 * Posts the validated sign-up fields to MemberRegister and, on success, replaces the local
	 * user data with one new member row before opening email verification, or before UpdateForm
	 * when submit gathered the extra fields' answers.
	 */
	class registerAsyncTask extends AsyncTask<String, Void, String> {

		String url_api_server, action, auth_id;
		OkHttpClient client;
		FormBody.Builder form_builder;
		int response_code;
		String response_string;
		JSONObject response_json;
		String error_message;
		Response response;
		CertificatePinner.Builder certificate_pinner_builder;
		CertificatePinner certificate_pinner;
		String[] pinner;

		@Override
		protected String doInBackground(String... params) {
			url_api_server = "";
			auth_id = "";
			action = "MemberRegister";

			if (ConfigApp.secure_connection) {
				url_api_server = "https://";

			} else {
				url_api_server = "http://";
			}

			if (ConfigApp.secure_connection) {
				client = new OkHttpClient.Builder().build();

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
			// birthday arrives as dd/MM/yyyy; slashes become dashes, it is parsed as dd-MM-yyyy
			// and posted as yyyy-MM-dd, so 05/03/year becomes year-03-05.
			format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			form_builder = new FormBody.Builder();
			form_builder.add("session_id", session_id);
			form_builder.add("lang", helper.getLanguage());
			form_builder.add("email", email);
			form_builder.add("name", name);
			form_builder.add("password", password);
			form_builder.add("country_phone", country_id != null ? country_id : "");
			form_builder.add("phone", phone);
			form_builder.add("gender", gender);
			try {
				// An empty birthday omits birth_date, and so does a date that fails to parse.
				if (!birthday.isEmpty()) {
					form_builder.add("birth_date", format.format(sdf.parse(birthday.replace("/", "-"))));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			form_builder.add("confirm_password", confirm_password);

			if (helper.isReferralCode() || helper.isReferralPercent() || helper.isMango()) {
				// The referral is posted as the referral country code followed by the typed
				// number, so code "X" and number "812" give "X812".
				if (!referral_code.isEmpty()) {
					form_builder.add("referral_code", code_referral + referral_code);
				}
			}

			// The cloud messaging id comes from Helper and is sent with every registration.
			form_builder.add("cloud_messaging_id", helper.getCloudMessagingId());
			FormBody formBody = form_builder.build();
			Request request = new Request.Builder()
					.url(url_api_server)
					.post(formBody)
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

		@Override
		protected void onPostExecute(String s) {
			register_progressbar.setVisibility(View.GONE);
			if (response_code == 200) {
				try {
					response_json = new JSONObject(response_string);
					if (response_json.getString("err_code").equals("0")) {
						// Existing user data is cleared through Helper before the new member row
						// is written.
						helper.forceDeleteUserData();
						JSONObject data = response_json.getJSONObject("data");

						db_helper.openDataBase();
						db = db_helper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("member_id", data.getString("member_id"));

						values.put("name", name);
						values.put("phone_code", code);
						// phone_code holds the code alone and phone holds code plus number, so
						// code "X" and number "812" store "X812".
						values.put("phone", code + phone);
						values.put("email", email);
						if(!gender.isEmpty()){
							values.put("gender", gender);
						}else{
							values.put("gender", "");
						}

						values.put("email_verified", "0");
						// phone_verified comes from the have_sms extra read in onCreate.
						values.put("phone_verified", phone_verified);
						values.put("first_login", "1");
						values.put("finger_enable", "0");

						values.put("status_kyc", "");

						if (!birthday.isEmpty()) {
							// The stored birth date keeps day-first order with dashes, dd-MM-yyyy,
							// unlike the yyyy-MM-dd form posted to the server.
							values.put("date_of_birth", birthday.replace("/", "-"));
						}else{
							values.put("date_of_birth", "");
						}

						values.put("type_login", data.getString("type_login"));

						// The row is inserted and the helper closed before moving on to
						// verification.
						db.insert("member", null, values);
						db_helper.close();

						// Answers gathered by submit go to UpdateForm, which then opens verification
						// itself (or ends under registration approval).
						if (form_builder_form != null) {
							new UpdateForm().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							Intent i = new Intent(getBaseContext(), VerificationCodeActivity.class);
							i.putExtra("mode", "email");
							i.putExtra("email", email);
							startActivity(i);
							finish();
						}
					} else {
						Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
						// For err_code 2399, after the toast the app opens LoginActivity,
						// finishAffinity closes this task's activities, and the local user data is
						// cleared.
						if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
							Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
							startActivity(intent);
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
				builder = new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(error_message)
						.setCancelable(false)
						.setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								register_progressbar.setVisibility(View.VISIBLE);
								register_task = new registerAsyncTask();
								register_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}).setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Unlike the other tasks, Cancel here only dismisses the dialog
								// and keeps the filled form open, so the user can edit and press
								// register again.
								dialog.cancel();
							}
						});
				if(!RegisterActivity.this.isFinishing()){
					builder.show();
				}
			}
		}
	}
}
