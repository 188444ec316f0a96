/*
 * Renders point-balance history rows in a ListView from seven parallel string lists indexed by
 * position. The ArrayAdapter is backed by list_balance_description, which sets the row count.
 * getView reads every other list at each of those positions with no guard, so each must be at
 * least as long. Each call inflates a new row and fills the description, date, time and module. It
 * then turns the in and out amounts into one signed, colored balance text.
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

public class PointAdapter extends ArrayAdapter {

    Context context;

    TextView date_textview, time_textview, detail_textview, module_textview, balance_textview;

    ArrayList<String> list_history_balance_in, list_history_balance_out, list_history_balance_total,
                        list_balance_description, list_history_date, list_history_time, list_history_module;


    public PointAdapter(Context context,
                          ArrayList<String> list_history_balance_in,
                          ArrayList<String> list_history_balance_out,
                          ArrayList<String> list_history_balance_total,
                          ArrayList<String> list_balance_description,
                          ArrayList<String> list_history_date,
                          ArrayList<String> list_history_time,
                          ArrayList<String> list_history_module) {
        super(context, R.layout.listview_item_history_balance, list_balance_description);

        this.context = context;
        this.list_balance_description = list_balance_description;
        this.list_history_balance_in = list_history_balance_in;
        this.list_history_balance_out = list_history_balance_out;
        this.list_history_balance_total = list_history_balance_total;
        this.list_history_date = list_history_date;
        this.list_history_time = list_history_time;
        this.list_history_module = list_history_module;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.listview_item_history_balance, parent, false);

        date_textview = (TextView) view.findViewById(R.id.date_textview);
        detail_textview = (TextView) view.findViewById(R.id.detail_textview);
        balance_textview = (TextView) view.findViewById(R.id.balance_textview);
        module_textview = (TextView) view.findViewById(R.id.module_textview);
        time_textview = (TextView) view.findViewById(R.id.time_textview);

        detail_textview.setText(list_balance_description.get(position));
        // An empty date hides the date view. Rows are inflated fresh, so the hidden state does not
        // reach other rows.
        if (list_history_date.get(position).equalsIgnoreCase("")) {
            date_textview.setVisibility(View.GONE);
        }else {
            date_textview.setText(list_history_date.get(position));
        }
        time_textview.setText(list_history_time.get(position));

        // Groups thousands and keeps at most two decimals. In a locale using comma grouping,
        // 1234.567 becomes "1,234.57" and 1500.0 becomes "1,500".
        DecimalFormat format = new DecimalFormat("#,###,###,###.##");

        // The sign comes from exact string matches on "0". In "0" with out "0" shows plain "0". In
        // "0" with out "2500" shows "-2,500" in the debit color. Any other in value, such as
        // "300", shows "+300" and out is ignored. Zero and credit share one color. A value like
        // "0.00" fails the match and prints "+0". A non-numeric amount makes parseDouble throw
        // NumberFormatException.
        if (list_history_balance_in.get(position).equalsIgnoreCase("0")){
            if (list_history_balance_out.get(position).equalsIgnoreCase("0")){
                balance_textview.setText("0");
                balance_textview.setTextColor(Color.parseColor("#27ae60"));
            }else {
                balance_textview.setText("-" + format.format(Double.parseDouble(list_history_balance_out.get(position))));
                balance_textview.setTextColor(Color.parseColor("#d32f2f"));
            }
        }else {
            balance_textview.setText("+" + format.format(Double.parseDouble(list_history_balance_in.get(position))));
            balance_textview.setTextColor(Color.parseColor("#27ae60"));
        }

        module_textview.setText(list_history_module.get(position));

        return view;
    }
}
