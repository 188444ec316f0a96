/*
 * Shows a given list of news JSON objects as RecyclerView rows with the title, and on tap opens
 * ViewerActivity with the item's content, title and action fields. Each ViewHolder finds its title
 * and container views once when it is created. onBindViewHolder then reads those views from the
 * holder it is given. The list is the caller's own, kept by reference.
 */
package com.dorlavik.dorlavik.news;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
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

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    ArrayList<JSONObject> list_news_json_response;
    LayoutInflater layout_inflater;
    Helper helper;

    TextView news_textview;

    LinearLayout news_container_linearlayout;

    public NewsAdapter(Activity activity, ArrayList<JSONObject> data) {
        this.activity = activity;
        // Not copied, so the caller's list is read directly. It must not be null, because
        // getItemCount calls size on it.
        this.list_news_json_response = data;
        layout_inflater = LayoutInflater.from(this.activity);
        helper = new Helper(this.activity);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layout_inflater.inflate(R.layout.recyclerview_item_list_news,parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final JSONObject data = list_news_json_response.get(position);
        // The cast holds because onCreateViewHolder only ever creates this class's ViewHolder.
        final TextView news_textview = ((ViewHolder) holder).news_textview;
        final LinearLayout news_container_linearlayout = ((ViewHolder) holder).news_container_linearlayout;

        try {
            // A missing title leaves the text as it was, but the listener below is still set.
            news_textview.setText(data.getString("title"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        news_container_linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each getString throws on a missing key before startActivity, so an incomplete
                // item opens nothing.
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
        // Every position is a separate view type, so a holder created for one position is never
        // rebound to another.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView news_textview;
        LinearLayout news_container_linearlayout;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once here, so binding needs no findViewById.
            news_textview = itemView.findViewById(R.id.news_textview);
            news_container_linearlayout = itemView.findViewById(R.id.news_container_linearlayout);

            // Also replaces the adapter's helper field with a new one for each holder.
            helper = new Helper(activity);

        }
    }
}
