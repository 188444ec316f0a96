// Stand-in for the Midtrans SDK's CreditCard.
package com.midtrans.sdk.corekit.models.snap;

public class CreditCard {
    public void setSaveCard(boolean saveCard) {}
    public void setAuthentication(String authentication) {}
    public void setBank(String bank) {}
}
