// Stand-in for the Midtrans SDK's ItemDetails.
package com.midtrans.sdk.corekit.models;

public class ItemDetails {
    public ItemDetails(String id, double price, int quantity, String name) {}
}
