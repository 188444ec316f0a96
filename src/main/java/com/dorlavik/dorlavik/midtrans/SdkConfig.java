/*
 * Constants for the merchant checkout callback base address, one for development and one for
 * production.
 */
package com.dorlavik.dorlavik.midtrans;

public class SdkConfig {
    public final static String MERCHANT_BASE_CHECKOUT_URL_DEVELOPMENT = "dev.checkout-gateway.example/pg/midtransCallback";
    public final static String MERCHANT_BASE_CHECKOUT_URL_PRODUCTION = "api.checkout-gateway.example/pg/midtransCallback";
}
