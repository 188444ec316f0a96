/*
 * Renders balance history rows for a ListView from seven parallel string lists, one entry per row.
 * The description list backs the ArrayAdapter, so its size sets the row count, and every other
 * list needs at least as many entries. getView fills each row from the entries at its position and
 * colours the amount by direction.
 */
package com.dorlavik.dorlavik.history;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LoyaltyAdapter extends ArrayAdapter<String> {
    // DECLARATION
    Context context;
    Helper helper;
    ArrayList<String> list_history_balance_total, list_history_balance_in, list_history_balance_out, list_balance_description, list_history_date, list_history_time, list_history_module;
    /**
     * Row views kept in fields; getView reassigns them on each call, so they always point at the
     * row being built.
     */
    TextView balance_textview, date_textview, detail_textview, time_textview, module_textview;

    public LoyaltyAdapter(Context context, ArrayList<String> list_history_balance_in, ArrayList<String> list_history_balance_out, ArrayList<String> list_history_balance_total, ArrayList<String> list_balance_description, ArrayList<String> list_history_date, ArrayList<String> list_history_time, ArrayList<String> list_history_module) {
        // The description list is passed to super, so getCount and getItem follow it.
        super(context, R.layout.listview_item_history_balance, list_balance_description);
        this.context = context;
        helper = new Helper(this.context);
        this.list_balance_description = list_balance_description;
        this.list_history_balance_in = list_history_balance_in;
        this.list_history_balance_out = list_history_balance_out;
        this.list_history_balance_total = list_history_balance_total;
        this.list_history_date = list_history_date;
        this.list_history_time = list_history_time;
        this.list_history_module = list_history_module;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.listview_item_history_balance, parent, false);
        date_textview = (TextView) rowView.findViewById(R.id.date_textview);
        detail_textview = (TextView)rowView.findViewById(R.id.detail_textview);
        balance_textview = (TextView) rowView.findViewById(R.id.balance_textview);
        module_textview = (TextView) rowView.findViewById(R.id.module_textview);
        time_textview = (TextView) rowView.findViewById(R.id.time_textview);
        detail_textview.setText(list_balance_description.get(position));
        // An empty date string hides the date view instead of showing blank text.
        if(list_history_date.get(position).equalsIgnoreCase("")){
            date_textview.setVisibility(View.GONE);
        }else{
            date_textview.setText(list_history_date.get(position));
        }
        time_textview.setText(list_history_time.get(position));
        // Groups digits in threes and keeps at most two fraction digits; for example, "1234.567"
        // shows as "1,234.57".
        DecimalFormat df = new DecimalFormat("#,###,###,###.##");
        // Amounts are compared as exact strings with "0". If in and out are both "0", the row
        // shows plain 0 in the incoming colour. If in is "0" and out is "250", it shows "- 250" in
        // the other colour. Any other in value shows "+ " and that amount, ignoring out, so in
        // "0.00" shows "+ 0". A non-numeric amount makes parseDouble throw.
        if(list_history_balance_in.get(position).equalsIgnoreCase("0")){
            if(list_history_balance_out.get(position).equalsIgnoreCase("0")){
                balance_textview.setText("0");
                balance_textview.setTextColor(Color.parseColor("#27ae60"));
            }else {
                balance_textview.setText("- " + df.format(Double.parseDouble(list_history_balance_out.get(position))));
                balance_textview.setTextColor(Color.parseColor("#d32f2f"));
            }
        }else{
            balance_textview.setText("+ "+df.format(Double.parseDouble(list_history_balance_in.get(position))));
            balance_textview.setTextColor(Color.parseColor("#27ae60"));
        }
        module_textview.setText(list_history_module.get(position));
        return rowView;
    }

}
