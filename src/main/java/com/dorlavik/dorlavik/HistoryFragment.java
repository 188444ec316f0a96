/*
 * Shows the user's history as ViewPager pages linked to a TabLayout. loadHistory rebuilds the
 * adapter each time with balance, reward-or-merchant, top-up, optional withdraw and loyalty child
 * fragments. The rebuild runs only when the fragment is both started and visible, as tracked by
 * isStarted and isVisible, which onStart, onStop and setUserVisibleHint update. The progress bar
 * passed through setProgressBar is given to every child. The starting tab comes from a one-shot
 * set_index preference, which is removed after use, or else from the saved instance state.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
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

import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.PageFragmentAdapter;
import com.dorlavik.dorlavik.history.HistoryBalanceFragment;
import com.dorlavik.dorlavik.history.HistoryLoyaltyFragment;
import com.dorlavik.dorlavik.history.HistoryMerchantFragment;
import com.dorlavik.dorlavik.history.HistoryRewardFragment;
import com.dorlavik.dorlavik.history.HistoryTopupFragment;
import com.dorlavik.dorlavik.history.HistoryWithdrawFragment;

import id.co.ittron.multilanguage.Language;

public class HistoryFragment extends Fragment {

    Context appContext;
    Activity appActivity;
    TabLayout history_tablayout;
    ProgressBar main_progressbar;
    ViewPager history_viewpager;

    Helper helper;
    HistoryBalanceFragment history_balance_fragment;
    SharedPreferences shared_preferences;
    HistoryRewardFragment history_reward_fragment;
    HistoryMerchantFragment history_merchant_fragment;
    HistoryTopupFragment history_topup_fragment;
    HistoryWithdrawFragment history_withdraw_fragment;
    HistoryLoyaltyFragment history_loyalty_fragment;
    PageFragmentAdapter pageAdapter;
    /**
     * Both flags must be true for a load, so they keep the tabs from being built before the
     * fragment has started or while it is hidden.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;
    /**
     * Tab to open when no set_index preference exists; it starts at 0 and is replaced by the index
     * restored in onCreateView.
     */
    Integer selected_index = 0;

    /**
     * Must be called before loadHistory runs, because the child fragments copy this reference at
     * load time.
     */
    public void setProgressBar(ProgressBar param) {
        main_progressbar    = param;
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        isVisible = isFragmentVisible_;
        if(isStarted){
            if(isVisible) {
                loadHistory();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context kept here is what loadHistory passes to Helper.
        appActivity         = this.getActivity();
        appContext          = appActivity.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every restart while visible rebuilds all the tabs, so returning to this fragment reloads
        // its children.
        isStarted = true;
        if(isStarted){
            if(isVisible) {
                loadHistory();
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops visibility changes from triggering a load while the fragment is stopped.
        isStarted = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view                       = inflater.inflate(R.layout.fragment_history, container,false);
        if (savedInstanceState != null) {
            // Restores the tab index written by onSaveInstanceState; loadHistory uses it only when
            // no set_index preference is present.
            selected_index = savedInstanceState.getInt("tab_position");
        }
        history_tablayout = (TabLayout) view.findViewById(R.id.history_tablayout);
        history_viewpager = (ViewPager) view.findViewById(R.id.history_viewpager);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If reading the pager's current item throws, the catch below saves 0 instead.
        try{
            if (history_viewpager == null && String.valueOf(history_viewpager.getCurrentItem()) == null && String.valueOf(history_viewpager.getCurrentItem()).equalsIgnoreCase(null) && String.valueOf(history_viewpager.getCurrentItem()).equalsIgnoreCase("null")) {
                outState.putInt("tab_position", 0);

            } else {
                outState.putInt("tab_position", history_viewpager.getCurrentItem());

            }
        } catch (Exception ex) {
            outState.putInt("tab_position", 0);

        }
    }

    // Add Fragments to Tabs
    void loadHistory() {
        // Each call builds new child fragments and a new adapter, replacing those from any earlier
        // load.
        helper = new Helper(appContext);
        pageAdapter = new PageFragmentAdapter(getChildFragmentManager());
        history_balance_fragment        = new HistoryBalanceFragment();
        history_reward_fragment         = new HistoryRewardFragment();
        history_merchant_fragment       = new HistoryMerchantFragment();
        history_topup_fragment          = new HistoryTopupFragment();
        history_loyalty_fragment        = new HistoryLoyaltyFragment();

        history_balance_fragment.setProgressBar(main_progressbar);
        history_reward_fragment.setProgressBar(main_progressbar);
        history_merchant_fragment.setProgressBar(main_progressbar);
        history_topup_fragment.setProgressBar(main_progressbar);
        history_loyalty_fragment.setProgressBar(main_progressbar);

        pageAdapter.addFragment(history_balance_fragment, Language.getLanguage(getString(R.string.Saldo)));
        // Merchant type "CLM" swaps the reward history page for the merchant history page under
        // the same Reward title.
        if(helper.getTypeMerchant().equalsIgnoreCase("CLM")){
            pageAdapter.addFragment(history_merchant_fragment, Language.getLanguage(getString(R.string.Reward)));
        }else{
            pageAdapter.addFragment(history_reward_fragment, Language.getLanguage(getString(R.string.Reward)));
        }
        // Spaces are stripped from the top-up title, so a two-word label becomes one word on its
        // tab.
        pageAdapter.addFragment(history_topup_fragment, Language.getLanguage(getString(R.string.Top_Up)).replaceAll(" ",""));
        // The withdraw page is inserted before loyalty only when enabled, giving 5 pages with
        // loyalty at index 4, or 4 pages with loyalty at index 3.
        if (helper.isWithdrawEnable()) {
            history_withdraw_fragment   = new HistoryWithdrawFragment();
            history_withdraw_fragment.setProgressBar(main_progressbar);
            pageAdapter.addFragment(history_withdraw_fragment, Language.getLanguage(getString(R.string.Tarik)));
        }

        pageAdapter.addFragment(history_loyalty_fragment, Language.getLanguage(getString(R.string.loyalty)));


        history_viewpager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();

        // Creates one tab per adapter page using the page titles, which the custom tab views below
        // copy into their text.
        history_tablayout.setupWithViewPager(history_viewpager);

        if(helper.isWithdrawEnable()) {
            // Iterate over all tabs and set the custom view
            for (int i = 0; i < history_tablayout.getTabCount(); i++) {
                String tabTitle = history_tablayout.getTabAt(i).getText().toString();
                LinearLayout tabLinear = (LinearLayout) LayoutInflater.from(appActivity).inflate(R.layout.custom_tab_history, null, false);
                ImageView icon = (ImageView) tabLinear.findViewById(R.id.icon);
                TextView title = (TextView) tabLinear.findViewById(R.id.text1);
                switch (i) {
                    case 0:
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_balance));
                        break;
                    case 1:
                        if(helper.getTypeMerchant().equalsIgnoreCase("CLM")){
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_store));
                        }else{
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_reward));
                        }
                        break;
                    case 2:
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_money));
                        break;
                    case 3:
                        if(helper.isWithdrawEnable()) {
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_withdraw_history));
                        }
                        break;
                    case 4:
                        if(helper.isWithdrawEnable()){
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_money));
                        }
                        break;

                }
                title.setText(tabTitle);
                history_tablayout.getTabAt(i).setCustomView(tabLinear);
            }
        }else{
            // Iterate over the first four tabs and set the custom view
            for (int i = 0; i < 4; i++) {
                String tabTitle = history_tablayout.getTabAt(i).getText().toString();
                LinearLayout tabLinear = (LinearLayout) LayoutInflater.from(appActivity).inflate(R.layout.custom_tab_history, null, false);
                ImageView icon = (ImageView) tabLinear.findViewById(R.id.icon);
                TextView title = (TextView) tabLinear.findViewById(R.id.text1);
                switch (i) {
                    case 0:
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_balance));
                        break;
                    case 1:
                        if(helper.getTypeMerchant().equalsIgnoreCase("CLM")){
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_store));
                        }else{
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_reward));
                        }
                        break;
                    case 2:
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_money));
                        break;
                    case 3:
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_money));
                        break;

                }
                title.setText(tabTitle);
                history_tablayout.getTabAt(i).setCustomView(tabLinear);
            }

        }
        // The tabs' own icons are also set with the same index mapping, which makes getIcon below
        // non-null for each index that is tinted.
        history_tablayout.getTabAt(0).setIcon(R.drawable.icon_balance);
        if(helper.getTypeMerchant().equalsIgnoreCase("CLM")){
            history_tablayout.getTabAt(1).setIcon(R.drawable.icon_store);
        }else{
            history_tablayout.getTabAt(1).setIcon(R.drawable.icon_reward);
        }
        history_tablayout.getTabAt(2).setIcon(R.drawable.icon_money);
        if(helper.isWithdrawEnable()){
            history_tablayout.getTabAt(3).setIcon(R.drawable.icon_withdraw_history);
            history_tablayout.getTabAt(4).setIcon(R.drawable.icon_money);
        }else{
            history_tablayout.getTabAt(3).setIcon(R.drawable.icon_money);
        }

        // SRC_IN fills each icon's shape with colorPrimary, replacing its original colours.
        history_tablayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        history_tablayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        history_tablayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        if(helper.isWithdrawEnable()) {
            history_tablayout.getTabAt(3).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            history_tablayout.getTabAt(4).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }else{
            history_tablayout.getTabAt(3).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        // Mode 0 opens the preferences file as private to the app.
        shared_preferences = appActivity.getSharedPreferences("history_fragment_view_index", 0);
        if(!shared_preferences.getString("set_index", "").equalsIgnoreCase("")) {
            // A non-numeric set_index value throws NumberFormatException here.
            selected_index = Integer.parseInt(shared_preferences.getString("set_index", ""));
            // Switches to the tab with a smooth scroll after 100 ms on a Handler created here,
            // then removes set_index so that only this one load honours it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    history_viewpager.setCurrentItem(selected_index, true);
                    SharedPreferences.Editor shared_preferences_editor = shared_preferences.edit();
                    shared_preferences_editor.remove("set_index");
                    shared_preferences_editor.commit();
                    shared_preferences_editor.apply();
                }
            }, 100);
        } else {
            // Without a stored index, the pager jumps without animation to selected_index, which
            // is 0 or the restored value.
            history_viewpager.setCurrentItem(selected_index);
        }

    }
}
