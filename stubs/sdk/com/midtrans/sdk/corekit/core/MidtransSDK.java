// Stand-in for the Midtrans SDK: no payment gateway here, so every payment ends canceled (unpaid).
package com.midtrans.sdk.corekit.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

public class MidtransSDK {
    private static final MidtransSDK instance = new MidtransSDK();
    private TransactionFinishedCallback callback;
    private UIKitCustomSetting setting = new UIKitCustomSetting();

    public static MidtransSDK getInstance() { return instance; }

    public void setTransactionFinishedCallback(TransactionFinishedCallback callback) { this.callback = callback; }
    public UIKitCustomSetting getUIKitCustomSetting() { return setting; }
    public void setUIKitCustomSetting(UIKitCustomSetting setting) { this.setting = setting; }
    public void setTransactionRequest(TransactionRequest request) {}

    /**
     * Ignores the context and token and opens no payment screen, where the Midtrans SDK starts its
     * payment UI.
     */
    public void startPaymentUiFlow(Context context, String snapToken) {
        TransactionFinishedCallback c = callback;
        if (c != null) new Handler(Looper.getMainLooper()).post(() -> c.onTransactionFinished(new TransactionResult(null, "canceled", true)));
    }
}
