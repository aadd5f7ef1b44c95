/*
 * Holds preference keys, placeholder tokens, URL templates, account and plan values, and time
 * spans in milliseconds as static finals shared across the app. The URL templates carry tokens
 * whose text equals other constants here. PAYMENT_URL contains the values of PAYMENT_ID, USER_ID
 * and DEVICE_ID, and ACCOUNT_URL contains the value of USER_MOBILE_NUMBER_REGEX. Those constants
 * can therefore serve as the search strings when the tokens are replaced.
 */
package com.garnolia.utils;

public class Constants {
	public static final String PAYMENT_URL = "https://www.vpnvendor.example/buy/?os=portable&id=PAYMENT_ID&usr=USER_ID&did=DEVICE_ID";
	public static final String PAYMENT_ID = "PAYMENT_ID";
	public static final String USER_ID = "USER_ID";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String DEVICE_OS = "DeviceOS";
	public static final String ONE_YEAR_ID = "100";
	public static final String TWO_YEAR_ID = "200";
	public static final String THREE_YEAR_ID = "300";
	/**
	 * The text has no regex metacharacters, so used as a pattern it matches itself literally.
	 */
	public static final String USER_MOBILE_NUMBER_REGEX = "USER_MOBILE_NUMBER";
	public static final String ACCOUNT_URL = "https://www.vpnvendor.example/dashboard/?usr=USER_MOBILE_NUMBER&token=YOUR_TOKEN";
	public static final String DEFAULT_PROXY_SERVER_ADDRESS = "cdn-uk2.vpncloud.example";
	public static final String MAIN_TIME_FORMAT = "yyyy-MM-dd";
	public static final String API_ID = "YOUR_API_ID";
	/**
	 * Boxed as Integer and unboxed where startForeground takes it; one fixed id lets the service
	 * replace its status notification.
	 */
	public static final Integer NOTIFY_ID_VPN_STATUS = 36127;
	public static final String PREF_AVAILABLE_PROXY_SERVERS = "pref_available_proxy_servers";
	public static final String PREF_DEFAULT_PROXY_SERVER = "pref_default_proxy_server";
	public static final String PROXY_SERVER_EUROPE = "Europe";
	public static final String PROXY_SERVER_USA = "US";
	public static final String WATS_APP_ACCOUNT = "15555550100";
	public static final String PRIVACY_POLICY_URL = "https://api2.vpncloud.example/portableapi/appPrivacypolicy.html";
	public static final String TERMS_AND_CONDITIONS_URL = "https://api2.vpncloud.example/portableapi/appTCpublish.html";
	/**
	 * Day counts: 730 is 2 × 365 and 1095 is 3 × 365.
	 */
	public static final String PACKAGE_ONE_YEAR = "365";
	public static final String PACKAGE_TWO_YEAR = "730";
	public static final String PACKAGE_THREE_YEAR = "1095";
	/**
	 * Name of the private SharedPreferences file the VPN listener service opens.
	 */
	public static final String PREF_KEY = "iZoneApp";
	public static final String INACTIVE = "inactive";
	public static final String ACTIVE = "active";
	public static final String APP_DB = "izone-db";
	public static final String TEST_ACCOUNT = "11111111111";
	public static final String TEST_SMS_CODE = "555555";
	public static final String UNLIMITED_PLAN = "UL";
	public static final String PREF_PLAN_LIMITED = "pref_plan_limited";
	public static final String PREF_LOGGED_IN = "IS_LOGGED_IN";
	public static final String PREF_FIRST_RUN = "IS_FIRST_RUN";
	public static final String PREF_FIRST_SESSION = "IS_FIRST_SESSION";
	public static final String PREF_NUMBER = "VisibleNumber";
	public static final String PREF_CODE = "CODE";
	public static final String PREF_CODE_SMALL = "_Code";
	public static final String PREF_PACKAGE_STATUS = "PackageStatus";
	public static final String PREF_USER_ID = "Number";
	public static final String PREF_TEMP_USER_ID = "temp_number";
	/**
	 * Same key text as DEVICE_ID, which the VPN listener service reads to build its VpnManager.
	 */
	public static final String PREF_DEVICE_ID = DEVICE_ID;
	public static final String PREF_SERVER_DEVICE_ID = "serverDeviceId";
	public static final String PREF_CARRIER = "carier";
	public static final String PREF_DEFAULT_NA = "N/A";
	public static final String PREF_DEFAULT_BIG = "DEFAULT";
	public static final String PREF_DEFAULT_SMALL = "Default";
	public static final String PREF_COUNTRY_STR = "countri";
	public static final String PREF_COUNTRY = "<COUNTRY>";
	public static final String PREF_CITY = "<CITY>";
	public static final String PREF_COUNTRY_CODE = "<COUNTRY_CODE>";
	public static final String PREF_SID_STR = "sidStr";
	public static final String PREF_LAST_VERSION_NUMBER_IZONE = "last_version_number_izone";
	/**
	 * Set true when the disconnect action stops a live VPN, and false again on CONNECTED.
	 */
	public static final String PREF_DISCONNECTED_BY_SCREEN_OFF = "disconnected_by_screen_off";
	/**
	 * The VPN listener service writes it as true each time it gives up reconnecting.
	 */
	public static final String PREF_DISCONNECTED_BY_NETWORK = "disconnected_by_network";
	public static final String PREF_IS_RECONNECT_MOBILE = "prefIsReconnectMobile";
	public static final String PREF_IS_RECONNECT_WIFI = "prefIsReconnectWifi";
	public static final String PREF_IS_DEVICE_UNKNOWN = "pref_is_device_unknown";
	public static final String PREF_DEVICE_EXPIRY_DATE = "pref_device_expiry_date";
	/**
	 * Default for both reconnect preferences, so reconnecting is on unless a stored value says
	 * otherwise.
	 */
	public static final boolean DEFAULT_IS_RECONNECT = true;
	/**
	 * The L suffix makes the product a long. The same span is the ping task's delay and period.
	 */
	public static final long TEN_SECONDS = 10 * 1000L;
	/**
	 * The steps of the reconnect backoff: 10, 20, 60 and 600 s.
	 */
	public static final long FIRST_PERIOD = TEN_SECONDS;
	public static final long SECOND_PERIOD = TEN_SECONDS * 2;
	public static final long THIRD_PERIOD = TEN_SECONDS * 6;
	public static final long FOURTH_PERIOD = TEN_SECONDS * 60;

	/**
	 * 86400 × 1000 gives 86,400,000 ms; ONE_HOUR works out to 60 × 60,000 = 3,600,000 ms.
	 */
	public static final long ONE_DAY = 86400 * 1000L;
	public static final long ONE_MINUTE = 60 * 1000L;
	public static final long ONE_SECOND = 1000L;
	public static final long ONE_HOUR = ONE_MINUTE * 60;
	public static final String PREF_BATTERY_OPTIMIZATION_REQUEST_TIME = "battery_optimization_request_time";

public static final String PREF_SKU_DETAILS = "sku_details";
}
