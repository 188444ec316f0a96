/*
 * Binds each JSON deal record in a list it shares with the activity to one row: image, name,
 * price, a struck-through earlier price when there is a promotion, and an out-of-stock label.
 * Tapping a row opens the detail screen with that record's deal_id. The adapter keeps the caller's
 * list reference and never changes it, so the activity appends rows and then notifies the adapter.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListDealRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Helper helper;
    Activity activity;
    /**
     * This is the caller's list reference. Its size is the item count, and rows appended by the
     * activity show up after a notify call.
     */
    ArrayList<JSONObject> list_deal_json_response;
    LayoutInflater layout_inflater;

    /**
     * These fields are looked up again from each bound row and overwritten on every bind, so they
     * only refer to the row most recently bound.
     */
    TextView deal_textview, merchant_textview, price_textview, price_before_textview, txtEmpty;
    ImageView deal_imageview;
    LinearLayout deal_container_linearlayout;

    public ListDealRecyclerViewAdapter(Activity activity, ArrayList<JSONObject> list_deal_json_response) {

        this.activity = activity;
        this.list_deal_json_response = list_deal_json_response;
        this.layout_inflater = LayoutInflater.from(activity);
        helper = new Helper(activity);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = layout_inflater.inflate(R.layout.recyclerview_item_list_deal, parent, false);

        return new ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final JSONObject data = list_deal_json_response.get(position);

        View itemView = holder.itemView;
        deal_imageview = (ImageView) itemView.findViewById(R.id.deal_imageview);
        txtEmpty = (TextView) itemView.findViewById(R.id.row_txtEmpty);
        deal_textview = (TextView) itemView.findViewById(R.id.deal_textview);
        price_textview = (TextView) itemView.findViewById(R.id.price_textview);
        price_before_textview = (TextView) itemView.findViewById(R.id.price_before_textview);
        merchant_textview = (TextView) itemView.findViewById(R.id.merchant_textview);
        deal_container_linearlayout = (LinearLayout) itemView.findViewById(R.id.deal_container_linearlayout);

        try {
            //Check If Out Of Stock
            if(data.getString("stock").equalsIgnoreCase("0")){
                txtEmpty.setVisibility(View.VISIBLE);
            }

            Glide.with(activity)
                    .load(data.getString("image_url"))
                    .placeholder(R.drawable.icon_upload_deal)
                    .into(deal_imageview);
            deal_textview.setText(data.getString("deal_name"));

            // For example, a price of "12500" is shown as "12,500", and "12500.5" as "12,500.5",
            // each prefixed by the helper's currency string and a space.
            DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");

            price_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(data.getString("price"))));

            // A promo value above 0 shows price_before with a strike-through line, formatted the
            // same way as price.
            if(Double.parseDouble(data.getString("promo")) > 0){
                price_before_textview.setVisibility(View.VISIBLE);
                price_before_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(data.getString("price_before"))));
                price_before_textview.setPaintFlags(price_before_textview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            }

            merchant_textview.setVisibility(View.GONE);

            // The click handler captures this row's JSON object, so it always sends the deal_id of
            // the record bound here.
            deal_container_linearlayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    try {

                        Intent goDealDetailPage = new Intent(activity, DealDetailActivity.class);
                        goDealDetailPage.putExtra("deal_id", data.getString("deal_id"));

                        activity.startActivity(goDealDetailPage);

                    }catch (JSONException ex){

                        ex.printStackTrace();

                    }

                }

            });

        }catch (JSONException ex){

            ex.printStackTrace();

        }

    }

    @Override
    public int getItemCount() {

        return list_deal_json_response.size();

    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every position its own view type, so a row's holder is
        // created for that position alone.
        return position;
    }

    /**
     * Holds no views itself; onBindViewHolder looks them up from the bound holder into the adapter's fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {

            super(itemView);

            helper = new Helper(activity);

        }

    }
}
