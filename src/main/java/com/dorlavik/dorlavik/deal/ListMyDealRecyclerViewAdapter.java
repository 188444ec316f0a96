/*
 * Shows the user's deals as rows and opens TransactionDetailActivity for a tapped row. Each row is
 * filled from the JSONObject at the same index in list_deal_json_response: a Glide-loaded image,
 * the deal name, the quantity and a formatted total. list_code_transaction is read at the same
 * index, so the two lists act as parallel arrays, but the item count comes only from the JSON
 * list.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.TransactionDetailActivity;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListMyDealRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Helper helper;
    LayoutInflater layout_inflater;
    Activity activity;
    /**
     * These view fields are reassigned on every bind, so they always point to the views of the
     * most recently bound row.
     */
    TextView deal_textview;
    ImageView deal_imageview;
    TextView price_textview;
    TextView txtQty;
    LinearLayout deal_container_linearlayout;

    /**
     * The code at index i goes with the row built from JSON i. This list must be at least as long
     * as the JSON list, or a tap throws IndexOutOfBoundsException.
     */
    ArrayList<String> list_code_transaction;
    ArrayList<JSONObject> list_deal_json_response;

    public ListMyDealRecyclerViewAdapter(Activity activity, ArrayList<String> list_code_transaction, ArrayList<JSONObject> list_deal_json_response) {
        this.activity = activity;
        this.list_deal_json_response = list_deal_json_response;
        this.list_code_transaction = list_code_transaction;
        this.layout_inflater = LayoutInflater.from(activity);
        this.helper = new Helper(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View view = this.layout_inflater.inflate(R.layout.recyclerview_my_deal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final JSONObject data = this.list_deal_json_response.get(position);
        View item_view = holder.itemView;
        this.deal_imageview = item_view.findViewById(R.id.deal_imageview);
        this.deal_textview = item_view.findViewById(R.id.deal_textview);
        this.price_textview = item_view.findViewById(R.id.price_textview);
        this.txtQty = item_view.findViewById(R.id.txtQty);
        this.deal_container_linearlayout = item_view.findViewById(R.id.deal_container_linearlayout);
        // If the image_url, deal_name, qty or total key is missing, getString throws
        // JSONException. Filling the row stops at that key, and the catch only prints the stack
        // trace.
        try {
            this.deal_imageview.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.icon_upload));
            Glide.with(this.activity).load(data.getString("image_url"))
                    .placeholder(R.drawable.icon_upload_deal)
                    .into(this.deal_imageview);
            this.deal_textview.setText(data.getString("deal_name"));

            this.txtQty.setText(Language.getLanguage(activity.getString(R.string.jumlah)) + " : " + data.getString("qty"));

            // The format groups thousands and keeps at most two decimals: "1500000.50" shows as
            // 1,500,000.5 with comma grouping. A non-numeric total throws NumberFormatException,
            // which this catch does not handle.
            DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
            this.price_textview.setText(helper.getCurrency() + " " + formatter.format(Double.parseDouble(data.getString("total"))));

            deal_container_linearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, TransactionDetailActivity.class);
                    // position is captured when the row is bound, and the list is read when the
                    // row is tapped.
                    intent.putExtra("code", list_code_transaction.get(position));
                    activity.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.list_deal_json_response.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder  {

        public ViewHolder(View view) {
            super(view);

            // Each holder created replaces the adapter's Helper with a new one built for the same
            // activity.
            helper = new Helper(activity);
        }

    }
}
