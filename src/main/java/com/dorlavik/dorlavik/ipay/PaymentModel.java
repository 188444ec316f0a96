/*
 * Plain mutable holder for one payment option's name, vendor, type name, key and service JSON
 * object; name, vendor and the service object can be read back, while nameType and key are only
 * set here.
 */
package com.dorlavik.dorlavik.ipay;

import org.json.JSONObject;

/** One payment choice of PaymentActivity. */
public class PaymentModel {
    String name, vendor, nameType, key;
    JSONObject objService;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setNameType(String nameType) {
        this.nameType = nameType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public JSONObject getObjService() {
        return objService;
    }

    public void setObjService(JSONObject objService) {
        this.objService = objService;
    }
}
