/*
 * Gson-mapped form definition: the list of fields under "form", plus three flags, shown as
 * booleans, telling whether the form is used in registration, profile and KYC.
 */
package com.dorlavik.dorlavik.form;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FormBuilderModel {

    @SerializedName("in_register")
    String in_register;
    @SerializedName("in_profile")
    String in_profile;
    @SerializedName("in_kyc")
    String in_kyc;
    @SerializedName("form")
    List<FormModel> formModelList;

    /**
     * Only this flag treats a missing value as false. getIn_profile and getIn_kyc call
     * equalsIgnoreCase on the raw field, so they need their flag in the JSON.
     */
    public boolean getIn_register() {
        return in_register != null && in_register.equalsIgnoreCase("1");
    }

    public boolean getIn_profile() {
        return in_profile.equalsIgnoreCase("1");
    }

    public boolean getIn_kyc() {
        return in_kyc.equalsIgnoreCase("1");
    }

    public List<FormModel> getFormModelList() {
        return formModelList;
    }
}
