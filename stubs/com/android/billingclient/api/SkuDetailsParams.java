// Stand-in for the Play billing service: which products querySkuDetailsAsync asks for (the
// stand-in offers none, so what is asked for is not kept).
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {

    public static final class Builder {
        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
