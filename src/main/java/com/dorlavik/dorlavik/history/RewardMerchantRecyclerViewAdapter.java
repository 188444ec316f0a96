/*
 * Binds a RecyclerView of merchants with their reward totals from five parallel string lists
 * indexed by position, with list_merchant_id setting the item count. Each bind finds the row's
 * views and sets the name, translated location text and image. It formats the reward total as a
 * bare number. It then wires the name to MerchantActivity and the select icon to
 * DetailRewardActivity, each with the row's merchant_id.
 */
package com.dorlavik.dorlavik.history;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.merchant.MerchantActivity;

import id.co.ittron.multilanguage.Language;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RewardMerchantRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    LayoutInflater layout_inflater;

    /**
     * Shared adapter fields: onBindViewHolder points them at the bound row's views before use.
     */
    TextView merchant_name_textview, merchant_total_location_textview, balance_textview;
    ImageView merchant_imageview, select_imageview;

    ArrayList<String> list_merchant_id, list_merchant_name, list_total_location, list_total_reward, list_merchant_picture;

    public RewardMerchantRecyclerViewAdapter(Activity activity,
                                            ArrayList<String> list_merchant_id,
                                            ArrayList<String> list_merchant_name,
                                            ArrayList<String> list_total_location,
                                            ArrayList<String> list_merchant_picture,
                                            ArrayList<String> list_total_reward) {

        this.activity = activity;
        this.layout_inflater = LayoutInflater.from(activity);
        this.list_total_location = list_total_location;
        this.list_merchant_id = list_merchant_id;
        this.list_merchant_name = list_merchant_name;
        this.list_merchant_picture = list_merchant_picture;
        this.list_total_reward = list_total_reward;
    }

    /**
     * Holds only itemView, and the adapter finds each child view by id again on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);

        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layout_inflater.inflate(R.layout.listview_item_history_merchant, parent, false);
        return new RewardMerchantRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        merchant_name_textview = (TextView) holder.itemView.findViewById(R.id.merchant_name_textview);
        merchant_total_location_textview = (TextView) holder.itemView.findViewById(R.id.merchant_total_location_textview);
        merchant_imageview = (ImageView) holder.itemView.findViewById(R.id.merchant_imageview);
        select_imageview = (ImageView) holder.itemView.findViewById(R.id.select_imageview);
        balance_textview = (TextView) holder.itemView.findViewById(R.id.balance_textview);

        merchant_name_textview.setText(list_merchant_name.get(position));
        // The location text is the translated R.string.Tersedia_di, a space, the count, a space
        // and the translated R.string.lokasi.
        merchant_total_location_textview.setText(Language.getLanguage(activity.getString(R.string.Tersedia_di)) + " " + list_total_location.get(position) + " " + Language.getLanguage(activity.getString(R.string.lokasi)));

        // An empty picture URL falls back to the no_image_merchant drawable; any other value is
        // loaded by Glide as given.
        if (list_merchant_picture.get(position).equalsIgnoreCase("")){
            Glide.with(activity).load(R.drawable.no_image_merchant).into(merchant_imageview);
        }else {
            Glide.with(activity).load(list_merchant_picture.get(position)).into(merchant_imageview);
        }

        // Every reward entry must parse as a double, because there is no empty-string branch here
        // and "" makes parseDouble throw NumberFormatException. As an example, "1234.567" shows as
        // "1,234.57" with comma grouping. No unit suffix is added.
        DecimalFormat format = new DecimalFormat("#,###,###,###.##");
        balance_textview.setText(format.format(Double.parseDouble(list_total_reward.get(position))));

        // The listeners close over the bound position and read list_merchant_id only when tapped.
        merchant_name_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MerchantActivity.class);
                intent.putExtra("merchant_id", list_merchant_id.get(position));
                activity.startActivity(intent);
            }
        });

        // The select icon opens DetailRewardActivity rather than the merchant page, with the same
        // merchant_id extra.
        select_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, DetailRewardActivity.class);
                intent.putExtra("merchant_id", list_merchant_id.get(position));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // list_merchant_id gives the count, and the other four lists are indexed by the same
        // positions.
        return list_merchant_id.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position as the view type gives each item its own recycling pool, so a
        // holder is reused only for the item at its own position.
        return position;
    }
}
