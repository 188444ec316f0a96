// Stand-in for the Midtrans UI kit's SdkUIFlowBuilder: keeps only the finish callback.
package com.midtrans.sdk.uikit;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;

public class SdkUIFlowBuilder {
    private TransactionFinishedCallback callback;

    public static SdkUIFlowBuilder init() { return new SdkUIFlowBuilder(); }

    public SdkUIFlowBuilder setClientKey(String clientKey) { return this; }
    public SdkUIFlowBuilder setContext(Context context) { return this; }
    public SdkUIFlowBuilder setTransactionFinishedCallback(TransactionFinishedCallback callback) { this.callback = callback; return this; }
    public SdkUIFlowBuilder setMerchantBaseUrl(String url) { return this; }
    public SdkUIFlowBuilder enableLog(boolean enabled) { return this; }
    public SdkUIFlowBuilder setColorTheme(CustomColorTheme theme) { return this; }

    /**
     * Needs no client key or base URL, where the Midtrans UI kit uses them to set up payments.
     */
    public void buildSDK() { MidtransSDK.getInstance().setTransactionFinishedCallback(callback); }
}
