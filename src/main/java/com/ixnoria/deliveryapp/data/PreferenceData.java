package com.ixnoria.deliveryapp.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixnoria.deliveryapp.core.Manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save data in preference file
 */

public class PreferenceData {

    /**
     * Two files are used. SUB is reached through mEditor and wiped by clearData. CORE holds intro,
     * first-open, language and driver distance values, which survive clearData.
     */
    private static final String SUB_PREFERENCES = "VIVA_SUB";
    private static final String CORE_PREFERENCES = "VIVA_CORE";

    private Manager mManager;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;


    /**
     * Needs Manager to already hold an application context. One editor is kept and reused by every
     * SUB setter, and each put is followed by its own commit.
     */
    public PreferenceData() {

        mManager = Manager.getInstance();
        mContext = mManager.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences(SUB_PREFERENCES, Activity.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Clears only the SUB file, which removes login status, tokens, user id, role, OTP, labels and
     * every cache. Everything in CORE is kept. commit writes to disk on the calling thread.
     */
    public void clearData() {

        mEditor.clear().commit();
    }



    /**
     * Set the introduction viewed once status
     *
     * @param status set to true if intro viewed once and set to false if intro never viewed or intro reset intentionally
     */
    public void setIntroViewedStatus(boolean status) {
        // CORE setters open a fresh editor each time. commit blocks until the write finishes, and
        // its boolean result is ignored.
        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = spCore.edit();
        editor.putBoolean(Constants.INTRO_SCREEN_STATUS, status);
        editor.commit();
    }

    /**
     * Return true if the introduction has been viewed before by user
     *
     * @return intro viewed status from shared preference
     */
    public boolean isIntroViewedOnce() {

        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        if (spCore != null) {
            return spCore.getBoolean(Constants.INTRO_SCREEN_STATUS, false);
        }

        return false;
    }


    /**
     * Set the application opened once status
     *
     * @param status set to true if the application has been opened once
     */
    public void setApplicationOpenedStatus(boolean status) {
        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = spCore.edit();
        editor.putBoolean(Constants.APP_OPENED_ONCE_STATUS, status);
        editor.commit();
    }

    /**
     * Return true if the application has been opened before
     *
     * @return application opened status from shared preference
     */
    public boolean isApplicationOpenedOnce() {

        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        if (spCore != null) {
            return spCore.getBoolean(Constants.APP_OPENED_ONCE_STATUS, false);
        }

        return false;
    }

    /**
     * Returns 0 when nothing is saved. It is stored as a float, which keeps about 7 significant
     * digits, so 12345678.9 m comes back as 12345679. The value is kept in CORE so it survives
     * clearData.
     */
    public float getDriverCoveredDistance() {

        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        if (spCore != null) {
            return spCore.getFloat(Constants.DRIVER_COVERED_DISTANCE, 0);
        }
        return 0f;
    }

    public void setDriverCoveredDistance(float distanceInMeters) {

        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = spCore.edit();
        editor.putFloat(Constants.DRIVER_COVERED_DISTANCE, distanceInMeters);
        editor.commit();
    }


    /**
     * Returns an empty string until a driver id has been saved. Read it together with
     * getDriverCoveredDistance, because the two are written separately.
     */
    public String getDriverIDForSavedCoveredDistance() {

        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        if (spCore != null) {
            return spCore.getString(Constants.DRIVER_ID_FOR_SAVED_COVERED_DISTANCE, "");
        }
        return "";
    }

    public void setDriverIDForSavedCoveredDistance(String driverID) {

        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = spCore.edit();
        editor.putString(Constants.DRIVER_ID_FOR_SAVED_COVERED_DISTANCE, driverID);
        editor.commit();
    }


    /**
     * Returns the language set by the application inside the shared preference. If not set, will return English as default
     *
     * @return saved application language
     */
    public String getApplicationLanguage() {
        // Returns the language name form such as "English" or "Arabic", not a locale code. It
        // defaults to ENGLISH when nothing is saved.
        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        if (spCore != null) {
            return spCore.getString(Constants.APP_LANG, Constants.ENGLISH);
        }

        return Constants.ENGLISH;
    }

    /**
     * Sets the language set by the application inside the shared preference.
     *
     * @param language value of the language as English or Arabic
     */
    public void setApplicationLanguage(String language) {
        SharedPreferences spCore = mContext.getSharedPreferences(CORE_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = spCore.edit();
        editor.putString(Constants.APP_LANG, language);
        editor.commit();
    }


    /**
     * Set to true once the device info has been saved.
     *
     * @param status true if the device info has been saved
     */
    public void setDeviceInfoSaveFlag(boolean status) {

        // Lives in SUB, so clearData resets it to false.
        mEditor.putBoolean(Constants.DEVICE_INFO_SAVE_FLAG, status);
        mEditor.commit();
    }


    /**
     * Return true if the device info has been saved before
     *
     * @return true if the device info has been saved
     */
    public boolean isDeviceInfoSaved() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean(Constants.DEVICE_INFO_SAVE_FLAG, false);
        }

        return false;
    }


    /**
     * Boolean indicating that you login successfully
     *
     * @param status true if your account is currently login in.
     */
    public void setUserLoginStatus(boolean status) {

        mEditor.putBoolean(Constants.LOGIN_STATUS, status);
        mEditor.commit();
    }


    /**
     * to check user login status
     *
     * @return true if your account is currently login in.
     */
    public boolean isUserLoggedIn() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean(Constants.LOGIN_STATUS, false);
        }

