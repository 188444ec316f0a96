/*
 * Presents a JSONArray of merchant objects as list rows. Each row shows the logo from "image_url"
 * and the text from "merchant_branch_display_name". The position is used directly as both the
 * array index and the row id.
 */
package com.dorlavik.dorlavik.merchant;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class MerchantListAdapter extends BaseAdapter {

    Context context;
    JSONArray jsonArray;

    public MerchantListAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // When the index cannot be read, the catch prints the trace and the method returns the
            // Integer 0 instead of an element.
            return jsonArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is never reused.
        View rowView = inflater.inflate(R.layout.listview_item_merchant, parent, false);

        ImageView merchant_imageview = rowView.findViewById(R.id.merchant_imageview);
        TextView menu_textview = rowView.findViewById(R.id.menu_textview);

        ImageView select_imageview = rowView.findViewById(R.id.select_imageview);
        menu_textview.setTextColor(context.getResources().getColor(R.color.black));

        //set data
        try {
            // Glide downloads the logo at 200x200 and first shows a thumbnail at half that
            // resolution.
            Glide.with(context)
                    .load(jsonArray.getJSONObject(position).getString("image_url"))
                    .override(200, 200)
                    .thumbnail(0.5f)
                    .into(merchant_imageview);

            menu_textview.setText(jsonArray.getJSONObject(position).getString("merchant_branch_display_name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        //custom_font
        try {
            // The font file is read from app storage for each row. If it is missing or fails to
            // load, the row falls back to the default typeface.
            Typeface menu_font = Typeface.createFromFile(new File(context.getFilesDir(), "customFont.ttf"));
            menu_textview.setTypeface(menu_font);
        } catch (Exception e) {
            menu_textview.setTypeface(null);
        }

        return rowView;

    }
}
