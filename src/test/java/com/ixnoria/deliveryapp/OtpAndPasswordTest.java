/*
 * Drives the OTP verification screen and the set-password screen through their own views. OTP
 * digits are typed by tapping keypad keys and read back from the four digit boxes. The countdown
 * runs on the main looper's clock, and the activity controller's lifecycle calls make the user
 * leave and return. The code the backend issues is read from the app's stored temporary OTP, so
 * the tests can type both a wrong code and the right one. The password test checks input refused
 * locally, shows the backend sets a password only after the number is verified, then logs in with
 * it.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The OTP screen and the set-password screen. */
public class OtpAndPasswordTest extends AppTestBase {

    /**
     * Keys are ordered by digit, so KEYS[d] is the key for digit d; type relies on this order.
     */
    private static final int[] KEYS = {R.id.tv_0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4,
            R.id.tv_5, R.id.tv_6, R.id.tv_7, R.id.tv_8, R.id.tv_9};
    /**
     * The four OTP boxes, from first digit to last.
     */
    private static final int[] BOXES = {R.id.otp_d_1_etv, R.id.otp_d_2_etv, R.id.otp_d_3_etv, R.id.otp_d_4_etv};

    @Test
    public void otpKeypadCountdownResendAndAutoVerify() {
        ActivityController<OTPVerifyActivity> controller = Robolectric.buildActivity(OTPVerifyActivity.class, otpIntent()).setup();
        OTPVerifyActivity screen = controller.get();
        View clear = screen.findViewById(R.id.img_clear);
        type(screen, "123");
        assertEquals("123", boxes(screen));
        // Clear removes the last digit on a tap and all digits on a long press.
        clear.performClick();
        assertEquals("12", boxes(screen));
        clear.performLongClick();
        assertEquals("", boxes(screen));

        View resend = screen.findViewById(R.id.resend_otp_tv);
        TextView timer = screen.findViewById(R.id.timer_otp_tv);
        // After 50 seconds the resend link is still hidden and 9 or 10 seconds remain; both are
        // accepted because the tick may fall on either side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(View.GONE, resend.getVisibility());
        assertTrue(timer.getText().toString().matches("00:(09|10)"));
        // The user leaves (e.g. to read the SMS) and comes back after the countdown ended.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        controller.restart().start().resume();
        // On return after the end, resend shows and the timer hides, so an expiry that passed
        // while the screen was stopped is reflected on resume.
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.GONE, timer.getVisibility());

        // "Send again" asks for a new code (resendotp) and restarts the countdown.
        resend.performClick();
        await(() -> resend.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The new code is read from the stored temporary OTP and must be four digits.
        String code = app.getPreferenceData().getTempOTP();
        assertTrue(code.matches("\\d{4}"));

        // A wrong code: the backend refuses it and the screen closes cancelled.
        type(screen, code.substring(0, 3) + (code.charAt(3) == '9' ? '0' : (char) (code.charAt(3) + 1)));
        await(screen::isFinishing);
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // The issued code: verified at the fourth digit, the screen closes with OK.
        OTPVerifyActivity again = start(OTPVerifyActivity.class, otpIntent());
        type(again, code);
        await(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void setPasswordChecksInputThenSavesAndNewPasswordLogsIn() throws Exception {
        // The screen takes the user ID, mobile number and country code as extras.
        SetPasswordActivity screen = start(SetPasswordActivity.class, new Intent(app, SetPasswordActivity.class)
                .putExtra("UserID", "5").putExtra("MOBILE", "50000005").putExtra("COUNTRY_CODE", "965"));
        // Lengths 5 and 11 are refused while 6 and 8 get past the length check; six characters
        // that differ in the last one are refused as unmatched.
        assertEquals(app.getString(R.string.enter_password_txt), save(screen, "", ""));
        assertEquals(app.getString(R.string.password_length_validation_message), save(screen, "abcde", "abcde"));
        assertEquals(app.getString(R.string.password_length_validation_message), save(screen, "abcdefghijk", "abcdefghijk"));
        assertEquals(app.getString(R.string.password_not_matched_txt), save(screen, "abcdef", "abcdeg"));
        assertNull("no request for refused input", ShadowDialog.getLatestDialog());

        // The backend sets a password only after an OTP check of that user.
        save(screen, "newpass1", "newpass1");
        await(() -> "Please verify your mobile number with an OTP first".equals(ShadowToast.getTextOfLatestToast()));
        // The backend's refusal leaves the screen open so the user can retry.
        assertFalse(screen.isFinishing());
        // The number is verified directly through network tasks; the country code here carries a
        // plus sign, unlike the intent's 965, and verifyotp sends the stored temporary code.
        call(Constants.T_OTP_REQUEST, "http://api.example/api/user/sendotp", new JSONObject().put("CountryCode", "+965").put("PhoneNumber", "50000005"));
        call(Constants.T_COMMON_POST, "http://api.example/api/user/verifyotp", new JSONObject().put("CountryCode", "+965")
                .put("PhoneNumber", "50000005").put("OTP", app.getPreferenceData().getTempOTP()));

        save(screen, "newpass1", "newpass1");
        await(screen::isFinishing);
        assertEquals("Password set successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Logging in with the new password shows it was stored.
        login("50000005", "newpass1");
    }

    private Intent otpIntent() {
        return new Intent(app, OTPVerifyActivity.class).putExtra("MOBILE", "50000005").putExtra("COUNTRY_CODE", "965");
    }

    /**
     * Taps the key for each digit; a character other than 0 to 9 would index outside KEYS.
     */
    private static void type(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    /**
     * Joins the four boxes, so empty boxes add nothing and the length equals the number of digits
     * entered.
     */
    private static String boxes(Activity screen) {
        StringBuilder text = new StringBuilder();
        for (int box : BOXES) {
            text.append(((EditText) screen.findViewById(box)).getText());
        }
        return text.toString();
    }

    /** Fills both fields, taps save, returns the toast shown at once. */
    private static String save(Activity screen, String password, String confirm) {
        // Clearing first makes the result null when the tap shows no toast.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.password_etv)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password_etv)).setText(confirm);
        screen.findViewById(R.id.set_password_tv).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs one network task and waits for its callback. The one-element array holds the result
     * because a lambda may only write through an effectively final variable. A false flag fails
     * the test with the backend's message.
     */
    private NWResultBundle call(int type, String url, JSONObject body) {
        NWResultBundle[] result = new NWResultBundle[1];
        new NWTransactionTask(app, type, url, false, false, "", b -> result[0] = b).execute(body);
        await(() -> result[0] != null);
        assertTrue(result[0].message, result[0].flag);
        return result[0];
    }
}
