/*
 * Shows a list of redeemable gifts, each row built from one JSON object, and opens a detail screen
 * when a row is tapped. Callers append JSON objects with addGiftUpdate, and the list only grows.
 * onBindViewHolder points the adapter's own view fields at the bound row's views, then fills
 * them. A tap packs the row's JSON values into
 * Intent extras for GiftDetailActivity.
 */
package com.dorlavik.dorlavik.point;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    /**
     * Backing list for every row. It is only added to here, never cleared or trimmed.
     */
    ArrayList<JSONObject> list_deal_json_response;
    LayoutInflater layout_inflater;
    Helper helper;

    /**
     * Assigned by onBindViewHolder from the holder being bound.
     */
    ImageView deal_imageview;
    TextView deal_textview, price_textview, price_before_textview, merchant_textview, txtEmpty;
    LinearLayout gift_container_linearlayout;

    public GiftRecyclerViewAdapter(Activity activity) {
        this.activity = activity;
        list_deal_json_response = new ArrayList<JSONObject>();
        layout_inflater = LayoutInflater.from(activity);
        helper = new Helper(activity);
    }

    /**
     * Appends without checking for repeats, so an object passed twice shows as two rows.
     * notifyDataSetChanged rebinds every row, not just the new ones.
     */
    public void addGiftUpdate(ArrayList<JSONObject> update_list_deal_json_response_js) {
        list_deal_json_response.addAll(update_list_deal_json_response_js);
        notifyDataSetChanged();
    }

    /**
     * Returns the same list the adapter draws from, not a copy. Changing it does not notify the
     * RecyclerView.
     */
    public ArrayList<JSONObject> getList_deal_json_response() {
        return list_deal_json_response;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Every view type gets
        // the same layout.
        View view = layout_inflater.inflate(R.layout.recyclerview_item_list_deal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final JSONObject data = list_deal_json_response.get(position);
        View itemView = holder.itemView;
        deal_imageview = (ImageView) itemView.findViewById(R.id.deal_imageview);
        txtEmpty = itemView.findViewById(R.id.row_txtEmpty);
        deal_textview = (TextView) itemView.findViewById(R.id.deal_textview);
        price_textview = (TextView) itemView.findViewById(R.id.price_textview);
        price_before_textview = (TextView) itemView.findViewById(R.id.price_before_textview);
        merchant_textview = (TextView) itemView.findViewById(R.id.merchant_textview);
        gift_container_linearlayout = (LinearLayout) itemView.findViewById(R.id.deal_container_linearlayout);

        try {
            // The stock label is shown only when the key exists and its string value is "0". For
            // example, a stock of "5" or no "stock" key leaves the label as it is.
            if (data.has("stock")) {
                if (data.getString("stock").equalsIgnoreCase("0")) {
                    txtEmpty.setVisibility(View.VISIBLE);
                    txtEmpty.setText(Language.getLanguage(activity.getString(R.string.stock_habis)));
                }
            }
            Glide.with(activity)
                    .load(data.getString("image_gift"))
                    .placeholder(R.drawable.icon_upload_deal)
                    .into(deal_imageview);
            deal_textview.setText(data.getString("gift_name"));


            // Groups digits by thousands and keeps at most two decimals, with no trailing zeros.
            // In an English locale, "1500" becomes "1,500" and "1234.5" becomes "1,234.5".
            DecimalFormat idr = new DecimalFormat("#,###,###,###.##");

            // The points value comes as a string, so it is parsed to a double before formatting.
            price_textview.setText(idr.format(Double.parseDouble(data.getString("poin"))) + " pts");
            merchant_textview.setText(data.getString("name_display"));

            // The listener captures this row's final data object, so a tap sends the values that
            // were bound here.
            gift_container_linearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(activity, GiftDetailActivity.class);
                        intent.putExtra("deal_id", data.getString("gift_id"));
                        intent.putExtra("merchant_id", data.getString("vendor_id"));
                        intent.putExtra("merchant_name", data.getString("vendor_name"));
                        intent.putExtra("deal_title", data.getString("gift_name"));
                        intent.putExtra("deal_price", data.getString("poin"));
                        // The detail screen takes deal-style extras, so gifts pass fixed values
                        // for fields they don't have.
                        intent.putExtra("deal_price_before", "-");
                        intent.putExtra("deal_promo", "");
                        intent.putExtra("deal_stock", data.optString("stock"));
                        // optString gives an empty string when the key is missing. The getString
                        // calls around it throw instead.
                        intent.putExtra("deal_description", data.optString("description"));
                        intent.putExtra("deal_picture", data.getString("image_gift"));
                        intent.putExtra("deal_terms_condition", data.optString("spesification"));
                        intent.putExtra("deal_expired_date", data.getString("expired_gift_date"));
                        intent.putExtra("deal_expired_time", data.getString("exp_time"));
                        intent.putExtra("deal_expired_status", data.getString("status"));
                        intent.putExtra("deal_reward", "");
                        // tambah exp_used_date dan time
                        String redeemedDate = "";
                        String redeemedTime = "";

                        // Gives an empty string when the key is missing or holds JSON null, so the
                        // extra is never absent.
                        if (data.has("exp_used_date") && !data.isNull("exp_used_date")) {
                            redeemedDate = data.getString("exp_used_date");
                        }
                        if (data.has("exp_used_time") && !data.isNull("exp_used_time")) {
                            redeemedTime = data.getString("exp_used_time");
                        }
                        intent.putExtra("exp_used_date", redeemedDate);
                        intent.putExtra("exp_used_time", redeemedTime);

                        // akhir tambah exp_used_date dan time
                        activity.startActivity(intent);
                    } catch (JSONException error) {
                        // Any missing required key lands here, and the detail screen is not
                        // opened.
                        error.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            // A missing key stops binding where it fails. For example, with no "gift_name" the
            // price and merchant stay unset and no click listener is attached.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list_deal_json_response.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so it changes if rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are not reused across positions.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);

            // Replaces the adapter's Helper with a new instance each time a holder is created.
            helper = new Helper(activity);
        }
    }
}
