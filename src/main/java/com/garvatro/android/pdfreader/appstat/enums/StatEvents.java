/*
 * Lists the events that can be reported, each pairing a numeric id with a readable description.
 * sendUserEvent sends the constant's name, its id and its description as three separate JSON
 * fields, so renaming a constant changes the reported eventName even when its id stays the same.
 * Action and progress events are numbered from 1000, and error and failure events from 2001
 * upward.
 */
package com.garvatro.android.pdfreader.appstat.enums;

public enum StatEvents {

    /**
     * CREATE_NEW_USER (1000) is distinct from START_CREATE_NEW_USER (1033) and END_CREATE_NEW_USER
     * (1034), so the three are reported as separate events.
     */
    CREATE_NEW_USER(1000,"Create new user"),
    /**
     * Its description matches START_VPN_CONNECTION's (1041); descriptions are not unique, so only
     * eventName or eventId tells such constants apart.
     */
    START_VPN_BUTTON(1001,"Start vpn connection"),
    START_VPN_MENU_MAIN_SCREEN(1002,"Start vpn connection for sharing from main screen"),
    START_VPN_MENU_VIEW_PDF_SCREEN(1003,"Start vpn connection for sharing from pdf view screen"),
    START_VPN_PDF_SCREEN(1004,"Start vpn connection from pdf view screen"),
    AGREE_FOR_PEER(1005,"User agree for peer option"),
    DISAGREE_FOR_PEER(1006,"User disagree for peer option"),
    START_MAIN_ACTIVITY(1007,"Start app from main screen"),
    START_PDF_VIEW_ACTIVITY(1008,"Start app from pdf viewer"),
    START_SETTINGS_ACTIVITY(1009,"Start settings activity"),
    START_RATE_US(1010,"Start rate us dialog"),
    RATE_US_OK(1011,"Rate us dialog ok"),
    RATE_US_CLOSE(1012,"Rate us dialog close"),
    START_BILLING(1013,"Start billing"),
    BILLING_ERROR(1014,"Billing error"),
    CANCEL_BILLING(1015,"User cancel billing"),
    MENU_RATE_US(1016,"Menu rate us"),
    MENU_GO_PREMIUM(1017,"Menu go premium"),
    MENU_PRINT(1018,"Menu print"),
    MENU_SHARE(1019,"Menu share"),
    MENU_REMOVE_FROM_LIST(1020,"Menu remove from list"),
    MENU_DOCUMENT_INFORMATION(1021,"Menu document information"),
    MENU_BOOKMARKS(1022,"Menu bookmarks"),
    MENU_DARK_THEME(1023,"Menu dark theme"),
    TOOLBAR_RATE_US(1024,"Tool bar rate us"),
    TOOLBAR_START_VPN_CONNECTION(1025,"Toolbar start VPN connection"),
    TOOLBAR_SETTINGS(1026,"Toolbar settings"),
    TOOLBAR_SEARCH(1027,"Toolbar search in document"),
    TOOLBAR_NAVIGATE_PAGE(1028,"Toolbar navigate to page number"),

