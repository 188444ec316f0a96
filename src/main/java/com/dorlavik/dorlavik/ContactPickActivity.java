/*
 * Lets the user choose a phone contact that the server reports as a member, and returns that
 * member id to the caller as the activity result. onCreate copies every device number into three
 * parallel lists of name, phone and member id, with every id "0", plus matching _temp copies. It
 * then starts checkListContactAsyncTask, which posts every number to the server. Its onPostExecute
 * writes the returned member ids into both sets of lists, sets the adapter and installs the click
 * handler. search_contact rebuilds the visible lists from the _temp copies, and a click on a row
 * with a non-"0" id calls setResult and finishes.
 */
package com.dorlavik.dorlavik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPickActivity extends MSAppCompatActivity{
    /* UI elements */
    Toolbar main_toolbar;
    TextView titleToolbar;
    EditText search_edittext;
    ContactListAdapter contact_list_adapter;
    ListView contact_listview;
    ProgressBar contact_progressbar;
    ImageView nodata_imageview;

    /* Variables */
    String[] userdata;
    String session_id;
    String keyword;
    AlertDialog.Builder builder;
    /**
     * The unsuffixed lists hold the rows now shown and are swapped for new objects by each search.
     * The _temp lists hold every row and are only changed in place, so index i in all three _temp
     * lists always refers to one number.
     */
    ArrayList<String> list_contact_name, list_contact_name_temp;
    ArrayList<String> list_contact_phone, list_contact_phone_temp;
    ArrayList<String> list_contact_member_id, list_contact_member_id_temp;

    /* Class */
    Helper helper;
    checkListContactAsyncTask check_list_contact_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_pick);

        helper = new Helper(getApplicationContext());
        userdata = helper.getUserData();
        session_id = helper.getSessionId();

        contact_progressbar = (ProgressBar)findViewById(R.id.contact_progressbar);
        contact_listview = (ListView)findViewById(R.id.contact_listview);
        main_toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        search_edittext = (EditText)findViewById(R.id.search_edittext);
        nodata_imageview = (ImageView)findViewById(R.id.nodata_imageview);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        titleToolbar.setText(Language.getLanguage(getString(R.string.Kontak_Telpon)));

        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Query query = Contacts.getQuery();
        query.hasPhoneNumber();
        List<Contact> contacts = query.find();
        list_contact_name = new ArrayList<String>();
        list_contact_phone = new ArrayList<String>();
        list_contact_member_id = new ArrayList<String>();
        list_contact_name_temp = new ArrayList<String>();
        list_contact_phone_temp = new ArrayList<String>();
        list_contact_member_id_temp = new ArrayList<String>();
        search_edittext.setHint(Language.getLanguage(getString(R.string.Kata_pencarian)));

        // One row is made per phone number, not per contact, so a contact with two numbers gives
        // two rows with the same name. Dashes are stripped, so "0812-3456" is stored and sent as
        // "08123456". Every row starts with member id "0", which the adapter and click handler
        // treat as not registered.
        for (int i = 0; i < contacts.size(); i++) {
            List<PhoneNumber> phone_numbers = contacts.get(i).getPhoneNumbers();
            for (int j = 0; j < phone_numbers.size(); j++) {
                list_contact_name.add(contacts.get(i).getDisplayName());
                list_contact_phone.add(phone_numbers.get(j).getNumber().replace("-", ""));
                list_contact_member_id.add("0");

                list_contact_name_temp.add(contacts.get(i).getDisplayName());
                list_contact_phone_temp.add(phone_numbers.get(j).getNumber().replace("-", ""));
                list_contact_member_id_temp.add("0");
            }
        }

        /* Check in server side */
        check_list_contact_task = new checkListContactAsyncTask();
        // THREAD_POOL_EXECUTOR lets the task run beside any other AsyncTask instead of waiting in
        // the default serial queue. The progress bar stays up until onPostExecute hides it.
        check_list_contact_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        contact_progressbar.setVisibility(View.VISIBLE);

        search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search runs only on the keyboard's search action. keyword is stored first
                // because search_contact reads it from the field.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    keyword = search_edittext.getText().toString();
                    search_contact();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The toolbar's up arrow acts as back; no result is set, so the caller gets RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Filters by a case-insensitive substring of the name, so keyword "ann" keeps "Joanne", and an
     * empty keyword keeps every row. New list objects are created instead of clearing the old
     * ones. The click handler set in onPostExecute reads the field at click time, so it sees these
     * filtered lists in the same order as the new adapter.
     */
    void search_contact(){
        list_contact_name = new ArrayList<String>();
        list_contact_phone = new ArrayList<String>();
        list_contact_member_id = new ArrayList<String>();

        for (int i = 0; i < list_contact_name_temp.size(); i++) {
            if (list_contact_name_temp.get(i).toLowerCase().contains(keyword.toLowerCase())){
                list_contact_name.add(list_contact_name_temp.get(i));
                list_contact_phone.add(list_contact_phone_temp.get(i));
                list_contact_member_id.add(list_contact_member_id_temp.get(i));
            }
        }

        // With no match, the old adapter stays set on the list view, but the list is hidden behind
        // the no-data image.
        if (list_contact_name.size() > 0) {
            nodata_imageview.setVisibility(View.GONE);
            contact_listview.setVisibility(View.VISIBLE);
            contact_list_adapter = new ContactListAdapter(getBaseContext(), list_contact_name, list_contact_phone, list_contact_member_id);
            contact_listview.setAdapter(contact_list_adapter);
            contact_list_adapter.notifyDataSetChanged();
        } else {
            nodata_imageview.setVisibility(View.VISIBLE);
            contact_listview.setVisibility(View.GONE);
        }
    }

    /**
     * As an inner class it reads session_id, helper and the contact lists straight from the
     * activity. doInBackground leaves its outcome in response_code and response_string, and
     * onPostExecute reads them on the UI thread; the returned "Executed" carries no information.
     */
    class checkListContactAsyncTask extends AsyncTask<String, Void, String> {
        String[] pinner;
        String url_api_server;
        String auth_id;
        OkHttpClient client;
        CertificatePinner certificate_pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        String action;
        String error_message;
        JSONObject response_json;

        public checkListContactAsyncTask(){
            super();
        }
        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";
            action = "CheckValidPhone";
            /* Prepare API connection */
            if (ConfigApp.secure_connection){
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }
            if (ConfigApp.secure_connection) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }else {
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

            /* prepare the Request */
            form_builder = new FormBody.Builder();
            // The body is form-encoded as session_id, lang, then one "phone[]" field per number,
            // so three rows send "phone[]" three times.
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            // Reads list_contact_phone_temp, the full set of rows, which a search never replaces.
            for (int i = 0; i < list_contact_phone_temp.size(); i++) {
                form_builder.add("phone[]", list_contact_phone_temp.get(i));
            }

            FormBody form_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();

            // On IOException nothing is assigned, so response_code keeps its default 0 and
            // onPostExecute takes the last error branch; each retry builds a new task, so the
            // value is 0 again then. The body is read fully into a string and is logged only
            // outside production.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                if (!ConfigApp.production_environment)
                    Log.d(ConfigApp.application_tag, response_string);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            contact_progressbar.setVisibility(View.GONE);
            // The reply is expected to be JSON with err_code "0" and a data array of objects
            // carrying phone, phone_real and member_id. A missing key throws JSONException, which
            // ends in the generic error toast.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    if (response_json.getString("err_code").equals("0")) {
                        JSONArray json_array = response_json.getJSONArray("data");
                        for (int i = 0; i < json_array.length(); i++) {
                            JSONObject json_object = json_array.getJSONObject(i);
                            // A shown row matches when its number equals either phone or
                            // phone_real, ignoring case. Every match is updated, so the same
                            // number saved under two contacts gets the id in both rows.
                            for (int j = 0; j < list_contact_phone.size(); j++){
                                if (list_contact_phone.get(j).equalsIgnoreCase(json_object.getString("phone"))
                                        || list_contact_phone.get(j).equalsIgnoreCase(json_object.getString("phone_real"))) {
                                    list_contact_member_id.set(j, json_object.getString("member_id"));
                                }
                            }
                            // The _temp lists are matched with their own indexes, since the
                            // shown rows may be filtered by a search.
                            for (int j = 0; j < list_contact_phone_temp.size(); j++){
                                if (list_contact_phone_temp.get(j).equalsIgnoreCase(json_object.getString("phone"))
                                        || list_contact_phone_temp.get(j).equalsIgnoreCase(json_object.getString("phone_real"))) {
                                    list_contact_member_id_temp.set(j, json_object.getString("member_id"));
                                }
                            }
                        }
                        // Until this point or a search, the list view has no adapter, so after a
                        // failed check rows appear only once the user searches.
                        contact_list_adapter = new ContactListAdapter(getBaseContext(), list_contact_name, list_contact_phone, list_contact_member_id);
                        contact_listview.setAdapter(contact_list_adapter);
                        contact_list_adapter.notifyDataSetChanged();
                        // The handler reads list_contact_member_id when clicked rather than
                        // capturing it here, so after a search it indexes the filtered list, which
                        // matches the positions the new adapter shows.
                        contact_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only rows with a non-"0" id close the picker; the id goes back
                                // under the extra key "member_id".
                                if (!list_contact_member_id.get(position).equalsIgnoreCase("0")){
                                    Intent return_intent = new Intent();
                                    return_intent.putExtra("member_id", list_contact_member_id.get(position));
                                    setResult(RESULT_OK, return_intent);
                                    finish();
                                } else {
                                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_kontak_belum_terdaftar_sebagai_member)), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // A non-"0" err_code shows the server's own err_message and leaves the
                        // list without an adapter.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)), Toast.LENGTH_LONG).show();
                }
            } else {
                // Only 500 and 404 get their own message, and any other code, including 0 from a
                // failed request, gets the third. For a 404 the text ends like "... (<error_code
                // label> : 404)".
                error_message = "";
                if (response_code == 500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + "." + " (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404){
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + "." + " (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + "." + " (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                // The dialog cannot be dismissed by back or by tapping outside, so the user must
                // pick a button. Retry builds a new task because an AsyncTask instance can be
                // executed only once; cancel just hides the progress bar.
                builder = new AlertDialog.Builder(ContactPickActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                contact_progressbar.setVisibility(View.VISIBLE);
                                check_list_contact_task = new checkListContactAsyncTask();
                                check_list_contact_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                contact_progressbar.setVisibility(View.GONE);
                            }
                        });
                // Showing a dialog for an activity that is finishing, for example one the user
                // left while the request ran, would fail, so the dialog is skipped then.
                if (!ContactPickActivity.this.isFinishing()){
                    builder.show();
                }
            }
        }
    }
}
