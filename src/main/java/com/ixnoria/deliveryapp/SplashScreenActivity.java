/*
 * Shows the splash layout while two things run side by side: a request for the app's form labels
 * and a 4000 ms timer that picks the next screen. A failed label request is repeated up to two
 * more times. A successful one triggers languageCommonInit, which copies the "MobileCommonScreen"
 * labels for the current language into fields of the Manager singleton. Other screens read those
 * fields, such as done in ScannerActivity and please_wait in SetPasswordActivity. The timer then
 * opens language settings, login or home, based on saved preferences.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {
    private DisplayImageOptions mDisplayImageOptions;
    private ImageView mCommonBGImageView;
    /**
     * Counts failed label requests; retries stop once it reaches 2, and a success resets it to 0.
     */
    private int mLoadCount = 0;
    /**
     * Created on the main thread, so the delayed navigation also runs there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The label request and the timer below are independent. Navigation does not wait for the
        // labels, so if the request takes longer than 4000 ms the next screen starts before
        // Manager's shared labels are set.
        loadFormLabel();

        //Move on to the next screen after a delay :
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                intentNow();

            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends cancels the move to the next screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void intentNow() {
        Intent intent = new Intent();
        // Route order: a first launch goes to language settings regardless of login state. After
        // that, logged-out users go to login and everyone else to home.
        if (!Manager.getInstance().getPreferenceData().isApplicationOpenedOnce()) {
            intent.setClass(this, LanguageSettingsActivity.class);
        } else {
            if (!Manager.getInstance().getPreferenceData().isUserLoggedIn()) {
                intent.setClass(this, LoginActivity.class);
            } else {
                intent.setClass(this, HomeActivity.class);
            }
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    private void loadFormLabel() {
        JSONObject getFormLabelsObj = new JSONObject();
        NWTransactionTask nWTransactionTask = new NWTransactionTask(
                this,
                Constants.T_SYNC_LABELS,
                "https://api.example/api/FormLabels",
                false,
                false, getString(R.string.please_wait),
                new Results() {
                    @Override
                    public void onResult(NWResultBundle bundle) {
                        // Tracing failures: counts 0 and 1 each trigger one more request, and at 2
                        // the retries stop. So at most three requests are made per launch, and
                        // after the last failure the common labels are not loaded.
                        if (bundle.flag) {
                            mLoadCount=0;
                            // Reads the label data back from preference storage rather than from
                            // the result bundle.
                            languageCommonInit();
                        } else {
                            if(mLoadCount<2) {
                                mLoadCount++;
                                loadFormLabel();
                            }
                        }
                    }
                });
        nWTransactionTask.execute(getFormLabelsObj);
    }

    private void languageCommonInit() {
        // With nothing cached, the Manager labels keep their current values.
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray mLabelMasterArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
            JSONArray mCommonLanguageArray = new JSONArray();
            for (int i = 0; i < mLabelMasterArray.length(); i++) {
                // Only the first MobileCommonScreen entry is used; if none exists the array stays
                // empty and no label is set.
                if (mLabelMasterArray.getJSONObject(i).getString("FormName").equals("MobileCommonScreen")) {
                    mCommonLanguageArray = mLabelMasterArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            for (int j = 0; j < mCommonLanguageArray.length(); j++) {
                JSONObject lineItemObj = mCommonLanguageArray.getJSONObject(j);
                // The app language code is the key read from each label object. An entry missing
                // that key throws, and the catch ends the loop, leaving later labels unset.
                String appLanguage = Manager.getAppLanguage();
                // Each match writes into a shared field of the Manager singleton, and a LabelKey
                // repeated later in the array overwrites the earlier value.
                if (lineItemObj.getString("LabelKey").equals("done")) {
                    Manager.getInstance().done = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("yes")) {
                    Manager.getInstance().yes = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("no")) {
                    Manager.getInstance().no = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("please_wait")) {
                    Manager.getInstance().please_wait = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("back")) {
                    Manager.getInstance().back = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("ok")) {
                    Manager.getInstance().ok = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("cancel")) {
                    Manager.getInstance().cancel = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("save")) {
                    Manager.getInstance().save = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("work_in_progress")) {
                    Manager.getInstance().work_in_progress = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("navigation_drawer_open")) {
                    Manager.getInstance().navigation_drawer_open = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("navigation_drawer_close")) {
                    Manager.getInstance().navigation_drawer_close = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("no_nw_connection")) {
                    Manager.getInstance().no_nw_connection = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("logout")) {
                    Manager.getInstance().logout = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("login")) {
                    Manager.getInstance().login = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("setup")) {
                    Manager.getInstance().setup = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("Knet")) {
                    Manager.getInstance().Knet = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("payment_in_progress")) {
                    Manager.getInstance().payment_in_progress = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("try_again")) {
                    Manager.getInstance().try_again = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("transaction_cancel")) {
                    Manager.getInstance().transaction_cancel = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("card_name")) {
                    Manager.getInstance().card_name = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("transaction_failed")) {
                    Manager.getInstance().transaction_failed = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("order_no")) {
                    Manager.getInstance().order_no = lineItemObj.getString(appLanguage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
