// Stand-in for shobhitpuri's GoogleSignInButton: a plain Button.
package com.shobhitpuri.custombuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Shows no Google logo or sign-in styling of its own, unlike the library's button.
 */
public class GoogleSignInButton extends Button {
    public GoogleSignInButton(Context context) { super(context); }
    public GoogleSignInButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public GoogleSignInButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
