/*
 * Maps each server response shape to an NWResultBundle, choosing flag, message and object from a
 * status key and caching parts of successful responses. Most methods read a boolean Status and a
 * Message string. The cell-location, payment and distance-matrix parsers instead use an integer
 * result, a Status string and a lowercase status. Every method builds a new bundle, so results
 * never share state. Preference writes run inside the try in code order, so a key that is missing
 * later can leave earlier writes in place while the bundle reports failure.
 */
package com.ixnoria.deliveryapp.net.parser;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.net.utils.NWUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static parsers that turn server JSON into NWResultBundle. flag is true only for the success
 * status each one expects. A JSONException on a required key gives flag false, and most set
 * NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON) as the message. Several also write to
 * Manager's preference data as a side effect.
 */
public class Parser {

    /**
     * On success the JSON text of the Forms array is both the returned message and the cached
     * label data, and the sync time is stored as the current epoch milliseconds.
     */
    public static NWResultBundle parseMasterLabelResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            // A missing or non-boolean Status jumps straight to the catch, with nothing cached.
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                // If Forms is missing or is not an array, the exception skips both cache writes.
                nwResultBundle.message = jsonObject.getJSONArray("Forms").toString();
                nwResultBundle.flag = true;
                Manager.getInstance().getPreferenceData().setLabelMasterData(nwResultBundle.message);
                Manager.getInstance().getPreferenceData().setLabelMasterSyncTime(System.currentTimeMillis());
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the other parsers, no message is set here, so a malformed response leaves
            // message at the bundle's default.
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * On success object holds the whole response; on failure object is not set, so callers should
     * read it only when flag is true.
     */
    public static NWResultBundle parseCommonResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                // A false Status returns the server's own Message; if Message is also missing, the
                // catch path supplies the generic JSON message instead.
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * On success the whole response text is cached as splash data and is also returned as object.
     */
    public static NWResultBundle parseSplashScreenMasterDataResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                // The cache is written before Message is read. A success response without Message
                // therefore still updates the cache but returns flag false with the
                // EXCEPTION_CODE_FOR_JSON message.
                Manager.getInstance().getPreferenceData().setSplashScreenCacheData(jsonObject.toString());
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * Uses the same order as the splash parser: the dashboard cache is written before Message is
     * read, so a success response without Message is still cached.
     */
    public static NWResultBundle parseDashboardScreenMasterDataResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                Manager.getInstance().getPreferenceData().setDashboardScreenCacheData(jsonObject.toString());
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * Follows the same write-then-read order for the menu cache, with the same result when Message
     * is missing.
     */
    public static NWResultBundle parseDashboardMenuMasterDataResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                Manager.getInstance().getPreferenceData().setDashboardMenuCacheData(jsonObject.toString());
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * No Status is checked. Any response carrying Message gives flag true, even one the server
     * marks as failed, so the caller must judge the outcome from object. Only a missing Message
     * gives flag false.
     */
    public static NWResultBundle parseMobileNumberCheckResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            nwResultBundle.message = jsonObject.getString("Message");
            nwResultBundle.flag = true;
            nwResultBundle.object = jsonObject;
            return nwResultBundle;
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    public static NWResultBundle parseOTPResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                // OTPCode is optional. When present it is stored before Message is read, so a
                // response with OTPCode but no Message still stores the code yet returns flag
                // false.
                if (jsonObject.has("OTPCode")) {
                    Manager.getInstance().getPreferenceData().setTempOTP(jsonObject.getString("OTPCode"));
                }
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * On success the writes run in this order: user details, access token, token type, role ID,
     * role name, optional driver ID, then login status. Example: a success response lacking
     * RoleName stores the details, access token, token type and role ID, then throws, which leaves
     * login status unset and flag false.
     */
    public static NWResultBundle parseSignUpResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                Manager.getInstance().getPreferenceData().setUserDetailsJsonString(jsonObject.toString());
                Manager.getInstance().getPreferenceData().setAccessToken(jsonObject.getString("access_token"));
                Manager.getInstance().getPreferenceData().setTokenType(jsonObject.getString("token_type"));
                Manager.getInstance().getPreferenceData().setRoleID(jsonObject.getString("RoleID"));
                Manager.getInstance().getPreferenceData().setRoleName(jsonObject.getString("RoleName"));
                // Without DriverID the stored user ID is left unchanged.
                if (jsonObject.has("DriverID")) {
                    Manager.getInstance().getPreferenceData().setUserID(jsonObject.getString("DriverID"));
                }
                // Login status is set before Message is read. A response that has every credential
                // but no Message therefore returns flag false while the user is already marked
                // logged in.
                Manager.getInstance().getPreferenceData().setUserLoginStatus(true);
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * On success the whole response is cached as location data before Message is read.
     */
    public static NWResultBundle parseLocationMasterResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            boolean responseStatus = jsonObject.getBoolean("Status");
            if (responseStatus) {
                Manager.getInstance().getPreferenceData().setLocationCacheData(jsonObject.toString());
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("Message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * Uses an integer result code, not Status, and only 200 counts as success. object is the
     * nested data object rather than the whole response, and message is empty.
     */
    public static NWResultBundle parseCellLocResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            int result = jsonObject.getInt("result");
            if (result == 200) {
                nwResultBundle.message = "";
                nwResultBundle.flag = true;
                // If data is missing, the exception path returns flag false even when result is
                // 200.
                nwResultBundle.object = jsonObject.getJSONObject("data");
                return nwResultBundle;
            } else {
                // Any other result code gives a fixed message rather than one taken from the
                // response.
                nwResultBundle.message = "Error!";
                nwResultBundle.flag = false;
                return nwResultBundle;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * Status is read as a string and compared with Constants.SUCCESS ignoring case. The message
     * key is lowercase here, unlike the Message key in the other parsers.
     */
    public static NWResultBundle parsePaymentResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            String status = jsonObject.getString("Status");
            if (status.equalsIgnoreCase(Constants.SUCCESS)) {
                nwResultBundle.message = jsonObject.getString("message");
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                nwResultBundle.message = jsonObject.getString("message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }

    /**
     * Success is a lowercase status key equal to ok in any case. message is not set in that case,
     * so only object carries the data.
     */
    public static NWResultBundle parseMapMatrixDistanceResponse(JSONObject jsonObject) {
        NWResultBundle nwResultBundle = new NWResultBundle();
        try {
            String status = jsonObject.getString("status");
            if (status.equalsIgnoreCase("ok")) {
                nwResultBundle.flag = true;
                nwResultBundle.object = jsonObject;
                return nwResultBundle;
            } else {
                // If error_message is absent, the exception path replaces it with the generic JSON
                // message.
                nwResultBundle.message = jsonObject.getString("error_message");
                nwResultBundle.flag = false;
                return nwResultBundle;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nwResultBundle.message = NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON);
            nwResultBundle.flag = false;
            return nwResultBundle;
        }
    }
}
