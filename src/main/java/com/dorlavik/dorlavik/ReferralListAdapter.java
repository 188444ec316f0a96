/*
 * Draws one row per referral from parallel name and phone lists, where the name list is the
 * ArrayAdapter's backing data and so sets the row count.
 */
package com.dorlavik.dorlavik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ReferralListAdapter extends ArrayAdapter {

    TextView referral_name_textview,referral_phone_textview;
    ArrayList <String> list_member_id, list_name,list_phone;

    Context context;

    public ReferralListAdapter(Context context, ArrayList <String> list_member_id, ArrayList <String> list_name, ArrayList <String> list_phone){
        // The row count comes from list_name; getView inflates its own layout, so this resource
        // does not shape the rows it draws.
        super(context, R.layout.listview_notification_list, list_name);
        this.context=context;

        this.list_member_id=list_member_id;
        this.list_name=list_name;
        this.list_phone=list_phone;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the row comes back unattached, as ListView requires when it
        // adds the row itself.
        View rowView = inflater.inflate(R.layout.activity_referral_list_recyclerview, parent, false);

        referral_name_textview=(TextView)rowView.findViewById(R.id.referral_name_textview);
        referral_phone_textview=(TextView)rowView.findViewById(R.id.referral_phone_textview);



        referral_name_textview.setText(list_name.get(position));
        // list_phone must be at least as long as list_name, or this get throws for the last rows.
        referral_phone_textview.setText(list_phone.get(position));


        return rowView;
    }

}
