/*
 * Picks a VPN server configuration by mapping the device's time zone ID to a country and zone,
 * using a table that the constructor loads from a JSON asset. A single shared instance holds the
 * table. getTheBestServerConnection gets the zone from getUserTimeZoneRegion and filters the
 * ServerManager list with isRegion and a load check. If nothing passes, it falls back to US
 * servers, then to the first list entry, then to an empty pojo. Statistic events report the time
 * zone, the lookup and the chosen server. buildRegionList turns a plain-text list of zone IDs into
 * JSON of the same RegionDataPojo array shape that initData parses.
 */
package com.garvatro.android.pdfreader.region;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatro.android.pdfreader.ServerManager;
import com.garvatro.android.pdfreader.Utils;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.VpnConfigurationPojo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RegionManager {

    /** If you change this, update also <code>DEFAULT_COUNTRY_SHORT</code> and <code>DEFAULT_COUNTRY_ZONE</code> */
    private final String DEFAULT_TIME_ZONE = "US/Eastern";
    /** If you change this, update also <code>DEFAULT_TIME_ZONE</code> and <code>DEFAULT_COUNTRY_ZONE</code> */
    private final String DEFAULT_COUNTRY_SHORT = "us";
    /** If you change this, update also <code>DEFAULT_COUNTRY_SHORT</code> and <code>DEFAULT_TIME_ZONE</code> */
    private final String DEFAULT_COUNTRY_ZONE = "east";

    /**
     * Created lazily by getInstance. The Context passed on the first call is the one kept for
     * every later call.
     */
    private static RegionManager INSTANCE;
    private Context context;

    /**
     * Keyed by time zone ID, for example "US/Eastern". If the asset lists the same ID twice,
     * HashMap.put keeps the later entry.
     */
    private Map<String, RegionDataPojo> regionDataPojoMap;

    private RegionManager(Context context) {
        this.context = context;
        regionDataPojoMap = new HashMap<>();

        // The table is read synchronously, once per instance, before getInstance returns.
        initData();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances. Once INSTANCE
     * exists, the context argument is ignored.
     */
    public static synchronized RegionManager getInstance(Context context) {
        if(null == INSTANCE) {
            INSTANCE = new RegionManager(context);
        }

        return INSTANCE;
    }

    /*
     * Gets the best server for the current user.
     * Looks at both the number of connections and the load (% of the session limit) of each server.
     */
    public VpnConfigurationPojo getTheBestServerConnection(Context context) {
        VpnConfigurationPojo finalVpnConfigurationPojo = null;

        // Fetched outside the try so that the catch block can still fall back to its first entry.
        List<VpnConfigurationPojo> serversPojoList = ServerManager.getInstance(context).getAvailablePremiumVPNServers();

        try {
            String userTimeZone = getUserTimeZoneRegion();

            RegionDataPojo regionDataPojo = regionDataPojoMap.get(userTimeZone);

            // An unmapped time zone yields country "us" and zone "". Because isRegion accepts an
            // empty zone, every US server then passes the region check.
            String lookupShortCountryId = null != regionDataPojo ? regionDataPojo.getShortCountryId() : DEFAULT_COUNTRY_SHORT;
            String lookupZoneRegion = null != regionDataPojo ? regionDataPojo.getCountryZone() : "";

            // For example, an unmapped "Asia/Tokyo" gives "Asia/Tokyo,us,". The same string
            // prefixes the USER_SELECTED_SERVER event.
            String in = userTimeZone+","+ lookupShortCountryId +","+ lookupZoneRegion;
            AppStatisticService.sendUserEvent(context, StatEvents.USER_SELECTED_REGION, in);

            for (VpnConfigurationPojo vpnConfigurationPojo : serversPojoList) {
                String countryShort = vpnConfigurationPojo.getCountryShort();
                // skip if no match in country
                if (!countryShort.equalsIgnoreCase(lookupShortCountryId))
                    continue;

                // skip if no match in region (zone)
                if (!isRegion(vpnConfigurationPojo.getRegionName(), lookupZoneRegion)) {
                    continue;
                }

                // The load ratio is sessions divided by limit: 29 of 40 gives 0.725 and passes,
                // while 30 of 40 gives 0.75 and is skipped.
                Float numConnections = Float.valueOf(vpnConfigurationPojo.getNumVpnSessions());
                Float maxLoad = Float.valueOf(vpnConfigurationPojo.getVpnSessionLimit());
                // The check is negated so that a zero limit is also skipped: float division gives
                // NaN or Infinity, and neither is below 0.75.
                if (!((numConnections / maxLoad) < 0.75)) {
                    continue;
                }

                // Among servers that pass, the one with the fewest sessions wins. On a tie the
                // strict > keeps the earlier server.
                if (null == finalVpnConfigurationPojo) {
                    finalVpnConfigurationPojo = vpnConfigurationPojo;
                } else if (Integer.valueOf(finalVpnConfigurationPojo.getNumVpnSessions()) > Integer.valueOf(vpnConfigurationPojo.getNumVpnSessions())) {
                    finalVpnConfigurationPojo = vpnConfigurationPojo;
                }
            }

            // no server found for that region\time-zone
            // fall back to a US server
            if(null == finalVpnConfigurationPojo) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // An absent "oob" key reads as true. In this branch, US servers with 0 sessions
                // are skipped, so if every US server has 0 the result stays null and the first
                // list entry is used below.
                if (settings.getBoolean("oob", true)) {
                    for (VpnConfigurationPojo svr : serversPojoList) {
                        if ("us".equalsIgnoreCase(svr.getCountryShort())) {
                            Integer ses = Integer.valueOf(svr.getNumVpnSessions());
                            // skip servers without sessions
                            if (ses.intValue() == 0)
                                continue;

                            if (null == finalVpnConfigurationPojo) {
                                finalVpnConfigurationPojo = svr;
                            } else if (Integer.valueOf(finalVpnConfigurationPojo.getNumVpnSessions()) > Integer.valueOf(svr.getNumVpnSessions())) {
                                finalVpnConfigurationPojo = svr;
                            }
                        }
                    }
                }
                else {
                    // This branch has no zero-session skip, so an idle US server with 0 sessions
                    // wins here.
                    for (VpnConfigurationPojo smvr : serversPojoList) {
                        if ("us".equalsIgnoreCase(smvr.getCountryShort())) {
                            Integer ses = Integer.valueOf(smvr.getNumVpnSessions());
                            if(null == finalVpnConfigurationPojo) {
                                finalVpnConfigurationPojo = smvr;
                            }
                            else if (Integer.valueOf(finalVpnConfigurationPojo.getNumVpnSessions()) > ses) {
                                finalVpnConfigurationPojo = smvr;
                            }
                        }
                    }
                }
            }

            if(null == finalVpnConfigurationPojo) {
                // With an empty list, get(0) throws IndexOutOfBoundsException. The catch then
                // finds size 0 and leaves null, so the empty pojo below is returned.
                finalVpnConfigurationPojo = serversPojoList.get(0);
            }

            if (null != finalVpnConfigurationPojo) {
                AppStatisticService.sendUserEvent(context, StatEvents.USER_SELECTED_SERVER, in+"="+finalVpnConfigurationPojo.toString());
            }
        } catch (Exception e) {
            // Any exception, such as a failed number parse or an empty list, falls back to the
            // first server when the list has one.
            e.printStackTrace();
            if(null != serversPojoList && serversPojoList.size() > 0) {
                finalVpnConfigurationPojo = serversPojoList.get(0);
            }
        }

        if(null == finalVpnConfigurationPojo) {
            // This guarantees a non-null return. Callers get an empty VpnConfigurationPojo when no
            // server was available.
            finalVpnConfigurationPojo = new VpnConfigurationPojo();
        }

        return finalVpnConfigurationPojo;
    }

  /*
   * Return true if zone names match
   */
    private boolean isRegion(String pojoZone, String zone) {
        // An empty lookup zone matches every server, which covers the "" used for unmapped time
        // zones. When a zone is given, a server with no region name never matches, and names
        // otherwise compare case-insensitively.
        if(TextUtils.isEmpty(zone)) {
            // empty zone in data
            // return true for this server as well
            return true;
        }

        if(TextUtils.isEmpty(pojoZone)) {
            return false;
        }

        return pojoZone.equalsIgnoreCase(zone);
    }

    private void initData() {
        // A missing or empty asset leaves the map empty, so every lookup uses the defaults.
        // Malformed JSON makes Gson throw out of the constructor and hence out of getInstance.
        String jsonFileString = Utils.readFileFromAssets(context, "timezone_countries.json");
        if (TextUtils.isEmpty(jsonFileString)) {
            // nothing to load
            return;
        } else {
            Gson gson = new Gson();
            RegionDataPojo[] regionDataPojos = gson.fromJson(jsonFileString, RegionDataPojo[].class);

            for(RegionDataPojo regionDataPojo: regionDataPojos) {
                regionDataPojoMap.put(regionDataPojo.getTimeZoneId(), regionDataPojo);
            }
        }
    }

    /*
     * Get time zone of the user
     */
    public String getUserTimeZoneRegion() {
        // This default is returned if reading the zone throws. An empty ID is reported as the
        // literal text "DEFAULT_TIME_ZONE" but still returns the default.
        String timeZone = DEFAULT_TIME_ZONE;

        try {
            // The Calendar is used only for its zone, which is the same as
            // TimeZone.getDefault().getID().
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            String tmpTimeZone = cal.getTimeZone().getID();

            if (TextUtils.isEmpty(tmpTimeZone)) {
                AppStatisticService.sendUserEvent(context, StatEvents.USER_TIME_ZONE, "DEFAULT_TIME_ZONE");
            } else {
                AppStatisticService.sendUserEvent(context, StatEvents.USER_TIME_ZONE, tmpTimeZone);
                timeZone = tmpTimeZone;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timeZone;
    }

    /**
     * Every line of the asset becomes an entry with country "us" and zone "east". The result is
     * returned as a JSON string rather than loaded into the map.
     */
    public String buildRegionList() {
        List<RegionDataPojo> regionDataPojos = new ArrayList<RegionDataPojo>();

        String txt_file = Utils.readFileFromAssets(context, "time_zone_countries_list.txt");
        // Splitting on "\n" and then stripping "\r" handles CRLF files. String.split drops
        // trailing empty strings, so a final newline adds no entry, but a blank line in the middle
        // yields an entry with an empty time zone ID.
        String[] lines = txt_file.split("\n");
        for (String timeZone :
                lines) {
            // remove trailing '\r'
            timeZone = timeZone.replace("\r", "");
            RegionDataPojo regionDataPojo = new RegionDataPojo();

            regionDataPojo.setTimeZoneId(timeZone);
            regionDataPojo.setShortCountryId(DEFAULT_COUNTRY_SHORT);
            regionDataPojo.setCountryZone(DEFAULT_COUNTRY_ZONE);

            regionDataPojos.add(regionDataPojo);
        }

        Gson gson = new Gson();
        String regionsJson = gson.toJson(regionDataPojos);

        return regionsJson;
    }
}
