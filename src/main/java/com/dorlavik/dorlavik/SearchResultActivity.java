/*
 * Shows search results for a keyword passed in the intent, split into a deals tab and, unless the
 * stored merchant type is "CLS", a merchants tab. Both tabs sit in a ViewPager, and each gets a
 * custom icon-and-text view. Fragments are taken from the fragment manager when it already holds
 * them, otherwise created, and each is handed the shared progress bar and the keyword. The page
 * listener keeps index_pager on the selected tab. The keyboard's search action then sends the
 * edited keyword to that tab's fragment and calls its loadDeal.
 */
package com.dorlavik.dorlavik;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.helper.PageFragmentAdapter;
import com.dorlavik.dorlavik.search.DealSearchFragment;
import com.dorlavik.dorlavik.search.MerchantSearchFragment;

import id.co.ittron.multilanguage.Language;

import java.util.List;

public class SearchResultActivity extends MSAppCompatActivity {

    String keyword;
    EditText search_edittext;
    Bundle extras;
    Toolbar main_toolbar;
    TabLayout search_tablayout;
    ViewPager search_viewpager;
    PageFragmentAdapter pageAdapter;
    Helper helper;
    String session_id;
    DealSearchFragment deal_search_fragment;
    MerchantSearchFragment merchant_search_fragment;
    /**
     * Index of the selected page, used to pick which fragment gets a new search. It starts at 0
     * and changes only in onPageSelected.
     */
    int index_pager;
    ProgressBar search_progressbar;
    TextView titleToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        search_edittext = (EditText) findViewById(R.id.search_edittext);
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        search_tablayout = (TabLayout) findViewById(R.id.search_tablayout);
        search_viewpager = (ViewPager) findViewById(R.id.search_viewpager);
        search_progressbar = (ProgressBar) findViewById(R.id.search_progressbar);
        titleToolbar = (TextView)findViewById(R.id.txt_toolbar);

        extras = getIntent().getExtras();
        keyword = extras.getString("keyword");
        helper = new Helper(getApplicationContext());

        search_edittext.setHint(Language.getLanguage(getString(R.string.Kata_pencarian)));
        search_edittext.setText(keyword);

        main_toolbar.setTitle("");
        titleToolbar.setText(Language.getLanguage(getString(R.string.Hasil_Pencarian)));
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pageAdapter = new PageFragmentAdapter(getSupportFragmentManager());
        // Reusing an instance the fragment manager already holds means the progress bar and
        // keyword are set on the fragment it manages. A new one is created only when none is
        // found.
        deal_search_fragment = findRestored(DealSearchFragment.class);
        if (deal_search_fragment == null) deal_search_fragment = new DealSearchFragment();
        deal_search_fragment.setProgressBar(search_progressbar);
        deal_search_fragment.setKeyword(keyword);
        pageAdapter.addFragment(deal_search_fragment, Language.getLanguage(getString(R.string.Deal)));

        // With merchant type "CLS" only the deals tab exists and merchant_search_fragment stays
        // null, which the icon block and the search action below depend on.
        if (!helper.getTypeMerchant().equalsIgnoreCase("CLS")){
            merchant_search_fragment = findRestored(MerchantSearchFragment.class);
            if (merchant_search_fragment == null) merchant_search_fragment = new MerchantSearchFragment();
            merchant_search_fragment.setProgressBar(search_progressbar);
            merchant_search_fragment.setKeyword(keyword);
            pageAdapter.addFragment(merchant_search_fragment, Language.getLanguage(getString(R.string.Merchant)));
        }

        search_viewpager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
        index_pager = 0;
        search_tablayout.setupWithViewPager(search_viewpager);

        // Each tab gets an inflated custom view with the tab's own title copied into it. The icon
        // is chosen by index: 0 is deals, 1 is merchants, and other indexes get no icon.
        for (int z=0; z<search_tablayout.getTabCount(); z++){
            String tab_name_val = search_tablayout.getTabAt(z).getText().toString();
            LinearLayout tab_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab_deal, null, false);
            ImageView tab_icon = (ImageView) tab_layout.findViewById(R.id.icon);
            TextView tab_text = (TextView) tab_layout.findViewById(R.id.text1);

            switch(z){
                case 0:
                    tab_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_deals));
                    break;
                case 1:
                    tab_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_merchant));
                    break;
            }

            tab_text.setText(tab_name_val);
            search_tablayout.getTabAt(z).setCustomView(tab_layout);
        }

        // Tab 1's icon is set only when the merchant fragment exists, because with a single tab
        // getTabAt(1) returns null.
        search_tablayout.getTabAt(0).setIcon(R.drawable.icon_deals);
        search_tablayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        if (merchant_search_fragment != null){
            search_tablayout.getTabAt(1).setIcon(R.drawable.icon_merchant);
            search_tablayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        search_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reads the current text when the page changes, but the new keyword is not passed
                // to a fragment until the search action fires.
                keyword = search_edittext.getText().toString();

                index_pager = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        search_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEARCH is consumed. With one tab, index_pager can only be 0, so
                // the merchant branch runs only when that fragment exists. Both fragments reload
                // through their loadDeal method.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        keyword = search_edittext.getText().toString();

                        if (index_pager == 0){
                            deal_search_fragment.setKeyword(keyword);
                            deal_search_fragment.loadDeal();
                        }else{
                            merchant_search_fragment.setKeyword(keyword);
                            merchant_search_fragment.loadDeal();
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Returns the first fragment in the support fragment manager that is an instance of the given
     * class, or null when the list is null, empty or has no match.
     */
    private <T extends Fragment> T findRestored(Class<T> type) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (type.isInstance(f)) return type.cast(f);
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
