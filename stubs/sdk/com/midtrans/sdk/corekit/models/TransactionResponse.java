// Stand-in for the Midtrans SDK's TransactionResponse.
package com.midtrans.sdk.corekit.models;

import java.util.List;

/**
 * Keeps only a status message and validation messages, unlike the many fields of Midtrans's
 * response.
 */
public class TransactionResponse {
    private final String statusMessage;
    private final List<String> validationMessages;

    public TransactionResponse(String statusMessage, List<String> validationMessages) {
        this.statusMessage = statusMessage;
        this.validationMessages = validationMessages;
    }

    public String getStatusMessage() { return statusMessage; }
    public List<String> getValidationMessages() { return validationMessages; }
}
