/*
 * Serves as the app's Application object. onCreate sets up the image loader, publishes the
 * instance and the application context through static accessors, creates the preference store,
 * applies the saved language, and configures the banner slider and toast styling. Other code
 * reaches shared state through getInstance() and getAppContext(), which return null until onCreate
 * has run, and through public fields holding labels, cached JSON lists and driver attendance
 * flags. The language is kept in default shared preferences under one key and applied by replacing
 * the locale in the resources' configuration. getSIMLocation turns the serving GSM cell into a
 * postal address by querying a web geolocation service with the cell identifiers,
 * reverse-geocoding the returned coordinates and saving the result; every callback it makes
 * carries flag true.
 */
package com.ixnoria.deliveryapp.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;
import com.ixnoria.deliveryapp.R;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.data.PreferenceData;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.utils.BitmapUtils;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.WindowsUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.com.bannerslider.ImageLoadingService;
import ss.com.bannerslider.Slider;

public class Manager extends Application {

	private static final String CLASS_NAME = Manager.class.getName();
	/**
	 * Assigned in onCreate, so getInstance() returns null if called before the application has
	 * been created.
	 */
	private static Manager sManager;
	public PreferenceData preferenceData;
	/**
	 * Holds the application context rather than an activity's, assigned in onCreate;
	 * getAppContext() and getAppLanguage() depend on it being set.
	 */
	private static Context sContext;
	public int savedSubscriptionId = 0;

	public static Manager getInstance() {
		return sManager;
	}

	public static Context getAppContext() {
		return sContext;
	}


    /**
     * An empty or null lang falls back to Locale.getDefault(). For example, "ar" gives the locale
     * ar, and setLayoutDirection then derives a right-to-left layout direction from it. The new
     * configuration is applied to the resources of the given context.
     */
    public static void updateLanguage(Context context , String lang){

        Configuration cfg = new Configuration();
        if (!TextUtils.isEmpty(lang))
            cfg.locale = new Locale(lang);
        else
            cfg.locale = Locale.getDefault();

        cfg.setLayoutDirection(cfg.locale);
        context.getResources().updateConfiguration(cfg, context.getResources().getDisplayMetrics());

        Log.v(Constants.TAG, "getSelectedLanguage : lang :" + context.getResources().getDisplayMetrics());
    }

