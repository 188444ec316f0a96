/*
 * Renders one history row per withdrawal entry from five parallel string lists indexed by
 * position, with the status list as ArrayAdapter's backing list so its size sets the row count.
 * getView inflates a new row each time, fills date, code, time and a currency-prefixed amount, and
 * colors status and amount from the raw status. There is no wait flag here, so the status text is
 * always the raw value.
 */
package com.dorlavik.dorlavik.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WithdrawAdapter extends ArrayAdapter<String> {
    Context context;
    TextView date_textview, description_textview, status_confirm_textview, time_textview, nominal_textview;
    Helper helper;
    ArrayList<String> list_topup_status_confirm;
    ArrayList<String> list_topup_nominal;
    ArrayList<String> list_topup_date;
    ArrayList<String> list_topup_code;
    /**
     * Every list must be at least as long as list_topup_status_confirm, or getView throws
     * IndexOutOfBoundsException for the later positions.
     */
    ArrayList<String> list_history_time;


    public WithdrawAdapter(Context context, ArrayList<String> list_topup_status_confirm, ArrayList<String> list_topup_nominal, ArrayList<String> list_topup_date, ArrayList<String> list_history_time, ArrayList<String> list_topup_code) {
        super(context, R.layout.listview_item_history_balance, list_topup_status_confirm);

        this.context = context;
        helper = new Helper(this.context);
        this.list_topup_status_confirm = list_topup_status_confirm;
        this.list_topup_nominal = list_topup_nominal;
        this.list_topup_date = list_topup_date;
        this.list_history_time = list_history_time;
        this.list_topup_code = list_topup_code;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") View view = layoutInflater.inflate(R.layout.listview_item_history_balance, parent, false);
        date_textview = (TextView) view.findViewById(R.id.date_textview);
        description_textview = (TextView) view.findViewById(R.id.detail_textview);
        nominal_textview = (TextView) view.findViewById(R.id.balance_textview);
        status_confirm_textview = (TextView) view.findViewById(R.id.module_textview);
        time_textview = (TextView) view.findViewById(R.id.time_textview);
        status_confirm_textview.setText(list_topup_status_confirm.get(position));

        // An empty date hides the view; a fresh row is inflated on each call, so no other path has
        // to make it visible again.
        if (list_topup_date.get(position).equalsIgnoreCase("")) {
            date_textview.setVisibility(View.GONE);
        } else {
            date_textview.setText(list_topup_date.get(position));
        }
        description_textview.setText(list_topup_code.get(position));
        time_textview.setText(list_history_time.get(position));
        // With comma grouping "2500000.50" prints "2,500,000.5", since trailing fraction zeros are
        // dropped; a blank or non-numeric amount makes parseDouble throw NumberFormatException.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
        nominal_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(list_topup_nominal.get(position))));

        // Three color groups by case-insensitive status: rejected or failed, pending, and
        // everything else; the amount always takes the same color as the status.
        if (list_topup_status_confirm.get(position).equalsIgnoreCase("rejected") || list_topup_status_confirm.get(position).equalsIgnoreCase("failed")) {
            status_confirm_textview.setTextColor(Color.parseColor("#ff0021"));
            nominal_textview.setTextColor(Color.parseColor("#ff0021"));
        } else if (list_topup_status_confirm.get(position).equalsIgnoreCase("pending")) {
            nominal_textview.setTextColor(Color.parseColor("#ffce00"));
            status_confirm_textview.setTextColor(Color.parseColor("#ffce00"));
        } else {
            nominal_textview.setTextColor(Color.parseColor("#27ae60"));
            status_confirm_textview.setTextColor(Color.parseColor("#27ae60"));
        }

        return view;
    }
}
