/*
 * Binds the parallel lists built by MembershipGroupActivity to rows of a vertical list, one row
 * per JSON entry. Row 0 is the header entry the activity adds, and it shows the basic group at 0
 * points. Later rows show a group's image, name, point threshold and reward percent from the
 * server object. Only index 0 of the next-level list is ever read, so every row that shows
 * next-level text shows the same value.
 */
package com.dorlavik.dorlavik.group;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;

import id.co.ittron.multilanguage.Language;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipGroupRecyclerViewAdapter  extends RecyclerView.Adapter< RecyclerView.ViewHolder > {
    Activity activity;
    ImageView membership_group_imageview;
    TextView membership_group_textview;
    TextView membership_group_position_textview;
    TextView membership_group_next_textview;
    TextView membership_group_additional_textview;
    LinearLayout membership_group_linearlayout;
    /**
     * These are the same list objects the activity filled, not copies.
     */
    ArrayList< JSONObject > membership_group_json_response;
    ArrayList< String > membership_group_loyalty_need;
    ArrayList< String > membership_group_loyalty_next_level;
    Helper helper;
    LayoutInflater layout_inflater;
    HashMap <String, String> basicMemberHashMap;
    String member_group_basic;

    public MembershipGroupRecyclerViewAdapter(Activity activity, ArrayList< JSONObject > membership_group_json_response, ArrayList< String > membership_group_loyalty_need, String member_group_basic, ArrayList< String > membership_group_loyalty_next_level) {
        this.activity = activity;
        this.membership_group_json_response = membership_group_json_response;
        this.membership_group_loyalty_need = membership_group_loyalty_need;
        this.membership_group_loyalty_next_level = membership_group_loyalty_next_level;
        this.member_group_basic = member_group_basic;
        this.layout_inflater = LayoutInflater.from(activity);

        helper = new Helper(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layout_inflater.inflate(R.layout.recyclerview_membership_group, parent, false);
        return new MembershipGroupRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        membership_group_imageview = (ImageView) holder.itemView.findViewById(R.id.membership_group_imageview);
        membership_group_textview = (TextView) holder.itemView.findViewById(R.id.membership_group_textview);
        membership_group_position_textview = (TextView) holder.itemView.findViewById(R.id.membership_group_position_textview);
        membership_group_next_textview = (TextView) holder.itemView.findViewById(R.id.membership_group_next_textview);
        membership_group_additional_textview = (TextView) holder.itemView.findViewById(R.id.membership_group_additional_textview);
        membership_group_linearlayout = (LinearLayout) holder.itemView.findViewById(R.id.membership_group_linearlayout);
        // Both lists are read by position, so the need list must be at least as long as the JSON
        // list.
        JSONObject json_object = membership_group_json_response.get(position);
        String loyalty_need = membership_group_loyalty_need.get(position);
        // For example, a point value of "12500" is formatted as 12,500, and "12500.456" as
        // 12,500.46.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###.##");
        try {
            if (position == 0) {
                // The header row gets the white background and next-level text only when
                // is_basic_member is "1". The activity sets "0" when the reply had no
                // membership_group array.
                if (json_object.getString("is_basic_member").equalsIgnoreCase("1")) {
                    membership_group_linearlayout.setBackgroundColor(Color.parseColor("#ffffff"));

                    membership_group_next_textview.setVisibility(View.VISIBLE);
                    membership_group_next_textview.setText(membership_group_loyalty_next_level.get(0));
                }
                // When other rows are present, the title is the basic group's name. When the
                // header is the only row, it shows the label the activity placed in the need list.
                if (membership_group_json_response.size() > 1) {
                    membership_group_textview.setText(member_group_basic);
                } else {
                    membership_group_textview.setText(membership_group_loyalty_need.get(0));
                }

                membership_group_position_textview.setText("0 pts");
                membership_group_additional_textview.setText(Language.getLanguage(activity.getString(R.string.Tidak_Ada_Hadiah_Tambahan)));
            } else {
                // Glide loads the group image from image_url asynchronously into the image view.
                Glide.with(activity).load(json_object.getString("image_url")).into(membership_group_imageview);

                // Rows for level groups (is_level of 1 or more) use the dark primary color.
                if (json_object.getInt("is_level") >= 1) {
                    membership_group_linearlayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                }

                // A need of "0" marks a non-level group, so only the point threshold is shown.
                // Otherwise, the next-level text from index 0 is shown as well.
                if (loyalty_need.equalsIgnoreCase("0")) {
                    membership_group_position_textview.setText(formatter.format(Double.parseDouble(json_object.getString("point"))) + " pts");
                } else {
                    membership_group_position_textview.setText(formatter.format(Double.parseDouble(json_object.getString("point"))) + " pts");
                    membership_group_next_textview.setVisibility(View.VISIBLE);
                    membership_group_next_textview.setText(membership_group_loyalty_next_level.get(0));
                }
                membership_group_textview.setText(json_object.getString("name"));
                // For example, a reward_group of "5" shows as the localized label followed by " 5
                // %".
                membership_group_additional_textview.setText(Language.getLanguage(activity.getString(R.string.Hadiah_tambahan)) + " " + json_object.getString("reward_group") + " %");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return membership_group_json_response.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row's position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so RecyclerView never recycles a holder from one
        // row into another.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);

            helper = new Helper(activity);
        }
    }
}
