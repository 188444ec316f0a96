/*
 * Feeds a pager with image slides: each page inflates the slide_adapter layout and has Glide load
 * the image address stored under the "imgSlider" key of the map at that position. The inflated
 * view doubles as the page key, so instantiateItem, isViewFromObject and destroyItem all handle
 * that one object.
 */
package com.dorlavik.dorlavik;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class SlideAdapterHome extends PagerAdapter {
  /**
   * One map per slide, kept by reference; its size is the page count reported to the pager.
   */
  ArrayList<HashMap<String, String>> imageResources;
    Context context;
    public SlideAdapterHome(Context context , ArrayList<HashMap<String, String>> imageResources){
        this.context = context;
        this.imageResources = imageResources;
    }

    @Override
    public int getCount() {
        return this.imageResources.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the inflated view as the key, so a plain identity check matches
        // a page to its view; the cast expects the layout root to be a RelativeLayout.
        return view == (RelativeLayout) o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.slide_adapter,container,false);
             ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        // The placeholder drawable shows until Glide finishes loading the address from this
        // slide's map.
        Glide.with(context).load(imageResources.get(position).get("imgSlider")).placeholder(R.drawable.loading_data).into(imageView);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((RelativeLayout)object);
    }

}
