package com.garvatro.android.pdfreader.region;

/**
 * One entry of timezone_countries.json: a time zone id, its lower-case country code and the
 * country's zone ("east", "central", "west" for the US, empty elsewhere).
 */
public class RegionDataPojo {

    private String timeZoneId;
    private String shortCountryId;
    private String countryZone;

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getShortCountryId() {
        return shortCountryId;
    }

    public void setShortCountryId(String shortCountryId) {
        this.shortCountryId = shortCountryId;
    }

    public String getCountryZone() {
        return countryZone;
    }

    public void setCountryZone(String countryZone) {
        this.countryZone = countryZone;
    }
}
