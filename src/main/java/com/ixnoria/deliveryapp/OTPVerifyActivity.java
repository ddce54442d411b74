/*
 * Runs the screen where a user types a four-digit one-time code sent to their phone and has it
 * checked by the server. Digits come from an on-screen keypad into four single-digit boxes. A text
 * watcher on each box collects the digits and posts the full code once all four are filled. The
 * outcome is returned to the calling activity through setResult. A 60-second countdown, started in
 * onCreate and restarted after a successful resend, decides when the "send again" link shows.
 * Localized labels are read from the label master data held by Manager's preferences.
 */
package com.ixnoria.deliveryapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.ixnoria.deliveryapp.utils.TopExceptionHandler;
import com.ixnoria.deliveryapp.utils.WindowsUtils;

import es.dmoral.toasty.Toasty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the ten digit keys and the clear key itself; the back arrow and the resend
 * link use their own listeners.
 */
public class OTPVerifyActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mClearImageView;
    private BroadcastReceiver mIntentReceiver;
    private int mCounter = 1;
    private boolean mIsVerified = false;
    private String mNumberEntered = "";
    private String mSelectedCountryCode = "";
    /**
     * Holds the "Labels" array of the "MobileOTPVerifyScreen" entry once languageInit finds it.
     * While it stays empty, onCreate shows the default string-resource label instead.
     */
    private JSONArray mThisScreenLanguageArray = new JSONArray();
    private TextView m1TextView,m2TextView,m3TextView,m4TextView,m5TextView,m6TextView,m7TextView,m8TextView,m9TextView,m0TextView;
    private TextView mLabelTopWithMobileTextView;
    private TextView mDidNotReceivedOTPLabelTextView;
    private EditText mOneEditText,mTwoEditText,mThreeEditText,mFourEditText;
    /**
     * Each one mirrors the trimmed text of its box, set by MyTextWatcher. Each is null until that
     * box first changes, which is why afterTextChanged checks for null before checking for empty.
     */
    private String mOneString,mTwoString,mThreeString,mFourString;
    private TextView mWaitCounterTextView,mResendOTPTextView;
    /**
     * Countdown length in milliseconds (60 s). Ticks come every 1000 ms, so the label counts down
     * in whole seconds.
     */
    private static final int WAIT_TIMER = 60000;
    private ProgressDialog mProgressDialog;
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 1201;
    private ImageView mBackImageView;

    private String otp_notmatch = "";
    private String verifying_otp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverify);
        // Mirrors the layout when Manager reports a right-to-left language, so the box order and
        // keypad follow the reading direction.
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);



        // Keeps the system keyboard hidden at start, since digits come from the layout's own
        // keypad keys.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mBackImageView = findViewById(R.id.back_icon_img);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // Installs the handler process-wide for every thread that has no handler of its own, not
        // only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        Intent transferredIntent = getIntent();

        // Both extras are optional. Without them the number and country code stay "", which the
        // masking in onCreate cannot handle.
        if (transferredIntent.hasExtra("MOBILE")) {
            mNumberEntered = transferredIntent.getStringExtra("MOBILE");
        }
        if (transferredIntent.hasExtra("COUNTRY_CODE")) {
            mSelectedCountryCode = transferredIntent.getStringExtra("COUNTRY_CODE");
        }
        m1TextView = findViewById(R.id.tv_1);
        m1TextView.setOnClickListener(this);
        m2TextView = findViewById(R.id.tv_2);
        m2TextView.setOnClickListener(this);
        m3TextView = findViewById(R.id.tv_3);
        m3TextView.setOnClickListener(this);
        m4TextView = findViewById(R.id.tv_4);
        m4TextView.setOnClickListener(this);
        m5TextView = findViewById(R.id.tv_5);
        m5TextView.setOnClickListener(this);
        m6TextView = findViewById(R.id.tv_6);
        m6TextView.setOnClickListener(this);
        m7TextView = findViewById(R.id.tv_7);
        m7TextView.setOnClickListener(this);
        m8TextView = findViewById(R.id.tv_8);
        m8TextView.setOnClickListener(this);
        m9TextView = findViewById(R.id.tv_9);
        m9TextView.setOnClickListener(this);
        m0TextView = findViewById(R.id.tv_0);
        m0TextView.setOnClickListener(this);
        mClearImageView = findViewById(R.id.img_clear);
        mClearImageView.setOnClickListener(this);
        // A long press wipes all four boxes at once and puts the dashed "current box" border back
        // on the first. A short press goes through onClick and clearOneByOne, which removes one
        // digit.
        mClearImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOneEditText.setText("");
                mTwoEditText.setText("");
                mThreeEditText.setText("");
                mFourEditText.setText("");

                mOneEditText.requestFocus();
                resetNumberEditBoxBg();
                mOneEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
                return true;
            }
        });
        mLabelTopWithMobileTextView = findViewById(R.id.number_hints_label_tv);
        mDidNotReceivedOTPLabelTextView = findViewById(R.id.label_tv);
        mOneEditText = findViewById(R.id.otp_d_1_etv);
        // Each box gets its own watcher instance, and the watcher looks at the box's id to know
        // which digit it holds.
        mOneEditText.addTextChangedListener(new MyTextWatcher(mOneEditText));
        mTwoEditText = findViewById(R.id.otp_d_2_etv);
        mTwoEditText.addTextChangedListener(new MyTextWatcher(mTwoEditText));
        mThreeEditText = findViewById(R.id.otp_d_3_etv);
        mThreeEditText.addTextChangedListener(new MyTextWatcher(mThreeEditText));
        mFourEditText = findViewById(R.id.otp_d_4_etv);
        mFourEditText.addTextChangedListener(new MyTextWatcher(mFourEditText));


        mWaitCounterTextView = findViewById(R.id.timer_otp_tv);
        mResendOTPTextView = findViewById(R.id.resend_otp_tv);
        // Until the countdown finishes, only the timer is visible; onFinish swaps the two.
        mResendOTPTextView.setVisibility(View.GONE);
        mWaitCounterTextView.setVisibility(View.VISIBLE);
        mResendOTPTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpResend();
            }
        });

        mOneEditText.requestFocus();
        // Must run after all the views above are found, because it writes label text into them
        // directly.
        languageInit();

        // Mask the middle digits of the number for display
        String formattedPhoneNumberForDisplay = mNumberEntered.substring(0, mNumberEntered.length() - 7) + "xxxx" + mNumberEntered.substring(mNumberEntered.length() - 3, mNumberEntered.length());
        // The masked number keeps everything before the last 7 characters and the last 3, and puts
        // "xxxx" in place of the 4 in between. For example, "9876543210" becomes "987xxxx210". The
        // number needs at least 7 characters, or substring throws.
        String TopPartOfLabel = getString(R.string.otp_has_been_sent) + formattedPhoneNumberForDisplay;
        String secondPartOfLabel = getString(R.string.please_enter_below);
        // The default text only where languageInit found no labels for this screen.
        if (mThisScreenLanguageArray.length() == 0) {
            // This fallback text uses the masked number. The localized text set in languageInit
            // appends the full number instead.
            mLabelTopWithMobileTextView.setText(TopPartOfLabel + '\n' + secondPartOfLabel);
        }

        // Opens the connectivity screen but does not return, so the rest of the setup and the
        // timer still run underneath it.
        if (!NWUtils.isConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
        // The timer field is set by its initializer before onCreate runs, so this starts the first
        // 60-second wait.
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
        mDidNotReceivedOTPLabelTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Puts the plain solid border on all four boxes. Callers then put the dashed border on
     * whichever box should look active.
     */
    private void resetNumberEditBoxBg()
    {
        mOneEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
        mTwoEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
        mThreeEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
        mFourEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_stroke);
    }

    /**
     * Finds this screen's label set in the stored master JSON and applies the entries whose
     * "LabelKey" it knows, using the field named by the current app language. If there is no
     * stored data, it returns at once and onCreate's defaults stay in place.
     */
    private void languageInit() {
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty())
            return;
        try {
            // Any JSONException, such as a missing language field in an entry, stops the loop at
            // that entry. Labels applied before it remain.
            JSONArray labelMasterArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
            for (int i = 0; i < labelMasterArray.length(); i++) {
                if (labelMasterArray.getJSONObject(i).getString("FormName").equals("MobileOTPVerifyScreen")) {
                    mThisScreenLanguageArray = labelMasterArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            String TopPartOfLabel = "";
            String secondPartOfLabel = "";
            // The top label is rewritten on every pass. If "please_enter_below" comes before
            // "otp_has_been_sent", the first line stays "" until that later entry is reached.
            for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {

                JSONObject obj = mThisScreenLanguageArray.getJSONObject(i);
                Log.v(Constants.TAG, "mThisScreenLanguageArray : " + obj.toString());

                String language = Manager.getAppLanguage();
                if (obj.getString("LabelKey").equals("otp_has_been_sent")) {
                    TopPartOfLabel = obj.getString(language) + " " + mNumberEntered;
                }
                if (obj.getString("LabelKey").equals("please_enter_below")) {
                    secondPartOfLabel = obj.getString(language);
                }
                mLabelTopWithMobileTextView.setText(TopPartOfLabel + '\n' + secondPartOfLabel);

                if (obj.getString("LabelKey").equals("did_not_receive_the_code")) {
                    String receivedOTPLabel = obj.getString(language);
                    mDidNotReceivedOTPLabelTextView.setText(receivedOTPLabel);
                }

                if (obj.getString("LabelKey").equals("send_again")) {
                    String resendOTPLabel = obj.getString(language);
                    mResendOTPTextView.setText(resendOTPLabel);
                }

                if (obj.getString("LabelKey").equals("title_activity_otpverify")) {
                    String title_activity = obj.getString(language);
                    TextView title_tv = findViewById(R.id.title_tv);
                    title_tv.setText(title_activity);
                }

                // Both messages are only stored here; no shown code in this activity displays
                // them.
                if (obj.getString("LabelKey").equals("otp_worng")) {
                    otp_notmatch = obj.getString(language);
                }
                if (obj.getString("LabelKey").equals("verifying_otp")) {
                    verifying_otp = obj.getString(language);
                }

            }



        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_0:
                showNumber("0");
                break;
            case R.id.tv_1:
                showNumber("1");
                break;
            case R.id.tv_2:
                showNumber("2");
                break;
            case R.id.tv_3:
                showNumber("3");
                break;
            case R.id.tv_4:
                showNumber("4");
                break;
            case R.id.tv_5:
                showNumber("5");
                break;
            case R.id.tv_6:
                showNumber("6");
                break;
            case R.id.tv_7:
                showNumber("7");
                break;
            case R.id.tv_8:
                showNumber("8");
                break;
            case R.id.tv_9:
                showNumber("9");
                break;
            case R.id.img_clear:
                clearOneByOne();
                break;
        }
    }

    /**
     * Puts the digit into the first empty box, searching left to right, and moves the dashed
     * border and focus to the next box. Setting the text fires that box's watcher, which can
     * trigger verification. Once all four boxes are full, further presses are ignored.
     */
    private void showNumber(String number) {
        resetNumberEditBoxBg();
        if (mOneEditText.getText().toString().isEmpty()) {
            mOneEditText.setText(number);
            mTwoEditText.requestFocus();
            mTwoEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (mTwoEditText.getText().toString().isEmpty()) {
            mTwoEditText.setText(number);
            mThreeEditText.requestFocus();
            mThreeEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (mThreeEditText.getText().toString().isEmpty()) {
            mThreeEditText.setText(number);
            mFourEditText.requestFocus();
            mFourEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (mFourEditText.getText().toString().isEmpty()) {
            // No focus move here. Filling the fourth box completes the code, and its watcher then
            // calls remoteVerify.
            mFourEditText.setText(number);
        }
    }


    /**
     * Acts as backspace: it empties the last filled box, searching right to left, and marks it as
     * the current box. For example, with "12" entered, box two is cleared and gets the dashed
     * border. With every box empty, it only resets the borders.
     */
    private void clearOneByOne() {
        resetNumberEditBoxBg();
        if (!mFourEditText.getText().toString().isEmpty()) {
            mFourEditText.setText("");
            mFourEditText.requestFocus();
            mFourEditText.setSelection(mFourEditText.getText().length());
            mFourEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (!mThreeEditText.getText().toString().isEmpty()) {
            mThreeEditText.setText("");
            mThreeEditText.requestFocus();
            mThreeEditText.setSelection(mThreeEditText.getText().length());
            mThreeEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (!mTwoEditText.getText().toString().isEmpty()) {
            mTwoEditText.setText("");
            mTwoEditText.requestFocus();
            mTwoEditText.setSelection(mTwoEditText.getText().length());
            mTwoEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        } else if (!mOneEditText.getText().toString().isEmpty()) {
            // Box one already had focus in the flow above, so only its text and border change.
            mOneEditText.setText("");
            mOneEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * From API 23 (M) on, RECEIVE_SMS is a runtime permission. The answer comes back in
     * onRequestPermissionsResult under request code 1201.
     */
    private void messageReceivePermissionCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, MY_PERMISSIONS_REQUEST_RECEIVE_SMS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECEIVE_SMS:
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
        }
    }

    /**
     * Clears the entry and asks the server to send a new code for the same number. The countdown
     * and the timer/resend swap only happen on a successful reply; on failure the resend link
     * stays visible for another try.
     */
    private void otpResend() {
        mOneEditText.setText("");
        mTwoEditText.setText("");
        mThreeEditText.setText("");
        mFourEditText.setText("");

        // Clearing the boxes above already sets the four digit strings to "" through the watchers.
        // The explicit assignments below repeat that for the boxes whose text did not change.
        resetNumberEditBoxBg();
        mOneEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
        mOneString = "";
        mTwoString = "";
        mThreeString = "";
        mFourString = "";

        WindowsUtils.hideSoftKeyboard(this);

        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getAppLanguage());
            // The server expects the dialing prefix with a leading plus, so a stored "91" is sent
            // as "+91".
            params.put("CountryCode", "+" + mSelectedCountryCode);
            params.put("PhoneNumber", mNumberEntered);
            params.put("DeviceType", "Android");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress message is Manager's localized "please wait" text, or the string resource
        // when that text is empty.
        NWTransactionTask otpResendTask = new NWTransactionTask(this, Constants.T_OTP_RESEND_REQUEST, "https://api.example/api/user/resendotp", true, false, Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle resultBundle) {
                if (resultBundle.flag) {
                    if (mCountDownTimer != null) {
                        mCountDownTimer.start();
                    }
                    mResendOTPTextView.setVisibility(View.GONE);
                    mWaitCounterTextView.setVisibility(View.VISIBLE);
                } else {
                    Toasty.error(OTPVerifyActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        otpResendTask.execute(params);
    }

    /**
     * Posts the four-digit code together with the phone details. On success the caller gets
     * RESULT_OK along with the original intent. On failure the error is shown, the boxes are
     * cleared and the caller gets RESULT_CANCELED. Both outcomes close the screen.
     */
    private void remoteVerify(String otp) {
        WindowsUtils.hideSoftKeyboard(this);

        JSONObject params = new JSONObject();
        try {
            params.put("LanguageCode", Manager.getAppLanguage());
            params.put("CountryCode", "+" + mSelectedCountryCode);
            params.put("PhoneNumber", mNumberEntered);
            params.put("OTP", otp);
            params.put("DeviceType", "Android");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask phoneOTPVerifyTask = new NWTransactionTask(OTPVerifyActivity.this, Constants.T_COMMON_POST, "https://api.example/api/user/verifyotp", true, false, Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle resultBundle) {
                if (resultBundle.flag) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    Toasty.error(OTPVerifyActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                    mIsVerified = false;
                    // Emptying the boxes fires each watcher with "", which returns early, so
                    // clearing here does not start another verification.
                    mOneEditText.setText("");
                    mTwoEditText.setText("");
                    mThreeEditText.setText("");
                    mFourEditText.setText("");
                    resetNumberEditBoxBg();
                    mOneEditText.setBackgroundResource(R.drawable.rounded_transparent_bg_white_dashed_stroke);
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
            }
        });
        phoneOTPVerifyTask.execute(params);
    }

    /**
     * Keeps the digit strings in sync with their boxes and moves focus forward after a digit is
     * entered. Every change, whether from the keypad or from typing, passes through here, and this
     * is the only place verification starts.
     */
    class MyTextWatcher implements TextWatcher {
        EditText editText;
        Intent in = new Intent();

        MyTextWatcher(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Trimming means a box holding only whitespace counts as empty.
            String str = s.toString().trim();
            // An emptied box updates its string and returns without moving focus, which leaves
            // clearOneByOne's focus choice in place.
            switch (editText.getId()) {
                case R.id.otp_d_1_etv:
                    mOneString = str;
                    if (mOneString.isEmpty()) {
                        return;
                    }
                    mTwoEditText.requestFocus();
                    break;
                case R.id.otp_d_2_etv:
                    mTwoString = str;
                    if (mTwoString.isEmpty()) {
                        return;
                    }
                    mThreeEditText.requestFocus();
                    break;
                case R.id.otp_d_3_etv:
                    mThreeString = str;
                    if (mThreeString.isEmpty()) {
                        return;
                    }
                    mFourEditText.requestFocus();
                    break;
                case R.id.otp_d_4_etv:
                    mFourString = str;
                    if (mFourString.isEmpty()) {
                        return;
                    }
                    break;

            }

            // Verify once all four digits are entered
            if (mOneString == null || mTwoString == null || mThreeString == null || mFourString == null) {
                // Reached only when a box gains a digit. Verification needs all four strings, so a
                // box that has never changed (still null) blocks it.
                return;
            }
            if (mOneString.isEmpty() || mTwoString.isEmpty() || mThreeString.isEmpty() || mFourString.isEmpty()) {
                return;
            } else {
                // The code is the four digits in box order, for example "1", "2", "3", "4" gives
                // "1234". Focus has already moved on, so a later change to any box while all four
                // are full would post the code again.
                remoteVerify(mOneString + mTwoString + mThreeString + mFourString);
            }
        }
    }

    @Override
    protected void onStop() {
        // An unregister failure is logged and not thrown, so super.onStop still runs.
        try {
            if (mIntentReceiver != null) {
                unregisterReceiver(mIntentReceiver);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            NLogger.LOG("IntentReceiver", ex.getMessage());
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The countdown keeps running while the user is away (e.g. reading the SMS), so that
        // "send again" shows when they return.
        if (mCountDownTimer != null) {
            // Cancelling here stops further onTick calls from updating views of a destroyed
            // activity.
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Created once with the activity and reused: onCreate and each successful resend call start on
     * this same instance.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(WAIT_TIMER, 1000) {
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 59500 ms shows as 59 and 9400 ms as 9.
            long secondsUntilFinished = millisUntilFinished / 1000;
            // Pads single-digit seconds, so 9 gives "00:09" and 45 gives "00:45". The minutes part
            // is fixed at "00", which fits the 60-second wait.
            if (secondsUntilFinished < 10) {
                mWaitCounterTextView.setText("00:0" + secondsUntilFinished);
            } else {
                mWaitCounterTextView.setText("00:" + secondsUntilFinished);
            }
        }

        // The only place the resend link becomes visible. A successful resend hides it again and
        // restarts this timer.
        public void onFinish() {
            mWaitCounterTextView.setText("00:00");
            mResendOTPTextView.setVisibility(View.VISIBLE);
            mWaitCounterTextView.setVisibility(View.GONE);
        }
    };
}
