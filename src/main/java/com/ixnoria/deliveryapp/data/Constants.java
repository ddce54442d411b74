/*
 * Collects the app's fixed values as static final fields: stored-preference and cache keys, result
 * words, language names and codes, numeric ids for API requests, activity request and result
 * codes, client error codes and permission request codes. It holds no state. PreferenceData reads
 * and writes most of the keys. Because it extends Urls, any static fields Urls declares can also
 * be reached as Constants members.
 */
package com.ixnoria.deliveryapp.data;

/**
 * Static constants and configurations for all the application components
 */


public class Constants extends Urls {

    /**
     * Every stored key below is built as PKG plus a suffix, so INTRO_SCREEN_STATUS becomes
     * "com.ixnoria.deliveryapp.VIEWED_ONCE". Changing PKG renames all of them at once, and
     * PreferenceData would then read back its defaults ("", false, 0) for values saved under the
     * old names.
     */
    public static final String PKG = "com.ixnoria.deliveryapp";

    /* Shared preference keys */
    public static final String TAG = "VIVA";
    /**
     * PreferenceData keeps INTRO_SCREEN_STATUS, APP_OPENED_ONCE_STATUS, APP_LANG and the two
     * driver distance keys in the VIVA_CORE file. clearData only empties VIVA_SUB, so these values
     * survive a logout-style wipe, while login, token, role and user keys do not.
     */
    public static final String INTRO_SCREEN_STATUS = PKG + ".VIEWED_ONCE";
    public static final String APP_LANG = PKG + ".APP_LANG";
    public static final String APP_OPENED_ONCE_STATUS = PKG + ".APP_OPENED_ONCE_STATUS";
    public static final String DRIVER_ID_FOR_SAVED_COVERED_DISTANCE = PKG + ".DRIVER_ID_FOR_SAVED_COVERED_DISTANCE";
    public static final String DRIVER_COVERED_DISTANCE = PKG + ".DRIVER_COVERED_DISTANCE";
    public static final String PREFERRED_LOCALE_LANG = PKG + ".PREFERRED_LOCALE_LANG";
    public static final String LOGIN_STATUS = PKG + ".LOGIN_STATUS";
    public static final String TEMP_OTP_FROM_API = PKG + ".TEMP_OTP_FROM_API";
    public static final String USER_ID = PKG + ".USER_ID";
    public static final String DEVICE_INFO_SAVE_FLAG = PKG + ".DEVICE_INFO_SAVE_FLAG";
    public static final String ACCESS_TOKEN = PKG + ".ACCESS_TOKEN";
    public static final String TOKEN_TYPE = PKG + ".TOKEN_TYPE";
    public static final String USER_DETAILS = PKG + ".USER_DETAILS";
    public static final String ROLE_ID = PKG + ".ROLE_ID";
    public static final String ROLE_NAME = PKG + ".ROLE_NAME";
    public static final String LABELS_MASTER_DATA = PKG + ".LABELS_MASTER_DATA";
    public static final String LABELS_MASTER_SAVE_TIME = PKG + ".LABELS_MASTER_SAVE_TIME";
    public static final String LOCATION_MASTER_CACHE_DATA = PKG + ".LOCATION_MASTER_CACHE_DATA";
    public static final String CURRENT_SELECTED_LOCATION_CACHE_DATA = PKG + ".CURRENT_SELECTED_LOCATION_CACHE_DATA";
    public static final String LOCATION_HISTORY_CACHE_DATA = PKG + ".LOCATION_HISTORY_CACHE_DATA";
    public static final String CURRENT_DEVICE_CELL_LOCATION = PKG + ".CURRENT_DEVICE_CELL_LOCATION";
    public static final String LOCATION_CHANGED_ACTION = PKG + ".LOCATION_CHANGED_ACTION";
    public static final String LANGUAGE_DATA_CACHE_DATA = PKG + ".LANGUAGE_DATA_CACHE_DATA";

