package com.garvatro.android.pdfreader.appstat.pojos;

/**
 * Base of the statistic documents: the anonymous id of the user they belong to.
 */
public abstract class AbstractStatisticPojo {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
