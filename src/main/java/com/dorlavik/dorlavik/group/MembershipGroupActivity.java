/*
 * Loads the signed-in member's loyalty status and membership tiers from the API and shows them as
 * a list. onCreate reads the session and member id through Helper, shows the progress bar and
 * starts getMembershipGroupAsyncTask on the thread pool. The task posts a form in doInBackground
 * and parses the reply in onPostExecute on the UI thread. The parsed reply fills three parallel
 * lists that are handed to MembershipGroupRecyclerViewAdapter, and index 0 is always a header
 * entry built here rather than taken from the server. A non-200 reply opens a dialog whose retry
 * button starts a fresh task, because an AsyncTask instance can run only once.
 */
package com.dorlavik.dorlavik.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in these fields, and the inner task reads and writes them directly rather
 * than passing values through AsyncTask parameters or results.
 */
public class MembershipGroupActivity extends MSAppCompatActivity {
    ProgressBar membership_group_progressbar;
    RecyclerView membership_group_recyclerview;
    MembershipGroupRecyclerViewAdapter membership_group_adapter;
    LinearLayoutManager membership_group_recyclerview_linearlayoutmanager;
    getMembershipGroupAsyncTask get_membership_group_task;
    Helper helper;
    String session_id;
    String member_id;
    String[] userdata;
    /**
     * These three lists are indexed together: entry i of the JSON list pairs with entry i of the
     * need list. The next-level list is only read at index 0 by the adapter, so it may be shorter
     * than the other two.
     */
    ArrayList<JSONObject> membership_group_json_response;
    ArrayList<String> membership_group_loyalty_need;
    ArrayList<String> membership_group_loyalty_next_level;
    String member_group_basic;
    android.support.v7.app.AlertDialog.Builder builder;
    ImageView nodata_imageview;
    /**
     * These values are copied as strings from the reply's data.member object in onPostExecute;
     * loyalty_point is later parsed as a double for display.
     */
    String loyalty_point;
    String loyalty_need;
    String loyalty_next_level;
    String is_basic_member;
    Toolbar main_toolbar;
    TextView loyalty_point_textview;
    LinearLayout loyalty_point_layout;
    TextView textToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_membership_group);

        membership_group_progressbar = (ProgressBar) findViewById(R.id.membership_group_progressbar);
        membership_group_recyclerview = (RecyclerView) findViewById(R.id.membership_group_recyclerview);
        nodata_imageview = (ImageView) findViewById(R.id.nodata_imageview);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        loyalty_point_textview = (TextView) findViewById(R.id.loyalty_point_textview);
        loyalty_point_layout = (LinearLayout) findViewById(R.id.loyalty_point_layout);
        textToolbar = (TextView)findViewById(R.id.txt_toolbar);

        textToolbar.setText(Language.getLanguage(getString(R.string.Loyalty_point)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        membership_group_json_response = new ArrayList<JSONObject>();
        membership_group_loyalty_need = new ArrayList<String>();
        membership_group_loyalty_next_level = new ArrayList<String>();

        helper = new Helper(getApplicationContext());
        session_id = helper.getSessionId();
        // userdata[0] is taken as the member id, so Helper must already hold user data, which
        // means this screen expects a logged-in session.
        userdata = helper.getUserData();
        member_id = userdata[0];

        // The progress bar stays visible until onPostExecute hides it, whatever the outcome of the
        // request.
        membership_group_progressbar.setVisibility(View.VISIBLE);
        membership_group_recyclerview_linearlayoutmanager = new LinearLayoutManager(this);
        membership_group_recyclerview_linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
        // No adapter is attached until the reply is parsed. The layout manager is also attached
        // only at that point.
        membership_group_adapter = null;
        membership_group_recyclerview.setAdapter(null);

        get_membership_group_task = new getMembershipGroupAsyncTask();
        // executeOnExecutor runs the task on the shared thread pool instead of the default serial
        // executor, so it does not queue behind other AsyncTasks.
        get_membership_group_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Holds the state of a single request. A new instance is made for every attempt, because an
     * AsyncTask can be executed only once.
     */
    class getMembershipGroupAsyncTask extends AsyncTask<String, Void, String> {
        FormBody.Builder form_builder;
        Response response;
        int response_code;
        String response_string;
        JSONObject response_json;
        String error_message;
        String url_api_server = "";
        String auth_id = "";
        String action = "GetMembershipGroup";
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        String[] pinner;

        protected String doInBackground(String... urls) {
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
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            } else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }
            url_api_server += action;
            form_builder = new FormBody.Builder();
            form_builder.add("session_id", session_id);
            form_builder.add("lang", helper.getLanguage());
            form_builder.add("member_id", member_id);

            FormBody form_body = form_builder.build();
            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(form_body)
                    .build();
            // The body is read into a string here, off the UI thread. If execute throws
            // IOException, response_code keeps its default of 0, and onPostExecute takes the
            // non-200 branch and reports no connection with code 0.
            try {
                response = client.newCall(request).execute();
                response_code = response.code();
                response_string = response.body().string();

                // Raw replies are logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned string is a fixed marker that onPostExecute ignores.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (membership_group_progressbar != null) {
                membership_group_progressbar.setVisibility(View.GONE);
            }
            // Only a 200 is parsed. A JSONException anywhere inside is printed, and the screen is
            // left with the progress bar hidden and whatever the lists held so far.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);
                    // err_code is compared as a string, and "0" means success.
                    if (response_json.getString("err_code").equals("0")) {
                        JSONObject data_object = response_json.getJSONObject("data");
                        JSONObject portal_member = data_object.getJSONObject("member");
                        loyalty_point = portal_member.getString("loyalty_now");
                        loyalty_need = portal_member.getString("loyalty_need");
                        loyalty_next_level = portal_member.getString("loyalty_next_level");
                        is_basic_member = portal_member.getString("basic_member");
                        member_group_basic = portal_member.getString("membership_group_basic");


                        // The pattern adds grouping separators and at most two decimals. For
                        // example, loyalty_now "1234567.5" shows as 1,234,567.5.
                        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
                        loyalty_point_textview.setText(Language.getLanguage(getString(R.string.Loyalty_point)) + " " + formatter.format(Double.parseDouble(loyalty_point)));

                        // When the reply has a membership_group array, the header goes first with
                        // the member's basic flag, need and next level, followed by one row per
                        // group. A group with is_level above 0 gets loyalty_need and also appends
                        // to the next-level list; any other group gets "0". For example, groups
                        // [level 0, level 1] give a need list of [need, "0", need] and a
                        // next-level list of [next, next].
                        if (data_object.has("membership_group")) {
                            JSONArray data_array = data_object.getJSONArray("membership_group");

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("is_basic_member", is_basic_member);
                            membership_group_json_response.add(jsonObject);
                            membership_group_loyalty_need.add(loyalty_need);
                            membership_group_loyalty_next_level.add(loyalty_next_level);

                            for (int i = 0; i < data_array.length(); i++) {
                                membership_group_json_response.add(data_array.getJSONObject(i));
                                if (data_array.getJSONObject(i).getInt("is_level") > 0) {
                                    membership_group_loyalty_need.add(loyalty_need);
                                    membership_group_loyalty_next_level.add(loyalty_next_level);
                                } else {
                                    membership_group_loyalty_need.add("0");
                                }
                            }

                        } else {
                            // Without the array, only the header row is added. Its need slot
                            // carries the membership_group_label from the app_info map in Hawk,
                            // which the adapter shows as the title when the list has a single
                            // entry. app_info must already be stored in Hawk when this branch
                            // runs.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("is_basic_member", "0");
                            HashMap< String, String > app_info = (HashMap< String, String >) Hawk.get("app_info");
                            membership_group_json_response.add(jsonObject);
                            membership_group_loyalty_need.add(app_info.get("membership_group_label"));
                            membership_group_loyalty_next_level.add(loyalty_next_level);
                        }


                        // The adapter receives these same list objects, so it reads exactly what
                        // was filled above.
                        membership_group_adapter = new MembershipGroupRecyclerViewAdapter(MembershipGroupActivity.this, membership_group_json_response, membership_group_loyalty_need, member_group_basic, membership_group_loyalty_next_level);
                        membership_group_recyclerview.setLayoutManager(membership_group_recyclerview_linearlayoutmanager);
                        membership_group_recyclerview.setAdapter(membership_group_adapter);


                        // The listener is attached only after a successful reply, so before that,
                        // tapping the point area does nothing.
                        loyalty_point_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MembershipGroupActivity.this, LoyaltyInfoActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // The server's err_message is toasted for every non-zero code. Code 2399
                        // additionally opens login, closes every activity in this task and clears
                        // the stored user data.
                        Toast.makeText(getBaseContext(), response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            startActivity(new Intent(MembershipGroupActivity.this, LoginActivity.class));
                            finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }

                    // The lists are empty only when err_code was non-zero, because the success
                    // path always adds the header row. In that case, the no-data image replaces
                    // the list.
                    if (membership_group_json_response.size() == 0) {
                        nodata_imageview.setVisibility(View.VISIBLE);
                        membership_group_recyclerview.setVisibility(View.GONE);
                    } else {
                        nodata_imageview.setVisibility(View.GONE);
                        membership_group_recyclerview.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The message depends on the status: 500 is a server error, 404 is a page not
                // found, and anything else, including 0 from a failed call, is reported as no
                // internet connection. Each message ends with the numeric code.
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                } else if (response_code == 404) {
                    error_message = Language.getLanguage(getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage((getString(R.string.error_code))) + " : " + String.valueOf(response_code) + ")";
                } else {
                    error_message = Language.getLanguage(getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage((getString(R.string.error_code))) + " : " + String.valueOf(response_code) + ")";
                }

                // The dialog cannot be dismissed by tapping outside it, so the user must pick
                // retry or cancel. Retry shows the progress bar again and starts a new task.
                // Cancel only closes the dialog and leaves the screen as it is.
                builder = new android.support.v7.app.AlertDialog.Builder(MembershipGroupActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                membership_group_progressbar.setVisibility(View.VISIBLE);
                                get_membership_group_task = new getMembershipGroupAsyncTask();
                                get_membership_group_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // The dialog is not shown if the activity is already finishing, since the reply
                // can arrive after the user has left the screen.
                if (!(MembershipGroupActivity.this.isFinishing())) {
                    builder.show();
                }
            }
        }
    }
}
