/*
 * Renders one row per position from three parallel lists of names, phones and member ids, and
 * shows the member icon for rows whose id is not "0". Only the name list is passed to
 * ArrayAdapter, so it sets the row count, and the phone and id lists must be at least as long.
 */
package com.dorlavik.dorlavik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<String> {
    Context context;
    ArrayList<String> list_contact_name;
    ArrayList<String> list_contact_phone;
    ArrayList<String> list_contact_member_id;

    /* UI elements */
    TextView name_textview;
    TextView phone_textview;
    ImageView ovo_member_imageview;

    public ContactListAdapter(Context context,
                              ArrayList<String> list_contact_name,
                              ArrayList<String> list_contact_phone,
                              ArrayList<String> list_contact_member_id) {
        super(context, R.layout.listview_item_contact, list_contact_name);
        this.context = context;
        this.list_contact_name = list_contact_name;
        this.list_contact_phone = list_contact_phone;
        this.list_contact_member_id = list_contact_member_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       // A new row view is inflated on every call and convertView is not reused, so each row
       // starts from the layout file's defaults.
       LayoutInflater layout_inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       View item_view = layout_inflater.inflate(R.layout.listview_item_contact, parent, false);
        name_textview = (TextView)item_view.findViewById(R.id.name_textview);
        phone_textview = (TextView)item_view.findViewById(R.id.phone_textview);
        ovo_member_imageview = (ImageView)item_view.findViewById(R.id.ovo_member_imageview);
        name_textview.setText(list_contact_name.get(position));
        phone_textview.setText(list_contact_phone.get(position));
        // Only the visible state is set here; a row with id "0" keeps whatever visibility the
        // layout gives the icon.
        if (!list_contact_member_id.get(position).equalsIgnoreCase("0")) {
            ovo_member_imageview.setVisibility(View.VISIBLE);
        }
        return item_view;
    }
}
