/*
 * Turns each JSON object in the activity's branch list into a row showing the branch name,
 * address, city and province, phone and email. When the object has a non-empty image_url, a
 * picture is also loaded with Glide. The list is the same object the activity filled, so
 * getItemCount reads its size directly. ViewHolder stores the views it finds in its own fields,
 * and onBindViewHolder writes to the bound holder's fields. Tapping the phone area opens the dialer with the
 * branch number, and tapping the mail area opens an email app addressed to the branch.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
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

public class RedeemPlaceRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    LayoutInflater layout_inflater;
    ArrayList<JSONObject> list_merchant_branch_json_response;
    Helper helper;
    TextView merchant_textview, address_textview, province_textview, phone_merchant_textview, email_merchant_textview;
    CircleImageView merchant_logo;
    ImageView select_imageview;
    LinearLayout mail_linearlayout, phone_linearlayout;

    /**
     * Keeps the caller's list reference without copying it. The activity is used to inflate rows
     * and to start the dialer and email intents.
     */
    public RedeemPlaceRecyclerViewAdapter(Activity activity, ArrayList<JSONObject> list_merchant_branch_json_response){
        this.activity = activity;
        this.list_merchant_branch_json_response = list_merchant_branch_json_response;
        layout_inflater = LayoutInflater.from(activity);
        helper = new Helper(activity);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView merchant_textview, address_textview, province_textview, phone_merchant_textview, email_merchant_textview;
        LinearLayout mail_linearlayout, phone_linearlayout;

        public ViewHolder(View view) {
            super(view);
            merchant_textview = (TextView)view.findViewById(R.id.merchant_textview);
            address_textview = (TextView)view.findViewById(R.id.address_textview);
            province_textview = (TextView)view.findViewById(R.id.province_textview);
            mail_linearlayout = (LinearLayout)view.findViewById(R.id.mail_linearlayout);
            phone_linearlayout = (LinearLayout)view.findViewById(R.id.phone_linearlayout);
            phone_merchant_textview = (TextView)view.findViewById(R.id.phone_merchant_textview);
            email_merchant_textview = (TextView)view.findViewById(R.id.email_merchant_textview);

            helper = new Helper(activity);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type){
        // attachToRoot is false because RecyclerView adds the row to its parent itself. Passing
        // parent still lets the row's layout params apply.
        View view = layout_inflater.inflate(R.layout.activity_redeem_place_recyclerview, parent, false);
        RecyclerView.ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // Each getString below throws JSONException if its key is missing. Binding then stops at
        // that point, skipping the later fields and both click listeners for this row.
        final JSONObject data = list_merchant_branch_json_response.get(position);
        final ViewHolder view_holder = (ViewHolder) holder;

        try {
            merchant_logo = (CircleImageView) view_holder.itemView.findViewById(R.id.merchant_logo);
            view_holder.merchant_textview.setText(data.getString("merchant_branch_display_name"));
            view_holder.address_textview.setText(data.getString("address"));
            view_holder.province_textview.setText(data.getString("city_name") + ", " + data.getString("province_name"));
            view_holder.phone_merchant_textview.setText(data.getString("phone"));
            view_holder.email_merchant_textview.setText(data.getString("email"));

            // image_url may be absent, JSON null or empty. isNull covers the first two cases and
            // the empty check covers the third, so Glide is only asked to load a non-empty value.
            if (!data.isNull("image_url")) {
                if (! data.getString("image_url").equalsIgnoreCase("")) {
                    Glide.with(activity)
                            .load(data.getString("image_url"))
                            .into(merchant_logo);
                }
            }

            view_holder.phone_linearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_DIAL only fills in the dialer, so the user still places the call
                        // and no call permission is needed.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + data.getString("phone")));

                        activity.startActivity(callIntent);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            view_holder.mail_linearlayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try {
                        // The SENDTO mailto selector limits the choice to email apps, while the
                        // SEND intent carries the recipient in EXTRA_EMAIL. EXTRA_EMAIL takes an
                        // array even for one address.
                        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                        selectorIntent.setData(Uri.parse("mailto:"));

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        String addresses[] = new String[1];
                        addresses[0] = data.getString("email");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        emailIntent.setSelector(selectorIntent);

                        // resolveActivity returns null when no app can handle the intent, and
                        // starting it then would throw, so a toast is shown instead.
                        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(emailIntent);
                        }
                        else {
                            Toast.makeText(activity, Language.getLanguage(activity.getString(R.string.Maaf_tidak_ada_aplikasi_untuk_mengirim_email)), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            });
        } catch (JSONException je) {
                je.printStackTrace();
        }
    }

    @Override
    public int getItemCount(){
        return list_merchant_branch_json_response.size();
    }

    /**
     * Item IDs are simply the row positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position gets its own view type, so RecyclerView pools each holder only for that
     * position and never reuses one row's holder for another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
