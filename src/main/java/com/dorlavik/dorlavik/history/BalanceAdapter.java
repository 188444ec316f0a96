/*
 * Feeds a ListView with balance-history rows built from seven parallel string lists, one row per
 * entry of the description list, which the constructor hands to ArrayAdapter as its backing data.
 * For each position, getView inflates a row layout and fills the date, time, description and
 * module text from the lists at that same index. It then shows the amount as an incoming value, an
 * outgoing value or zero, prefixed with the string from helper.getCurrency(). All lists are read
 * by the same index, so each must hold at least as many entries as the description list.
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

public class BalanceAdapter extends ArrayAdapter<String> {
    Context context;
    ArrayList<String> list_balance_description,list_history_balance_in,
            list_history_balance_out,list_history_balance_total,
            list_history_date,list_history_time,
            list_history_module;
    /**
     * These TextView fields are reassigned on every getView call and only point at the views of
     * the row being built at that moment.
     */
    TextView balance_textview,
            detail_textview,
            date_textview,
            module_textview,
            time_textview;
    Helper helper;

    public BalanceAdapter(
            Context context,
            ArrayList<String> list_history_balance_in,
            ArrayList<String> list_history_balance_out,
            ArrayList<String> list_history_balance_total,
            ArrayList<String> list_balance_description,
            ArrayList<String> list_history_date,
            ArrayList<String> list_history_time,
            ArrayList<String> list_history_module)
    {
        // Passing list_balance_description here makes its size the row count; the other lists are
        // only kept in fields and indexed by the same position.
        super(context, R.layout.listview_item_history_balance, list_balance_description);
        this.context = context;
        helper=new Helper(context);
        this.list_balance_description=list_balance_description;
        this.list_history_balance_in=list_history_balance_in;
        this.list_history_balance_out=list_history_balance_out;
        this.list_history_balance_total=list_history_balance_total;
        this.list_history_date=list_history_date;
        this.list_history_time=list_history_time;
        this.list_history_module=list_history_module;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so a setting such as
        // a hidden date never carries over from an earlier row.
        View item = inflater.inflate(R.layout.listview_item_history_balance, parent, false);
        date_textview=item.findViewById(R.id.date_textview);
        detail_textview=item.findViewById(R.id.detail_textview);
        balance_textview=item.findViewById(R.id.balance_textview);
        module_textview=item.findViewById(R.id.module_textview);
        time_textview=item.findViewById(R.id.time_textview);


        detail_textview.setText(list_balance_description.get(position));
        // An empty date string hides the date view entirely instead of showing blank text.
        if (list_history_date.get(position).equalsIgnoreCase("")){
            date_textview.setVisibility(View.GONE);
        }else {
            date_textview.setText(list_history_date.get(position));
        }
        time_textview.setText(list_history_time.get(position));
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
        // Amounts are compared as text, so only the exact string "0" counts as zero; a value like
        // "0.00" reaches parseDouble and prints as "+ " plus currency plus " 0". An incoming
        // amount other than "0" is shown even when the outgoing one is non-zero.
        if (list_history_balance_in.get(position).equalsIgnoreCase("0")){
            if (list_history_balance_out.get(position).equalsIgnoreCase("0")){
                balance_textview.setText(helper.getCurrency()+" 0");
                balance_textview.setTextColor(Color.parseColor("#27ae60"));
            }else {
                // Non-numeric text here makes Double.parseDouble throw NumberFormatException. With
                // the pattern above, an outgoing "1234567.891" shows as "- ", the currency, then "
                // 1,234,567.89".
                balance_textview.setText("- "+helper.getCurrency()+" "+formatter.format(Double.parseDouble(list_history_balance_out.get(position))));
                balance_textview.setTextColor(Color.parseColor("#d32f2f"));
            }

        }else {
            balance_textview.setText("+ "+helper.getCurrency()+" "+formatter.format(Double.parseDouble(list_history_balance_in.get(position)))
            );

            balance_textview.setTextColor(Color.parseColor("#27ae60"));
        }
        module_textview.setText(list_history_module.get(position));
        return item;
    }
}
