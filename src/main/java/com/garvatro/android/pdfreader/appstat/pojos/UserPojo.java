/*
 * Bean holding a user's uuid, two Long totals and two dates for the collection named by
 * COLLECTION; public getter and setter pairs and the default constructor let a bean mapper read
 * and fill it.
 */
package com.garvatro.android.pdfreader.appstat.pojos;

import java.util.Date;

public class UserPojo {

   public static final String COLLECTION = "users";

    private String userUuid;
    /**
     * Boxed, so a missing total stays null rather than zero.
     */
    private Long totalThirtyDays;
    private Long totalPlan;
    private Date last30DaysStartDate;

    /**
     * Defaults to when the object is built, unless a setter or mapper replaces it.
     */
    private Date lastAccess = new Date();


    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public Long getTotalThirtyDays() {
        return totalThirtyDays;
    }

    public void setTotalThirtyDays(Long totalThirtyDays) {
        this.totalThirtyDays = totalThirtyDays;
    }

    public Long getTotalPlan() {
        return totalPlan;
    }

    public void setTotalPlan(Long totalPlan) {
        this.totalPlan = totalPlan;
    }

    public Date getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(Date lastAccess) {
        this.lastAccess = lastAccess;
    }

    public Date getLast30DaysStartDate() {
        return last30DaysStartDate;
    }

    public void setLast30DaysStartDate(Date last30DaysStartDate) {
        this.last30DaysStartDate = last30DaysStartDate;
    }
}