        return false;
    }

    /**
     * Returns the saved labels master data
     *
     * @return labels json string
     */
    public String getLabelMasterData() {

        // Returns an empty string when no labels are saved, so callers must cope with "" before
        // parsing.
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.LABELS_MASTER_DATA, "");
        }
        return "";
    }

    /**
     * Setup labels data to the preference storage
     *
     * @param jsonString labels json string
     */
    public void setLabelMasterData(String jsonString) {

        mEditor.putString(Constants.LABELS_MASTER_DATA, jsonString);
        mEditor.commit();
    }

    /**
     * Returns the time at which the label api completes
     */
    public long getLabelMasterSyncTime() {
        // Returns 0 when the labels have never been synced.
        if (mSharedPreferences != null) {
            return mSharedPreferences.getLong(Constants.LABELS_MASTER_SAVE_TIME, 0);
        }
        return 0;
    }

    /**
     * Setup the label sync completion time
     *
     * @param time completion time of the label api
     */
    public void setLabelMasterSyncTime(long time) {
        mEditor.putLong(Constants.LABELS_MASTER_SAVE_TIME, time);
        mEditor.commit();
    }

    /**
     * get the temp OTP retrieved for sign up
     *
     * @return temp OTP from the server
     */
    public String getTempOTP() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.TEMP_OTP_FROM_API, "");
        }

        return "";
    }

    /**
     * setup the temp OTP retrieved for sign up
     *
     * @param tempOtp Temp OTP from the server
     */
    public void setTempOTP(String tempOtp) {
        mEditor.putString(Constants.TEMP_OTP_FROM_API, tempOtp);
        mEditor.commit();
    }


    public String getUserID() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.USER_ID, "");
        }

        return "";
    }

    public void setUserID(String userID) {
        mEditor.putString(Constants.USER_ID, userID);
        mEditor.commit();
    }

    public String getAccessToken() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.ACCESS_TOKEN, "");
        }

        return "";
    }

    public void setAccessToken(String accessToken) {
        mEditor.putString(Constants.ACCESS_TOKEN, accessToken);
        mEditor.commit();
    }

    public String getTokenType() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.TOKEN_TYPE, "");
        }

        return "";
    }

    public void setTokenType(String tokenType) {
        mEditor.putString(Constants.TOKEN_TYPE, tokenType);
        mEditor.commit();
    }


    public String getRoleID() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.ROLE_ID, "");
        }

        return "";
    }

    public void setRoleID(String roleID) {
        mEditor.putString(Constants.ROLE_ID, roleID);
        mEditor.commit();
    }


    public String getRoleName() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.ROLE_NAME, "");
        }

        return "";
    }

    public void setRoleName(String roleName) {
        mEditor.putString(Constants.ROLE_NAME, roleName);
        mEditor.commit();
    }

    public String getUserDetailsJsonString() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.USER_DETAILS, "");
        }
        return "";
    }

    public void setUserDetailsJsonString(String userDetailsJsonString) {
        mEditor.putString(Constants.USER_DETAILS, userDetailsJsonString);
        mEditor.commit();
    }

    public String getUserName() {
        try {
            // An empty or malformed details string, or a missing "Name" key, throws JSONException
            // here. That is caught, and the method returns "". The key match is case-sensitive.
            JSONObject userData = new JSONObject(getUserDetailsJsonString());

            return userData.getString("Name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getUserMobile() {
        try {
            // Behaves the same way as getUserName, using the case-sensitive key "MobileNumber".
            JSONObject userData = new JSONObject(getUserDetailsJsonString());

            return userData.getString("MobileNumber");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * The screen, menu, location and language caches all live in SUB and return "" when unset or
     * after clearData.
     */
    public String getSplashScreenCacheData() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.SPLASH_SCREEN_CACHE_DATA, "");
        }
        return "";
    }

    public void setSplashScreenCacheData(String splashScreenCacheData) {
        mEditor.putString(Constants.SPLASH_SCREEN_CACHE_DATA, splashScreenCacheData);
        mEditor.commit();
    }


    public String getDashboardScreenCacheData() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.DASHBOARD_SCREEN_CACHE_DATA, "");
        }
        return "";
    }

    public void setDashboardScreenCacheData(String dashboardScreenCacheData) {
        mEditor.putString(Constants.DASHBOARD_SCREEN_CACHE_DATA, dashboardScreenCacheData);
        mEditor.commit();
    }

    public String getDashboardMenuCacheData() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.DASHBOARD_MENU_CACHE_DATA, "");
        }
        return "";
    }

    public void setDashboardMenuCacheData(String dashboardMenuCacheData) {
        mEditor.putString(Constants.DASHBOARD_MENU_CACHE_DATA, dashboardMenuCacheData);
        mEditor.commit();
    }


    public String getLocationCacheData() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.LOCATION_MASTER_CACHE_DATA, "");
        }
        return "";
    }

    public void setLocationCacheData(String cacheData) {
        mEditor.putString(Constants.LOCATION_MASTER_CACHE_DATA, cacheData);
        mEditor.commit();
    }


    public String getSelectedLocationCacheData() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.CURRENT_SELECTED_LOCATION_CACHE_DATA, "");
        }
        return "";
    }

    public void setSelectedLocationCacheData(String cacheData) {
        mEditor.putString(Constants.CURRENT_SELECTED_LOCATION_CACHE_DATA, cacheData);
        mEditor.commit();
    }

    public String getLocationHistoryData() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.LOCATION_HISTORY_CACHE_DATA, "");
        }
        return "";
    }

    public void setLocationHistoryData(String cacheData) {
        mEditor.putString(Constants.LOCATION_HISTORY_CACHE_DATA, cacheData);
        mEditor.commit();
    }


    /**
     * Holds the cell location as a string. It returns "" when none has been saved.
     */
    public String getLatestMobileTowerLocation() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.CURRENT_DEVICE_CELL_LOCATION, "");
        }
        return "";
    }

    public void setLatestMobileTowerLocation(String cellLocation) {
        mEditor.putString(Constants.CURRENT_DEVICE_CELL_LOCATION, cellLocation);
        mEditor.commit();
    }

    public String getLanguageMasterData() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(Constants.LANGUAGE_DATA_CACHE_DATA, "");
        }
        return "";
    }

    public void setLanguageMasterData(String languageMasterData) {
        mEditor.putString(Constants.LANGUAGE_DATA_CACHE_DATA, languageMasterData);
        mEditor.commit();
    }


}
