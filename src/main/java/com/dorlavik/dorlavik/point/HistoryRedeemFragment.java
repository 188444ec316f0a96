/*
 * Builds a three-tab pager of redeem history lists (not used, used, expired) once the fragment is
 * both started and visible to the user. setUserVisibleHint and onStart each record one half of
 * that condition and call loadDeal when both hold, so the pager is rebuilt each time either event
 * completes it. loadDeal passes one externally supplied progress bar to all three child fragments
 * and gives each tab a custom icon-and-label view. It then selects the tab whose index was left in
 * shared preferences and clears that entry.
 */
package com.dorlavik.dorlavik.point;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.DataBaseHelper;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.PageFragmentAdapter;

import id.co.ittron.multilanguage.Language;

public class HistoryRedeemFragment extends Fragment {
    ProgressBar deal_progressbar;
    ViewPager main_viewpager;
    TabLayout mydeal_tablayout;
    ViewPager mydeal_viewpager;
    SharedPreferences sharedPreferences;
    Context appContext;
    Activity appActivity;
    /**
     * Together these gate loadDeal; onStop clears isStarted, so a visibility change while stopped
     * does not load.
     */
    Boolean isStarted = false, isVisible = false;
    /**
     * Tab selected after loading. It stays 0 until shared preferences supply an index, and that
     * value is kept for later loads with no stored index.
     */
    Integer selected_index = 0;

    Helper helper;
    DataBaseHelper db_helper;
    String[] userdata;

    String session_id;

    HistoryRedeemUsedFragment my_deal_used_fragment;
    HistoryRedeemNotUsedFragment my_deal_not_used_fragment;
    HistoryRedeemExpiredFragment my_deal_expired_fragment;

    PageFragmentAdapter pageAdapter;

    public void setViewPager(ViewPager deal_viewpager) {

        this.main_viewpager = deal_viewpager;
    }

    /**
     * Must be called before loadDeal runs, because loadDeal hands this reference to each child
     * fragment.
     */
    public void setProgressBar(ProgressBar deal_progressbar) {
        this.deal_progressbar = deal_progressbar;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Requiring isStarted means onCreateView has already run, so the tab layout and pager that
        // loadDeal uses exist.
        if (isStarted && isVisible) {
            loadDeal();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appActivity = getActivity();
        // The activity itself is kept for inflating tab views and reading shared preferences in
        // loadDeal.
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // isStarted was just set, so this effectively checks only the visibility recorded earlier
        // by setUserVisibleHint.
        if (isStarted && isVisible) {
            loadDeal();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deal_mydeal, container, false);


        // Read only by loadDeal, which fills these views with the tabs and pages.
        mydeal_tablayout = view.findViewById(R.id.mydeal_tablayout);
        mydeal_viewpager = view.findViewById(R.id.mydeal_viewpager);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    void loadDeal() {

        // Fresh child fragments and a new adapter are created on every load, replacing the
        // previous set.
        my_deal_used_fragment = new HistoryRedeemUsedFragment();
        my_deal_not_used_fragment = new HistoryRedeemNotUsedFragment();
        my_deal_expired_fragment = new HistoryRedeemExpiredFragment();

        my_deal_used_fragment.setProgressBar(deal_progressbar);
        my_deal_not_used_fragment.setProgressBar(deal_progressbar);
        my_deal_expired_fragment.setProgressBar(deal_progressbar);


        // Child fragment manager, so the pages are nested inside this fragment.
        pageAdapter = new PageFragmentAdapter(getChildFragmentManager());

        // Insertion order fixes tab positions: 0 not used, 1 used, 2 expired. The icon switch and
        // setIcon calls below rely on this order.
        pageAdapter.addFragment(my_deal_not_used_fragment, Language.getLanguage(getString(R.string.Belum_Terpakai)));
        pageAdapter.addFragment(my_deal_used_fragment, Language.getLanguage(getString(R.string.Terpakai)));

        pageAdapter.addFragment(my_deal_expired_fragment, Language.getLanguage(getString(R.string.Expired)));
        mydeal_viewpager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
        mydeal_tablayout.setupWithViewPager(mydeal_viewpager);

        // setupWithViewPager created one tab per adapter page, so this runs for positions 0 to 2.
        for (int i = 0; i < mydeal_tablayout.getTabCount(); i++) {
            String data = mydeal_tablayout.getTabAt(i).getText().toString();

            LinearLayout linearLayout = (LinearLayout)
                    LayoutInflater.from(appActivity).inflate(R.layout.custom_tab_deal, null, false);
            ImageView icon = linearLayout.findViewById(R.id.icon);
            TextView textView = linearLayout.findViewById(R.id.text1);

            switch (i) {
                case 0:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_deal_not_used));
                    break;
                case 1:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_deal_used));
                    break;
                case 2:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_expired));
                    break;
                default:
                    break;
            }
            textView.setText(data);
            mydeal_tablayout.getTabAt(i).setCustomView(linearLayout);
        }

        mydeal_tablayout.getTabAt(0).setIcon(R.drawable.icon_deal_not_used);
        mydeal_tablayout.getTabAt(1).setIcon(R.drawable.icon_deal_used);
        mydeal_tablayout.getTabAt(2).setIcon(R.drawable.icon_expired);

        // Tints each tab's icon with the primary colour.
        mydeal_tablayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        mydeal_tablayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        mydeal_tablayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // Mode 0 is private to the app.
        sharedPreferences = appActivity.getSharedPreferences("history_redeem_view_index", 0);


        // The index is stored as a string and an empty value means no tab was requested. For
        // example "2" selects the expired tab. A non-numeric value would make parseInt throw.
        if (!(sharedPreferences.getString("set_index_redeem", "").equalsIgnoreCase(""))) {
            selected_index = Integer.parseInt(sharedPreferences.getString("set_index_redeem", ""));
            // Selection is posted to this thread's looper with a 1 ms delay rather than run
            // immediately.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mydeal_viewpager.setCurrentItem(selected_index, true);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Removing the key makes the request one-shot: later loads fall back to
                    // selected_index.
                    editor.remove("set_index_redeem");
                    editor.commit();
                    editor.apply();

                }
            }, 1);

        } else {

            // Without a stored index the pager jumps to selected_index without animation.
            mydeal_viewpager.setCurrentItem(selected_index);
        }
    }


}
