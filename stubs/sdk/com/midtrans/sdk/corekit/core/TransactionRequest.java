// Stand-in for the Midtrans SDK's TransactionRequest.
package com.midtrans.sdk.corekit.core;

import com.midtrans.sdk.corekit.models.CustomerDetails;
import com.midtrans.sdk.corekit.models.ItemDetails;
import com.midtrans.sdk.corekit.models.snap.CreditCard;

import java.util.ArrayList;

/**
 * Keeps no argument, unlike Midtrans, whose request holds these details.
 */
public class TransactionRequest {
    public TransactionRequest(String orderId, double grossAmount) {}
    public void setCustomerDetails(CustomerDetails details) {}
    public void setItemDetails(ArrayList<ItemDetails> details) {}
    public void setCreditCard(CreditCard creditCard) {}
}
