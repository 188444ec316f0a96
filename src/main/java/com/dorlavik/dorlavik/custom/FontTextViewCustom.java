/*
 * Extends the AppCompat text view so that each of its three constructors loads customFont.ttf from
 * the app's private files directory and applies it as the typeface.
 */
package com.dorlavik.dorlavik.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.io.File;

public class FontTextViewCustom extends AppCompatTextView {

    public FontTextViewCustom(Context context) {
        super(context);
        Typeface custom_font = Typeface.createFromFile(new File(context.getFilesDir(),"customFont.ttf"));
        // The superclass constructor has already applied any XML text style, so its bold or italic
        // style is kept on the new font, or NORMAL when no typeface was set.
        setTypeface(custom_font, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
    }

    public FontTextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface custom_font = Typeface.createFromFile(new File(context.getFilesDir(),"customFont.ttf"));
        setTypeface(custom_font, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
    }

    public FontTextViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface custom_font = Typeface.createFromFile(new File(context.getFilesDir(),"customFont.ttf"));
        setTypeface(custom_font, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
    }
}