    /* Cache data keys */
    public static final String SPLASH_SCREEN_CACHE_DATA = PKG + ".SPLASH_SCREEN_CACHE_DATA";
    /**
     * PreferenceData stores these cached screen strings in VIVA_SUB, so clearData removes them
     * together with the login state.
     */
    public static final String DASHBOARD_SCREEN_CACHE_DATA = PKG + ".DASHBOARD_SCREEN_CACHE_DATA";
    public static final String DASHBOARD_MENU_CACHE_DATA = PKG + ".DASHBOARD_MENU_CACHE_DATA";

    /* Result states*/
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";
    public static final String EXIT = "exit now";
    /**
     * Both values are above Activity.RESULT_FIRST_USER (1), so as activity results they cannot be
     * mistaken for RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_LOGIN_SUCCESS = 201;
    public static final int SESSION_EXPIRED = 202;

    /* Language constants*/
    public static final String ENGLISH = "English";
    /**
     * These are language names, not locale codes. PreferenceData saves one of them under APP_LANG
     * and returns ENGLISH when nothing has been saved.
     */
    public static final String ARABIC = "Arabic";

    /**
     * "ar" is the ISO 639-1 code for Arabic, so it is kept apart from the ARABIC name above.
     * Compare against the one that matches the value's source.
     */
    public static final String ARABIC_LANG = "ar";
    public static final String DEFAULT_LANG = "default";

    /**
     * Unlike the preference keys above, this key has no PKG prefix.
     */
    public static final String LOCALE_SETTINGS_KEY ="locale_settings";


    /**
     * Indexes for api calling
     **/
    public static final int T_COMMON_GET = 400;
    /**
     * The ids from 4001 to 4018 rise by one with no gaps. A new request type needs a value not
     * used here so that each id stays distinct.
     */
    public static final int T_COMMON_POST = 4001;
    public static final int T_SYNC_SPLASH_SCREEN_DATA = 4002;
    public static final int T_SYNC_DASHBOARD_SCREEN_DATA = 4003;
    public static final int T_SYNC_LABELS = 4004;
    public static final int T_MOBILE_NUMBER_CHECK = 4005;
    public static final int T_OTP_REQUEST = 4006;
    public static final int T_LOGIN = 4007;
    public static final int T_SET_PASSWORD = 4008;
    public static final int T_OTP_RESEND_REQUEST = 4009;
    public static final int T_GET_PROFILE_DATA = 4010;
    public static final int T_DASHBOARD_MENU_URL = 4011;
    public static final int T_SIGN_UP_URL = 4012;
    public static final int T_GET_SERVICE_LOCATION = 4013;
    public static final int T_FORGOT_PASSWORD_LOCATION = 4014;
    public static final int T_GET_CELL_LOCATION = 4015;
    public static final int T_GET_ALL_SUBSCRIPTION_DATA = 4016;
    public static final int T_GET_PRICE_DATA =4017;
    public static final int T_GET_KENT_PAYMENT_URL =4018;




    /**
     * Intent request codes
     **/

    public static final int INTENT_FOR_LOCALE_SETTINGS = 1;
    /**
     * Request codes in this group run from 1 to 21, and 14 is not used.
     */
    public static final int INTENT_FOR_FULLSCREEN = 2;
    public static final int INTENT_FOR_LOGIN = 3;
    public static final int INTENT_FOR_SET_LOCATION = 4;
    public static final int INTENT_FOR_SELECT_MEAL = 5;
    public static final int INTENT_FOR_MY_CART = 6;
    public static final int INTENT_FOR_SELECT_ADDRESS = 7;
    public static final int INTENT_FOR_ADD_NEW_ADDRESS = 8;
    public static final int INTENT_FOR_PAYMENT = 9;
    public static final int INTENT_FOR_EDIT_ADDRESS = 10;
    public static final int INTENT_FOR_NO_LOCATION = 11;
    public static final int INTENT_FOR_FOOD_SELECTION = 12;
    public static final int INTENT_FOR_SCHEDULE = 13;
    public static final int INTENT_FOR_ORDERS_HISTORY = 15;
    public static final int INTENT_FOR_UPDATE_USER_INFO = 16;
    public static final int INTENT_FOR_NOTIFICATION = 17;
    public static final int INTENT_FOR_ORDER_DETAILS_DISPLAY = 18;
    public static final int INTENT_FOR_PAY_FAILED_ORDER_DETAILS_DISPLAY = 19;
    public static final int INTENT_FOR_CORPORATE_ORDER = 20;
    public static final int INTENT_FOR_GIFT_MEAL = 21;
    /**
     * Placed at 20021, away from the 1 to 21 run, so it cannot clash with those codes.
     */
    public static final int INTENT_FOR_PASSWORD_SET_FROM_PROFILE = 20021;


