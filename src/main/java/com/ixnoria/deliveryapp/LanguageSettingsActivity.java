/*
 * Lets the user pick the app language from a list fetched from the server or read from a cached
 * copy in preferences, then applies the choice by restarting into the splash screen. onCreate
 * shows the cached list at once when there is one and refreshes it without a loading dialog; with
 * no cache it fetches with the dialog. loadLanguageData stores each successful response and calls
 * showList only while no list is shown. showList marks the row whose Code matches the current app
 * language as Active and keeps it as the selection, which a row tap replaces.
 * saveLanguagePreference passes that selection to setLanguage, which saves the locale code and
 * ends the process.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.deliveryapp.adapter.LanguageListingAdapter;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.OnClickListener;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.utils.NLogger;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSettingsActivity extends AppCompatActivity {

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private LanguageListingAdapter mLanguageListingAdapter;
    /**
     * The same list instance is handed to each new adapter; showList clears and refills it rather
     * than replacing it.
     */
    private List<JSONObject> mItemList = new ArrayList<>();
    /**
     * Counts failed requests for the retry rule in loadLanguageData; showList sets it back to 0.
     */
    private int mLoadCount = 0;
    private TextView mTitleTextView;
    private TextView mDoneTextView;
    private ImageView mBackImageView;
    /**
     * Stays null until showList finds the current language or the user taps a row, and
     * saveLanguagePreference ignores the save tap while it is null.
     */
    private JSONObject mSelectedLanguageJsonObject;
    /**
     * Stays 0 when the INTENT_FROM extra is absent, so the back icon then also opens HomeActivity.
     */
    private int mIntentType = 0;

    /**
     * Holds the "Labels" array of the "MobileLanguageScreen" form; while it is empty the title and
     * done texts keep their layout values.
     */
    private JSONArray mThisScreenLanguageArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language_settings);

        // The direction is applied to the decor view, so every view in the window follows the RTL
        // flag.
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        if (getIntent().hasExtra("INTENT_FROM")) {
            mIntentType = getIntent().getIntExtra("INTENT_FROM", 0);
        }

        mDoneTextView = findViewById(R.id.save_language_tv);
        mTitleTextView = findViewById(R.id.title_tv);

        mBackImageView = findViewById(R.id.back_icon_img);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When INTENT_FROM is INTENT_FROM_HOME_LANGUAGE_SETTING, the screen just closes;
                // otherwise HomeActivity is opened first.
                if (mIntentType != Constants.INTENT_FROM_HOME_LANGUAGE_SETTING) {
                    Intent intent = new Intent(LanguageSettingsActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(LanguageSettingsActivity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Example: with an empty cache the request runs with the dialog; with a cached string the
        // list shows at once and the request runs silently. If the cached string is not valid
        // JSON, the constructor throws before both calls, so neither the list nor a request
        // follows.
        if (Manager.getInstance().getPreferenceData().getLanguageMasterData().isEmpty()) {
            loadLanguageData(true);
        } else {
            // From preference
            try {
                showList(new JSONObject(Manager.getInstance().getPreferenceData().getLanguageMasterData()));
                loadLanguageData(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        languageInit();
    }

    private void languageInit() {
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty()) {
            return;
        }

        try {
            // Only the first form named "MobileLanguageScreen" is used, because the loop breaks on
            // it.
            JSONArray labelMasterArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
            for (int i = 0; i < labelMasterArray.length(); i++) {
                if (labelMasterArray.getJSONObject(i).getString("FormName").equals("MobileLanguageScreen")) {
                    mThisScreenLanguageArray = labelMasterArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            for (int j = 0; j < mThisScreenLanguageArray.length(); j++) {
                JSONObject labelObject = mThisScreenLanguageArray.getJSONObject(j);
                // Each label object holds one text per language code. For example, when the app
                // language is "en", the "en" field of the "language_selection" entry becomes the
                // title. A missing code field throws, and the catch below skips any labels not yet
                // set.
                String languageCode = Manager.getAppLanguage();
                if (labelObject.getString("LabelKey").equals("language_selection")) {
                    String titleText = labelObject.getString(languageCode);
                    mTitleTextView.setText(titleText);
                }
                if (labelObject.getString("LabelKey").equals("done_label")) {
                    String doneText = labelObject.getString(languageCode);
                    mDoneTextView.setText(doneText);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show a recycler View
     *
     * @param jsonObject data
     */
    private void showList(JSONObject jsonObject) {
        try {
            if (jsonObject.has("Languages")) {
                // The retry counter is reset only when the response really contains "Languages".
                mLoadCount = 0;
                mItemList.clear();

                JSONArray languageArray = jsonObject.getJSONArray("Languages");
                for (int i = 0; i < languageArray.length(); i++) {
                    JSONObject languageObject = languageArray.getJSONObject(i);
                    // The match ignores case, so "EN" and "en" match. If several rows match, the
                    // last one becomes the selection. If none match, the earlier selection is
                    // kept.
                    if (languageObject.getString("Code").equalsIgnoreCase(Manager.getAppLanguage())) {
                        // This language is selected already
                        languageObject.put("Active", true);
                        mSelectedLanguageJsonObject = languageObject;
                    } else {
                        languageObject.put("Active", false);
                    }
                    mItemList.add(languageObject);
                }

                // A new adapter is built on every call. The click callback only records the tapped
                // row; nothing is applied until the save tap.
                mLanguageListingAdapter = new LanguageListingAdapter(mRecyclerView, LanguageSettingsActivity.this, mItemList, new OnClickListener() {
                    @Override
                    public void onClick(JSONObject jsonObject, int position) {
                        mSelectedLanguageJsonObject = jsonObject;
                        NLogger.LOG("LanguageSettingsActivity", jsonObject.toString());
                    }
                });

                mRecyclerView.setAdapter(mLanguageListingAdapter);
            } else {
                // A response without "Languages" triggers a fresh request that shows the dialog,
                // whatever mode the first request used.
                loadLanguageData(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load Language data from server, retrying on failure
     *
     * @param loadingDisplay whether to show the loading dialog
     */
    private void loadLanguageData(final boolean loadingDisplay) {
        JSONObject jsonObject = new JSONObject();
        NWTransactionTask task = new NWTransactionTask(LanguageSettingsActivity.this,
                Constants.T_COMMON_POST,
                "https://delivery-service.example/api/language/getall",
                loadingDisplay,
                false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait
                ,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle nwResultBundle) {
                        if (nwResultBundle.flag) {
                            // The whole response is cached before the display check, so a silent
                            // refresh updates the stored copy even when the visible list is left
                            // as it is.
                            Manager.getInstance().getPreferenceData().setLanguageMasterData(((JSONObject) nwResultBundle.object).toString());
                            if (mLanguageListingAdapter != null) {
                                if (mLanguageListingAdapter.getItemCount() == 0) {
                                    showList(((JSONObject) nwResultBundle.object));
                                }
                            } else {
                                showList(((JSONObject) nwResultBundle.object));
                            }
                        } else {
                            // Retries up to twice, so three requests in all, before showing the
                            // error and closing, unless a list is shown already; showList resets
                            // the counter to 0 after a successful load.
                            if (mLoadCount < 2) {
                                mLoadCount ++;
                                loadLanguageData(loadingDisplay);
                            } else if (mLanguageListingAdapter == null || mLanguageListingAdapter.getItemCount() == 0) {
                                Toasty.error(LanguageSettingsActivity.this, nwResultBundle.message, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
                });
        // The request body is an empty JSON object.
        task.execute(jsonObject);
    }

    /**
     * Used as a click handler; the View argument is not read.
     */
    public void saveLanguagePreference(View view) {
        // Nothing to apply until the list has loaded and a language is ticked.
        if (mSelectedLanguageJsonObject == null) {
            return;
        }
        NLogger.LOG("LanguageSettingsActivity", mSelectedLanguageJsonObject.toString());
        // The app is marked as opened before the language is applied, because setLanguage ends the
        // process.
        Manager.getInstance().getPreferenceData().setApplicationOpenedStatus(true);
        setLanguage(mSelectedLanguageJsonObject);
    }


    /**
     * Set locale as app language
     *
     * @param jsonObject language data
     */
    private void setLanguage(JSONObject jsonObject) {
        try {
            // commit() writes synchronously, so the code is on disk before killProcess below. The
            // asynchronous apply() could lose it.
            PreferenceManager.getDefaultSharedPreferences(LanguageSettingsActivity.this).edit().putString(Constants.LOCALE_SETTINGS_KEY, jsonObject.getString("Code")).commit();

            Toasty.success(LanguageSettingsActivity.this, "Application language changed to " + jsonObject.getString("Name"), Toast.LENGTH_LONG).show();
            // Manager reloads the locale from the preference written above.
            Manager.updateLanguage(LanguageSettingsActivity.this);

            Intent mStartActivity = new Intent(LanguageSettingsActivity.this, SplashScreenActivity.class);

            // CLEAR_TOP with NEW_TASK starts the splash screen at the top of a task and clears the
            // activities above it.
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            mStartActivity.putExtra("EXIT", true);

            startActivity(mStartActivity);

            // The process ends right after the splash start is requested, so the next launch reads
            // the new locale from the committed preference.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