    /**
     * With nothing saved the stored value is "", so the overload above uses the default locale.
     */
    public static void updateLanguage(Context context){

        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.LOCALE_SETTINGS_KEY, "");
        Log.v(Constants.TAG, "getSelectedLanguage : lang :"+lang);
        updateLanguage(context, lang);
    }


    /**
     * Returns "" when no language has been saved, unlike getAppLanguage(), which returns "en" in
     * that case.
     */
    public static String getSelectedLanguage(Context context){

        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.LOCALE_SETTINGS_KEY, "");
        Log.v(Constants.TAG, "getSelectedLanguage : lang :"+lang);
        return lang;
    }
    /**
     * Defaults to "en" when nothing is saved. It reads through sContext, so it must not be called
     * before onCreate has run.
     */
    public static String getAppLanguage(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(sContext);
        String lang=sp.getString(Constants.LOCALE_SETTINGS_KEY,"en");
        return lang;
    }


    /**
     * Label strings start empty and are never assigned by this class.
     */
    public String done= "";
    public String yes= "";
    public String no= "";
    public String please_wait= "";
    public String back= "";
    public String ok= "";
    public String cancel= "";
    public String save= "";
    public String work_in_progress = "";
    public String navigation_drawer_open= "";
    public String navigation_drawer_close= "";
    public String no_nw_connection= "";
    public String logout= "";
    public String login="";
    public String setup="";

    public String Knet = "";
    public String payment_in_progress = "";
    public String try_again = "";
    public String transaction_cancel = "";
    public String card_name = "";
    public String transaction_failed = "";
    public String order_no = "";
    public String ops = "";
    /**
     * Cached lists start as empty arrays rather than null, so readers can iterate them without a
     * null check.
     */
    public JSONArray corporateOrderTypeMasterJsonArray = new JSONArray();

    public JSONObject selectedAddressCacheForEdirJsonObject = null;

    public JSONArray areaListDataJsonArray = new JSONArray();
    public JSONArray paymentMethodsListDataJsonArray = new JSONArray();

    /**
     * Attendance state lives in the Application instance, so it starts at 0 and false each time
     * the process starts.
     */
    public int mDriverAttendanceID = 0;
    public int mDriverAttendanceBreakID = 0;
    public boolean mIsCheckInDone = false;
    public boolean mIsCheckOutDone = false;
    public boolean mIsBreakStartDone = false;
    public boolean mIsBreakEndDone = false;
    public boolean mIsAlreadyOrderStarted = false;
    public boolean isInKentPage = false;

    public String driverCoveredKM = "0 KM";


	public Bitmap getCommonBackgroundBitmap() {
        return commonBackgroundBitmap;
    }


    /**
     * Decodes the given drawable resource, sampled down to half the screen size.
     *
     * @param id resource id of the bitmap to decode
     * @return The decoded bitmap
     */
    public Bitmap getFormattedBitmap(int id) {

        // The requested size is half the screen in each direction. For example, a 1080x1920 screen
        // passes 540 and 960 as the target width and height.
        return BitmapUtils.decodeSampledBitmapFromResource(getResources(),id,WindowsUtils.getWidth(sContext)/2,WindowsUtils.getHeight(sContext)/2);
    }


    private Bitmap commonBackgroundBitmap;

	/**
	 * The order matters: sManager and sContext are assigned before updateLanguage(sContext) and
	 * before MyImageLoadingService receives sContext, because both need a non-null context.
	 * super.onCreate() is called last.
	 */
	public void onCreate() {

        NLogger.LOG(CLASS_NAME, "Application Start now !!! onCreate");
		// Uses the loader's default configuration built from the application context.
		ImageLoaderConfiguration config  = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		ImageLoader.getInstance().init(config);
		sManager = this;
		sContext = getApplicationContext();

		// Created eagerly here; getPreferenceData() also recreates it if the field has been set to
		// null.
		preferenceData = new PreferenceData();

        updateLanguage(sContext);

        /*
            Initialize slider
         */
        Slider.init(new MyImageLoadingService(sContext));

        //Config Toasty
        Toasty.Config.getInstance()
                .setErrorColor(getResources().getColor(R.color.red3))
                .setInfoColor(getResources().getColor(R.color.darkYellow3))
                .setSuccessColor(getResources().getColor(R.color.green4))
                .setWarningColor(getResources().getColor(R.color.red2))
                .setTextColor(getResources().getColor(R.color.white))
                .tintIcon(true) // optional (apply textColor also to the icon)
                .setTextSize(14) // optional
                .apply(); // required

		super.onCreate();
	}

    // Crash reporting
    @Override
    protected void attachBaseContext(Context context) {
        // attachBaseContext runs before onCreate, so crash reporting is in place before any of the
        // initialization there.
        super.attachBaseContext(context);
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    /**
     * Adapts the banner slider's image-loading callbacks to Picasso, using the context captured at
     * construction for every load.
     */
    class MyImageLoadingService implements ImageLoadingService {

        public MyImageLoadingService(Context context) {
            this.context = context;
        }

        public Context context;


        @Override
        public void loadImage(String url, ImageView imageView) {

            Picasso.with(context).load(url).into(imageView);
        }

        @Override
        public void loadImage(int resource, ImageView imageView) {

            Picasso.with(context).load(resource).into(imageView);

        }

        @Override
        public void loadImage(String url, int placeHolder, int errorDrawable, ImageView imageView) {

            // Picasso shows placeHolder while the URL loads and errorDrawable if the load fails.
            Picasso.with(context).load(url).placeholder(placeHolder).error(errorDrawable).into(imageView);
        }
    }
	
 
    /**
     * Lazily creates the store when the public field is null, so callers always get a non-null
     * PreferenceData.
     */
    public PreferenceData getPreferenceData() {
		return (preferenceData == null) ? preferenceData = new PreferenceData()
				: preferenceData;
	}

	/**
	 * Reads the secure-settings ANDROID_ID, which needs no runtime permission.
	 */
	public String getDeviceID() {
		return Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public String getIMEINumber() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE this returns "" instead of calling getDeviceId(), so callers
        // must treat "" as unavailable.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return "";

		return telephonyManager.getDeviceId(); // IMEI
	}


	public String getSIMProviderName() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getNetworkOperatorName();
	}

    /**
     * Reports through results either a JSONObject describing the address or "" when any step
     * yields nothing. Every callback sets flag to true, so callers tell success from failure by
     * the type of object. showWorkInProgress is passed to the network task.
     */
    public void getSIMLocation(Context context, Results results, boolean showWorkInProgress) {

        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Either the fine or the coarse location permission is enough to continue; only when both
        // are denied does it report "".
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            NWResultBundle nwResultBundle = new NWResultBundle();
            nwResultBundle.object = "";
            nwResultBundle.flag = true;
            results.onResult(nwResultBundle);
            return;
        }

        // With no GSM cell location available (none, or a CDMA one), it reports "" without any
        // network request.
        CellLocation cellLocation = telephonyManager.getCellLocation();
        GsmCellLocation location = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
        if (location == null){
            NWResultBundle nwResultBundle = new NWResultBundle();
            nwResultBundle.object = "";
            nwResultBundle.flag = true;
            results.onResult(nwResultBundle);
            return;
        }
        int cid = location.getCid();
        int lac = location.getLac();

        int mcc = 0, mnc = 0;
        String networkOperator = telephonyManager.getNetworkOperator();
        // The operator string is the MCC followed by the MNC. For example, "310260" gives mcc 310
        // and mnc 260. When the string is empty, both stay 0.
        if (!TextUtils.isEmpty(networkOperator)) {
            mcc = Integer.parseInt(networkOperator.substring(0, 3));
            mnc = Integer.parseInt(networkOperator.substring(3));
        }
        // All four values are integers, so plain concatenation needs no URL encoding.
        String URL = "https://api.mylnikov.org/geolocation/cell?v=1.1&data=open&mcc=" + mcc + "&mnc=" + mnc + "&lac=" + lac + "&cellid=" + cid;
        // The request type constant and the please_wait text go to the task. The anonymous
        // callback below handles every outcome of the request.
        NWTransactionTask task = new NWTransactionTask(context, Constants.T_GET_CELL_LOCATION, URL, showWorkInProgress, false, context.getString(R.string.please_wait),
                new Results() {
                    @Override
                    public void onResult(NWResultBundle data) {
                        NWResultBundle nwResultBundle = new NWResultBundle();

                        // A false flag means the request did not succeed, and the caller receives
                        // "".
                        if (data.flag) {

                            try {
                                // Expects the response as a JSONObject with lat and lon. A missing
                                // key throws JSONException, which is handled below by reporting
                                // "".
                                JSONObject res = (JSONObject) data.object;

                                Geocoder geocoder;
                                List<Address> addresses = null;
                                geocoder = new Geocoder(sContext, Locale.getDefault());

                                // At most one address is requested. getFromLocation throws
                                // IOException when the geocoder service cannot be reached.
                                addresses = geocoder.getFromLocation(res.getDouble("lat"), res.getDouble("lon"), 1); // Here 1 represent max location result to returned, by documents it recommended 1 to 5

                                // When no address is found, nothing is saved and the caller
                                // receives "".
                                if (addresses == null || addresses.isEmpty()) {
                                    nwResultBundle.object = "";
                                    nwResultBundle.flag = true;
                                    results.onResult(nwResultBundle);
                                    return;
                                }

                                String address = addresses.get(0).getAddressLine(0); // If any additional address line present than only, check with max available address lines by getMaxAddressLineIndex() , MAY give error
                                String city = addresses.get(0).getLocality();
                                String state = addresses.get(0).getAdminArea();
                                String country = addresses.get(0).getCountryName();
                                String postalCode = addresses.get(0).getPostalCode();
                                addresses.get(0).getFeatureName();

                                // Every key is first set to "", so consumers always find all of
                                // them even when the geocoder omits a part.
                                JSONObject mainobj = new JSONObject();
                                mainobj.put("address", "");
                                mainobj.put("city", "");
                                mainobj.put("state", "");
                                mainobj.put("country", "");
                                mainobj.put("postalCode", "");
                                mainobj.put("knownName", "");
                                StringBuilder formattedAddress = new StringBuilder();
                                // Each part is skipped when it is null, empty, or the literal text
                                // "null", and the parts are joined with ", ". For example, address
                                // "A", city null, state "B", country "C" and postal code "" give
                                // "A, B, C".
                                if (address != null && !address.equalsIgnoreCase("null") && !address.isEmpty()) {
                                    formattedAddress.append(address);
                                    mainobj.put("address", address);

                                }
                                if (city != null && !city.equalsIgnoreCase("null") && !city.isEmpty()) {
                                    formattedAddress.append(", " + city);
                                    mainobj.put("city", city);
                                }

                                if (state != null && !state.equalsIgnoreCase("null") && !state.isEmpty()) {
                                    formattedAddress.append(", " + state);
                                    mainobj.put("state", state);

                                }

                                if (country != null && !country.equalsIgnoreCase("null") && !country.isEmpty()) {
                                    formattedAddress.append(", " + country);
                                    mainobj.put("country", country);
                                }
                                if (postalCode != null && !postalCode.equalsIgnoreCase("null") && !postalCode.isEmpty()) {
                                    formattedAddress.append(", " + postalCode);
                                    mainobj.put("postalCode", postalCode);
                                }


                                // timestamp is wall-clock milliseconds since the epoch at the
                                // moment the address was built.
                                String formattedAddressStr = formattedAddress.toString();
                                mainobj.put("FullAddress", formattedAddressStr);
                                mainobj.put("timestamp", System.currentTimeMillis());
                                // Only a non-empty address replaces the stored latest tower
                                // location, so an empty result keeps the previous one.
                                if (!formattedAddressStr.isEmpty()) {
                                    NLogger.LOG("Manager", "Location : " + mainobj.toString());
                                    getPreferenceData().setLatestMobileTowerLocation(mainobj.toString());
                                }

                                nwResultBundle.object = mainobj;
                                nwResultBundle.flag = true;
                                results.onResult(nwResultBundle);

                            } catch (IOException e) {
                                e.printStackTrace();
                                nwResultBundle.object = "";
                                nwResultBundle.flag = true;
                                results.onResult(nwResultBundle);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                nwResultBundle.object = "";
                                nwResultBundle.flag = true;
                                results.onResult(nwResultBundle);
                            }
                        } else {
                            nwResultBundle.object = "";
                            nwResultBundle.flag = true;
                            results.onResult(nwResultBundle);
                        }
                    }
                });


        // Starts the task with an empty JSONObject as its argument.
        task.execute(new JSONObject());
    }

    /**
     * Build.BRAND is the consumer-visible brand, which may differ from Build.MANUFACTURER.
     */
    public String getDeviceMake() {
		return Build.BRAND;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceVersion()
	{
		// The user-visible Android release string, such as "8.1.0".
		return Build.VERSION.RELEASE;
	}


    public void setIsInKentPage(boolean isInKentPage) {
        this.isInKentPage = isInKentPage;
    }

    public boolean isInKentPage() {
        return isInKentPage;
    }

    /**
     * Compares the saved language case-insensitively with Constants.ARABIC_LANG. When no language
     * is saved, getAppLanguage() yields "en", so the result is false. Preferences are read on
     * every call.
     */
    public boolean isRTL() {
        return  Manager.getAppLanguage().equalsIgnoreCase(Constants.ARABIC_LANG);
    }
}
