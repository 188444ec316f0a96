/*
 * Binds a RecyclerView of merchants with their point totals from five parallel string lists
 * indexed by position, where list_merchant_id sets the item count. onCreateViewHolder inflates a
 * merchant row into a ViewHolder that keeps only itemView. onBindViewHolder looks up its views and
 * fills the name, location text, image and formatted points. It also wires two taps that open
 * MerchantActivity or DetailPointActivity with the row's merchant_id. Every list must hold an
 * entry at each position below the size of list_merchant_id.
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

public class PointMerchantRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    LayoutInflater layout_inflater;

    /**
     * These views belong to the adapter, not the holder; each bind points them at the row being
     * bound.
     */
    TextView merchant_name_textview, merchant_total_location_textview, balance_textview;
    ImageView merchant_imageview, select_imageview;

    ArrayList<String> list_merchant_id, list_merchant_name, list_total_location, list_total_point, list_merchant_picture;

    public PointMerchantRecyclerViewAdapter(Activity activity,
                                            ArrayList<String> list_merchant_id,
                                            ArrayList<String> list_merchant_name,
                                            ArrayList<String> list_total_location,
                                            ArrayList<String> list_merchant_picture,
                                            ArrayList<String> list_total_point) {

        this.activity = activity;
        this.layout_inflater = LayoutInflater.from(activity);
        this.list_total_location = list_total_location;
        this.list_merchant_id = list_merchant_id;
        this.list_merchant_name = list_merchant_name;
        this.list_merchant_picture = list_merchant_picture;
        this.list_total_point = list_total_point;
    }

    /**
     * Holds nothing but itemView, so every bind finds the child views again by id.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);

        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layout_inflater.inflate(R.layout.listview_item_history_merchant, parent, false);
        return new PointMerchantRecyclerViewAdapter.ViewHolder(view);
    }

    /**
     * Binding first points the shared fields at the views of holder, then writes through them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        merchant_name_textview = (TextView) holder.itemView.findViewById(R.id.merchant_name_textview);
        merchant_total_location_textview = (TextView) holder.itemView.findViewById(R.id.merchant_total_location_textview);
        merchant_imageview = (ImageView) holder.itemView.findViewById(R.id.merchant_imageview);
        select_imageview = (ImageView) holder.itemView.findViewById(R.id.select_imageview);
        balance_textview = (TextView) holder.itemView.findViewById(R.id.balance_textview);

        merchant_name_textview.setText(list_merchant_name.get(position));
        // Wraps the location count between the texts of R.string.Tersedia_di and R.string.lokasi.
        // Each text is passed through Language.getLanguage, and the parts are joined by single
        // spaces.
        merchant_total_location_textview.setText(Language.getLanguage(activity.getString(R.string.Tersedia_di)) + " " + list_total_location.get(position) + " " + Language.getLanguage(activity.getString(R.string.lokasi)));

        // An empty picture URL loads the bundled no_image_merchant drawable. Otherwise Glide
        // fetches the URL into the image view.
        if (list_merchant_picture.get(position).equalsIgnoreCase("")){
            Glide.with(activity).load(R.drawable.no_image_merchant).into(merchant_imageview);
        }else {
            Glide.with(activity).load(list_merchant_picture.get(position)).into(merchant_imageview);
        }

        // An empty total shows "0 pts". Otherwise the value is parsed and formatted, so "1500"
        // becomes "1,500 pts" and "12.5" becomes "12.5 pts". Non-numeric text makes parseDouble
        // throw.
        if (list_total_point.get(position).equalsIgnoreCase("")){
            balance_textview.setText("0 pts");
        }else {
            DecimalFormat format = new DecimalFormat("#,###,###,###.##");
            balance_textview.setText(format.format(Double.parseDouble(list_total_point.get(position))) + " pts");
        }

        // Both listeners capture the bound position and read list_merchant_id at that position
        // only when tapped, so the list must still hold that entry then.
        merchant_name_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MerchantActivity.class);
                intent.putExtra("merchant_id", list_merchant_id.get(position));
                activity.startActivity(intent);
            }
        });

        // The select icon leads to DetailPointActivity instead of the merchant page, with the same
        // merchant_id extra.
        select_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, DetailPointActivity.class);
                intent.putExtra("merchant_id", list_merchant_id.get(position));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Only list_merchant_id sets the count, and the other lists are read at the same
        // positions.
        return list_merchant_id.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so RecyclerView keeps a separate pool per
        // position. A recycled holder is then reused only for an item at that same position.
        return position;
    }
}
