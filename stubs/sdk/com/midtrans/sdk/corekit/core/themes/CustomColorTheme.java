// Stand-in for the Midtrans SDK's CustomColorTheme.
package com.midtrans.sdk.corekit.core.themes;

public class CustomColorTheme {
    public CustomColorTheme(String primary, String primaryDark, String secondary) {}
}
