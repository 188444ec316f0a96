/*
 * Hosts the deal tabs for not-used, used and expired deals in a ViewPager with a TabLayout. When
 * the fragment is both started and visible, loadDeal creates new child fragments, passes them this
 * fragment's progress bar, and adds them in order to a PageFragmentAdapter on the child fragment
 * manager. It then gives each tab a custom view with an icon. Tab positions 0, 1 and 2 are tied to
 * the adapter order, the icon switch and the setIcon calls, so adding or reordering a tab means
 * changing all three.
 */
package com.dorlavik.dorlavik.deal;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

public class MyDealFragment extends Fragment {
    Activity appActivity;
    Context appContext;

    Helper helper;
    String session_id;
    String[] userdata;

    DataBaseHelper db_helper;

    TabLayout mydeal_tablayout;
    ViewPager mydeal_viewpager;
    PageFragmentAdapter pageAdapter;

    /**
     * Each loadDeal call replaces these with new instances.
     */
    MyDealUsedFragment my_deal_used_fragment;
    MyDealNotUsedFragment my_deal_not_used_fragment;
    MyDealExpiredFragment my_deal_expired_fragment;
    ProgressBar deal_progressbar;

    /**
     * Same started-and-visible gating as the child fragments: loadDeal runs once both are true,
     * whichever arrives last.
     */
    Boolean isStarted = false;
    Boolean isVisible = false;

    /**
     * Must be called before loadDeal, because the children receive this reference only when they
     * are created.
     */
    public void setProgressBar(ProgressBar progressBar){
        this.deal_progressbar = progressBar;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if(isStarted && isVisible){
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
        appContext = appActivity.getApplicationContext();
    }

    @Override
    public void onStart(){
        super.onStart();
        isStarted = true;
        if(isStarted && isVisible){
            loadDeal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing isStarted stops a visibility change from rebuilding tabs while no view exists.
        isStarted = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_mydeal, container, false);

        mydeal_tablayout = (TabLayout) view.findViewById(R.id.mydeal_tablayout);
        mydeal_viewpager = (ViewPager) view.findViewById(R.id.mydeal_viewpager);

        return view;
    }

    void loadDeal(){
        my_deal_used_fragment = new MyDealUsedFragment();
        my_deal_not_used_fragment = new MyDealNotUsedFragment();
        my_deal_expired_fragment = new MyDealExpiredFragment();

        // All three tabs share one progress bar, so any tab's request can show or hide it.
        my_deal_used_fragment.setProgressBar(deal_progressbar);
        my_deal_not_used_fragment.setProgressBar(deal_progressbar);
        my_deal_expired_fragment.setProgressBar(deal_progressbar);

        // Uses the child fragment manager because the tab fragments are nested inside this
        // fragment.
        pageAdapter = new PageFragmentAdapter(getChildFragmentManager());
        pageAdapter.addFragment(my_deal_not_used_fragment,Language.getLanguage(getString(R.string.Belum_Terpakai)));
        pageAdapter.addFragment(my_deal_used_fragment,Language.getLanguage(getString(R.string.Terpakai)));
        pageAdapter.addFragment(my_deal_expired_fragment,Language.getLanguage(getString(R.string.Expired)));
        mydeal_viewpager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
        // Creates one tab per adapter page, titled with the adapter's localized titles, replacing
        // any earlier tabs.
        mydeal_tablayout.setupWithViewPager(mydeal_viewpager);

        for (int i = 0; i < mydeal_tablayout.getTabCount(); i++) {

            // Reads the title that setupWithViewPager just set, so the custom view shows the same
            // localized label.
            String tabTitle = mydeal_tablayout.getTabAt(i).getText().toString();
            LinearLayout customTabView = (LinearLayout) LayoutInflater.from(appActivity).inflate(R.layout.custom_tab_deal,
                    null);

            ImageView tabIcon = (ImageView) customTabView.findViewById(R.id.icon);
            TextView tabLabel = (TextView) customTabView.findViewById(R.id.text1);

            // The icon is chosen by position, so it assumes the adapter order of not-used, used,
            // expired.
            switch (i){
                case 0:
                    tabIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_deal_not_used));
                    break;
                case 1:
                    tabIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_deal_used));
                    break;
                case 2:
                    tabIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_expired));
                    break;
            }

            tabLabel.setText(tabTitle);
            mydeal_tablayout.getTabAt(i).setCustomView(customTabView);
        }

        // Also sets each tab's own icon; getTabAt(2) needs all three pages added above.
        mydeal_tablayout.getTabAt(0).setIcon(R.drawable.icon_deal_not_used);
        mydeal_tablayout.getTabAt(1).setIcon(R.drawable.icon_deal_used);
        mydeal_tablayout.getTabAt(2).setIcon(R.drawable.icon_expired);

        // SRC_IN keeps each icon's shape and paints it in colorPrimary.
        mydeal_tablayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        mydeal_tablayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        mydeal_tablayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    }
}
