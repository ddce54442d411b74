/*
 * Runs a two-step phone login: the user types a mobile number, the server reports whether it is
 * registered and has a password, and only then is the password field enabled and a login request
 * sent. Typed text flows through MyTextWatcher into mNumberEntered and mEnteredPassword. The
 * shared flag mIsVerifiedNumberOnce decides whether a login click verifies the number or submits
 * the credentials. Numbers registered without a password go through an OTP request,
 * OTPVerifyActivity and SetPasswordActivity, chained by request codes in onActivityResult. Screen
 * texts come from label data held by Manager in the current language, with string resources used
 * where a label is empty.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.OnClickNotifier;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.net.utils.NWUtils;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.WindowsUtils;
import com.ixnoria.deliveryapp.utils.view.CustomDialogNew;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks: onClick tells the back icon, the forgot-password text and the login text
 * apart by view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * mNumberEntered and mEnteredPassword hold the trimmed text of the two fields, kept current by
     * MyTextWatcher. mSelectedCountryCode sets the digit limit in setNumberLimit and is sent with
     * a leading plus sign.
     */
    private String mNumberEntered = "", mLastVerifiedCountryCode = "", mLastVerifiedNumber = "", mEnteredPassword = "",
            mSelectedCountryCode = "965";
    private ImageView mBackImageView, mCommonBGImageView;
    private TextView mForgotPasswordTextView, mLoginTextView;
    private EditText mMobileNumberEditText, mPasswordEditText;
    /**
     * Digit count a complete number must have; setNumberLimit keeps it equal to the length filter
     * on the number field.
     */
    private int mNumberLengthShouldBe = 8;
    private LinearLayout mLoginLinearLayout, mLoginFormLayout, mOptionalLoginLinearLayout;
    private RelativeLayout mRootRelativeLayout;
    /**
     * Gates the login click: while false it verifies the number, and once true it submits number
     * and password. Any edit to the number resets it to false.
     */
    private boolean mIsVerifiedNumberOnce = false;

    static final private int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1222;
    private int mLoadCount = 0;
    /**
     * Labels of the login screen's own entry in the label data, filled by languageInit; empty if
     * that entry is absent.
     */
    private JSONArray mThisScreenLanguageArray = new JSONArray();
    private String mValidMobileRequired = "", mValidMobileValid = "", mValidPasswordRequired = "";
    /**
     * Captions filled by languageInit and left empty when the labels lack them. mUserID is set
     * from each successful number check and passed on to SetPasswordActivity.
     */
    private String mobilenumber_caption = "", mobilenumber_validcaption = "", password_caption = "",
            mUserID = "", password_alert = "", number_not_registered_alert_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Mirrors the whole window for right-to-left languages, as reported by Manager.
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        mBackImageView = findViewById(R.id.back_icon_img);
        mBackImageView.setOnClickListener(this);
        mOptionalLoginLinearLayout = findViewById(R.id.optional_login_layout);
        // Hidden until mobileNumberCheck finds a registered number that has a password.
        mOptionalLoginLinearLayout.setVisibility(View.GONE);
        mRootRelativeLayout = findViewById(R.id.login_root_layout);
        mLoginFormLayout = findViewById(R.id.login_form_layout);
        mCommonBGImageView = findViewById(R.id.common_bg_imv);

        mForgotPasswordTextView = findViewById(R.id.forgot_password_tv);
        mForgotPasswordTextView.setOnClickListener(this);

        mLoginTextView = findViewById(R.id.login_tv);
        mLoginTextView.setOnClickListener(this);


        mMobileNumberEditText = findViewById(R.id.mobile_number_etv);
        mPasswordEditText = findViewById(R.id.password_etv);
        // Each field gets its own watcher instance, so the watcher can tell by view id which field
        // changed.
        mMobileNumberEditText.addTextChangedListener(new MyTextWatcher(mMobileNumberEditText));
        mPasswordEditText.addTextChangedListener(new MyTextWatcher(mPasswordEditText));
        mLoginLinearLayout = findViewById(R.id.login_layout);

        // The Done key on the password keyboard acts like tapping the login text.
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WindowsUtils.hideSoftKeyboard(LoginActivity.this);
                    // performClick goes through onClick's login branch, so the same choice between
                    // verifying and logging in applies.
                    mLoginTextView.performClick();
                    return true;
                }
                return false;
            }
        });


        // The password stays disabled until a number is verified; passwordEnableUtils then keeps
        // it in step with the flag on every edit.
        mPasswordEditText.setEnabled(false);
        // With the default country code 965, this caps the number field at 8 characters.
        setNumberLimit();

        // The no-connection screen opens on top, but this activity still finishes its setup and
        // stays beneath it.
        if (!NWUtils.isConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }

        // Runs after all views are found, because it writes hints and texts into them.
        languageInit();


    }


    /**
     * Reads the label JSON held by Manager twice. It first copies the shared labels of the common
     * screen into Manager fields, then applies the login screen's own labels to this screen's
     * views and captions. Each label's text is read under the key returned by
     * Manager.getAppLanguage.
     */
    private void languageInit() {

        // Without label data every text keeps its layout or resource default, and the captions
        // stay empty.
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty()) {
            return;
        }

        JSONArray labelMasterArray = null;
        try {
            labelMasterArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());

            // Starts as an empty array, so if no common-screen entry exists the loop below does
            // nothing.
            JSONArray commonLABLE = new JSONArray();
            for (int i = 0; i < labelMasterArray.length(); i++) {

                // Only the first entry with this form name is used, because of the break.
                if (labelMasterArray.getJSONObject(i).getString("FormName").equals("MobileCommonScreen")) {
                    commonLABLE = labelMasterArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            // Each label is matched against every known key in turn; keys not listed here are
            // ignored.
            for (int j = 0; j < commonLABLE.length(); j++) {
                JSONObject jObj = commonLABLE.getJSONObject(j);
                // getString throws a JSONException when the label has no text under this language
                // key, which ends the whole parse in the catch below.
                String language = Manager.getAppLanguage();


                if (jObj.getString("LabelKey").equals("done")) {
                    Manager.getInstance().done = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("yes")) {
                    Manager.getInstance().yes = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("no")) {
                    Manager.getInstance().no = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("please_wait")) {
                    Manager.getInstance().please_wait = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("back")) {
                    Manager.getInstance().back = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("ok")) {
                    Manager.getInstance().ok = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("cancel")) {
                    Manager.getInstance().cancel = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("save")) {
                    Manager.getInstance().save = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("work_in_progress")) {
                    Manager.getInstance().work_in_progress = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("navigation_drawer_open")) {
                    Manager.getInstance().navigation_drawer_open = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("navigation_drawer_close")) {
                    Manager.getInstance().navigation_drawer_close = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("no_nw_connection")) {
                    Manager.getInstance().no_nw_connection = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("logout")) {
                    Manager.getInstance().logout = jObj.getString(language);
                }

                // The login label updates both Manager and the login text; a login label in the
                // login screen's own entry later overrides the text.
                if (jObj.getString("LabelKey").equals("login")) {
                    Manager.getInstance().login = jObj.getString(language);
                    mLoginTextView.setText(Manager.getInstance().login);
                }

                if (jObj.getString("LabelKey").equals("setup")) {
                    Manager.getInstance().setup = jObj.getString(language);

                }


                if (jObj.getString("LabelKey").equals("Knet")) {
                    Manager.getInstance().Knet = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("payment_in_progress")) {
                    Manager.getInstance().payment_in_progress = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("try_again")) {
                    Manager.getInstance().try_again = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("transaction_cancel")) {
                    Manager.getInstance().transaction_cancel = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("card_name")) {
                    Manager.getInstance().card_name = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("transaction_failed")) {
                    Manager.getInstance().transaction_failed = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("order_no")) {
                    Manager.getInstance().order_no = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("ops")) {
                    Manager.getInstance().ops = jObj.getString(language);
                }


            }


            // Second pass over the same array finds the login screen's own entry; the first match
            // wins.
            for (int i = 0; i < labelMasterArray.length(); i++) {

                if (labelMasterArray.getJSONObject(i).getString("FormName").equals("MobileLoginScreen")) {

                    mThisScreenLanguageArray = labelMasterArray.getJSONObject(i).getJSONArray("Labels");
                    break;

                }
            }
            NLogger.LOG("LoginActivity", "mThisScreenLanguageArray : " + mThisScreenLanguageArray.toString());

            for (int j = 0; j < mThisScreenLanguageArray.length(); j++) {

                JSONObject jObj = mThisScreenLanguageArray.getJSONObject(j);
                String language = Manager.getAppLanguage();

                // A missing text under the current language throws and skips the remaining labels.
                if (jObj.getString("LabelKey").equals("mobile_number")) {
                    String s = jObj.getString(language);
                    mMobileNumberEditText.setHint(s);
                }

                if (jObj.getString("LabelKey").equals("password")) {
                    String s = jObj.getString(language);
                    mPasswordEditText.setHint(s);
                }

                if (jObj.getString("LabelKey").equals("forgot_password")) {
                    String s = jObj.getString(language);
                    mForgotPasswordTextView.setText(s);
                }

                // The captions are stored rather than shown; they are used later in toasts and
                // dialogs.
                if (jObj.getString("LabelKey").equals("mobilenumber_caption")) {
                    mobilenumber_caption = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("mobilenumber_validcaption")) {
                    mobilenumber_validcaption = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("password_caption")) {
                    password_caption = jObj.getString(language);
                }
                if (jObj.getString("LabelKey").equals("login")) {
                    String s = jObj.getString(language);
                    mLoginTextView.setText(s);
                }
                if (jObj.getString("LabelKey").equals("login_signup")) {
                    String s = jObj.getString(language);
                    // The title view is looked up only here, since no field holds it.
                    TextView loginSignup = findViewById(R.id.login_title_tv);
                    loginSignup.setText(s);
                }

                if (jObj.getString("LabelKey").equals("password_alert")) {
                    password_alert = jObj.getString(language);
                }

                if (jObj.getString("LabelKey").equals("number_not_registered_alert_text")) {
                    number_not_registered_alert_text = jObj.getString(language);
                }

            }

        } catch (JSONException e) {
            // A JSONException at any point stops parsing. Labels applied before it stay in place,
            // and the rest keep their defaults.
            e.printStackTrace();
        }
    }


    /**
     * Enables the password field only while the number counts as verified, and disables it
     * otherwise.
     */
    private void passwordEnableUtils() {
        Log.v("TAG", "passwordEnableUtils mIsVerifiedNumberOnce : " + mIsVerifiedNumberOnce);
        if (mIsVerifiedNumberOnce) {
            mPasswordEditText.setEnabled(true);
        } else {
            mPasswordEditText.setEnabled(false);
        }

    }


    /**
     * Only country code 91 allows 10 digits; every other code allows 8. The length filter and
     * mNumberLengthShouldBe are set together so the automatic check in MyTextWatcher can fire.
     */
    private void setNumberLimit() {
        if (mSelectedCountryCode.equals("91")) {
            mMobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            mNumberLengthShouldBe = 10;
        } else {
            mMobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            mNumberLengthShouldBe = 8;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {

            case R.id.back_icon_img:
                finish();
                break;

            case R.id.forgot_password_tv:

                startActivityForResult(new Intent(LoginActivity.this, ForgotPasswordActivity.class), Constants.INTENT_FOR_FORGOT_PASSWORD_FROM_LOGIN);
                break;

            case R.id.login_tv:

                // Before verification, a full-length number starts the check, and a shorter one
                // shows the valid-number caption. After verification, the click submits the login.
                if (!mIsVerifiedNumberOnce) {
                    // With the limit at 8, entering 12345678 starts the check, while 1234567 shows
                    // the error toast.
                    if (mNumberLengthShouldBe == mNumberEntered.length()) {
                        mobileNumberCheck(mNumberEntered);
                    } else {
                        Toasty.error(LoginActivity.this, mobilenumber_validcaption, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    loginNow();
                }
                break;

        }
    }

    /**
     * Sends number, country code and password to the login endpoint. A successful reply opens
     * HomeActivity and closes this screen; otherwise it shows the server's message.
     */
    private void loginNow() {
        WindowsUtils.hideSoftKeyboard(LoginActivity.this);

        JSONObject jsonObject = new JSONObject();
        // Checks the number first and the password second; each stops the request with its own
        // caption toast. Both captions are empty if the labels lacked them.
        if (mNumberEntered.isEmpty()) {
            Toasty.error(LoginActivity.this, mobilenumber_validcaption, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mEnteredPassword.isEmpty()) {
            Toasty.error(LoginActivity.this, password_caption, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("Username", mNumberEntered);
            // The country code is sent with a plus sign, so 965 becomes +965.
            jsonObject.put("CountryCode", "+" + mSelectedCountryCode);
            jsonObject.put("Password", mEnteredPassword);
            jsonObject.put("DeviceType", "Android");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress text is the translated please-wait label, or the string resource when that
        // label is empty.
        NWTransactionTask transactionTask = new NWTransactionTask(LoginActivity.this, Constants.T_LOGIN, "https://delivery-backend.example/api/user/login", true, false, Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle result) {
                // result.flag marks success, and result.message is shown in either case.
                if (result.flag) {

                    Toasty.success(LoginActivity.this, result.message, Toast.LENGTH_LONG).show();

                    Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(homeIntent);
                    // Finishing removes the login screen, so Back from HomeActivity does not
                    // return here.
                    finish();

                } else {
                    Toasty.error(LoginActivity.this, result.message, Toast.LENGTH_LONG).show();
                }


            }
        });
        transactionTask.execute(jsonObject);

    }

    private void loginAttendance() {
        WindowsUtils.hideSoftKeyboard(LoginActivity.this);
        JSONObject jsonObject = new JSONObject();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("CheckInTime", sdf.format(Calendar.getInstance().getTime()));
            jsonObject.put("DeviceType", "Android");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(LoginActivity.this, Constants.T_COMMON_POST, "https://delivery-backend.example/api/driver/checkin", true, false, Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle result) {
                if (result.flag) {


                    Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(homeIntent);
                    finish();


                } else {
                    Toasty.error(LoginActivity.this, result.message, Toast.LENGTH_LONG).show();
                    Manager.getInstance().getPreferenceData().clearData();
                }


            }
        });
        transactionTask.execute(jsonObject);

    }


    /**
     * Asks the server whether the number is registered and has a password. The reply decides
     * between enabling the password field, offering a password setup through OTP, and showing a
     * not-registered notice. It is reached from a login click or automatically from MyTextWatcher.
     */
    private void mobileNumberCheck(final String number) {
        WindowsUtils.hideSoftKeyboard(LoginActivity.this);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("MobileNumber", number);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hides the optional layout while the check runs; only a registered number with a password
        // shows it again.
        mOptionalLoginLinearLayout.setVisibility(View.GONE);
        NWTransactionTask transactionTask = new NWTransactionTask(LoginActivity.this, Constants.T_MOBILE_NUMBER_CHECK, "https://delivery-backend.example/api/user/verifymobilenumber", true, false,
                Manager.getInstance().please_wait.isEmpty() ?
                        getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle result) {
                        // On success the reply object must carry the booleans Registered and
                        // PasswordSet and the string UserID.
                        if (result.flag) {
                            Log.v("TAG", "isSuccess");

                            try {
                                // The reply body is expected to be a JSON object here.
                                JSONObject resultObject = (JSONObject) result.object;
                                boolean isRegistered = resultObject.getBoolean("Registered");
                                boolean isPasswordSet = resultObject.getBoolean("PasswordSet");

                                // Kept for the SetPasswordActivity launch after the OTP
                                // request, so it always belongs to the last number checked. It is
                                // read before the branch, so a missing UserID throws and nothing
                                // below runs, even for a registered number.
                                mUserID = resultObject.getString("UserID");

                                if (isRegistered) {
                                    if (isPasswordSet) {
                                        // Records what was verified and sets the flag, so the next
                                        // login click submits the password instead of checking
                                        // again.
                                        mLastVerifiedCountryCode = mSelectedCountryCode;
                                        mLastVerifiedNumber = mNumberEntered;
                                        mIsVerifiedNumberOnce = true;

                                        // Enables the password field directly, since
                                        // passwordEnableUtils runs only on text edits, and moves
                                        // focus there for typing.
                                        mPasswordEditText.setEnabled(true);
                                        mPasswordEditText.requestFocus();
                                        mOptionalLoginLinearLayout.setVisibility(View.VISIBLE);

                                    } else {
                                        // Registered without a password: offer to set one via OTP
                                        CustomDialogNew customDialog;
                                        // Each dialog text uses its translated label, or the
                                        // string resource when that label is empty.
                                        customDialog = new CustomDialogNew(LoginActivity.this,
                                                Manager.getInstance().ops.isEmpty() ? getString(R.string.ops) : Manager.getInstance().ops,
                                                password_alert.isEmpty() ? getString(R.string.password_alert) : password_alert,
                                                Manager.getInstance().yes.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yes,
                                                Manager.getInstance().no.isEmpty() ? getString(R.string.no) : Manager.getInstance().no, new OnClickNotifier() {
                                            @Override
                                            public void onClickOk(boolean isOk) {
                                                if (isOk) {
                                                    // On success OTPVerifyActivity reports back under
                                                    // the OTP request code, which leads on to
                                                    // SetPasswordActivity.
                                                    otpRequest(mNumberEntered, mSelectedCountryCode);
                                                }
                                            }

                                        });
                                        // The dialog itself starts no request; only a positive
                                        // answer leads to otpRequest.
                                        customDialog.show();

                                    }
                                } else {
                                    CustomDialogNew customDialog;
                                    customDialog = new CustomDialogNew(LoginActivity.this,
                                            Manager.getInstance().ops.isEmpty() ? getString(R.string.ops) : Manager.getInstance().ops,
                                            number_not_registered_alert_text.isEmpty() ? getString(R.string.number_not_registered_alert_text) : number_not_registered_alert_text,
                                            Manager.getInstance().yes.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yes,
                                            Manager.getInstance().no.isEmpty() ? getString(R.string.no) : Manager.getInstance().no, new OnClickNotifier() {
                                        @Override
                                        public void onClickOk(boolean isOk) {
                                        }

                                    });
                                    customDialog.show();
                                }

                            } catch (JSONException e) {
                                // A reply missing a field is only printed: no message is shown and
                                // the flag keeps its previous value.
                                e.printStackTrace();
                            }

                        } else {
                            // A failed check leaves the number unverified, so the next login click
                            // or full-length edit checks again.
                            mIsVerifiedNumberOnce = false;

                            Toasty.error(LoginActivity.this, result.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        transactionTask.execute(jsonObject);

    }

    /**
     * Asks the server to send an OTP to the number. On success it opens OTPVerifyActivity with the
     * number and country code, under the request code that onActivityResult follows up.
     */
    private void otpRequest(final String number, final String countryCode) {
        WindowsUtils.hideSoftKeyboard(LoginActivity.this);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            // The country code sent comes from mSelectedCountryCode, in the same plus-prefixed
            // form as the login request.
            jsonObject.put("CountryCode", "+" + mSelectedCountryCode);
            jsonObject.put("PhoneNumber", number);
            jsonObject.put("DeviceType", "Android");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(LoginActivity.this, Constants.T_OTP_REQUEST, "https://delivery-backend.example/api/user/sendotp", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle result) {
                if (result.flag) {

                    // OTPVerifyActivity gets the number and the code without the plus sign, under
                    // the extras MOBILE and COUNTRY_CODE.
                    startActivityForResult(new Intent(LoginActivity.this, OTPVerifyActivity.class)
                            .putExtra("MOBILE", number).putExtra("COUNTRY_CODE", countryCode), Constants.INTENT_FOR_OTP_VERIFY_FROM_LOGIN);
                } else {
                    Toasty.error(LoginActivity.this, result.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        transactionTask.execute(jsonObject);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes chain the flows: OTP verified opens SetPasswordActivity, which reports
        // the password set; forgot password returns from ForgotPasswordActivity. Any result other
        // than RESULT_OK is ignored.
        if (requestCode == Constants.INTENT_FOR_OTP_VERIFY_FROM_LOGIN && resultCode == RESULT_OK) {
            // SetPasswordActivity gets the UserID from the latest number check, plus the number
            // and country code currently entered.
            startActivityForResult(new Intent(LoginActivity.this, SetPasswordActivity.class)
                            .putExtra("IsForSetPassword", true)
                            .putExtra("UserID", mUserID)
                            .putExtra("MOBILE", mNumberEntered)
                            .putExtra("COUNTRY_CODE", mSelectedCountryCode)
                    , Constants.INTENT_FOR_PASSWORD_SET_FROM_LOGIN);
        } else if (requestCode == Constants.INTENT_FOR_PASSWORD_SET_FROM_LOGIN && resultCode == RESULT_OK) {

            // Writing the number back fires MyTextWatcher, which clears the password. If the
            // number is full length and not yet verified, it also runs the number check again.
            mMobileNumberEditText.setText("" + mNumberEntered);

        } else if (requestCode == Constants.INTENT_FOR_FORGOT_PASSWORD_FROM_LOGIN && resultCode == RESULT_OK) {
            // The number comes back only when ForgotPasswordActivity put it under MOBILE. Setting
            // it fires the watcher in the same way as above.
            if (data != null && data.hasExtra("MOBILE")) {
                mMobileNumberEditText.setText("" + data.getStringExtra("MOBILE"));
            }
        }
    }


    /**
     * Shared watcher for both fields: it refreshes the password field's enabled state, then
     * updates the state that belongs to the field it wraps.
     */
    private class MyTextWatcher implements TextWatcher {

        EditText editText;

        MyTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs on every edit of either field, before the number branch below can change the
            // flag.
            passwordEnableUtils();
            // Trimmed text is stored, so spaces typed at either end count toward the length filter
            // but not toward the full-length check.
            String entered = editable.toString().trim();

            switch (this.editText.getId()) {
                case R.id.mobile_number_etv:
                    // For example, 1234567 followed by a space has 8 characters but stores 7, so
                    // no automatic check starts.
                    mNumberEntered = entered;
                    // Clearing the password fires this watcher for the password field, which
                    // resets mEnteredPassword to an empty string.
                    mPasswordEditText.setText("");

                    Log.v("TAG", "afterTextChanged mIsVerifiedNumberOnce : " + mIsVerifiedNumberOnce);
                    Log.v("TAG", "afterTextChanged mNumberLengthShouldBe : " + mNumberLengthShouldBe);
                    Log.v("TAG", "afterTextChanged mNumberEntered.length() : " + mNumberEntered.length());

                    // Verify automatically once the full number has been typed; any other edit resets verification
                    if (!mIsVerifiedNumberOnce && mNumberLengthShouldBe == mNumberEntered.length()) {
                        // With the limit at 8, typing the first seven digits only keeps the flag
                        // false; the eighth keystroke sends the check.
                        mobileNumberCheck(mNumberEntered);
                    }else{
                        // Once verified, any change to the number, even one that keeps its length,
                        // drops verification, so the next login click checks the number again.
                        mIsVerifiedNumberOnce = false;
                    }

                    break;
                case R.id.password_etv:
                    // Only stored here; loginNow reads it when the credentials are submitted.
                    mEnteredPassword = entered;
                    break;
            }

        }
    }
}
