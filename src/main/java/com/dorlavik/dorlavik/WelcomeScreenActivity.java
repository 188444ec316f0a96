/*
 * Shows a welcome slideshow whose images come from the server, and records the user's choice to
 * continue before opening the login screen. onCreate wires the views and starts
 * loadWelcomeScreenAsyncTask. That task posts the session id and language in the background, then
 * on the main thread fills arrayListslideTemp and binds it to the ViewPager through
 * SlideAdapterHome. showSkipButton reveals the continue button when the last slide is selected or
 * only one slide loads, and the page listener hides it on other pages. A failed load opens a
 * dialog that either restarts the task on an emptied list or closes the activity.
 */
package com.dorlavik.dorlavik;

import android.animation.Animator;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeScreenActivity extends AppCompatActivity {

    Bundle extras;
    Helper helper;

    ViewPager slideImage;
    CircleIndicator indicatorSlider;

    /**
     * Slide list shared by the adapter, the page listener and the retry dialog; each entry holds
     * one image string under the key "imgSlider", and its size decides which page counts as last.
     */
    ArrayList<HashMap<String,String>> arrayListslideTemp;
    HashMap<String,String> hashmap;
    SlideAdapterHome slideAdapterHome;

    String session_id;

    loadWelcomeScreenAsyncTask load_welcome_task;
    AlertDialog.Builder builder;

    Button skip_button;
    DataBaseHelper db_helper;
    SQLiteDatabase db;

    /**
     * Taken from the launching intent's extras and passed unchanged to LoginActivity; it stays
     * null when the intent carried no extras.
     */
    String have_sms;
    ArrayList<String> list_picture_url;
    int slideCurrent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        //Initialize variable
        helper = new Helper(getApplicationContext());
        db_helper = new DataBaseHelper(getApplicationContext());

        skip_button = findViewById(R.id.skip_button);
        slideImage = (ViewPager) findViewById(R.id.imgSlider);
        indicatorSlider = findViewById(R.id.indicatorSlider);
        // Bound here before any adapter exists; onPostExecute binds it again after setting the
        // adapter so the dots match the loaded slides.
        indicatorSlider.setViewPager(slideImage);
        session_id = helper.getSessionId();

        extras = getIntent().getExtras();
        if (extras != null){
            have_sms = extras.getString("have_sms");
        }

        list_picture_url = new ArrayList<String>();
        arrayListslideTemp = new ArrayList<HashMap<String, String>>();
        load_welcome_task = new loadWelcomeScreenAsyncTask();
        // Uses the thread pool executor instead of the default serial one, so this load does not
        // queue behind other AsyncTasks in the app.
        load_welcome_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        skip_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the skip as one row with skip set to 1 in welcome_screen, and closes the
                // database again before navigating away.
                db_helper.openDataBase();
                db= db_helper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("skip", 1);
                db.insert("welcome_screen", null, values);
                db_helper.close();

                Intent new_intent = new Intent(getBaseContext(), LoginActivity.class);
                new_intent.putExtra("have_sms",have_sms);
                startActivity(new_intent);
                // Finishing removes this screen from the back stack, so pressing Back on the login
                // screen does not return to the slides.
                finish();
            }
        });

        slideImage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Only the last page matches size minus one: with three slides, page 2 shows the
                // button while pages 0 and 1 hide it; with no slides the target is -1 and no page
                // matches.
                if (i == arrayListslideTemp.size()-1) {
                    showSkipButton();
                } else {
                    skip_button.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    // Load Welcome Screen media
    class loadWelcomeScreenAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Stays 0 when the request throws, which onPostExecute then handles through its generic
         * non-200 branch.
         */
        int response_code;
        Response response;
        OkHttpClient client;
        String response_string;
        JSONObject response_json;
        String error_message;
        String url_api_server = "";
        String auth_id = "";
        String action = "GetWelcomeScreen";
        String[] pinner;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;

        @Override
        protected String doInBackground(String... params) {
            if (ConfigApp.secure_connection){
                url_api_server = "https://";
            } else {
                url_api_server = "http://";
            }

            // Prepare the HTTP client
            if(ConfigApp.secure_connection){
                OkHttpClient.Builder newBuilder = new OkHttpClient.Builder();
                client = newBuilder.build();
            } else {
                client = new OkHttpClient();
            }

            if (ConfigApp.production_environment){
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;

            // Prepare for body request
            RequestBody formBody = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(formBody)
                    .build();

            try {
                // A blocking call, which is acceptable because doInBackground runs off the main
                // thread; onPostExecute reads the fields set here.
                response = client.newCall(request).execute();
                response_code = response.code();

                response_string = response.body().string();
                // The raw body is logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The returned value is constant; onPostExecute decides everything from response_code
            // and response_string instead.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (response_code==200){
                try {
                    response_json = new JSONObject(response_string);

                    // err_code is compared as the string "0"; any other value only shows the
                    // server's err_message as a toast, with no slides and no retry dialog.
                    if (response_json.getString("err_code").equals("0")){
                        JSONArray media = response_json.getJSONObject("data").getJSONArray("cms_welcome");
                        // Each element of cms_welcome becomes one slide; the adapter and indicator
                        // are rebuilt on every pass, so after the loop they cover the whole list.
                        for (int i = 0; i < media.length(); i++) {
                            hashmap = new HashMap<String, String>();
                            hashmap.put("imgSlider", media.getString(i));
                            arrayListslideTemp.add(hashmap);
                            slideAdapterHome = new SlideAdapterHome(WelcomeScreenActivity.this, arrayListslideTemp);
                            slideImage.setAdapter(slideAdapterHome);
                            indicatorSlider.setViewPager(slideImage);
                        }

                        // A single slide is also the last one, so allow continuing right away
                        if(arrayListslideTemp.size() == 1) {
                            showSkipButton();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON or a missing key such as data or cms_welcome ends up here,
                    // offering a retry with the server-error message.
                    showRetryDialog(Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)));
                }
            } else {
                error_message = "";
                // The message resource depends on the status: one for 500, one for 404, and a
                // third for every other code, including 0 when the request threw; each gets the
                // code appended, e.g. "(… : 404)".
                if (response_code==500){
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code==404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                showRetryDialog(error_message);
            }
        }

        /**
         * The dialog cannot be dismissed by Back or an outside tap, so the user must either retry
         * or leave the screen.
         */
        void showRetryDialog(String message) {
            builder = new AlertDialog.Builder(WelcomeScreenActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Slides added before a parse error are dropped so the retry starts
                            // from an empty list.
                            arrayListslideTemp.clear();
                            // Clearing before the new task runs keeps onPostExecute from appending
                            // to stale entries, and notifying the adapter keeps the pager
                            // consistent with the empty list meanwhile.
                            if (slideAdapterHome != null)
                                slideAdapterHome.notifyDataSetChanged();
                            load_welcome_task = new loadWelcomeScreenAsyncTask();
                            load_welcome_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            // Skips showing when the activity is already closing, so no dialog is attached to a
            // window that is going away.
            if (!isFinishing())
                builder.show();
        }
    }

    // Show skip button
    void showSkipButton(){
        // Makes the button usable: visible, enabled, styled with the primary color and labelled
        // with the uppercase continue text.
        skip_button.setVisibility(View.VISIBLE);
        skip_button.setBackground(getResources().getDrawable(R.color.colorPrimary));
        skip_button.setEnabled(true);
        skip_button.setText(Language.getLanguage(getString(R.string.lanjutkan)).toUpperCase());
        // Fades toward full opacity; onAnimationEnd sets alpha to 1 explicitly so the button ends
        // fully opaque.
        skip_button.animate()
                .alpha(1.0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        skip_button.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }
}
