// Stand-in for the Freshchat SDK's FreshchatUser.
package com.freshchat.consumer.sdk;

public class FreshchatUser {
    private String externalId, restoreId;

    public String getExternalId() { return externalId; }
    public String getRestoreId() { return restoreId; }
    public FreshchatUser setFirstName(String firstName) { return this; }
    public FreshchatUser setLastName(String lastName) { return this; }
    public FreshchatUser setEmail(String email) { return this; }
    public FreshchatUser setPhone(String countryCode, String number) { return this; }
}
