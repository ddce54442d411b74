/*
 * Looks up whether a typed mobile number belongs to a registered user, then requests an OTP and
 * chains OTPVerifyActivity and SetPasswordActivity through startActivityForResult. When the
 * password is set, it returns the number and country code to its caller. A text watcher starts the
 * lookup once the input reaches the digit count for the country code. The last verified number and
 * code pair stops a repeat lookup for the same input. Screen labels come from cached label master
 * data in the app language.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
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
import com.ixnoria.deliveryapp.utils.RTLUtils;
import com.ixnoria.deliveryapp.utils.WindowsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
  private ImageView mBackImageView;
  private EditText mMobileNumberEditText;
  private TextView mSendTextView;
  /**
   * Latest trimmed text of the number field, rewritten on every edit; it is sent in both requests
   * and passed on to the next screens.
   */
  private String mNumberEntered = "";
  /**
   * Together with mLastVerifiedNumber, set only after a successful lookup, so re-entering that
   * number under that code skips the request.
   */
  private String mLastVerifiedCountryCode = "";
  private String mLastVerifiedNumber = "";
  /**
   * Nothing in this class changes it, so setNumberLimit always takes the 8-digit branch here.
   */
  private String mSelectedCountryCode = "965";
  /**
   * Digit count that triggers the lookup; setNumberLimit keeps it equal to the field's
   * LengthFilter.
   */
  private int mNumberLengthShouldBe = 8;
  private boolean mIsVerifiedNumberOnce = false;
  private int mLoadCount = 0;
  /**
   * Sent to SetPasswordActivity as "IsForSetPassword".
   */
  private boolean mIsAlreadyRegisteredUser = false;
  private String mUserID = "";
  /**
   * Localized toast text for an unregistered number; empty means the string resource is shown
   * instead.
   */
  private String number_not_registered_alert_text = "";
  private JSONArray mThisScreenLanguageArray = new JSONArray();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password);
    boolean isRTL = Manager.getInstance().isRTL();
    getWindow().getDecorView().setLayoutDirection(isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    mBackImageView = findViewById(R.id.back_icon_img);
    mBackImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(this);
    String locale = mPreference.getString(Constants.LOCALE_SETTINGS_KEY, "");
    // Based on the stored locale key rather than Manager.isRTL, and used only to swap the back
    // arrow for its mirrored drawable.
    boolean isRTLDevice = RTLUtils.isRTL(locale);

    if (isRTLDevice) {
      mBackImageView.setImageResource(R.drawable.back_icon_white_reverse);
    }

    mMobileNumberEditText = findViewById(R.id.mobile_number_etv);
    mMobileNumberEditText.addTextChangedListener(new MyTextWatcher(mMobileNumberEditText));
    // Needs mMobileNumberEditText found first; installs the length filter and the matching trigger
    // length.
    setNumberLimit();

    if (!NWUtils.isConnected(this)) {
      startActivity(new Intent(this, InternetIssueActivity.class));
    }

    // setText fires the watcher, so a prefilled number of the required length starts the lookup
    // immediately.
    if (getIntent().hasExtra("MOBILE")) {
      mMobileNumberEditText.setText(getIntent().getStringExtra("MOBILE"));
    }
    languageInit();
  }

  /**
   * Picks the "MobileForgotPasswordScreen" entry from the label master data and applies each label
   * in the app language. If no entry matches, the array stays empty and the layout texts remain. A
   * missing key throws, and the remaining labels are skipped.
   */
  private void languageInit() {
    String labelMasterData = Manager.getInstance().getPreferenceData().getLabelMasterData();
    if(labelMasterData.isEmpty()){
      return;
    }
    try {
      JSONArray jsonArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
      for (int i = 0; i < jsonArray.length(); i++) {
        if (jsonArray.getJSONObject(i).getString("FormName").equals("MobileForgotPasswordScreen")) {
          mThisScreenLanguageArray = jsonArray.getJSONObject(i).getJSONArray("Labels");
          break;
        }
      }
      // Each label object maps "LabelKey" to texts keyed by the value Manager.getAppLanguage()
      // returns.
      for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {
        JSONObject object = mThisScreenLanguageArray.getJSONObject(i);
        String AppLanguage = Manager.getAppLanguage();
        if (object.getString("LabelKey").equals("number_not_registered_alert_text")) {
          number_not_registered_alert_text = object.getString(AppLanguage);
        }
        if (object.getString("LabelKey").equals("forgot_password")) {
          String label = object.getString(AppLanguage);
          TextView textView = findViewById(R.id.title_tv);
          textView.setText(label);
        }
        if (object.getString("LabelKey").equals("please_enter_your_registered_mobile_number_to_reset_your_password")) {
          String label = object.getString(AppLanguage);
          TextView textView = findViewById(R.id.hint_tv);
          textView.setText(label);
        }
        if (object.getString("LabelKey").equals("mobile_number")) {
          String label = object.getString(AppLanguage);
          mMobileNumberEditText.setHint(label);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A successful OTP check opens SetPasswordActivity. A successful set-password result passes
    // the number and code back and closes this screen. Any other result leaves this screen open
    // for another try.
    if (requestCode == Constants.INTENT_FOR_OTP_VERIFY_FROM_FORGOT_PASS && resultCode == RESULT_OK) {
      startActivityForResult(
          new Intent(ForgotPasswordActivity.this, SetPasswordActivity.class)
              .putExtra("IsForSetPassword", mIsAlreadyRegisteredUser)
              .putExtra("UserID", mUserID)
              .putExtra("MOBILE", mNumberEntered)
              .putExtra("COUNTRY_CODE", mSelectedCountryCode),
          Constants.INTENT_FOR_FORGOT_PASSWORD_FROM_FORGOT_PASSWORD_TO_SET_PASSWORD
      );
    } else if (requestCode == Constants.INTENT_FOR_FORGOT_PASSWORD_FROM_FORGOT_PASSWORD_TO_SET_PASSWORD && resultCode == RESULT_OK) {
      Intent intent = new Intent();
      intent
          .putExtra("MOBILE", mNumberEntered)
          .putExtra("COUNTRY_CODE", mSelectedCountryCode);
      setResult(RESULT_OK, intent);
      finish();
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  private class MyTextWatcher implements TextWatcher {
    EditText editText;

    MyTextWatcher(EditText v) {
      this.editText = v;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
      String eText = editable.toString().trim();
      int id = editText.getId();

      // Only the number field is handled, though the watcher is built around any EditText.
      if (id == R.id.mobile_number_etv) {
        mNumberEntered = eText;
        // A changed number is checked afresh unless it is the one verified last.
        mIsVerifiedNumberOnce = false;

        // Example: after 12345678 is verified under 965, deleting a digit and typing it back
        // matches the stored pair. That takes this branch, so no lookup or new OTP request is
        // sent.
        if (
            !mLastVerifiedNumber.isEmpty() &&
                mLastVerifiedNumber.equals(mNumberEntered) && !mLastVerifiedCountryCode.isEmpty() &&
                mLastVerifiedCountryCode.equals(mSelectedCountryCode)
            ) {
          mIsVerifiedNumberOnce = true;
        } else if (!mIsVerifiedNumberOnce && mNumberLengthShouldBe == mNumberEntered.length()) {
          mobileNumberCheck(mNumberEntered);
        }
      }

    }

  }

  /**
   * Only code "91" allows 10 digits, and every other code allows 8. setFilters replaces any
   * filters already on the field.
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

  /**
   * Posts LanguageCode and MobileNumber; a JSONException while building the body is printed and
   * the request is still sent. nwResultBundle.flag selects the registered or unregistered path.
   */
  private void mobileNumberCheck(final String number) {
    WindowsUtils.hideSoftKeyboard(this);
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject
          .put("LanguageCode", Manager.getAppLanguage())
          .put("MobileNumber", number);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    NWTransactionTask nwTransactionTask = new NWTransactionTask(
        this,
        Constants.T_COMMON_POST,
        "https://api.shop.example/api/user/forgotpassword",
        true,
        false,
        Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait):Manager.getInstance().please_wait,
        new Results() {
          @Override
          public void onResult(NWResultBundle nwResultBundle) {
            if (nwResultBundle.flag) {
              try {
                JSONObject jsonObject = (JSONObject) nwResultBundle.object;
                mIsAlreadyRegisteredUser = true;
                // A missing "UserID" throws before the pair is recorded, so no OTP is requested.
                mUserID = jsonObject.getString("UserID");
                if (mIsAlreadyRegisteredUser) {
                  // Values are read from the fields when the response arrives, not from the number
                  // argument, so text edited during the request is what gets verified and sent.
                  mLastVerifiedCountryCode = mSelectedCountryCode;
                  mLastVerifiedNumber = mNumberEntered;
                  mIsVerifiedNumberOnce = true;
                  otpRequest(mNumberEntered, mSelectedCountryCode);
                }

              } catch (JSONException e) {
                e.printStackTrace();
              }
            } else {
              mIsVerifiedNumberOnce = false;
              // With no localized text, only the resource string is shown; otherwise the localized
              // text and the server message are joined by " & ".
              Toast.makeText(
                      ForgotPasswordActivity.this,
                      number_not_registered_alert_text.isEmpty() ? getString(R.string.number_not_registered_alert_text) : number_not_registered_alert_text + " & " + nwResultBundle.message,
                      Toast.LENGTH_SHORT
              )
                  .show();
            }
          }
        });
    nwTransactionTask.execute(jsonObject);
  }

  /**
   * Sends the country code with a "+" prefix taken from mSelectedCountryCode, while the
   * countryCode argument only goes to OTPVerifyActivity. On failure, the server message is shown
   * in a long toast.
   */
  private void otpRequest(final String number, final String countryCode) {
    WindowsUtils.hideSoftKeyboard(this);
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject
          .put("LanguageCode", Manager.getAppLanguage())
          .put("CountryCode", "+" + mSelectedCountryCode)
          .put("PhoneNumber", number)
          .put("DeviceType", "Android")
      ;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    NWTransactionTask nwTransactionTask = new NWTransactionTask(
        this,
        Constants.T_OTP_REQUEST,
        "https://api.shop.example/api/user/sendotp",
        true,
        false,
        Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait):Manager.getInstance().please_wait,
        new Results() {
          @Override
          public void onResult(NWResultBundle nwResultBundle) {
            if (nwResultBundle.flag) {
              startActivityForResult(
                  new Intent(ForgotPasswordActivity.this, OTPVerifyActivity.class)
                      .putExtra("MOBILE", number)
                      .putExtra("COUNTRY_CODE", countryCode), Constants.INTENT_FOR_OTP_VERIFY_FROM_FORGOT_PASS
              );
            } else {
              Toast.makeText(
                      ForgotPasswordActivity.this,
                      nwResultBundle.message,
                      Toast.LENGTH_LONG
              )
                  .show();
            }
          }
        });
    nwTransactionTask.execute(jsonObject);
  }

}
