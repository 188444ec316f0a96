/*
 * Lists deals as tappable rows, each built from the JSONObject at the bound position, and opens
 * DealDetailActivity with that deal's deal_id. onBindViewHolder looks the row's views up into
 * adapter fields and fills them in: a Glide image, the name and the price. It also shows a
 * struck-through earlier price when promo is above zero and an out-of-stock label when stock is
 * "0".
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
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

public class MerchantRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Helper helper;
    LayoutInflater layout_inflater;
    Activity activity;
    ArrayList<JSONObject> list_deal_json_response;
    /**
     * These view fields are reassigned on every bind and hold the views of the most recently bound
     * row.
     */
    TextView deal_textview, txtEmpty;
    ImageView deal_imageview;
    TextView price_textview;
    TextView price_before_textview;
    TextView merchant_textview;
    LinearLayout deal_container_linearlayout;

    public MerchantRecyclerViewAdapter(Activity activity, ArrayList<JSONObject> list_deal_json_response){
        this.activity = activity;
        this.list_deal_json_response = list_deal_json_response;
        this.layout_inflater = LayoutInflater.from(activity);
        this.helper = new Helper(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = this.layout_inflater.inflate(R.layout.recyclerview_item_list_deal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        deal_imageview = holder.itemView.findViewById(R.id.deal_imageview);
        txtEmpty = holder.itemView.findViewById(R.id.row_txtEmpty);
        deal_textview = holder.itemView.findViewById(R.id.deal_textview);
        price_textview = holder.itemView.findViewById(R.id.price_textview);
        price_before_textview = holder.itemView.findViewById(R.id.price_before_textview);
        merchant_textview = holder.itemView.findViewById(R.id.merchant_textview);
        deal_container_linearlayout = holder.itemView.findViewById(R.id.deal_container_linearlayout);
        final JSONObject data = this.list_deal_json_response.get(position);
        try {
            // This is a case-insensitive string comparison: "0" matches, but "0.0" and "00" do
            // not.
            if(data.getString("stock").equalsIgnoreCase("0")) {
                this.txtEmpty.setVisibility(View.VISIBLE);
                this.txtEmpty.setText(Language.getLanguage(activity.getString(R.string.stock_habis)));
            }
            Glide.with(this.activity).load(data.getString("image_url"))
                    .placeholder(R.drawable.icon_upload_deal)
                    .into(this.deal_imageview);
            this.deal_textview.setText(data.getString("deal_name"));
            // The format groups thousands and keeps at most two decimals: a price of "25000.00"
            // shows as 25,000 with comma grouping. A non-numeric price throws
            // NumberFormatException, which the JSONException catch does not handle.
            DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
            this.price_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(data.getString("price"))));
            // promo is parsed as a number, and any value above zero, such as "10", shows
            // price_before. A missing key throws JSONException.
            if(Double.parseDouble(data.getString("promo"))>0) {
                this.price_before_textview.setVisibility(View.VISIBLE);
                this.price_before_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(data.getString("price_before"))));
                // The strike-through flag is ORed in, so the view's existing paint flags are kept.
                this.price_before_textview.setPaintFlags(this.price_before_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // The view is hidden, so the deal_name set on it below is not displayed.
            this.merchant_textview.setVisibility(View.GONE);
            this.merchant_textview.setText(data.getString("deal_name"));
            deal_container_linearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = null;
                    // deal_id is read from the captured JSON object when the row is tapped. If the
                    // key is missing, the exception is printed and no activity starts.
                    try {
                        intent = new Intent(activity, DealDetailActivity.class);
                        intent.putExtra("deal_id", data.getString("deal_id"));
                        activity.startActivity(intent);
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
        return this.list_deal_json_response.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so holders are reused only for that same
        // position.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder  {

        public ViewHolder(View view) {
            super(view);

            // Each holder created replaces the adapter's Helper with a new one for the same
            // activity.
            helper = new Helper(activity);
        }

    }
}