    CREATE_ACCOUNT(1029,"User create account"),
    PACKAGE_REPLACE(1030,"Package replace"),
    /**
     * START_ and END_ constants come in pairs with adjacent ids, such as 1031 and 1032 here, so
     * one step can be reported when it begins and when it ends.
     */
    START_GET_SERVER_LIST(1031,"Start retrieving server list"),
    END_GET_SERVER_LIST(1032,"End retrieving server list"),
    START_CREATE_NEW_USER(1033,"Start create new user"),
    END_CREATE_NEW_USER(1034,"End create new user"),
    SELECTED_COUNTRY(1035,"Selected country"),
    START_GET_UDP_SERVER_LIST(1036,"Start retrieving udp server list"),
    END_GET_UDP_SERVER_LIST(1037,"End retrieving udp server list"),
    VPN_CONNECTION_SUCCESS_1(1038,"Vpn connection success 1"),
    START_TCP_CONNECTION(1039,"Start tcp connection"),
    START_UDP_CONNECTION(1040,"Start udp connection"),
    START_VPN_CONNECTION(1041,"Start vpn connection"),
    START_VPN_CONNECTION_AFTER_WAITING(1042,"Start vpn connection after waiting"),
    WAITING_FOR_VPN_SERVER(1043,"Waiting for vpn server"),
    STOP_VPN_CONNECTION(1044,"Stop vpn connection"),
    WAITING_FOR_VPN_SERVER_LIST_UPDATED(1045,"Waiting for vpn server list"),
    ON_PREMIUM_VPN_SERVER_LIST_UPDATED(1046,"On premium server list updated"),
    END_VPN_SERVICE(1047,"End vpn service"),
    START_VPN_SERVICE(1048,"Start vpn service"),
    STOP_THREAD_VPN_CONNECTION(1049,"Stop thread vpn connection"),
    START_WORKER(1050,"Start background worker"),
    START_INIT(1051,"Start init"),
    /**
     * STATE carries little by itself; the data string given to sendUserEvent, sent as extraData,
     * is what sets one STATE report apart from another.
     */
    STATE(1052,"State"),
    NO_CREATE_ACCOUNT(1053,"User no create account"),
    PUSH_NOTIFICATION_SUBSCRIBE(1054,"Push notification subscribe"),
    PUSH_NOTIFICATION_INIT(1055,"Push notification init"),
    PUSH_NOTIFICATION_STATE(1056,"Push notification state"),
    PUSH_NOTIFICATION_STATE_ERROR(1057,"Push notification state error"),
    PUSH_NOTIFICATION_START(1058,"Push notification start"),
    USER_TIME_ZONE(1059,"User time zone"),
    USER_SELECTED_SERVER(1060,"User selected server"),
    USER_SELECTED_REGION(1061,"User selected region"),


    /**
     * Error and failure events begin here; when one is sent with an exception, the exception's
     * message travels beside the id as exceptionMessage.
     */
    ERROR_OPENING_DOCUMENT(2001,"Error opening document"),
    ERROR_POPUP(2002,"Error opening popup dialog"),
    ERROR_INIT(2003,"Error init popup dialog"),
    ERROR_FORCE_POPUP(2004,"Error force init popup dialog"),
    PACKAGE_REPLACE_ERROR(2005,"Package replace error"),
    ERROR_CREATE_NEW_USER(2006,"Error create new user"),
    ERROR_RETRIEVING_SERVER_LIST(2007,"Error retrieving server list"),
    ERROR_RETRIEVING_UDP_SERVER_LIST(2008,"Error retrieving udp server list"),
    VPN_CONNECTION_ERROR(2009,"VPN connection error"),
    FAILURE_CREATE_NEW_USER(20010,"Failure to create new user"),
    FAILURE_RETRIEVING_UDP_SERVER_LIST(20011,"Failure to retrieve udp server list"),
    FAILURE_RETRIEVING_SERVER_LIST(20012,"Failure to retrieve server list"),
    ERROR_VPN_CONNECTION(20013,"Failed to connect to vpn server"),
    ERROR_TLS_HANDSHAKE(20013,"Tls error handshake"),

    INIT_ERROR(20014,"Init error"),
    STATE_ERROR(20015,"State error"),
    ERROR_RETRIEVING_SERVER_LIST_EMPTY(2016,"Error retrieving server list empty"),
    /**
     * Shares its description with ERROR_RETRIEVING_SERVER_LIST (2007), so the two differ only by
     * name and id in a report.
     */
    ERROR_SERVER_LIST(2017,"Error retrieving server list"),
    ERROR_UDP_SERVER_LIST(2018,"Error retrieving udp server list"),
    FAILURE_SERVER_LIST(2019,"Fail to read server list"),
    FAILURE_UDP_SERVER_LIST(2020,"Fail to read udp server list")
    ;

    /**
     * Sent as eventId; only the constructor assigns it.
     */
    private int id;
    /**
     * Sent as eventDescription, a readable label beside the machine-readable name.
     */
    private String description;

    /**
     * Runs once for each constant, when the enum class is first loaded.
     */
    StatEvents(int id, String description){
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
