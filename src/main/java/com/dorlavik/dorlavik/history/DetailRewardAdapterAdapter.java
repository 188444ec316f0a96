/*
 * Builds reward-detail list rows from seven parallel string lists, using the same row layout as
 * the balance history, with one row per entry of the description list given to ArrayAdapter.
 * getView inflates a fresh row and copies the description, date, time and module text from each
 * list at the row's position. It then writes a signed amount with no currency prefix. Every list
 * is indexed by that position, so each needs at least as many entries as the description list.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailRewardAdapterAdapter extends ArrayAdapter<String>
{
    Context context;
    ArrayList<String> list_balance_description,list_history_balance_in,
            list_history_balance_out,list_history_balance_total,
            list_history_date,list_history_time,
            list_history_module;
    /**
     * Row views are stored in fields that each getView call overwrites with the views of the row
     * it is building.
     */
    TextView balance_textview,
            detail_textview,
            date_textview,
            module_textview,
            time_textview;

    public DetailRewardAdapterAdapter(
            Context context,
            ArrayList<String> list_history_balance_in,
            ArrayList<String> list_history_balance_out,
            ArrayList<String> list_history_balance_total,
            ArrayList<String> list_balance_description,
            ArrayList<String> list_history_date,
            ArrayList<String> list_history_time,
            ArrayList<String> list_history_module)
    {
        // The description list alone decides how many rows the adapter reports.
        super(context, R.layout.listview_item_history_balance, list_balance_description);
        this.context = context;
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
        // Inflating anew on each call, without reusing convertView, keeps the GONE date visibility
        // from leaking into other rows.
        View item = inflater.inflate(R.layout.listview_item_history_balance, parent, false);
        date_textview=item.findViewById(R.id.date_textview);
        detail_textview=item.findViewById(R.id.detail_textview);
        balance_textview=item.findViewById(R.id.balance_textview);
        module_textview=item.findViewById(R.id.module_textview);
        time_textview=item.findViewById(R.id.time_textview);


        detail_textview.setText(list_balance_description.get(position));
        // Only an exactly empty date string hides the date; any other text, including blank
        // spaces, is shown.
        if (list_history_date.get(position).equalsIgnoreCase("")){
            date_textview.setVisibility(View.GONE);
        }else {
            date_textview.setText(list_history_date.get(position));
        }
        time_textview.setText(list_history_time.get(position));
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
        // Zero is detected by an exact text match with "0". An incoming amount that is anything
        // else is shown even if the outgoing one is non-zero.
        if (list_history_balance_in.get(position).equalsIgnoreCase("0")){
            String balance;
            if (list_history_balance_out.get(position).equalsIgnoreCase("0")){
                balance="0";
                balance_textview.setText(balance);
                balance_textview.setTextColor(Color.parseColor("#27ae60"));
            }else {
                // Sign and number are joined with no space or currency, so an outgoing "2500"
                // shows as "-2,500". parseDouble throws NumberFormatException for non-numeric
                // text.
                balance="-"+formatter.format(Double.parseDouble(list_history_balance_out.get(position)));
                balance_textview.setText(balance);
                balance_textview.setTextColor(Color.parseColor("#d32f2f"));
            }

        }else {
            // Fractions keep at most two digits, so an incoming "12.345" becomes "+12.34"; a whole
            // value such as "40" prints as "+40" with no decimal point.
            String balance="+"+formatter.format(Double.parseDouble(list_history_balance_in.get(position)));
            balance_textview.setText(balance);
            balance_textview.setTextColor(Color.parseColor("#27ae60"));
        }
        module_textview.setText(list_history_module.get(position));
        return item;
    }
}
