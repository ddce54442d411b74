/*
 * Lets a user enter and confirm a new password, checks it locally and posts it with the user ID
 * taken from the launching intent. Screen texts come from the cached label JSON in preferences
 * under the form "MobileSetPasswordScreen". Any message label left empty falls back to its string
 * resource. The request runs through NWTransactionTask. On success the screen returns RESULT_OK
 * and closes; on failure it shows the server's message and stays open for another try.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.net.utils.NWUtils;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.WindowsUtils;

import es.dmoral.toasty.Toasty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordActivity extends AppCompatActivity {
    /**
     * Starts empty, so the label loop in languageInit does nothing when no matching form entry
     * exists.
     */
    private JSONArray mThisScreenLanguageArray = new JSONArray();
    private String mNumberEntered = "";
    private String mSelectedCountryCode = "";
    /**
     * Sent as the UserID of the request; it stays empty when the launching intent has no UserID
     * extra.
     */
    private String mUserID = "";
    /**
     * Label texts stay empty until languageInit finds them; setPassword treats an empty value as a
     * signal to use the string resource instead.
     */
    private String select_gender = "", male = "", female = "", enter_first_name = "", enter_last_name = "", enter_password_txt = "", password_not_matched_txt = "",
            set_password = "", registration = "", update_info = "", password_length_validation_message = "", gender_caption = "";

    private ImageView mBackImageView;
    private EditText mPasswordEditText, mConfirmPasswordEditText;
    private TextView mSetPasswordTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        // Mirrors the whole window for right-to-left languages, as reported by Manager, before any
        // view is looked up.
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        mBackImageView = findViewById(R.id.back_icon_img);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPasswordEditText = findViewById(R.id.password_etv);
        mConfirmPasswordEditText = findViewById(R.id.confirm_password_etv);
        mSetPasswordTextView = findViewById(R.id.set_password_tv);
        mSetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPassword();
            }
        });
        mConfirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard's done action on the confirm field hides the keyboard and runs the
                // same click handler as the save button. Returning true consumes the action; other
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //Remove Keyboard :
                    WindowsUtils.hideSoftKeyboard(SetPasswordActivity.this);
                    mSetPasswordTextView.performClick();
                    return true;
                }
                return false;
            }
        });

        // Without a connection the network-issue screen opens on top, but this activity still
        // finishes its setup and stays in the back stack.
        if (!NWUtils.isConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }

        Intent intent = getIntent();
        if (intent.hasExtra("UserID")) {
            mUserID = intent.getStringExtra("UserID");
        }
        if (intent.hasExtra("MOBILE")) {
            mNumberEntered = intent.getStringExtra("MOBILE");
        }
        if (intent.hasExtra("COUNTRY_CODE")) {
            mSelectedCountryCode = intent.getStringExtra("COUNTRY_CODE");
        }
        // Runs last because it writes hints and texts into the views found above.
        languageInit();
    }

    private void languageInit() {
        NLogger.LOG("languageInit", "isEmpty : " + Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty());
        // With no cached label data the layout texts and resource fallbacks stay in place.
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray mLabelMasterArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
            for (int i = 0; i < mLabelMasterArray.length(); i++) {
                // The first entry whose FormName matches wins. getString throws when a key is
                // missing, which ends the whole method through the catch and keeps any labels
                // already applied.
                if (mLabelMasterArray.getJSONObject(i).getString("FormName").equals("MobileSetPasswordScreen")) {
                    mThisScreenLanguageArray = mLabelMasterArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            for (int j = 0; j < mThisScreenLanguageArray.length(); j++) {
                JSONObject lineItemObj = mThisScreenLanguageArray.getJSONObject(j);
                // The language code is itself the key in each label object, so an entry lacking
                // the current language throws and stops the loop.
                String appLanguage = Manager.getAppLanguage();
                // The checks are independent ifs, so a LabelKey repeated later in the array
                // overwrites the earlier value.
                if (lineItemObj.getString("LabelKey").equals("set_password")) {
                    TextView txtView = findViewById(R.id.title_tv);
                    String labelName = lineItemObj.getString(appLanguage);
                    txtView.setText(labelName);
                }
                if (lineItemObj.getString("LabelKey").equals("enter_password_txt")) {
                    enter_password_txt = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("password_not_matched_txt")) {
                    password_not_matched_txt = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("password_length_validation_message")) {
                    password_length_validation_message = lineItemObj.getString(appLanguage);
                }
                if (lineItemObj.getString("LabelKey").equals("password")) {
                    String labelName = lineItemObj.getString(appLanguage);
                    mPasswordEditText.setHint(labelName);
                }
                if (lineItemObj.getString("LabelKey").equals("confirm_password")) {
                    String labelName = lineItemObj.getString(appLanguage);
                    mConfirmPasswordEditText.setHint(labelName);
                }
                if (lineItemObj.getString("LabelKey").equals("save_now")) {
                    String labelName = lineItemObj.getString(appLanguage);
                    mSetPasswordTextView.setText(labelName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen just as the back icon does.
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setPassword() {
        // Both fields are trimmed, so surrounding spaces neither count toward the length nor break
        // the match check.
        String mPassword = mPasswordEditText.getText().toString().trim();
        String mConfirmPassword = mConfirmPasswordEditText.getText().toString().trim();
        if (mPassword.isEmpty()) {
            Toasty.warning(this, enter_password_txt.isEmpty() ? getString(R.string.enter_password_txt) : enter_password_txt, Toast.LENGTH_SHORT).show();
            mPasswordEditText.requestFocus();
        } else if (mPassword.length() < 6 || mPassword.length() > 10) {
            Toasty.warning(this, password_length_validation_message.isEmpty() ? getString(R.string.password_length_validation_message) : password_length_validation_message, Toast.LENGTH_SHORT).show();
            mPasswordEditText.requestFocus();
        } else if (!mPassword.equals(mConfirmPassword)) {
            Toasty.warning(this, password_not_matched_txt.isEmpty() ? getString(R.string.password_not_matched_txt) : password_not_matched_txt, Toast.LENGTH_SHORT).show();
            // Focus goes to the confirm field because the first password has already passed both
            // earlier checks.
            mConfirmPasswordEditText.requestFocus();
        } else {
            //Call API start
            JSONObject setPasswordObj = new JSONObject();
            try {
                setPasswordObj.put("LanguageCode", Manager.getAppLanguage());
                setPasswordObj.put("UserID", mUserID);
                setPasswordObj.put("Password", mPassword);
                setPasswordObj.put("DeviceType", "Android");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The wait message uses Manager's shared please_wait label when SplashScreenActivity
            // has filled it, and the string resource otherwise.
            NWTransactionTask nWTransactionTask = new NWTransactionTask(
                    this,
                    Constants.T_COMMON_POST,
                    "https://api.example/api/user/setpassword",
                    true,
                    false,
                    Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                    new Results() {
                        @Override
                        public void onResult(NWResultBundle bundle) {
                            // flag marks success, and in both cases the server's message is shown
                            // as it arrives. Success returns RESULT_OK to the caller and closes
                            // the screen; failure keeps it open so the user can retry.
                            if (bundle.flag) {
                                Toasty.success(SetPasswordActivity.this, bundle.message, Toast.LENGTH_LONG).show();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toasty.error(SetPasswordActivity.this, bundle.message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            nWTransactionTask.execute(setPasswordObj);
        }
    }
}
