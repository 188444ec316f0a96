/*
 * Fills a ListView of notification history rows from five parallel string lists that share one
 * index per row. The ArrayAdapter is backed by list_title, so list_title sets the row count.
 * getView inflates a new row on every call and sets the title and message directly. It guards the
 * date and time lookups, so a short or null date or time list hides or blanks that field instead
 * of failing.
 */
package com.dorlavik.dorlavik.history;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;

import java.util.ArrayList;

public class NotificationListAdapter extends ArrayAdapter {

    Context context;

    TextView date_textview, time_textview, module_textview, detail_textview;

    ArrayList<String> list_title, list_message, list_typeNotif, list_history_date, list_history_time;


    public NotificationListAdapter(Context context,
                                   ArrayList<String> list_title,
                                   ArrayList<String> list_message,
                                   ArrayList<String> list_history_date,
                                   ArrayList<String> list_history_time,
                                   ArrayList<String> list_typeNotif) {
        super(context, R.layout.listview_notification_list, list_title);

        this.context = context;
        this.list_title = list_title;
        this.list_message = list_message;
        this.list_history_date = list_history_date;
        this.list_history_time = list_history_time;

        this.list_typeNotif = list_typeNotif;
    }

    @Nullable
    @Override
    public Object getItem(int position) {

        // Returns the list_typeNotif entry, not the title, when list_title has an element at
        // position. Positions at or past the size of list_title give null.
        if (list_title != null && list_title.size() > position) {
            return list_typeNotif.get(position);
        }else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.listview_notification_list, parent, false);

        date_textview = (TextView) view.findViewById(R.id.date_textview);
        detail_textview = (TextView) view.findViewById(R.id.detail_textview);
        module_textview = (TextView) view.findViewById(R.id.module_textview);
        time_textview = (TextView) view.findViewById(R.id.time_textview);

        // The title and message lookups have no guard, so list_title and list_message must each
        // hold an entry at position.
        detail_textview.setText(list_title.get(position));

        try{
            // An empty date hides the field, and a missing entry or null list lands in the catch
            // and hides it too. Each call inflates a fresh row, so GONE never carries over to
            // another position.
            if (list_history_date.get(position).equalsIgnoreCase("")){
                date_textview.setVisibility(View.GONE);
            }else{
                date_textview.setText(list_history_date.get(position));
            }
        }catch (Exception e){
            date_textview.setVisibility(View.GONE);
        }

        try{
            // A missing time entry or a null list leaves the time text empty rather than stale.
            time_textview.setText(list_history_time.get(position));
        }catch (Exception e){
            time_textview.setText("");
        }

        module_textview.setText(list_message.get(position));

        return view;
    }
}
