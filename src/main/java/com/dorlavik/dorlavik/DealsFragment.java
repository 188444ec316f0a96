/*
 * Shows four deal pages in a ViewPager with a matching TabLayout, and builds them only once the
 * fragment is both started and visible to the user. The host hands in a shared progress bar and
 * floating button through the setters, and loadDeals passes them on to the child pages. The
 * selected tab index is kept in selected_index across pause and resume and in saved state across
 * recreation. loadDeals reapplies it after each rebuild.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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

import com.dorlavik.dorlavik.deal.AllDealFragment;
import com.dorlavik.dorlavik.deal.MyDealFragment;
import com.dorlavik.dorlavik.deal.PromoDealFragment;
import com.dorlavik.dorlavik.deal.SearchDealFragment;
import com.dorlavik.dorlavik.helper.PageFragmentAdapter;

import id.co.ittron.multilanguage.Language;

public class DealsFragment extends Fragment {
    /* Variables */
    SharedPreferences shared_preferences;
    ProgressBar main_progressbar;
    FloatingActionButton floatingButton;
    Activity appActivity;
    Context appContext;
    /**
     * Both flags must be true for loadDeals to run. setUserVisibleHint and onStart each set their
     * own flag and then check both, since either callback may come first.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;
    int selected_index = 0;

    /* Classes */
    PageFragmentAdapter pageAdapter;

    /* All Deal Tab. */
    AllDealFragment all_deal_fragment;

    /* Promo Tab. */
    PromoDealFragment promo_deal_fragment;

    /* My Deal Tab. */
    MyDealFragment my_deal_fragment;

    /* Search Deal Tab. */
    SearchDealFragment search_deal_fragment;

    // UI
    TabLayout deal_tablayout;
    ViewPager deal_viewpager;

    public DealsFragment(){
        super();
    }

    /**
     * These must be called before loadDeals runs, because the values are handed to the child pages
     * only at that moment.
     */
    public void setProgressBar(ProgressBar pbProgressBar){
        this.main_progressbar = pbProgressBar;
    }

    public void setFloatingActionButton(FloatingActionButton floatingButton){
        this.floatingButton = floatingButton;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Each time the fragment becomes visible while started, loadDeals runs again and replaces
        // all four pages with new instances.
        super.setUserVisibleHint(visible);
        isVisible = visible;
        if (isStarted && isVisible) {
            loadDeals();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appActivity = getActivity();
        // appActivity is later used to inflate the custom tab views in loadDeals.
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart(){
        super.onStart();
        isStarted = true;
        if (isStarted && isVisible) {
            loadDeals();
        }
    }

    @Override
    public void onStop(){
        // Clearing the flag stops later visibility changes from rebuilding the pages while the
        // fragment is stopped.
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onPause(){
        super.onPause();
        // The pager has an adapter only after loadDeals has run; before that the earlier index is
        // kept.
        if (deal_viewpager.getAdapter() != null) {
            selected_index = deal_viewpager.getCurrentItem();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        deal_viewpager.setCurrentItem(selected_index);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back under the same key in onCreateView.
        savedInstanceState.putInt("tab_position", deal_viewpager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_deal, viewGroup, false);

        // get saved state restored.
        if (savedInstanceState != null) {
            selected_index = savedInstanceState.getInt("tab_position");
        }

        // UI
        deal_tablayout = (TabLayout)v.findViewById(R.id.deal_tablayout);
        deal_viewpager = (ViewPager)v.findViewById(R.id.deal_viewpager);

        return v;
    }

    void loadDeals(){
        // The child fragment manager is used because the pages are nested inside this fragment. A
        // fresh adapter and fresh pages are made on every call.
        pageAdapter = new PageFragmentAdapter(getChildFragmentManager());
        all_deal_fragment = new AllDealFragment();
        promo_deal_fragment = new PromoDealFragment();
        my_deal_fragment = new MyDealFragment();
        search_deal_fragment = new SearchDealFragment();
        all_deal_fragment.setProgressBar(main_progressbar);
        promo_deal_fragment.setProgressBar(main_progressbar);
        my_deal_fragment.setProgressBar(main_progressbar);
        search_deal_fragment.setProgressBar(main_progressbar);
        // Only the all-deals page receives the floating button.
        all_deal_fragment.setFloatingButton(floatingButton);
        // The order of addFragment fixes the tab positions 0 to 3, which the icon switch and the
        // setIcon calls below rely on.
        pageAdapter.addFragment(all_deal_fragment, Language.getLanguage(getString(R.string.All_Deal)));
        pageAdapter.addFragment(promo_deal_fragment, Language.getLanguage(getString(R.string.Promo)));
        pageAdapter.addFragment(my_deal_fragment, Language.getLanguage(getString(R.string.My_Deal)));
        pageAdapter.addFragment(search_deal_fragment, Language.getLanguage(getString(R.string.Cari)));
        deal_viewpager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
        deal_tablayout.setupWithViewPager(deal_viewpager);

        for (int i = 0; i < deal_tablayout.getTabCount(); i++){
            // Each tab gets a custom view whose title is the page title the tab took from the
            // adapter and whose icon is chosen by position.
            String fragment_name = deal_tablayout.getTabAt(i).getText().toString();
            LinearLayout tabCustomView = (LinearLayout)LayoutInflater.from(appActivity).inflate(R.layout.custom_tab_deal, null);
            ImageView imgIcon = (ImageView)tabCustomView.findViewById(R.id.icon);
            TextView txtTitle = (TextView)tabCustomView.findViewById(R.id.text1);
            switch (i) {
                case 0:
                    imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_bag));
                    break;
                case 1:
                    imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_discount));
                    break;
                case 2:
                    imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_love_bag));
                    break;
                case 3:
                    imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_search));
                    break;
            }
            txtTitle.setText(fragment_name);
            deal_tablayout.getTabAt(i).setCustomView(tabCustomView);
        }
        deal_tablayout.getTabAt(0).setIcon(R.drawable.icon_bag);
        deal_tablayout.getTabAt(1).setIcon(R.drawable.icon_discount);
        deal_tablayout.getTabAt(2).setIcon(R.drawable.icon_love_bag);
        deal_tablayout.getTabAt(3).setIcon(R.drawable.icon_search);

        // SRC_IN keeps each icon's shape and alpha but fills it with colorPrimary.
        deal_tablayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        deal_tablayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        deal_tablayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        deal_tablayout.getTabAt(3).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // Setting a new adapter starts the pager at page 0, so the remembered index is applied
        // last.
        deal_viewpager.setCurrentItem(selected_index);
    }
}
