/*
 * Plan choice record that sendUserPlanEvent writes to the userplan collection, keyed by the user
 * id it inherits; userSelection starts at -1 until a choice is set.
 */
package com.garvatro.android.pdfreader.appstat.pojos;

public class UserPlan extends AbstractStatisticPojo{

    public static final String COLLECTION = "userplan";

    private Integer userSelection = -1;
    private String version;

    public Integer getUserSelection() {
        return userSelection;
    }

    public void setUserSelection(Integer userSelection) {
        this.userSelection = userSelection;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
