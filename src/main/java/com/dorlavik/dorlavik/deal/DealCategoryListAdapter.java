/*
 * Builds the grid cells for deal categories from two parallel lists of names and image URLs. Cell
 * count follows the name list passed to the superclass, so the image list must be at least as
 * long. getView inflates a new cell on every call. A cell with an image shows white text at the
 * bottom over the picture loaded by Glide. A cell without an image shows black text on white,
 * centered vertically.
 */
package com.dorlavik.dorlavik.deal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.R;

import java.util.ArrayList;

public class DealCategoryListAdapter extends ArrayAdapter<String> {
    Context context;
    ArrayList<String> list_category_name, list_category_image;
    TextView category_textview;
    ImageView category_image;

    public DealCategoryListAdapter(Context context, ArrayList<String> list_category_name,
                           ArrayList<String> list_category_image) {
        super(context, R.layout.listview_item_category_deal, list_category_name);
        this.context = context;
        this.list_category_name = list_category_name;
        this.list_category_image = list_category_image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, and the two view fields only hold the most recently built
        // cell, so nothing may rely on them outside this call.
        View view = inflater.inflate(R.layout.listview_item_category_deal, parent, false);
        category_textview = (TextView) view.findViewById(R.id.category_textview);
        category_image = (ImageView) view.findViewById(R.id.category_image);

        // attach dynamic layout
        RelativeLayout.LayoutParams textview_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty image URL selects the text-only layout; a non-empty one is handed to Glide as
        // is.
        if(!list_category_image.get(position).equalsIgnoreCase("")) {
            // Textview
            textview_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            category_textview.setTextColor(0xffffffff);

            // Image
            Glide.with(context).load(list_category_image.get(position)).into(category_image);

            category_textview.setText(list_category_name.get(position));
        } else {
            // Textview
            textview_params.addRule(RelativeLayout.CENTER_VERTICAL);
            category_textview.setTextColor(0xff000000);
            category_textview.setBackgroundColor(0xffffffff);

            category_textview.setText(list_category_name.get(position));
        }

        category_textview.setLayoutParams(textview_params);
        return view;
    }
}