    /**
     * FORM INTENT VALUES
     **/
    public static final int INTENT_FOR_OTP_VERIFY_FROM_LOGIN = 2001;
    /**
     * Login-flow codes run from 2001 to 2007. The FROM_ codes that follow use separate values
     * (101, 1200 to 1202, 7000).
     */
    public static final int INTENT_FOR_PASSWORD_SET_FROM_LOGIN = 2002;
    public static final int INTENT_FOR_FORGOT_PASSWORD_FROM_LOGIN = 2003;
    public static final int INTENT_FOR_FORGOT_PASSWORD_FROM_FORGOT_PASSWORD_TO_SET_PASSWORD = 2004;
    public static final int INTENT_FOR_OTP_VERIFY_FROM_FORGOT_PASS = 2005;
    public static final int INTENT_FOR_REGISTRATION_FROM_LOGIN = 2006;
    public static final int INTENT_FOR_SET_LOCATION_FROM_LOGIN = 2007;
    public static final int INTENT_FROM_HOME = 7000;
    public static final int INTENT_FROM_HOME_LANGUAGE_SETTING = 101;
    public static final int INTENT_FROM_MY_CART = 1202;
    public static final int INTENT_FROM_PAYMENT = 1201;
    public static final int INTENT_FROM_SELECT_MEAL = 1200;


    /**
     * FORM INTENT RESULT CODES
     **/
    public static final int INTENT_RESULT_CODE_LOGOUT_SUCCESS = 70002;
    /**
     * Every result code here is above Activity.RESULT_FIRST_USER, so none collides with RESULT_OK
     * (-1) or RESULT_CANCELED (0). A caller must check them before the generic cases.
     */
    public static final int INTENT_RESULT_CODE_SET_LOCATION_USER_CANCELLED = 70001;
    public static final int BACK_TO_DASHBOARD = 10001;
    public static final int EDIT_CART = 10002;
    public static final int CANCEL_SUBSCRIPTION = 10003;
    public static final int BACK_TO_SELECT_MEAL = 10003;
    public static final int BACK_TO_ORDER_LIST = 10004;
    public static final int MANUAL_CANCEL_PAYMENT = 10005;


    /**
     * Client exception types:
     **/
    public static final int EXCEPTION_CODE_FOR_NW_UNAVAILABLE = 1799;
    public static final int EXCEPTION_CODE_FOR_NW_TIMEOUT = 1800;
    public static final int EXCEPTION_CODE_FOR_JSON = 1801;
    public static final int EXCEPTION_CODE_FOR_IO = 1802;
    public static final int EXCEPTION_CODE_FOR_CLIENT_PROTOCOL = 1803;
    public static final int EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING = 1804;
    public static final int EXCEPTION_CODE_FOR_NUMBER_FORMAT_EXCEPTION = 1805;
    public static final int EXCEPTION_CODE_FOR_SERVER_DOWN = 1806;

    public static final int EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS = 1807;

    /**
     * These two lie outside the consecutive 1799 to 1807 run, so a range check over that run would
     * not match REQUEST_ERROR (18090) or EOF (18022).
     */
    public static final int EXCEPTION_CODE_FOR_REQUEST_ERROR = 18090;
    public static final int EXCEPTION_CODE_FOR_EOF = 18022;

    /*Permissions */
    public static final int PERMISSION_REQUEST = 1;
    public static final int EXTRA_PERMISSION_REQUEST = 2;
    /**
     * 9000 is not used by any other request code in this class.
     */
    public static final int LOCATION_PICKER_MAP_REQUEST_CODE = 9000;


}
