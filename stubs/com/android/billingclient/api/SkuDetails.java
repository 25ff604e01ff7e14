// Stand-in for the Play billing service: a product on offer. The billing stand-in offers none, so
// nothing creates one.
package com.android.billingclient.api;

public final class SkuDetails {
    private SkuDetails() {
    }
}
