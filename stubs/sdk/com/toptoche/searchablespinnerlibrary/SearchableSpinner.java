// Stand-in for toptoche's SearchableSpinner: a plain Spinner, without the search dialog.
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SearchableSpinner extends Spinner {
    public SearchableSpinner(Context context) { super(context); }
    public SearchableSpinner(Context context, AttributeSet attrs) { super(context, attrs); }
    public SearchableSpinner(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
