/*
 * Holds shared constants, mostly SharedPreferences key names that the activities use to read and
 * write settings, plus a few fixed values such as a product id, a messaging topic and boolean
 * flags.
 */
package com.garvatro.android.pdfreader;

public class AppConfig {

    public static final String DefaultRegion = "default_region_to_connect";
    public static final boolean DEBUG_MODE = false;

    public static final String ITEM_SKU = "com.garvatro.pdf.premium";
    public static final String USER_SDK_SELECTION = "user_sdk_selection";

    public static final String USER_PAYED_FOR_REMOVE_ADS = "user_payed_for_remove_ads";

    /**
     * Firebase messaging topic that HomeTabsActivity subscribes users to when no subscription flag
     * is stored.
     */
    public static final String MESSAGE_TOPIC = "com.garvatro.android.pdfreader.v2";
    public static final boolean BANNER_OFFLINE_MAP = true;
    public static final String CALC_RATE_US_ON_START = "calcRateUsOnStart";
    /**
     * Passed to Utils.showRateUsDialogOnStart from HomeTabsActivity.
     */
    public static final Integer RATE_US_COUNT_ON_START = 2;

    public static final String ENABLE_CLOUD_BACKUP = "enable_cloud_backup";
    public static final String ENABLE_CLOUD_BACKUP_WIFI = "enable_cloud_backup_wifi";
    public static final String CLOUD_BACKUP_MAX_PER_FILE = "cloud_backup_max_per_file";
    /**
     * Holds a JSON object whose keys are package names; AppListActivity checks only for the
     * presence of a key.
     */
    public static final String TRUSTED_APPS = "trustedApps";
    public static final String SUPPORT_DEVICE = "supportDevice";
    public static final String IS_GET_STARTED_COPIED = "isGetStartedCopied";
    public static final String OOB = "oob";

    /**
     * Stored as an int: ActivitySetting treats 1 as checked and writes -1 on opt-out, which is
     * also its read default.
     */
    public static final String CHOICE_FREE = "choiceFree";
    /**
     * Boolean keys toggled in ActivitySetting; a missing value reads as true for this key and
     * false for the TCP key below.
     */
    public static final String CLEAR_PROXY_CACHE = "clearProxyCache";
    public static final String USE_TCP_PROTOCOL = "useTcpProtocol";
    public static final String USER_OPEN_APP_FIRST_TIME = "user_open_app_first_time";

    public static final String HIDE_RATE_US_TOOLBAR_BUTTON_MEM_KEY = "hide_rate_us_toolbar_button_mem_key";
    public static final String FILE_SHARE_AFTER_VPN = "file_share_after_vpn";

    public static final String USER_KEY = "USER_KEY";
    public static final String LUM_LAST_POPUP_DATE = "lum_last_popup_date";
    public static final String SDK_SHOWN_FIRST_TIME = "sdk_shown_first_time";
    public static final String SDK_INIT_ERROR = "sdk_init_error";

    /**
     * When true, HomeTabsActivity skips the topic subscription, Lum initialization and the popup.
     */
    public static final String USER_PAYED_FOR_SUBSCRIPTION = "user_payed_for_subscription";
    public static final String QUICK_CONNECT_VPN = "quick_connect_vpn";
}
