/*
 * Shows a member's wishlist deals, one row per JSONObject in the list it is given. Each row shows
 * the image, name and formatted price, plus a struck-through earlier price when promo is above
 * zero. Tapping the image, name or subtitle opens DealDetailActivity unless the deal's status is
 * expired. The delete area asks for confirmation, stores the row's deal id in the adapter field
 * deal_id and starts addWishlistAsyncTask, which posts session_id, lang, member_id and product_id
 * to the AddWishlist endpoint and reacts to the reply on the UI thread. Session id, member id,
 * deal id, the dialog builder and the current task are adapter fields that are shared between
 * rows, holders and tasks.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.LoginActivity;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WishlistRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // application resource codes
    Activity activity;
    /**
     * Built once from the activity and used to inflate every row.
     */
    LayoutInflater layout_inflater;
    /**
     * The caller's list itself, not a copy; row count and row data are read from it on each call.
     */
    ArrayList<JSONObject> list_deal_json_response;
    /**
     * Replaced by a new Helper each time a ViewHolder is created; the task reads it for the
     * language and currency and to clear user data.
     */
    Helper helper;

    // GUI
    ImageView deal_imageview;
    /**
     * These view fields point at the row bound most recently, because each onBindViewHolder
     * reassigns them; the click listeners use the captured data object, not these fields.
     */
    TextView deal_textview,price_textview,price_before_textview,merchant_textview;
    LinearLayout deal_container_linearlayout,deal_subtitle_layout,delete_wishlist_layout;

    // session / preference
    String session_id;
    /**
     * Filled in the ViewHolder constructor; index 0 becomes member_id.
     */
    String[] userdata;
    String member_id;
    /**
     * Set from the last successful reply's data.status; above zero selects the saved message.
     */
    int wishlist_status;

    // async task
    String deal_id;
    /**
     * Holds only the most recently started task; each confirm or retry replaces it.
     */
    addWishlistAsyncTask add_wishlist_task;

    // dialog
    AlertDialog.Builder builder;

    // Constructor
    public WishlistRecyclerViewAdapter(Activity activity, ArrayList<JSONObject> list_deal_json_response) {
        this.activity = activity;
        // Stores the reference, so later changes the caller makes to the list show up here once
        // RecyclerView rebinds.
        this.list_deal_json_response = list_deal_json_response;
        this.layout_inflater = LayoutInflater.from(activity);
        helper = new Helper(activity);
    }

    /**
     * Inflates one wishlist row; onBindViewHolder looks its views up from the holder it binds.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.layout_inflater.inflate(R.layout.recyclerview_item_list_deal_wishlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so the anonymous listeners below capture this row's own JSON object.
        final JSONObject data = list_deal_json_response.get(position);

        // views of the row being bound
        deal_imageview = (ImageView) holder.itemView.findViewById(R.id.deal_imageview);
        deal_textview = (TextView) holder.itemView.findViewById(R.id.deal_textview);
        price_textview = (TextView) holder.itemView.findViewById(R.id.price_textview);
        price_before_textview = (TextView) holder.itemView.findViewById(R.id.price_before_textview);
        merchant_textview = (TextView) holder.itemView.findViewById(R.id.merchant_textview);
        deal_subtitle_layout = (LinearLayout) holder.itemView.findViewById(R.id.deal_subtitle_layout);
        delete_wishlist_layout = (LinearLayout) holder.itemView.findViewById(R.id.delete_wishlist_layout);

        // Any missing key throws JSONException and skips the rest of this block, so the row may
        // end up without its text or click listeners. A non-numeric price or promo throws
        // NumberFormatException, which this catch does not handle.
        try {
            // to show data into GUI
            Glide.with(this.activity)
                    .load(data.getString("image_url"))
                    .placeholder(R.drawable.icon_upload_deal)
                    .into(deal_imageview);
            deal_textview.setText(data.getString("deal_name"));
            // Groups thousands and keeps at most two decimals, using the default locale's symbols;
            // for example, 1234.5 prints as 1,234.5 in a US locale, and 1500000 as 1,500,000.
            DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
            price_textview.setText(helper.getCurrency() + formatter.format(Double.parseDouble(data.getString("price"))));
            // The earlier price is shown only when promo parses above zero, for example promo "10"
            // shows price_before struck through, while promo "0" leaves that view as it is.
            if (Double.parseDouble(data.getString("promo")) > 0) {
                price_before_textview.setVisibility(View.VISIBLE);
                price_before_textview.setText(helper.getCurrency() + formatter.format(Double.parseDouble(data.getString("price_before"))));
                // Adds the strike-through flag to the existing paint flags instead of replacing
                // them.
                price_before_textview.setPaintFlags(price_before_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            merchant_textview.setVisibility(View.GONE);

            // deal clicked

            deal_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The status is compared to "expired" ignoring case. If any key read below
                        // is missing, the JSONException is caught and nothing opens.
                        if (!data.getString("deal_status").toLowerCase().equalsIgnoreCase("expired")) {
                            Intent intent = new Intent(activity, DealDetailActivity.class);
                            intent.putExtra("deal_id", data.getString("deal_id"));
                            intent.putExtra("merchant_id", data.getString("merchant_id"));
                            intent.putExtra("merchant_name", data.getString("merchant_name"));
                            intent.putExtra("deal_title", data.getString("deal_name"));
                            intent.putExtra("deal_price", data.getString("price"));
                            intent.putExtra("deal_price_before", data.getString("price_before"));
                            intent.putExtra("deal_promo", data.getString("promo"));
                            intent.putExtra("deal_stock", data.getString("stock"));
                            intent.putExtra("deal_description", data.getString("description"));
                            intent.putExtra("deal_picture", data.getString("image_url"));
                            intent.putExtra("deal_terms_condition", data.getString("terms_condition"));
                            intent.putExtra("deal_expired_date", data.getString("expired_date"));
                            intent.putExtra("deal_expired_time", data.getString("exp_time"));
                            intent.putExtra("deal_reward", data.getString("reward"));
                            // Always "1" from this screen, since every row here is already in the
                            // wishlist.
                            intent.putExtra("is_wishlist", "1");
                            intent.putExtra("deal_expired_status",data.getString("deal_status"));
                            // point_get is read as an int and then sent on as a string, like the
                            // other extras.
                            intent.putExtra("point_get", String.valueOf(data.getInt("point_get")));
                            activity.startActivity(intent);
                        }
                        else {
                            Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Maaf_barang_sudah_kadaluarsa)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same navigation as the image tap, so a change to the extras has to be made in all
            // three listeners.
            deal_textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!data.getString("deal_status").toLowerCase().equalsIgnoreCase("expired")) {
                            Intent intent = new Intent(activity, DealDetailActivity.class);
                            intent.putExtra("deal_id", data.getString("deal_id"));
                            intent.putExtra("merchant_id", data.getString("merchant_id"));
                            intent.putExtra("merchant_name", data.getString("merchant_name"));
                            intent.putExtra("deal_title", data.getString("deal_name"));
                            intent.putExtra("deal_price", data.getString("price"));
                            intent.putExtra("deal_price_before", data.getString("price_before"));
                            intent.putExtra("deal_promo", data.getString("promo"));
                            intent.putExtra("deal_stock", data.getString("stock"));
                            intent.putExtra("deal_description", data.getString("description"));
                            intent.putExtra("deal_picture", data.getString("image_url"));
                            intent.putExtra("deal_terms_condition", data.getString("terms_condition"));
                            intent.putExtra("deal_expired_date", data.getString("expired_date"));
                            intent.putExtra("deal_expired_time", data.getString("exp_time"));
                            intent.putExtra("deal_reward", data.getString("reward"));
                            intent.putExtra("is_wishlist", "1");
                            intent.putExtra("deal_expired_status",data.getString("deal_status"));
                            intent.putExtra("point_get", String.valueOf(data.getInt("point_get")));
                            activity.startActivity(intent);
                        }
                        else {
                            Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Maaf_barang_sudah_kadaluarsa)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Third copy of the detail navigation, bound to the subtitle area.
            deal_subtitle_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!data.getString("deal_status").toLowerCase().equalsIgnoreCase("expired")) {
                            Intent intent = new Intent(activity, DealDetailActivity.class);
                            intent.putExtra("deal_id", data.getString("deal_id"));
                            intent.putExtra("merchant_id", data.getString("merchant_id"));
                            intent.putExtra("merchant_name", data.getString("merchant_name"));
                            intent.putExtra("deal_title", data.getString("deal_name"));
                            intent.putExtra("deal_price", data.getString("price"));
                            intent.putExtra("deal_price_before", data.getString("price_before"));
                            intent.putExtra("deal_promo", data.getString("promo"));
                            intent.putExtra("deal_stock", data.getString("stock"));
                            intent.putExtra("deal_description", data.getString("description"));
                            intent.putExtra("deal_picture", data.getString("image_url"));
                            intent.putExtra("deal_terms_condition", data.getString("terms_condition"));
                            intent.putExtra("deal_expired_date", data.getString("expired_date"));
                            intent.putExtra("deal_expired_time", data.getString("exp_time"));
                            intent.putExtra("deal_reward", data.getString("reward"));
                            intent.putExtra("is_wishlist", "1");
                            intent.putExtra("deal_expired_status",data.getString("deal_status"));
                            intent.putExtra("point_get", String.valueOf(data.getInt("point_get")));
                            activity.startActivity(intent);
                        }
                        else {
                            Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Maaf_barang_sudah_kadaluarsa)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Delete wishlist
            delete_wishlist_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The builder is kept in the adapter field, which the task's error dialog
                        // also reassigns.
                        builder = new AlertDialog.Builder(activity)
                                .setTitle(R.string.app_name)
                                .setMessage(Language.getLanguage(activity.getString(R.string.Hapus)) + " '" + data.getString("deal_name") + "' " + Language.getLanguage(activity.getString(R.string.Dari)) + " " + Language.getLanguage(activity.getString(R.string.Wishlist)) + " ?")
                                .setCancelable(false)
                                .setPositiveButton(Language.getLanguage(activity.getString(R.string.Hapus)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // deal_id is an adapter field that the background
                                            // task copies when it is created, so it must be set
                                            // before the task is created.
                                            deal_id = data.getString("deal_id");
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                        // This message appears as soon as the user confirms,
                                        // before the server has answered.
                                        Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Wishlist_Berhasil_Dihapus)) + " ..", Toast.LENGTH_SHORT).show();
                                        add_wishlist_task = new addWishlistAsyncTask();
                                        // The thread pool executor lets this request run alongside
                                        // other tasks instead of queuing behind them serially.
                                        add_wishlist_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .setNegativeButton(Language.getLanguage(activity.getString(R.string.batal)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        // The dialog is not shown while the activity is finishing, so a tap during
                        // shutdown does nothing.
                        if(!activity.isFinishing()) {
                            builder.show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The list size drives the row count; an empty list shows no rows.
        return list_deal_json_response.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id follows the slot and not the deal.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so RecyclerView reuses a
        // holder only for the same position.
        return position;
    }

    /**
     * Holder that reloads the session id and member id from Helper. userdata[0] is read without a length
     * check, so an empty user data array throws here.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each holder creation overwrites the adapter-wide session_id, userdata and member_id, so
         * a task sends whatever Helper returned when the last holder was created.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            // get session data
            helper = new Helper(activity);
            session_id = helper.getSessionId();
            userdata = helper.getUserData();
            member_id = userdata[0];
        }
    }

    /**
     * Runs one AddWishlist request off the UI thread and handles the reply in onPostExecute; a
     * given instance runs only once.
     */
    class addWishlistAsyncTask extends AsyncTask<String,Void,String> {

        // connection
        OkHttpClient client;
        CertificatePinner.Builder certificate_pinner_builder;
        CertificatePinner certificate_pinner;
        Response response;

        // variable
        String url_api_server;
        String action;
        String auth_id;
        String[] pinner;
        /**
         * The field initializer runs when the task is constructed on the UI thread, so a later
         * change to deal_id does not affect a task already created.
         */
        String product_id = deal_id;

        String response_string;
        int response_code;
        JSONObject response_json;
        String error_message;

        @Override
        protected String doInBackground(String... params) {
            url_api_server = "";
            auth_id = "";

            action = "AddWishlist";

            if (ConfigApp.secure_connection) {
                url_api_server = "https://";
            }
            else {
                url_api_server = "http://";
            }

            // Both branches yield an OkHttpClient with default settings; secure_connection only
            // changes the scheme set above.
            if (ConfigApp.secure_connection) {
                // default certificate and hostname verification
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                client = builder.build();
            }
            else {
                client = new OkHttpClient();
            }

            // check environment
            if(ConfigApp.production_environment) {
                url_api_server += ConfigApp.url_api_server_production;
                auth_id = ConfigApp.auth_id_production;
            }
            else {
                url_api_server += ConfigApp.url_api_server_development;
                auth_id = ConfigApp.auth_id_development;
            }

            url_api_server += action;

            // Form fields come from the adapter fields set in the ViewHolder constructor and from
            // the product_id copied at construction.
            RequestBody request_body = new FormBody.Builder()
                    .add("session_id", session_id)
                    .add("lang", helper.getLanguage())
                    .add("member_id", member_id)
                    .add("product_id", product_id)
                    .build();

            Request request = new Request.Builder()
                    .url(url_api_server)
                    .post(request_body)
                    .build();

            try {
                // Synchronous call, allowed here because doInBackground runs on a worker thread.
                response = client.newCall(request).execute();

                response_code = response.code();
                // Reads the whole body as a string, which also closes it.
                response_string = response.body().string();

                // The raw reply is logged only outside production.
                if (!ConfigApp.production_environment) {
                    Log.d(ConfigApp.application_tag, response_string);
                }
            }
            catch (IOException e) {
                // On a connection failure response_code stays 0 and response_string stays null, so
                // onPostExecute takes the error branch with code 0.
                e.printStackTrace();
            }

            // The returned text is not read by onPostExecute, which relies on the fields set
            // above.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only HTTP 200 is parsed; every other code, including 0 after a failed call, leads to
            // the retry dialog.
            if (response_code == 200) {
                try {
                    response_json = new JSONObject(response_string);

                    // err_code is compared as the string "0"; any other value counts as a failure
                    // reported by the server.
                    if (response_json.getString("err_code").equals("0")) {
                        // The status is read only after err_code shows success.
                        JSONObject json_data = response_json.getJSONObject("data");
                        wishlist_status = json_data.getInt("status");

                        // A status above zero gives the saved message; zero or below gives the
                        // removed message and reloads the screen.
                        if (wishlist_status > 0) {
                            Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Wishlist_Berhasil_Disimpan)), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Wishlist_Berhasil_Dihapus)), Toast.LENGTH_SHORT).show();

                            // refresh list
                            activity.finish();
                            // The first call suppresses the closing animation of the finished
                            // activity, and the second one suppresses the opening animation of the
                            // restarted one, so the reload looks like a refresh.
                            activity.overridePendingTransition(0, 0);
                            // Relaunches the activity with its own intent so the list is fetched
                            // and built again from scratch.
                            activity.startActivity(activity.getIntent());
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                    else {
                        // The server's own err_message is shown for every non-zero err_code.
                        Toast.makeText(activity, response_json.getString("err_message"), Toast.LENGTH_LONG).show();
                        // Invalid Session
                        if (response_json.getString("err_code").equalsIgnoreCase("2399")) {
                            // The login screen is started before finishAffinity closes this task's
                            // activities, and only then is the stored user data cleared.
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.finishAffinity();
                            helper.forceDeleteUserData();
                        }
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Each message ends with the status code; for example, a failed connection gives
                // the no-connection text followed by ". (" + the error_code label + " : 0)".
                error_message = "";
                if (response_code == 500) {
                    error_message = Language.getLanguage(activity.getString(R.string.terjadi_kesalahan_diserver_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(activity.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else if (response_code == 404) {
                    error_message = Language.getLanguage(activity.getString(R.string.halaman_tidak_ditemukan_silakan_mengulangi_kembali)) + ". (" + Language.getLanguage(activity.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }
                else {
                    // Every code other than 200, 404 and 500 uses the no-connection text, for
                    // example 0, 401 or 503.
                    error_message = Language.getLanguage(activity.getString(R.string.tidak_ada_koneksi_internet)) + ". (" + Language.getLanguage(activity.getString(R.string.error_code)) + " : " + String.valueOf(response_code) + ")";
                }

                builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(error_message)
                        .setCancelable(false)
                        .setPositiveButton(Language.getLanguage(activity.getString(R.string.coba_lagi)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry starts a new task, because an AsyncTask can run only once.
                                // It reuses this task's deal id and the current session fields.
                                add_wishlist_task = new addWishlistAsyncTask();
                                // Sets product_id explicitly after construction, because the new
                                // task's initializer copied the adapter's current deal_id, which
                                // another delete may have changed.
                                add_wishlist_task.product_id = product_id;
                                add_wishlist_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton(Language.getLanguage(activity.getString(R.string.batal)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling the error dialog closes the whole activity, not just
                                // the dialog.
                                activity.finish();
                            }
                        });
                // As in the delete dialog, nothing is shown if the activity is already finishing
                // when the reply arrives.
                if(!activity.isFinishing()) {
                    builder.show();
                }
            }
        }
    }
}
