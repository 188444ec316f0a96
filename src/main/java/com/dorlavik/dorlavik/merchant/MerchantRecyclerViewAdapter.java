/*
 * Shows a list of merchant branches, each a JSON object, as RecyclerView rows. onCreateViewHolder
 * inflates the row layout. onBindViewHolder looks up that row's views into shared adapter fields,
 * fills them from the branch's JSON, and attaches click listeners for dialing, emailing and
 * opening a merchant screen. The view fields are overwritten on every bind, so only the final
 * JSONObject captured by each listener ties a click to its row. The mode string given at
 * construction decides which screen the select icon opens.
 */
package com.dorlavik.dorlavik.merchant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;

    /**
     * Compared case-insensitively with "search" when the select icon is clicked, so it must not be
     * null. Any other value opens the detail screen.
     */
    String mode;
    Helper helper;

    /**
     * Scratch references that each bind reassigns to the views of the row being bound; they carry
     * nothing from one row to the next.
     */
    TextView merchant_textview;
    TextView address_textview;
    TextView province_textview;
    LinearLayout mail_linearlayout;
    LinearLayout phone_linearlayout;
    CircleImageView merchant_logo;
    ImageView select_imageview;
    TextView phone_merchant_textview;
    TextView email_merchant_textview;
    LayoutInflater layout_inflater;
    /**
     * Stored by reference, not copied, so getItemCount and onBindViewHolder read the caller's list
     * directly.
     */
    ArrayList<JSONObject> list_merchant_branch_json_response;


    public MerchantRecyclerViewAdapter(Activity activity, String mode, ArrayList<JSONObject> list_merchant_branch_json_response) {

        this.activity = activity;
        this.list_merchant_branch_json_response = list_merchant_branch_json_response;
        this.mode = mode;


        layout_inflater = LayoutInflater.from(this.activity);

        // Created here and again in every ViewHolder constructor, and each time it replaces this
        // same field.
        helper = new Helper(this.activity);



    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with attachToRoot false, so the parent's layout params apply but RecyclerView,
        // not the inflater, adds the row to the parent.
        View view = layout_inflater.inflate(R.layout.recyclerview_item_list_merchant,parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final, so the click listeners below read this row's object even after the shared view
        // fields move on to another row.
        final JSONObject data = list_merchant_branch_json_response.get(position);

        select_imageview = holder.itemView.findViewById(R.id.select_imageview);
        merchant_logo = holder.itemView.findViewById(R.id.merchant_logo);
        merchant_textview = holder.itemView.findViewById(R.id.merchant_textview);
        address_textview = holder.itemView.findViewById(R.id.address_textview);
        province_textview = holder.itemView.findViewById(R.id.province_textview);
        mail_linearlayout = holder.itemView.findViewById(R.id.mail_linearlayout);
        phone_linearlayout = holder.itemView.findViewById(R.id.phone_linearlayout);
        phone_merchant_textview = holder.itemView.findViewById(R.id.phone_merchant_textview);
        email_merchant_textview = holder.itemView.findViewById(R.id.email_merchant_textview);


        // Each getString throws JSONException when its key is missing, which ends this block. The
        // remaining text, the logo and all three listeners are then not set for this row.
        try {

            merchant_textview.setText(data.getString("merchant_branch_display_name"));
            address_textview.setText(data.getString("address"));
            // Example: city_name "Depok" and province_name "Jawa Barat" are shown as "Depok, Jawa
            // Barat".
            province_textview.setText(data.getString("city_name")+", "+ data.getString("province_name"));
            phone_merchant_textview.setText(data.getString("phone"));
            email_merchant_textview.setText(data.getString("email"));
            // isNull is true for a missing key or a JSON null, so getString is reached only when a
            // value exists. An empty string also skips the load and leaves the logo view
            // unchanged.
            if (!data.isNull("image_url") && !data.getString("image_url").equalsIgnoreCase(""))
            {
                Log.d("imageMerchant","image = "+data.getString("image_url"));
                Glide.with(activity).load(data.getString("image_url")).into(merchant_logo);

            }
            phone_linearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call. If no app handles it, ActivityNotFoundException is caught and
                        // printed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + data.getString("phone")));
                        activity.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            mail_linearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The mailto: selector limits the apps offered to ones that handle that
                        // scheme. The ACTION_SEND intent carries the recipient in EXTRA_EMAIL as a
                        // one-element array.
                        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);

                        selectorIntent.setData(Uri.parse("mailto:"));

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.getString("email")});
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        emailIntent.setSelector(selectorIntent);

                        // resolveActivity returns null when no installed app matches, and then a
                        // toast is shown instead of calling startActivity.
                        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(emailIntent);
                        } else {
                            Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Maaf_tidak_ada_aplikasi_untuk_mengirim_email)), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            select_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {


                        // In "search" mode only merchant_id is passed to MerchantActivity. Every
                        // other mode sends the full branch details to MerchantDetailActivity.
                        if (mode.equalsIgnoreCase("search")) {
                            Intent intent = new Intent(activity, MerchantActivity.class);
                            intent.putExtra("merchant_id", data.getString("merchant_id"));
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, MerchantDetailActivity.class);
                            intent.putExtra("merchant_id", data.getString("merchant_id"));
                            intent.putExtra("merchant_name", data.getString("merchant_branch_display_name"));
                            intent.putExtra("merchant_branch_name", data.getString("merchant_branch_name"));
                            intent.putExtra("merchant_branch_id", data.getString("merchant_branch_id"));
                            intent.putExtra("merchant_phone", data.getString("phone"));
                            intent.putExtra("merchant_email", data.getString("email"));
                            intent.putExtra("merchant_address", data.getString("address"));
                            intent.putExtra("merchant_province", data.getString("city_name")+", "+ data.getString("province_name"));

                            // Coordinates arrive as strings. When either one is empty, both extras
                            // fall back to 0.0; for example, lat "-6.2" with long "" sends 0.0 and
                            // 0.0.
                            if (!data.getString("lat").isEmpty() && !data.getString("long").isEmpty()) {
                                intent.putExtra("latitude", Double.valueOf(data.getString("lat")));
                                intent.putExtra("longitude", Double.valueOf(data.getString("long")));
                            } else {
                                intent.putExtra("latitude", Double.valueOf("0"));
                                intent.putExtra("longitude", Double.valueOf("0"));
                            }
                            // Unlike the logo check above, an empty image_url is still passed on;
                            // only a missing or null one is left out.
                            if (!data.isNull("image_url")) {
                                intent.putExtra("image_url", data.getString("image_url"));

                            }
                            activity.startActivity(intent);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });



        } catch (JSONException e) {
            e.printStackTrace();
        }




    }

    @Override
    public int getItemCount() {
        return list_merchant_branch_json_response.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView reuses a
        // holder only for a row at the same position.
        return position;
    }

    /**
     * Holds no views itself; onBindViewHolder looks them up from the bound holder into the adapter's fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each holder created replaces the adapter's shared helper with a new one.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            helper = new Helper(activity);

        }
    }
}
