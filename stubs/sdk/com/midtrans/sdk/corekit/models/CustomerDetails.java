// Stand-in for the Midtrans SDK's CustomerDetails.
package com.midtrans.sdk.corekit.models;

public class CustomerDetails {
    public void setPhone(String phone) {}
    public void setFirstName(String firstName) {}
    public void setEmail(String email) {}
}
