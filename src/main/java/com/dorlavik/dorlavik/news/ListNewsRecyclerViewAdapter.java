/*
 * Lists news items as RecyclerView rows that show each item's title and, when tapped, open
 * ViewerActivity with that item's content. The list starts empty and grows only through addData,
 * which appends and redraws everything. Each bind looks up views into shared adapter fields, while
 * the click listener keeps its own final reference to the row's JSON.
 */
package com.dorlavik.dorlavik.news;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.ViewerActivity;
import com.dorlavik.dorlavik.helper.Helper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListNewsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Appends after the existing items, then refreshes every row rather than just the new range. A
     * null list makes addAll throw NullPointerException.
     */
    public void addData(ArrayList<JSONObject> data) {
        this.list_news_json_response.addAll(data);
        this.notifyDataSetChanged();
    }

    Activity activity;
    ArrayList<JSONObject> list_news_json_response;
    LayoutInflater layout_inflater;
    Helper helper;

    TextView news_textview;

    LinearLayout news_container_linearlayout;

    public ListNewsRecyclerViewAdapter(Activity activity) {
        this.activity = activity;
        this.list_news_json_response = new ArrayList<>();
        layout_inflater = LayoutInflater.from(this.activity);
        helper = new Helper(this.activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layout_inflater.inflate(R.layout.recyclerview_item_list_news,parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Final, so the listener opens the item bound here whatever the shared fields point at
        // later.
        final JSONObject data = list_news_json_response.get(position);

        news_textview = holder.itemView.findViewById(R.id.news_textview);
        news_container_linearlayout = holder.itemView.findViewById(R.id.news_container_linearlayout);

        // A missing title only leaves the text unset; the click listener below is still attached.
        try {
            news_textview.setText(data.getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        news_container_linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If content, title, action_type or action_id is missing, getString throws before
                // startActivity, so the tap only prints the trace.
                try {
                    Intent intent = new Intent(activity, ViewerActivity.class);
                    intent.putExtra("content", data.getString("content"));
                    intent.putExtra("title", data.getString("title"));
                    intent.putExtra("mode", "news");
                    intent.putExtra("action_type", data.getString("action_type"));
                    intent.putExtra("action_id", data.getString("action_id"));
                    activity.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return list_news_json_response.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are reused only for the same position.
        return position;
    }

    /**
     * Holds no views itself; onBindViewHolder looks them up from the bound holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);

            // Replaces the adapter's helper field with a new one for every holder created.
            helper = new Helper(activity);

        }
    }
}
