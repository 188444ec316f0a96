/*
 * Renders one history row per top-up entry from seven parallel string lists, where index i of
 * every list describes the same entry. The status list is the one handed to ArrayAdapter, so its
 * size sets the row count and every other list needs at least that many items. getView fills a
 * fresh row with the status, date, code, time and a formatted amount. It swaps the status text for
 * a localized label when the wait flag is "1", then colors status and amount by the raw status.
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

import id.co.ittron.multilanguage.Language;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TopupAdapter extends ArrayAdapter<String> {
    Context context;
    TextView date_textview, description_textview, status_confirm_textview,
            time_textview, nominal_textview;
    Helper helper;
    ArrayList<String> list_wait_online_payment;
    ArrayList<String> list_topup_status_confirm;
    ArrayList<String> list_topup_date;
    ArrayList<String> list_topup_code;
    ArrayList<String> list_history_time;
    ArrayList<String> list_topup_nominal;
    ArrayList<String> list_unique_code;

    public TopupAdapter(Context context, ArrayList<String> list_topup_status_confirm, ArrayList<String> list_topup_nominal, ArrayList<String> list_topup_date, ArrayList<String> list_history_time, ArrayList<String> list_topup_code, ArrayList<String> list_wait_online_payment, ArrayList<String> list_unique_code) {
        // The backing list is the status list, so getCount follows its size; the other six lists
        // are only read by position and are not checked for length.
        super(context, R.layout.listview_item_history_balance, list_topup_status_confirm);

        this.context = context;
        helper = new Helper(this.context);
        this.list_topup_status_confirm = list_topup_status_confirm;
        this.list_topup_nominal = list_topup_nominal;
        this.list_topup_date = list_topup_date;
        this.list_history_time = list_history_time;
        this.list_topup_code = list_topup_code;
        this.list_wait_online_payment = list_wait_online_payment;
        this.list_unique_code = list_unique_code;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and convertView is not reused, so nothing set for one
        // position carries over to another.
        @SuppressLint("ViewHolder") View view = layoutInflater.inflate(R.layout.listview_item_history_balance, parent, false);
        date_textview = (TextView) view.findViewById(R.id.date_textview);
        description_textview = (TextView) view.findViewById(R.id.detail_textview);
        nominal_textview = (TextView) view.findViewById(R.id.balance_textview);
        status_confirm_textview = (TextView) view.findViewById(R.id.module_textview);
        time_textview = (TextView) view.findViewById(R.id.time_textview);

        // Text and color are chosen separately: the color block below still tests the raw status.
        // A row with flag "1" and raw status "pending" shows the waiting label in the pending
        // color, and raw "FAILED" shows the localized failed label in the rejected/failed color.
        if (list_wait_online_payment.get(position).equalsIgnoreCase("1")) {
            if (list_topup_status_confirm.get(position).equalsIgnoreCase("FAILED")) {
                status_confirm_textview.setText(Language.getLanguage(context.getString(R.string.Failed)));
            } else {
                status_confirm_textview.setText(Language.getLanguage(context.getString(R.string.Menunggu_Pembayaran)));
            }
        } else {
            status_confirm_textview.setText(list_topup_status_confirm.get(position));
        }
        // Only an exactly empty string hides the date, and a null entry throws; because the row is
        // freshly inflated, no branch has to make it visible again.
        if (list_topup_date.get(position).equalsIgnoreCase("")) {
            date_textview.setVisibility(View.GONE);
        } else {
            date_textview.setText(list_topup_date.get(position));
        }
        description_textview.setText(list_topup_code.get(position));
        time_textview.setText(list_history_time.get(position));
        // The pattern groups digits by three and keeps at most two fraction digits without
        // trailing zeros, using the default locale's symbols: with comma grouping "1500000" prints
        // "1,500,000" and "12.5" stays "12.5".
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
        nominal_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(list_topup_nominal.get(position))));
        // The raw status is matched ignoring case. "rejected" or "failed" share one color,
        // "pending" gets a second, and every other value, including unknown ones, gets the third.
        // Status and amount are given the same color in each case.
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
