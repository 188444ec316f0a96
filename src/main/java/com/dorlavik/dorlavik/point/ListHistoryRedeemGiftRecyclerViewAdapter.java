/*
 * Binds each position to the JSON row at that index: Glide loads file_path into the image, and the
 * text views show gift_name, a translated quantity label with qty, and total formatted with
 * thousands grouping and a pts suffix. The row's container opens the detail screen with the code
 * at the same index of the other list.
 */
package com.dorlavik.dorlavik.point;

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

import id.co.ittron.multilanguage.Language;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeemed gifts of MemberGetRedeemGift (gift_name, file_path, qty, total points per row); a tap opens
 * TransactionDetailGiftActivity with the row's transaction code. Both lists are read by the same
 * index, so they must stay in step.
 */
public class ListHistoryRedeemGiftRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    LayoutInflater layout_inflater;
    Activity activity;
    ArrayList<String> list_code_transaction;
    ArrayList<JSONObject> list_gift_json_response;

    /**
     * Both lists are kept, not copied, so the caller's later changes appear after a notify call.
     */
    public ListHistoryRedeemGiftRecyclerViewAdapter(Activity activity, ArrayList<String> list_code_transaction, ArrayList<JSONObject> list_gift_json_response) {
        this.activity = activity;
        this.list_code_transaction = list_code_transaction;
        this.list_gift_json_response = list_gift_json_response;
        this.layout_inflater = LayoutInflater.from(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(layout_inflater.inflate(R.layout.recyclerview_my_deal, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder row = (ViewHolder) holder;
        JSONObject data = list_gift_json_response.get(position);
        try {
            // The placeholder shows while the image from file_path loads.
            Glide.with(activity).load(data.getString("file_path"))
                    .placeholder(R.drawable.icon_upload_deal)
                    .into(row.deal_imageview);
            row.deal_textview.setText(data.getString("gift_name"));
            row.txtQty.setText(Language.getLanguage(activity.getString(R.string.jumlah)) + " : " + data.getString("qty"));
            // total must be numeric text: "12500" shows as "12,500 pts" and "1234.5" as "1,234.5
            // pts"; a non-number throws NumberFormatException, which this catch does not handle.
            DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
            row.price_textview.setText(formatter.format(Double.parseDouble(data.getString("total"))) + " pts");
        } catch (JSONException e) {
            // A missing key stops the remaining fields of this row from being set.
            e.printStackTrace();
        }
        // The listener is set on every bind and captures this bind's position.
        row.deal_container_linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TransactionDetailGiftActivity.class);
                intent.putExtra("code", list_code_transaction.get(position));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the JSON list, so the code list must be at least as long.
        return list_gift_json_response.size();
    }

    /**
     * Finds the row's views once per inflated layout so binding does not look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView deal_imageview;
        TextView deal_textview, price_textview, txtQty;
        LinearLayout deal_container_linearlayout;

        ViewHolder(View view) {
            super(view);
            deal_imageview = view.findViewById(R.id.deal_imageview);
            deal_textview = view.findViewById(R.id.deal_textview);
            price_textview = view.findViewById(R.id.price_textview);
            txtQty = view.findViewById(R.id.txtQty);
            deal_container_linearlayout = view.findViewById(R.id.deal_container_linearlayout);
        }
    }
}
