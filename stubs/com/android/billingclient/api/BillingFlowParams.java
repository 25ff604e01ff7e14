// Stand-in for the Play billing service: the product a purchase flow is launched for (never
// launched by the stand-in, so the product is not kept).
package com.android.billingclient.api;

public final class BillingFlowParams {

    public static final class Builder {
        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
