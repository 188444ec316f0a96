/*
 * Binds deal image URLs to grid cells: each cell inflates the deal item layout and Glide loads the
 * URL at its position into the image view. The list passed in is the fragment's picture list, so
 * appended entries appear after notifyDataSetChanged.
 */
package com.dorlavik.dorlavik.merchant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.R;

import java.util.ArrayList;

public class MerchantDealListAdapter extends ArrayAdapter<String> {
    Context context;
    ImageView deal_imageview;
    ArrayList<String> list_image_url;

    public MerchantDealListAdapter(Context context, ArrayList<String> list_image_url) {
        super(context, R.layout.listview_item_merchant_deal, list_image_url);
        this.context = context;
        this.list_image_url = list_image_url;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layout_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View list_view = layout_inflater.inflate(R.layout.listview_item_merchant_deal,parent,false);

        deal_imageview = (ImageView) list_view.findViewById(R.id.deal_imageview);

        Glide.with(context).load(list_image_url.get(position)).into(deal_imageview);

        return list_view;
    }
}
