// Stand-in for the Midtrans SDK's UIKitCustomSetting.
package com.midtrans.sdk.corekit.core;

public class UIKitCustomSetting {
    public void setSkipCustomerDetailsPages(boolean skip) {}
}
