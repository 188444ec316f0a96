// Stand-in for the Midtrans SDK's TransactionResult.
package com.midtrans.sdk.corekit.models.snap;

import com.midtrans.sdk.corekit.models.TransactionResponse;

public class TransactionResult {
    private final TransactionResponse response;
    private final String status;
    private final boolean canceled;

    public TransactionResult(TransactionResponse response, String status, boolean canceled) {
        this.response = response;
        this.status = status;
        this.canceled = canceled;
    }

    public TransactionResponse getResponse() { return response; }
    public String getStatus() { return status; }
    public boolean isTransactionCanceled() { return canceled; }
}
